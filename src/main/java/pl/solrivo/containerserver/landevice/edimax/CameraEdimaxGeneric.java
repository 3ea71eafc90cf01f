/*
 * Drives Edimax network cameras over HTTP. It fills the device's stream and snapshot path params,
 * pushes a video profile derived from the device's quality level, and reads back the profile,
 * firmware version and MAC address. Every request in this file is a GET, either to /form/enet or
 * to param.cgi with action=update for writes, and to param.cgi with action=list for reads, whose
 * text goes through the inherited parseResponse. configureVideoProfiles and checkVideoProfiles use
 * the same videoQualities lookup and the same stream index rule, so the profile written by
 * configure is the one checkConfiguration expects. The private helpers report failures by throwing
 * RuntimeException, and the public methods turn that into a status, false or null.
 */
package pl.solrivo.containerserver.landevice.edimax;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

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
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;

/**
 * Prototype scope gives each lookup its own instance, so the inherited fields set in the
 * constructor belong to that instance alone.
 */
@Component("CameraEdimaxGeneric")
@Scope("prototype")
public class CameraEdimaxGeneric extends GenericCamera {
    /**
     * One entry per quality level, holding an MJPEG frame rate and quality, an AVC frame rate and
     * the pair passed to setBitrateH264. configureVideoProfile sends the value getBitrate yields
     * as Image.I<n>.Appearance.Compression, and checkVideoProfile expects that same value back.
     */
    static Map<VideoQualityLevel, VideoQuality> videoQualities = new HashMap<VideoQualityLevel, VideoQuality>() {
        private static final long serialVersionUID = 7701008495985849573L;

        {
            put(VideoQualityLevel.ACCEPTABLE, new VideoQuality().setFpsMjpeg(3).setQualityMjpeg(4).setFpsAvc(10).setBitrateH264(38, 38));
            put(VideoQualityLevel.MODERATE, new VideoQuality().setFpsMjpeg(5).setQualityMjpeg(3).setFpsAvc(15).setBitrateH264(36, 36));
            put(VideoQualityLevel.GOOD, new VideoQuality().setFpsMjpeg(10).setQualityMjpeg(2).setFpsAvc(15).setBitrateH264(34, 34));
            put(VideoQualityLevel.VERY_GOOD, new VideoQuality().setFpsMjpeg(15).setQualityMjpeg(1).setFpsAvc(30).setBitrateH264(32, 32));
            put(VideoQualityLevel.BEST, new VideoQuality().setFpsMjpeg(30).setQualityMjpeg(0).setFpsAvc(30).setBitrateH264(29, 29));
        }
    };

    private static final String SNAPSHOT_PATH = "/snapshot.jpg";
    private static final String UPDATE_CONFIG_PATH = "/form/enet";
    private static final String LIST_CONFIG_PATH = "/camera-cgi/admin/param.cgi";
    private static final String MODEL_NAME_PATH = LIST_CONFIG_PATH + "?action=list&group=Properties.Firmware";
    private static final String MAC_ADDRESS_PATH = LIST_CONFIG_PATH + "?action=list&group=Network.Interface.I0.Active.MACAddress";
    /**
     * Same query as MAC_ADDRESS_PATH. checkStatus and getConnCheckUrl use it, and
     * processCheckStatusResponse accepts any non-empty listing.
     */
    private static final String CONN_CHECK_URL = LIST_CONFIG_PATH + "?action=list&group=Network.Interface.I0.Active.MACAddress";

    private static final String MJPEG_STREAM_PATH = "mjpg/video.mjpg";
    private static final String H264_STREAM_PATH = "ipcam_h264.sdp";

    private static final String CONFIG_UPDATE_PATH = LIST_CONFIG_PATH;
    /**
     * A stream id is appended: "0" when the encoding is MJPEG and "2" otherwise, as chosen in
     * configureVideoProfile.
     */
    private static final String CONFIG_STREAM_TYPE_PATH = UPDATE_CONFIG_PATH + "?enet_avs_default_dual_mode=";

    /**
     * The main and the low stream both use 640x480, and configureVideoProfiles writes only
     * RESOLUTION.
     */
    private static final String RESOLUTION = "640x480";
    private static final String RESOLUTION_LOW = "640x480";

    /**
     * Sets these inherited fields: account name and password, producer label, the capability
     * queries (the firmware group and the MAC address) and the firmware key that holds the model
     * ID.
     */
    public CameraEdimaxGeneric() {
        user = "admin";
        pass = "1234";
        cameraProducer = "Edimax";

        capabilitiesCommands = new String[]{MODEL_NAME_PATH, MAC_ADDRESS_PATH};
        modelParam = "Properties.Firmware.ModelID";
    }

    /**
     * Returns the body of the snapshot GET, or null when sendCommand yields no response.
     */
    @Override
    public byte[] getCurrentSnapshot(LanDeviceEntity device, String resolution) {
        final HTTPClientServiceResult response = sendCommand(device, SNAPSHOT_PATH, HttpCommand.SendMethod.GET);
        return response == null ? null : response.getBody();
    }

    @Override
    protected boolean registerUser(LanDeviceEntity device, Map<String, String> params) {
        // Any account already holding the viewer name is removed first, so the add starts from no
        // account of that name; the outcome of the removal is not checked.
        String viewerUsername = device.getParamValue("viewer_user");
        removeUser(device, viewerUsername);
        String viewerPassword = device.getParamValue("viewer_pass");
        HTTPClientServiceResult response = sendCommand(device, UPDATE_CONFIG_PATH, HttpCommand.SendMethod.GET, "umaction", "add", "user_login", viewerUsername, "user_passwd", viewerPassword,
                "confirm_user_passwd", viewerPassword, "user_authority", "1");

        // Success means only that some response arrived; its status code is not inspected.
        return response != null;
    }

    private void removeUser(LanDeviceEntity device, String username) {
        sendCommand(device, UPDATE_CONFIG_PATH, HttpCommand.SendMethod.GET, "user_oldname", username, "umaction", "remove");
    }

    @Override
    protected boolean manageViewerUser(LanDeviceEntity device) {
        return registerUser(device, null);
    }

    @Override
    protected GenericLanDevice.ConfigurationStatus configure(LanDeviceEntity device, String currentAdminPassword, boolean reconfiguration) {
        // Snapshot and resolution params are written only on first configuration, so a
        // reconfiguration keeps the values the device already holds.
        if (!reconfiguration) {
            device.setParam("resolution", RESOLUTION);
            device.setParam("snapshot_path", SNAPSHOT_PATH);

            device.setParam("resolution_low", RESOLUTION_LOW);
            device.setParam("snapshot_path_low", SNAPSHOT_PATH);
        }

        // Any encoding other than exactly "MJPEG" gets the H.264 SDP path on all RTSP variants,
        // with ports 554 and 8088. MJPEG needs only the HTTP stream paths.
        if (!device.getVideoEncoding().equals("MJPEG")) {
            device.setParam("path", H264_STREAM_PATH);
            device.setParam("path_low", H264_STREAM_PATH);

            device.setParam("path_rtsp_over_http_get", H264_STREAM_PATH);
            device.setParam("path_low_rtsp_over_http_get", H264_STREAM_PATH);
            device.setParam("path_rtsp_over_http_post", H264_STREAM_PATH);
            device.setParam("path_low_rtsp_over_http_post", H264_STREAM_PATH);
            device.setParam("rtsp_port", "554");
            device.setParam("rtsp_over_http_port", "8088");
        } else {
            device.setParam("path", MJPEG_STREAM_PATH);
            device.setParam("path_low", MJPEG_STREAM_PATH);
        }

        // The path params set above stay on the entity even when the profile upload fails and
        // ERROR is returned.
        if (!configureVideoProfiles(device)) {
            log.warn("cannot configure video profiles");
            return GenericLanDevice.ConfigurationStatus.ERROR;
        }

        return GenericLanDevice.ConfigurationStatus.OK;
    }

    private boolean configureVideoProfiles(LanDeviceEntity device) {
        // Looks up the entry for the device's quality level and takes the frame rate and bitrate
        // that match its encoding.
        VideoQuality videoQuality = getVideoQuality(device, videoQualities);
        String videoEncoding = device.getVideoEncoding();

        int fps = videoQuality.getFps(videoEncoding);

        return configureVideoProfile(device, RESOLUTION, videoQuality.getBitrate(videoEncoding), fps);
    }

    private boolean configureVideoProfile(LanDeviceEntity device, String resolution, Integer bitrateIndex, Integer fps) {
        String videoEncoding = device.getVideoEncoding();
        try {
            // The stream index is "0" for MJPEG in any letter case and "2" otherwise; for example,
            // H264 writes Image.I2.Stream.FPS.
            String videoStreamId = videoEncoding.equalsIgnoreCase("MJPEG") ? "0" : "2";

            // The dual-mode switch goes first, then resolution, FPS and compression. The first
            // request that fails throws, the remaining ones are not sent, and the catch turns the
            // exception into false.
            uploadConfiguration(device, CONFIG_STREAM_TYPE_PATH + videoStreamId);

            uploadConfiguration(device, CONFIG_UPDATE_PATH, "action", "update", "Image.I" + videoStreamId + ".Appearance.Resolution", resolution);
            uploadConfiguration(device, CONFIG_UPDATE_PATH, "action", "update", "Image.I" + videoStreamId + ".Stream.FPS", fps.toString());
            uploadConfiguration(device, CONFIG_UPDATE_PATH, "action", "update", "Image.I" + videoStreamId + ".Appearance.Compression", bitrateIndex.toString());
            return true;
        } catch (RuntimeException e) {
            log.warn("failed to upload video stream configuration");
            return false;
        }
    }

    /**
     * Used for the /form/enet dual-mode command, where a 302 reply counts as success alongside
     * 200.
     */
    private void uploadConfiguration(final LanDeviceEntity device, final String command) {
        final HTTPClientServiceResult response = sendCommand(device, command, HttpCommand.SendMethod.GET);
        if (response == null || !(response.getStatusCode() == 200 || response.getStatusCode() == 302)) {
            log.debug("cannot send command: " + command);
            throw new RuntimeException();
        }
    }

    /**
     * param.cgi updates succeed only on status 200; a null response or any other code throws.
     */
    private void uploadConfiguration(LanDeviceEntity device, String path, String... arguments) {
        HTTPClientServiceResult response = sendCommand(device, path, HttpCommand.SendMethod.GET, arguments);
        if (response == null || !(response.getStatusCode() == 200)) {
            log.debug("cannot send command to path: " + path);
            throw new RuntimeException();
        }
    }

    @Override
    protected boolean isCorrectPostResponse(HTTPClientServiceResult response) {
        // Only a non-null response whose result is OK counts as a correct reply.
        if (response == null || response.getResult() != HTTPClientServiceResult.Result.OK) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean specialResponseKey(Map<String, String> parsedResponse, String key, String value) {
        // No response key gets special parsing on this model.
        return false;
    }

    @Override
    public ControlParams getControlParams() {
        return new ControlParams();
    }

    @Override
    public void updateSettings(LanDeviceEntity device) {
        // The only supported setting is video_quality, so the camera is reconfigured only when its
        // local value differs from its remote value. After a successful upload, each supported
        // video setting with a non-null value is stored as both local and remote value.
        Set<String> paramsToUpdate = getParamsToUpdate(device);
        if (hasSettingsToUpdate(paramsToUpdate, getSupportedVideoSettings())) {
            if (configureVideoProfiles(device)) {
                synchronizeSettings(device, getSupportedVideoSettings());
            }
        }
    }

    private void synchronizeSettings(LanDeviceEntity device, Set<String> settings) {
        for (String setting : settings) {
            String value = device.getParamValue(setting);
            if (value != null) {
                synchronizeSetting(device, setting, value);
            }
        }
    }

    private boolean hasSettingsToUpdate(Set<String> paramsToUpdate, Set<String> supportedSettings) {
        // Returns true on the first name found in both sets; an empty set gives false.
        for (String paramToUpdate : paramsToUpdate) {
            for (String supportedSetting : supportedSettings) {
                if (paramToUpdate.equals(supportedSetting)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Set<String> getParamsToUpdate(LanDeviceEntity device) {
        // A null device or a missing or empty param list gives an empty set. Otherwise a param
        // counts when it is supported and its value differs from its remote value.
        if (device == null || device.getLanDeviceParams() == null || device.getLanDeviceParams().isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> supportedSettings = getSupportedSettings();
        Set<String> params = new HashSet<>();
        for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
            if (supportedSettings.contains(param.getName()) && !param.getValue().equals(param.getRemoteValue())) {
                params.add(param.getName());
            }
        }
        log.debug("params to update: " + params);
        return params;
    }

    @Override
    public UpdateSettingStatus updateSingleSetting(LanDeviceEntity device, String paramName, String paramValue) {
        // Unsupported names are rejected before any request reaches the camera.
        if (!getSupportedSettings().contains(paramName)) {
            log.debug("trying to update unsupported parameter " + paramName);
            return UpdateSettingStatus.FAILED_PARAMUNSUPPORTED;
        }

        UpdateSettingStatus status = UpdateSettingStatus.SUCCESS;

        // configureVideoProfiles reads the quality level from the device entity, not from
        // paramValue, so the entity has to carry the new level already.
        if (getSupportedVideoSettings().contains(paramName)) {
            if (!configureVideoProfiles(device)) {
                status = UpdateSettingStatus.ERROR;
            }
        }

        // paramValue reaches the database only after the camera has accepted the profile.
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

    private boolean synchronizeSetting(LanDeviceEntity device, String paramName, String paramValue) {
        log.debug("synchronizing options for device " + device.getMac() + ": " + paramName + "=" + paramValue);
        // The value is passed twice, as local and as remote value, so the param no longer counts
        // as pending for getParamsToUpdate.
        return lanDeviceService.updateLanDeviceParam(device.getLanDeviceId(), paramName, paramValue, paramValue);
    }

    @Override
    public AccessVerificationStatus checkStatus(LanDevice device) {
        return checkStatus(device, CONN_CHECK_URL);
    }

    @Override
    public Set<String> getSupportedSettings() {
        // Builds a fresh set on every call, so callers may modify the result.
        Set<String> supportedSettings = new HashSet<>();

        supportedSettings.addAll(getSupportedVideoSettings());

        return supportedSettings;
    }

    private Set<String> getSupportedVideoSettings() {
        Set<String> supportedSettings = new HashSet<>();

        supportedSettings.add("video_quality");

        return supportedSettings;
    }

    @Override
    public String getMacAddress(LanDeviceEntity device) {
        try {
            // A null response, or a body without the MACAddress key, ends as a RuntimeException or
            // a null lookup, and both give null.
            HTTPClientServiceResult response = sendCommand(device, MAC_ADDRESS_PATH, HttpCommand.SendMethod.GET);
            return parseResponse(response.getBodyAsText()).get("Network.Interface.I0.Active.MACAddress");
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String getConnCheckUrl() {
        return CONN_CHECK_URL;
    }

    @Override
    public CheckConfigurationStatus checkConfiguration(LanDeviceEntity device) {
        // A device without a video_quality param is INCORRECT before any request is sent.
        if (device.getParam("video_quality") == null) {
            log.debug("Video quality param missing.");
            return CheckConfigurationStatus.INCORRECT;
        }

        try {
            // A mismatched value or a failed download throws, and that maps to INCORRECT.
            checkVideoProfiles(device);
        } catch (RuntimeException e) {
            return CheckConfigurationStatus.INCORRECT;
        }

        return CheckConfigurationStatus.CORRECT;
    }

    private void checkVideoProfiles(LanDeviceEntity device) {
        VideoQuality videoQuality = getVideoQuality(device, videoQualities);
        String videoEncoding = device.getVideoEncoding();

        int fps = videoQuality.getFps(videoEncoding);
        checkVideoProfile(device, RESOLUTION, fps, videoQuality.getBitrate(videoEncoding), videoEncoding);
    }

    private void checkVideoProfile(LanDeviceEntity device, String expectedResolution, Integer expectedFps, Integer expectedBitrate, String videoEncoding) {
        // Example: MJPEG gives the prefix "Image.I0." and H264 gives "Image.I2.".
        String parameterPrefix = "Image.I" + (videoEncoding.equalsIgnoreCase("MJPEG") ? "0" : "2") + ".";

        // FPS lives in the Stream group, while resolution and compression live in Appearance, so
        // two listings are fetched and checked one after the other.
        Map<String, String> result = downloadConfiguration(device, parameterPrefix + "Stream");
        checkParamValue(result, parameterPrefix + "Stream.FPS", expectedFps.toString());

        result = downloadConfiguration(device, parameterPrefix + "Appearance");
        checkParamValue(result, parameterPrefix + "Appearance.Resolution", expectedResolution);
        checkParamValue(result, parameterPrefix + "Appearance.Compression", expectedBitrate.toString());
    }

    private void checkParamValue(Map<String, String> params, String key, String expectedValue) {
        String value = params.get(key);
        // The comparison ignores case. A key missing from the listing yields null, which never
        // matches, so it throws.
        if (!expectedValue.equalsIgnoreCase(value)) {
            log.debug("configuration values mismatch: received " + value + ", expected " + expectedValue);
            throw new RuntimeException();
        }
    }

    private String downloadConfigurationText(LanDeviceEntity device, String group) {
        // A LinkedHashMap keeps action ahead of group in iteration order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", "list");
        params.put("group", group);

        HTTPClientServiceResult response = sendCommand(device, LIST_CONFIG_PATH, params, HttpCommand.SendMethod.GET);
        // Any status other than 200 aborts the check by throwing.
        if (response.getStatusCode() != 200) {
            log.debug("error getting configuration");
            throw new RuntimeException();
        }

        return response.getBodyAsText();
    }

    private Map<String, String> downloadConfiguration(LanDeviceEntity device, String group) {
        String response = downloadConfigurationText(device, group);
        return parseResponse(response);
    }

    @Override
    public String getVersion(LanDeviceEntity device) {
        try {
            // Lists the Properties.Firmware group and returns its Version key; any failure on the
            // way returns null.
            Map<String, String> params = downloadConfiguration(device, "Properties.Firmware");
            return params.get("Properties.Firmware.Version");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns false without contacting the camera.
     */
    @Override
    public boolean upgradeFirmware(LanDeviceEntity device) {
        return false;
    }

    @Override
    public Integer checkRSSI(LanDeviceEntity device) {
        return null;
    }

    @Override
    protected AccessVerificationStatus processCheckStatusResponse(HTTPClientServiceResult response, LanDevice device) {
        // Any non-empty listing body counts as OK, whatever its content.
        return response.getBodyAsText().length() == 0 ?  AccessVerificationStatus.ERROR : AccessVerificationStatus.OK;
    }

    @Override
    public boolean hasNativeRtspOverHttpSupport() {
        return false;
    }

    @Override
    public String getAVCVideoCodec(LanDeviceEntity device) {
        return "H264";
    }

    @Override
    public List<WlanAccessPoint> getWirelessNetworks(LanDeviceEntity lanDeviceEntity) {
        return null;
    }
}
