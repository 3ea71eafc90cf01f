/*
 * Tests the event and recording endpoints with cameras made by ServletJobTest.camera under fixed
 * ids 9321 to 9327, one per test, so no test sees another's events. trigger logs in as
 * integration, fires an event and reads the newest event id of that device from the database.
 * Later logins as anna or admin decide who makes the following requests, which the ownership
 * checks rely on.
 */
package pl.solrivo.restserver.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.solrivo.restserver.servlet.ServletJobTest;
import pl.solrivo.restserver.test.RunningProgramInternal;

/** Event and recording jobs; events come from the integration trigger. */
public class EventJobTest extends RunningProgramInternal {

	private Object trigger(int lanDeviceId, String triggerType) throws Exception {
		login("integration", "integration1");
		Answer answer = get("/hm/ld/" + lanDeviceId + "/triggerEvent?triggerType=" + triggerType + "&mediaType=SNAPSHOT");
		assertTrue(answer.body, answer.body.contains("\"status\":\"SUCCESS\""));
		// MAX(event_id) takes the event just created as long as ids grow; it is null when the
		// device has no event, which the != null checks below catch.
		return sql("SELECT MAX(event_id) FROM event WHERE landevice_id = ?", lanDeviceId);
	}

	@Test
	public void recordingIsStartedAndStoppedByTheOwner() throws Exception {
		ServletJobTest.camera(9321, "00:1A:07:93:00:21", 2, "192.168.1.102");
		login("anna", "anna1234");
		// Start and stop must each answer exactly the bare SUCCESS JSON; an unknown device id
		// answers FAILED_NODEVICEFOUND.
		assertEquals("{\"status\":\"SUCCESS\"}", get("/hm/ld/9321/recording?isRecording=true").body);
		assertEquals("{\"status\":\"SUCCESS\"}", get("/hm/ld/9321/recording?isRecording=false").body);
		assertTrue(get("/hm/ld/9999999/recording?isRecording=true").body.contains("FAILED_NODEVICEFOUND"));
	}

	@Test
	public void recordingStatusListsTheUsersCameras() throws Exception {
		ServletJobTest.camera(9322, "00:1A:07:93:00:22", 2, "192.168.1.102");
		login("anna", "anna1234");
		assertTrue(get("/hm/ld/recordingStatus").body.contains("\"9322\":"));
	}

	@Test
	public void eventsOfTheUsersCamerasAreListed() throws Exception {
		ServletJobTest.camera(9323, "00:1A:07:93:00:23", 2, "192.168.1.102");
		Object eventId = trigger(9323, "MOTION");
		login("anna", "anna1234");
		// The trailing comma in "eventId":<id>, keeps an id such as 12 from matching 123.
		assertTrue(get("/hm/event").body.contains("\"eventId\":" + eventId + ","));
		login("admin", "admin123");
		// admin must not see anna's camera event in its own list.
		assertTrue(!get("/hm/event").body.contains("\"eventId\":" + eventId + ","));
	}

	@Test
	public void eventIsReadByItsId() throws Exception {
		ServletJobTest.camera(9324, "00:1A:07:93:00:24", 2, "192.168.1.102");
		Object eventId = trigger(9324, "AUDIO");
		login("anna", "anna1234");
		Answer answer = get("/hm/event/" + eventId);
		assertTrue(answer.body, answer.body.contains("\"eventTrigger\":\"AUDIO\"") && answer.body.contains("\"lanDeviceId\":9324"));
	}

	@Test
	public void eventIsDeletedByTheOwner() throws Exception {
		ServletJobTest.camera(9325, "00:1A:07:93:00:25", 2, "192.168.1.102");
		Object eventId = trigger(9325, "AUDIO");
		login("anna", "anna1234");
		assertTrue(delete("/hm/event/" + eventId).body.contains("SUCCESS"));
		assertTrue(!get("/hm/event").body.contains("\"eventId\":" + eventId + ","));
	}

	@Test
	public void noAlarmScheduleOfOtherDaysLetsTheEventThroughAndAnUnknownEventIsNoContent() throws Exception {
		ServletJobTest.camera(9327, "00:1A:07:93:00:27", 2, "192.168.1.102");
		// Three params form schedule slot 1: a whole-day window with weekdays 0000000, so the
		// schedule covers no day and the MOTION trigger still creates an event.
		sql("INSERT INTO landeviceparam (landeviceparam_id, name, value, landevice_id) VALUES (932790, 'no_alarm_start_time_1', '00:00', 9327),"
				+ " (932791, 'no_alarm_end_time_1', '23:59', 9327), (932792, 'no_alarm_weekdays_1', '0000000', 9327)");
		assertTrue(trigger(9327, "MOTION") != null);
		login("anna", "anna1234");
		// An unknown event id is answered 204, not with an error body.
		assertEquals(204, get("/hm/event/99999999").status);
	}

	@Test
	public void triggerEventNeedsTheIntegrationRoleAndAKnownTrigger() throws Exception {
		ServletJobTest.camera(9326, "00:1A:07:93:00:26", 2, "192.168.1.102");
		login("anna", "anna1234");
		// Without the integration role the trigger is answered 204.
		assertEquals(204, get("/hm/ld/9326/triggerEvent?triggerType=MOTION&mediaType=SNAPSHOT").status);
		login("integration", "integration1");
		// A MANUAL trigger and AUDIO media are each refused with their own code before a valid
		// MOTION SNAPSHOT trigger succeeds.
		assertTrue(get("/hm/ld/9326/triggerEvent?triggerType=MANUAL&mediaType=SNAPSHOT").body.contains("FAILED_INVALIDTRIGGERTYPE"));
		assertTrue(get("/hm/ld/9326/triggerEvent?triggerType=MOTION&mediaType=AUDIO").body.contains("FAILED_INVALIDMEDIATYPE"));
		assertTrue(trigger(9326, "MOTION") != null);
	}
}
