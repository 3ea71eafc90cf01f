/*
 * Drives Brickcom cameras through their CGI endpoints via the gateway client, keeping the device's
 * parameter entities in step with the camera. configure() seeds default parameters on first setup,
 * then sends a fixed sequence of POST requests, returning FAILED at the first reply whose
 * statusCode is not 0 and copying each applied value into the parameter's remote value. Later
 * changes go through updateSettings(), which compares value with remote value and runs update
 * handlers on a task executor, or through updateSingleSetting() for one immediate request.
 * checkConfiguration() rebuilds the expected camera configuration from the parameters and compares
 * it key by key with the camera's config dump.
 */
package pl.solrivo.containerserver.landevice.brickcom;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.CommandResult;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.ExecCmdService;
import pl.solrivo.containerserver.landevice.GenericCamera;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.containerserver.landevice.UpdateSettingsHandlerFactory;
import pl.solrivo.containerserver.landevice.UpdatedSettingsListener;
import pl.solrivo.containerserver.landevice.VideoQuality;
import pl.solrivo.containerserver.landevice.WepAuthenticationType;
import pl.solrivo.containerserver.landevice.WepKeyFormat;
import pl.solrivo.containerserver.landevice.WepKeyLength;
import pl.solrivo.containerserver.landevice.multipart.BodyPart;
import pl.solrivo.containerserver.landevice.multipart.Multipart;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ControlParams;
import pl.solrivo.hm.WebViewer.shared.model.EncryptionMode;
import pl.solrivo.hm.WebViewer.shared.model.EncryptionMode.Algorithm;
import pl.solrivo.hm.WebViewer.shared.model.EncryptionMode.Encryption;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.VideoQualityLevel;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint.WlanMode;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.Utils;

/**
 * The bean name equals the driver string that DeviceDriverFactory maps MAC prefixes to and passes
 * to getBean; prototype scope makes each lookup return a new driver with its own fields.
 */
@Component("CameraBrickcomGeneric")
@Scope("prototype")
public class CameraBrickcomGeneric extends GenericCamera implements
		UpdatedSettingsListener {

	/**
	 * CGI paths on the camera; all but the dump are combined with query parameters by
	 * createRequest or sendCommand.
	 */
	private static final String CHANNELS_CMD = "/cgi-bin/channels.cgi";

	private static final String LED_CMD = "/cgi-bin/led.cgi";

	private static final String PRIVACY_CMD = "/cgi-bin/camera.cgi";

	private static final String EVENT_CMD = "/cgi-bin/event.cgi";

	private static final String PIR_SENSOR_CMD = "/cgi-bin/pirsensor.cgi";

	private static final String USERS_CMD = "/cgi-bin/users.cgi";

	private static final String WIFI_CMD = "/cgi-bin/wifi.cgi";

	private static final String ILLUMINATION_CMD = "/cgi-bin/wledctl.cgi";

	private static final String AUDIO_CMD = "/cgi-bin/audio.cgi";

	/**
	 * Fetched by checkConfiguration; its keys, such as UserSetSetting..., Event.ruleList... and
	 * WIFISetting..., are compared with the expected settings.
	 */
	private static final String CAPABILITIES_CMD = "/cgi-bin/configfile.dump";

	/**
	 * Collective name used in place of every changed wifi_* parameter, so all Wi-Fi changes are
	 * sent together in one request.
	 */
	private static final String WIFI_PARAM_NAME = "wifi";

	private static final String UPGRADE_FIRMWARE_CMD = "/cgi-bin/upgradeFirmware.cgi";
	
	private static final String TIME_CMD = "/cgi-bin/time.cgi";
    
    /**
     * Names are sent as the eventID of an event rule; checkConfiguration expects the same names
     * under eventName in the dump.
     */
    private enum EventType {
        PIR, AD
    };
    
    /**
     * Rule names created on the camera: the plain names carry detection notifications, the names
     * ending in 2 carry video-clip recording; rules are found again in the dump by these names as
     * tokens.
     */
    private enum EventName {
        BELRABEX_PIR, BELRABEX_PIR2, BELRABEX_AD, BELRABEX_AD2
    }

	/**
	 * Default credentials used by verify's defaults; DEFAULT_USER is also the name updateAdminUser
	 * looks up among the camera's users.
	 */
	protected static final String DEFAULT_USER = "admin";
	protected static final String DEFAULT_PASSWORD = "admin";

	private static Logger log = Logger.getLogger(CameraBrickcomGeneric.class);
    
    /**
     * UDP notification target written into H264 event rules and expected back unchanged by
     * checkConfiguration.
     */
    private String udpNotificationServerIP;
    private String udpNotificationServerPort;
    
    /**
     * Supplies the handlers that send one update request and report back to
     * processUpdatedSettingsResponse.
     */
    private UpdateSettingsHandlerFactory updateHandlerFactory;

    /**
     * Runs updateSettings work off the calling thread.
     */
    private TaskExecutor taskExecutor;

	/**
	 * Sets the fields GenericCamera reads: five capability commands verify() sends in order, and
	 * the capability keys for firmware version and model.
	 */
	public CameraBrickcomGeneric() {
		user = DEFAULT_USER;
		pass = DEFAULT_PASSWORD;
		cameraProducer = "Brickcom";
		capabilitiesCommands = new String[] { "/cgi-bin/system.cgi?action=get",
				"/cgi-bin/capability.cgi?action=get",
				"/cgi-bin/featureList.cgi?action=get",
				"/cgi-bin/channels.cgi?action=get",
				"/cgi-bin/users.cgi?action=getUsers" };
		firmwareVersionParam = "firmwareVersion";
		modelParam = "productName";
	}
    
    /**
     * Defaults apply when the UDPNotificationServer properties are missing.
     */
    @Value("${UDPNotificationServer.serverAddress:192.168.21.119}")
    public void setUdpNotificationServerIP(String udpNotificationServerIP) {
        this.udpNotificationServerIP = udpNotificationServerIP;
    }
    
    @Value("${UDPNotificationServer.listenPort:4321}")
    public void setUdpNotificationServerPort(String udpNotificationServerPort) {
        this.udpNotificationServerPort = udpNotificationServerPort;
    }
    
    @Autowired
    @Required
    public void setUpdateHandlerFactory(
            UpdateSettingsHandlerFactory updateHandlerFactory) {
        this.updateHandlerFactory = updateHandlerFactory;
    }

    @Autowired
    @Required
    public void setTaskExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

	/**
	 * LanDevice exposes getUser and the entity exposes getUsername; both overloads feed the base
	 * class's createBaseRequest with address, port and credentials.
	 */
	private String createBaseRequest(LanDevice device, String cmd) {
		return createBaseRequest(device.getIpAddress(), device.getPort(),
				device.getUser(), device.getPass(), cmd);
	}

	private String createBaseRequest(LanDeviceEntity device, String cmd) {
		return createBaseRequest(device.getIpAddress(), device.getPort(),
				device.getUsername(), device.getPass(), cmd);
	}

	@Override
	protected boolean specialResponseKey(Map<String, String> parsedResponse,
			String key, String value) {
		if (parsedResponse.containsKey("WEP.defaultTransmitKeyIndex")) {
			parsedResponse.put("WEP.wepKeyLength",
					parsedResponse.get("WEP.defaultTransmitKeyIndex"));
			return true;
		}
		return false;
	}

	/**
	 * For model IP7142 the parsed map always reports capability_ptzenabled as 0, whatever the
	 * camera replied. The isEmpty check also keeps put away from the immutable empty map the base
	 * returns for blank replies.
	 */
	@Override
	public Map<String, String> parseResponse(String response) {
		Map<String, String> parsedResponse = super.parseResponse(response);
		if (!parsedResponse.isEmpty()) {
			String model = parsedResponse.get("system_info_modelname");
			if ("IP7142".equals(model)) {
				parsedResponse.put("capability_ptzenabled", "0");
			}
		}
		return parsedResponse;
	}

	/**
	 * Applies stored parameters to the camera in a fixed order. Each step sends one request; a
	 * reply failing isCorrectPostResponse returns FAILED at once, leaving later steps unsent and
	 * earlier steps already applied on the camera.
	 */
	@Override
	protected GenericLanDevice.ConfigurationStatus configure(
			LanDeviceEntity device, String currentAdminPassword,
			boolean reconfiguration) {
		// First setup only: seeds stream paths, capability flags and default setting values;
		// reconfiguration skips this block and keeps stored values.
		if (!reconfiguration) {
			device.setParam("path", "channel1");
			device.setParam("resolution", "640x480");
			device.setParam("snapshot_path", "/snapshot.jpg");
			device.setParam("path_low", "channel2");
			device.setParam("resolution_low", "320x240");
			device.setParam("snapshot_path_low", "/snapshot2.jpg");

			device.setParam("has_home", "OFF");
			device.setParam("has_pan", "OFF");
			device.setParam("has_tilt", "OFF");
			device.setParam("has_zoom", "OFF");
			device.setParam("need_restart_after_network_changes", "OFF");

			device.setParam("system_ledoff", "OFF", "OFF");
			device.setParam("privacy_button", "ON", "ON");
			device.setParam("mute_audio", "OFF", "OFF");
			device.setParam("motion_detection", "OFF", "OFF");

			device.setParam("alarm_limit", "0", "0");
			device.setParam("record_video", "OFF", "OFF");
			device.setParam("video_recording_duration", "15", "15");

			device.setParam("illumination", "OFF", "OFF");
			device.setParam("event_led_light", "OFF", "OFF");

			device.setParam("audio_detection", "OFF", "OFF");
			device.setParam("audio_detection_sensitivity", "50", "50");
			device.setParam("audio_strength_sensor", "ON", "ON");

			device.setParam("alarm_video_clip", "OFF", "OFF");
			String maxVideoClipDuration = "30";
			device.setParam("videoclip_duration", maxVideoClipDuration,
					maxVideoClipDuration);
		}

		// RTSP paths and clip bounds are set only when RTSP streaming is on and the gateway client
		// is new enough; otherwise has_videoclip_recording is OFF, which later skips the
		// alarm-media and clip-event steps.
		if (isRtspStreaming()
				&& hasGatewayClientWithMPEG4Support(device)) {
			device.setParam("path_rtsp_over_http_get",
					"stream/bidirect/channel1");
			device.setParam("path_low_rtsp_over_http_get",
					"stream/bidirect/channel1");
			device.setParam("path_rtsp_over_http_post", "http_multiplexer");
			device.setParam("path_low_rtsp_over_http_post", "http_multiplexer");
			device.setParam("rtsp_port", "554");
			device.setParam("rtsp_over_http_port", "80");

			// When the LANDEVICE_BRICKCOM_VIDEOCLIP system parameter is OFF, clip recording is
			// marked unsupported and alarm_video_clip forced OFF.
			if (videoclipDisabledForBrickcom()) {
				device.setParam("has_videoclip_recording", "OFF");
				device.setParam("alarm_video_clip", "OFF", "OFF");
			} else {
				device.setParam("has_videoclip_recording", "ON");
			}
			// These fill values only when missing, so existing choices survive reconfiguration.
			if (!device.hasParam("alarm_video_clip")) {
				device.setParam("alarm_video_clip", "OFF", "OFF");
			}
			if (!device.hasParam("videoclip_duration")) {
				device.setParam("videoclip_duration", "30", "30");
			}
			if (!device.hasParam("max_videoclip_duration")) {
				device.setParam("max_videoclip_duration", "30");
			}
			if (!device.hasParam("min_videoclip_duration")) {
				device.setParam("min_videoclip_duration", "6");
			}
		} else {
			device.setParam("has_videoclip_recording", "OFF");
		}

		// MJPEG cannot toggle audio and is always muted; H264 or MPEG4 allows the toggle and keeps
		// an existing mute_audio choice.
		if (device.getVideoEncoding().equals("MJPEG")) {
			device.setParam("has_mute_audio", "OFF");
			device.setParam("mute_audio", "ON", "ON");
		} else if (device.getVideoEncoding().equals("H264")
				|| device.getVideoEncoding().equals("MPEG4")) {
			device.setParam("has_mute_audio", "ON");
			if (!device.hasParam("mute_audio")) {
				device.setParam("mute_audio", "OFF", "OFF");
			}
		}

		// Channel setup comes first; its parameter, video_quality, is marked applied only after
		// the camera accepts the request.
		HTTPClientServiceResult response = configureChannels(device);
		if (!isCorrectPostResponse(response)) {
			log.info("Channel configuration failure for device with mac address '"
					+ device.getMac() + "'.");
			return ConfigurationStatus.FAILED;
		}
		applyValueToRemoteValue(device, "video_quality");

		// Audio is muted whenever the toggle is unavailable, whatever mute_audio says; otherwise
		// mute_audio ON mutes.
		boolean muteAudio = (device.getParamValue("has_mute_audio")
				.equals("OFF") || device.getParamValue("mute_audio").equals(
				"ON"));

		response = configureAudio(device, muteAudio);
		if (!isCorrectPostResponse(response)) {
			log.info("Audio configuration failure for device with mac address '"
					+ device.getMac() + "'.");
			return ConfigurationStatus.FAILED;
		}
		// applyValueToRemoteValue after each accepted step records the value as applied, so
		// getParamsToUpdate will not send it again.
		applyValueToRemoteValue(device, "mute_audio");

		// system_ledoff ON means the LED is switched off.
		boolean ledOff = device.getParamValue("system_ledoff").equals("ON");
		response = configureLed(device, ledOff);
		if (!isCorrectPostResponse(response)) {
			log.info("Led configuration failure for device with mac address '"
					+ device.getMac() + "'.");
			return ConfigurationStatus.FAILED;
		}
		applyValueToRemoteValue(device, "system_ledoff");

		boolean privacyButtonEnabled = device.getParamValue("privacy_button")
				.equals("ON");
		response = configurePrivacyButtonEnabled(device, privacyButtonEnabled);
		if (!isCorrectPostResponse(response)) {
			log.info("Privacy button configuration failure for device with mac address '"
					+ device.getMac() + "'.");
			return ConfigurationStatus.FAILED;
		}
		applyValueToRemoteValue(device, "privacy_button");

		boolean motionDetectionEnabled = device
				.getParamValue("motion_detection").equals("ON");
		// Writes the BELRABEX_PIR rule without clip or LED actions; configureEvent turns the add
		// into an update when the rule already exists.
		Map<String, String> motionDetectionConfParams = prepareEventConfigurationParams(
				device, motionDetectionEnabled, EventName.BELRABEX_PIR,
				EventType.PIR, false, false, false);
		response = configureEvent(device, motionDetectionConfParams);
		if (!isCorrectPostResponse(response)) {
			log.info("Motion detection event configuration failure for device with mac address '"
					+ device.getMac() + "'.");
			return ConfigurationStatus.FAILED;
		}
		applyValueToRemoteValue(device, "motion_detection");

		// HTTP notifications and the PIR sensor have no matching parameter, so nothing is marked
		// applied after them.
		response = configureHTTPNotifications(device);
		if (!isCorrectPostResponse(response)) {
			log.info("Http notifications configuration failure for device with mac address '"
					+ device.getMac() + "'.");
			return ConfigurationStatus.FAILED;
		}

		response = configurePirSensor(device);
		if (!isCorrectPostResponse(response)) {
			log.info("PIR sernsor configuration failure for device with mac address '"
					+ device.getMac() + "'.");
			return ConfigurationStatus.FAILED;
		}

		boolean illuminationEnabled = device.getParamValue("illumination")
				.equals("ON");
		response = configureIlluminationEnabled(device, illuminationEnabled);
		if (!isCorrectPostResponse(response)) {
			log.info("Illumination configuration failure for device with mac address '"
					+ device.getMac() + "'.");
			return ConfigurationStatus.FAILED;
		}
		applyValueToRemoteValue(device, "illumination");

		// audio_detection_sensitivity must hold an integer string or parseInt throws;
		// mapSensitivity turns 10 to 100 into 1 to 10.
		Integer sensitivity = Integer.parseInt(device
				.getParamValue("audio_detection_sensitivity"));
		response = configureAudioDetectionSensitivity(device, sensitivity);
		if (!isCorrectPostResponse(response)) {
			log.info("Audio detection sensitivity configuration failure for device with mac address '"
					+ device.getMac() + "'.");
			return ConfigurationStatus.FAILED;
		}
		applyValueToRemoteValue(device, "audio_detection_sensitivity");

		boolean audioDetectionEnabled = device.getParamValue("audio_detection")
				.equals("ON");
		// Same rule layout as motion detection, under BELRABEX_AD with event type AD.
		Map<String, String> audioDetectionConfParams = prepareEventConfigurationParams(
				device, audioDetectionEnabled, EventName.BELRABEX_AD,
				EventType.AD, false, false, false);
		response = configureEvent(device, audioDetectionConfParams);
		if (!isCorrectPostResponse(response)) {
			log.info("Audio detection event configuration failure for device with mac address '"
					+ device.getMac() + "'.");
			return ConfigurationStatus.FAILED;
		}
		applyValueToRemoteValue(device, "audio_detection");

		// Time settings are fixed and have no parameter to mark.
		response = configureTime(device);
		if (!isCorrectPostResponse(response)) {
			log.info("Time configuration failure for device with mac address '" + device.getMac() + "'.");
			return ConfigurationStatus.FAILED;
		}

		// Clip events are written only when has_videoclip_recording is ON. Each clip rule is
		// enabled only when alarm_video_clip and its detection are both ON; for example
		// alarm_video_clip ON, motion ON and audio OFF enables BELRABEX_PIR2 and disables
		// BELRABEX_AD2.
		if (supportVideoClipRecording(device)) {
			response = configureAlarmMedia(device);
			if (!isCorrectPostResponse(response)) {
				log.info("Media alarm configuration failure for device with mac address '"
						+ device.getMac() + "'.");
				return ConfigurationStatus.FAILED;
			}
			// The alarm media request carries videoclip_duration, so that parameter is marked
			// applied here.
			applyValueToRemoteValue(device, "videoclip_duration");

			boolean videoclipMotionSaved = false;
			boolean videoclipAudioSaved = false;

			boolean alarmVideoClipEnabled = device.getParamValue(
					"alarm_video_clip").equals("ON");
			Map<String, String> motionDetectionVideoClipConfParams = prepareEventConfigurationParams(
					device, alarmVideoClipEnabled && motionDetectionEnabled,
					EventName.BELRABEX_PIR2, EventType.PIR, true, false,
					false);
			response = configureEvent(device, motionDetectionVideoClipConfParams);
			if (!isCorrectPostResponse(response)) {
				log.info("Motion detection video clip event configuration failure for device with mac address '"
						+ device.getMac() + "'.");
				return ConfigurationStatus.FAILED;
			}
			videoclipMotionSaved = true;

			Map<String, String> audioDetectionVideoClipConfParams = prepareEventConfigurationParams(
					device, alarmVideoClipEnabled && audioDetectionEnabled,
					EventName.BELRABEX_AD2, EventType.AD, true, false, false);
			response = configureEvent(device, audioDetectionVideoClipConfParams);
			if (!isCorrectPostResponse(response)) {
				log.info("Audio detection video clip event configuration failure for device with mac address '"
						+ device.getMac() + "'.");
				return ConfigurationStatus.FAILED;
			}
			videoclipAudioSaved = true;
			if (videoclipMotionSaved && videoclipAudioSaved) {
				applyValueToRemoteValue(device, "alarm_video_clip");
			}
		} else if (videoclipDisabledForBrickcom()) {
			// With the global clip parameter OFF, both clip rules are still written whenever
			// alarm_video_clip has any value, each enabled only when that value and its detection
			// are ON.
			String alarmVideoClipEnabledValue = device
					.getParamValue("alarm_video_clip");
			if (alarmVideoClipEnabledValue != null) {

				boolean videoclipMotionSaved = false;
				boolean videoclipAudioSaved = false;
				boolean alarmVideoClipEnabled = alarmVideoClipEnabledValue
						.equals("ON");
				Map<String, String> motionDetectionVideoClipConfParams = prepareEventConfigurationParams(
						device, alarmVideoClipEnabled && motionDetectionEnabled,
						EventName.BELRABEX_PIR2, EventType.PIR, true, false, false);
				response = configureEvent(device, motionDetectionVideoClipConfParams);
				if (!isCorrectPostResponse(response)) {
					log.info("Motion detection video clip event configuration failure for device with mac address '"
							+ device.getMac() + "'.");
					return ConfigurationStatus.FAILED;
				}
				videoclipMotionSaved = true;

				Map<String, String> audioDetectionVideoClipConfParams = prepareEventConfigurationParams(
						device, alarmVideoClipEnabled && audioDetectionEnabled,
						EventName.BELRABEX_AD2, EventType.AD, true, false, false);
				response = configureEvent(device, audioDetectionVideoClipConfParams);
				if (!isCorrectPostResponse(response)) {
					log.info("Audio detection video clip event configuration failure for device with mac address '"
							+ device.getMac() + "'.");
					return ConfigurationStatus.FAILED;
				}
				videoclipAudioSaved = true;
				if (videoclipMotionSaved && videoclipAudioSaved) {
					applyValueToRemoteValue(device, "alarm_video_clip");
				}
			}
		}

		// Wi-Fi is handled only when the capability map reports it. Reconfiguration pushes the
		// stored wifi_* parameters; first setup instead reads the camera's current Wi-Fi into the
		// parameters, and a failed read returns MANUAL rather than FAILED.
		if (isWifiSupported(deviceCapabilities)) {
			if (reconfiguration) {
				response = configureWifiSettings(device);
				if (!isCorrectPostResponse(response)) {
					log.info("Wifi settings configuration failure for device with mac address "
							+ device.getMac() + ".");
					return ConfigurationStatus.FAILED;
				}
			} else {
				if (!restoreCameraWifiSettings(device)) {
					log.warn("Restore wifi settings from camera with mac='"
							+ device.getMac() + "' problem.");
					return ConfigurationStatus.MANUAL;
				}
			}
		}

		return ConfigurationStatus.OK;
	}

	/**
	 * Copies value to remote value, which is what isChanged compares; a missing parameter is
	 * ignored.
	 */
	private void applyValueToRemoteValue(LanDeviceEntity device,
			String paramName) {
		LanDeviceParamEntity lanDeviceParam = device.getParam(paramName);
		if (lanDeviceParam == null) {
			return;
		}
		lanDeviceParam.setRemoteValue(lanDeviceParam.getValue());
	}

	/**
	 * Any value other than OFF, compared case-insensitively, including null, leaves clip recording
	 * allowed.
	 */
	private boolean videoclipDisabledForBrickcom() {
		boolean disabled = "OFF".equalsIgnoreCase(parameterService
				.getParameterValue(ParameterService.ParameterCode.LANDEVICE_BRICKCOM_VIDEOCLIP));
		log.debug("videoclipDisabledForBrickcom? " + disabled);
		return disabled;
	}

	/**
	 * Sends the full URL through sendRequest, addressed by the gateway client's MAC rather than
	 * the camera's.
	 */
	private HTTPClientServiceResult configureChannels(LanDeviceEntity device) {
		VideoQuality videoQuality = getVideoQuality(device);
		String request = createConfigureChannelsUrl(device, videoQuality);
		return sendRequest(device.getGatewayClient().getMac(), request,
				HttpCommand.SendMethod.POST);
	}

	/**
	 * Both channels get fixed sizes, 640x480 and 320x240, and the same frame rate from the quality
	 * entry. MJPEG sends a quality with constant bitrate off; any other encoding sends H264 with
	 * constant bitrate on and per-channel bitrates. Example: the GOOD entry holds MJPEG fps 5,
	 * quality 30, AVC fps 15 and H264 bitrates 160 and 90.
	 */
	private String createConfigureChannelsUrl(LanDeviceEntity device,
			VideoQuality videoQuality) {
		Map<String, String> params = new HashMap<String, String>();
		String videoEncoding = device.getVideoEncoding();

		int fps = videoQuality.getFps(videoEncoding);
		if (videoEncoding.equals("MJPEG")) {
			int quality = videoQuality.getQualityMjpeg();
			params.put("action", "updateAll");
			params.put("apply", "1");
			params.put("c1Enable", "1");
			params.put("c1VideoFormatCodecType", "MJPEG");
			params.put("c1VideoFormatResolutionWidth", "640");
			params.put("c1VideoFormatResolutionHeight", "480");
			params.put("c1VideoFormatFrameRate", String.valueOf(fps));
			params.put("c1VideoFormatQuality", String.valueOf(quality));
			params.put("c1VideoFormatConstantBitrate", "0");
			params.put("c1TransportType", "2");
			params.put("c2Enable", "1");
			params.put("c2VideoFormatCodecType", "MJPEG");
			params.put("c2VideoFormatResolutionWidth", "320");
			params.put("c2VideoFormatResolutionHeight", "240");
			params.put("c2VideoFormatFrameRate", String.valueOf(fps));
			params.put("c2VideoFormatQuality", String.valueOf(quality));
			params.put("c2VideoFormatConstantBitrate", "0");
			params.put("c2TransportType", "2");
		} else {
			params.put("action", "updateAll");
			params.put("apply", "1");
			params.put("c1Enable", "1");
			params.put("c1VideoFormatCodecType", "H264");
			params.put("c1VideoFormatResolutionWidth", "640");
			params.put("c1VideoFormatResolutionHeight", "480");
			params.put("c1VideoFormatFrameRate", String.valueOf(fps));
			params.put("c1VideoFormatConstantBitrate", "1");
			params.put("c1VideoFormatBitrateInKbps",
					String.valueOf(videoQuality.getBitrate(videoEncoding)));
			params.put("c1TransportType", "0");
			params.put("c1VideoFormatCQT", "0");
			params.put("c1VideoFormatGop", "0");

			params.put("c2Enable", "1");
			params.put("c2VideoFormatCodecType", "H264");
			params.put("c2VideoFormatResolutionWidth", "320");
			params.put("c2VideoFormatResolutionHeight", "240");
			params.put("c2VideoFormatFrameRate", String.valueOf(fps));
			params.put("c2VideoFormatConstantBitrate", "1");
			params.put("c2VideoFormatBitrateInKbps",
					String.valueOf(videoQuality.getBitrateLow(videoEncoding)));
			params.put("c2TransportType", "0");
			params.put("c2VideoFormatCQT", "0");
			params.put("c2VideoFormatGop", "0");
		}
		// createRequest turns the map into the command's query and prefixes the camera's address
		// and credentials.
		return createRequest(device, CHANNELS_CMD, params);
	}

	private VideoQuality getVideoQuality(LanDeviceEntity device) {
		String level = device.getParamValue("video_quality");
		return getVideoQuality(level);
	}

	/**
	 * A null level gives null; a name that is not a VideoQualityLevel constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private VideoQuality getVideoQuality(String videoQualityLevel) {
		if (videoQualityLevel == null) {
			return null;
		}
		return videoQualities.get(VideoQualityLevel.valueOf(videoQualityLevel));
	}

	/**
	 * Static table from quality level to stream settings, built once in an anonymous subclass's
	 * initializer and only read afterwards.
	 */
	private static Map<VideoQualityLevel, VideoQuality> videoQualities = new HashMap<VideoQualityLevel, VideoQuality>() {
		private static final long serialVersionUID = -6642076711196846323L;
		{
			put(VideoQualityLevel.ACCEPTABLE, new VideoQuality().setFpsMjpeg(2)
					.setQualityMjpeg(10).setFpsAvc(5)
					.setBitrateH264(64, 64));
			put(VideoQualityLevel.MODERATE, new VideoQuality().setFpsMjpeg(3)
					.setQualityMjpeg(20).setFpsAvc(10)
					.setBitrateH264(90, 64));
			put(VideoQualityLevel.GOOD, new VideoQuality().setFpsMjpeg(5)
					.setQualityMjpeg(30).setFpsAvc(15)
					.setBitrateH264(160, 90));
			put(VideoQualityLevel.VERY_GOOD, new VideoQuality().setFpsMjpeg(10)
					.setQualityMjpeg(40).setFpsAvc(20)
					.setBitrateH264(256, 160));
			put(VideoQualityLevel.BEST, new VideoQuality().setFpsMjpeg(20)
					.setQualityMjpeg(60).setFpsAvc(25)
					.setBitrateH264(320, 256));
		}
	};

	private HTTPClientServiceResult configureLed(LanDeviceEntity device,
			boolean off) {
		String request = createConfigureLedUrl(device, off);
		return sendRequest(device.getGatewayClient().getMac(), request,
				HttpCommand.SendMethod.POST);
	}

	/**
	 * off=1 switches the LED off; the caller passes true when system_ledoff is ON.
	 */
	private String createConfigureLedUrl(LanDeviceEntity device, boolean off) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "set");
		params.put("off", off ? "1" : "0");
		return createRequest(device, LED_CMD, params);
	}

	private HTTPClientServiceResult configureIlluminationEnabled(
			LanDeviceEntity device, boolean enabled) {
		String request = createConfigureIlluminationEnabledUrl(device, enabled);
		return sendRequest(device.getGatewayClient().getMac(), request,
				HttpCommand.SendMethod.POST);
	}

	private String createConfigureIlluminationEnabledUrl(
			LanDeviceEntity device, boolean enabled) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "set");
		params.put("method", "1");
		params.put("apply", "1");
		// Sends level 10 when enabled and 0 when disabled, with method 1 each time;
		// checkConfiguration expects the same pair under LightCTL.
		params.put("level", enabled ? "10" : "0");
		return createRequest(device, ILLUMINATION_CMD, params);
	}

	private HTTPClientServiceResult configurePrivacyButtonEnabled(
			LanDeviceEntity device, boolean enabled) {
		String request = createConfigurePrivacyButtonEnabledUrl(device, enabled);
		return sendRequest(device.getGatewayClient().getMac(), request,
				HttpCommand.SendMethod.POST);
	}

	private String createConfigurePrivacyButtonEnabledUrl(
			LanDeviceEntity device, boolean enabled) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "setPrivacy");
		// privacyButtonEnabled is 1 when privacy_button is ON, and checkConfiguration expects
		// PrivacySetting.ButtonEnabled to match.
		params.put("privacyButtonEnabled", enabled ? "1" : "0");
		return createRequest(device, PRIVACY_CMD, params);
	}

	/**
	 * videoclip_duration must hold an integer string or parseInt throws.
	 */
	private HTTPClientServiceResult configureAlarmMedia(LanDeviceEntity device) {
		Integer duration = Integer.parseInt(device
				.getParamValue("videoclip_duration"));
		String request = createConfigureAlamrMediaUrl(device, duration);
		return sendRequest(device.getGatewayClient().getMac(), request,
				HttpCommand.SendMethod.POST);
	}

	private String createConfigureAlamrMediaUrl(LanDeviceEntity device,
			int duration) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "setAlarmMediaInfo");
		params.put("timeBeforeEvent", "5");
		// Splits the clip into 5 seconds before the event and duration minus 5 after:
		// videoclip_duration 30 gives timeAfterEvent 25, and the minimum of 6 leaves 1.
		params.put("timeAfterEvent", String.valueOf(duration - 5));
		params.put("maxBufferSize", "6144");
		params.put("snapshotPreAlarm", "0");
		params.put("snapshotPostAlarm", "1");
		return createRequest(device, EVENT_CMD, params);
	}

	/**
	 * addEventSetting fails for a rule name that already exists. When the camera answers OK with
	 * statusString "This name already exists.", the same map is changed in place to
	 * updateEventSetting and resent, and that reply is returned unchecked.
	 */
	private HTTPClientServiceResult configureEvent(LanDeviceEntity device,
			Map<String, String> params) {
		HTTPClientServiceResult response = sendCommand(device, EVENT_CMD,
				params, HttpCommand.SendMethod.POST);
		if (!isCorrectPostResponse(response)) {
			if (response != null
					&& response.getResult() == HTTPClientServiceResult.Result.OK) {
				String status = parseResponse(response.getBodyAsText()).get(
						"statusString");
				if (status != null
						&& status.equals("This name already exists.")) {
					log.debug("Event with name 'BELRABEX_PIR' exists already. Trying update this event");
					params.put("action", "updateEventSetting");
					return sendCommand(device, EVENT_CMD, params,
							HttpCommand.SendMethod.POST);
				}
				// Any other rejection from an OK reply becomes a new ERROR result; replies that
				// were not OK at transport level are returned as they came.
				log.warn("Unexpected event configuration state: " + response
						+ ".");
				HTTPClientServiceResult errorResponse = new HTTPClientServiceResult();
				errorResponse.setResult(HTTPClientServiceResult.Result.ERROR);
				return errorResponse;
			}
		}
		return response;
	}

	/**
	 * Builds an add or update request for one rule. Actions default to SNAPSHOT:HTTP; H264 without
	 * clip uses UDP:NONE plus target and message "MAC,alarm_user,alarm_pass" with the MAC
	 * upper-cased; H264 with clip starts empty. Clip adds SAVESTREAM:HTTP and LED adds
	 * LIGHTLED:NONE, so MJPEG with clip gives "SNAPSHOT:HTTP,SAVESTREAM:HTTP" and H264 with clip
	 * gives "SAVESTREAM:HTTP". Every caller here passes false for LED and update.
	 */
	private Map<String, String> prepareEventConfigurationParams(
			LanDeviceEntity device, boolean eventEnabled, EventName eventName,
			EventType eventType, boolean videoclipEnabled,
			boolean ledLightEnabled, boolean updateEvent) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", updateEvent ? "updateEventSetting"
				: "addEventSetting");
		params.put("name", eventName.name());
		params.put("enabled", eventEnabled ? "1" : "0");
		params.put("sched.type", "0");
		params.put("eventID", eventType.name());

		String actions = "SNAPSHOT:HTTP";
		if (device.getVideoEncoding().equals("H264") && !videoclipEnabled) {
			actions = "UDP:NONE";
			params.put("udp.ipAddress", udpNotificationServerIP);
			params.put("udp.portNo", udpNotificationServerPort);

			String message = device.getMac().toUpperCase() + ","
					+ device.getParamValue("alarm_user") + ","
					+ device.getParamValue("alarm_pass");

			params.put("udp.message", message);
		} else if (device.getVideoEncoding().equals("H264") && videoclipEnabled) {
			actions = "";
		}
		if (videoclipEnabled) {
			actions += (actions.isEmpty() ? "" : ",");
			actions += "SAVESTREAM:HTTP";
		}
		if (ledLightEnabled) {
			actions += ",LIGHTLED:NONE";
		}
		params.put("actions", actions);
		return params;
	}

	private HTTPClientServiceResult configureAudio(LanDeviceEntity device,
			boolean muteAudio) {
		String request = createConfigureAudioUrl(device, muteAudio);
		return sendRequest(device.getGatewayClient().getMac(), request,
				HttpCommand.SendMethod.POST);
	}

	/**
	 * Muting disables audio on both channels with "0"; the AMR codec fields are sent either way.
	 */
	private String createConfigureAudioUrl(LanDeviceEntity device,
			boolean mute) {
		Map<String, String> params = new HashMap<String, String>();
		String state = mute ? "0" : "1";
		params.put("action", "updateAll");
		params.put("c1AudioEnabled", state);
		params.put("c1AudioFormatCodecType", "AMR");
		params.put("c1AudioFormatCodecSubType", "AMR-MR122");
		params.put("c2AudioEnabled", state);
		params.put("c2AudioFormatCodecType", "AMR");
		params.put("c2AudioFormatCodecSubType", "AMR-MR122");
		return createRequest(device, CHANNELS_CMD, params);
	}

	/**
	 * Points the camera's HTTP event push at serverUrl plus the brickcom motion path, naming the
	 * device by MAC and authenticating with the alarm credentials; checkConfiguration expects
	 * these under EventHttp.transport.
	 */
	private HTTPClientServiceResult configureHTTPNotifications(
			LanDeviceEntity device) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "setHttp");
		params.put("HttpUrl", serverUrl + "/events/motion/brickcom");
		params.put("Message", "id=" + device.getMac());
		params.put("username", device.getParamValue("alarm_user"));
		params.put("password", device.getParamValue("alarm_pass"));

		return sendCommand(device, EVENT_CMD, params, HttpCommand.SendMethod.POST);
	}

	/**
	 * The PIR sensor is always sent disabled with sensitivity 10, whatever motion_detection says;
	 * checkConfiguration expects the same values.
	 */
	private HTTPClientServiceResult configurePirSensor(LanDeviceEntity device) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "set");
		params.put("enabled", "0");
		params.put("sensitivity", "10");
		return sendCommand(device, PIR_SENSOR_CMD, params,
				HttpCommand.SendMethod.POST);
	}

	private HTTPClientServiceResult configureAudioDetectionSensitivity(
			LanDeviceEntity device, Integer sensitivity) {
		String request = createConfigureAudioDetectionSensitivityUrl(device,
				sensitivity);
		return sendRequest(device.getGatewayClient().getMac(), request,
				HttpCommand.SendMethod.POST);
	}

	private String createConfigureAudioDetectionSensitivityUrl(
			LanDeviceEntity device, Integer sensitivity) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "setAudioDetection");
		params.put("sensitivity", mapSensitivity(sensitivity));
		return createRequest(device, AUDIO_CMD, params);
	}
	
	/**
	 * Fixed time settings with no device parameter; checkConfiguration expects the same values
	 * under TimeSetting.
	 */
	private HTTPClientServiceResult configureTime(
            LanDeviceEntity device) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "set");
        params.put("type", "2");
        params.put("timezoneID", "13");
        params.put("ntp.ntpServerLoc1", "ntp.vendor.example");
        params.put("ntp.ntpServerLoc2", "clock.stdtime.gov.tw");
        params.put("enableDST", "0");

        return sendCommand(device, TIME_CMD, params, HttpCommand.SendMethod.POST);
    }

	/**
	 * Only exact multiples of ten from 10 to 100 map to 1 to 10; null or any other value is logged
	 * and becomes 5, so 45 gives 5.
	 */
	private String mapSensitivity(Integer sensitivity) {
		if (sensitivity == null) {
			log.warn("Unexpected audio detection sensitivity: " + sensitivity
					+ ". Default sensitivity will be apply.");
			return "5";
		}
		switch (sensitivity) {
		case 10:
			return "1";
		case 20:
			return "2";
		case 30:
			return "3";
		case 40:
			return "4";
		case 50:
			return "5";
		case 60:
			return "6";
		case 70:
			return "7";
		case 80:
			return "8";
		case 90:
			return "9";
		case 100:
			return "10";
		}
		log.warn("Unexpected audio detection sensitivity: " + sensitivity
				+ ". Default sensitivity will be apply.");
		return "5";
	}

	private HTTPClientServiceResult configureWifiSettings(
			LanDeviceEntity device) {
		return sendRequest(device.getGatewayClient().getMac(),
				createConfigureWifiUrl(device), HttpCommand.SendMethod.POST);
	}

	/**
	 * Reads the camera's Wi-Fi configuration into wifi_* parameters, passing each value twice to
	 * setParam. Any required field that is missing or unrecognised returns false, leaving the
	 * parameters written so far in place.
	 */
	private boolean restoreCameraWifiSettings(LanDeviceEntity device) {
		Map<String, String> wifiSettings = downloadWifiSettings(device);
		if (wifiSettings == null) {
			return false;
		}
		String ssid = wifiSettings.get("SSID");
		if (ssid == null) {
			log.warn("Not found ssid for device with mac=" + device.getMac()
					+ ".");
			return false;
		}
		// Checked in order: SSID, mode, channel, encryption, algorithm; the first missing one ends
		// the restore.
		WlanMode wlanMode = extractWlanMode(wifiSettings);
		if (wlanMode == null) {
			log.warn("Not found wlan mode for device with mac="
					+ device.getMac() + ".");
			return false;
		}
		String channel = wifiSettings.get("channel");
		if (channel == null) {
			log.warn("Not found channel for device with mac=" + device.getMac()
					+ ".");
			return false;
		}
		Encryption encryption = extractEncryption(wifiSettings);
		if (encryption == null) {
			log.warn("Not found encryption for device with mac="
					+ device.getMac() + ".");
			return false;
		}
		Algorithm algorithm = extractAlgorithm(encryption, wifiSettings);
		if (algorithm == null) {
			log.warn("Not found algorithm for device with mac="
					+ device.getMac() + ".");
			return false;
		}

		// SSID "Brickcom" with open security counts as Wi-Fi off, the same pair
		// createConfigureWifiUrl sends to disable Wi-Fi.
		if (ssid.equals("Brickcom") && encryption == Encryption.OPEN) {
			device.setParam("wifi_enabled", "OFF", "OFF");
			device.setParam("wifi_alghoritm", "", "");
			device.setParam("wifi_encryption", "", "");
			device.setParam("wifi_channel", "", "");
			device.setParam("wifi_ssid", "", "");
			device.setParam("wifi_wlan_mode", "", "");
			device.setParam("wifi_bssid", "", "");
		} else {
			device.setParam("wifi_enabled", "ON", "ON");
			device.setParam("wifi_alghoritm", algorithm.name(), algorithm.name());
			device.setParam("wifi_encryption", encryption.name(),
					encryption.name());
			device.setParam("wifi_channel", channel, channel);
			device.setParam("wifi_ssid", ssid, ssid);
			device.setParam("wifi_wlan_mode", wlanMode.name(), wlanMode.name());
			device.setParam("wifi_bssid", "", "");
		}

		// Fields that do not apply to the detected encryption are cleared to empty strings.
		if (encryption == Encryption.OPEN) {
			device.setParam("wifi_wep_auth_mode", "", "");
			device.setParam("wifi_wep_key_length", "", "");
			device.setParam("wifi_wep_key_format", "", "");
			device.setParam("wifi_wep_key1", "", "");
			device.setParam("wifi_wep_key2", "", "");
			device.setParam("wifi_wep_key3", "", "");
			device.setParam("wifi_wep_key4", "", "");
			device.setParam("wifi_wep_default_key", "", "");
			device.setParam("wifi_pre_shared_key", "", "");
		} else if (encryption == Encryption.WEP) {
			WepAuthenticationType wepAuthType = extractWepAuthenticationType(wifiSettings);
			if (wepAuthType == null) {
				log.warn("Not found wep authentication type for device with mac="
						+ device.getMac() + ".");
				return false;
			}
			device.setParam("wifi_wep_auth_mode", wepAuthType.name(),
					wepAuthType.name());

			// WEP.wepKeyLength is decoded into length and format; either part missing ends the
			// restore.
			WepKeyType wepKeyType = extractWebKeyLength(wifiSettings
					.get("WEP.wepKeyLength"));
			if (wepKeyType.keyLength == null) {
				log.warn("Not found wep key length for device with mac="
						+ device.getMac() + ".");
				return false;
			}
			device.setParam("wifi_wep_key_length",
					wepKeyType.keyLength.name(), wepKeyType.keyLength.name());

			if (wepKeyType.keyFormat == null) {
				log.warn("Not found wep key format for device with mac="
						+ device.getMac() + ".");
				return false;
			}
			device.setParam("wifi_wep_key_format", wepKeyType.keyFormat.name(),
					wepKeyType.keyFormat.name());

			// Key entries are numbered 1 to 4 in the camera's reply; missing keys are stored as
			// null.
			String key1 = wifiSettings
					.get("WEP.encryptionKeyList.Keyentry1.encryptionKey");
			device.setParam("wifi_wep_key1", key1, key1);
			String key2 = wifiSettings
					.get("WEP.encryptionKeyList.Keyentry2.encryptionKey");
			device.setParam("wifi_wep_key2", key2, key2);
			String key3 = wifiSettings
					.get("WEP.encryptionKeyList.Keyentry3.encryptionKey");
			device.setParam("wifi_wep_key3", key3, key3);
			String key4 = wifiSettings
					.get("WEP.encryptionKeyList.Keyentry4.encryptionKey");
			device.setParam("wifi_wep_key4", key4, key4);
			String wepDefaultKey = wifiSettings
					.get("WEP.defaultTransmitKeyIndex");
			if (wepDefaultKey == null) {
				log.warn("Not found wep default key for device with mac="
						+ device.getMac() + ".");
				return false;
			}
			device.setParam("wifi_wep_default_key", wepDefaultKey,
					wepDefaultKey);

			device.setParam("wifi_pre_shared_key", "", "");
		} else {
			device.setParam("wifi_wep_auth_mode", "", "");
			device.setParam("wifi_wep_key_length", "", "");
			device.setParam("wifi_wep_key_format", "", "");
			device.setParam("wifi_wep_key1", "", "");
			device.setParam("wifi_wep_key2", "", "");
			device.setParam("wifi_wep_key3", "", "");
			device.setParam("wifi_wep_key4", "", "");
			device.setParam("wifi_wep_default_key", "", "");

			// A missing WPA.sharedKey is stored as an empty string.
			String password = wifiSettings.containsKey("WPA.sharedKey") ? wifiSettings
					.get("WPA.sharedKey") : "";
			device.setParam("wifi_pre_shared_key", password, password);
		}
		return true;
	}

	/**
	 * Codes 0, 1 and 2 map to OPEN, SHARED and AUTO; other numbers give null, and non-numeric text
	 * throws NumberFormatException.
	 */
	private WepAuthenticationType extractWepAuthenticationType(
			Map<String, String> wifiSettings) {
		String authenticationTypeText = wifiSettings
				.get("WEP.authenticationType");
		if (authenticationTypeText == null) {
			return null;
		}
		Integer authenticationType = Integer.parseInt(authenticationTypeText);
		switch (authenticationType) {
		case 0:
			return WepAuthenticationType.OPEN;
		case 1:
			return WepAuthenticationType.SHARED;
		case 2:
			return WepAuthenticationType.AUTO;
		}
		return null;
	}

	/**
	 * Mode 0 is infrastructure and 1 ad hoc, the same codes createConfigureWifiUrl sends; other
	 * numbers give null.
	 */
	private WlanMode extractWlanMode(Map<String, String> wifiSettings) {
		String wlanModeTextCode = wifiSettings.get("mode");
		if (wlanModeTextCode == null) {
			return null;
		}
		Integer wlanModeCode = Integer.parseInt(wlanModeTextCode);
		switch (wlanModeCode) {
		case 0:
			return WlanMode.INFRASTRUCTURE;
		case 1:
			return WlanMode.AD_HOC;
		}
		return null;
	}

	/**
	 * Key length and format decoded from one code; either field stays null when the code is not
	 * recognised.
	 */
	private class WepKeyType {
		WepKeyLength keyLength;
		WepKeyFormat keyFormat;

		public WepKeyType() {
		}

		public WepKeyType(WepKeyLength keyLength, WepKeyFormat keyFormat) {
			this.keyLength = keyLength;
			this.keyFormat = keyFormat;
		}
	}

	/**
	 * Two code sets are accepted: 1 to 4 combine length and format, while 5, 10, 13 and 26 are WEP
	 * key lengths in characters. Examples: 26 gives 128-bit HEX, 3 gives 64-bit ASCII; unknown
	 * codes give an empty pair.
	 */
	private WepKeyType extractWebKeyLength(String wepKeLengthText) {
		final int[] oldCodes = new int[] { 1, 2, 3, 4 };
		final int[] newCodes = new int[] { 5, 10, 13, 26 };
		if (wepKeLengthText == null) {
			return new WepKeyType();
		}

		Integer wepKeyLength = Integer.parseInt(wepKeLengthText);
		if (wepKeyLength == null) {
			return new WepKeyType();
		}

		if (contains(oldCodes, wepKeyLength)) {
			switch (wepKeyLength) {
			case 1:
				return new WepKeyType(WepKeyLength.LENGTH_64_BITS,
						WepKeyFormat.HEX);
			case 2:
				return new WepKeyType(WepKeyLength.LENGTH_128_BITS,
						WepKeyFormat.HEX);
			case 3:
				return new WepKeyType(WepKeyLength.LENGTH_64_BITS,
						WepKeyFormat.ASCII);
			case 4:
				return new WepKeyType(WepKeyLength.LENGTH_128_BITS,
						WepKeyFormat.ASCII);
			}
			return new WepKeyType();
		} else if (contains(newCodes, wepKeyLength)) {
			switch (wepKeyLength) {
			case 5:
				return new WepKeyType(WepKeyLength.LENGTH_64_BITS,
						WepKeyFormat.ASCII);
			case 10:
				return new WepKeyType(WepKeyLength.LENGTH_64_BITS,
						WepKeyFormat.HEX);
			case 13:
				return new WepKeyType(WepKeyLength.LENGTH_128_BITS,
						WepKeyFormat.ASCII);
			case 26:
				return new WepKeyType(WepKeyLength.LENGTH_128_BITS,
						WepKeyFormat.HEX);
			}
			return new WepKeyType();
		}
		log.warn("Unexpected wep key length code: " + wepKeyLength + ".");
		return new WepKeyType();

	}

	/**
	 * Linear search over a short code array.
	 */
	private boolean contains(int[] collection, int value) {
		for (int i = 0; i < collection.length; i++) {
			if (collection[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * securityMode 0 to 3 maps to OPEN, WEP, WPA and WPA2, the inverse of getSecurityMode; a
	 * missing key makes parseInt throw NumberFormatException.
	 */
	private Encryption extractEncryption(Map<String, String> wifiSettings) {
		Integer securityMode = Integer.parseInt(wifiSettings
				.get("securityMode"));
		switch (securityMode) {
		case 0:
			return Encryption.OPEN;
		case 1:
			return Encryption.WEP;
		case 2:
			return Encryption.WPA;
		case 3:
			return Encryption.WPA2;
		}
		return null;
	}

	/**
	 * OPEN and WEP need no lookup; WPA and WPA2 read WPA.algorithmType, where 0 is TKIP and 1
	 * AES_CCMP, the inverse of getAlgorithmType.
	 */
	private Algorithm extractAlgorithm(Encryption encryption,
			Map<String, String> wifiSettings) {
		if (encryption == Encryption.OPEN) {
			return Algorithm.NONE;
		} else if (encryption == Encryption.WEP) {
			return Algorithm.WEP;
		}
		Integer algorithm = Integer.parseInt(wifiSettings
				.get("WPA.algorithmType"));
		switch (algorithm) {
		case 0:
			return Algorithm.TKIP;
		case 1:
			return Algorithm.AES_CCMP;
		}
		return null;
	}

	/**
	 * Updates the viewer user when viewer_user already appears as a *.username value in
	 * deviceCapabilities, which init() loads before calling this, and adds it otherwise.
	 */
	@Override
	protected boolean manageViewerUser(LanDeviceEntity device) {
		return isRegisteredVieverUser(device) ? updateViewerUser(device)
				: registerViewerUser(device);
	}

	private boolean isRegisteredVieverUser(LanDeviceEntity device) {
		String viewerUsername = device.getParamValue("viewer_user");
		for (Map.Entry<String, String> entry : deviceCapabilities.entrySet()) {
			if (entry.getKey().endsWith(".username")) {
				if (entry.getValue().equals(viewerUsername)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A POST counts as applied only when the transport result is OK and the parsed body has
	 * statusCode "0"; a null reply is rejected.
	 */
	@Override
	protected boolean isCorrectPostResponse(HTTPClientServiceResult response) {
		if (response != null
				&& response.getResult() == HTTPClientServiceResult.Result.OK) {
			Map<String, String> params = parseResponse(response.getBodyAsText());
			return "0".equals(params.get("statusCode"));
		}
		return false;
	}
	
	/**
	 * Sends the prepared users.cgi parameters as a POST; success means statusCode 0.
	 */
	@Override
	protected boolean registerUser(LanDeviceEntity device, Map<String, String> params) {
		log.debug("start registerUser(device=" + device + ")");
		HTTPClientServiceResult response = sendCommand(device, USERS_CMD,
				params, HttpCommand.SendMethod.POST);
		log.debug("update viewer user response: " + response.toString());
		return isCorrectPostResponse(response);
	}

	/**
	 * A new viewer gets the index one above the highest *.index in the capabilities, so indexes 1
	 * and 3 give 4 and none gives 1; privilege 0 is sent for the viewer.
	 */
	private boolean registerViewerUser(LanDeviceEntity device) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "add");
		int index = getMaxUserIndex(deviceCapabilities) + 1;
		params.put("index", String.valueOf(index));
		params.put("username", device.getParamValue("viewer_user"));
		params.put("password", device.getParamValue("viewer_pass"));
		params.put("privilege", "0");
		return registerUser(device, params);
	}

	private int getMaxUserIndex(Map<String, String> users) {
		int index = 0;
		for (Map.Entry<String, String> entry : users.entrySet()) {
			if (entry.getKey().endsWith(".index")) {
				int value = Integer.parseInt(entry.getValue());
				if (value > index) {
					index = value;
				}
			}
		}
		return index;
	}

	private boolean updateViewerUser(LanDeviceEntity device) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "update");
		String viewerUsername = device.getParamValue("viewer_user");
		// Index of the existing entry whose username matches; -1 is sent when none matches.
		int index = extractUserIndex(deviceCapabilities, viewerUsername);
		params.put("index", String.valueOf(index));
		params.put("username", viewerUsername);
		params.put("password", device.getParamValue("viewer_pass"));
		params.put("privilege", "0");
		return registerUser(device, params);
	}

	/**
	 * Rewrites the default admin entry with the device's stored password and privilege 1.
	 */
	private boolean updateAdminUser(LanDeviceEntity device,
			Map<String, String> capabilities, String currentAdminPassword) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "update");
		int index = extractUserIndex(capabilities,
				CameraBrickcomGeneric.DEFAULT_USER);
		params.put("index", String.valueOf(index));
		params.put("username", CameraBrickcomGeneric.DEFAULT_USER);
		params.put("password", device.getPass());
		params.put("privilege", "1");
		return registerUser(device, params);
	}

	/**
	 * Two lookups: the User<n>.username key holding the name, then User<n>.index. Example:
	 * User2.username=viewer and User2.index=5 give 5; no matching name gives -1.
	 */
	private int extractUserIndex(Map<String, String> capabilities,
			String username) {
		int subindex = extractUserSubindex(capabilities, username);
		if (subindex > -1) {
			String desiredKey = "User" + subindex + ".index";
			for (Map.Entry<String, String> entry : capabilities.entrySet()) {
				if (entry.getKey().equals(desiredKey)) {
					return Integer.parseInt(entry.getValue());
				}
			}
		}
		return -1;
	}

	private int extractUserSubindex(Map<String, String> capabilities,
			String username) {
		for (Map.Entry<String, String> entry : capabilities.entrySet()) {
			if (entry.getKey().endsWith(".username")
					&& entry.getValue().equals(username)) {
				// The subindex is the key with "User" and ".username" removed, so User2.username
				// gives 2.
				String sub = entry.getKey().replace("User", "")
						.replace(".username", "");
				return Integer.parseInt(sub);
			}
		}
		return -1;
	}

	/**
	 * Uses snapshot_path when the requested resolution equals the device's resolution parameter
	 * and snapshot_path_low otherwise; the path is appended to cameraBaseUrl and the raw body
	 * returned, or null without a reply.
	 */
	@Override
	public byte[] getCurrentSnapshot(LanDeviceEntity device, String resolution) {
		log.debug("start getCurrentSnapshot(device=" + device + ", resolution="
				+ resolution + ")");
		String pathParam = "snapshot_path_low";
		if (resolution.equals(device.getParamValue("resolution"))) {
			pathParam = "snapshot_path";
		} else if (resolution.equals("resolution_low")) {
			pathParam = "snapshot_path_low";
		}
		String path = device.getParamValue(pathParam);
		String request = cameraBaseUrl(device) + path;

		HTTPClientServiceResult response = sendRequest(device
				.getGatewayClient().getMac(), request, HttpCommand.SendMethod.GET);
		return response == null ? null : response.getBody();
	}

	@Override
	public ControlParams getControlParams() {
		return null;
	}

	/**
	 * Names accepted by updateSingleSetting and scanned by getParamsToUpdate; a new setting needs
	 * both an entry here and a branch in getUpdateSettingsRequests.
	 */
	@Override
	public Set<String> getSupportedSettings() {
		Set<String> supportedSettings = new HashSet<String>();
		supportedSettings.add("system_ledoff");
		supportedSettings.add("privacy_button");
		supportedSettings.add("motion_detection");
		supportedSettings.add("illumination");
		supportedSettings.add("audio_detection");
		supportedSettings.add("audio_detection_sensitivity");

		// updating wifi candidates
		supportedSettings.add("wifi_wlan_mode");
		supportedSettings.add("wifi_ssid");
		supportedSettings.add("wifi_channel");
		supportedSettings.add("wifi_encryption");
		supportedSettings.add("wifi_alghoritm");
		supportedSettings.add("wifi_pre_shared_key");
		supportedSettings.add("wifi_wep_auth_mode");
		supportedSettings.add("wifi_wep_key_length");
		supportedSettings.add("wifi_wep_key_format");
		supportedSettings.add("wifi_wep_key1");
		supportedSettings.add("wifi_wep_key2");
		supportedSettings.add("wifi_wep_key3");
		supportedSettings.add("wifi_wep_key4");
		supportedSettings.add("wifi_wep_default_key");
		supportedSettings.add("wifi_enabled");

		// end updating wifi candidates

		supportedSettings.add("video_quality");

		supportedSettings.add("alarm_video_clip");
		supportedSettings.add("videoclip_duration");

		supportedSettings.add("mute_audio");
		return supportedSettings;
	}

	/**
	 * A null device or empty parameter list gives an empty set. With force every supported
	 * parameter is listed; otherwise only those whose value differs from the remote value, with
	 * wifi_* names collapsed into "wifi": changed wifi_ssid, wifi_channel and illumination give
	 * {illumination, wifi}.
	 */
	private Set<String> getParamsToUpdate(LanDeviceEntity device,
			boolean force) {
		if (device == null || device.getLanDeviceParams() == null
				|| device.getLanDeviceParams().isEmpty()) {
			return Collections.emptySet();
		}
		Set<String> supportedSettigs = getSupportedSettings();

		Set<String> params = new HashSet<String>();
		for (LanDeviceParamEntity deviceParam : device.getLanDeviceParams()) {
			if (!supportedSettigs.contains(deviceParam.getName())) {
				continue;
			} else if (force) {
				params.add(deviceParam.getName());
				continue;
			}
			if (isChanged(deviceParam)) {
				if (!deviceParam.getName().startsWith("wifi_")) {
					params.add(deviceParam.getName());
				} else {
					log.trace("Changed wifi param: " + deviceParam);
					params.add(WIFI_PARAM_NAME);
				}
			}
		}
		log.debug("params to update: " + params);
		return params;
	}

	@Override
	public void updateSettings(final LanDeviceEntity device) {
		log.info("drvdrvdrvdrvdrvdrvdrvdrvdrvdrvdrvdrvdrvdrvdrv "
				+ device.dump());
		// The work runs on the task executor, so this method returns before any request is sent.
		taskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Set<String> paramsToUpdate = getParamsToUpdate(device, false);
				if (paramsToUpdate.isEmpty()) {
					log.debug("No settings to update.");
					return;
				}
				log.debug("params to update: " + paramsToUpdate);
				// remainingParams shrinks as getUpdateSettingsRequests removes names, so a setting
				// covered by an earlier request is not sent twice.
				Set<String> remainingParams = new HashSet<String>(paramsToUpdate);
				for (String paramToUpdateName : paramsToUpdate) {
					// Wi-Fi is deferred until every other setting has been handled.
					if(paramToUpdateName.equals(WIFI_PARAM_NAME)){
					    continue;
				    }
					updateSetting(device, paramToUpdateName, remainingParams);
				}
	            if (paramsToUpdate.contains(WIFI_PARAM_NAME)) {
                    updateSetting(device, WIFI_PARAM_NAME, remainingParams);
                }
			}
		});
	}
	
	/**
	 * Each request runs synchronously through a handler from updateHandlerFactory, with this
	 * driver as the UpdatedSettingsListener and the request's parameters as the ones to record.
	 */
	private void updateSetting(LanDeviceEntity device, String paramName, Set<String> remainsParams) {
	    if (remainsParams.contains(paramName)) {
            List<SettingsRequest> requests = getUpdateSettingsRequests(
                    device, paramName, null, remainsParams);
            for (SettingsRequest request : requests) {
                if (request == null) {
                    log.warn("Unexpected param. For this param could not create update request: "
                            + paramName);
                }
                updateHandlerFactory.getInstance(
                        getHttpClientService(), request.request, HttpCommand.SendMethod.POST,
                        device, this, request.params).run();
            }
        } 
	}

	@Override
	public UpdateSettingStatus updateSingleSetting(LanDeviceEntity device,
			String paramName, String paramValue) {
		// Unsupported names are refused before any request is built.
		if (!getSupportedSettings().contains(paramName)) {
			log.debug("Device not supported setting with name " + paramName
					+ ".");
			return UpdateSettingStatus.FAILED_PARAMUNSUPPORTED;
		}
		Set<String> remainsParams = new HashSet<String>();
		remainsParams.add(paramName);

		// Motion and audio detection can need two requests, so they take the handler path: the new
		// value is stored with the parameter's old remote value as the third argument, and SUCCESS
		// is returned without inspecting the handlers' outcome.
		if (paramName.equals("motion_detection") || paramName.equals("audio_detection")) {
		    device.setParam(paramName, paramValue, device.getParam(paramName)!=null ? device.getParam(paramName).getRemoteValue() : null);
		    updateSetting(device, paramName, remainsParams);
		    return UpdateSettingStatus.SUCCESS;
		}
		
		List<SettingsRequest> requests = getUpdateSettingsRequests(device,
				paramName, paramValue, remainsParams);
		// Every other setting must map to exactly one request; alarm_video_clip yields two and is
		// refused with ERROR.
		if (requests.size() > 1) {
			log.warn("Unsupported operation yet. This opration requires to send more than one request.");
			return UpdateSettingStatus.ERROR;
		}
		SettingsRequest request = requests.get(0);
		if (request == null) {
			log.warn("Unexpected param. For this param could not create update request: "
					+ paramName);
			return UpdateSettingStatus.ERROR;
		} else {
			HTTPClientServiceResult response = sendRequest(
					device.getGatewayClient().getMac(), request.request,
					HttpCommand.SendMethod.POST);
			// On an accepted reply the stored value and remote value both become paramValue
			// through lanDeviceService; a failed database write reports ERROR even though the
			// camera already changed.
			if (isCorrectPostResponse(response)) {
				LanDeviceParamEntity processingParam = request.params.get(0);
				if (lanDeviceService.updateLanDeviceParam(
						device.getLanDeviceId(), processingParam.getName(),
						paramValue, paramValue)) {
					return UpdateSettingStatus.SUCCESS;
				} else {
					log.warn("Setting " + paramName + " has not been updated in database");
					return UpdateSettingStatus.ERROR;
				}
			} else {
				return prepareUpdateSettingStatus(response);
			}
		}
	}

	/**
	 * An OK transport result here means the camera answered with a non-zero statusCode, hence
	 * ERROR.
	 */
	private UpdateSettingStatus prepareUpdateSettingStatus(
			HTTPClientServiceResult response) {
		switch (response.getResult()) {
		case OK:
			return UpdateSettingStatus.ERROR;
		case ERROR:
			return UpdateSettingStatus.ERROR;
		case NOACCESS:
			return UpdateSettingStatus.FAILED_NOACCESS;
		case NOANSWER:
			return UpdateSettingStatus.FAILED_NOANSEWER;
		}
		return UpdateSettingStatus.ERROR;
	}

	/**
	 * One request URL plus the parameters whose stored state is updated when the reply is
	 * processed; the URL-only constructor leaves the list empty, so its reply records nothing.
	 */
	private class SettingsRequest {
		String request;
		List<LanDeviceParamEntity> params = new ArrayList<LanDeviceParamEntity>();

		public SettingsRequest(String request, List<LanDeviceParamEntity> params) {
			this.request = request;
			this.params = params;
		}

		public SettingsRequest(String request, LanDeviceParamEntity param) {
			this.request = request;
			this.params.add(param);
		}

		public SettingsRequest(String request) {
			this.request = request;
		}
	}

	/**
	 * Returns a new ArrayList, which stays mutable, unlike Arrays.asList.
	 */
	@SafeVarargs
	protected final <T> List<T> wrap(T... args) {
		List<T> container = new ArrayList<T>();
		for (T arg : args) {
			container.add(arg);
		}
		return container;
	}

	/**
	 * Without an explicit value the stored parameter value is used. Each branch removes its name
	 * from remainsParams and returns a one- or two-element list; a name with no branch returns
	 * null.
	 */
	private List<SettingsRequest> getUpdateSettingsRequests(
			LanDeviceEntity device, String paramName, String paramValue,
			Set<String> remainsParams) {
		LanDeviceParamEntity param = device.getParam(paramName);
		if (paramValue == null && param != null) {
			paramValue = param.getValue();
		}
		if (paramName.equals("system_ledoff")) {
			remainsParams.remove("system_ledoff");
			boolean off = paramValue.equals("ON");
			return wrap(new SettingsRequest(createConfigureLedUrl(device, off),
					param));
		} else if (paramName.equals("privacy_button")) {
			remainsParams.remove("privacy_button");
			boolean enabled = paramValue.equals("ON");
			return wrap(new SettingsRequest(
					createConfigurePrivacyButtonEnabledUrl(device, enabled),
					param));
		} else if (paramName.equals("mute_audio")) {
			remainsParams.remove("mute_audio");
			boolean mute = paramValue.equals("ON");
			return wrap(new SettingsRequest(createConfigureAudioUrl(device, mute),
					param));
		} else if (paramName.equals("illumination")) {
			remainsParams.remove("illumination");
			boolean enabled = paramValue.equals("ON");
			return wrap(new SettingsRequest(createConfigureIlluminationEnabledUrl(
					device, enabled), param));
		} else if (paramName.equals("audio_detection_sensitivity")) {
			remainsParams.remove("audio_detection_sensitivity");
			Integer sensitivity = Integer.valueOf(paramValue);
			return wrap(new SettingsRequest(
					createConfigureAudioDetectionSensitivityUrl(device,
							sensitivity), param));
		} else if (paramName.equals("video_quality")) {
			remainsParams.remove("video_quality");
			VideoQuality videoQuality = getVideoQuality(paramValue);
			return wrap(new SettingsRequest(createConfigureChannelsUrl(device,
					videoQuality), param));
		} else if (paramName.equals("video_recording_duration")) {
			remainsParams.remove("video_recording_duration");
			Integer duration = Integer.parseInt(paramValue);
			return wrap(new SettingsRequest(createConfigureAlamrMediaUrl(device,
					duration), param));
		} else if (paramName.equals("alarm_video_clip")) {
			// Both clip rules are toggled, each enabled only when the clip setting and its
			// detection are ON; both requests carry the alarm_video_clip parameter.
			remainsParams.remove("alarm_video_clip");
			boolean videoClipEnabled = paramValue.equals("ON");
			boolean motionDetectionEnabled = device.getParamValue(
					"motion_detection").equals("ON");

			String updateMotionDetectionUrl = createEnableEventUrl(device,
					EventName.BELRABEX_PIR2, videoClipEnabled
							&& motionDetectionEnabled);
			SettingsRequest motionDetectionRequest = new SettingsRequest(
					updateMotionDetectionUrl, wrap(param));

			boolean audioDetectionEnabled = device.getParamValue(
					"audio_detection").equals("ON");
			String updateAudioDetectionUrl = createEnableEventUrl(device,
					EventName.BELRABEX_AD2, videoClipEnabled
							&& audioDetectionEnabled);
			SettingsRequest audioDetectionRequest = new SettingsRequest(
					updateAudioDetectionUrl, wrap(param));
			return wrap(motionDetectionRequest, audioDetectionRequest);
		} else if (paramName.equals("motion_detection")) {
			// The plain rule follows the new value; with clip recording supported, the clip rule
			// follows the new value AND alarm_video_clip. The clip request carries no parameters,
			// so its reply stores nothing.
			remainsParams.remove("motion_detection");
			boolean motionDetectionEnabled = paramValue.equals("ON");

			SettingsRequest updateMotionDetectionRequest = new SettingsRequest(
					createEnableEventUrl(device, EventName.BELRABEX_PIR,
							motionDetectionEnabled), param);
			if(supportVideoClipRecording(device)){
    			boolean videoClipEnabled = device.getParamValue("alarm_video_clip").equals("ON");
    			SettingsRequest updateMotionDetectionVideoClipRequest = new SettingsRequest(
    					createEnableEventUrl(device, EventName.BELRABEX_PIR2, motionDetectionEnabled && videoClipEnabled));
    			return wrap(updateMotionDetectionRequest, updateMotionDetectionVideoClipRequest);
			} else {
				return wrap(updateMotionDetectionRequest);
			}
		} else if (paramName.equals("audio_detection")) {
			// Same pattern as motion detection, for BELRABEX_AD and BELRABEX_AD2.
			remainsParams.remove("audio_detection");
			boolean audioDetectionEnabled = paramValue.equals("ON");
			
			SettingsRequest updateAudioDetectionRequest = new SettingsRequest(
					createEnableEventUrl(device, EventName.BELRABEX_AD, audioDetectionEnabled), param);
			if(supportVideoClipRecording(device)){
    			boolean videoClipEnabled = device.getParamValue("alarm_video_clip").equals("ON");
    			SettingsRequest updateAudioDetectionVideoClipRequest = new SettingsRequest(
    					createEnableEventUrl(device, EventName.BELRABEX_AD2, audioDetectionEnabled && videoClipEnabled));
    			return wrap(updateAudioDetectionRequest, updateAudioDetectionVideoClipRequest);
			} else {
				return wrap(updateAudioDetectionRequest);
			}
		} else if (paramName.equals("videoclip_duration")) {
			remainsParams.remove("videoclip_duration");
			Integer duration = Integer.parseInt(paramValue);
			return wrap(new SettingsRequest(createConfigureAlamrMediaUrl(device,
					duration), param));
		} else if (paramName.equals("wifi")) {
			// One request sets every Wi-Fi field and carries each changed wifi_* parameter, so all
			// of them are recorded from its reply.
			remainsParams.remove(WIFI_PARAM_NAME);
			return wrap(new SettingsRequest(createConfigureWifiUrl(device),
					getChangedWifiParams(device)));
		}
		return null;
	}

	/**
	 * Toggles only the enabled flag of an existing rule by name; its actions stay as configure()
	 * wrote them.
	 */
	private String createEnableEventUrl(LanDeviceEntity device,
			EventName eventName, boolean enabled) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "updateEventSetting");
		params.put("name", eventName.name());
		params.put("enabled", enabled ? "1" : "0");
		return createRequest(device, EVENT_CMD, params);
	}

	/**
	 * Collects wifi_* parameters whose value differs from the remote value, in the device's
	 * parameter order.
	 */
	List<LanDeviceParamEntity> getChangedWifiParams(LanDeviceEntity device) {
		log.debug("start getChangedWifiParams(device=" + device + ")");
		List<LanDeviceParamEntity> changedWifiParams = new ArrayList<LanDeviceParamEntity>();
		for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
			if (param.getName().startsWith("wifi_") && isChanged(param)) {
				changedWifiParams.add(param);
			}
		}
		return changedWifiParams;
	}

	private boolean isChanged(LanDeviceParamEntity param) {
		// Both null counts as unchanged, exactly one null as changed, otherwise string inequality
		// decides.
		if (param.getValue() == null && param.getRemoteValue() == null) {
			return false;
		}
		if ((param.getValue() == null && param.getRemoteValue() != null)
				|| (param.getValue() != null && param.getRemoteValue() == null)
				|| (!param.getValue().equals(param.getRemoteValue()))) {
			return true;
		}
		return false;
	}

	/**
	 * Three outcomes: enabled with a non-empty SSID sends mode, channel, SSID and security fields;
	 * disabled sends SSID "Brickcom" with open security; enabled with an empty SSID sends only
	 * action=set.
	 */
	private String createConfigureWifiUrl(LanDeviceEntity device) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "set");
		if (isWifiEnabled(device) && !isWlanSsidEmpty(device)) {
			log.debug("wifi enabled");
			// Infrastructure sends channel 0; ad hoc sends the stored wifi_channel.
			if (getWlanMode(device) == WlanMode.INFRASTRUCTURE) {
				params.put("mode", "0");
				params.put("channel", "0");
			} else {
				params.put("mode", "1");
				params.put("channel", device.getParamValue("wifi_channel"));
			}
			params.put("SSID", device.getParamValue("wifi_ssid"));
			params.putAll(getSecurityMode(device));
		} else if (!isWifiEnabled(device)) {
			log.debug("wifi disabled");
			params.put("SSID", "Brickcom");
			params.put("securityMode", "0");
		}
		return createRequest(device, WIFI_CMD, params);
	}

	private boolean isWifiEnabled(LanDeviceEntity device) {
		return "ON".equals(device.getParamValue("wifi_enabled"));
	}

	private boolean isWlanSsidEmpty(LanDeviceEntity device) {
		return "".equals(getWlanSsid(device));
	}

	private String getWlanSsid(LanDeviceEntity device) {
		return device.getParamValue("wifi_ssid");
	}

	/**
	 * The stored wifi_wlan_mode must be an exact WlanMode constant name, as
	 * restoreCameraWifiSettings writes it; otherwise valueOf throws.
	 */
	private WlanMode getWlanMode(LanDeviceEntity device) {
		return WlanMode.valueOf(device.getParamValue("wifi_wlan_mode"));
	}

	/**
	 * Turns the stored encryption name back into the camera's securityMode code and its fields;
	 * WEP keys 1 to 4 go to keyEntry1 to keyEntry4 and authentication is sent as 0.
	 */
	private Map<String, String> getSecurityMode(LanDeviceEntity device) {
		Encryption encryption = Encryption.valueOf(device
				.getParamValue("wifi_encryption"));
		if (encryption == null) {
			return null;
		}

		Map<String, String> securityParams = new HashMap<String, String>();
		switch (encryption) {
		case OPEN:
			securityParams.put("securityMode", "0");
			break;
		case WEP:
			securityParams.put("securityMode", "1");
			securityParams.put("WEP.defaultTransmitKeyIndex",
					device.getParamValue("wifi_wep_default_key"));
			securityParams.put("WEP.wepKeyLength", getWepKeyLength(device));
			securityParams.put("WEP.encryptionKeyList.keyEntry1.encryptionKey",
					device.getParamValue("wifi_wep_key1"));
			securityParams.put("WEP.encryptionKeyList.keyEntry2.encryptionKey",
					device.getParamValue("wifi_wep_key2"));
			securityParams.put("WEP.encryptionKeyList.keyEntry3.encryptionKey",
					device.getParamValue("wifi_wep_key3"));
			securityParams.put("WEP.encryptionKeyList.keyEntry4.encryptionKey",
					device.getParamValue("wifi_wep_key4"));
			securityParams.put("WEP.authenticationType", "0");
			break;
		case WPA:
			securityParams.put("securityMode", "2");

			securityParams.put("WPA.algorithmType", getAlgorithmType(device));
			securityParams.put("WPA.sharedKey",
					device.getParamValue("wifi_pre_shared_key"));
			break;
		case WPA2:
			securityParams.put("securityMode", "3");

			securityParams.put("WPA.algorithmType", getAlgorithmType(device));
			securityParams.put("WPA.sharedKey",
					device.getParamValue("wifi_pre_shared_key"));
			break;
		default:
			return null;
		}
		return securityParams;
	}

	/**
	 * TKIP becomes 0 and AES_CCMP 1; any other name is logged and gives null.
	 */
	private String getAlgorithmType(LanDeviceEntity device) {
		String algorithmType = device.getParamValue("wifi_alghoritm");
		if (algorithmType == null) {
			return null;
		}
		if (algorithmType.equals("TKIP")) {
			return "0";
		} else if (algorithmType.equals("AES_CCMP")) {
			return "1";
		}
		log.warn("Unexpected algorithm type: " + algorithmType + ".");
		return null;
	}

	/**
	 * Produces the older code set read by extractWebKeyLength: 128-bit gives HEX 2 or ASCII 4, any
	 * other length HEX 1 or ASCII 3. A key read with the newer codes, such as 26, is written back
	 * as 2.
	 */
	private String getWepKeyLength(LanDeviceEntity device) {
		String keyLength = device.getParamValue("wifi_wep_key_length");
		String keyFormat = device.getParamValue("wifi_wep_key_format");
		if (keyLength == null || keyFormat == null) {
			return null;
		}
		if (keyLength.equals("LENGTH_128_BITS")) {
			return keyFormat.equals("HEX") ? "2" : "4";
		}
		return keyFormat.equals("HEX") ? "1" : "3";
	}

	/**
	 * The status check uses the same system.cgi reply that holds the camera's MAC address.
	 */
	@Override
	public AccessVerificationStatus checkStatus(LanDevice device) {
		return checkStatus(device, "/cgi-bin/system.cgi?action=get");
	}

	@Override
	protected AccessVerificationStatus processCheckStatusResponse(
			HTTPClientServiceResult response, LanDevice device) {
		// Compares the first 8 characters of the camera's upper-cased macAddress with the device's
		// MAC; a mismatch or missing value reports NOANSWER, so a different device at that address
		// counts as unreachable.
		String serialnumber = parseResponse(response.getBodyAsText()).get(
				"macAddress");
		if (serialnumber != null) {
			serialnumber = serialnumber.toUpperCase();
			if (serialnumber.substring(0, 8).equals(
					device.getMac().substring(0, 8))) {
				return AccessVerificationStatus.OK;
			}
		}
		return AccessVerificationStatus.NOANSWER;
	}

	@Override
	public String getMacAddress(LanDeviceEntity device) {
		// Returns the camera's own macAddress upper-cased, or null when the reply fails or lacks
		// it.
		HTTPClientServiceResult response = sendCommand(device,
				"/cgi-bin/system.cgi?action=get", HttpCommand.SendMethod.GET);
		if (isCorrectResponse(response)) {
			String macAddress = parseResponse(response.getBodyAsText()).get(
					"macAddress");
			if (macAddress != null) {
				return macAddress.toUpperCase();
			}
		}
		return null;
	}

	/**
	 * Called back by the update handlers. wifi* parameters are recorded as applied whatever the
	 * reply; others only when statusCode is 0. Value and remote value both get the parameter's
	 * current value.
	 */
	@Override
	public void processUpdatedSettingsResponse(LanDeviceEntity entity,
			HTTPClientServiceResult response,
			List<LanDeviceParamEntity> processingParams) {
		log.debug("start processUpdatedSettingsResponse(response=" + response
				+ ", processingParams=" + processingParams + ")");
		if (processingParams == null || processingParams.isEmpty()) {
			return;
		}
		for (LanDeviceParamEntity processingParam : processingParams) {
			if (isWifiParam(processingParam) || isCorrectPostResponse(response)) {
				String value = processingParam.getValue();
				lanDeviceService.updateLanDeviceParam(entity.getLanDeviceId(),
						processingParam.getName(), value, value);
			}
		}
	}

	/**
	 * Matches any name starting with "wifi", including the collective "wifi".
	 */
	private boolean isWifiParam(LanDeviceParamEntity param) {
		return param.getName().startsWith("wifi");
	}

	private String createRequest(LanDeviceEntity device, String baseCommand,
			Map<String, String> params) {
		return createRequest(device.getIpAddress(), device.getPort(),
				device.getUsername(), device.getPass(), baseCommand, params);
	}

	/**
	 * The base class's createCommand adds the parameters to the command path before
	 * createBaseRequest prefixes address and credentials.
	 */
	private String createRequest(String ipAddress, int port, String username,
			String password, String baseCommand, Map<String, String> params) {
		return createBaseRequest(ipAddress, port, username, password,
				createCommand(baseCommand, params));
	}

	/**
	 * Raw scan text is split into one block per access point, each block parsed into a key map and
	 * then an access point; points with no supported encryption are left out.
	 */
	@Override
	public List<WlanAccessPoint> getWirelessNetworks(LanDeviceEntity device) {
		log.debug("start getWirelessNetworks(device=" + device + ")");
		List<WlanAccessPoint> accessPoints = new ArrayList<WlanAccessPoint>();
		String wifiData = searchWlanAccessPoints(device);
		log.debug("start wifi data:\n" + wifiData + "\nend wifiData");
		if (wifiData == null || wifiData.trim().length() == 0) {
			return accessPoints;
		}
		List<Map<String, String>> accessPointsRawData = divideWifiRawData(wifiData);
		for (Map<String, String> accessPointRawData : accessPointsRawData) {
			WlanAccessPoint accessPoint = parseWirelessRawData(accessPointRawData);
			if (accessPoint != null) {
				accessPoints.add(accessPoint);
			}
		}
		log.debug("exit getWirelessNetworks(device=...): " + accessPoints);
		return accessPoints;
	}

	private List<String> extractWirelessRows(String text) {
		if (text == null) {
			return Collections.emptyList();
		}
		List<String> wirelessRows = new ArrayList<String>();
		Pattern pattern = Pattern.compile("\\{\"Channel\".*\\}");
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			wirelessRows.add(text.substring(matcher.start(), matcher.end()));
		}
		return wirelessRows;
	}

	private Map<String, String> extractWirelessRawParameters(String text) {
		log.debug("start extractWirelessRawParameters(text=" + text + ")");
		if (text == null || text.trim().length() == 0) {
			return Collections.emptyMap();
		}
		text = text.replace("{", "");
		text = text.replace("\"", "");
		text = text.replace("}", "");
		String[] params = text.split(",");
		Map<String, String> wirelessParameters = new HashMap<String, String>();
		for (String param : params) {
			log.trace("Processing param: " + param);
			if (param == null || param.trim().length() == 0
					|| !param.contains(":")) {
				log.warn("Unexpected wireless param representation: " + param);
				continue;
			}
			int colonPos = param.indexOf(":");
			String key = param.substring(0, colonPos).trim();
			String value = param.substring(colonPos + 1).trim();
			wirelessParameters.put(key, value);
		}
		log.debug("exit extractWirelessRawParameters(text=" + text + "): "
				+ wirelessParameters);
		return wirelessParameters;
	}

	private WlanAccessPoint parseWirelessRawParameters(
			Map<String, String> params) {
		WlanAccessPoint wlanAccessPoint = new WlanAccessPoint();
		wlanAccessPoint.setWlanMode(parseWlanMode(params.get("NT")));
		wlanAccessPoint.setSsid(params.get("SSID"));
		wlanAccessPoint.setChannel(Integer.parseInt(params.get("Channel")));
		wlanAccessPoint.setSignalStrength(Integer.parseInt(params.get("Signal")));
		wlanAccessPoint.setEncryptionModes(parseSecurity(params.get("Security")));
		return wlanAccessPoint;
	}

	private WlanMode parseWlanMode(String text) {
		if (text == null) {
			return null;
		}
		return text.equals("Infrastructure") ? WlanMode.INFRASTRUCTURE
				: WlanMode.AD_HOC;
	}

	private List<EncryptionMode> parseSecurity(String security) {
		if (security == null || security.trim().length() == 0) {
			return Collections.emptyList();
		}
		List<EncryptionMode> modes = new ArrayList<EncryptionMode>();
		if (security.equals("NONE")) {
			modes.add(new EncryptionMode(Encryption.OPEN, Algorithm.NONE));
			return modes;
		} else if (security.equals("WEP")) {
			modes.add(new EncryptionMode(Encryption.WEP, Algorithm.WEP));
			return modes;
		} else if (security.equals("WPA-PSK/WPA2-PSK")) {
			modes.add(new EncryptionMode(Encryption.WPA, Algorithm.AES_CCMP));
			modes.add(new EncryptionMode(Encryption.WPA, Algorithm.TKIP));
			modes.add(new EncryptionMode(Encryption.WPA2, Algorithm.AES_CCMP));
			modes.add(new EncryptionMode(Encryption.WPA2, Algorithm.TKIP));
			return modes;
		}
		List<String> securitySegments = Arrays.asList(security.split("/"));
		if (securitySegments.contains("WPAPSK")) {
			if (securitySegments.contains("TKIP")) {
				modes.add(new EncryptionMode(Encryption.WPA, Algorithm.TKIP));
			}
			if (securitySegments.contains("AES")) {
				modes.add(new EncryptionMode(Encryption.WPA,
						Algorithm.AES_CCMP));
			}
		}
		if (securitySegments.contains("WPA2PSK")) {
			if (securitySegments.contains("TKIP")) {
				modes.add(new EncryptionMode(Encryption.WPA2, Algorithm.TKIP));
			}
			if (securitySegments.contains("AES")) {
				modes.add(new EncryptionMode(Encryption.WPA2,
						Algorithm.AES_CCMP));
			}
		}
		return modes;
	}

	private boolean isWifiSupported(
			Map<String, String> deviceCapabilities) {

		// A missing or "0" Wireless capability means no Wi-Fi.
		String wifi = deviceCapabilities.get("Wireless");
		return wifi != null && !wifi.equals("0");
	}

	public List<WlanAccessPoint> parseWirelessNetworks(String wifiData) {
		if (wifiData == null || wifiData.trim().length() == 0) {
			return Collections.emptyList();
		}
		return new ArrayList<WlanAccessPoint>();
	}

	/**
	 * Leading whitespace is removed from every line and quotes dropped, then the text is split at
	 * each "Cell<anything> - " so each piece is one access point; empty pieces, such as text
	 * before the first cell, are skipped.
	 */
	private List<Map<String, String>> divideWifiRawData(String wifiData) {
		List<Map<String, String>> accessPoints = new ArrayList<Map<String, String>>();

		wifiData = wifiData.replaceAll("^\\s*", "");
		wifiData = wifiData.replaceAll("\n\\s*", "\n");
		wifiData = wifiData.replace("\"", "");

		String[] accessPointsRawData = wifiData.split("Cell.* - ");
		for (String accessPointRawData : accessPointsRawData) {
			if (accessPointRawData.trim().length() > 0) {
				accessPoints
						.add(parseRawAccessPointsData(accessPointRawData));
			}
		}
		return accessPoints;
	}

	/**
	 * Splits each row at its first colon, so values may themselves contain colons. Rows after the
	 * n-th "IE" row get suffix _(n-1): two IE blocks yield IE_0, Pairwise Ciphers_0, IE_1,
	 * Pairwise Ciphers_1 and ie_count 2. A trailing single-digit " (n)" is removed from keys
	 * first; rows before any IE keep plain keys.
	 */
	private Map<String, String> parseRawAccessPointsData(
			String rawAccessPointData) {
		final Map<String, String> accessPoint = new HashMap<String, String>();
		int ieIndex = -1;
		String[] rows = rawAccessPointData.split("\n");
		for (String row : rows) {
			int colonPos = row.indexOf(":");
			if (colonPos == -1) {
				log.warn("Unexpected param representation: " + row);
				continue;
			}
			String key = row.substring(0, colonPos).trim();
			String value = row.substring(colonPos + 1).trim();
			if (key.equals("IE")) {
				ieIndex++;
				accessPoint.put("ie_count", String.valueOf(ieIndex + 1));
			}
			key = key.replaceAll(" \\([0-9]{1}\\)$", "");
			key = ieIndex == -1 ? key : key + "_" + ieIndex;
			accessPoint.put(key, value);
		}
		return accessPoint;
	}

	/**
	 * SSID comes from ESSID and BSSID from Address; mode, channel and signal may be null when
	 * unrecognised.
	 */
	private WlanAccessPoint parseWirelessRawData(Map<String, String> params) {
		WlanAccessPoint wlanAccessPoint = new WlanAccessPoint();

		wlanAccessPoint.setWlanMode(getWlanMode(params));
		wlanAccessPoint.setSsid(params.get("ESSID"));
		wlanAccessPoint.setChannel(getChannel(params));
		wlanAccessPoint.setSignalStrength(extractSignalStrength(params));
		List<EncryptionMode> encryptionModes = getEncryptionModes(params);
		if (encryptionModes.isEmpty()) {
			log.warn("Wlan access point are secured by unsupported encryption or algorithm!");
			return null;
		}
		wlanAccessPoint.setEncryptionModes(encryptionModes);
		wlanAccessPoint.setBssid(params.get("Address"));
		return wlanAccessPoint;
	}

	/**
	 * Quality "a/b" gives a, so "45/70" gives 45; a missing value or one without a slash gives
	 * null.
	 */
	private Integer extractSignalStrength(Map<String, String> params) {
		String quality = params.get("Quality");
		if (quality == null || quality.trim().length() == 0) {
			return null;
		}

		int slashPos = quality.indexOf("/");
		if (slashPos == -1) {
			log.warn("Unexpected representation signal quality: '" + quality
					+ "'.");
			return null;
		}
		return Integer.parseInt(quality.substring(0, slashPos));
	}

	/**
	 * Encryption key off or missing means open; on without IE blocks means WEP; otherwise each IE
	 * block with a PSK suite adds one mode per cipher. Example: a WPA2 block with "CCMP TKIP" adds
	 * WPA2/AES_CCMP and WPA2/TKIP. Non-PSK blocks are skipped, so an empty list can result.
	 */
	private List<EncryptionMode> getEncryptionModes(Map<String, String> params) {
		List<EncryptionMode> modes = new ArrayList<EncryptionMode>();
		if (!isSecuritySupported(params)) {
			modes.add(new EncryptionMode(Encryption.OPEN, Algorithm.NONE));
		} else {
			int ieCount = getIeCount(params);
			if (ieCount == 0) {
				modes.add(new EncryptionMode(Encryption.WEP, Algorithm.WEP));
			} else {
				for (int i = 0; i < getIeCount(params); i++) {
					if (!isPSKSecurity(params, i)) {
						log.debug("Non PSK security detected. This security will be ignored!");
						continue;
					}
					Encryption encryption = getEncryptionType(params, i);
					if (encryption == null) {
						log.warn("Unsupported encryption detected. This security will be ignored!.");
						continue;
					}
					List<Algorithm> algorithms = getAlgorithms(params, i);
					if (algorithms.isEmpty()) {
						log.warn("No algorithms found. This security will be ignored!.");
						continue;
					}
					for (Algorithm algorithm : algorithms) {
						modes.add(new EncryptionMode(encryption, algorithm));
					}
				}
			}
		}
		return modes;
	}

	private boolean isSecuritySupported(Map<String, String> params) {
		String encryptionKey = params.get("Encryption key");
		return encryptionKey != null && !encryptionKey.equals("off");
	}

	private int getIeCount(Map<String, String> params) {
		String ieCount = params.get("ie_count");
		return ieCount == null ? 0 : Integer.parseInt(ieCount);
	}

	private boolean isPSKSecurity(Map<String, String> params, int index) {
		String authenticationSuites = params.get("Authentication Suites_"
				+ index);
		return authenticationSuites != null
				&& authenticationSuites.contains("PSK");
	}

	private Encryption getEncryptionType(Map<String, String> params, int index) {
		String ie = params.get("IE_" + index);
		if (ie == null || ie.trim().length() == 0) {
			log.warn("Not found encryption for index " + index + ".");
			return null;
		}
		// WPA2 is checked first because WPA2 text also contains "WPA".
		if (ie.contains("WPA2")) {
			return Encryption.WPA2;
		} else if (ie.contains("WPA")) {
			return Encryption.WPA;
		}
		log.warn("Unexpected eacryption: '" + ie + "'.");
		return null;
	}

	private List<Algorithm> getAlgorithms(Map<String, String> params, int index) {
		String pairwiseCiphers = params.get("Pairwise Ciphers_" + index);
		if (pairwiseCiphers == null || pairwiseCiphers.trim().length() == 0) {
			log.warn("No algorithm found for index " + index + ".");
			return Collections.emptyList();
		}
		List<Algorithm> algorithms = new ArrayList<Algorithm>();
		// CCMP maps to AES_CCMP and TKIP to TKIP; both may be present.
		if (pairwiseCiphers.contains("CCMP")) {
			algorithms.add(Algorithm.AES_CCMP);
		}
		if (pairwiseCiphers.contains("TKIP")) {
			algorithms.add(Algorithm.TKIP);
		}
		return algorithms;
	}

	private WlanMode getWlanMode(Map<String, String> params) {
		String mode = params.get("Mode");
		if (mode == null || mode.trim().length() == 0) {
			log.warn("Not found wlan mode: '" + mode + "'.");
			return null;
		}
		// Managed means infrastructure and Ad-Hoc ad hoc; anything else gives null.
		if (mode.equals("Managed")) {
			return WlanMode.INFRASTRUCTURE;
		} else if (mode.equals("Ad-Hoc")) {
			return WlanMode.AD_HOC;
		}
		log.warn("Unrecognized wlan mode: '" + mode + "'.");
		return null;
	}

	private Integer getChannel(Map<String, String> params) {
		return calculateChannelNumber(getChannelFrequency(params));
	}

	private Integer getChannelFrequency(Map<String, String> params) {
		String frequency = params.get("Frequency");
		if (frequency == null || frequency.trim().length() == 0) {
			return null;
		}
		// "2.437 GHz" becomes 2437 by dropping the dot, which calculateChannelNumber turns into
		// channel 6.
		Pattern pattern = Pattern.compile("^([0-9]+\\.[0-9]+) GHz");
		Matcher matcher = pattern.matcher(frequency);
		if (matcher.find()) {
			return Integer.parseInt(matcher.group(1).replace(".", ""));
		}
		return matcher.find() ? Integer.parseInt(matcher.group(1).replace(".",
				"")) : null;
	}

	/**
	 * Only 2412 to 2472 MHz map to channels 1 to 13 by (f - 2412) / 5 + 1, so 2437 gives 6;
	 * anything else, including 5 GHz, gives null.
	 */
	private static Integer calculateChannelNumber(Integer frequencyInMHz) {
		int minFrequency = 2412;
		int macFrequency = 2472;
		return frequencyInMHz != null && frequencyInMHz >= minFrequency
				&& frequencyInMHz <= macFrequency ? (frequencyInMHz - minFrequency)
				/ 5 + 1
				: null;
	}
	
	/**
	 * Reads wifi.cgi with action=get; null on a failed reply, otherwise the parsed key map.
	 */
	private Map<String, String> downloadWifiSettings(LanDeviceEntity device) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "get");
		HTTPClientServiceResult response = sendCommand(device, WIFI_CMD,
				params, HttpCommand.SendMethod.GET);
		if (!isCorrectResponse(response)) {
			return null;
		}
		return parseResponse(response.getBodyAsText());
	}

	@Override
	public String getConnCheckUrl() {
		return "/blank.html";
	}
	
	@Override
	public CheckConfigurationStatus checkConfiguration(LanDeviceEntity device) {
        // Compares the camera's config dump with settings rebuilt from the stored parameters; any
        // difference or missing piece gives INCORRECT, so the caller can reconfigure.
        log.debug("start checkConfiguration(device with lanDeviceId=" + device.getLanDeviceId() + ")");
        HTTPClientServiceResult response = sendCommand(device,
                CAPABILITIES_CMD, HttpCommand.SendMethod.GET);

        if (!isCorrectResponse(response)) {
            if (response.getResult() == HTTPClientServiceResult.Result.NOACCESS) {
                return CheckConfigurationStatus.FAILED_NOACCESS;
            } else if (response.getResult() == HTTPClientServiceResult.Result.NOANSWER) {
                return CheckConfigurationStatus.FAILED_NOANSWER;
            } else {
                return CheckConfigurationStatus.ERROR;
            }
        }

        Map<String, String> settings = parseResponse(response
                .getBodyAsText());

        String viewerUsername = device.getParamValue("viewer_user");
        // Slot of the viewer user in the dump; an absent user means the camera needs
        // configuration.
        int userIndex = extractUserListIndex(settings, viewerUsername);
        if (userIndex == -1) {
            log.debug("Not found viewer user '" + viewerUsername
                    + "' on camera.");
            return CheckConfigurationStatus.INCORRECT;
        }
        // Collects dump keys with the exact values they must hold; verifySettings stops at the
        // first difference.
        Map<String, String> expectedSettings = new HashMap<String, String>();
        expectedSettings.put("UserSetSetting.userList.users" + userIndex
                + ".username", viewerUsername);
        expectedSettings.put("UserSetSetting.userList.users" + userIndex
                + ".password", device.getParamValue("viewer_pass"));
        expectedSettings.put("UserSetSetting.userList.users" + userIndex
                + ".privilege", "0");

        VideoQuality videoQuality = getVideoQuality(device);
        if (videoQuality == null) {
            log.debug("Not found video quality parameter.");
            return CheckConfigurationStatus.INCORRECT;
        }

        // With RTSP and a new enough gateway client the device must be H264 and carry rtsp_port.
        if (isRtspStreaming() && hasGatewayClientWithMPEG4Support(device)
                && !(device.getVideoEncoding().equals("H264") && device.hasParam("rtsp_port"))) {
            log.debug("RTSP port param missing.");
            return CheckConfigurationStatus.INCORRECT;
        }

        // H264 without RTSP streaming or without a new enough gateway client is rejected.
        if ((!isRtspStreaming()
                || !hasGatewayClientWithMPEG4Support(device))
                && device.getVideoEncoding().equals("H264")) {
            log.debug("old GDClient configured with H264");
            return CheckConfigurationStatus.INCORRECT;
        }

        if (device.getVideoEncoding().equals("MJPEG")
                && device.getParamValue("has_mute_audio").equals("ON")) {
            log.debug("mute audio enabled for MJPEG - need to reconfigure to disable it");
            return CheckConfigurationStatus.INCORRECT;
        }

        // The detailed comparison runs for MJPEG, or for H264 and MPEG4 with has_mute_audio not
        // OFF; H264 or MPEG4 with has_mute_audio OFF falls to the else branch and is INCORRECT.
        if (!(device.getVideoEncoding().equals("MPEG4") || device
                .getVideoEncoding().equals("H264"))
                || !device.getParamValue("has_mute_audio").equals("OFF")) {
            String videoEncoding = device.getVideoEncoding();

            int fps = videoQuality.getFps(videoEncoding);

            expectedSettings.put(
                    "ChannelSetSetting.channelList.channels0.enabled", "1");
            expectedSettings
                    .put("ChannelSetSetting.channelList.channels0.video.format.codecType",
                            "MJPEG");
            expectedSettings
                    .put("ChannelSetSetting.channelList.channels0.video.format.resolutionWidth",
                            "640");
            expectedSettings
                    .put("ChannelSetSetting.channelList.channels0.video.format.resolutionHeight",
                            "480");
            expectedSettings
                    .put("ChannelSetSetting.channelList.channels0.video.format.frameRate",
                            String.valueOf(fps));
            expectedSettings
                    .put("ChannelSetSetting.channelList.channels0.video.format.quality",
                            String.valueOf(videoQuality.getQualityMjpeg()));
            expectedSettings
                    .put("ChannelSetSetting.channelList.channels0.video.format.constantBitrate",
                            "0");
            expectedSettings.put(
                    "ChannelSetSetting.channelList.channels0.transportType",
                    "2");
            // The dump numbers channels from 0, while the update request names them c1 and c2.
            if (videoEncoding.equals("MJPEG")) {
                int quality = videoQuality.getQualityMjpeg();

                expectedSettings.put(
                        "ChannelSetSetting.channelList.channels0.enabled", "1");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.codecType",
                                "MJPEG");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.resolutionWidth",
                                "640");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.resolutionHeight",
                                "480");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.frameRate",
                                String.valueOf(fps));
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.quality",
                                String.valueOf(quality));
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.constantBitrate",
                                "0");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.transportType",
                                "2");

                expectedSettings.put(
                        "ChannelSetSetting.channelList.channels1.enabled", "1");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.codecType",
                                "MJPEG");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.resolutionWidth",
                                "320");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.resolutionHeight",
                                "240");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.frameRate",
                                String.valueOf(fps));
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.quality",
                                String.valueOf(quality));
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.constantBitrate",
                                "0");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.transportType",
                                "2");
            } else if (device.getVideoEncoding().equals("H264")) {
                expectedSettings.put(
                        "ChannelSetSetting.channelList.channels0.enabled", "1");
                expectedSettings.put(
                        "ChannelSetSetting.channelList.channels0.transportType",
                        "0");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.codecType",
                                "H264");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.constantBitrate",
                                "1");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.bitrateInKbps",
                                String.valueOf(videoQuality
                                        .getBitrate(videoEncoding)));
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.frameRate",
                                String.valueOf(fps));
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.resolutionHeight",
                                "480");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.resolutionWidth",
                                "640");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.gop",
                                "0");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels0.video.format.customQt",
                                "0");

                expectedSettings.put(
                        "ChannelSetSetting.channelList.channels1.enabled", "1");
                expectedSettings.put(
                        "ChannelSetSetting.channelList.channels1.transportType",
                        "0");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.codecType",
                                "H264");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.constantBitrate",
                                "1");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.bitrateInKbps",
                                String.valueOf(videoQuality
                                        .getBitrateLow(videoEncoding)));
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.frameRate",
                                String.valueOf(fps));
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.resolutionHeight",
                                "240");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.resolutionWidth",
                                "320");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.gop",
                                "0");
                expectedSettings
                        .put("ChannelSetSetting.channelList.channels1.video.format.customQt",
                                "0");
            } else {
                // Any encoding other than MJPEG or H264 that reaches here is INCORRECT.
                log.warn("Unexpected video encoding: "
                        + device.getVideoEncoding() + ".");
                return CheckConfigurationStatus.INCORRECT;
            }

            // audio.enabled is expected 1 only when mute_audio is OFF.
            String muteAudio = device.getParamValue("mute_audio");
            String muteAudioValue = muteAudio.equals("OFF") ? "1" : "0";
            expectedSettings.put(
                    "ChannelSetSetting.channelList.channels0.audio.enabled",
                    muteAudioValue);
            expectedSettings
                    .put("ChannelSetSetting.channelList.channels0.audio.format.codecType",
                            "AMR");
            expectedSettings
                    .put("ChannelSetSetting.channelList.channels0.audio.format.codecSubType",
                            "AMR-MR122");
            expectedSettings.put(
                    "ChannelSetSetting.channelList.channels1.audio.enabled",
                    muteAudioValue);
            expectedSettings
                    .put("ChannelSetSetting.channelList.channels1.audio.format.codecType",
                            "AMR");
            expectedSettings
                    .put("ChannelSetSetting.channelList.channels1.audio.format.codecSubType",
                            "AMR-MR122");

            String systemLedOff = device.getParamValue("system_ledoff");
            expectedSettings.put("LEDSetting.off", systemLedOff.equals("OFF") ? "0"
                    : "1");

            String privacyButton = device.getParamValue("privacy_button");
            expectedSettings.put("PrivacySetting.ButtonEnabled",
                    privacyButton.equals("ON") ? "1" : "0");

            // Rule indexes are found by their token value; a missing BELRABEX_PIR rule means
            // configuration never completed.
            int motionDetectionEventIndex = extractEventIndex(settings,
                    "BELRABEX_PIR");
            if (motionDetectionEventIndex == -1) {
                log.debug("Not found motion detection event configuration");
                return CheckConfigurationStatus.INCORRECT;
            }

            expectedSettings.put("Event.ruleList.cEntry"
                    + motionDetectionEventIndex + ".token", "BELRABEX_PIR");
            boolean motionDetectionEnabled = device
                    .getParamValue("motion_detection").equals("ON");
            expectedSettings.put("Event.ruleList.cEntry"
                    + motionDetectionEventIndex + ".enabled",
                    motionDetectionEnabled ? "1" : "0");
            expectedSettings.put("Event.ruleList.cEntry"
                    + motionDetectionEventIndex + ".sched.type", "0");
            expectedSettings.put("Event.ruleList.cEntry"
                    + motionDetectionEventIndex + ".eventName", "PIR");
            // Expected actions mirror prepareEventConfigurationParams without clip: UDP
            // notification fields for H264, SNAPSHOT:HTTP otherwise.
            if (device.getVideoEncoding().equals("H264")) {
                expectedSettings.put("Event.ruleList.cEntry"
                        + motionDetectionEventIndex + ".actions", "UDP:NONE");
                expectedSettings.put("Event.ruleList.cEntry"
                        + motionDetectionEventIndex + ".udp.ipAddress",
                        udpNotificationServerIP);
                expectedSettings.put("Event.ruleList.cEntry"
                        + motionDetectionEventIndex + ".udp.portNo",
                        udpNotificationServerPort);
                String message = device.getMac().toUpperCase() + ","
                        + device.getParamValue("alarm_user") + ","
                        + device.getParamValue("alarm_pass");
                expectedSettings.put("Event.ruleList.cEntry"
                        + motionDetectionEventIndex + ".udp.message", message);
            } else {
                expectedSettings.put("Event.ruleList.cEntry"
                        + motionDetectionEventIndex + ".actions",
                        "SNAPSHOT:HTTP");
            }

            expectedSettings.put("EventHttp.transport.destURL", serverUrl
                    + "/events/motion/brickcom");
            expectedSettings.put("EventHttp.transport.destMsg",
                    "id=" + device.getMac());
            expectedSettings.put("EventHttp.transport.username",
                    device.getParamValue("alarm_user"));
            expectedSettings.put("EventHttp.transport.password",
                    device.getParamValue("alarm_pass"));
            // Same fixed values as configurePirSensor and the illumination request;
            // AudioDetection.enabled is expected 0 whatever audio_detection says, since the AD
            // rule's enabled flag carries that setting.
            expectedSettings.put("PIRSensor.sensitivity", "10");
            expectedSettings.put("PIRSensor.enabled", "0");
            String illumination = device.getParamValue("illumination");
            expectedSettings.put("LightCTL.level",
                    illumination.equals("ON") ? "10" : "0");
            expectedSettings.put("LightCTL.method", "1");
            expectedSettings.put("AudioDetection.enabled", "0");
            Integer audioDetectionSensitivity = Integer.parseInt(device
                    .getParamValue("audio_detection_sensitivity"));
            expectedSettings.put("AudioDetection.sensitivity",
                    mapSensitivity(audioDetectionSensitivity));

            // The audio rule is checked the same way as the motion rule, under token BELRABEX_AD.
            int audioDetectionEventIndex = extractEventIndex(settings,
                    "BELRABEX_AD");
            if (audioDetectionEventIndex == -1) {
                log.debug("Not found audio detection event configuration.");
                return CheckConfigurationStatus.INCORRECT;
            }

            expectedSettings.put("Event.ruleList.cEntry"
                    + audioDetectionEventIndex + ".token", "BELRABEX_AD");
            boolean audioDetectionEnabled = device
                    .getParamValue("audio_detection").equals("ON");
            expectedSettings.put("Event.ruleList.cEntry"
                    + audioDetectionEventIndex + ".enabled",
                    audioDetectionEnabled ? "1" : "0");
            expectedSettings.put("Event.ruleList.cEntry"
                    + audioDetectionEventIndex + ".sched.type", "0");

            expectedSettings.put("Event.ruleList.cEntry"
                    + audioDetectionEventIndex + ".eventName", "AD");
            if (device.getVideoEncoding().equals("H264")) {
                expectedSettings.put("Event.ruleList.cEntry"
                        + audioDetectionEventIndex + ".actions", "UDP:NONE");
                expectedSettings.put("Event.ruleList.cEntry"
                        + audioDetectionEventIndex + ".udp.ipAddress",
                        udpNotificationServerIP);
                expectedSettings.put("Event.ruleList.cEntry"
                        + audioDetectionEventIndex + ".udp.portNo",
                        udpNotificationServerPort);
                String message = device.getMac().toUpperCase() + ","
                        + device.getParamValue("alarm_user") + ","
                        + device.getParamValue("alarm_pass");
                expectedSettings.put("Event.ruleList.cEntry"
                        + audioDetectionEventIndex + ".udp.message", message);
            } else {
                expectedSettings.put("Event.ruleList.cEntry"
                        + audioDetectionEventIndex + ".actions",
                        "SNAPSHOT:HTTP");
            }
            
            // Same fixed values that configureTime sends.
            expectedSettings.put("TimeSetting.type", "2");
            expectedSettings.put("TimeSetting.enableDST", "0");
            expectedSettings.put("TimeSetting.timezoneID", "13");
            expectedSettings.put("TimeSetting.ntp.ntpServerLoc1", "ntp.vendor.example");
            expectedSettings.put("TimeSetting.ntp.ntpServerLoc2", "clock.stdtime.gov.tw");

            // Clip rules must exist; their actions are compared only for H264. postAlarmInterval
            // is videoclip_duration minus 5, as createConfigureAlamrMediaUrl sends.
            if (supportVideoClipRecording(device)) {
                int motionDetectionVideoClipEventIndex = extractEventIndex(
                        settings, "BELRABEX_PIR2");
                if (motionDetectionVideoClipEventIndex == -1) {
                    log.debug("Not found motion detection vide clipevent configuration.");
                    return CheckConfigurationStatus.INCORRECT;
                }
                boolean videoClipEnabled = device
                        .getParamValue("alarm_video_clip").equals("ON");
                expectedSettings.put("Event.ruleList.cEntry"
                        + motionDetectionVideoClipEventIndex + ".token",
                        "BELRABEX_PIR2");
                expectedSettings.put("Event.ruleList.cEntry"
                        + motionDetectionVideoClipEventIndex + ".enabled",
                        videoClipEnabled && motionDetectionEnabled ? "1" : "0");
                expectedSettings.put("Event.ruleList.cEntry"
                        + motionDetectionVideoClipEventIndex + ".sched.type",
                        "0");
                expectedSettings.put("Event.ruleList.cEntry"
                        + motionDetectionVideoClipEventIndex + ".eventName",
                        "PIR");
                if (device.getVideoEncoding().equals("H264")) {
                    expectedSettings.put("Event.ruleList.cEntry"
                            + motionDetectionVideoClipEventIndex + ".actions",
                            "SAVESTREAM:HTTP");
                }

                int audioDetectionVideoClipEventIndex = extractEventIndex(
                        settings, "BELRABEX_AD2");
                if (audioDetectionVideoClipEventIndex == -1) {
                    log.debug("Not found audio detection vide clipevent configuration.");
                    return CheckConfigurationStatus.INCORRECT;
                }
                expectedSettings.put("Event.ruleList.cEntry"
                        + audioDetectionVideoClipEventIndex + ".token",
                        "BELRABEX_AD2");
                expectedSettings.put("Event.ruleList.cEntry"
                        + audioDetectionVideoClipEventIndex + ".enabled",
                        videoClipEnabled && audioDetectionEnabled ? "1" : "0");
                expectedSettings.put("Event.ruleList.cEntry"
                        + audioDetectionVideoClipEventIndex + ".sched.type",
                        "0");
                expectedSettings.put("Event.ruleList.cEntry"
                        + audioDetectionVideoClipEventIndex + ".eventName", "AD");
                if (device.getVideoEncoding().equals("H264")) {
                    expectedSettings.put("Event.ruleList.cEntry"
                            + audioDetectionVideoClipEventIndex + ".actions",
                            "SAVESTREAM:HTTP");
                }

                expectedSettings.put("AlarmMediaInfo.snapShotEnabled", "1");
                expectedSettings.put("AlarmMediaInfo.videoClipEnabled", "1");
                expectedSettings.put("AlarmMediaInfo.preAlarmInterval", "5");
                Integer videoClipDuration = Integer.parseInt(device
                        .getParamValue("videoclip_duration"));
                expectedSettings.put("AlarmMediaInfo.postAlarmInterval",
                        String.valueOf(videoClipDuration - 5));
                expectedSettings.put("AlarmMediaInfo.snapshotPreAlarm", "0");
                expectedSettings.put("AlarmMediaInfo.snapshotPostAlarm", "1");
                expectedSettings.put("AlarmMediaInfo.maxBufferSize", "6144");
                expectedSettings.put("AlarmMediaInfo.chIndexToRecord", "1");
            } else {
                // Without clip support the configuration still counts as wrong when clips are
                // allowed globally and RTSP with a new enough gateway client would enable them.
                if (!videoclipDisabledForBrickcom() && isRtspStreaming()
                        && hasGatewayClientWithMPEG4Support(device)) {
                    return CheckConfigurationStatus.INCORRECT;
                }
            }

            // Wi-Fi expectations mirror createConfigureWifiUrl under WIFISetting keys.
            expectedSettings.putAll(getExpectedWifiSettings(device,
                    settings.get("DeviceBasicInfo.firmwareVersion")));
            return verifySettings(settings, expectedSettings) ? CheckConfigurationStatus.CORRECT
                    : CheckConfigurationStatus.INCORRECT;
        } else {
            // Reaching here means H264 or MPEG4 with has_mute_audio OFF.
            log.debug("mute audio disabled for " + device.getVideoEncoding()
                    + " - need to reconfigure to enable it");
            return CheckConfigurationStatus.INCORRECT;
        }
    }

	/**
	 * Only an explicit ON counts; null or any other value means no clip recording.
	 */
	private boolean supportVideoClipRecording(LanDeviceEntity device) {
		String hasVideoclipRecording = device
				.getParamValue("has_videoclip_recording");
		return hasVideoclipRecording != null
				&& hasVideoclipRecording.equals("ON");
	}

	/**
	 * Disabled Wi-Fi expects SSID "Brickcom" with open security, the same pair the set request
	 * sends.
	 */
	private Map<String, String> getExpectedWifiSettings(
			LanDeviceEntity device, String firmwareVersion) {
		Map<String, String> wifiSettings = new HashMap<String, String>();
		if (isWifiEnabled(device)) {
			if (getWlanMode(device) == WlanMode.INFRASTRUCTURE) {
				wifiSettings.put("WIFISetting.mode", "0");
				wifiSettings.put("WIFISetting.channel", "0");
			} else {
				wifiSettings.put("WIFISetting.mode", "1");
				wifiSettings.put("WIFISetting.channel", device.getParamValue("wifi_channel"));
			}
			wifiSettings.put("WIFISetting.SSID", device.getParamValue("wifi_ssid"));
			wifiSettings.putAll(getExpectedWifiSecurityMode(device,
					firmwareVersion));
		} else {
			wifiSettings.put("WIFISetting.SSID", "Brickcom");
			wifiSettings.put("WIFISetting.securityMode", "0");
		}
		return wifiSettings;
	}

	/**
	 * WEP key entries are numbered 0 to 3 in the dump, while the set request in getSecurityMode
	 * uses keyEntry1 to keyEntry4.
	 */
	private Map<String, String> getExpectedWifiSecurityMode(
			LanDeviceEntity device, String firmwareVersion) {
		Encryption encryption = Encryption.valueOf(device
				.getParamValue("wifi_encryption"));
		if (encryption == null) {
			return null;
		}
		Map<String, String> securityParams = new HashMap<String, String>();
		switch (encryption) {
		case OPEN:
			securityParams.put("WIFISetting.securityMode", "0");
			break;
		case WEP:
			securityParams.put("WIFISetting.securityMode", "1");
			securityParams.put("WIFISetting.WEP.defaultTransmitKeyIndex",
					device.getParamValue("wifi_wep_default_key"));
			securityParams.put("WIFISetting.WEP.wepKeyLength",
					getWepKeyLength(device));
			securityParams.put("WIFISetting.WEP.encryptionKeyList.keyEntry0.encryptionKey",
					device.getParamValue("wifi_wep_key1"));
			securityParams.put("WIFISetting.WEP.encryptionKeyList.keyEntry1.encryptionKey",
					device.getParamValue("wifi_wep_key2"));
			securityParams.put("WIFISetting.WEP.encryptionKeyList.keyEntry2.encryptionKey",
					device.getParamValue("wifi_wep_key3"));
			securityParams.put("WIFISetting.WEP.encryptionKeyList.keyEntry3.encryptionKey",
					device.getParamValue("wifi_wep_key4"));
			securityParams.put("WIFISetting.WEP.authenticationType", "0");
			break;
		case WPA:
			securityParams.put("WIFISetting.securityMode", "2");
			securityParams.put("WIFISetting.WPA.algorithmType",
					getAlgorithmType(device));
			securityParams.put("WIFISetting.WPA.sharedKey",
					device.getParamValue("wifi_pre_shared_key"));
			break;
		case WPA2:
			securityParams.put("WIFISetting.securityMode", "3");
			securityParams.put("WIFISetting.WPA.algorithmType",
					getAlgorithmType(device));
			securityParams.put("WIFISetting.WPA.sharedKey",
					device.getParamValue("wifi_pre_shared_key"));
			break;
		default:
			return null;
		}
		return securityParams;
	}

	/**
	 * Takes the first entry whose value equals the username and strips the user-list prefix and
	 * ".username" suffix from its key, so UserSetSetting.userList.users2.username gives 2.
	 */
	private int extractUserListIndex(Map<String, String> settings,
			String username) {
		if (!settings.containsValue(username)) {
			return -1;
		}
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			if (setting.getValue().equals(username)) {
				String index = setting.getKey()
						.replace("UserSetSetting.userList.users", "")
						.replace(".username", "").trim();
				return Integer.parseInt(index);
			}
		}
		return -1;
	}

	/**
	 * Takes the first entry whose value equals the rule name, so
	 * Event.ruleList.cEntry3.token=BELRABEX_PIR gives 3; no match gives -1.
	 */
	private int extractEventIndex(Map<String, String> settings, String eventName) {
		log.debug("start extractEventIndex(settings=..., eventName="
				+ eventName + ")");
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			if (setting.getValue().equals(eventName)) {
				String index = setting.getKey()
						.replace("Event.ruleList.cEntry", "")
						.replace(".token", "").trim();
				return Integer.parseInt(index);
			}
		}
		return -1;
	}
	
	/**
	 * Every expected key must exist with an equal value; a null expected value never matches.
	 */
	@Override
	protected boolean verifySettings(Map<String, String> actualSettings,
			Map<String, String> expectedSettings) {
		for (Map.Entry<String, String> expectedSetting : expectedSettings
				.entrySet()) {
			if (!verifySetting(actualSettings, expectedSetting.getKey(),
					expectedSetting.getValue())) {
				log.debug("Unexpected camera setting '"
						+ expectedSetting.getKey() + "'. Expected value is '"
						+ expectedSetting.getValue() + "' but was '"
						+ actualSettings.get(expectedSetting.getKey()) + "'");
				return false;
			}
		}
		return true;
	}

	private boolean verifySetting(Map<String, String> settings,
			String settingName, String expectedSettingValue) {
		String settingValue = settings.get(settingName);
		return settingValue != null && settingValue.equals(expectedSettingValue);
	}

	/**
	 * Refreshes the stored capabilities with the same five commands as the constructor before
	 * init(), so user indexes and Wi-Fi support reflect the camera's current state. Any failed
	 * command returns ERROR before anything is stored.
	 */
	@Override
	public ConfigurationStatus reconfigure(LanDeviceEntity device) {
		Map<String, String> capabilities = new HashMap<String, String>();
		String[] commands = new String[] { "/cgi-bin/system.cgi?action=get",
				"/cgi-bin/capability.cgi?action=get",
				"/cgi-bin/featureList.cgi?action=get",
				"/cgi-bin/channels.cgi?action=get",
				"/cgi-bin/users.cgi?action=getUsers" };
		for (String cmd : commands) {
			HTTPClientServiceResult response = sendCommand(device, cmd,
					HttpCommand.SendMethod.GET);
			if (!isCorrectResponse(response)) {
				log.info("Failed to download capability '" + cmd
						+ "' for device with landDeviceId="
						+ device.getLanDeviceId() + ".");
				return ConfigurationStatus.ERROR;
			}
			capabilities.putAll(parseResponse(response.getBodyAsText()));
		}
		storeDeviceCapabilities(device.getGatewayClient().getMac(), capabilities);
		return init(device, device.getPass(), true);
	}

	/**
	 * NOANSWER is logged at debug level and other failures at warn; both return null.
	 */
	@Override
	public String getVersion(LanDeviceEntity device) {
		log.debug("start getVersion(device with lanDeviceId="
				+ device.getLanDeviceId() + ")");
		HTTPClientServiceResult response = sendCommand(device,
				"/cgi-bin/system.cgi?action=get", HttpCommand.SendMethod.GET);
		if (!isCorrectResponse(response)) {
			String logMsg = "Failed to download firmware version for device with lanDeviceId="
					+ device.getLanDeviceId() + ": " + response.getResult();
			if (response.getResult() == HTTPClientServiceResult.Result.NOANSWER) {
				log.debug(logMsg);
			} else {
				log.warn(logMsg);
			}
			return null;
		}
		return parseResponse(response.getBodyAsText()).get("firmwareVersion");
	}

	/**
	 * Builds the multipart body by hand with a fixed boundary and posts it through the gateway
	 * with a timeout of 900; success means statusCode 0.
	 */
	public boolean upgradeFirmwareOld(LanDeviceEntity device) {
		log.debug("start upgradeFirmwareOld(device with lanDeviceId="
				+ device.getLanDeviceId() + ")");
		try {
			Map<String, String> additionalRequestHeaders = new HashMap<String, String>();
			String boundry = "--boundry1234";
			additionalRequestHeaders.put("Content-Type",
					"multipart/form-data; boundary=" + boundry);
			byte[] body = encodeMuptipart(device, boundry);
			if (body == null) {
				log.warn("Failed to create firmware upgrade body.");
				return false;
			}
			return isCorrectPostResponse(sendCommand(device,
					UPGRADE_FIRMWARE_CMD, additionalRequestHeaders, body, 900));
		} catch (IOException e) {
			log.warn("Failed to upgrade firmware for device with lanDeviceId="
					+ device.getLanDeviceId() + ":" + e.getMessage());
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Posts the firmware file directly with Apache HttpClient instead of sendRequest, using the
	 * URL, cookie and Authorization header from the base class. The connection manager is shut
	 * down in finally, and any exception is logged and reported as false.
	 */
	@Override
	public boolean upgradeFirmware(LanDeviceEntity device) {
		log.debug("start upgradeFirmware(device with lanDeviceId="
				+ device.getLanDeviceId() + ")");
		DefaultHttpClient httpclient = null;
		try {
			httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter("http.protocol.version",
					HttpVersion.HTTP_1_1);

			HttpPost httppost = new HttpPost(
					getUpgradeFirmwareUrl(UPGRADE_FIRMWARE_CMD));
			httppost.addHeader("Cookie", getUpgradeFirmwareCookie(device));
			httppost.addHeader("Authorization", getAuthorizationHeader(device));
			
			File firmware = systemSupport.getFile(firmwares + "/"
					+ device.getDeviceDesc().getFirmwareFile());
			// Returns false before any request when the firmware file under the firmwares
			// directory cannot be read.
			if (!isFileReadable(firmware)) {
				log.warn("Can not read firmware file for device with lanDeviceId="
						+ device.getLanDeviceId() + ".");
				return false;
			}
			MultipartEntity multipart = new MultipartEntity();
			FileBody fileBody = new FileBody(firmware,
					"application/macbinary");
			multipart.addPart("file", fileBody);
			multipart.addPart("send", new StringBody(""));
			httppost.setEntity(multipart);

			HttpResponse response = httpclient.execute(httppost);
			if (response.getEntity() == null) {
				log.warn("Missing entity in upgrade firmware response for device with lanDeviceId="
						+ device.getLanDeviceId() + ".");
				return false;
			}
			StringBuilder responseBuffer = new StringBuilder();
			responseBuffer.append(EntityUtils.toString(response.getEntity()));
			log.debug("Upgrade firmware response for device with lanDeviceId="
					+ device.getLanDeviceId() + ": "
					+ responseBuffer.toString());
			// Until the text contains statusString, the entity is read again up to five times, one
			// second apart, and appended; statusCode 0 in the combined text means success.
			if (!responseBuffer.toString().contains("statusString")) {
				int tryCount = 0;
				while (tryCount < 5
						&& !responseBuffer.toString().contains("statusString")) {
					tryCount++;
					log.debug("Waiting for full response. Try " + tryCount);
					Thread.sleep(1000);
					responseBuffer.append(EntityUtils.toString(response
							.getEntity()));
				}
			}
			log.debug("Full upgrade firmware response for device with lanDeviceId="
					+ device.getLanDeviceId()
					+ ": "
					+ responseBuffer.toString());
			Map<String, String> responseParams = parseResponse(responseBuffer.toString());
			log.debug("upgrade firmware response params: " + responseParams);
			return "0".equals(responseParams.get("statusCode"));
		} catch (Exception e) {
			log.warn("Failed to upgrade firmware for device with lanDeviceId="
					+ device.getLanDeviceId() + ": " + e.getMessage() + ".");
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return false;
	}

	private HTTPClientServiceResult sendCommand(LanDeviceEntity device,
			String cmd, Map<String, String> additionalRequestHeaders,
			byte[] body, int timeout) {
		String request = createBaseRequest(device.getIpAddress(),
				device.getPort(), device.getUsername(), device.getPass(), cmd);
		return sendRequest(device.getGatewayClient().getMac(), request,
				additionalRequestHeaders, body, timeout);
	}

	/**
	 * Two form parts: the firmware file as application/macbinary under "file", then an empty
	 * "send" part.
	 */
	private byte[] encodeMuptipart(LanDeviceEntity device, String boundry)
			throws IOException {
		BodyPart firmwareBody = new BodyPart();
		firmwareBody.setContentType("application/macbinary");
		firmwareBody.setContentDisposition("form-data", "file",
				extractFirmwareFilename(device));
		byte[] firmware = systemSupport.readFile(firmwares + "/"
				+ device.getDeviceDesc().getFirmwareFile());
		if (firmware == null) {
			log.warn("Empty firmware.");
			return null;
		}
		firmwareBody.setBody(firmware);

		BodyPart sendBody = new BodyPart();
		sendBody.setContentDisposition("form-data", "send", null);

		Multipart multipart = new Multipart(boundry);
		multipart.addPart(firmwareBody);
		multipart.addPart(sendBody);
		return multipart.getBytes();
	}

	/**
	 * Keeps only the part after the last '/', so "brickcom/fw.bin" gives "fw.bin".
	 */
	private String extractFirmwareFilename(LanDeviceEntity device) {
		String filename = device.getDeviceDesc().getFirmwareFile();
		if (filename == null) {
			return null;
		}
		int lastSlashPos = filename.lastIndexOf("/");
		return lastSlashPos == -1 ? filename : filename
				.substring(lastSlashPos + 1);
	}

	/**
	 * Gateway clients at or above getUsesScriptsDirectoryMinimalVersion run scanwlan-rssi.sh,
	 * older ones ./scanwlan.sh rssi; a null command result gives null.
	 */
	@Override
	public Integer checkRSSI(LanDeviceEntity device) {
		ExecCmdService execCmdService = serviceFactory.getExecCmdService();
		CommandResult cmdResult = null;
		if (Utils.isAtMinimalVersion(device.getGatewayClient().getVersion(), getUsesScriptsDirectoryMinimalVersion())) {
			cmdResult = execCmdService.executeCommand(device.getGatewayClient().getMac(),
					"scanwlan-rssi.sh");
		} else {
			cmdResult = execCmdService.executeCommand(device.getGatewayClient().getMac(),
					"./scanwlan.sh rssi");
		}
		if (cmdResult == null) {
			return null;
		}
		return extractRssi(cmdResult.getOutput());
	}

	/**
	 * Exactly two output lines return -1. With three lines, the third line's spaces are collapsed
	 * and its third field kept with every non-digit removed, so "wlan0 x -55" gives 55 because the
	 * minus sign goes too. Other line counts give null.
	 */
	private Integer extractRssi(String text) {
		log.debug("start extractRssi(text=" + text + ")");
		if (text == null) {
			return null;
		}
		String[] rows = text.split("\n");
		if (rows.length == 2) {
			return -1;
		}
		if (rows.length == 3) {
			String valuesRow = rows[2];
			valuesRow = valuesRow.replaceAll(" {2,}", " ").trim();
			String[] values = valuesRow.split(" ");
			if (values == null || values.length < 3) {
				log.debug("Unexpected values count.");
				return null;
			}
			String rssiText = values[2].replaceAll("\\D", "");
			return Integer.parseInt(rssiText);
		}
		return null;
	}
	
	@Override
	public boolean isRtcpOverRtspSupported() {
		return false;
	}
	
	/**
	 * init() stores this as the video encoding when AVC is chosen, so this driver's AVC streams
	 * are always H264.
	 */
	@Override
    public String getAVCVideoCodec(LanDeviceEntity device) {
        return "H264";
    }
}
