/*
 * Drives a family of network cameras through their CGI interface, with every request routed
 * through a gateway identified by its MAC. Text from the camera is parsed into key/value maps. The
 * capability map steers configure, which fills the device entity's params and then sends them in
 * one setparam request whose echoed reply verifyConfiguration checks. checkConfiguration rebuilds
 * the same map through prepareConfigurationParameters and compares it with a fresh download, so
 * both paths always share one definition of the expected settings. Other paths cover single
 * setting updates, viewer account setup, the privacy button, wireless scan and restore, RSSI
 * reading and firmware upload.
 */
package pl.solrivo.containerserver.landevice.vivotek;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.CommandResult;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult.Result;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.ExecCmdService;
import pl.solrivo.containerserver.VivotekCameraDiscoveryService;
import pl.solrivo.containerserver.landevice.CameraDiscoveryService;
import pl.solrivo.containerserver.landevice.GenericCamera;
import pl.solrivo.containerserver.landevice.GenericLanDevice.ConfigurationStatus;
import pl.solrivo.containerserver.landevice.Resolution;
import pl.solrivo.containerserver.landevice.SettingParam;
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
import pl.solrivo.restserver.util.Utils;

/**
 * Registered under a bean name with prototype scope, so each lookup yields a new instance. That
 * matters because userIndex and the inherited deviceCapabilities are per-instance state that one
 * configuration run fills and then reads.
 */
@Component("CameraVivotekGeneric")
@Scope("prototype")
public class CameraVivotekGeneric extends GenericCamera {
	/**
	 * Relative control paths handed out by getControlParams, which sends no request; the caller
	 * supplies host and credentials. Pan and tilt use the move parameter, the centre position uses
	 * move=home, and zoom uses the zoom parameter.
	 */
	private static final String PAN_LEFT = "/cgi-bin/viewer/camctrl.cgi?move=left";
	private static final String PAN_RIGHT = "/cgi-bin/viewer/camctrl.cgi?move=right";
	private static final String PAN_UP = "/cgi-bin/viewer/camctrl.cgi?move=up";
	private static final String PAN_DOWN = "/cgi-bin/viewer/camctrl.cgi?move=down";
	private static final String PAN_CENTER = "/cgi-bin/viewer/camctrl.cgi?move=home";
	private static final String ZOOM_IN = "/cgi-bin/viewer/camctrl.cgi?zoom=tele";
	private static final String ZOOM_OUT = "/cgi-bin/viewer/camctrl.cgi?zoom=wide";
	/**
	 * One path serves two calls: the support probe, a plain GET where a 404 means unsupported, and
	 * the enable/disable request that adds an enable parameter.
	 */
	private static final String PRIVACY_CMD = "/cgi-bin/admin/privacybutton.cgi";	
	/**
	 * Downloads every parameter group that checkConfiguration compares against. It is a superset
	 * of the capabilities command below, adding the media, camctrl, event, network, server,
	 * videoin and audioin groups.
	 */
	private static final String DOWNLOAD_CONFIGURATION_CMD = "/cgi-bin/admin/getparam.cgi?system&capability&security&wireless&media&camctrl&event&network&server&videoin&motion&audioin";
	/**
	 * Group list used whenever capabilities are fetched, both through the constructor's
	 * capabilitiesCommands and in reconfigure. security lets extractUserIndex find accounts,
	 * wireless gives restoreWifiSettings its data, and motion lets isMotionDetectionSupported see
	 * motion_c0_enable.
	 */
	private static final String DOWNLOAD_CAPABILITIES_CMD = "/cgi-bin/admin/getparam.cgi?system&capability&security&wireless&motion";
	/**
	 * Receives the whole parameter map from prepareConfigurationParameters in a single GET;
	 * parseConfigurationResponse reads the reply as key=value pairs for verifyConfiguration.
	 */
	private static final String CONFIGURE_CMD = "/cgi-bin/admin/setparam.cgi";
	private static final String UPGRADE_FIRMWARE_CMD = "/cgi-bin/admin/upgrade.cgi";
	private static final String EDIT_ACCOUNT_CMD = "/cgi-bin/admin/editaccount.cgi";
		
	/**
	 * Default account set by the constructor, used until device-specific credentials replace it.
	 */
	protected static final String DEFAULT_USER = "root";

	protected static final String DEFAULT_PASSWORD = "";

	/**
	 * Encoder presets for each quality level: MJPEG frame rate and quantisation level, AVC frame
	 * rate, and two bitrates each for MPEG4 and H264. prepareConfigurationParameters picks the
	 * entry that matches the device's video_quality. getBitrate feeds stream s1 and getBitrateLow
	 * feeds stream s0.
	 */
	static Map<VideoQualityLevel, VideoQuality> videoQualities = new HashMap<VideoQualityLevel, VideoQuality>() {
        private static final long serialVersionUID = -4354943354701061361L;

    {
		put(VideoQualityLevel.ACCEPTABLE, new VideoQuality().
		    setFpsMjpeg(2).setQualityMjpeg(1).setFpsAvc(5)
				.setBitrateMpeg4(256000, 64000).setBitrateH264(64000, 40000));
		put(VideoQualityLevel.MODERATE, new VideoQuality().
		    setFpsMjpeg(3).setQualityMjpeg(2).setFpsAvc(10)
				.setBitrateMpeg4(512000, 128000).setBitrateH264(128000, 64000));
		put(VideoQualityLevel.GOOD, new VideoQuality().
		    setFpsMjpeg(5).setQualityMjpeg(3).setFpsAvc(15)
				.setBitrateMpeg4(768000, 256000).setBitrateH264(256000, 128000));
		put(VideoQualityLevel.VERY_GOOD, new VideoQuality().
		    setFpsMjpeg(10).setQualityMjpeg(4).setFpsAvc(20)
				.setBitrateMpeg4(1000000, 512000).setBitrateH264(512000, 256000));
		put(VideoQualityLevel.BEST, new VideoQuality().
		    setFpsMjpeg(20).setQualityMjpeg(5).setFpsAvc(25)
				.setBitrateMpeg4(1500000, 512000).setBitrateH264(768000, 512000));
	}};
	
	private static Logger log = Logger.getLogger(CameraVivotekGeneric.class);

	private CameraVivotekSettings cameraVivotekSettings;

	/**
	 * Index N of the viewer account in the camera's security_user_iN_* keys, or -1 when the
	 * account is absent. manageViewerUser writes it and configure reads it, so manageViewerUser
	 * has to run first on the same instance.
	 */
	private int userIndex;
	
	/**
	 * Fills the inherited defaults: credentials, producer label, the single command used to fetch
	 * capabilities, and the keys from which the firmware version and model are read in a parsed
	 * response.
	 */
	public CameraVivotekGeneric() {
		user = DEFAULT_USER;
		pass = DEFAULT_PASSWORD;
		cameraProducer = "Vivotek";
		capabilitiesCommands = new String[] {DOWNLOAD_CAPABILITIES_CMD};
		firmwareVersionParam = "system_info_firmwareversion";
		modelParam = "system_info_modelname";
	}
	
	@Autowired
	@Required
	public void setCameraVivotekSettings(CameraVivotekSettings cameraVivotekSettings) {
		this.cameraVivotekSettings = cameraVivotekSettings;
	}
	
	
	/**
	 * Every key is treated as special and stored after CameraVivotekSettings.unescape, so every
	 * map that parseResponse produces holds unescaped text. Returning true for each key is how
	 * this override claims all of them.
	 */
	@Override
	protected boolean specialResponseKey(Map<String, String> parsedResponse, String key, String value) {
		parsedResponse.put(key, CameraVivotekSettings.unescape(value));
		return true;		
	}	

	
	/**
	 * Adds a model-specific correction on top of the inherited parser. For one model the PTZ
	 * capability is forced to 0, which makes the PTZ, pan, tilt and zoom tests all false, because
	 * 0 masked by any bit pattern is 0. An empty map skips the check.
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
	 * A camera counts as supported only when it reports the server-push MJPEG capability as
	 * exactly "1". A missing key or any other value rejects it.
	 */
	@Override
	protected boolean isDeviceSupported(Map<String, String> deviceCapabilities) {
	    String protocol = deviceCapabilities.get("capability_protocol_spush_mjpeg");
		return protocol != null && protocol.equals("1");
	}

	/**
	 * Probes with the serial-number query; processCheckStatusResponse judges the answer.
	 */
	@Override
	public AccessVerificationStatus checkStatus(LanDevice device) {
		return checkStatus(device, "/cgi-bin/admin/getparam.cgi?system_info_serialnumber");
	}
	

	/**
	 * The camera's serial number is returned as its MAC. The result is null when the gateway gives
	 * no response, and also when the reply lacks that key.
	 */
	@Override
	public String getMacAddress(LanDeviceEntity device) {		
		String url = cameraBaseUrl(device) + "/cgi-bin/admin/getparam.cgi?system_info_serialnumber";
		HTTPClientServiceResult response = sendRequest(device.getGatewayClient().getMac(), url, HttpCommand.SendMethod.GET);
		
		return (response == null) ? null : parseResponse(response.getBodyAsText()).get("system_info_serialnumber");
	}
	
	/**
	 * Access counts only when the reported serial number equals the device MAC with its colons
	 * removed; otherwise the result is NOANSWER. When the serial matches, an empty body maps to
	 * ERROR and any other body to OK.
	 */
	@Override
	protected AccessVerificationStatus processCheckStatusResponse(HTTPClientServiceResult response, LanDevice device) {
		String serialnumber = parseResponse(response.getBodyAsText()).get("system_info_serialnumber");
		if (serialnumber != null && serialnumber.equals(device.getMac().replace(":", "")))
			return response.getBodyAsText().length() == 0 ? AccessVerificationStatus.ERROR : AccessVerificationStatus.OK;
		else
			return AccessVerificationStatus.NOANSWER;
	}
	
	/**
	 * Builds the device's params, pushes them to the camera and marks what was sent as held
	 * remotely. A first configuration derives features and defaults from deviceCapabilities,
	 * probes the privacy button and reads back wifi settings. Both paths then set the
	 * encoding-dependent audio and stream params, apply the privacy button, send one setparam
	 * request and sync remote values. FAILED means a probe or request failed. MANUAL means wifi
	 * restore or verification of the echo did not succeed.
	 */
	@Override
	protected ConfigurationStatus configure(LanDeviceEntity device, String currentAdminPassword, boolean reconfiguration) {
	    // Both values are computed once because several branches below test them. A null motion
	    // type means the camera has neither PIR nor motion-window support, and then all event
	    // params are skipped.
	    boolean isRtspStreaming = isRtspStreaming();
		MotionDetectionType motionDetectionType = getMotionDetectionType(deviceCapabilities);

		// Defaults inside this block are seeded only on a first configuration, so a
		// reconfiguration keeps values the user has since changed.
		if (!reconfiguration) {
			if (isSystemLedOffSupported(deviceCapabilities)) {
				device.setParam("system_ledoff", "OFF", "OFF");
			}
			if (isMuteAudioSupported(device)) {
				device.setParam("mute_audio", "OFF", "OFF");
			}			
			// Picks the supported resolution closest in width to the target and reuses the same
			// string in the snapshot path. E.g. a camera listing only 352x288 and 704x576 gets
			// 704x576 for the 640x480 target (distance 64 against 288) and 352x288 for 320x240 (32
			// against 384).
			String resolution = getResolution(deviceCapabilities, "640x480");
			device.setParam("resolution", resolution);
			device.setParam("snapshot_path", "/cgi-bin/viewer/video.jpg?resolution=" + resolution);
			
			String resolutionLow = getResolution(deviceCapabilities,"320x240");
			device.setParam("resolution_low", resolutionLow);
			device.setParam("snapshot_path_low", "/cgi-bin/viewer/video.jpg?resolution=" + resolutionLow);

			// The PTZ flags come from bit tests on capability_ptzenabled; see isPtzSupported and
			// the helpers that follow it.
			device.setParam("has_home", isPtzSupported(deviceCapabilities) ? "ON" : "OFF");
			device.setParam("has_pan", isPanSupported(deviceCapabilities) ? "ON" : "OFF");
			device.setParam("has_tilt", isTiltSupported(deviceCapabilities) ? "ON" : "OFF");
			device.setParam("has_zoom", isZoomSupported(deviceCapabilities) ? "ON" : "OFF");
			// Motion params start disabled. Video clip defaults are seeded only when RTSP
			// streaming and gateway MPEG4 support are both present. The clip duration default is
			// the maximum read from the camera's media page, which is null if that page cannot be
			// parsed.
			if (motionDetectionType != null) {
				device.setParam("motion_detection", "OFF", "OFF");
				device.setParam("alarm_limit", "0", "0");
				device.setParam("record_video", "OFF", null);
				device.setParam("video_recording_duration", "15", null);
				if (isVideoClipSupported(device)) {
					device.setParam("alarm_video_clip", "OFF", "OFF");
					String maxVideoClipDuration = getMaxVideoClipDuration(device);
					device.setParam("videoclip_duration", maxVideoClipDuration, maxVideoClipDuration);
				}
			}

			// Tri-state probe. Null (no response) aborts with FAILED, true turns the
			// privacy_button param on, and false leaves it unset, so the privacy block further
			// down is skipped.
			Boolean supportPrivacyButton = isPrivacyButtonSupport(device);
			if (supportPrivacyButton == null) {
				log.warn("Failed to test privacy button support for device with lanDeviceId=" + device.getLanDeviceId() + " and mac=" + device.getMac()	+ ".");
				return ConfigurationStatus.FAILED;
			}

			if (supportPrivacyButton) {
				device.setParam("privacy_button", "ON", "ON");
            }
			
			// A wifi-capable camera gets its current wireless setup copied into params. If any
			// field cannot be read, the run stops with MANUAL before any setting is written to the
			// camera.
			if (isWifiSupported(deviceCapabilities)) {
				device.setParam("need_restart_after_network_changes", "ON");
				if (!restoreWifiSettings(device, deviceCapabilities)) {
					log.warn("Failed to restore wifi settings from device with mac='" + device.getMac() + "'.");
					return ConfigurationStatus.MANUAL;
				}
			}

			// One model gets orientation flags. prepareConfigurationParameters sends them as
			// videoin_c0_flip and videoin_c0_mirror, and checkConfiguration reports INCORRECT for
			// that model when has_video_orientation is missing.
			if ("PT8133".equals(device.getModel())) {
				device.setParam("has_video_orientation", "ON", null);
				device.setParam("video_orientation_flip", "ON", "ON");
				device.setParam("video_orientation_mirror", "ON", "ON");
			}
		}

		// Runs on every configuration so that a change of encoding updates audio. MJPEG hides the
		// mute option and forces mute on. H264 and MPEG4 expose it and default it to OFF only when
		// it is not set yet. checkConfiguration flags a has_mute_audio value that disagrees with
		// the encoding.
		if (device.getVideoEncoding().equals("MJPEG")) {
			device.setParam("has_mute_audio", "OFF");
			device.setParam("mute_audio", "ON", "ON");
		} else if (device.getVideoEncoding().equals("H264") || device.getVideoEncoding().equals("MPEG4")) {
			device.setParam("has_mute_audio", "ON");
			if (!device.hasParam("mute_audio"))
			    device.setParam("mute_audio", "OFF", "OFF");
		}
		
		// has_videoclip_recording must be set here, before prepareConfigurationParameters runs,
		// because supportVideoClipRecording reads it to decide whether the media_i1 and event_i1
		// clip entries are sent. The clip duration bounds use the camera's maximum and a fixed
		// minimum of 4, each only when not already present.
		if (motionDetectionType != null) {
			if ((!isRtspStreaming || !hasGatewayClientWithMPEG4Support(device))) {
			    device.setParam("has_videoclip_recording", "OFF");
			} 
			else {
                device.setParam("has_videoclip_recording", "ON");

				if (!device.hasParam("alarm_video_clip"))
					device.setParam("alarm_video_clip", "OFF", "OFF");

				String maxDuration = getMaxVideoClipDuration(device);
				if (!device.hasParam("videoclip_duration"))
					device.setParam("videoclip_duration", maxDuration, maxDuration);
				if (!device.hasParam("max_videoclip_duration"))
					device.setParam("max_videoclip_duration", maxDuration);
				if (!device.hasParam("min_videoclip_duration"))
					device.setParam("min_videoclip_duration", "4");
			}	
		}

		// With RTSP and gateway MPEG4 support, the main and low streams use the two SDP paths and
		// RTSP ports are recorded. Otherwise they use the two MJPEG paths.
		if (isRtspStreaming && hasGatewayClientWithMPEG4Support(device)) {
			device.setParam("path", "live2.sdp");
			device.setParam("path_low", "live.sdp");
			device.setParam("path_rtsp_over_http_get", "live2.sdp");
			device.setParam("path_low_rtsp_over_http_get", "live.sdp");
			device.setParam("path_rtsp_over_http_post", "live2.sdp");
			device.setParam("path_low_rtsp_over_http_post", "live.sdp");
			device.setParam("rtsp_port", "554");
			device.setParam("rtsp_over_http_port", "80");
		} else {
			device.setParam("path", "video2.mjpg");
			device.setParam("path_low", "video.mjpg");
		}

		
		// Applied before the main setparam request. The camera must answer "ok" (case-insensitive)
		// or the run stops with FAILED, and only after that answer is the remote value brought in
		// line.
		String privacyButton = device.getParamValue("privacy_button");
        if (privacyButton != null) {
        	boolean enablePrivacyButton = privacyButton.equals("ON");
			HTTPClientServiceResult configurePrivacyButtonResponse = configurePrivacyButton(device,
					enablePrivacyButton);
			if (!isCorrectPrivacyButtonConfigureResponse(configurePrivacyButtonResponse)) {
				log.warn("Failed to configure privacy button: " + configurePrivacyButtonResponse + ".");
				return ConfigurationStatus.FAILED;
			}

        	applyValueToRemoteValue(device, "privacy_button");
        }
        
        // reconfiguration is passed as the configureWifi flag, so wireless_* params are sent only
        // on reconfiguration; a first configuration only reads wifi back through
        // restoreWifiSettings. The viewer password is always included here.
        Map<String, String> configurationParams = prepareConfigurationParameters(device, userIndex, reconfiguration, true, deviceCapabilities);

        // All params go in one GET. A failed transport or status ends with FAILED before any
        // remote value is synced.
        HTTPClientServiceResult configureDeviceResponse = sendCommand(device, CONFIGURE_CMD, configurationParams, HttpCommand.SendMethod.GET);
		if (!isCorrectResponse(configureDeviceResponse))
            return ConfigurationStatus.FAILED;

        // Marks these params as matching the camera; applyValueToRemoteValue ignores names the
        // device does not have.
        applyValueToRemoteValue(device, "video_quality");
		applyValueToRemoteValue(device, "motion_detection");
		applyValueToRemoteValue(device, "audio_detection");
		applyValueToRemoteValue(device, "audio_detection_sensitivity");
		applyValueToRemoteValue(device, "alarm_video_clip");
		applyValueToRemoteValue(device, "videoclip_duration");
		applyValueToRemoteValue(device, "alarm_limit");
		applyValueToRemoteValue(device, "system_ledoff");
		applyValueToRemoteValue(device, "mute_audio");

		// Wifi remote values are synced only in the case where wireless params were actually sent:
		// a reconfiguration of a wifi-capable camera, matching the configureWifi flag above.
		if (reconfiguration && isWifiSupported(deviceCapabilities)) {
			applyValueToRemoteValue(device, "wifi_alghoritm");
			applyValueToRemoteValue(device, "wifi_bssid");
			applyValueToRemoteValue(device, "wifi_channel");
			applyValueToRemoteValue(device, "wifi_enabled");
			applyValueToRemoteValue(device, "wifi_encryption");
			applyValueToRemoteValue(device, "wifi_pre_shared_key");
			applyValueToRemoteValue(device, "wifi_ssid");
			applyValueToRemoteValue(device, "wifi_wep_auth_mode");
			applyValueToRemoteValue(device, "wifi_wep_default_key");
			applyValueToRemoteValue(device, "wifi_wep_key1");
			applyValueToRemoteValue(device, "wifi_wep_key2");
			applyValueToRemoteValue(device, "wifi_wep_key3");
			applyValueToRemoteValue(device, "wifi_wep_key4");
			applyValueToRemoteValue(device, "wifi_wep_key_format");
			applyValueToRemoteValue(device, "wifi_wep_key_length");
			applyValueToRemoteValue(device, "wifi_wlan_mode");
		}

		// Remote values are already synced at this point even when verification fails. MANUAL then
		// reports that the camera's echo differed from what was sent.
		return verifyConfiguration(configurationParams, configureDeviceResponse.getBodyAsText())
				? ConfigurationStatus.OK : ConfigurationStatus.MANUAL;
  	}

	/**
	 * Copies the local value into the remote value to record that the camera now holds it; a
	 * missing param is a no-op.
	 */
	private void applyValueToRemoteValue(LanDeviceEntity device, String paramName) {
		LanDeviceParamEntity lanDeviceParam = device.getParam(paramName);
        if (lanDeviceParam == null)
            return;

        lanDeviceParam.setRemoteValue(lanDeviceParam.getValue());
	}

	/**
	 * Clip recording needs both RTSP streaming and a gateway client with MPEG4 support.
	 */
	private boolean isVideoClipSupported(LanDeviceEntity device) {
		return isRtspStreaming() && hasGatewayClientWithMPEG4Support(device);
	}

	/**
	 * The privacy button endpoint answers with a bare "ok" on success; surrounding whitespace is
	 * trimmed before the comparison.
	 */
	private boolean isCorrectPrivacyButtonConfigureResponse(HTTPClientServiceResult response) {
		return isCorrectResponse(response) && response.getBodyAsText().trim().equalsIgnoreCase("ok");
	}

	/**
	 * Parses the setparam echo. After removeHtmlBody, CRLF becomes a space, single quotes are
	 * removed and the text is split on spaces into key=value tokens. E.g. system_ledoff='0' gives
	 * key system_ledoff and value 0. Tokens without = are logged and skipped, so a value
	 * containing a space is broken apart. Null or blank input gives an immutable empty map.
	 */
	private Map<String, String> parseConfigurationResponse(String response) {
		if (response == null || response.trim().length() == 0)
			return Collections.emptyMap();

		Map<String, String> parsedResponse = new HashMap<String, String>();
		response = removeHtmlBody(response);
		response = response.replace("\r\n", " ");
		response = response.replace("'", "");
		String[] params = response.split(" ");

		for (String param : params) {
			int delimPos = param.indexOf("=");
			if (delimPos == -1) {
				log.debug("Unexpected device param representation: " +  param + ".");
				continue;
			}

			String paramName = param.substring(0, delimPos).trim();
			String paramValue = param.substring(delimPos + 1).trim();
			parsedResponse.put(paramName, paramValue);
		}
		
		// Applies the same model correction as parseResponse.
		String model = parsedResponse.get("system_info_modelname");
		if ("IP7142".equals(model)) {			 
			parsedResponse.put("capability_ptzenabled", "0");				 
		}
		
		return parsedResponse;
	}

	/**
	 * Every sent param must come back with an identical string value; extra echoed keys are
	 * ignored. An exact map match returns at once. Otherwise every entry is checked and each
	 * mismatch logged before false is returned. E.g. sending event_i0_delay=1 and receiving
	 * event_i0_delay=2 gives false with one warning.
	 */
	private boolean verifyConfiguration(Map<String, String> expectedConfiguration, String configurationResopnse) {
        log.debug("start verifyConfiguration");
		Map<String, String> responseParams = parseConfigurationResponse(configurationResopnse);

		if (expectedConfiguration.equals(responseParams))
			return true;

		boolean result = true;
		for (Entry<String, String> requestParam : expectedConfiguration.entrySet()) {
            log.debug("processing configuration param: " + requestParam.getKey());
			String responseParamValue = responseParams.get(requestParam.getKey());
			if (responseParamValue == null) {
                log.warn("Missing parameter in camera response: <" + requestParam.getKey()
                        + ", " + requestParam.getValue() + ">.");
				result = false;
                continue;
            }
			
            if (!requestParam.getValue().equals(responseParamValue)) {
				log.warn("Unexpected parameter value for parameter name '"
						+ requestParam.getKey() + "'. Expected value is '"
						+ requestParam.getValue() + "' but was '" + responseParamValue + ".");
				result = false;
			}
		}
		return result;
	}

	/**
	 * Finds any security_user_i* entry whose value equals the user name and takes the text between
	 * that prefix and the last underscore as the index. E.g. security_user_i3_name=viewer gives 3.
	 * Returns -1 for empty capabilities, a blank name or no match. A non-numeric middle part
	 * throws NumberFormatException.
	 */
	private int extractUserIndex(Map<String, String> deviceCapabilities, String username) {
	    log.debug("start extractUserIndex(deviceCapabilities=..., username=" + username + ")");
		if (deviceCapabilities == null || deviceCapabilities.isEmpty())
            return -1;

		if (username == null || username.trim().length() == 0)
            return -1;

		for(Entry<String, String> entry: deviceCapabilities.entrySet()) {
			if (entry.getKey().startsWith("security_user_i") && entry.getValue().equals(username)) {
				String key = entry.getKey();
				String index = key.substring("security_user_i".length(), key.lastIndexOf("_"));
				return Integer.parseInt(index);
			}			
		}

		return -1;
	}

    /**
     * Sets the shared userIndex field. When the viewer account is absent it is created, but the
     * field stays -1, so the configure that follows in this run sends no security_user_i* entries.
     */
    @Override
    protected boolean manageViewerUser(LanDeviceEntity device) {
        userIndex = extractUserIndex(deviceCapabilities, device.getParamValue("viewer_user"));

        if (userIndex == -1 && !registerViewerUser(device)) {
            log.warn("Failed to register viewer user on device with lanDeviceId=" + device.getLanDeviceId()
                    + " and mac=" + device.getMac() + ".");
            return false;
        }

        return true;
    }

	/**
	 * Sends the account edit as a GET with the params as its query. Success needs a correct
	 * response and a fresh security download that lists the viewer name among its values.
	 */
	@Override
	protected boolean registerUser(LanDeviceEntity device, Map<String, String> params) {
	    log.debug("start registerUser(device=" + device + ")");
	    HTTPClientServiceResult response = sendCommand(device, EDIT_ACCOUNT_CMD, params, HttpCommand.SendMethod.GET);
        log.debug("update viewer user response: " + response);

		if (response != null && isCorrectPostResponse(response)) {
			boolean result = verifyRegistredUser(device);
			log.debug("register user veryfication result: " + result);
	        return result;
		}

		return false;
	}
	
	/**
	 * Adds an account with view privilege from the device's viewer_user and viewer_pass params;
	 * registerUser then confirms that it exists.
	 */
	private boolean registerViewerUser(LanDeviceEntity device) {
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("method", "add");
	    params.put("username", device.getParamValue("viewer_user"));
	    params.put("password", device.getParamValue("viewer_pass"));
	    params.put("privilege", "view");
	    params.put("return", "/cgi-bin/admin/getparam.cgi?security");

        return registerUser(device, params);
	}

	/**
	 * Confirmation is by value: any security parameter whose value equals viewer_user counts,
	 * whatever its key.
	 */
	private boolean verifyRegistredUser(LanDeviceEntity device) {
	    log.debug("start verify verifyRegistredUser(device=" + device + ")");
		String url = createConfigurationRequest(device,
				"/cgi-bin/admin/getparam.cgi?security");
		HTTPClientServiceResult response = sendRequest(device.getGatewayClient()
				.getMac(), url, HttpCommand.SendMethod.GET);
        log.debug("verify register viewer user response: " + response.toString());

		if (isCorrectResponse(response)) {
			Map<String, String> credentials = parseResponse(response.getBodyAsText());
            return credentials.values().contains(device.getParamValue("viewer_user"));
		}
		
		return false;
	}

	private String createConfigurationRequest(LanDeviceEntity device, String cmd) {
	    log.debug("start createBaseConfigurationRequest(device=" + device + ")");
		StringBuilder request = new StringBuilder(200);
		request.append("http://");

		String username = device.getUsername() == null ? "" : device.getUsername();
		String password = device.getPass() == null ? "" : device.getPass();
		request.append(username);

		if (password != null && password.length() > 0)
			request.append(":").append(password);				

		request.append("@");
		request.append(device.getIpAddress());
		if (device.getPort() != null) {
		    request.append(":");
		    request.append(device.getPort());
		}
		
		if (cmd != null)
			request.append(cmd);		
		
		return request.toString();
	}
	
	/**
	 * Produces the full setparam map. configure sends it and checkConfiguration verifies a
	 * download against it, so any key added here is both written and checked. A viewerUserIndex of
	 * -1 omits account entries. configureWifi gates the wireless_* keys, and
	 * configureViewerUserPassword adds the account password. capabilities decides the PTZ speeds,
	 * resolution name mapping, motion type and wifi support.
	 */
	private Map<String, String> prepareConfigurationParameters(LanDeviceEntity device, int viewerUserIndex, boolean configureWifi, boolean configureViewerUserPassword, Map<String, String> capabilities) {
        Map<String, String> params = new HashMap<String, String>();

        // Account keys follow security_user_i<index>_<field>; e.g. index 2 gives
        // security_user_i2_privilege=view.
        if (viewerUserIndex != -1) {
        	params.put("security_user_i" + String.valueOf(viewerUserIndex) + "_privilege", "view");

        	if (configureViewerUserPassword) {
				String viewerUserPassword = device.getParamValue("viewer_pass");
				params.put("security_user_i" + String.valueOf(viewerUserIndex) + "_pass", viewerUserPassword);
			}
		}

		// OFF is sent as 0 and any other value as 1; a missing param sends nothing.
		String ledOff = device.getParamValue("system_ledoff");
		if (ledOff != null)
			params.put("system_ledoff", ledOff.equals("OFF") ? "0" : "1");

		// Speeds are set only for axes the camera reports; see the bit tests in isPanSupported and
		// isTiltSupported.
		if (isPanSupported(capabilities)) {
			params.put("camctrl_c0_panspeed", "3");
        }
		
		if (isTiltSupported(capabilities)) {
			params.put("camctrl_c0_tiltspeed", "3");
		}
		
		// Time sync, timezone, update interval, basic HTTP auth and an empty alternate port are
		// sent on every run, and checkConfiguration therefore also verifies them.
		params.put("system_ntp","ntp.camera-service.example");
		params.put("system_timezoneindex", "00");
		params.put("system_updateinterval", "3600");
		params.put("network_http_authmode", "basic");
		params.put("network_http_alternateport", "");
		
		// The quality preset comes from the device's video_quality. Stream s0 carries
		// resolution_low and s1 carries resolution, both at the same frame rate.
		VideoQuality videoQuality = getVideoQuality(device, videoQualities);
		String videoEncoding = device.getVideoEncoding();
		int fps = videoQuality.getFps(videoEncoding);
		// For MJPEG both streams use the preset's quantisation level; e.g. GOOD holds MJPEG frame
		// rate 5 and quality 3.
		if (videoEncoding.equals("MJPEG")) {
			int quality = videoQuality.getQualityMjpeg();
			
			params.put("videoin_c0_s0_codectype", "mjpeg");
			params.put("videoin_c0_s0_resolution", mapResolution(capabilities, device.getParamValue("resolution_low")));
			params.put("videoin_c0_s0_mjpeg_maxframe", String.valueOf(fps));
			params.put("videoin_c0_s0_mjpeg_quant", String.valueOf(quality));

			params.put("videoin_c0_s1_codectype", "mjpeg");
			params.put("videoin_c0_s1_resolution", mapResolution(capabilities, device.getParamValue("resolution")));
			params.put("videoin_c0_s1_mjpeg_maxframe", String.valueOf(fps));
			params.put("videoin_c0_s1_mjpeg_quant", String.valueOf(quality));
		} else {
			// The lower-cased AVC codec name becomes part of the keys; e.g. h264 gives
			// videoin_c0_s0_h264_bitrate. Both streams use constant bitrate and intraperiod 1000.
			// s0 takes the low bitrate and s1 the normal one.
			String codecType = getAVCVideoCodec(device).toLowerCase();

			params.put("videoin_c0_s0_codectype", codecType);
	        params.put("videoin_c0_s0_resolution", mapResolution(capabilities,device.getParamValue("resolution_low")));
			params.put("videoin_c0_s0_" + codecType + "_maxframe",	String.valueOf(fps));
			params.put("videoin_c0_s0_" + codecType + "_intraperiod", "1000");
			params.put("videoin_c0_s0_" + codecType + "_ratecontrolmode", "cbr");
			params.put("videoin_c0_s0_" + codecType + "_bitrate",
			    String.valueOf(videoQuality.getBitrateLow(videoEncoding)));

			params.put("videoin_c0_s1_codectype", codecType);
	        params.put("videoin_c0_s1_resolution",mapResolution(capabilities,device.getParamValue("resolution")));
			params.put("videoin_c0_s1_" + codecType + "_maxframe", String.valueOf(fps));
			params.put("videoin_c0_s1_" + codecType + "_intraperiod", "1000");
			params.put("videoin_c0_s1_" + codecType + "_ratecontrolmode", "cbr");
			params.put("videoin_c0_s1_" + codecType + "_bitrate", String.valueOf(videoQuality.getBitrate(videoEncoding)));
		}

		// ON is sent as 1 and anything else as 0, only for the model that has orientation params.
		if ("PT8133".equals(device.getModel())) {
			String flipValue = "ON".equals(device.getParamValue("video_orientation_flip")) ? "1" : "0";
			String mirrorValue = "ON".equals(device.getParamValue("video_orientation_mirror")) ? "1" : "0";
			
			params.put("videoin_c0_flip", flipValue);
			params.put("videoin_c0_mirror", mirrorValue);
		}		
		
		// Any value other than OFF, including a missing param, sends mute 1. Gain and audio codec
		// are fixed.
		String muteAudio = device.getParamValue("mute_audio");
		String muteAudioValue = "OFF".equals(muteAudio) ? "0" : "1";
		params.put("audioin_c0_mute", muteAudioValue);
		params.put("audioin_c0_gain", "25");
		params.put("audioin_c0_s0_codectype", "gamr");
		params.put("audioin_c0_s0_gamr_bitrate", "12200");


		// Event entries are built only when motion_detection exists, which configure seeds.
		// server_i0 targets the motion URL carrying the MAC with colons stripped, media_i0 defines
		// a snapshot with the same MAC prefix, and event_i0 reports to server_i0.
		String motionDetection = device.getParamValue("motion_detection");
		if (motionDetection != null) {
			params.put("server_i0_name", "BELRABEX");
			params.put("server_i0_type", "http");
			params.put("server_i0_http_url", serverUrl + "/events/motion/vivotek?id=" + device.getMac().replace(":", ""));
            params.put("server_i0_http_username", device.getParamValue("alarm_user"));
            params.put("server_i0_http_passwd", device.getParamValue("alarm_pass"));
            
            
			params.put("media_i0_name", "BELRABEX");
			params.put("media_i0_type", "snapshot");
			params.put("media_i0_snapshot_source", "1");
			params.put("media_i0_snapshot_prefix", device.getMac().replace(":", "") + "_");
			params.put("media_i0_snapshot_datesuffix", "1");
			params.put("media_i0_snapshot_preevent", "0");
			params.put("media_i0_snapshot_postevent", "0");
			
			String mediaPrefix = device.getMac().replace(":", "") + "_";
			params.put("media_i0_name", "BELRABEX");
			params.put("media_i0_type", "snapshot");
			params.put("media_i0_snapshot_source", "1");
			params.put("media_i0_snapshot_prefix", mediaPrefix);
			params.put("media_i0_snapshot_datesuffix", "1");
			params.put("media_i0_snapshot_preevent", "0");
			params.put("media_i0_snapshot_postevent", "0");
			
			// When motion_detection is not ON, the event stays configured but disabled, so the
			// server and media entries are still written.
			boolean motionDetectionEnabled = motionDetection.equals("ON");
			
			params.put("event_i0_enable", motionDetectionEnabled ? "1" : "0");
			params.put("event_i0_priority", "1");
			
			// alarm_limit picks the delay through getEventDelay; e.g. 10 gives 360. An unknown
			// limit gives an empty delay string.
			String eventDelay = getEventDelay(device.getParamValue("alarm_limit"));
			params.put("event_i0_delay", eventDelay);
			params.put("event_i0_weekday", "127");
			params.put("event_i0_begintime", "00:00");
			params.put("event_i0_endtime", "24:00");
			
			params.put("event_i0_action_server_i0_enable", "1");
			params.put("event_i0_action_server_i0_media", "0");
			
			// The clip entries (media_i1 and event_i1) are sent only when configure set
			// has_videoclip_recording to ON. event_i1 is enabled only when motion detection and
			// alarm_video_clip are both ON. alarm_video_clip must be present in that case, because
			// equals is called on its value.
			if (supportVideoClipRecording(device)) {
				params.put("media_i1_name", "BELRABEX_VIDEOCLIP");
				params.put("media_i1_type", "videoclip");
				params.put("media_i1_videoclip_source", "1");
				params.put("media_i1_videoclip_preevent", "3");
				params.put("media_i1_videoclip_maxduration", device.getParamValue("videoclip_duration"));
				params.put("media_i1_videoclip_maxsize", "800");
				params.put("media_i1_videoclip_prefix", mediaPrefix);

				params.put("event_i1_name", "BELRABEX_VIDEOCLIP");
				boolean videoclipEnabled = device.getParamValue("alarm_video_clip").equals("ON");
				params.put("event_i1_enable", (motionDetectionEnabled && videoclipEnabled) ? "1" : "0");
				params.put("event_i1_priority", "1");
				params.put("event_i1_delay", eventDelay);
				params.put("event_i1_inter", "1");
				params.put("event_i1_weekday", "127");
				params.put("event_i1_begintime", "00:00");
				params.put("event_i1_endtime", "24:00");
				params.put("event_i1_action_server_i0_enable", "1");
				params.put("event_i1_action_server_i0_media", "1");
			}
			
			// PIR cameras trigger on digital input 2. Other cameras trigger on motion window 1,
			// defined here at origin 0,0 with size 320x240 and fixed object size and sensitivity.
			// The clip event follows the same trigger.
			MotionDetectionType motionDetectionType = getMotionDetectionType(capabilities);
			if (motionDetectionType == MotionDetectionType.PIR) {
				params.put("event_i0_name", "BELRABEX_PIR");
				params.put("event_i0_trigger", "di");
				params.put("event_i0_di", "2");
				
				if (supportVideoClipRecording(device)) {
					params.put("event_i1_trigger", "di");
					params.put("event_i1_di", "2");
				}
			} else { 
				params.put("event_i0_name", "BELRABEX_MD");
				params.put("event_i0_trigger", "motion");
				params.put("event_i0_mdwin", "1");

				if (supportVideoClipRecording(device)) {
					params.put("event_i1_trigger", "motion");	
					params.put("event_i1_mdwin", "1");
				}

				params.put("motion_c0_enable", "1");
				params.put("motion_c0_win_i0_enable", "1");
				params.put("motion_c0_win_i0_name", "BELRABEX");
				params.put("motion_c0_win_i0_left", "0");
				params.put("motion_c0_win_i0_top", "0");
				params.put("motion_c0_win_i0_width", "320");
				params.put("motion_c0_win_i0_height", "240");
				params.put("motion_c0_win_i0_objsize", "20");
				params.put("motion_c0_win_i0_sensitivity", "80");
			}
		}	
		
		// Wireless keys are left out unless configureWifi is set and the camera reports wireless
		// support.
		if (!configureWifi || !isWifiSupported(capabilities)) {
			return params;
		}
		
		// Enabled wifi sends the stored SSID, mode, channel and encryption type; wifi_wlan_mode
		// must be set, since equals is called on it. OPEN stops there. WEP adds key length (128
		// for LENGTH_128_BITS, 64 otherwise), format, selected key, four keys and auth mode OPEN.
		// WPA and WPA2 add the algorithm and the pre-shared key.
		if (isWifiEnabled(device)) {
			params.put("wireless_ssid", device.getParamValue("wifi_ssid"));
			
			String wlanMode = device.getParamValue("wifi_wlan_mode");
			params.put("wireless_wlmode", wlanMode.equals("INFRASTRUCTURE") ? "Infra" : "Adhoc");		
			params.put("wireless_channel", device.getParamValue("wifi_channel"));
			params.put("wireless_txrate", "0");
			

			String encryption = device.getParamValue("wifi_encryption");
			params.put("wireless_encrypt", mapWifiEncryptionType(encryption));
			if ("OPEN".equals(encryption)) {
				return params;
			} else if ("WEP".equals(encryption)) {
				params.put("wireless_authmode", "OPEN");
				String keyength = device.getParamValue("wifi_wep_key_length");
				params.put("wireless_keylength", "LENGTH_128_BITS".equals(keyength) ? "128" : "64");
				params.put("wireless_keyformat", device.getParamValue("wifi_wep_key_format"));
				params.put("wireless_keyselect", device.getParamValue("wifi_wep_default_key"));
				params.put("wireless_key1", device.getParamValue("wifi_wep_key1"));
				params.put("wireless_key2", device.getParamValue("wifi_wep_key2"));
				params.put("wireless_key3", device.getParamValue("wifi_wep_key3"));
				params.put("wireless_key4", device.getParamValue("wifi_wep_key4"));
			} else {
				String algorithm = device.getParamValue("wifi_alghoritm");
				params.put("wireless_algorithm", mapWifiAlgorithm(algorithm));
				params.put("wireless_presharedkey", device.getParamValue("wifi_pre_shared_key"));
			}
		} else {
			params.put("wireless_ssid", "default");
			params.put("wireless_wlmode", "Infra");		
			params.put("wireless_channel", "6");
			params.put("wireless_encrypt", "0");
			params.put("wireless_txrate", "0");
		}
			
		return params;
	}
	
	/**
	 * Reads capability_ptzenabled as an integer bit set. The result is null for empty capabilities
	 * or a blank value; non-numeric text throws.
	 */
	private Integer getPtzEnabled(Map<String, String> capabilities) {
		if (capabilities == null || capabilities.isEmpty())
			return null;

		String ptzEnabled = capabilities.get("capability_ptzenabled");
		if (ptzEnabled == null || ptzEnabled.trim().isEmpty())
            return null;

        return Integer.parseInt(ptzEnabled);
	}
	
	/**
	 * Tests bit 0 only.
	 */
	private boolean isPtzSupported(Map<String, String> capabilities) {
		Integer ptzEnabled = getPtzEnabled(capabilities);
		if (ptzEnabled == null)
            return false;

        return (ptzEnabled & 0x01) == 0x01;
	}

	/**
	 * Mask 0x05 needs bits 0 and 2. Tilt (0x09) needs bits 0 and 3, and zoom (0x11) needs bits 0
	 * and 4. E.g. ptzenabled 7 gives PTZ and pan but not tilt or zoom; 31 gives all four.
	 */
	private boolean isPanSupported(Map<String, String> capabilities) {
		Integer ptzEnabled = getPtzEnabled(capabilities);
		if (ptzEnabled == null)
            return false;

        return (ptzEnabled & 0x05) == 0x05;
	}

	private boolean isTiltSupported(Map<String, String> capabilities) {
		Integer ptzEnabled = getPtzEnabled(capabilities);
		if (ptzEnabled == null)
            return false;

        return (ptzEnabled & 0x09) == 0x09;
	}

	private boolean isZoomSupported(Map<String, String> capabilities) {
		Integer ptzEnabled = getPtzEnabled(capabilities);
		if (ptzEnabled == null)
            return false;

        return (ptzEnabled & 0x11) == 0x11;
	}
	
	/**
	 * PIR counts when capability_npir parses to more than 0, and a blank value counts as false.
	 * When the key is absent, only one model name is treated as having PIR.
	 */
	private boolean isPirSupported(Map<String, String> capabilities) {
		if (capabilities == null || capabilities.isEmpty())
			return false;

		String npir = capabilities.get("capability_npir");
		if (npir == null)
			return "TC5633".equals(capabilities.get("system_info_modelname"));

		return npir.trim().isEmpty() ? false : (Integer.parseInt(npir.trim()) > 0);
	}	

	/**
	 * Wireless support needs capability_network_wireless to be exactly "1".
	 */
	private boolean isWifiSupported(Map<String, String> capabilities) {
		if (capabilities == null || capabilities.isEmpty())
			return false;

		String networkWireless = capabilities.get("capability_network_wireless");
		if (networkWireless == null || networkWireless.trim().isEmpty())
            return false;

        return networkWireless.equals("1");
	}	
	
	/**
	 * Maps the alarm limit to an event delay. Each nonzero pair multiplies to 3600 (5×720, 10×360,
	 * 15×240, 30×120, 60×60), 0 gives 1, and anything else gives an empty string.
	 */
	private String getEventDelay(String alarmLimit) {
		if ("0".equals(alarmLimit))
			return "1";
		else if ("5".equals(alarmLimit))
			return "720";
		else if ("10".equals(alarmLimit))
			return "360";
		else if ("15".equals(alarmLimit))
			return "240";
		else if ("30".equals(alarmLimit))
			return "120";
		else if ("60".equals(alarmLimit))
			return "60";
		else 
			return "";		
	}

	/**
	 * Inverse of getEncryption: OPEN is 0, WEP 1, WPA 2, WPA2 3. Unknown text gives an empty
	 * string.
	 */
	private String mapWifiEncryptionType(String encryption) {
		if ("OPEN".equals(encryption))
			return "0";
		else if ("WEP".equals(encryption))
			return "1";
		else if ("WPA".equals(encryption))
			return "2";
		else if ("WPA2".equals(encryption))
			return "3";
		else
			return "";
	}
	
	/**
	 * Inverse of getAlgorithm: AES_CCMP is sent as AES and TKIP as is; anything else gives an
	 * empty string.
	 */
	private String mapWifiAlgorithm(String algorithm) {
		if ("TKIP".equals(algorithm))
			return "TKIP";
		else if ("AES_CCMP".equals(algorithm))
			return "AES";
		else
			return "";
	}

	@Override
	public ControlParams getControlParams() {
		ControlParams controlParams = new ControlParams();
		controlParams.setPanLeft(PAN_LEFT);
		controlParams.setPanRight(PAN_RIGHT);
		controlParams.setPanUp(PAN_UP);
		controlParams.setPanDown(PAN_DOWN);
		controlParams.setPanCenter(PAN_CENTER);
		controlParams.setZoomIn(ZOOM_IN);
		controlParams.setZoomOut(ZOOM_OUT);
		return controlParams;
	}

	@Override
	public void updateSettings(LanDeviceEntity device) {
        log.debug("start updateSettings(device=" + device + ")");
		cameraVivotekSettings.update(device, false);
	}

	/**
	 * Uses a fresh CameraVivotekSettings rather than the injected one, so the result does not
	 * depend on injection. doUpdateSingleSetting checks names against the injected instance's map
	 * instead.
	 */
	@Override
	public Set<String> getSupportedSettings() {
		CameraVivotekSettings cameraVivotekSettings = new CameraVivotekSettings();
		return cameraVivotekSettings.getCameraSettings().keySet();
	}

	/**
	 * The resolution goes straight into the query. The result is the raw response body, or null
	 * when the gateway gives no response.
	 */
	@Override
	public byte[] getCurrentSnapshot(LanDeviceEntity device, String resolution) {	
		String url = cameraBaseUrl(device) + "/cgi-bin/viewer/video.jpg?resolution=" + resolution;		
		HTTPClientServiceResult response = sendRequest(device.getGatewayClient().getMac(), url, HttpCommand.SendMethod.GET);
		return (response == null) ? null : response.getBody();
	}
	
	/**
	 * Splits the scan output on LF or CRLF, skips blank rows and drops rows that do not parse,
	 * which covers every row not exactly 68 characters long. Null or empty input gives an
	 * immutable empty list.
	 */
	public List<WlanAccessPoint> parseWirelessNetworks(String wifiData) {
		if (wifiData == null || wifiData.length() == 0)
			return Collections.emptyList();
		
		List<WlanAccessPoint> result = new ArrayList<>();
		String[] rows = wifiData.split("\r?\n");
		for (String row : rows) {
			if (row.trim().length() == 0)
				continue;
			
			WlanAccessPoint accessPoint = parseWirelessNetwork(row);
			if (accessPoint != null)
				result.add(accessPoint);
		}
		return result;
	}
	
	/**
	 * Holds the raw fixed-width columns of one scan row, still as text; parseWirelessNetwork
	 * converts them.
	 */
	private class WirelessRawParameters {		
		String ordinalNumber;
		String wlanMode;
		String ssid;
		String ssidLength;
		String bssid;
		String channel;
		String encryptionMode;
		String signalStrength;		
	}
	
	// Each scan row is a fixed-width record of 68 characters with single-character separators
	private WirelessRawParameters parseWirelessParameters(String parameters) {
		// Columns as begin inclusive and end exclusive: 0-2 ordinal, 3-5 mode, 6-38 SSID padded to
		// 32, 39-41 SSID length, 42-59 BSSID (17 characters), 60-62 channel, 63-65 encryption,
		// 66-68 signal. The skipped positions are the separators.
		if (parameters == null || parameters.length() != 68)
			return null;
		
		WirelessRawParameters rawParams = new WirelessRawParameters();
		rawParams.ordinalNumber = parameters.substring(0, 2);
		rawParams.wlanMode = parameters.substring(3, 5);
		rawParams.ssid = parameters.substring(6, 38);
		rawParams.ssidLength = parameters.substring(39, 41);
		rawParams.bssid = parameters.substring(42, 59);
		rawParams.channel = parameters.substring(60, 62);
		rawParams.encryptionMode = parameters.substring(63, 65);
		rawParams.signalStrength = parameters.substring(66, 68);
		return rawParams;
	}

	/**
	 * Channel and signal strength go through Integer.parseInt, so a non-numeric or space-padded
	 * column throws NumberFormatException instead of giving null.
	 */
	private WlanAccessPoint parseWirelessNetwork(String text) {
		WlanAccessPoint wirelessNetwork = new WlanAccessPoint();
		WirelessRawParameters params = parseWirelessParameters(text);
		if (params == null)
			return null;
		wirelessNetwork.setWlanMode(processWlanMode(params.wlanMode));
		wirelessNetwork.setSsid(processSsid(params.ssid, params.ssidLength));
		wirelessNetwork.setBssid(params.bssid);
		wirelessNetwork.setChannel(Integer.parseInt(params.channel));
		wirelessNetwork.setEncryptionModes(parseEncryptionMode(params.encryptionMode));
		wirelessNetwork.setSignalStrength(Integer.parseInt(params.signalStrength));
		return wirelessNetwork;
	}

	/**
	 * Only "00" means infrastructure; every other code is taken as ad hoc.
	 */
	private WlanMode processWlanMode(String wlanMode) {
		return wlanMode.equals("00") ? WlanMode.INFRASTRUCTURE : WlanMode.AD_HOC;
	}

	/**
	 * Cuts the padded 32-character SSID field to the length column; e.g. length 04 keeps the first
	 * four characters. A blank SSID or blank length gives null. A length above 32 throws
	 * StringIndexOutOfBoundsException.
	 */
	private String processSsid(String ssid, String ssidLength) {
		if (ssid == null || ssid.trim().length() == 0)
			return null;

		if (ssidLength == null || ssidLength.trim().length() == 0)
			return null;

		int len = Integer.parseInt(ssidLength);
		return ssid.substring(0, len);
	}

	/**
	 * Decodes a two-digit code. "00" is open and "44" is WEP. Otherwise the first digit is an
	 * encryption bit set (2 WPA2, 1 WPA) and the second an algorithm bit set (2 AES-CCMP, 1 TKIP),
	 * crossed with WPA before WPA2 and TKIP before AES. E.g. "33" gives WPA/TKIP, WPA/AES,
	 * WPA2/TKIP, WPA2/AES, and "21" gives WPA2/TKIP only. A code of the wrong length gives an
	 * empty list.
	 */
	private List<EncryptionMode> parseEncryptionMode(String encryptionMode) {
		if (encryptionMode == null || encryptionMode.length() != 2)
			return Collections.emptyList();

		List<EncryptionMode> modes = new ArrayList<EncryptionMode>();
		if (encryptionMode.equals("00")) {
			modes.add(new EncryptionMode(Encryption.OPEN, Algorithm.NONE));
			return modes;
		} else if (encryptionMode.equals("44")) {
			modes.add(new EncryptionMode(Encryption.WEP, Algorithm.WEP));
			return modes;
		}

		List<Encryption> encryptions = new ArrayList<Encryption>();
		int encryptionModeEncoded = encryptionMode.charAt(0) - '0';
		if ((encryptionModeEncoded & 0x2) == 0x2)
			encryptions.add(Encryption.WPA2);
		if ((encryptionModeEncoded & 0x1) == 0x1)
			encryptions.add(Encryption.WPA);

		List<Algorithm> algorithms = new ArrayList<Algorithm>();
		int encryptionAlgEncoded = encryptionMode.charAt(1) - '0';
		if ((encryptionAlgEncoded & 0x2) == 0x2)
			algorithms.add(Algorithm.AES_CCMP);
		if ((encryptionAlgEncoded & 0x1) == 0x1)
			algorithms.add(Algorithm.TKIP);

		if (encryptions.contains(Encryption.WPA)) {
			if (algorithms.contains(Algorithm.TKIP))
				modes.add(new EncryptionMode(Encryption.WPA, Algorithm.TKIP));
			if (algorithms.contains(Algorithm.AES_CCMP))
				modes.add(new EncryptionMode(Encryption.WPA, Algorithm.AES_CCMP));
		}
		if (encryptions.contains(Encryption.WPA2)) {
			if (algorithms.contains(Algorithm.TKIP))
				modes.add(new EncryptionMode(Encryption.WPA2, Algorithm.TKIP));
			if (algorithms.contains(Algorithm.AES_CCMP))
				modes.add(new EncryptionMode(Encryption.WPA2, Algorithm.AES_CCMP));
		}
    
		return modes;
    }

	/**
	 * The inherited searchWlanAccessPoints returns the raw scan text, which is parsed here into
	 * access points.
	 */
	@Override
	public List<WlanAccessPoint> getWirelessNetworks(LanDeviceEntity device) {
		return parseWirelessNetworks(searchWlanAccessPoints(device));
	}

	/**
	 * A change to motion_detection also re-sends alarm_video_clip with its stored value; in
	 * prepareConfigurationParameters the clip event's enable combines both flags. Equal statuses
	 * pass through. A failed first update wins over a successful clip update, a failed clip update
	 * wins over a successful first one, and two different failures become ERROR.
	 */
	@Override
	public UpdateSettingStatus updateSingleSetting(LanDeviceEntity device, String paramName, String paramValue) {
        log.debug("start updateSingleSetting(device with lanDeviceId=" + device.getLanDeviceId() + ", paramName=" + paramName + ", paramValue=" + paramValue + ")");
		UpdateSettingStatus updateSettingStatus = doUpdateSingleSetting(device, paramName, paramValue); 
		if ("motion_detection".equals(paramName)) {
			LanDeviceParamEntity videoClipParam = device.getParam("alarm_video_clip");
			if (videoClipParam == null)
				return updateSettingStatus;

			UpdateSettingStatus updateVideoClipSettingStatus = doUpdateSingleSetting(device, videoClipParam.getName(), videoClipParam.getValue());
			if (updateSettingStatus.equals(updateVideoClipSettingStatus))
				return updateSettingStatus;
			
			if (!updateSettingStatus.equals(UpdateSettingStatus.SUCCESS) 
					&& updateVideoClipSettingStatus.equals(UpdateSettingStatus.SUCCESS))
				return updateSettingStatus;
			
			if (updateSettingStatus.equals(UpdateSettingStatus.SUCCESS)
					&& !updateVideoClipSettingStatus.equals(UpdateSettingStatus.SUCCESS))
				return updateVideoClipSettingStatus;

			return UpdateSettingStatus.ERROR;
		}
			
		return updateSettingStatus;
	}
	
	/**
	 * Self-sendable settings use a dedicated request and all others the generic single-setting
	 * request. On a verified answer the database stores paramValue as both value and remote value.
	 * If the device entity lacks the param, the result is FAILED_PARAMNOTFOUND even though the
	 * camera has already been changed. Unverified answers are mapped by
	 * prepareUpdateSettingStatus.
	 */
	private UpdateSettingStatus doUpdateSingleSetting(LanDeviceEntity device, String paramName, String paramValue) {
		if (!cameraVivotekSettings.getCameraSettings().keySet().contains(paramName)) {
            log.debug("Device not supported setting with name " + paramName + ".");
			return UpdateSettingStatus.FAILED_PARAMUNSUPPORTED;
        }

        SettingParam settingParam = cameraVivotekSettings.getCameraSettings().get(paramName);
        String request = null;
        if (settingParam.isSelfSendable()) {
            log.debug("Praparing request for self sendable parameter");
            request = cameraVivotekSettings.createDedicatedSendSettingsRequest(device, settingParam, paramValue);
        } else {
            log.debug("Praparing request for non self sendable parameter");
            request = cameraVivotekSettings.createSendSingleSettingRequest(device, paramName, paramValue);
        }

        // Credentials travel inside the URL, so the logged request is masked.
        log.debug("prepared request: " + maskCredentials(request));
		HTTPClientServiceResult response = sendRequest(device.getGatewayClient().getMac(), request, HttpCommand.SendMethod.GET);

		boolean isCorrectResponse = false;
		// video_quality is accepted on any correct response without checking the echo; every other
		// setting must echo the new value.
		if (paramName.equals("video_quality")) {
			isCorrectResponse = isCorrectResponse(response);
		} else {
			isCorrectResponse = verifyChangedSetting(response, settingParam, settingParam.getCommand(), paramValue);
		}

		if (isCorrectResponse) {
            LanDeviceParamEntity processingParam = device.getParam(paramName);
            if (processingParam == null)
                return UpdateSettingStatus.FAILED_PARAMNOTFOUND;

            if (lanDeviceService.updateLanDeviceParam(device.getLanDeviceId(), paramName, paramValue, paramValue))
                return UpdateSettingStatus.SUCCESS;
            else {
                log.warn("Setting " + paramName + " has not been updated in database");
                return UpdateSettingStatus.ERROR;
            }
		}

		return prepareUpdateSettingStatus(response);
	}
	
	/**
	 * Self-sendable settings expect a bare "ok". Otherwise the body is split on spaces, and
	 * success needs a token starting with the command name whose text after = maps through
	 * settingParam.mapValue to paramValue. startsWith also lets a longer key that shares the
	 * prefix match.
	 */
	private boolean verifyChangedSetting(HTTPClientServiceResult response, SettingParam settingParam, String paramName, String paramValue) {
		if (!isCorrectResponse(response))
            return false;

				if (settingParam.isSelfSendable())
            return response.getBodyAsText().equalsIgnoreCase("ok");
				
		String[] updatedParams = response.getBodyAsText().split(" ");
		if (updatedParams == null || updatedParams.length == 0)
            return false;

		for (String updatedParam : updatedParams) {
			if (updatedParam.startsWith(paramName)) {				
				String updatedValue = updatedParam.substring(updatedParam.indexOf("=") + 1).trim();
				if (settingParam.mapValue(updatedValue).equals(paramValue))
					return true;
			}			
		}
		
		return false;
    }

	/**
	 * NOACCESS and NOANSWER keep their meaning. Every other result, including OK with a body that
	 * failed verification, becomes ERROR.
	 */
	private UpdateSettingStatus prepareUpdateSettingStatus(HTTPClientServiceResult response) {
		switch(response.getResult()) {
        case NOACCESS:
            return UpdateSettingStatus.FAILED_NOACCESS;
        case NOANSWER:
            return UpdateSettingStatus.FAILED_NOANSEWER;
        default:
            return UpdateSettingStatus.ERROR;
        }
	}
	
	/**
	 * Null when the gateway gives no response. Otherwise the button counts as supported unless the
	 * HTTP status is 404, and a missing status also counts as supported.
	 */
	private Boolean isPrivacyButtonSupport(LanDeviceEntity device) {
		HTTPClientServiceResult response = sendCommand(device, PRIVACY_CMD, HttpCommand.SendMethod.GET);

		if (response == null)
            return null;

        return (response.getStatusCode() == null) || !response.getStatusCode().equals(404);
    }

	/**
	 * Sends enable=1 or enable=0; the caller checks for the "ok" body.
	 */
	private HTTPClientServiceResult configurePrivacyButton(LanDeviceEntity device, boolean enable) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("enable", enable ? "1" : "0");
		return sendCommand(device, PRIVACY_CMD, params, HttpCommand.SendMethod.GET);
	}

	/**
	 * Copies the camera's live wifi setup from capabilities into the wifi_* params as both value
	 * and remote value. SSID, mode, channel, encryption and algorithm must all be readable, and
	 * for WEP also the auth type, key length, key format and selected key; any gap returns false.
	 * SSID "default" with open encryption is read as wifi off and clears every field.
	 */
	private boolean restoreWifiSettings(LanDeviceEntity device,
			Map<String, String> deviceCapabilities) {
		String ssid = getWirelessSSID(deviceCapabilities);
		if (ssid == null) {
			log.warn("Not found ssid for device with mac=" + device.getMac() + ".");
			return false;
		}

		WlanAccessPoint.WlanMode wlanMode = getWlanMode(deviceCapabilities);
		if (wlanMode == null) {
			log.warn("Not found wlan mode for device with mac=" + device.getMac() + ".");
			return false;
		}

		Integer wifiChannel = getWirelessChannel(deviceCapabilities);
		if (wifiChannel == null) {
			log.warn("Not found channel for device with mac=" + device.getMac() + ".");
			return false;
		}

		EncryptionMode encryptionMode = getEncryptionMode(deviceCapabilities);
		if (encryptionMode == null || encryptionMode.getEncryption() == null) {
			log.warn("Not found encryption for device with mac=" + device.getMac() + ".");
            return false;
        }

		// getEncryptionMode always gives OPEN and WEP an algorithm (NONE and WEP). Only WPA or
		// WPA2 can fail the check below, when wireless_algorithm is missing or is neither AES nor
		// TKIP.
		String encryptionText = encryptionMode.getEncryption().toString();
		if (encryptionMode.getAlgorithm() == null) {
			log.warn("Not found algorithm for device with mac=" + device.getMac() + ".");
			return false;
		}

        String algorithmText = encryptionMode.getAlgorithm().name();

        if (ssid.equals("default") && encryptionMode.getEncryption() == Encryption.OPEN) {
			device.setParam("wifi_enabled", "OFF", "OFF");
			device.setParam("wifi_ssid", "", "");
			device.setParam("wifi_wlan_mode", "", "");
			device.setParam("wifi_bssid", "", "");
			device.setParam("wifi_channel", "", "");
			device.setParam("wifi_encryption", "", "");
			device.setParam("wifi_alghoritm", "", "");
			device.setParam("wifi_wep_auth_mode", "", "");
			device.setParam("wifi_wep_key_length", "", "");
			device.setParam("wifi_wep_key_format", "", "");
			device.setParam("wifi_wep_key1", "", "");
			device.setParam("wifi_wep_key2", "", "");
			device.setParam("wifi_wep_key3", "", "");
			device.setParam("wifi_wep_key4", "", "");
			device.setParam("wifi_wep_default_key", "", "");
			device.setParam("wifi_pre_shared_key", "", "");

			return true;
		}

		device.setParam("wifi_enabled", "ON", "ON");
		device.setParam("wifi_ssid", ssid, ssid); 
		device.setParam("wifi_wlan_mode", wlanMode.name(), wlanMode.name());
		// Capabilities never supply a BSSID, so it is always stored empty.
		device.setParam("wifi_bssid", "", "");
		device.setParam("wifi_channel", wifiChannel.toString(),	wifiChannel.toString());
		device.setParam("wifi_encryption", encryptionText, encryptionText);
		device.setParam("wifi_alghoritm", algorithmText, algorithmText);

		// Fields unused by the active encryption are blanked, so values from an earlier WEP or WPA
		// setup do not remain in the params.
		if (encryptionMode.getEncryption() == Encryption.OPEN) {
			device.setParam("wifi_wep_auth_mode", "", "");
			device.setParam("wifi_wep_key_length", "", "");
			device.setParam("wifi_wep_key_format", "", "");
			device.setParam("wifi_wep_key1", "", "");
			device.setParam("wifi_wep_key2", "", "");
			device.setParam("wifi_wep_key3", "", "");
			device.setParam("wifi_wep_key4", "", "");
			device.setParam("wifi_wep_default_key", "", "");
			device.setParam("wifi_pre_shared_key", "", "");
		} else if(encryptionMode.getEncryption() == Encryption.WEP) {
			WepAuthenticationType authType = extractWepAuthenticationType(deviceCapabilities);
			if (authType == null) {
				log.warn("Not found wep autentication type for device with mac=" + device.getMac() + ".");
                return false;
            }
            
			device.setParam("wifi_wep_auth_mode", authType.name(), authType.name());

			WepKeyLength wepKeyLength = extractWepKeyLength(deviceCapabilities);
			if (wepKeyLength == null) {
				log.warn("Not found wep key length for device with mac=" + device.getMac() + ".");
                return false;
            }
            
			device.setParam("wifi_wep_key_length", wepKeyLength.name(), wepKeyLength.name());

			WepKeyFormat wepKeyFormat = extractWepKeyFormat(deviceCapabilities);
			if (wepKeyFormat == null) {
				log.warn("Not found wep key format for device with mac=" + device.getMac() + ".");
                return false;
            }
            
			device.setParam("wifi_wep_key_format", wepKeyFormat.name(), wepKeyFormat.name());

            // The WEP keys are stored after CameraVivotekSettings.unescape.
            String key1 = CameraVivotekSettings.unescape(deviceCapabilities.get("wireless_key1"));
			device.setParam("wifi_wep_key1", key1, key1);

            String key2 = CameraVivotekSettings.unescape(deviceCapabilities.get("wireless_key2"));
			device.setParam("wifi_wep_key2", key2, key2);

            String key3 = CameraVivotekSettings.unescape(deviceCapabilities.get("wireless_key3"));
			device.setParam("wifi_wep_key3", key3, key3);

            String key4 = CameraVivotekSettings.unescape(deviceCapabilities.get("wireless_key4"));
			device.setParam("wifi_wep_key4", key4, key4);

			String defaultKey = deviceCapabilities.get("wireless_keyselect");
			if (defaultKey == null) {
				log.warn("Not found default wep key for device with mac=" + device.getMac() + ".");
                return false;
            }
            
			device.setParam("wifi_wep_default_key", defaultKey, defaultKey);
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

            // WPA and WPA2 keep only the unescaped pre-shared key.
            String password = CameraVivotekSettings.unescape(deviceCapabilities.get("wireless_presharedkey"));
			device.setParam("wifi_pre_shared_key", password, password);
		}

		return true;
	}

	/**
	 * Infra and Adhoc are the only accepted spellings, the same ones
	 * prepareConfigurationParameters writes; anything else gives null.
	 */
	private WlanMode getWlanMode(Map<String, String> deviceCapabilities) {
		String wlanMode = deviceCapabilities.get("wireless_wlmode");
		if (wlanMode == null || wlanMode.trim().length() == 0)
            return null;

		if (wlanMode.equals("Infra"))
			return WlanMode.INFRASTRUCTURE;

		if (wlanMode.equals("Adhoc"))
            return WlanMode.AD_HOC;

  		return null;
	}

	private String getWirelessSSID(Map<String, String> deviceCapabilities) {
		return deviceCapabilities.get("wireless_ssid");
	}

    /**
     * A blank channel gives null; non-numeric text throws NumberFormatException.
     */
    private Integer getWirelessChannel(Map<String, String> deviceCapabilities) {
        String channel = deviceCapabilities.get("wireless_channel");
        if (channel == null || channel.trim().length() == 0)
            return null;

        return Integer.parseInt(channel);
    }
    
    /**
     * OPEN and WEP get fixed algorithms. WPA and WPA2 read wireless_algorithm, which can give a
     * null algorithm that restoreWifiSettings then rejects.
     */
    private EncryptionMode getEncryptionMode(Map<String, String> deviceCapabilities) {
    	Encryption encryption = getEncryption(deviceCapabilities);
    	if (encryption == null)
    		return null;
    	
    	if (encryption == Encryption.OPEN)
    		return new EncryptionMode(encryption, Algorithm.NONE);

    	if (encryption == Encryption.WEP)
    		return new EncryptionMode(encryption, Algorithm.WEP);
    	
		return new EncryptionMode(encryption, getAlgorithm(deviceCapabilities));
    }
    
    /**
     * "0" to "3" map to OPEN, WEP, WPA and WPA2; any other value gives null.
     */
    private Encryption getEncryption(Map<String, String> deviceCapabilities) {
    	String encryption = deviceCapabilities.get("wireless_encrypt");
    	if (encryption == null)
    		return null;
    	
    	if (encryption.equals("0"))
    		return Encryption.OPEN;
    	else if (encryption.equals("1"))
    		return Encryption.WEP;
    	else if (encryption.equals("2"))
    		return Encryption.WPA;
    	else if (encryption.equals("3"))
    		return Encryption.WPA2;
    	else
    		return null;
    }
    
    private Algorithm getAlgorithm(Map<String, String> deviceCapabilities) {
        String algorithm = deviceCapabilities.get("wireless_algorithm");
        if (algorithm == null)
            return null;

        if (algorithm.equals("AES"))
            return Algorithm.AES_CCMP;
        else if (algorithm.equals("TKIP"))
            return Algorithm.TKIP;
        else
            return null;
    }

    /**
     * Only an exact OPEN or SHARED is accepted. Anything else, null included, is logged and gives
     * null.
     */
    private WepAuthenticationType extractWepAuthenticationType(Map<String, String> deviceCapabilities) {
        String authmode = deviceCapabilities.get("wireless_authmode");
        if ("OPEN".equals(authmode))
            return WepAuthenticationType.OPEN;
        if ("SHARED".equals(authmode))
            return WepAuthenticationType.SHARED;

        log.warn("Unexpected wep authentication type: '" + authmode + "'.");
        return null;
    }

    /**
     * Only "64" and "128" are accepted; anything else is logged and gives null.
     */
    private WepKeyLength extractWepKeyLength(Map<String, String> deviceCapabilities) {
        String wepKeyLength = deviceCapabilities.get("wireless_keylength");
        if ("64".equals(wepKeyLength))
            return WepKeyLength.LENGTH_64_BITS;
        if ("128".equals(wepKeyLength))
            return WepKeyLength.LENGTH_128_BITS;

        log.warn("Unexpected wep key length value: '" + wepKeyLength + "'.");
        return null;
    }

    /**
     * Only HEX and ASCII are accepted; anything else is logged and gives null.
     */
    private WepKeyFormat extractWepKeyFormat(Map<String, String> deviceCapabilities) {
        String keyFormat = deviceCapabilities.get("wireless_keyformat");
        if ("HEX".equals(keyFormat))
            return WepKeyFormat.HEX;
        if ("ASCII".equals(keyFormat))
            return WepKeyFormat.ASCII;

        log.warn("Unexpected wep key format value: '" + keyFormat + "'.");
        return null;
    }

	/**
	 * Same serial-number query as checkStatus.
	 */
	@Override
    public String getConnCheckUrl() {
	    return "/cgi-bin/admin/getparam.cgi?system_info_serialnumber";
    }

    /**
     * Local checks run first. video_quality must exist, one model needs its orientation params,
     * and with RTSP plus gateway MPEG4 support the encoding must be MPEG4 with rtsp_port set.
     * MPEG4 without that RTSP path is INCORRECT. Otherwise has_mute_audio must match the encoding,
     * the full configuration is downloaded, the viewer account is located, and the params rebuilt
     * with its index must all appear unchanged.
     */
    @Override
	public CheckConfigurationStatus checkConfiguration(LanDeviceEntity device) {
		if (device.getParam("video_quality") == null) {
			log.debug("Video quality param missing.");
            return CheckConfigurationStatus.INCORRECT;
        }
		
		if ("PT8133".equals(device.getModel())) {
			if (!device.hasParam("has_video_orientation")) {
				log.debug("Video orientation param missing.");
				return CheckConfigurationStatus.INCORRECT;
			}
		}
		
		if (isRtspStreaming() && hasGatewayClientWithMPEG4Support(device))
			if (!device.getVideoEncoding().equals("MPEG4") || !device.hasParam("rtsp_port")) {
				log.debug("RTSP port param missing.");
                return CheckConfigurationStatus.INCORRECT;
            }

		if ((isRtspStreaming() && hasGatewayClientWithMPEG4Support(device)) || !device.getVideoEncoding().equals("MPEG4")) {
			if (device.getVideoEncoding().equals("MJPEG") && "ON".equals(device.getParamValue("has_mute_audio"))) {
				log.debug("mute audio enabled for MJPEG - need to reconfigure to disable it");
				return CheckConfigurationStatus.INCORRECT;
			}

			if ((device.getVideoEncoding().equals("MPEG4") || device.getVideoEncoding().equals("H264"))
					&& "OFF".equals(device.getParamValue("has_mute_audio"))) {
				log.debug("mute audio disabled for " + device.getVideoEncoding() + " - need to reconfigure to enable it");
				return CheckConfigurationStatus.INCORRECT;
			}
			
			HTTPClientServiceResult response = sendCommand(device,
					DOWNLOAD_CONFIGURATION_CMD, HttpCommand.SendMethod.GET);
			// Transport failures map to check statuses; any other failure becomes ERROR.
			if (!isCorrectResponse(response)) {
                if (response.getResult() == Result.NOACCESS)
                    return CheckConfigurationStatus.FAILED_NOACCESS;
                else if (response.getResult() == Result.NOANSWER)
                    return CheckConfigurationStatus.FAILED_NOANSWER;
                else
                    return CheckConfigurationStatus.ERROR;
            }

			// parseResponse unescapes values, so the download is compared in the same form as the
			// expected values.
			Map<String, String> settings = parseResponse(response.getBodyAsText());
			String viewerUsername = device.getParamValue("viewer_user");
			// This local variable shadows the userIndex field, so the check leaves the field
			// untouched.
			int userIndex = extractUserIndex(settings, viewerUsername);
            if (userIndex == -1) {
                log.debug("Not found viewer user on device with lanDeviceId="	+ device.getLanDeviceId() + ".");
                return CheckConfigurationStatus.INCORRECT;
            }

			// configureWifi is true, so wireless_* keys are compared as well. The password flag is
			// false, so the account password entry is not expected in the download.
			Map<String, String> expectedSettings = prepareConfigurationParameters(device, userIndex, true, false, settings);

			return verifySettings(settings, expectedSettings) ? CheckConfigurationStatus.CORRECT : CheckConfigurationStatus.INCORRECT;
		} else {
		    log.debug("old GDClient configured with MPEG4");
            return CheckConfigurationStatus.INCORRECT;
        }
	}

	private boolean isWifiEnabled(LanDeviceEntity device) {
		return "ON".equals(device.getParamValue("wifi_enabled"));
	}

	/**
	 * The check runs one way only. Each expected key must exist with an equal value, extra
	 * downloaded keys are ignored, and the first mismatch ends the loop.
	 */
	@Override
	protected boolean verifySettings(Map<String, String> actualSettings, Map<String, String> expectedSettings) {
		for (Entry<String, String> expectedSetting : expectedSettings.entrySet()) {
			if (!verifySetting(actualSettings, expectedSetting.getKey(), expectedSetting.getValue())) {
				log.debug("Unexpected camera setting '" + expectedSetting.getKey() + "'. Expected value is '" + expectedSetting.getValue() + "' but was '" + actualSettings.get(expectedSetting.getKey()) + "'");
                return false;
			}
		}

		return true;
	}

	private boolean verifySetting(Map<String, String> settings, String settingName, String expectedSettingValue) {
		String settingValue = settings.get(settingName);
		return settingValue != null && settingValue.equals(expectedSettingValue);
	}

	/**
	 * Downloads fresh capabilities and stores them under the gateway MAC before calling the
	 * inherited init with the reconfiguration flag set. A failed download returns ERROR without
	 * calling init.
	 */
	@Override
	public ConfigurationStatus reconfigure(LanDeviceEntity device) {
        log.debug("start reconfigure(device wit lanDeviceId=" + device.getLanDeviceId() + ".");
		HTTPClientServiceResult response = sendCommand(device, DOWNLOAD_CAPABILITIES_CMD, HttpCommand.SendMethod.GET);
		if (!isCorrectResponse(response)) {
			log.warn("Failed to download capabilities for device with lanDeviceId=" + device.getLanDeviceId() + ": "
					+ response.getResult() + ".");
			return ConfigurationStatus.ERROR;
		}
		
		Map<String, String> deviceCapabilities = parseResponse(response.getBodyAsText());
		storeDeviceCapabilities(device.getGatewayClient().getMac(), deviceCapabilities);
		return init(device, device.getPass(), true);
	}

    /**
     * Reads only the system group. The result is null when the download fails or the firmware key
     * is absent.
     */
    @Override
    public String getVersion(LanDeviceEntity device) {
        log.debug("start getVersion(device with lanDeviceId=" + device.getLanDeviceId() + ")");
        HTTPClientServiceResult response = sendCommand(device, "/cgi-bin/admin/getparam.cgi?system", HttpCommand.SendMethod.GET);
        if (!isCorrectResponse(response)) {
            log.warn("Failed to download firmware version for device with lanDeviceId=" + device.getLanDeviceId()	+ ": " + response.getResult());
            return null;
        }

        return parseResponse(response.getBodyAsText()).get("system_info_firmwareversion");
    }

    /**
     * Older upload path. The firmware file is wrapped by hand into a multipart body with a fixed
     * boundary and posted through the gateway with a timeout of 900. Success needs every upgrade
     * marker in the reply, and an IO error while reading the file gives false.
     */
    public boolean upgradeFirmwareOld(LanDeviceEntity device) {
        log.debug("start upgradeFirmwareOld(landDevice with lanDeviceId=" + device.getLanDeviceId() + ".");
		try {
            Map<String, String> additionalRequestHeaders = new HashMap<String, String>();
			String boundry = "--boundry1234";
			additionalRequestHeaders.put("Content-Type", "multipart/form-data; boundary=" + boundry);

			byte[] body = encodeMuptipart(device, boundry);
			if (body == null) {
				log.warn("Failed to create firmware upgrade body.");
				return false;
            }
			
			return isFirmwareUpgrated(sendCommand(device, UPGRADE_FIRMWARE_CMD, additionalRequestHeaders, body, 900));
        } catch (IOException e) {
            log.warn("Failed to upgrade firmware for device with lanDeviceId=" + device.getLanDeviceId() + ":" + e.getMessage());
            if (log.isDebugEnabled())
                e.printStackTrace();
            return false;
        }
    }

    /**
     * Direct upload with Apache HttpClient, using the cookie and Authorization headers from
     * inherited helpers and the file as part fimage. If the first read of the reply lacks the
     * closing marker, it reads again up to five times, one second apart, appending to the buffer.
     * Success needs all five markers. Any exception gives false, and the connection manager is
     * always shut down.
     */
    @Override
    public boolean upgradeFirmware(LanDeviceEntity device) {
        log.debug("start upgradeFirmware(device with lanDeviceId=" + device.getLanDeviceId() + ")");
        HttpResponse response;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

            HttpPost httppost = new HttpPost(getUpgradeFirmwareUrl(UPGRADE_FIRMWARE_CMD));
            httppost.addHeader("Cookie", getUpgradeFirmwareCookie(device));
            httppost.addHeader("Authorization", getAuthorizationHeader(device));

            // The path joins the firmwares directory and the model's firmware file name. An
            // unreadable file stops the upgrade before any request is sent.
            File firmware = systemSupport.getFile(firmwares + "/" + device.getDeviceDesc().getFirmwareFile());
            if (!isFileReadable(firmware)) {
                log.warn("Can not read firmware file for device with lanDeviceId="	+ device.getLanDeviceId() + ".");
                return false;
            }

            MultipartEntity multipart = new MultipartEntity();
            FileBody fileBody = new FileBody(firmware, "application/octet-stream");
            multipart.addPart("fimage", fileBody);

            httppost.setEntity(multipart);

            response = httpclient.execute(httppost);

            if (response.getEntity() == null) {
                log.warn("Missing entity in upgrade firmware response for device with lanDeviceId=" + device.getLanDeviceId() + ".");
                return false;
            }

            StringBuilder responseBuffer = new StringBuilder();
            responseBuffer.append(EntityUtils.toString(response.getEntity()));

            log.debug("Upgrade firmware response for device with lanDeviceId=" + device.getLanDeviceId() + ": " + responseBuffer.toString());
            if (!isCompleteFirmwareUpgradeResponse(responseBuffer.toString())) {
                int tryCount = 0;
                while(tryCount < 5) {
                    tryCount++;
                    log.debug("Waiting for full response. Try " + tryCount);
                    Thread.sleep(1000L);
                    responseBuffer.append(EntityUtils.toString(response.getEntity()));
                    if (isCompleteFirmwareUpgradeResponse(responseBuffer.toString()))
                        break;
                }
            }

                log.debug("Full upgrade firmware response for device with lanDeviceId=" + device.getLanDeviceId() + ": " + responseBuffer.toString());

            return isFirmwareUpgraded(responseBuffer.toString());
        } catch (Exception e) {
            log.warn("Failed to upgrade firmware for device with lanDeviceId=" + device.getLanDeviceId() 
              + ": " + e.getMessage() + ".");
    		if (log.isDebugEnabled())
    			e.printStackTrace();
    		return false;
    	} finally {
            httpclient.getConnectionManager().shutdown();
    	}
    }

    /**
     * Overload for raw bodies: builds the credentialed base URL for the device and passes the
     * headers, body and timeout through the gateway.
     */
    private HTTPClientServiceResult sendCommand(LanDeviceEntity device, String cmd, Map<String, String> additionalRequestHeaders, byte[] body, int timeout) {
		String request = createBaseRequest(device.getIpAddress(), device.getPort(), device.getUsername(), device.getPass(), cmd);
		return sendRequest(device.getGatewayClient().getMac(), request, additionalRequestHeaders, body, timeout);
	}

	/**
	 * Builds a part named fimage carrying the file's base name. The result is null when the
	 * firmware file cannot be read.
	 */
	private byte[] encodeMuptipart(LanDeviceEntity device, String boundry) throws IOException {
		BodyPart firmwareBody = new BodyPart();
		firmwareBody.setContentType("application/octet-stream");
		firmwareBody.setContentDisposition("form-data", "fimage", extractFirmwareFilename(device));

		byte[] firmware = systemSupport.readFile(firmwares + "/" + device.getDeviceDesc().getFirmwareFile());
		if (firmware == null)
			return null;

		firmwareBody.setBody(firmware);
		Multipart multipart = new Multipart(boundry);
		multipart.addPart(firmwareBody);
		return multipart.getBytes();
	}

	/**
	 * Returns the base name after the last slash; e.g. a/b/fw.pkg gives fw.pkg. The result is null
	 * when no firmware file is set.
	 */
	private String extractFirmwareFilename(LanDeviceEntity device) {
	    String filename = device.getDeviceDesc().getFirmwareFile();
		if (filename == null)			
			return null;
		
		int lastSlashPos = filename.lastIndexOf("/");		
		return (lastSlashPos == -1) ? filename : filename.substring(lastSlashPos + 1);
	}
	
	/**
	 * All five markers must appear in the body; an absent response or an empty body fails early.
	 * isFirmwareUpgraded makes the same test on plain text.
	 */
	private boolean isFirmwareUpgrated(HTTPClientServiceResult response) {
		if (response == null) {
			log.debug("Firmware upgrade response is empty.");
			return false;
		}

		if (response.getBodyAsText().isEmpty()) {
			log.debug("Firmware upgrade message is empty.");
			return false;
		}
		
		String[] keyElements = new String[] { "Update system image success",
				"Write new image complete", "Update armboot env success",
				"Reboot system now !!", "This connection will close" };

		String bodyText = response.getBodyAsText();
		for (String keyElement : keyElements) {
			if (!bodyText.contains(keyElement)) {
				log.debug("Firmware upgrade message does not key element '"	+ keyElement + "'.");
				return false;
			}
		}

		return true;		
	}

	/**
	 * Runs a command on the gateway: the script when the gateway version is at least the inherited
	 * minimum, otherwise iwpriv directly. A null result gives null and a null or blank output
	 * gives -1. Otherwise the RSSI-A value is mapped to a percentage.
	 */
	@Override
	public Integer checkRSSI(LanDeviceEntity device) {
		ExecCmdService execCmdService = serviceFactory.getExecCmdService();

		CommandResult cmdResult = null;
		if (Utils.isAtMinimalVersion(device.getGatewayClient().getVersion(), getUsesScriptsDirectoryMinimalVersion())) {
			cmdResult = execCmdService.executeCommand(device.getGatewayClient().getMac(), "scanwlan-rssi.sh");
		} else {
			cmdResult = execCmdService.executeCommand(device.getGatewayClient().getMac(), "iwpriv wlan0 stat");
		}
        

		if (cmdResult == null)
            return null;

        if (cmdResult.getOutput() == null) {
            log.info("checkRSSI timeout: device mac: " + device.getMac() + " gd sn: " + device.getGatewayClient().getSerialNumber());
            return -1;
        }

        if (cmdResult.getOutput().trim().equals(""))
            return -1;

        String rssi = extractRssi(cmdResult.getOutput());
        return mapRssi(rssi);
    }

	/**
	 * Takes the first line starting with RSSI-A and skips the equals sign plus one more character;
	 * e.g. "RSSI-A = -60" gives -60. A matching line without = gives null.
	 */
	private String extractRssi(String text) {
		if (text == null || text.isEmpty())
            return null;

        String[] rows = text.split("\n");
        for (String row : rows) {
            if (row.startsWith("RSSI-A")) {
                int equalSignPos = row.indexOf("=");
				if (equalSignPos == -1)
                    return null;

                return row.substring(equalSignPos + 2).trim();
            }
        }

        return null;
    }

    /**
     * Clamps to 100 above -25 and to 10 below -78, and otherwise looks the value up, e.g. -60
     * gives 61. The table has an entry for every integer from -25 to -78, so in-range values never
     * give null. Non-numeric text throws NumberFormatException.
     */
    private Integer mapRssi(String rawRssiText) {
		if (rawRssiText == null || rawRssiText.trim().isEmpty())
            return null;

        Integer rawRssi = Integer.parseInt(rawRssiText);
        if (rawRssi > -25)
            return 100;
        else if(rawRssi < -78)
            return 10;

        return rssiConversion.get(rawRssi);
    }

    // Raw RSSI value to signal strength percentage
    private static Map<Integer, Integer> rssiConversion = new HashMap<Integer, Integer>() {
        private static final long serialVersionUID = -4354943354701061361L;

        {
            put(-25, 100);
            put(-26, 97);
            put(-27, 96);
            put(-28, 95);
            put(-29, 94);
            put(-30, 93);
            put(-31, 92);
            put(-32, 91);
            put(-33, 90);
            put(-34, 89);
            put(-35, 88);
            put(-36, 86);
            put(-37, 85);
            put(-38, 84);
            put(-39, 82);
            put(-40, 81);
            put(-41, 80);
            put(-42, 79);
            put(-43, 77);
            put(-44, 75);
            put(-45, 74);
            put(-46, 73);
            put(-47, 71);
            put(-48, 71);
            put(-49, 70);
            put(-50, 70);
            put(-51, 70);
            put(-52, 70);
            put(-53, 68);
            put(-54, 68);
            put(-55, 67);
            put(-56, 67);
            put(-57, 64);
            put(-58, 63);
            put(-59, 62);
            put(-60, 61);
            put(-61, 60);
            put(-62, 59);
            put(-63, 58);
            put(-64, 57);
            put(-65, 54);
            put(-66, 53);
            put(-67, 53);
            put(-68, 52);
            put(-69, 52);
            put(-70, 50);
            put(-71, 49);
            put(-72, 48);
            put(-73, 48);
            put(-74, 47);
            put(-75, 46);
            put(-76, 45);
            put(-77, 44);
            put(-78, 43);

        }
    };

    /**
     * Maps CIF-style format names to pixel sizes for cameras that list resolutions by name.
     * getResolution uses it to turn names into sizes, and mapResolution to turn sizes back into
     * names.
     */
    private static Map<String, String> videoFormat = new HashMap<String, String>() {
        private static final long serialVersionUID = -7098552201263546439L;

        {
            put("SQCIF", "128x96");
            put("QCIF", "176x144");
            put("SCIF", "256x192");
            put("CIF", "352x288");
            put("4CIF", "704x576");
            put("16CIF", "1408x1152");
            put("DCIF", "528x384");
        }
    };
    
    /**
     * Null when capabilities are null; otherwise it works on capability_videoin_resolution.
     */
    String getResolution(Map<String, String> capabilities, String desiredResolution) {
        if (capabilities == null)
            return null;

        return getResolution(capabilities.get("capability_videoin_resolution"),
                desiredResolution);
    }

	/**
	 * A desired size found anywhere in the list text is returned as is. Otherwise the
	 * comma-separated entries are scanned, translated through videoFormat when any name contains
	 * CIF, and the one with the nearest width is kept, heights ignored and ties going to the later
	 * entry. E.g. QCIF,CIF,4CIF with 640x480 becomes 176x144, 352x288 and 704x576, and 704x576
	 * wins.
	 */
	String getResolution(String supportedResolutions, String desiredResolution) {
        if (supportedResolutions == null || supportedResolutions.trim().isEmpty())
            return null;

        if (supportedResolutions.contains(desiredResolution))
			return desiredResolution;

        String[] resolutions = supportedResolutions.split(",");
        if (resolutions == null || resolutions.length == 0)
            return null;

        Map<String, String> supportedFormats = new HashMap<String, String>();
        if (supportedResolutions.toUpperCase().contains("CIF")) {
            for (int i = 0; i < resolutions.length; i++) {
                String format = resolutions[i].trim();

                resolutions[i] = videoFormat.get(resolutions[i].toUpperCase().trim());
                supportedFormats.put(resolutions[i], format);
            }
        }

		Resolution chosenResolution = null;
		for (String resolution : resolutions) {
			if (chosenResolution == null)
				chosenResolution = new Resolution(resolution);
			else
				chosenResolution = getClosestResolution(new Resolution(desiredResolution), chosenResolution, new Resolution(resolution));
		}

		return chosenResolution.getWidth() + "x" + chosenResolution.getHeight();
	}

	/**
	 * Reverses the CIF translation so the camera receives the name it listed; e.g. with QCIF,CIF
	 * listed, 352x288 becomes CIF. Without CIF names the size passes through unchanged. The
	 * capability key must be present, because its value is dereferenced.
	 */
	private String mapResolution(Map<String, String> capabilities, String resolution) {
    	String supportedResolutions = capabilities.get("capability_videoin_resolution");

        if (supportedResolutions.toUpperCase().contains("CIF")) {
            Map<String, String> supportedFormats = new HashMap<String, String>();
            String[] resolutions = supportedResolutions.split(",");
            for (int i = 0; i < resolutions.length; i++) {
                String format = resolutions[i].trim();

                resolutions[i] = videoFormat.get(resolutions[i].toUpperCase().trim());
                supportedFormats.put(resolutions[i], format);
            }
            return supportedFormats.get(resolution);
        }

		return resolution;
	}

	/**
	 * Compares widths only. resolution1 is kept only when strictly closer, so ties go to
	 * resolution2.
	 */
	private Resolution getClosestResolution(Resolution desiredResolution, Resolution resolution1, Resolution resolution2) {
		return (Math.abs(resolution1.getWidth() - desiredResolution.getWidth()) <
			Math.abs(resolution2.getWidth() - desiredResolution.getWidth())) ? resolution1 : resolution2;
	}
    
    private boolean isSystemLedOffSupported(Map<String, String> capabilities) {
    	return capabilities.containsKey("system_ledoff");
    }
    
    /**
     * Audio mute is offered only for the H264 and MPEG4 encodings.
     */
    private boolean isMuteAudioSupported(LanDeviceEntity device) {
    	return device.getVideoEncoding().equals("H264") || device.getVideoEncoding().equals("MPEG4");
    }
    
    /**
     * Source of motion events: a PIR sensor or motion-window detection.
     */
    public enum MotionDetectionType {
        PIR,
        MD
    }
    
    /**
     * PIR wins when both are present. Null means no motion support, and configure then skips all
     * event setup.
     */
    private MotionDetectionType getMotionDetectionType(Map<String, String> capabilities) {
    	if (isPirSupported(capabilities))
    		return MotionDetectionType.PIR;
    	else if(isMotionDetectionSupported(capabilities))
    		return MotionDetectionType.MD;
    	else
    		return null;
    }
    
    /**
     * Checks only the closing marker; the result decides whether the firmware upload loop keeps
     * reading.
     */
    private boolean isCompleteFirmwareUpgradeResponse(String response) throws ParseException, IOException {
        if (response == null) {
    		log.debug("Empty http response.");
    		return false;
    	}

        return response.contains("This connection will close");
    }

    /**
     * All five markers must be present in the collected text.
     */
    private boolean isFirmwareUpgraded(String text) {
        if (text == null || text.isEmpty()) {
            log.debug("Firmware upgrade response is empty.");
            return false;
        }

        String[] keyElements = new String[] { "Update system image success",
                "Write new image complete", "Update armboot env success",
                "Reboot system now !!", "This connection will close" };

        for (String keyElement : keyElements) {
            if (!text.contains(keyElement)) {
                log.debug("Firmware upgrade message does not contain key element '"
                        + keyElement + "'.");
                return false;
            }
        }

        return true;
    }

    /**
     * Fetches the setup media page, finds the clip duration input and cuts the text up to the next
     * </dd>. It returns the text between the first ~ and the next ] in that slice; e.g. a slice
     * containing [4~20] gives 20. A failed request or any missing marker gives null.
     */
    private String getMaxVideoClipDuration(LanDeviceEntity device) {
		String url = cameraBaseUrl(device) + "/setup/media.html";
		HTTPClientServiceResult response = sendRequest(device.getGatewayClient().getMac(), url, HttpCommand.SendMethod.GET);
		if (response == null || response.getResult() != Result.OK || response.getBodyAsText() == null)
            return null;

        String text = response.getBodyAsText();
		int startPos = text.indexOf("<input name=\"media_index_videoclip_maxduration\"");
		if (startPos == -1)
            return null;
				
		int endPos = text.indexOf("</dd>", startPos);
		if (endPos == -1)
            return null;
				
		text = text.substring(startPos, endPos);
		int tildePos = text.indexOf("~");
				
		if (tildePos == -1)
            return null;
				
		int closeBracketPos = text.indexOf("]", tildePos + 1);
		if (closeBracketPos == -1)
            return null;

		return text.substring(tildePos + 1, closeBracketPos);
	}
    
    /**
     * Reads the flag that configure sets before the params are built; a missing flag counts as
     * off.
     */
    private boolean supportVideoClipRecording(LanDeviceEntity device) {
    	String hasVideoclipRecording = device.getParamValue("has_videoclip_recording");
		return (hasVideoclipRecording != null && hasVideoclipRecording.equals("ON"));
    }    
	
	/**
	 * Motion-window support is detected by the presence of motion_c0_enable.
	 */
	private boolean isMotionDetectionSupported(Map<String, String> capabilities) {
		return capabilities.containsKey("motion_c0_enable");
	}

	/**
	 * Static lookup into the videoQualities table for callers without an instance.
	 */
	public static VideoQuality getVideoQuality(String value) {
		return getVideoQuality(value, videoQualities);
	}

	/**
	 * Starts from the inherited device data and replaces IP and port with those found by a
	 * discovery run on the gateway, matching the MAC case-insensitively. When no camera matches,
	 * the inherited values remain.
	 */
	@Override
	public LanDevice getLanDevice(GatewayDevice gatewayDevice, String lanDeviceMac) {
		LanDevice lanDevice = super.getLanDevice(gatewayDevice, lanDeviceMac);
		VivotekCameraDiscoveryService cameraDiscovery = serviceFactory.getVivotekCameraDiscoveryService();
		List<DiscoveredLanDevice> devices = cameraDiscovery.discover(gatewayDevice.getMac());
		for (DiscoveredLanDevice device : devices) {
			if (device.getMac().equalsIgnoreCase(lanDeviceMac)) {
				log.debug("Found Vivotek camera " + device.getIpAddress() + ":" + device.getPort());
				lanDevice.setIpAddress(device.getIpAddress());
				lanDevice.setPort(device.getPort());
				break;
			}
		}
		return lanDevice;
	}

	/**
	 * Same discovery match, returning only the IP address, or null when the camera is not found.
	 */
	@Override
	public String getIpAddress(String gatewayClientMac, String lanDeviceMac) {
		VivotekCameraDiscoveryService cameraDiscovery = serviceFactory.getVivotekCameraDiscoveryService();
		List<DiscoveredLanDevice> devices = cameraDiscovery.discover(gatewayClientMac);
		for (DiscoveredLanDevice device : devices) {
			if (device.getMac().equalsIgnoreCase(lanDeviceMac)) {
				log.debug("Found Vivotek camera " + device.getIpAddress() + ":" + device.getPort());
				return device.getIpAddress();
			}
		}
		return null;
	}

	@Override
	public CameraDiscoveryService getCameraDiscoveryService() {
		return serviceFactory.getVivotekCameraDiscoveryService();
	}

	/**
	 * POST-style responses are judged exactly like ordinary ones.
	 */
	@Override
	protected boolean isCorrectPostResponse(HTTPClientServiceResult response) {
		return isCorrectResponse(response);
	}

	/**
	 * Gives H264 when the stored capabilities list h264 among the video codecs, otherwise MPEG4.
	 * prepareConfigurationParameters lower-cases the result to build key names.
	 */
	@Override
	public String getAVCVideoCodec(LanDeviceEntity device) {
		Map<String, String> capabilities = getDeviceCapabilities(device.getGatewayClient().getMac());
		String supportedEncoders = capabilities.get("capability_videoin_codec");
		if (supportedEncoders != null && supportedEncoders.contains("h264")) { 
			return "H264";
		}
		return "MPEG4";
	}
}
