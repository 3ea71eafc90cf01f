/*
 * Configures and queries a network camera over its HTTP CGI endpoints, storing the resulting
 * stream paths, resolutions and feature flags as params on the LanDeviceEntity. configure first
 * calls configureVideoProfiles, which sets the profile and profileLow fields, then configureAudio;
 * only on a first-time configuration does it derive the other params from the inherited
 * deviceCapabilities map. That map must already hold keys such as vprofilenum before configuration
 * runs, since missing numeric keys make Integer.parseInt throw. The bean is prototype-scoped, so
 * each lookup gets its own profile and step fields, while videoQualities is one static table
 * shared by every instance.
 */
package pl.solrivo.containerserver.landevice.nipca;

import org.apache.commons.codec.binary.Base64;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.TrendNetCameraDiscoveryService;
import pl.solrivo.containerserver.landevice.CameraDiscoveryService;
import pl.solrivo.containerserver.landevice.GenericCamera;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.containerserver.landevice.VideoQuality;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ControlParams;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.VideoQualityLevel;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;

@Component("CameraNipcaGeneric")
@Scope("prototype")
public class CameraNipcaGeneric extends GenericCamera {
	/**
	 * Maps each quality level to MJPEG frame rate and quality, AVC frame rate, and two H.264
	 * bitrate values; setVideoConfig looks up an entry through getVideoQuality, e.g. MODERATE
	 * yields MJPEG 3 fps at quality 65 and AVC 20 fps.
	 */
	static Map<VideoQualityLevel, VideoQuality> videoQualities = new HashMap<VideoQualityLevel, VideoQuality>() {
		private static final long serialVersionUID = 7701008495985849573L;
		{
			put(VideoQualityLevel.ACCEPTABLE, new VideoQuality().setFpsMjpeg(2).setQualityMjpeg(55).setFpsAvc(5).setBitrateH264(64, 64));
			put(VideoQualityLevel.MODERATE, new VideoQuality().setFpsMjpeg(3).setQualityMjpeg(65).setFpsAvc(20).setBitrateH264(128, 64));
			put(VideoQualityLevel.GOOD, new VideoQuality().setFpsMjpeg(5).setQualityMjpeg(75).setFpsAvc(5).setBitrateH264(256, 128));
			put(VideoQualityLevel.VERY_GOOD, new VideoQuality().setFpsMjpeg(10).setQualityMjpeg(85).setFpsAvc(5).setBitrateH264(256, 128));
			put(VideoQualityLevel.BEST, new VideoQuality().setFpsMjpeg(20).setQualityMjpeg(95).setFpsAvc(5).setBitrateH264(512, 256));
		}
	};
	/**
	 * Main and low resolutions are both sent to the camera in setVideoConfig and stored as the
	 * resolution and resolution_low params.
	 */
	private static final String RESOLUTION = "640x400";
	private static final String RESOLUTION_LOW = "320x192";
	private static final String COMMON_INFO_PATH = "/common/info.cgi";
	private static final String STREAM_INFO_PATH = "/config/stream_info.cgi";
	private static final String PTZ_INFO_PATH = "/config/ptz_info.cgi";
	private static final String PTZ_STEP_INFO_PATH = "/config/ptz_step.cgi";
	private static final String NETWORK_INFO_PATH = "/config/network.cgi";
	private static final String MOTION_INFO_PATH = "/config/motion.cgi";
	private static final String LED_INFO_PATH = "/config/led.cgi";
	private static final String SNAPSHOT_PATH = "/image/jpeg.cgi";
	private static final String USER_MOD_PATH = "/config/user_mod.cgi";
	private static final String USERS_PATH = "/config/user_list.cgi";
	private static final String VERIFY_PATH = "/config/camera_info.cgi";
	private static final String VIDEO_CONFIG_PATH = "/config/video.cgi";
	private static final String RTSP_CONFIG_PATH = "/config/rtspurl.cgi";
	private static final String RECORDER_CONFIG_PATH = "/cgi/admin/recorder.cgi";
	private static final String WLAN_SIGNAL_PATH = "/config/wlansignal.cgi";
	private static final String SPEAKER_CONFIG_PATH = "/config/speaker.cgi";
	private static final String UPGRADE_FIRMWARE_CMD = "/config/firmwareupgrade.cgi";

	private static final String PAN_CENTER = "/config/ptz_home.cgi?act=go";
	private static final String PTZ_MOVE_REL = "/config/ptz_move_rel.cgi";
	private static final String LED_CMD = "/config/led.cgi";

	protected static final String DEFAULT_USER = "admin";
	protected static final String DEFAULT_PASSWORD = "admin";

	private static final String USERS_GROUP_NAME = "Users";

	private ContainerserverServiceFactory containerserverServiceFactory;
	
	/**
	 * Camera profile indexes chosen by configureVideoProfiles; profileLow equals profile when no
	 * second profile could be set up.
	 */
	private int profile;
	private int profileLow;
	/**
	 * Pan, tilt and zoom step sizes read from the PTZ step endpoint; they stay 0 when the device
	 * has no ptz capability or returns nothing.
	 */
	private int pStep;
	private int tStep;
	private int zStep;

	/**
	 * Sets the login credentials to the class defaults, a producer label, the endpoints listed in
	 * capabilitiesCommands, and the response keys under which firmware version and model are read.
	 */
	public CameraNipcaGeneric() {
		super();
		user = DEFAULT_USER;
		pass = DEFAULT_PASSWORD;
		this.cameraProducer = "Trendnet";
		capabilitiesCommands = new String[] {USERS_PATH, COMMON_INFO_PATH, STREAM_INFO_PATH, NETWORK_INFO_PATH, MOTION_INFO_PATH };
        firmwareVersionParam = "version";
        modelParam = "model";
	}

	@Override
	public CheckConfigurationStatus checkConfiguration(LanDeviceEntity device) {
		if (device.getParam("video_quality") == null) {
			log.debug("Video quality param missing.");
			return CheckConfigurationStatus.INCORRECT;
		}
		HTTPClientServiceResult response = sendCommand(device, USERS_PATH, HttpCommand.SendMethod.GET);
		if (isCorrectResponse(response)) {
			Map<String, String> users = parseResponse(response.getBodyAsText());
			String viewerUsername = device.getParamValue("viewer_user");
			if (!users.containsKey(viewerUsername)) {
				log.debug("Not found viewer user on device with lanDeviceId=" + device.getLanDeviceId() + ".");
				return CheckConfigurationStatus.INCORRECT;
			}
		} else {
			return prepareCheckConfigurationStatus(response);
		}
		return CheckConfigurationStatus.CORRECT;
	}

	/**
	 * Same sequence as configure with the flag logic written inline; one difference is that
	 * need_restart_after_network_changes stays OFF here even for wireless devices.
	 */
	protected GenericLanDevice.ConfigurationStatus configure1(LanDeviceEntity device, String currentAdminPassword, boolean reconfiguration) {
		GenericLanDevice.ConfigurationStatus status = configureVideoProfiles(device);
		if (status != GenericLanDevice.ConfigurationStatus.OK) {
			return status;
		}

		status = configureAudio(device);
		if (status != GenericLanDevice.ConfigurationStatus.OK) {
			return status;
		}
		// On reconfiguration only video profiles and audio are re-sent; the params below keep
		// whatever values they already hold.
		if(!reconfiguration){
			device.setParam("snapshot_path", SNAPSHOT_PATH);
			device.setParam("snapshot_path_low", SNAPSHOT_PATH);
			device.setParam("rtsp_port", deviceCapabilities.get("rtspport"));
			device.setParam("rtsp_over_http_port", deviceCapabilities.get("httpport"));
			configurePTZ(device);
			device.setParam("need_restart_after_network_changes", "OFF");
			device.setParam("privacy_button", "OFF", "OFF");
			device.setParam("illumination", "OFF", "OFF");
			device.setParam("audio_detection", "OFF", "OFF");
			device.setParam("audio_detection_sensitivity", "50", "50");
			device.setParam("record_video", "OFF", "OFF");
			device.setParam("video_recording_duration", "15", "15");
			device.setParam("event_led_light", "OFF", "OFF");
			if(deviceCapabilities.containsKey("wireless") && deviceCapabilities.get("wireless").equals("yes")){
				device.setParam("wifi_enabled","ON", "ON");
			}else{
				device.setParam("wifi_enabled","OFF", "OFF");
			}
			if(deviceCapabilities.containsKey("led") && deviceCapabilities.get("led").equals("yes")){
				device.setParam("system_ledoff","ON", "ON");
			}else{
				device.setParam("system_ledoff","OFF", "OFF");
			}
			if(deviceCapabilities.containsKey("enable") && deviceCapabilities.get("enable").equals("yes")){
				device.setParam("motion_detection","ON", "ON");
			}else{
				device.setParam("motion_detection","OFF", "OFF");
			}
			// The alarm limit is the smaller of the two counts, e.g. inputs 1 and outputs 2 give
			// "1"; without both keys it is "0".
			if(deviceCapabilities.containsKey("inputs") && deviceCapabilities.containsKey("outputs")){
				int inputAlarmLimit = Integer.parseInt(deviceCapabilities.get("inputs"));
				int outputAlarmLimit = Integer.parseInt(deviceCapabilities.get("outputs"));
				String limit = String.valueOf(Math.min(inputAlarmLimit, outputAlarmLimit));
				device.setParam("alarm_limit",limit, limit);
			}else{
				device.setParam("alarm_limit","0", "0");
			}
		}
		return GenericLanDevice.ConfigurationStatus.OK;
	}

	@Override
	protected GenericLanDevice.ConfigurationStatus configure(LanDeviceEntity device, String currentAdminPassword, boolean reconfiguration) {
		GenericLanDevice.ConfigurationStatus status = configureVideoProfiles(device);
		if (status != GenericLanDevice.ConfigurationStatus.OK) {
			return status;
		}

		status = configureAudio(device);
		if (status != GenericLanDevice.ConfigurationStatus.OK) {
			return status;
		}
		if(!reconfiguration){
			device.setParam("snapshot_path", SNAPSHOT_PATH);
			device.setParam("snapshot_path_low", SNAPSHOT_PATH);
			// Taken from the capability map; if the key is absent the stored value is null.
			device.setParam("rtsp_port", deviceCapabilities.get("rtspport"));
			device.setParam("rtsp_over_http_port", deviceCapabilities.get("httpport"));
			// configurePTZ makes up to two more HTTP requests and may set the step fields.
			configurePTZ(device);
			configureLed(device);
			configureMotionDetection(device);
			configureAlarms(device);
			// Set OFF here, then overwritten by configureWifi, which must therefore run after this
			// line.
			device.setParam("need_restart_after_network_changes", "OFF");
			configureWifi(device);
			device.setParam("privacy_button", "OFF", "OFF");
			device.setParam("illumination", "OFF", "OFF");
			device.setParam("record_video", "OFF", "OFF");
			device.setParam("video_recording_duration", "15", "15");
		}
		return GenericLanDevice.ConfigurationStatus.OK;
	}

	/**
	 * Tries profiles 1 to vprofilenum in order; the first accepted becomes the main profile and
	 * the low-resolution search continues from the next index. Example with vprofilenum 3: profile
	 * 1 fails, 2 succeeds, so profile is 2; profile 3 is then tried as low, and if it fails the
	 * low stream reuses profile 2.
	 */
	private GenericLanDevice.ConfigurationStatus configureVideoProfiles(LanDeviceEntity device) {
		int profileNum = Integer.parseInt(deviceCapabilities.get("vprofilenum"));
		int i = 1;
		GenericLanDevice.ConfigurationStatus status = GenericLanDevice.ConfigurationStatus.ERROR;
		while (i <= profileNum && status != GenericLanDevice.ConfigurationStatus.OK) {
			status = configureVideoProfile(device, i, false);
			if (status == GenericLanDevice.ConfigurationStatus.OK) {
				profile = i;
			}
			i++;
		}
		// Only a missing main profile fails the call; with vprofilenum 0 neither loop runs and
		// ERROR is returned.
		if (status != GenericLanDevice.ConfigurationStatus.OK) {
			return status;
		}

		// The low resolution stream uses the next profiles after the main one
		status = GenericLanDevice.ConfigurationStatus.ERROR;
		while (i <= profileNum && status != GenericLanDevice.ConfigurationStatus.OK) {
			status = configureVideoProfile(device, i, true);
			if (status == GenericLanDevice.ConfigurationStatus.OK) {
				profileLow = i;
			}
			i++;
		}
		// Fallback copies the main path and resolution so the low-stream params are never left
		// unset after a successful main profile.
		if (status != GenericLanDevice.ConfigurationStatus.OK) {
			profileLow = profile;
			device.setParam("path_low", device.getParamValue("path"));
			device.setParam("resolution_low", device.getParamValue("resolution"));
		}
		return GenericLanDevice.ConfigurationStatus.OK;
	}

	/**
	 * Pushes the profile settings, then reads the stream URL: the RTSP URL when RTSP streaming is
	 * on and the gateway supports MPEG4, otherwise the stream info URL. A null URL turns success
	 * into ERROR so the caller moves on to the next profile.
	 */
	private GenericLanDevice.ConfigurationStatus configureVideoProfile(LanDeviceEntity device, int profileId, boolean isLow) {
		GenericLanDevice.ConfigurationStatus status = setVideoConfig(device, profileId, isLow);
		if (status == GenericLanDevice.ConfigurationStatus.OK) {
			String path =
					(isRtspStreaming() && hasGatewayClientWithMPEG4Support(device)) ? getRTSPPath(device, profileId) : getVideoPath(device, profileId);
			if (path != null) {
				if (isLow) {
					device.setParam("path_low", path);
					device.setParam("resolution_low", RESOLUTION_LOW);

					// The same path is stored for the RTSP-over-HTTP GET and POST variants.
					device.setParam("path_low_rtsp_over_http_get", path);
					device.setParam("path_low_rtsp_over_http_post", path);
				} else {
					device.setParam("path", path);
					device.setParam("path_rtsp_over_http_get", path);
					device.setParam("path_rtsp_over_http_post", path);

					device.setParam("resolution", RESOLUTION);
				}
			} else {
				status = GenericLanDevice.ConfigurationStatus.ERROR;
			}
		}
		return status;
	}

	/**
	 * Builds the GET query for the video endpoint; bitrate is always sent, framerate only for
	 * MPEG4 or H264 and quality only for MJPEG, so any other codec gets neither. Example: GOOD
	 * with MJPEG on main profile 1 sends profileid 1, resolution 640x400 and quality 75.
	 */
	private GenericLanDevice.ConfigurationStatus setVideoConfig(LanDeviceEntity device, int profileid, boolean isLow) {
		log.debug("start setVideoConfig(device=" + device + ", profileid=" + profileid + ")");

		final String resolution = isLow ? RESOLUTION_LOW : RESOLUTION;
		Map<String, String> params = new HashMap<String, String>();
		VideoQuality videoQuality = getVideoQuality(device, videoQualities);
		final String codec = device.getVideoEncoding();
		params.put("profileid", String.valueOf(profileid));
		params.put("codec", codec);
		params.put("resolution", resolution);
		String bitrate = String.valueOf(isLow ? videoQuality.getBitrateLow(codec) : videoQuality.getBitrate(codec));
		params.put("bitrate", bitrate);
		if (codec.equals("MPEG4") || codec.equals("H264")) {
			params.put("framerate", String.valueOf(videoQuality.getFps(codec)));
		} else if (codec.equals("MJPEG")) {
			params.put("quality", String.valueOf(videoQuality.getQualityMjpeg()));
		}

		HTTPClientServiceResult response = sendCommand(device, VIDEO_CONFIG_PATH, params, HttpCommand.SendMethod.GET);
		log.debug("setVideoConfig response: " + response.toString());
		return prepareConfigurationStatus(response);
	}

	private String getVideoPath(LanDeviceEntity device, int profileId) {
		// Reads the key built from the profile number, e.g. vprofileurl2 for profile 2.
		return getCommandResult(device, STREAM_INFO_PATH, "vprofileurl" + profileId);
	}

	private String getRTSPPath(LanDeviceEntity device, int profileId) {
		// The profile id goes into the query string, so each profile gets its own request.
		return getCommandResult(device, RTSP_CONFIG_PATH + "?profileid=" + profileId, "urlentry");
	}

	/**
	 * Runs on every configuration, so audio detection params are reset even when reconfiguring;
	 * the returned status comes only from turning the speaker off at volume 0.
	 */
	private GenericLanDevice.ConfigurationStatus configureAudio(LanDeviceEntity device) {
			device.setParam("audio_detection", "OFF", "OFF");
			device.setParam("audio_detection_sensitivity", "50", "50");
		return setSpeaker(device, false, 0);
	}

	private GenericLanDevice.ConfigurationStatus setSpeaker(LanDeviceEntity device, boolean enable, int volume) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("enable", enable ? "yes" : "no");
		params.put("volume", String.valueOf(volume));
		HTTPClientServiceResult response = sendCommand(device, SPEAKER_CONFIG_PATH, params, HttpCommand.SendMethod.GET);
		log.debug("setSpeaker response: " + response.toString());
		return prepareConfigurationStatus(response);
	}

	/**
	 * All four flags start OFF so any capability that is missing leaves them off. Home is ON only
	 * when PTZ info reports customizedHome as yes; pan, tilt and zoom follow letters in the ptz
	 * capability, e.g. "PT" turns pan and tilt on and leaves zoom off.
	 */
	private void configurePTZ(LanDeviceEntity device) {
		device.setParam("has_home", "OFF");
		device.setParam("has_pan", "OFF");
		device.setParam("has_tilt", "OFF");
		device.setParam("has_zoom", "OFF");
		Map<String, String> params = getCommandResult(device, PTZ_INFO_PATH);
		if (params != null && !params.isEmpty()&& params.get("customizedHome").equals("yes")) {
			device.setParam("has_home", "ON");
		}
			if (deviceCapabilities.containsKey("ptz")) {
				if (deviceCapabilities.get("ptz").contains("P"))
					device.setParam("has_pan", "ON");
				if (deviceCapabilities.get("ptz").contains("T"))
					device.setParam("has_tilt", "ON");
				if (deviceCapabilities.get("ptz").contains("Z"))
					device.setParam("has_zoom", "ON");
				// Step sizes are fetched only for devices that report a ptz capability.
				params = getCommandResult(device, PTZ_STEP_INFO_PATH);
				if (params != null && !params.isEmpty()) {
					pStep = Integer.parseInt(params.get("p"));
					tStep = Integer.parseInt(params.get("t"));
					zStep = Integer.parseInt(params.get("z"));
				}
			}

	}
	private void configureLed(LanDeviceEntity device){
		device.setParam("event_led_light", "OFF", "OFF");
		if(deviceCapabilities.containsKey("led") && deviceCapabilities.get("led").equals("yes")){
			device.setParam("system_ledoff","ON", "ON");
		}else{
			device.setParam("system_ledoff","OFF", "OFF");
		}
	}
	private void configureMotionDetection(LanDeviceEntity device){
		if(deviceCapabilities.containsKey("enable") && deviceCapabilities.get("enable").equals("yes")){
			device.setParam("motion_detection","ON", "ON");
		}else{
			device.setParam("motion_detection","OFF", "OFF");
		}
	}
	/**
	 * For wireless devices this also marks that network changes need a restart.
	 */
	private void configureWifi(LanDeviceEntity device){
		if(deviceCapabilities.containsKey("wireless") && deviceCapabilities.get("wireless").equals("yes")){
			device.setParam("wifi_enabled","ON", "ON");
			device.setParam("need_restart_after_network_changes", "ON");
		}else{
			device.setParam("wifi_enabled","OFF", "OFF");
			device.setParam("need_restart_after_network_changes", "OFF");
		}
	}
	private void configureAlarms(LanDeviceEntity device){
		if(deviceCapabilities.containsKey("inputs") && deviceCapabilities.containsKey("outputs")){
			int inputAlarmLimit = Integer.parseInt(deviceCapabilities.get("inputs"));
			int outputAlarmLimit = Integer.parseInt(deviceCapabilities.get("outputs"));
			String limit = String.valueOf(Math.min(inputAlarmLimit, outputAlarmLimit));
			device.setParam("alarm_limit",limit, limit);
		}else{
			device.setParam("alarm_limit","0", "0");
		}
	}
	@Override
	protected boolean registerUser(LanDeviceEntity device, Map<String, String> params) {
		log.debug("start registerUser(device=" + device + ")");
		HTTPClientServiceResult response = sendCommand(device, USER_MOD_PATH, params, HttpCommand.SendMethod.GET);
		log.debug("registerUser response: " + response.toString());
		if (isCorrectResponse(response)) {
			Map<String, String> responseParams = parseResponse(response.getBodyAsText());
			for (String key : params.keySet()) {
				if (!responseParams.containsKey(key) || !params.get(key).equals(responseParams.get(key))) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected boolean manageViewerUser(LanDeviceEntity device) {
		Map<String, String> params = new HashMap<String, String>();
		final String name = device.getParamValue("viewer_user");
		params.put("name", name);
		// The password is sent Base64-encoded from its bytes in the platform default charset,
		// since getBytes takes no charset here.
		params.put("password", Base64.encodeBase64String(device.getParamValue("viewer_pass").getBytes()));
		params.put("group", USERS_GROUP_NAME);
		return registerUser(device, params);
	}

	@Override
	public String getIpAddress(String gatewayClientMac, String lanDeviceMac) {
		TrendNetCameraDiscoveryService cameraDiscovery = containerserverServiceFactory.getTrendNetCameraDiscoveryService();
		List<DiscoveredLanDevice> devices = cameraDiscovery.discover(gatewayClientMac);
		for (DiscoveredLanDevice device : devices) {
			if (device.getMac().equalsIgnoreCase(lanDeviceMac)) {
				return device.getIpAddress();
			}
		}
		return null;
	}

	@Override
	public LanDevice getLanDevice(GatewayDevice gatewayDevice, String lanDeviceMac) {
		// Starts from the base class result and overrides IP and port with those of the first
		// matching discovered device; with no match the base values stay.
		LanDevice lanDevice = super.getLanDevice(gatewayDevice, lanDeviceMac);
		final TrendNetCameraDiscoveryService cameraDiscovery = containerserverServiceFactory.getTrendNetCameraDiscoveryService();
		final List<DiscoveredLanDevice> devices = cameraDiscovery.discover(gatewayDevice.getMac());
		for (DiscoveredLanDevice device : devices) {
			if (device.getMac().equalsIgnoreCase(lanDeviceMac)) {
				lanDevice.setIpAddress(device.getIpAddress());
				lanDevice.setPort(device.getPort());
				break;
			}
		}
		return lanDevice;
	}

	@Autowired
	@Required
	public void setContainerserverServiceFactory(ContainerserverServiceFactory containerserverServiceFactory) {
		this.containerserverServiceFactory = containerserverServiceFactory;
	}

	@Override
	protected boolean isCorrectPostResponse(HTTPClientServiceResult response) {
		return isCorrectResponse(response);
	}

	@Override
	public ControlParams getControlParams() {
		return new ControlParams();
	}

	@Override
	public byte[] getCurrentSnapshot(LanDeviceEntity device, String resolution) {
		String path = SNAPSHOT_PATH;
		HTTPClientServiceResult response = sendCommand(device, path, HttpCommand.SendMethod.GET);
		return response == null ? null : response.getBody();
	}
	
	@Override
	public void updateSettings(LanDeviceEntity device) {
	}
	
	@Override
	public UpdateSettingStatus updateSingleSetting(LanDeviceEntity device, String paramName, String paramValue) {
		// Every setting is reported as unsupported, matching the empty set from
		// getSupportedSettings.
		return UpdateSettingStatus.FAILED_PARAMUNSUPPORTED;
	}
	
	@Override
	public AccessVerificationStatus checkStatus(LanDevice device) {
		return checkStatus(device, VERIFY_PATH);
	}
	
	@Override
	public Set<String> getSupportedSettings() {
		return new HashSet<String>();
	}
	
	@Override
	public String getMacAddress(LanDeviceEntity device) {
		// Read from the capability map rather than queried, so the device argument plays no part.
		return deviceCapabilities.get("macaddr");
	}
	
	@Override
	public List<WlanAccessPoint> getWirelessNetworks(LanDeviceEntity device) {
		return null;
	}
	
	@Override
	public String getVersion(LanDeviceEntity device) {
		return getCommandResult(device, COMMON_INFO_PATH, "version");
	}
	
	@Override
	public boolean upgradeFirmware(LanDeviceEntity device) {
		return false;
	}
	
	@Override
	public Integer checkRSSI(LanDeviceEntity device) {
		// The signal value is parsed as an integer; a non-numeric value makes parseInt throw, and
		// a missing one gives null.
		String signal = getCommandResult(device, WLAN_SIGNAL_PATH, "signal");
		return signal == null ? null : Integer.parseInt(signal);
	}
	
	@Override
	protected AccessVerificationStatus processCheckStatusResponse(HTTPClientServiceResult response, LanDevice device) {
		// Any response handed to this method counts as OK.
		return AccessVerificationStatus.OK;
	}
	
	@Override
	public String getConnCheckUrl() {
		return VERIFY_PATH;
	}
	
	@Override
	protected boolean specialResponseKey(Map<String, String> parsedResponse, String key, String value) {
		return false;
	}
	
	@Override
	public boolean hasNativeRtspOverHttpSupport() {
		return false;
	}
	
	@Override
	public String getAVCVideoCodec(LanDeviceEntity device) {
		// AVC streams are always requested as H264, whatever the device.
		return "H264";
	}

	@Override
	public CameraDiscoveryService getCameraDiscoveryService() {
		return containerserverServiceFactory.getTrendNetCameraDiscoveryService();
	}
}
