/*
 * Drives one camera family over its CGI endpoints: it configures video streams, audio mute, motion
 * and audio detection and event notification, checks that the camera's stored configuration
 * matches the device entity's parameters, lists visible wireless networks and uploads firmware.
 * Settings are written through uploadConfiguration, which sends Action=Update requests to
 * param.cgi, and read back through downloadConfiguration, which sends Action=List requests to
 * list_param.cgi. Both throw RuntimeException on a non-200 reply, and the boolean wrappers turn
 * that into false. Each LanDeviceParamEntity holds a value and a remote value, and a parameter
 * counts as pending while the two differ; after a group is pushed to the camera they are made
 * equal. Model-dependent behaviour comes from comma-separated model lists read through
 * ParameterService, and firmware upgrade is a fixed sequence of kill, multipart upload, status
 * polling and a final status request.
 */
package pl.solrivo.containerserver.landevice.compro;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.model.HttpCommand.SendMethod;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.HttpClientFactory;
import pl.solrivo.containerserver.landevice.CameraDiscoveryService;
import pl.solrivo.containerserver.landevice.GenericCamera;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.containerserver.landevice.VideoQuality;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ControlParams;
import pl.solrivo.hm.WebViewer.shared.model.EncryptionMode;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.VideoQualityLevel;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.Utils;

/**
 * Registered as a named Spring bean with prototype scope, so the container creates a new instance
 * for every lookup or injection; per-instance state such as the compiled wirelessPattern is
 * therefore not shared between handlers.
 */
@Component("CameraComproGeneric")
@Scope("prototype")
public class CameraComproGeneric extends GenericCamera {

    /**
     * Supplies the Apache HttpClient used only for the multipart firmware upload; every other
     * request goes through the inherited sendCommand.
     */
    private HttpClientFactory httpClientFactory;

    @Autowired
    @Required
    public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    /**
     * One event trigger as listed by the camera's Event group; parseEvents keeps only instances
     * whose three fields are all non-null, so code reading trigger and action can dereference
     * them.
     */
    private class Event {

        String id;

        String trigger;

        String action;

        Event(String id, String trigger, String action) {
            this.id = id;
            this.trigger = trigger;
            this.action = action;
        }

    }

    /**
     * Presets per quality level, shared by all instances. configureVideoProfiles and
     * checkVideoProfiles both pass this map to getVideoQuality, so a change here alters both what
     * is written to the camera and what the check expects. The double-brace initialiser creates an
     * anonymous HashMap subclass, hence the serialVersionUID.
     */
    static Map<VideoQualityLevel, VideoQuality> videoQualities = new HashMap<VideoQualityLevel, VideoQuality>() {
        private static final long serialVersionUID = 7701008495985849573L;

        {
            put(VideoQualityLevel.ACCEPTABLE, new VideoQuality().setFpsMjpeg(5).setQualityMjpeg(3).setFpsAvc(5).setBitrateH264(4, 3));
            put(VideoQualityLevel.MODERATE, new VideoQuality().setFpsMjpeg(5).setQualityMjpeg(4).setFpsAvc(10).setBitrateH264(5, 3));
            put(VideoQualityLevel.GOOD, new VideoQuality().setFpsMjpeg(10).setQualityMjpeg(5).setFpsAvc(15).setBitrateH264(6, 4));
            put(VideoQualityLevel.VERY_GOOD, new VideoQuality().setFpsMjpeg(15).setQualityMjpeg(6).setFpsAvc(15).setBitrateH264(7, 5));
            put(VideoQualityLevel.BEST, new VideoQuality().setFpsMjpeg(20).setQualityMjpeg(7).setFpsAvc(15).setBitrateH264(8, 6));
        }
    };

    /**
     * Snapshot capture is two requests: this path is fetched first, then SNAPSHOT_PATH returns the
     * image bytes. The same pair is stored for both the normal and the low resolution snapshot
     * parameters.
     */
    private static final String SNAPSHOT_GENERATE_PATH = "/cgi-bin/view/ss.cgi";

    private static final String SNAPSHOT_PATH = "/snapshot.jpg?v=1";

    private static final String UPDATE_CONFIG_PATH = "/cgi-bin/admin/param.cgi";

    private static final String LIST_CONFIG_PATH = "/cgi-bin/view/list_param.cgi";

    private static final String MODEL_NAME_PATH = "/cgi-bin/view/list_param.cgi?Action=List&Group=Product&Info=Model";

    private static final String MAC_ADDRESS_PATH = "/cgi-bin/view/list_param.cgi?Action=List&Group=MACaddress";

    private static final String USER_ADD_PATH = "/cgi-bin/admin/adduser.cgi";

    private static final String USER_REMOVE_PATH = "/cgi-bin/admin/removeuser.cgi";

    private static final String EVENT_REMOVE_PATH = "/cgi-bin/event/delevent.cgi";

    private static final String AUDIO_DETECTION_SETUP_PATH = "/cgi-bin/event/audiodetectionsetup.cgi";

    private static final String MOTION_DETECTION_REGION_SETTINGS_PATH = "/cgi-bin/event/mdsetting.cgi";

    /**
     * Same request as MAC_ADDRESS_PATH; it is the URL handed to the inherited checkStatus and
     * returned by getConnCheckUrl.
     */
    private static final String CONN_CHECK_URL = "/cgi-bin/view/list_param.cgi?Action=List&Group=MACaddress";

    private static final String WIRELESS_SETTINGS_PATH = "/cgi-bin/admin/wireless.cgi";

    private static final String WIRELESS_CONFIG_PATH = "/cgi-bin/admin/wireless_setting.cgi";

    private static final String EVENT_OLD_ADD_PATH = "/cgi-bin/event/eventsetting.cgi";

    /**
     * Stored in twa_http_path during first configuration when the model is listed for two-way
     * audio, alongside the fixed format values returned by the getTwoWayAudio methods.
     */
    private static final String TWA_HTTP_PATH = "/cgi-bin/fifo.cgi";

    private static final String KILL_PROCESS_CMD = "/cgi-bin/support/killps.cgi";

    private static final String UPGRADE_FIRMWARE_CMD = "/cgi-bin/support/upload.cgi";
    
    private static final String UPLOAD_STATUS_CMD = "/cgi-bin/support/uploadStatus.cgi";
    
    private static final String SYSTEM_INFO_PATH = "/cgi-bin/support/sysinfo.cgi";

    /**
     * Written into the twa_http_max_content_length parameter as the string 409600.
     */
    private static final Integer TWA_HTTP_MAX_CONTENT_LENGTH = 409600;

    /**
     * Resolution of stream S2 and of the resolution parameter; RESOLUTION_LOW is used for stream
     * S1. checkVideoProfile compares the camera's reported Video.Resolution with these strings
     * case-insensitively.
     */
    private static final String RESOLUTION = "640x480";

    private static final String RESOLUTION_LOW = "320x240";

    /**
     * Sent only with the old-API motion region request.
     */
    private static final String DEFAULT_REGION_SENSITIVITY = "3";

    /**
     * Appended to serverUrl when building the notification URL the camera calls;
     * getMotionDetectionServletURL adds a slash and the MAC without colons after it.
     */
    private static final String COMPRO_EVENT_SERVLET_PATH = "/events/motion/compro";

    /**
     * Compiled once per instance in the constructor with CASE_INSENSITIVE and MULTILINE, so ^ and
     * $ match at each line of the wireless scan page.
     */
    private Pattern wirelessPattern;

    /**
     * Matches one table row of the scan page with four cells: SSID, a signal written as a minus
     * sign and digits followed by dBm (that cell may carry an id attribute), Channel- and a
     * number, and on or off. Only the digits after the minus are captured, so -65 dBm yields 65.
     */
    private static final String WIRELESS_PATTERN_REGEX = "^<tr><td align=\"center\"><span class=\"content\">(.+)</span></td>" +
            "<td align=\"center\"><span class=\"content\"(?: id=\".+\")?>-(\\d+) dBm</span></td>" +
            "<td align=\"center\"><span class=\"content\">Channel-(\\d+)</span></td>" +
            "<td align=\"center\"><span class=\"content\">(on|off)</span></td></tr>$";

    /**
     * Constant order mirrors the capture group numbers of WIRELESS_PATTERN_REGEX:
     * getWirelessMatcherValue uses ordinal() as the group index, so SSID is group 1 and
     * ENCRYPTION_BOOLEAN group 4. UNUSED_WHOLE_MATCH fills ordinal 0, the whole match; inserting
     * or reordering constants shifts every lookup.
     */
    private static enum WirelessMatcherGroup {
        UNUSED_WHOLE_MATCH,

        SSID,

        STRENGTH_DB,

        CHANNEL,

        ENCRYPTION_BOOLEAN,
    }

    /**
     * Numeric codes the camera returns as the plain body of the upload status endpoint, compared
     * with Integer.equals against the parsed body. checkUploadStatus yields -1 for a non-numeric
     * body, which matches none of these.
     */
    private static class UploadStatus {

        public static final Integer ERROR = 0;

        public static final Integer SUCCESS = 1;

        public static final Integer UNKNOWN = 2;

        public static final Integer WRONG_FIRMWARE = 3;

        public static final Integer UPLOAD_COMPLETE = 4;

        public static final Integer VERIFY_COMPLETE = 5;

        public static final Integer FLASH_COMPLETE = 6;

        public static final Integer FILE_OVER_SIZE = 7;

        public static final Integer UPLOAD_OVER_10_MINUTES = 8;

        public static final Integer FAILED = 9;

    }

    /**
     * Sets the inherited defaults for this camera family: login fields, producer name, the two
     * capability queries (model name and MAC address groups) and the key under which the model is
     * read, then compiles the wireless scan pattern.
     */
    public CameraComproGeneric() {
        user = "admin";
        pass = "admin";
        cameraProducer = "Compro";
        capabilitiesCommands = new String[] { MODEL_NAME_PATH, MAC_ADDRESS_PATH };
        modelParam = "ModelName";
        wirelessPattern = Pattern.compile(WIRELESS_PATTERN_REGEX, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    }

    /**
     * Triggers snapshot generation, then downloads the image; a null reply from either request
     * gives null. Status codes are not checked, and the resolution argument does not affect the
     * paths, so the same request pair serves any resolution.
     */
    @Override
    public byte[] getCurrentSnapshot(LanDeviceEntity device, String resolution) {
        HTTPClientServiceResult generateResponse =
                sendCommand(device, getSnapshotGeneratePath(device), SendMethod.GET);
        if (generateResponse == null) {
            return null;
        }
        HTTPClientServiceResult snapshotResponse =
                sendCommand(device, getSnapshotPath(device), SendMethod.GET);
        return snapshotResponse == null ? null : snapshotResponse.getBody();
    }

    /**
     * Deletes any account named by viewer_user before adding, so the add request starts from no
     * such account; the removal's outcome is ignored and success depends only on the add returning
     * HTTP 200.
     */
    @Override
    protected boolean registerUser(LanDeviceEntity device, Map<String, String> params) {
        removeUser(device, device.getParamValue("viewer_user"));
        HTTPClientServiceResult response = sendCommand(device, USER_ADD_PATH, params, SendMethod.GET);
        return response.getStatusCode() == 200;
    }

    /**
     * Sends the user name as the selectedUser query parameter; the response is discarded.
     */
    private void removeUser(LanDeviceEntity device, String username) {
        sendCommand(device, USER_REMOVE_PATH, SendMethod.GET, "selectedUser", username);
    }

    /**
     * Builds the add-user request from the entity's viewer_user and viewer_pass, sending the
     * password twice as passwd1 and passwd2 and placing the account in the viewer group. The
     * LinkedHashMap keeps this parameter order in the request.
     */
    @Override
    protected boolean manageViewerUser(LanDeviceEntity device) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("username", device.getParamValue("viewer_user"));
        String password = device.getParamValue("viewer_pass");
        params.put("passwd1", password);
        params.put("passwd2", password);
        params.put("selectgroup", "viewer");
        return registerUser(device, params);
    }

    /**
     * First-time setup (reconfiguration false) seeds default parameters; both paths then set
     * stream paths from the video encoding and push video, mute, detection and wireless settings
     * to the camera in that order. The first failing step returns ERROR and later steps are not
     * attempted. After each successful push the matching parameter's remote value is set to its
     * value, so getParamsToUpdate no longer reports it as pending.
     */
    @Override
    protected ConfigurationStatus configure(LanDeviceEntity device, String currentAdminPassword, boolean reconfiguration) {
        boolean useNewMotionDetectionApi = modelSupportsNewMotionDetectionApi(device.getModel());
        boolean configureAudioInput = modelSupportsAudioInput(device.getModel());
        boolean noAudioDetection = modelWithoutAudioDetectionSupport(device.getModel());
        // Defaults are written only on first configuration, so a reconfiguration keeps the user's
        // choices. audio_detection is created only for models that use the new detection API, have
        // audio input and are not listed as lacking audio detection; applyValueToRemoteValue later
        // skips it when absent.
        if (!reconfiguration) {
            device.setParam("motion_detection", "OFF", "OFF");
            if (useNewMotionDetectionApi && configureAudioInput && !noAudioDetection) {
                device.setParam("audio_detection", "OFF", "OFF");
            }
            device.setParam("record_video", "OFF", "OFF");
            device.setParam("video_recording_duration", "15", "15");
            device.setParam("has_videoclip_recording", "OFF");
            device.setParam("alarm_limit", "0", "0");
            device.setParam("resolution", RESOLUTION);
            device.setParam("snapshot_generate_path", getSnapshotGeneratePath(device));
            device.setParam("snapshot_path", getSnapshotPath(device));
            device.setParam("resolution_low", RESOLUTION_LOW);
            device.setParam("snapshot_generate_path_low", getSnapshotGeneratePath(device));
            device.setParam("snapshot_path_low", getSnapshotPath(device));
            if (modelSupportsPanTilt(device.getModel())) {
                device.setParam("has_home", "ON");
                device.setParam("has_pan", "ON");
                device.setParam("has_tilt", "ON");
            }
            if (configureAudioInput && !device.getVideoEncoding().equals("MJPEG")) {
                device.setParam("mute_audio", "OFF", "OFF");
            }
            if (modelSupportsTwoWayAudio(device.getModel())) {
                device.setParam("has_two_way_audio", "ON");
                device.setParam("twa_http_path", TWA_HTTP_PATH);
                device.setParam("twa_http_max_content_length", TWA_HTTP_MAX_CONTENT_LENGTH.toString());
                device.setParam("twa_upload_type", getTwoWayAudioUploadType(device).toString());
                device.setParam("twa_sample_type", getTwoWayAudioSampleType(device).toString());
                device.setParam("twa_sample_rate", getTwoWayAudioSampleRate(device).toString());
                device.setParam("twa_channel_count", getTwoWayAudioChannelCount(device).toString());
                device.setParam("twa_codec", getTwoWayAudioCodec(device).toString());
            }
        }
        // Non-MJPEG encodings use RTSP paths, medias2 for the main path and medias1 for the low
        // path, each also for the RTSP over HTTP GET and POST variants. MJPEG uses the same
        // push_mjpeg.cgi path for both.
        if (!device.getVideoEncoding().equals("MJPEG")) {
            device.setParam("path", "medias2");
            device.setParam("path_low", "medias1");
            device.setParam("path_rtsp_over_http_get", "medias2");
            device.setParam("path_low_rtsp_over_http_get", "medias1");
            device.setParam("path_rtsp_over_http_post", "medias2");
            device.setParam("path_low_rtsp_over_http_post", "medias1");
            device.setParam("rtsp_port", "554");
            device.setParam("rtsp_over_http_port", "8088");
            device.setParam("audio_output_filters", "lowpass");
        } else {
            device.setParam("path", "cgi-bin/push_mjpeg.cgi");
            device.setParam("path_low", "cgi-bin/push_mjpeg.cgi");
        }
        // has_mute_audio is ON only when the model has audio input and the encoding is not MJPEG;
        // mute_audio is then defaulted to OFF only if absent, keeping an existing value. Otherwise
        // audio is forced muted. This must run before configureMute, which reads both parameters
        // through deviceHasAudioEnabled.
        if (configureAudioInput && !device.getVideoEncoding().equals("MJPEG")) {
            device.setParam("has_mute_audio", "ON");
            if (!device.hasParam("mute_audio")) {
                device.setParam("mute_audio", "OFF", "OFF");
            }
        } else {
            device.setParam("has_mute_audio", "OFF");
            device.setParam("mute_audio", "ON", "ON");
        }
        if (!configureVideoProfiles(device)) {
            log.warn("cannot configure video profiles");
            return ConfigurationStatus.ERROR;
        }
        applyValueToRemoteValue(device, "video_quality");
        if (!configureMute(device)) {
            log.warn("cannot configure mute settings");
            return ConfigurationStatus.ERROR;
        }
        applyValueToRemoteValue(device, "mute_audio");
        if (!configureMotionDetection(device)) {
            log.warn("cannot configure motion detection");
            return ConfigurationStatus.ERROR;
        }
        applyValueToRemoteValue(device, "motion_detection");
        applyValueToRemoteValue(device, "audio_detection");
        if (!configureWirelessSettings(device)) {
            log.warn("cannot configure wireless network settings");
            return ConfigurationStatus.ERROR;
        }
        return ConfigurationStatus.OK;
    }

    /**
     * Marks a parameter as already applied on the camera by copying its value into the remote
     * value on the in-memory entity; a missing parameter is skipped.
     */
    private void applyValueToRemoteValue(LanDeviceEntity device, String paramName) {
        LanDeviceParamEntity lanDeviceParam = device.getParam(paramName);
        if (lanDeviceParam == null) {
            return;
        }
        lanDeviceParam.setRemoteValue(lanDeviceParam.getValue());
    }

    /**
     * The getTwoWayAudio methods return fixed values for every device: codec MuLaw, 1 channel,
     * sample rate 8000, SInt16 samples and HTTP upload. configure converts them to strings and
     * stores them in the twa_ parameters.
     */
    @Override
    protected TwoWayAudioCodec getTwoWayAudioCodec(LanDeviceEntity device) {
        return TwoWayAudioCodec.MuLaw;
    }

    @Override
    protected Integer getTwoWayAudioChannelCount(LanDeviceEntity device) {
        return 1;
    }

    @Override
    protected Integer getTwoWayAudioSampleRate(LanDeviceEntity device) {
        return 8000;
    }

    @Override
    protected TwoWayAudioSampleType getTwoWayAudioSampleType(LanDeviceEntity device) {
        return TwoWayAudioSampleType.SInt16;
    }

    @Override
    protected TwoWayAudioUploadType getTwoWayAudioUploadType(LanDeviceEntity device) {
        return TwoWayAudioUploadType.HTTP;
    }

    private boolean modelSupportsTwoWayAudio(String model) {
        return modelSupportsFeature(ParameterService.ParameterCode.LANDEVICE_COMPRO_MODELS_WITH_TWO_WAY_AUDIO, model);
    }

    private boolean modelSupportsPanTilt(String model) {
        return modelSupportsFeature(ParameterService.ParameterCode.LANDEVICE_COMPRO_MODELS_WITH_PAN_TILT, model);
    }

    private String getSnapshotPath(LanDeviceEntity device) {
        return SNAPSHOT_PATH;
    }

    private String getSnapshotGeneratePath(LanDeviceEntity device) {
        return SNAPSHOT_GENERATE_PATH;
    }

    private boolean modelSupportsAudioInput(String model) {
        return modelSupportsFeature(ParameterService.ParameterCode.LANDEVICE_COMPRO_MODELS_WITH_AUDIO_INPUT, model);
    }

    /**
     * The new detection API is tied to the AVC model list: a listed model uses region strings,
     * Event-group triggers and audio detection, an unlisted one uses the regionsInBits request and
     * the eventsetting.cgi trigger.
     */
    private boolean modelSupportsNewMotionDetectionApi(String model) {
        return modelSupportsAVCEncoding(model);
    }

    /**
     * Reports success without contacting the camera, and getSupportedWirelessSettings is empty, so
     * the wireless step never fails and updateSettings never triggers it.
     */
    private boolean configureWirelessSettings(LanDeviceEntity device) {
        return true;
    }

    /**
     * Sends DHCP mode with the SSID and passphrase, or empty values for both when wifiEnabled is
     * false; a null passphrase is also sent as empty. The extra 10 is passed through to
     * sendCommand. Returns true only for a non-null reply with status 200.
     */
    private boolean uploadWirelessConfiguration(LanDeviceEntity device, boolean wifiEnabled, String ssid, String passphrase) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("wmethod", "DHCP");
        params.put("ap", wifiEnabled ? ssid : "");
        params.put("inputkey", (passphrase != null && wifiEnabled ? passphrase : ""));
        HTTPClientServiceResult response = sendCommand(device, WIRELESS_CONFIG_PATH, params, SendMethod.GET, 10);
        return response != null && response.getStatusCode() != null && response.getStatusCode() == 200;
    }

    /**
     * Called only from configureMotionDetection when motion detection is on, so for new-API models
     * the enabled region string is the one sent. Old-API models get a fixed regionsInBits string,
     * DEFAULT_REGION_SENSITIVITY and empty region strings. A non-200 reply throws
     * RuntimeException, which configureMotionDetection turns into false.
     */
    private void configureMotionDetectionRegion(LanDeviceEntity device, boolean motionDetectionEnabled, boolean useNewMotionDetectionApi) {
        Map<String, String> params = new LinkedHashMap<>();
        if (useNewMotionDetectionApi) {
            params.put("rcInfo0Save", motionDetectionEnabled ? "0_0_320_240_3" : "0_0_0_0_1");
            params.put("rcInfo1Save", "0_0_0_0_1");
            params.put("rcInfo2Save", "0_0_0_0_1");
        } else {
            params.put("regionsInBits", "1111111111111111111111111");
            params.put("sensitivity", DEFAULT_REGION_SENSITIVITY);
            params.put("rcInfo0Save", "");
            params.put("rcInfo1Save", "");
            params.put("rcInfo2Save", "");
        }
        HTTPClientServiceResult response = sendCommand(device, MOTION_DETECTION_REGION_SETTINGS_PATH, params, SendMethod.GET);
        if (response.getStatusCode() != 200) {
            log.debug("cannot configure motion detection region");
            throw new RuntimeException();
        }
    }

    /**
     * Uses the stored motion_detection and audio_detection values with no override.
     */
    private boolean configureMotionDetection(LanDeviceEntity device) {
        return configureMotionDetection(device, null, null);
    }

    /**
     * paramName and paramValue override the stored value of one detection setting, so
     * updateSingleSetting can push a change before it is saved: paramName audio_detection with
     * paramValue ON enables audio detection even while the entity still holds OFF. All existing
     * triggers are removed first, so turning both settings off leaves the camera with none. Any
     * RuntimeException from the helpers yields false, possibly after some requests have already
     * taken effect.
     */
    private boolean configureMotionDetection(LanDeviceEntity device, String paramName, String paramValue) {
        boolean motionDetectionEnabled = "motion_detection".equals(paramName) ? "ON".equals(paramValue) : "ON".equals(device.getParamValue("motion_detection"));
        boolean audioDetectionEnabled = "audio_detection".equals(paramName) ? "ON".equals(paramValue) : "ON".equals(device.getParamValue("audio_detection"));
        boolean useNewMotionDetectionApi = modelSupportsNewMotionDetectionApi(device.getModel());
        boolean configureAudioInput = modelSupportsAudioInput(device.getModel());
        try {
            removeEventTriggers(device);
            if (motionDetectionEnabled || audioDetectionEnabled) {
                configureHttpNotificationServer(device);
            }
            if (motionDetectionEnabled) {
                configureMotionDetectionRegion(device, motionDetectionEnabled, useNewMotionDetectionApi);
                configureMotionDetectionEventTrigger(device, useNewMotionDetectionApi);
            }
            // Audio detection is set up only for new-API models with audio input;
            // checkMotionDetection applies the same new-API condition when validating triggers.
            if (useNewMotionDetectionApi && audioDetectionEnabled && configureAudioInput) {
                configureAudioDetectionEventTrigger(device);
                configureAudioDetectionSensitivity(device);
            }
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    /**
     * Sends Sensitivity=1 with Submit=Save; a non-200 reply throws.
     */
    private void configureAudioDetectionSensitivity(LanDeviceEntity device) {
        HTTPClientServiceResult response = sendCommand(device, AUDIO_DETECTION_SETUP_PATH, SendMethod.GET, "Sensitivity", "1", "Submit", "Save");
        if (response.getStatusCode() != 200) {
            log.debug("cannot set audio detection sensitivity");
            throw new RuntimeException();
        }
    }

    /**
     * Lists the camera's Event group and deletes each listed trigger by id; a failed deletion
     * throws, leaving the remaining ones in place.
     */
    private void removeEventTriggers(LanDeviceEntity device) {
        List<Event> events = getEventTriggers(device);
        for (Event event : events) {
            removeEventTrigger(device, event.id);
        }
    }

    private String downloadConfigurationText(LanDeviceEntity device, String group) {
        return downloadConfigurationText(device, group, null, null);
    }

    private void removeEventTrigger(LanDeviceEntity device, String eventId) {
        HTTPClientServiceResult response = sendCommand(device, EVENT_REMOVE_PATH, SendMethod.GET, "id", eventId.toString());
        if (response.getStatusCode() != 200) {
            log.debug("cannot remove event trigger: " + eventId);
            throw new RuntimeException();
        }
    }

    /**
     * The list request throws on non-200, so callers see a RuntimeException rather than an empty
     * list.
     */
    private List<Event> getEventTriggers(LanDeviceEntity device) {
        return parseEvents(downloadConfigurationText(device, "Event"));
    }

    /**
     * Splits the body on commas and parses each piece with the inherited parseResponse, expecting
     * EventID, EventTrigger and EventAction keys. The first piece missing any of the three ends
     * the scan with break, so events after it are not returned.
     */
    private List<Event> parseEvents(String response) {
        List<Event> result = new LinkedList<>();
        String events[] = response.split(",");
        for (String eventString : events) {
            Map<String, String> eventParams = parseResponse(eventString);
            Event event = new Event(eventParams.get("EventID"), eventParams.get("EventTrigger"), eventParams.get("EventAction"));
            if (event.id == null || event.trigger == null || event.action == null) {
                break;
            }
            result.add(event);
            log.debug("found event id: " + event.id);
        }
        return result;
    }

    private void configureAudioDetectionEventTrigger(LanDeviceEntity device) {
        configureEventTrigger(device, "audio_detection");
    }

    /**
     * New-API models add a motion_detection0 trigger through the Event group; others use
     * eventsetting.cgi with tri=md, id=0 and http=on.
     */
    private void configureMotionDetectionEventTrigger(LanDeviceEntity device, boolean useNewMotionDetectionApi) {
        if (useNewMotionDetectionApi) {
            configureEventTrigger(device, "motion_detection0");
        } else {
            configureOldMotionDetectionEventTrigger(device);
        }
    }

    private void configureOldMotionDetectionEventTrigger(LanDeviceEntity device) {
        HTTPClientServiceResult response = sendCommand(device, EVENT_OLD_ADD_PATH, SendMethod.GET, "tri", "md", "id", "0", "http", "on");
        if (response.getStatusCode() != 200) {
            log.debug("cannot upload old motion event trigger configuration");
            throw new RuntimeException();
        }
    }

    /**
     * Example: eventTrigger audio_detection sends Action=Update, Group=Event,
     * EventTrigger=audio_detection and EventAction=httpNotify to param.cgi.
     */
    private void configureEventTrigger(LanDeviceEntity device, String eventTrigger) {
        uploadConfiguration(device, "Event",
                "EventTrigger", "" + eventTrigger, "EventAction", "httpNotify");
    }

    /**
     * Points the camera's HttpServer Url at this server so that triggered events reach the event
     * servlet for this MAC.
     */
    private void configureHttpNotificationServer(LanDeviceEntity device) {
        uploadConfiguration(device, "HttpServer",
                "Url", getMotionDetectionServletURL(device));
    }

    /**
     * Example: MAC AA:BB:CC:DD:EE:FF becomes serverUrl, the servlet path and /AABBCCDDEEFF.
     * checkHttpNotificationServer rebuilds the same string to compare, so both go through this
     * method.
     */
    private String getMotionDetectionServletURL(LanDeviceEntity device) {
        return new StringBuilder().append(serverUrl).append(COMPRO_EVENT_SERVLET_PATH).append("/").append(device.getMac().replace(":", "")).toString();
    }

    /**
     * Enables dual stream mode, then configures stream 1 at RESOLUTION_LOW with the low bitrate
     * and stream 2 at RESOLUTION with the main bitrate, both at the encoding's fps from the
     * preset. && short-circuits, so a failure skips the remaining uploads and returns false.
     */
    private boolean configureVideoProfiles(LanDeviceEntity device) {
        VideoQuality videoQuality = getVideoQuality(device, videoQualities);
        String videoEncoding = device.getVideoEncoding();
        int fps = videoQuality.getFps(videoEncoding);
        return enableDualStreamMode(device) &&
                configureVideoProfile(device, 1, RESOLUTION_LOW, videoQuality.getBitrateLow(videoEncoding), fps) &&
                configureVideoProfile(device, 2, RESOLUTION, videoQuality.getBitrate(videoEncoding), fps);
    }

    /**
     * Writes the same audio enable flag to both streams; stream 2 is skipped when stream 1 fails.
     */
    private boolean configureMute(LanDeviceEntity device) {
        boolean audioEnabled = deviceHasAudioEnabled(device);
        return configureMute(device, 1, audioEnabled) &&
                configureMute(device, 2, audioEnabled);
    }

    /**
     * Audio counts as enabled only when the encoding is not MJPEG, has_mute_audio is ON and
     * mute_audio is not ON; a missing mute_audio therefore counts as unmuted.
     */
    private boolean deviceHasAudioEnabled(LanDeviceEntity device) {
        return !"MJPEG".equals(device.getVideoEncoding()) &&
                "ON".equals(device.getParamValue("has_mute_audio")) &&
                !"ON".equals(device.getParamValue("mute_audio"));
    }

    /**
     * Builds Action=Update and Group, then reads arguments as key and value pairs in order; an odd
     * number of arguments throws ArrayIndexOutOfBoundsException on the last key, and a repeated
     * key overwrites the earlier value. Non-200 throws RuntimeException, the failure signal the
     * boolean wrappers catch.
     */
    private void uploadConfiguration(LanDeviceEntity device, String group, String...arguments) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Update");
        params.put("Group", group);
        for (int i = 0; i < arguments.length; i += 2) {
            params.put(arguments[i], arguments [i + 1]);
        }
        HTTPClientServiceResult response = sendCommand(device, UPDATE_CONFIG_PATH, params, SendMethod.GET);
        if (response.getStatusCode() != 200) {
            log.debug("cannot upload configuration");
            throw new RuntimeException();
        }
    }

    /**
     * Example: streamId 1, RESOLUTION_LOW, bitrateIndex 3 and fps 5 send Stream=S1,
     * Resolution=320x240, Compression=3, FPS=5, Codec set to the device's video encoding and
     * DynamicFPS=100. checkVideoProfile later expects Video.Compression to equal the same bitrate
     * value.
     */
    private boolean configureVideoProfile(LanDeviceEntity device, Integer streamId, String resolution, Integer bitrateIndex, Integer fps) {
        try {
            String streamIdString = "S" + streamId.toString();
            uploadConfiguration(device, "Video",
                    "Stream", streamIdString,
                    "Resolution", resolution,
                    "Compression", bitrateIndex.toString(),
                    "FPS", fps.toString(),
                    "Codec", device.getVideoEncoding(),
                    "DynamicFPS", "100");
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    /**
     * Sends Enable=YES or NO for stream S plus streamId; a RuntimeException becomes false.
     */
    private boolean configureMute(LanDeviceEntity device, Integer streamId, Boolean audioEnabled) {
        try {
            String streamIdString = "S" + streamId.toString();
            uploadConfiguration(device, "Audio",
                    "Stream", streamIdString,
                    "Enable", audioEnabled ? "YES" : "NO");
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    /**
     * Sets DualStreamMode=YES in the Camera group; checkVideoProfile later expects
     * Video.DualStream to be YES for each stream.
     */
    private boolean enableDualStreamMode(LanDeviceEntity device) {
        try {
            uploadConfiguration(device, "Camera",
                    "DualStreamMode", "YES");
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    /**
     * A POST is accepted only when the result is OK and the body text equals OK exactly,
     * case-sensitive.
     */
    @Override
    protected boolean isCorrectPostResponse(HTTPClientServiceResult response) {
        if (response == null || response.getResult() != HTTPClientServiceResult.Result.OK) {
            return false;
        } else {
            return "OK".equals(response.getBodyAsText());
        }
    }

    @Override
    protected boolean specialResponseKey(Map<String, String> parsedResponse,
            String key, String value) {
        return false;
    }

    /**
     * Pan commands are fixed relative URLs returned regardless of model; the home move serves as
     * pan center.
     */
    @Override
    public ControlParams getControlParams() {
        ControlParams controlParams = new ControlParams();
        controlParams.setPanLeft("/cgi-bin/view/cammove.cgi?move=left");
        controlParams.setPanRight("/cgi-bin/view/cammove.cgi?move=right");
        controlParams.setPanUp("/cgi-bin/view/cammove.cgi?move=up");
        controlParams.setPanDown("/cgi-bin/view/cammove.cgi?move=down");
        controlParams.setPanCenter("/cgi-bin/view/cammove.cgi?move=home");
        return controlParams;
    }

    /**
     * For each settings group with at least one pending parameter, reconfigures the whole group
     * from the entity's stored values and, on success, saves every non-null value of the group as
     * both value and remote value. Groups are handled independently, so a failure in one leaves
     * that group pending while the others proceed.
     */
    @Override
    public void updateSettings(LanDeviceEntity device) {
        Set<String> paramsToUpdate = getParamsToUpdate(device);
        if (hasSettingsToUpdate(paramsToUpdate, getSupportedMotionDetectionSettings()) && configureMotionDetection(device)) {
            synchronizeSettings(device, getSupportedMotionDetectionSettings());
        }
        if (hasSettingsToUpdate(paramsToUpdate, getSupportedVideoSettings()) && configureVideoProfiles(device)) {
            synchronizeSettings(device, getSupportedVideoSettings());
        }
        if (hasSettingsToUpdate(paramsToUpdate, getSupportedMuteSettings()) && configureMute(device)) {
            synchronizeSettings(device, getSupportedMuteSettings());
        }
        if (hasSettingsToUpdate(paramsToUpdate, getSupportedWirelessSettings()) && configureWirelessSettings(device)) {
            synchronizeSettings(device, getSupportedWirelessSettings());
        }
    }

    /**
     * Parameters missing from the entity are skipped, and synchronizeSetting's result is not
     * checked here.
     */
    private void synchronizeSettings(LanDeviceEntity device, Set<String> settings) {
        for (String setting : settings) {
            String value = device.getParamValue(setting);
            if (value != null) {
                synchronizeSetting(device, setting, value);
            }
        }
    }

    /**
     * True when the two sets share at least one name; with an empty supportedSettings set, as for
     * wireless, it is always false.
     */
    private boolean hasSettingsToUpdate(Set<String> paramsToUpdate, Set<String> supportedSettings) {
        for (String paramToUpdate : paramsToUpdate) {
            for (String supportedSetting : supportedSettings) {
                if (paramToUpdate.equals(supportedSetting)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A parameter is pending when it belongs to a supported group and its value differs from its
     * remote value; a null device or one without parameters yields an empty set.
     */
    private Set<String> getParamsToUpdate(LanDeviceEntity device) {
        if (device == null || device.getLanDeviceParams() == null || device.getLanDeviceParams().isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> supportedSettings = getSupportedSettings();
        Set<String> params = new HashSet<>();
        for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
            if (supportedSettings.contains(param.getName()) &&
                    !param.getValue().equals(param.getRemoteValue())) {
                params.add(param.getName());
            }
        }
        log.debug("params to update: " + params);
        return params;
    }

    /**
     * Rejects names outside the supported groups, then pushes the group the name belongs to. Only
     * the detection group takes paramValue directly; video and mute pushes read what is already
     * stored on the entity, for example deviceHasAudioEnabled reads mute_audio from it. On success
     * the new value is written as value and remote value, and a failed database update turns the
     * result into ERROR even though the camera was changed.
     */
    @Override
    public UpdateSettingStatus updateSingleSetting(LanDeviceEntity device, String paramName, String paramValue) {
        if (!getSupportedSettings().contains(paramName)) {
            log.debug("trying to update unsupported parameter " + paramName);
            return UpdateSettingStatus.FAILED_PARAMUNSUPPORTED;
        }
        UpdateSettingStatus status = UpdateSettingStatus.SUCCESS;
        if (getSupportedMotionDetectionSettings().contains(paramName) && !configureMotionDetection(device, paramName, paramValue)) {
            status = UpdateSettingStatus.ERROR;
        }
        if (getSupportedVideoSettings().contains(paramName) && !configureVideoProfiles(device)) {
            status = UpdateSettingStatus.ERROR;
        }
        if (getSupportedMuteSettings().contains(paramName) && !configureMute(device)) {
            status = UpdateSettingStatus.ERROR;
        }
        if (getSupportedWirelessSettings().contains(paramName) && !configureWirelessSettings(device)) {
            status = UpdateSettingStatus.ERROR;
        }
        if (status == UpdateSettingStatus.SUCCESS) {
            if (!synchronizeSetting(device, paramName, paramValue)) {
                log.warn("Setting " + paramName + " has not been updated in database");
                status = UpdateSettingStatus.ERROR;
            }
        } else {
            log.warn("error setting parameter " + paramName + " to value " + paramValue);
        }
        return status;
    }

    /**
     * Writes paramValue as both the value and the remote value through lanDeviceService, so the
     * parameter stops counting as pending; returns that service's result.
     */
    private boolean synchronizeSetting(LanDeviceEntity device, String paramName, String paramValue) {
        log.debug("synchronizing options for device " + device.getMac() + ": " + paramName + "=" + paramValue);
        return lanDeviceService.updateLanDeviceParam(
                device.getLanDeviceId(),
                paramName,
                paramValue,
                paramValue); // remote value
    }

    @Override
    public AccessVerificationStatus checkStatus(LanDevice device) {
        return checkStatus(device, CONN_CHECK_URL);
    }

    /**
     * Union of the groups: motion_detection, audio_detection, video_quality and mute_audio, with
     * the wireless group adding none. Fresh sets are built on every call.
     */
    @Override
    public Set<String> getSupportedSettings() {
        Set<String> supportedSettings = new HashSet<>();
        supportedSettings.addAll(getSupportedMotionDetectionSettings());
        supportedSettings.addAll(getSupportedVideoSettings());
        supportedSettings.addAll(getSupportedMuteSettings());
        supportedSettings.addAll(getSupportedWirelessSettings());
        return supportedSettings;
    }

    private Set<String> getSupportedMotionDetectionSettings() {
        Set<String> supportedSettings = new HashSet<>();
        supportedSettings.add("motion_detection");
        supportedSettings.add("audio_detection");
        return supportedSettings;
    }

    private Set<String> getSupportedVideoSettings() {
        Set<String> supportedSettings = new HashSet<>();
        supportedSettings.add("video_quality");
        return supportedSettings;
    }

    private Set<String> getSupportedMuteSettings() {
        Set<String> supportedSettings = new HashSet<>();
        supportedSettings.add("mute_audio");
        return supportedSettings;
    }

    private Set<String> getSupportedWirelessSettings() {
        return new HashSet<>();
    }

    /**
     * Reads the MACaddress key of the MACaddress group; any RuntimeException, including one from a
     * non-200 reply, gives null.
     */
    @Override
    public String getMacAddress(LanDeviceEntity device) {
        String result = null;
        try {
            result = downloadConfiguration(device, "MACaddress").get("MACaddress");
        } catch (RuntimeException e) {
            result = null;
        }
        return result;
    }

    private Map<String, String> downloadConfiguration(LanDeviceEntity device, String group) {
                return downloadConfiguration(device, group, null, null);
    }

    /**
     * A failed scan returns an empty list rather than null.
     */
    @Override
    public List<WlanAccessPoint> getWirelessNetworks(LanDeviceEntity device) {
        HTTPClientServiceResult response = sendCommand(device, WIRELESS_SETTINGS_PATH, SendMethod.GET);
        if (response == null || response.getStatusCode() == null || response.getStatusCode() != 200) {
            log.debug("cannot get wireless networks for LD " + device.getMac());
            return new LinkedList<>();
        }
        return parseWirelessNetworksHtml(response.getBodyAsText());
    }

    /**
     * Each row matched by the pattern becomes one access point, and rows that do not fit the exact
     * markup are skipped. The page carries no BSSID, so it is set to empty, and every entry is
     * marked infrastructure mode.
     */
    private List<WlanAccessPoint> parseWirelessNetworksHtml(String html) {
        List<WlanAccessPoint> result = new LinkedList<>();
        Matcher matcher = wirelessPattern.matcher(html);
        while (matcher.find()) {
            WlanAccessPoint wap = new WlanAccessPoint();
            wap.setSsid(getWirelessMatcherValue(matcher, WirelessMatcherGroup.SSID));
            wap.setSignalStrength(getWirelessSignalStrength(getWirelessMatcherValue(matcher, WirelessMatcherGroup.STRENGTH_DB)));
            wap.setChannel(Integer.parseInt(getWirelessMatcherValue(matcher, WirelessMatcherGroup.CHANNEL)));
            wap.setEncryptionModes(getWirelessModes(getWirelessMatcherValue(matcher, WirelessMatcherGroup.ENCRYPTION_BOOLEAN)));
            wap.setBssid("");
            wap.setWlanMode(WlanAccessPoint.WlanMode.INFRASTRUCTURE);
            log.debug("found wireless AP: " + wap.toString());
            result.add(wap);
        }
        return result;
    }
    
    /**
     * Reads the system information page; a failed request returns an empty string, which
     * getVersion passes on.
     */
    public String getFirmwareVersion(LanDeviceEntity device) {
        HTTPClientServiceResult response = sendCommand(device, SYSTEM_INFO_PATH, SendMethod.GET);
        if (response == null || response.getStatusCode() == null || response.getStatusCode() != 200) {
            log.debug("cannot get firmware version for LD " + device.getMac());
            return "";
        }
        return parseFirmwareVersion(response.getBodyAsText());
    }

    /**
     * Takes the text after the marker var firmver=" up to the next "; so a page containing var
     * firmver="abc"; yields abc.
     */
    private String parseFirmwareVersion(String html) {
        String firmwareVersionKey = "var firmver=\"";
        Integer startIndex = html.indexOf(firmwareVersionKey) + firmwareVersionKey.length();
        Integer endIndex = html.indexOf("\";", startIndex);
        return html.substring(startIndex, endIndex);
    }

    /**
     * Converts the captured digits to a figure on a 0 to 100 scale: 65 (from -65 dBm) becomes -65,
     * then 2 × (-65 + 100) = 70, and the result is passed to Utils.clamp with bounds 0 and 100.
     * The linear map gives 100 at -50 dBm and 0 at -100 dBm.
     */
    private Integer getWirelessSignalStrength(String value) {
        Integer result = Integer.parseInt(value) * -1;
        result = 2 * (result + 100);
        return Utils.clamp(result, 0, 100);
    }

    /**
     * on, in any case, maps to a passphrase mode with unknown algorithm; anything else, which the
     * pattern limits to off, maps to open with no algorithm.
     */
    private List<EncryptionMode> getWirelessModes(String value) {
        List<EncryptionMode> result = new LinkedList<>();
        if ("ON".equalsIgnoreCase(value)) {
            result.add(new EncryptionMode(EncryptionMode.Encryption.PASSPHRASE, EncryptionMode.Algorithm.UNKNOWN));
        } else {
            result.add(new EncryptionMode(EncryptionMode.Encryption.OPEN, EncryptionMode.Algorithm.NONE));
        }
        return result;
    }

    private String getWirelessMatcherValue(Matcher matcher, WirelessMatcherGroup field) {
        return matcher.group(field.ordinal());
    }

    @Override
    public String getConnCheckUrl() {
        return CONN_CHECK_URL;
    }

    /**
     * A missing video_quality parameter is reported as INCORRECT before any request. Otherwise
     * video profiles are checked before detection, and the first mismatch or failed request raises
     * RuntimeException, reported as INCORRECT.
     */
    @Override
    public CheckConfigurationStatus checkConfiguration(LanDeviceEntity device) {
        if (device.getParam("video_quality") == null) {
            log.debug("Video quality param missing.");
            return CheckConfigurationStatus.INCORRECT;
        }
        try {
            checkVideoProfiles(device);
            checkMotionDetection(device);
        } catch (RuntimeException e) {
            return CheckConfigurationStatus.INCORRECT;
        }
        return CheckConfigurationStatus.CORRECT;
    }

    /**
     * Region and trigger checks always run; the notification URL is checked only when either
     * detection setting is ON. Audio triggers are allowed only for new-API models.
     */
    private void checkMotionDetection(LanDeviceEntity device) {
        boolean useNewMotionDetectionApi = modelSupportsNewMotionDetectionApi(device.getModel());
        boolean motionDetectionEnabled = "ON".equals(device.getParamValue("motion_detection"));
        boolean audioDetectionEnabled = "ON".equals(device.getParamValue("audio_detection"));
        checkMotionDetectionRegion(device, motionDetectionEnabled, useNewMotionDetectionApi);
        checkEventTriggers(device, motionDetectionEnabled, audioDetectionEnabled && useNewMotionDetectionApi);
        if (motionDetectionEnabled || audioDetectionEnabled) {
            checkHttpNotificationServer(device);
        }
    }

    private void checkHttpNotificationServer(LanDeviceEntity device) {
        Map<String, String> result = downloadConfiguration(device, "HttpServer");
        checkParamValue(result, "EnableHTTPServer", "YES");
        checkParamValue(result, "URL", getMotionDetectionServletURL(device));
    }

    /**
     * Rejects any trigger whose action is not HTTP, and any motion or audio trigger present while
     * that detection is off. It does not require a wanted trigger to exist, so a camera with no
     * triggers passes this step.
     */
    private void checkEventTriggers(LanDeviceEntity device, boolean motionDetectionEnabled, boolean audioDetectionEnabled) {
        List<Event> events = getEventTriggers(device);
        for (Event event : events) {
            if (/* motion trigger present while motion detection disabled */
                    (event.trigger.equalsIgnoreCase("Motion_Detection") && !motionDetectionEnabled) ||
                    /* audio trigger present while audio detection disabled */
                    (event.trigger.equalsIgnoreCase("Audio_Detection") && !audioDetectionEnabled) ||
                    /* wrong action */
                    !event.action.equalsIgnoreCase("HTTP")
                    ) {
                log.debug("invalid event trigger configuration");
                throw new RuntimeException();
            }
        }
    }

    /**
     * Old-API models always throw here, so checkConfiguration reports INCORRECT for them. New-API
     * models must report region 0 with sensitivity 3, X0 and Y0 at 0, and X1 and Y1 at 100 when
     * motion detection is ON or 0 when it is OFF.
     */
    private void checkMotionDetectionRegion(LanDeviceEntity device, boolean motionDetectionEnabled, boolean useNewMotionDetectionApi) {
        if (useNewMotionDetectionApi) {
            Map<String, String> result = downloadConfiguration(device, "MotionDetect", "Region", "0");
            checkParamValue(result, "Region", "0");
            checkParamValue(result, "Sensitivity", "3");
            checkParamValue(result, "X0", "0");
            checkParamValue(result, "Y0", "0");
            String value = motionDetectionEnabled ? "100" : "0";
            checkParamValue(result, "X1", value);
            checkParamValue(result, "Y1", value);
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Recomputes the expected fps and bitrates from the same presets configureVideoProfiles uses,
     * and checks stream 1 against the low values and stream 2 against the main ones.
     */
    private void checkVideoProfiles(LanDeviceEntity device) {
        VideoQuality videoQuality = getVideoQuality(device, videoQualities);
        String videoEncoding = device.getVideoEncoding();
        int fps = videoQuality.getFps(videoEncoding);
        boolean audioEnabled = deviceHasAudioEnabled(device);
        checkVideoProfile(device, 1, RESOLUTION_LOW, fps, videoQuality.getBitrateLow(videoEncoding), audioEnabled);
        checkVideoProfile(device, 2, RESOLUTION, fps, videoQuality.getBitrate(videoEncoding), audioEnabled);
    }

    /**
     * Fetches the Video and Audio groups for stream S plus profileId and compares resolution, fps,
     * compression, dual stream and audio enable; keys in these replies carry the group name as a
     * prefix.
     */
    private void checkVideoProfile(LanDeviceEntity device, int profileId, String expectedResolution, Integer expectedFps, Integer expectedBitrate, Boolean audioEnabled) {
        String streamId = "S"+profileId;
        Map<String, String> result = downloadConfiguration(device, "Video", "Stream", streamId);
        checkParamValue(result, "Video.Resolution", expectedResolution);
        checkParamValue(result, "Video.FPS", expectedFps.toString());
        checkParamValue(result, "Video.Compression", expectedBitrate.toString());
        checkParamValue(result, "Video.DualStream", "YES");

        Map<String, String> audioResult = downloadConfiguration(device, "Audio", "Stream", streamId);
        checkParamValue(audioResult, "Audio.Enable", audioEnabled ? "YES" : "NO");
    }

    /**
     * Case-insensitive comparison; a key missing from the reply gives null, which never equals the
     * expected value, so it throws as well.
     */
    private void checkParamValue(Map <String, String> params, String key, String expectedValue) {
        String value = params.get(key);
        if (!expectedValue.equalsIgnoreCase(value)) {
            log.debug("configuration values mismatch: received "+value+", expected "+expectedValue);
            throw new RuntimeException();
        }
    }

    /**
     * Sends Action=List and Group, plus one extra key and value when both are non-null, for
     * example Group=Video and Stream=S2. Non-200 throws RuntimeException; the body is returned
     * unparsed.
     */
    private String downloadConfigurationText(LanDeviceEntity device, String group, String additionalKey, String additionalValue) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "List");
        params.put("Group", group);
        if (additionalKey != null && additionalValue != null) {
            params.put(additionalKey, additionalValue);
        }
        HTTPClientServiceResult response = sendCommand(device, LIST_CONFIG_PATH, params, SendMethod.GET);
        if (response.getStatusCode() != 200) {
            log.debug("error getting configuration");
            throw new RuntimeException();
        }
        return response.getBodyAsText();
    }

    /**
     * Parses the listed body into key and value pairs with the inherited parseResponse.
     */
    private Map<String, String> downloadConfiguration(LanDeviceEntity device, String group, String additionalKey, String additionalValue) {
        return parseResponse(downloadConfigurationText(device, group, additionalKey, additionalValue));
    }

    @Override
    public String getVersion(LanDeviceEntity device) {
        return getFirmwareVersion(device);
    }

    /**
     * Returns false without contacting the device.
     */
    public boolean upgradeFirmwareOld(LanDeviceEntity device) {
        return false;
    }

    /**
     * Sequence: stop processes on the camera, wait 2 s, upload the firmware in a multipart POST,
     * poll until upload progress codes appear, close the upload client's connections, poll until a
     * final status and accept only SUCCESS. After another 2 s the status=2 request is sent and its
     * result returned. Any exception, including an interrupt during the sleeps, ends the upgrade
     * with false.
     */
    @Override
    public boolean upgradeFirmware(LanDeviceEntity device) {
        log.debug("start upgradeFirmware(device with lanDeviceId="
                + device.getLanDeviceId() + ")");
        try {
            if (!sendKillProcessRequest(device)) {
                return false;
            }

            // some time sleep after kill process
            Thread.sleep(2_000L);

            HttpClient httpclient = httpClientFactory.getHttpClient();
            if (!sendUploadFirmwareRequest(device, httpclient)) {
                return false;
            }

            // This loop has no attempt limit; its code is replaced by the waitForUpgradeComplete
            // result, which alone decides success.
            Integer status = waitForUploadComplete(device);

            // The connection manager is closed once the upload has progressed; later polls go
            // through sendCommand, not this client.
            shutdownConnection(httpclient);

            // send repeatedly some command to device to get upload status to get correct status
            status = waitForUpgradeComplete(device);
            if (!isUploadStatusSuccess(status)) {
                return false;
            }
            // some time sleep after upgrade firmware
            Thread.sleep(2_000L);
            return sendReloadRequest(device);
            
        } catch (Exception e) {
            log.warn("Failed to upgrade firmware for device with lanDeviceId="
                    + device.getLanDeviceId() + ": " + e.getMessage() + ".");
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Calls killps.cgi; a non-200 reply ends the upgrade before any file is sent.
     */
    private boolean sendKillProcessRequest(LanDeviceEntity device)
            throws ClientProtocolException, IOException {
        log.debug("start sendKillProcessRequest(device with lanDeviceId="
                + device.getLanDeviceId() + ")");
        HTTPClientServiceResult response = sendCommand(device,
                KILL_PROCESS_CMD,
                HttpCommand.SendMethod.GET);
        if (response.getStatusCode() != 200) {
            log.debug("cannot kill process");
            return false;
        }
        return true;
    }

    private void shutdownConnection(HttpClient httpclient) {
        log.debug("start shutdownConnection");
        httpclient.getConnectionManager().shutdown();
    }

    /**
     * Forces HTTP/1.0 with Connection: close on the factory's client, adds the cookie and
     * authorization headers built by the inherited helpers, and sends the file at firmwares plus
     * the device description's file name as the uploadfile part with three empty form fields. A
     * missing or unreadable file returns false before anything is sent. Success only means the
     * reply carried an entity; the status code is not checked and progress is judged by later
     * polling.
     */
    private boolean sendUploadFirmwareRequest(LanDeviceEntity device,
            HttpClient httpclient) throws ClientProtocolException, IOException,
            InterruptedException {
        log.debug("start sendUploadFirmwareRequest(device with lanDeviceId="
                + device.getLanDeviceId() + ")");
        // set apache http protocol version to 1.0
        httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_0);

        HttpPost httppost = new HttpPost(
                getUpgradeFirmwareUrl(UPGRADE_FIRMWARE_CMD));
        httppost.addHeader("Cookie", getUpgradeFirmwareCookie(device));
        httppost.addHeader("Authorization", getAuthorizationHeader(device));
        // keep alive off
        httppost.setHeader("Connection", "close");

        File firmware = systemSupport.getFile(
                firmwares + "/"
                        + device.getDeviceDesc().getFirmwareFile());
        if (!isFileReadable(firmware)) {
            log.warn("Can not read firmware file for device with lanDeviceId="
                    + device.getLanDeviceId() + ".");
            return false;
        }

        MultipartEntity multipart = new MultipartEntity();
        FileBody fileBody = new FileBody(firmware, "application/macbinary");

        multipart.addPart("uploadfile", fileBody);
        multipart.addPart("submit_button", new StringBody(""));
        multipart.addPart("change_action", new StringBody(""));
        multipart.addPart("action", new StringBody(""));
        httppost.setEntity(multipart);
        HttpResponse response = httpclient.execute(httppost);

        if (response.getEntity() == null) {
            log.warn("Missing entity in upgrade firmware response for device with lanDeviceId="
                    + device.getLanDeviceId() + ".");
            return false;
        }
        return true;
    }
    
    /**
     * Sends status=2 to the upload status endpoint after a successful upgrade; true on HTTP 200.
     */
    private boolean sendReloadRequest(LanDeviceEntity device)
            throws ClientProtocolException, IOException,
            InterruptedException {
        log.debug("start sendUploadFirmwareRequest(device with lanDeviceId="
                + device.getLanDeviceId() + ")");
        Map<String, String> params = new HashMap<>();
        params.put("status", "2");
        HTTPClientServiceResult response = sendCommand(device,
                UPLOAD_STATUS_CMD,
                params,
                HttpCommand.SendMethod.GET);
        if (response.getStatusCode() != 200) {
            log.debug("cannot kill process");
            return false;
        }
        return true;
    }
    
    /**
     * Parses the whole body as an integer status; a non-numeric body becomes -1, which
     * waitForUpgradeComplete counts as an unexpected reply.
     */
    private Integer checkUploadStatus(LanDeviceEntity device) {
        HTTPClientServiceResult response = sendUploadStatusRequest(device);
        String responseText = response.getBodyAsText();
        log.debug("uploadStatus response for " + device.getMac() + " = "
                + responseText);
        Integer status = null;
        try {
            status = Integer.parseInt(responseText);
        } catch (NumberFormatException e) {
            log.debug("cannot parse response");
            status = -1;
        }
        return status;
    }

    private boolean isUploadStatusSuccess(Integer status) {
        return UploadStatus.SUCCESS.equals(status);
    }
    
    /**
     * Polls once per second until the code is SUCCESS or one of the upload, verify or flash
     * complete codes; failure codes such as WRONG_FIRMWARE do not end this loop.
     */
    private Integer waitForUploadComplete(LanDeviceEntity device) throws InterruptedException {
        List<Integer> expectedCodes = new ArrayList<>();
        expectedCodes.add(UploadStatus.SUCCESS);
        expectedCodes.add(UploadStatus.UPLOAD_COMPLETE);
        expectedCodes.add(UploadStatus.VERIFY_COMPLETE);
        expectedCodes.add(UploadStatus.FLASH_COMPLETE);

        Integer code = null;
        do {
            Thread.sleep(1_000L);
            code = checkUploadStatus(device);
        } while (!expectedCodes.contains(code));
        return code;
    }

    /**
     * Polls once per second until a final code: SUCCESS or one of the failure codes. Progress
     * codes are waited on without limit; any other reply, such as -1, ERROR or UNKNOWN, counts as
     * a trial, and the 30th one returns ERROR. Trials are never reset, so 30 such replies
     * scattered over the wait also end it.
     */
    private Integer waitForUpgradeComplete(LanDeviceEntity device) throws InterruptedException {
        List<Integer> expectedCodes = new ArrayList<>();
        expectedCodes.add(UploadStatus.SUCCESS);
        expectedCodes.add(UploadStatus.WRONG_FIRMWARE);
        expectedCodes.add(UploadStatus.FILE_OVER_SIZE);
        expectedCodes.add(UploadStatus.UPLOAD_OVER_10_MINUTES);
        expectedCodes.add(UploadStatus.FAILED);

        List<Integer> pendingCodes = new ArrayList<>();
        pendingCodes.add(UploadStatus.UPLOAD_COMPLETE);
        pendingCodes.add(UploadStatus.VERIFY_COMPLETE);
        pendingCodes.add(UploadStatus.FLASH_COMPLETE);
        
        int trial = 0;
        int maxTrial = 30;
        Integer code = null;
        do {
            Thread.sleep(1_000L);
            code = checkUploadStatus(device);
            
            if (!pendingCodes.contains(code) && !expectedCodes.contains(code)) {
                trial++;
            }
            if (trial >= maxTrial) {
                return UploadStatus.ERROR;
            }
        } while (!expectedCodes.contains(code));
        return code;
    }

    /**
     * The rnd parameter carries the current time, so consecutive polls send different queries.
     */
    private HTTPClientServiceResult sendUploadStatusRequest(LanDeviceEntity device) {
        Map<String, String> params = new HashMap<>();
        params.put("rnd", String.valueOf(systemSupport.currentTimeMillis()));
        return sendCommand(device, UPLOAD_STATUS_CMD, params, SendMethod.GET);
    }

    /**
     * Looks up the configured wifi_ssid in a fresh scan and returns the signal figure of the first
     * exact SSID match; null when no SSID is configured or the network is not seen.
     */
    @Override
    public Integer checkRSSI(LanDeviceEntity device) {
        String ssid = device.getParamValue("wifi_ssid");
        if (ssid == null) {
            log.debug("cannot find configured WiFi SSID for device " + device.getMac());
            return null;
        }
        List<WlanAccessPoint> waps = getWirelessNetworks(device);
        if (waps == null) {
            log.debug("no wireless networks found during scanning for device " + device.getMac());
        }
        for (WlanAccessPoint wap : waps) {
            if (ssid.equals(wap.getSsid())) {
                return wap.getSignalStrength();
            }
        }
        log.debug("configured SSID " + ssid + " network not found during scanning for device " + device.getMac());
        return null;
    }

    /**
     * Any non-empty body counts as OK; its content is not inspected.
     */
    @Override
    protected AccessVerificationStatus processCheckStatusResponse(HTTPClientServiceResult response, LanDevice device) {
        return (response.getBodyAsText().length() == 0) ? AccessVerificationStatus.ERROR
                : AccessVerificationStatus.OK;
    }

    @Override
    public boolean hasNativeRtspOverHttpSupport() {
        return false;
    }

    /**
     * Runs discovery through the gateway client and returns the IP of the first device whose MAC
     * matches case-insensitively, or null.
     */
    @Override
    public String getIpAddress(String gatewayClientMac, String lanDeviceMac) {
        CameraDiscoveryService cameraDiscovery = getCameraDiscoveryService();
        List<DiscoveredLanDevice> devices = cameraDiscovery.discover(gatewayClientMac);
        for (DiscoveredLanDevice device : devices) {
            log.debug("comparing LD MAC "+lanDeviceMac+" with found "+device.getMac());
            if (device.getMac().equalsIgnoreCase(lanDeviceMac)) {
                return device.getIpAddress();
            }
        }
        return null;
    }

    /**
     * Starts from the base result and, for the first discovered device whose MAC matches,
     * overrides IP, port and login fields; with no match the base result is returned unchanged.
     */
    @Override
    public LanDevice getLanDevice(GatewayDevice gatewayDevice, String lanDeviceMac) {
        LanDevice lanDevice = super.getLanDevice(gatewayDevice, lanDeviceMac);
        CameraDiscoveryService cameraDiscovery = serviceFactory.getComproCameraDiscoveryService();
        List<DiscoveredLanDevice> devices = cameraDiscovery.discover(gatewayDevice.getMac());
        for (DiscoveredLanDevice device : devices) {
            if (!device.getMac().equalsIgnoreCase(lanDeviceMac)) {
                continue;
            }
            lanDevice.setIpAddress(device.getIpAddress());
            lanDevice.setPort(device.getPort());
            lanDevice.setUser("admin");
            lanDevice.setPass("admin");
            break;
        }
        return lanDevice;
    }

    @Override
    public CameraDiscoveryService getCameraDiscoveryService() {
        return serviceFactory.getComproCameraDiscoveryService();
    }

    @Override
    public AuthType getAuthType() {
        return null;
    }

    @Override
    public String getAVCVideoCodec(LanDeviceEntity device) {
        return "H264";
    }

    @Override
    protected boolean modelSupportsAVCEncoding(String model) {
        return modelSupportsFeature(ParameterService.ParameterCode.LANDEVICE_COMPRO_MODELS_WITH_AVC, model);
    }

    @Override
    protected boolean modelWithoutAudioDetectionSupport(String model) {
        return modelSupportsFeature(ParameterService.ParameterCode.LANDEVICE_COMPRO_MODELS_WITHOUT_AUDIO_DETECTION, model);
    }

    /**
     * Splits the configured comma-separated list and requires an exact match without trimming: the
     * list A, B does not contain B, because its second entry is ' B'. A missing parameter logs a
     * warning and reports the feature unsupported.
     */
    private boolean modelSupportsFeature(ParameterService.ParameterCode parameter, String model) {
        String supportedModels = parameterService.getParameterValue(parameter);
        if (supportedModels == null) {
            log.warn("missing parameter entry for code: " + parameter);
            return false;
        }
        String supportedModelsArray[] = supportedModels.split(",");
        return Arrays.asList(supportedModelsArray).contains(model);
    }

    @Override
    public boolean isRtcpOverRtspSupported() {
        return false;
    }
}
