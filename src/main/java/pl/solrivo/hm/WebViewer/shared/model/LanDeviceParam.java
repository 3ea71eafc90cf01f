package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LanDeviceParam implements IsSerializable {

	private static final long serialVersionUID = -4497681868417031966L;

	/**
	 * Keys are case-sensitive literals. WIRELESS_SSID here and WIFI_SSID below are two distinct
	 * keys with different text.
	 */
	public static final String WIRELESS_SSID = "wireless_ssid";
	public static final String SYSTEM_LEDOFF = "system_ledoff";
	public static final String PRIVACY_BUTTON = "privacy_button";
	public static final String MOTION_DETECTION = "motion_detection";
	public static final String ALARM_LIMIT = "alarm_limit";
	public static final String RECORD_VIDEO = "record_video";
	public static final String VIDEO_RECORDING_DURATION = "video_recording_duration";
	/**
	 * This constant and the three NO_ALARM keys below it end with an underscore, and any
	 * comparison against them must include it.
	 */
	public static final String EMAIL_NOTIFICATION = "email_notification_";
	public static final String NO_ALARM_START_TIME = "no_alarm_start_time_";
	public static final String NO_ALARM_END_TIME = "no_alarm_end_time_";
	public static final String NO_ALARM_WEEKDAYS = "no_alarm_weekdays_";
	public static final String IPHONE_NOTIFICATION = "iphone_notification";

	public static final String ALARM_USER = "alarm_user";
	public static final String ALARM_PASS = "alarm_pass";
	public static final String VIEWER_USER = "viewer_user";
	public static final String VIEWER_PASS = "viewer_pass";

	/**
	 * Upper-case switch values. String.equals is case sensitive, so on or On would not match.
	 */
	public static final String ON_VALUE = "ON";
	public static final String OFF_VALUE = "OFF";

	/**
	 * Unlike most keys this one is written in camelCase, and it must be matched exactly as
	 * written.
	 */
	public static final String DATE_LAST_CHECK_ADDRESS = "dateLastCheckAddress";

	public static final String WIFI_ENABLED = "wifi_enabled";
	public static final String WIFI_WLAN_MODE = "wifi_wlan_mode";
	public static final String WIFI_SSID = "wifi_ssid";
	public static final String WIFI_BSSID = "wifi_bssid";
	public static final String WIFI_CHANNEL = "wifi_channel";
	public static final String WIFI_ENCRYPTION = "wifi_encryption";
	/**
	 * The literal text is what gets matched, so its spelling must stay exactly as it is.
	 */
	public static final String WIFI_ALGHORITM = "wifi_alghoritm";
	public static final String WIFI_PRE_SHARED_KEY = "wifi_pre_shared_key";
	public static final String WIFI_WEP_AUTH_MODE = "wifi_wep_auth_mode";
	public static final String WIFI_WEP_KEY_LENGTH = "wifi_wep_key_length";
	public static final String WIFI_WEP_KEY_FORMAT = "wifi_wep_key_format";
	public static final String WIFI_WEP_KEY_1 = "wifi_wep_key1";
	public static final String WIFI_WEP_KEY_2 = "wifi_wep_key2";
	public static final String WIFI_WEP_KEY_3 = "wifi_wep_key3";
	public static final String WIFI_WEP_KEY_4 = "wifi_wep_key4";
	public static final String WIFI_WEP_DEFAULT_KEY = "wifi_wep_default_key";

	public static final String ILLUMINATION = "illumination";
	
	public static final String EVENT_LED_LIGHT = "event_led_light";

	public static final String AUDIO_DETECTION = "audio_detection";
	public static final String AUDIO_DETECTION_SENSITIVITY = "audio_detection_sensitivity";
	public static final String AUDIO_STRENGTH_SENSOR = "audio_strength_sensor";

	public static final String VIDEO_QUALITY = "video_quality";

	public static final String ALARM_VIDEO_CLIP = "alarm_video_clip";
	/**
	 * Values for every key are stored as String, and this class does no parsing or range checks.
	 * Numeric settings such as these durations must be converted by the caller.
	 */
	public static final String VIDEOCLIP_DURATION = "videoclip_duration";
	public static final String MAX_VIDEOCLIP_DURATION = "max_videoclip_duration";
	public static final String MIN_VIDEOCLIP_DURATION = "min_videoclip_duration";
	public static final String HAS_VIDEOCLIP_RECORDING = "has_videoclip_recording";
	
	public static final String PATH = "path";
	public static final String RESOLUTION = "resolution";
	public static final String SNAPSHOT_PATH = "snapshot_path";
	public static final String SNAPSHOT_GENERATE_PATH = "snapshot_generate_path";

	public static final String PATH_LOW = "path_low";
	public static final String RESOLUTION_LOW = "resolution_low";
	public static final String SNAPSHOT_PATH_LOW = "snapshot_path_low";
	public static final String SNAPSHOT_GENERATE_PATH_LOW = "snapshot_generate_path_low";

	public static final String HAS_HOME = "has_home";
	public static final String HAS_PAN = "has_pan";
	public static final String HAS_TILT = "has_tilt";
	public static final String HAS_ZOOM = "has_zoom";

	public static final String NEED_RESTART_AFTER_NETWORK_CHANGES = "need_restart_after_network_changes";
	public static final String NEED_RESTART_AFTER_NETWORK_CHANGES_TO_WIRELESS = "need_restart_after_network_changes_to_wireless";
	public static final String NEED_RESTART_AFTER_NETWORK_CHANGES_TO_ETHERNET = "need_restart_after_network_changes_to_ethernet";

	public static final String PATH_RTSP_OVER_HTTP_GET = "path_rtsp_over_http_get";
	public static final String PATH_LOW_RTSP_OVER_HTTP_GET = "path_low_rtsp_over_http_get";

	public static final String PATH_RTSP_OVER_HTTP_POST = "path_rtsp_over_http_post";
	public static final String PATH_LOW_RTSP_OVER_HTTP_POST = "path_low_rtsp_over_http_post";

	public static final String RTSP_PORT = "rtsp_port";
	public static final String RTSP_OVER_HTTP_PORT = "rtsp_over_http_port";
	public static final String MUTE_AUDIO = "mute_audio";
	public static final String HAS_MUTE_AUDIO = "has_mute_audio";
	public static final String HAS_VIDEO_ORIENTATION = "has_video_orientation";
	public static final String VIDEO_ORIENTATION_FLIP = "video_orientation_flip";
	public static final String VIDEO_ORIENTATION_MIRROR = "video_orientation_mirror";
	
	public static final String HAS_TWO_WAY_AUDIO = "has_two_way_audio";
	public static final String TWA_HTTP_PATH = "twa_http_path";
	public static final String TWA_HTTP_PORT = "twa_http_port";
	public static final String TWA_HTTP_MAX_CONTENT_LENGTH = "twa_http_max_content_length";
	public static final String TWA_UPLOAD_TYPE = "twa_upload_type";
	public static final String TWA_SAMPLE_TYPE = "twa_sample_type";
	public static final String TWA_SAMPLE_RATE = "twa_sample_rate";
	public static final String TWA_CHANNEL_COUNT = "twa_channel_count";
	public static final String TWA_CODEC = "twa_codec";
	public static final String TWA_HTTP_SERVICE_COOKIE = "twa_http_service_cookie";
    public static final String AUDIO_OUTPUT_FILTERS = "audio_output_filters";

	/**
	 * name holds the key. value and remoteValue are two separate strings, and any of the three may
	 * be null.
	 */
	private String name;
	private String value;
	private String remoteValue;

	/**
	 * GWT RPC and JAXB need this no-argument constructor to create an empty instance, so all three
	 * fields start null.
	 */
	public LanDeviceParam() {
		super();
	}

	/**
	 * Stores the three strings as given. It does not check name against the constants and does not
	 * reject null.
	 */
	public LanDeviceParam(String name, String value, String remoteValue) {
		super();
		this.name = name;
		this.value = value;
		this.remoteValue = remoteValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRemoteValue() {
		return remoteValue;
	}

	public void setRemoteValue(String remoteValue) {
		this.remoteValue = remoteValue;
	}

	/**
	 * Hashes name, remoteValue and value with multiplier 31. All three null gives 1, 31, 961,
	 * 29791. The setters change the hash, so changing a field after the object is placed in a
	 * HashSet, or used as a HashMap key, leaves it in the wrong bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((remoteValue == null) ? 0 : remoteValue.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	/**
	 * Two params are equal only when name, value and remoteValue all match. The same setting with
	 * a different value is therefore a different element in a set.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LanDeviceParam other = (LanDeviceParam) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (remoteValue == null) {
			if (other.remoteValue != null)
				return false;
		} else if (!remoteValue.equals(other.remoteValue))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	/**
	 * Prints all three fields, with null shown as the text null.
	 */
	@Override
	public String toString() {
		return "LanDeviceParam [name=" + name + ", value=" + value
				+ ", remoteValue=" + remoteValue + "]";
	}

}
