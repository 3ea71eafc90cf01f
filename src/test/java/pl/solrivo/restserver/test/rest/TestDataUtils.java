/*
 * Builds fixed, matching test fixtures for users, gateway clients, device descriptions, LAN
 * devices with their parameters, and events. Each entity builder has a DTO builder that sets the
 * same values, using booleans where the entity stores deleted as 0 or 1. Nested objects come from
 * the other builders, so an event entity holds a LAN device entity, which holds a gateway client
 * entity, which holds a user. The class keeps no mutable state, and every call builds new objects.
 */
package pl.solrivo.restserver.test.rest;

import java.util.ArrayList;
import java.util.Date;

import pl.solrivo.hm.WebViewer.shared.model.DeviceDesc;
import pl.solrivo.hm.WebViewer.shared.model.Event;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceParam;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.UserEntity;

/**
 * Test data shared by the service tests: each prepareX builds an entity and its
 * DTO twin with the same values, so a converted entity equals the prepared DTO.
 */
public class TestDataUtils {

	/**
	 * Used as the MAC, name and serial number of the default gateway client, on both the entity
	 * and the DTO side.
	 */
	private static final String MAC = "00:1A:B6:00:0B:B5";
	/**
	 * Parameter name and value pairs; each value also becomes the remote value. Entity builders
	 * number the parameters from 1 in this order, so reordering changes which id each name gets.
	 */
	private static final String[][] PARAMS = {
			{ "motion_detection", "ON" }, { "alarm_limit", "15" }, { "record_video", "OFF" },
			{ "video_recording_duration", "30" }, { "email_notification_0", "q1@mail.com" },
			{ "email_notification_1", "q2@mail.com" }, { "viewer_user", "viewer" },
			{ "viewer_pass", "NgbE78eBUB" } };

	/**
	 * Both default gateway client builders call this, so entity and DTO get the same activation
	 * time.
	 */
	private static Date activationDate() {
		return Utils.constructDate(2011, 3, 25, 8, 44, 0);
	}

	public static UserEntity prepareUserEntity() {
		UserEntity user = new UserEntity(1);
		user.setUsername("testUser");
		user.setEmail("testUser@mail.example");
		user.setLanguage("testLanguage");
		user.setDeleted(0);
		return user;
	}

	public static GatewayClientEntity prepareGatewaClientEntity() {
		return prepareGatewaClientEntity(1, MAC, MAC, MAC, activationDate(), false);
	}

	/**
	 * The entity always gets the user from prepareUserEntity; the DTO builder sets no user. The
	 * deleted flag true becomes 1 on the entity, and false becomes 0.
	 */
	public static GatewayClientEntity prepareGatewaClientEntity(Integer id, String mac, String name,
			String serialNumber, Date activationDate, boolean deleted) {
		GatewayClientEntity client = new GatewayClientEntity(id, mac, name, serialNumber, activationDate);
		client.setUser(prepareUserEntity());
		client.setDeleted(deleted ? 1 : 0);
		return client;
	}

	public static GatewayClient prepareGatewaClient() {
		return prepareGatewaClient(1, MAC, MAC, MAC, activationDate(), false);
	}

	public static GatewayClient prepareGatewaClient(Integer id, String mac, String name,
			String serialNumber, Date activationDate, boolean deleted) {
		GatewayClient client = new GatewayClient();
		client.setGatewayClientId(id);
		client.setMac(mac);
		client.setName(name);
		client.setSerialNumber(serialNumber);
		client.setActivationDate(activationDate);
		client.setDeleted(deleted);
		return client;
	}

	public static DeviceDescEntity prepareDeviceDescEntity() {
		return new DeviceDescEntity(1, "camera", "Vivotek", "IP7137", "CameraVivotekGeneric");
	}

	public static DeviceDesc prepareDeviceDesc() {
		DeviceDesc deviceDesc = new DeviceDesc();
		deviceDesc.setDeviceDescId(1);
		deviceDesc.setClassDevice("camera");
		deviceDesc.setMake("Vivotek");
		deviceDesc.setModel("IP7137");
		deviceDesc.setDriverclass("CameraVivotekGeneric");
		return deviceDesc;
	}

	public static LanDeviceParamEntity prepareLanDeviceParamEntity(Integer id, String name, String value,
			String remoteValue) {
		LanDeviceParamEntity param = new LanDeviceParamEntity(name, value, remoteValue);
		param.setLandeviceparamId(id);
		return param;
	}

	public static LanDeviceEntity prepareLanDeviceEntity(boolean withGatewayClient, boolean withDeviceDesc,
			boolean withParams) {
		return prepareLanDeviceEntity("TC5633-TCSW-0100h", withGatewayClient, withDeviceDesc, withParams);
	}

	public static LanDeviceEntity prepareBrickcomLanDeviceEntity(boolean withGatewayClient,
			boolean withDeviceDesc, boolean withParams) {
		return prepareLanDeviceEntity("Brickcom", withGatewayClient, withDeviceDesc, withParams);
	}

	/**
	 * The name is also stored as the version, so the Brickcom variant differs from the default one
	 * in both fields. The parameter list is set to an empty list even when withParams is false, so
	 * it is never null.
	 */
	private static LanDeviceEntity prepareLanDeviceEntity(String name, boolean withGatewayClient,
			boolean withDeviceDesc, boolean withParams) {
		LanDeviceEntity device = new LanDeviceEntity(1);
		device.setName(name);
		device.setDescription("Vivotek camea in office");
		device.setLocation("Room No. 106");
		device.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		device.setMac("00:02:D1:06:CD:80");
		device.setIpAddress("192.168.21.138");
		device.setPort(80);
		device.setUsername("root");
		device.setPass("rootPass");
		device.setVersion(name);
		device.setDeleted(0);
		device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		device.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		if (withGatewayClient) {
			device.setGatewayClient(prepareGatewaClientEntity());
		}
		if (withDeviceDesc) {
			device.setDeviceDesc(prepareDeviceDescEntity());
		}
		if (withParams) {
			for (int i = 0; i < PARAMS.length; i++) {
				// Ids are i + 1, so "alarm_limit" gets id 2 and "viewer_pass" gets id 8.
				device.getLanDeviceParams().add(prepareLanDeviceParamEntity(i + 1, PARAMS[i][0], PARAMS[i][1], PARAMS[i][1]));
			}
		}
		return device;
	}

	/**
	 * This has no Brickcom variant: name and version are fixed, so it matches only the entity from
	 * prepareLanDeviceEntity. The recording flag has no counterpart in the entity builders. The
	 * parameters added below carry no id.
	 */
	public static LanDevice prepareLanDevice(boolean withGatewayClient, boolean withDeviceDesc,
			boolean withParams, boolean recording) {
		LanDevice device = new LanDevice();
		device.setLanDeviceId(1);
		device.setName("TC5633-TCSW-0100h");
		device.setDescription("Vivotek camea in office");
		device.setLocation("Room No. 106");
		device.setAddedDate(Utils.constructDate(2011, 3, 24, 8, 12, 15));
		device.setMac("00:02:D1:06:CD:80");
		device.setIpAddress("192.168.21.138");
		device.setPort(80);
		device.setUser("root");
		device.setPass("rootPass");
		device.setVersion("TC5633-TCSW-0100h");
		device.setDeleted(false);
		device.setRecording(recording);
		device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		device.setLanDeviceParams(new ArrayList<LanDeviceParam>());
		if (withGatewayClient) {
			device.setGatewayClient(prepareGatewaClient());
		}
		if (withDeviceDesc) {
			device.setDeviceDesc(prepareDeviceDesc());
		}
		if (withParams) {
			for (String[] param : PARAMS) {
				device.getLanDeviceParams().add(new LanDeviceParam(param[0], param[1], param[1]));
			}
		}
		return device;
	}

	public static EventEntity prepareEventEntity() {
		Date start = Utils.constructDate(2011, 4, 11, 14, 30, 0);
		Date stop = Utils.constructDate(2011, 4, 11, 14, 35, 0);
		EventEntity event = new EventEntity(1);
		event.setDateEvent(start);
		event.setDateStartRequested(start);
		event.setDateStarted(start);
		event.setDateStopRequested(stop);
		event.setDateStopped(stop);
		event.setEventtrigger("MOTION");
		event.setVideoFileSize(100);
		event.setImageFileSize(200);
		event.setDeletedVideo(false);
		event.setDeleted(false);
		// The event's device has a gateway client, a device description and all eight parameters
		// attached.
		event.setLanDevice(prepareLanDeviceEntity(true, true, true));
		return event;
	}

	public static Event prepareEvent() {
		Date start = Utils.constructDate(2011, 4, 11, 14, 30, 0);
		Date stop = Utils.constructDate(2011, 4, 11, 14, 35, 0);
		Event event = new Event();
		event.setEventId(1);
		// The DTO keeps the device only as its id and name, which equal the id 1 and name of the
		// device in prepareEventEntity.
		event.setLanDeviceId(1);
		event.setCameraName("TC5633-TCSW-0100h");
		event.setDateEvent(start);
		event.setDateStartRequested(start);
		event.setDateStarted(start);
		event.setDateStopRequested(stop);
		event.setDateStopped(stop);
		// This is the gap from the 14:30:00 start to the 14:35:00 stop: five minutes, which is 300
		// seconds. The entity has no duration field to set.
		event.setDuration(300);
		event.setEventTrigger("MOTION");
		event.setVideoFileSize(100);
		event.setImageFileSize(200);
		event.setDeletedVideo(false);
		event.setDeleted(false);
		return event;
	}
}
