/*
 * Unit tests that drive EventServiceImpl's stopVideoRecording and createSnapshotEvent through each
 * of their outcomes, using PowerMock with EasyMock in place of the DAOs, services, static helpers
 * and constructors those methods touch. Every test follows the same record, replay and verify
 * cycle: it records the exact calls the service is expected to make, switches all mocks to replay,
 * runs the method once, then checks that every recorded call happened. Together the tests fix the
 * order of the checks: token first, then the device lookup, the deleted flag and the device class,
 * and only then connection, event and file work. Each test stops recording at the first check
 * meant to fail, so a call the service makes beyond that point breaks the test.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.util.Utils;

/**
 * Static methods of Utils, FileUtils and StringUtils can only be mocked if those classes are
 * prepared here, and EventServiceImpl must be prepared because the constructor calls expectNew
 * intercepts are made inside it.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class })
public class EventServiceTests {
	// The service under test; its collaborators are the five fields below, which the recorded
	// expectations are set on.
	private EventServiceImpl eventService;
	private LanDeviceDAO lanDeviceDAO;
	private EventDAO eventDAO;
	private VideoRecorderServiceImpl videoRecorderService;
	private SystemSupport systemSupport;
	private GatewayDeviceConnectionService connectionService;

	// A token that is not blank, a live camera, a connected gateway device and an active event
	// should lead to a stop request being stored and passed on, with no exception.
	@Test
	public void testStopVideoRecordingSuccessfully() {
		// isBlank is recorded rather than run, so the test controls the token check directly
		// instead of relying on the token text.
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);

		// A device that is present but flagged deleted must fail as not found, so the success path
		// needs false here.
		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		// Only the exact class "camera" lets the stop go ahead; any other value ends in
		// UNSUPPORTED_OPERATION, as the later test with "not-a-camera" shows.
		expect(ddEntity.getClassDevice()).andReturn("camera");

		GatewayDevice gwDevice = (GatewayDevice) createMock(GatewayDevice.class);
		String mac = "testMac";
		expect(lanDevice.getMac()).andReturn(mac);
		// The MAC from the database entity is the key used to look up the live gateway connection;
		// a null result means DEVICE_DISCONNECTED.
		expect(connectionService.findById(mac)).andReturn(gwDevice);
    
		EventEntity activeEvent = (EventEntity) createMock(EventEntity.class);
		Integer lanDeviceId = 123;
		expect(lanDevice.getLanDeviceId()).andReturn(lanDeviceId);
		// The active event is found by the numeric device id (123 here), not by the token or the
		// MAC.
		expect(eventDAO.getActiveEvent(lanDeviceId)).andReturn(activeEvent);

		Date now = (Date) createMock(Date.class);
		expect(systemSupport.getCurrentDate()).andReturn(now);
		// Recording this void call makes the test expect the stop-request time to be set from
		// systemSupport's current date before the event is saved.
		activeEvent.setDateStopRequested(now);
		expect(eventDAO.updateEvent(activeEvent)).andReturn(activeEvent);
    
		Integer eventId = 234;
		expect(activeEvent.getEventId()).andReturn(eventId);
		expect(activeEvent.getDateStopRequested()).andReturn(now);
		// After a save that returns non-null, the recorder is told the event id (234) and the
		// stored stop time read back from the event, so it can act on the stop.
		videoRecorderService.updateRequestedStopTime(eventId, now);
		
		// Calls made after this point are checked against the recording; any call that was not
		// recorded fails the test at once.
		replayAll();
		
		// Stays null unless the service throws StopVideoRecordingException; any other exception
		// escapes and fails the test.
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		// Fails if any recorded call, including the void calls and the static isBlank, did not
		// happen.
		verifyAll();
		
		// A null code means no StopVideoRecordingException was thrown.
		Assert.assertEquals(null, error);
	}
	
	// Same path as the success test, but the DAO fails to save the updated event.
	@Test
	public void testStopVideoRecordingFailedToUpdateEvent() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);

		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		expect(ddEntity.getClassDevice()).andReturn("camera");

		GatewayDevice gwDevice = (GatewayDevice) createMock(GatewayDevice.class);
		String mac = "testMac";
		expect(lanDevice.getMac()).andReturn(mac);
		expect(connectionService.findById(mac)).andReturn(gwDevice);
    
		EventEntity activeEvent = (EventEntity) createMock(EventEntity.class);
		Integer lanDeviceId = 123;
		expect(lanDevice.getLanDeviceId()).andReturn(lanDeviceId);
		expect(eventDAO.getActiveEvent(lanDeviceId)).andReturn(activeEvent);

		Date now = (Date) createMock(Date.class);
		expect(systemSupport.getCurrentDate()).andReturn(now);
		activeEvent.setDateStopRequested(now);
		// A null from updateEvent is the failure signal that turns into ErrorCode.ERROR.
		expect(eventDAO.updateEvent(activeEvent)).andReturn(null);
    
		Integer eventId = 234;
		// Only getEventId is recorded after the failed save, so the recorder must not be told
		// about the stop and getDateStopRequested must not be called.
		expect(activeEvent.getEventId()).andReturn(eventId);
		
		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(StopVideoRecordingException.ErrorCode.ERROR, error);
	}
	
	// Everything up to the lookup of the active event succeeds, but the device has nothing
	// running.
	@Test
	public void testStopVideoRecordingNoActiveRecording() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);

		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		expect(ddEntity.getClassDevice()).andReturn("camera");

		GatewayDevice gwDevice = (GatewayDevice) createMock(GatewayDevice.class);
		String mac = "testMac";
		expect(lanDevice.getMac()).andReturn(mac);
		expect(connectionService.findById(mac)).andReturn(gwDevice);
    
		Integer lanDeviceId = 123;
		expect(lanDevice.getLanDeviceId()).andReturn(lanDeviceId);
		// No active event means no date is read and nothing is saved, since none of those calls
		// are recorded.
		expect(eventDAO.getActiveEvent(lanDeviceId)).andReturn(null);
    
		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(
				StopVideoRecordingException.ErrorCode.NO_ACTIVE_RECORDING, error);
	}
	
	// The camera passes every database check, but the gateway has no live connection for its MAC.
	@Test
	public void testStopVideoRecordingDeviceNotConnected() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);

		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		expect(ddEntity.getClassDevice()).andReturn("camera");
    
		String mac = "testMac";
		expect(lanDevice.getMac()).andReturn(mac);
		// The run must end here: no active-event lookup and no DAO update may follow a missing
		// connection.
		expect(connectionService.findById(mac)).andReturn(null);
		
		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(
				StopVideoRecordingException.ErrorCode.DEVICE_DISCONNECTED,
				error);
	}
	
	// The device exists and is not deleted, but its class is not a camera.
	@Test
	public void testStopVideoRecordingUnsupportedOperation() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);

		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		// Any value other than "camera" is rejected before getMac is read, so no connection lookup
		// is recorded.
		expect(ddEntity.getClassDevice()).andReturn("not-a-camera");
    
		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(
				StopVideoRecordingException.ErrorCode.UNSUPPORTED_OPERATION, error);
	}
	
	// A deleted device gets the same code as a device that does not exist.
	@Test
	public void testStopVideoRecordingDeviceDeleted() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);

		// With the flag set to true, getDeviceDesc must not be called; the stop is refused before
		// the device class is read.
		expect(lanDevice.getDeleted()).andReturn(true);    
		
		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(StopVideoRecordingException.ErrorCode.DEVICE_NOT_FOUND, error);
	}
	
	// The token is accepted but matches no device row.
	@Test
	public void testStopVideoRecordingDeviceNotExistsInDatabaseAtAll() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		expect(StringUtils.isBlank(token)).andReturn(false);

		// A null device must be caught before any getter on it is called.
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(null);
    
		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(
				StopVideoRecordingException.ErrorCode.DEVICE_NOT_FOUND, error);
	}

	// The token check comes first; a blank token means the DAO is never queried.
	@Test
	public void testStopVideoRecordingDeviceNoToken() {
		PowerMock.mockStatic(StringUtils.class);
    
		String token = "testToken";
		// The token text is non-empty, but the recorded isBlank result of true is what the service
		// acts on.
		expect(StringUtils.isBlank(token)).andReturn(true);

		replayAll();
		
		StopVideoRecordingException.ErrorCode error = null;
		
		try {
			eventService.stopVideoRecording(token);
		} catch (StopVideoRecordingException ex) {
			error = ex.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(StopVideoRecordingException.ErrorCode.NO_TOKEN, error);
	}
	
	// A valid token, a live camera and a non-null snapshot should store a MANUAL event, write the
	// bytes to a file named after the event, and upload that file.
	@Test
	public void testCreateSnapshotEventSuccessfully() throws Exception {
		// FileUtils and Utils are mocked here, but StringUtils is not, so the token check in
		// createSnapshotEvent runs the real isBlank on the token.
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		String token = "testToken";
		// The byte values do not matter; only the array and its length of 3 reach the service's
		// calls.
		byte [] snapshot = new byte [] {(byte) 0x81, (byte) 0x82, (byte) 0x83};

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);
		
		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		expect(ddEntity.getClassDevice()).andReturn("camera");
		
		EventEntity event = (EventEntity) createMock(EventEntity.class);
		// Makes the service's own new EventEntity() return this mock, so the setter calls made on
		// it can be checked.
		expectNew(EventEntity.class).andReturn(event);
		
		Date now = (Date) createMock(Date.class);
		expect(systemSupport.getCurrentDate()).andReturn(now);
		event.setDateEvent(now);
		event.setEventtrigger(EventServiceImpl.EventTrigger.MANUAL);
		event.setLanDevice(lanDevice);
		// The stored image size is the snapshot array's length, 3 in these tests.
		event.setImageFileSize(snapshot.length);
		
		EventEntity eventGotFromBase = (EventEntity) createMock(EventEntity.class);
		// The event returned by the DAO, not the one that was built, supplies the date and the id
		// used for the file name.
		expect(eventDAO.createEvent(event)).andReturn(eventGotFromBase);
		expect(eventGotFromBase.getDateEvent()).andReturn(now);
		// The file name's date part comes from formatting the stored event date with the pattern
		// yyyyMMddHHmmss.
		expect(Utils.formatDate(now, "yyyyMMddHHmmss")).andReturn("timeOfEvent");
		expect(eventGotFromBase.getEventId()).andReturn(123);
		
		File file = (File) createMock(File.class);
		// Built from the parts above: "/events/" + "timeOfEvent" + "_" + 123 + ".jpg", so the
		// directory, separator and extension must match this string exactly for expectNew to
		// match.
		String filepath = "/events/timeOfEvent_123.jpg";
		expectNew(File.class, filepath).andReturn(file);
		// Recording this void static call checks that the snapshot bytes are written to the file
		// object created from the path above.
		FileUtils.writeByteArrayToFile(file, snapshot);
		
		EventsFilesController filesController = (EventsFilesController) createMock(EventsFilesController.class);
		expect(videoRecorderService.getEventsFilesController()).andReturn(filesController);
		// The upload takes the path string, not the File object, and is reached through the files
		// controller held by the video recorder service.
		filesController.uploadFile(filepath);
		
		replayAll();
		
		// Stays null unless CreateSnapshotEventException is thrown; a checked exception from file
		// writing is covered by the method's throws clause.
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(null, error);
	}

	// All checks pass but the DAO fails to create the event.
	@Test
	public void testCreateSnapshotEventFailedToStoreEvent() throws Exception {
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		String token = "testToken";
		byte [] snapshot = new byte [] {(byte) 0x81, (byte) 0x82, (byte) 0x83};

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);
		
		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		expect(ddEntity.getClassDevice()).andReturn("camera");
		
		EventEntity event = (EventEntity) createMock(EventEntity.class);
		expectNew(EventEntity.class).andReturn(event);
		
		Date now = (Date) createMock(Date.class);
		expect(systemSupport.getCurrentDate()).andReturn(now);
		event.setDateEvent(now);
		event.setEventtrigger(EventServiceImpl.EventTrigger.MANUAL);
		event.setLanDevice(lanDevice);
		event.setImageFileSize(snapshot.length);
		
		EventEntity eventGotFromBase = null;
		// A null from createEvent must stop the service before it formats a date, builds a file or
		// uploads anything.
		expect(eventDAO.createEvent(event)).andReturn(eventGotFromBase);
		
		replayAll();
		
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(CreateSnapshotEventException.ErrorCode.ERROR, error);
	}
		
	// A device that is not a camera cannot take snapshots.
	@Test
	public void testCreateSnapshotEventUnsupportedOperation() throws Exception {
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		String token = "testToken";
		byte [] snapshot = new byte [] {(byte) 0x81, (byte) 0x82, (byte) 0x83};

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);
		
		expect(lanDevice.getDeleted()).andReturn(false);
    
		DeviceDescEntity ddEntity = (DeviceDescEntity) createMock(DeviceDescEntity.class);
		expect(lanDevice.getDeviceDesc()).andReturn(ddEntity);
    
		// Any class other than "camera" causes a rejection before a new EventEntity is built or
		// the date is read.
		expect(ddEntity.getClassDevice()).andReturn("no-camera");
		
		replayAll();
		
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(CreateSnapshotEventException.ErrorCode.UNSUPPORTED_OPERATION, error);
	}

	// A deleted device fails as not found, the same as a missing one.
	@Test
	public void testCreateSnapshotEventDeviceDeleted() throws Exception {
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		String token = "testToken";
		byte [] snapshot = new byte [] {(byte) 0x81, (byte) 0x82, (byte) 0x83};

		LanDeviceEntity lanDevice = (LanDeviceEntity) createMock(LanDeviceEntity.class);
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);
		
		// With the flag set to true, getDeviceDesc must not be called.
		expect(lanDevice.getDeleted()).andReturn(true);
		
		replayAll();
		
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(CreateSnapshotEventException.ErrorCode.DEVICE_NOT_FOUND, error);
	}

	// No device matches the token.
	@Test
	public void testCreateSnapshotEventNotFoundDevice() throws Exception {
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		String token = "testToken";
		byte [] snapshot = new byte [] {(byte) 0x81, (byte) 0x82, (byte) 0x83};

		LanDeviceEntity lanDevice = null;
		// A null device must be caught before any getter on it is called.
		expect(lanDeviceDAO.getDeviceByToken(token)).andReturn(lanDevice);
		
		replayAll();
		
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(CreateSnapshotEventException.ErrorCode.DEVICE_NOT_FOUND, error);
	}

	// A null snapshot is rejected before any DAO call, even though the token is set.
	@Test
	public void testCreateSnapshotEventNoSnapshot() throws Exception {
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		String token = "testToken";
		byte [] snapshot = null;
		
		// No calls are recorded, so the snapshot check must run before the device lookup.
		replayAll();
		
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(CreateSnapshotEventException.ErrorCode.NO_SNAPSHOT, error);
	}

	// A null token is rejected before any DAO call, even though a snapshot is supplied.
	@Test
	public void testCreateSnapshotEventNoToken() throws Exception {
		PowerMock.mockStatic(FileUtils.class);
		PowerMock.mockStatic(Utils.class);

		// StringUtils is not mocked in this test, so the real null handling of the token check is
		// what produces NO_TOKEN.
		String token = null;
		byte [] snapshot = new byte [] {(byte) 0x81, (byte) 0x82, (byte) 0x83};
		
		replayAll();
		
		CreateSnapshotEventException.ErrorCode error = null;		
		try {
			eventService.createSnapshotEvent(token, snapshot);
		} catch (CreateSnapshotEventException cse) {
			error = cse.getErrorCode();
		}
		
		verifyAll();
		
		Assert.assertEquals(CreateSnapshotEventException.ErrorCode.NO_TOKEN, error);
	}

}
