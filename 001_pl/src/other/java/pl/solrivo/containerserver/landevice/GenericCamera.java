/*
 * Base class for camera drivers built on GenericLanDevice. verify fills in default credentials and
 * port, then sends each capability command and parses the replies into one key/value map. It
 * stores that map under the gateway client's MAC and records the firmware version. init reads the
 * map back under the same MAC, creates the viewer user, settles the model and device description,
 * sets video defaults and encoding, and finally hands over to the subclass's configure. Subclasses
 * supply the commands, parameter names, producer, default credentials and abstract hooks.
 */
package pl.solrivo.containerserver.landevice;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;

import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.util.Utils;

public abstract class GenericCamera extends GenericLanDevice {

    protected static final String ON = "ON";
    protected static final String OFF = "OFF";
    protected static final String YES = "yes";
    protected static final String NO = "no";
    protected static final String H264 = "H264";
    protected static final String MPEG4 = "MPEG4";
    protected static final String MJPEG = "MJPEG";
    protected static final int DEFAULT_PORT = 80;

    /*
    Commands sent to the device to get its capabilities.
     */
    protected String[] capabilitiesCommands;
    /**
     * Set by init from the map stored under the gateway client's MAC, for use while configuring.
     * verify works on a local map and does not touch this field.
     */
    protected Map<String, String> deviceCapabilities;
    /*
    Name of parameter with firmware version.    
     */
    protected String firmwareVersionParam;
    /*
    Location of firmwares.    
     */
    protected String firmwares;
    protected SystemSupport systemSupport;
    protected String serverUrl;
    /*
    Name of parameter with model.
     */
    protected String modelParam;
    /**
     * Make used for description lookups: once with the model, then with "generic".
     */
    protected String cameraProducer;
    /**
     * Default credentials that setDefaultAccess applies only where the device has none.
     */
    protected String user;
    protected String pass;
    
    /*
    Acquires snapshot.
     */
    public abstract byte[] getCurrentSnapshot(LanDeviceEntity device, String url);
    /*
    Register or update user with given usernames on camera
    return true if successfull, or false if failed
     */
    protected abstract boolean registerUser(LanDeviceEntity device, Map<String, String> users);
    /*
    Registers (or update) viewer user on camera
    return true if successfull, or false if failed
     */
    protected abstract boolean manageViewerUser(LanDeviceEntity device);
    /*
    Configure parameters.
    */
    protected abstract GenericLanDevice.ConfigurationStatus configure(LanDeviceEntity device, String currentAdminPassword, boolean reconfiguration);
    /*
    Check if camera return ok (200) after POST requests.
    */
    protected abstract boolean isCorrectPostResponse(HTTPClientServiceResult httpResponse);
    /*
    Processes special parameters returned from device. Return true if parameter was processed and should not be saved in deviceCapabilities map.    
     */
    protected abstract boolean specialResponseKey(Map<String, String> deviceCapabilities, String key, String value);

    /** {@inheritDoc}. */
    @Override
    public AccessVerificationStatus verify(LanDevice device) {
        // Same steps as the entity overload, for the shared model type. Stops at the first command
        // whose reply isCorrectResponse rejects and maps that reply through
        // prepareVerificationStatus.
        log.debug("start verify(device=" + device + ")");

        AccessVerificationStatus resultFromParent = super.verify(device);
        if (resultFromParent != AccessVerificationStatus.OK) {
            return resultFromParent;
        }
        setDefaultAccess(device);

        // This local map shadows the field, and it is stored only after every command succeeds. A
        // failed verify therefore stores nothing.
        Map<String, String> deviceCapabilities = new HashMap<String, String>();
        for (String cmd : capabilitiesCommands) {
            HTTPClientServiceResult httpResponse = sendCommand(device, cmd, HttpCommand.SendMethod.GET);
            if (!isCorrectResponse(httpResponse)) {
                return prepareVerificationStatus(httpResponse);
            }
            // A key repeated across commands keeps the value from the later command.
            deviceCapabilities.putAll(parseResponse(httpResponse.getBodyAsText()));
        }
        if (!isDeviceSupported(deviceCapabilities)) {
            return AccessVerificationStatus.NOT_SUPPORTED;
        }

        // init later reads this map back using the same gateway MAC as the key.
        storeDeviceCapabilities(device.getGatewayClient().getMac(), deviceCapabilities);
        // Null if the replies lacked firmwareVersionParam.
        device.setVersion(deviceCapabilities.get(firmwareVersionParam));
        return AccessVerificationStatus.OK;
    }

    /** {@inheritDoc}. */
    @Override
    public AccessVerificationStatus verify(LanDeviceEntity device) {
        // Entity counterpart of the verify above, with identical steps and stopping rules.
        log.debug("start verify(device=" + device + ")");

        AccessVerificationStatus resultFromParent = super.verify(device);
        if (resultFromParent != AccessVerificationStatus.OK) {
            return resultFromParent;
        }
        setDefaultAccess(device);

        Map<String, String> deviceCapabilities = new HashMap<String, String>();
        for (String cmd : capabilitiesCommands) {
            HTTPClientServiceResult httpResponse = sendCommand(device, cmd, HttpCommand.SendMethod.GET);
            if (!isCorrectResponse(httpResponse)) {
                return prepareVerificationStatus(httpResponse);
            }
            deviceCapabilities.putAll(parseResponse(httpResponse.getBodyAsText()));
        }
        if (!isDeviceSupported(deviceCapabilities)) {
            return AccessVerificationStatus.NOT_SUPPORTED;
        }

        storeDeviceCapabilities(device.getGatewayClient().getMac(), deviceCapabilities);
        device.setVersion(deviceCapabilities.get(firmwareVersionParam));
        return AccessVerificationStatus.OK;
    }

    /**
     * Converts response to AccessVerificationStatus.
     *
     * @param httpResponse
     * @return AccessVerificationStatus
     */
    protected AccessVerificationStatus prepareVerificationStatus(HTTPClientServiceResult httpResponse) {
        // An OK result with an empty body counts as ERROR, as there is nothing to parse. Results
        // not listed also map to ERROR.
        switch (httpResponse.getResult()) {
            case OK:
                return httpResponse.getBodyAsText().isEmpty() ? AccessVerificationStatus.ERROR : AccessVerificationStatus.OK;
            case NOACCESS:
                return AccessVerificationStatus.NOACCESS;
            case NOANSWER:
                return AccessVerificationStatus.NOANSWER;
            case ERROR:
                return AccessVerificationStatus.ERROR;
            default:
                return AccessVerificationStatus.ERROR;
        }
    }

    /**
     * Converts response to CheckConfigurationStatus.
     *
     * @param httpResponse
     * @return CheckConfigurationStatus
     */
    protected CheckConfigurationStatus prepareCheckConfigurationStatus(HTTPClientServiceResult httpResponse) {
        // Same shape as prepareVerificationStatus, but access and answer failures map to their own
        // FAILED_ statuses.
        switch (httpResponse.getResult()) {
            case OK:
                return httpResponse.getBodyAsText().isEmpty() ? CheckConfigurationStatus.ERROR : CheckConfigurationStatus.CORRECT;
            case NOACCESS:
                return CheckConfigurationStatus.FAILED_NOACCESS;
            case NOANSWER:
                return CheckConfigurationStatus.FAILED_NOANSWER;
            case ERROR:
                return CheckConfigurationStatus.ERROR;
            default:
                return CheckConfigurationStatus.ERROR;
        }
    }

    /**
     * Converts response to ConfigurationStatus.
     *
     * @param httpResponse
     * @return ConfigurationStatus
     */
    protected ConfigurationStatus prepareConfigurationStatus(HTTPClientServiceResult httpResponse) {
        // NOACCESS and NOANSWER both become FAILED here, whereas the other two mappings keep them
        // apart.
        switch (httpResponse.getResult()) {
            case OK:
                return httpResponse.getBodyAsText().isEmpty() ? ConfigurationStatus.ERROR : ConfigurationStatus.OK;
            case NOACCESS:
                return ConfigurationStatus.FAILED;
            case NOANSWER:
                return ConfigurationStatus.FAILED;
            case ERROR:
                return ConfigurationStatus.ERROR;
            default:
                return ConfigurationStatus.ERROR;
        }
    }

    /**
     * Checks if device is supported. Subclasses may override it; by default every device is supported.
     *
     * @param deviceCaps
     * @return true if camera is supported
     */
    protected boolean isDeviceSupported(Map<String, String> deviceCaps) {
        // Called by verify after all commands succeed; a false result stops verify before anything
        // is stored.
        return true;
    }

    /**
     * Re-configure device. Runs the initialization as a reconfiguration, using the model already stored on the device.
     *
     * @param device
     * @return configuration status
     */
    @Override
    public ConfigurationStatus reconfigure(LanDeviceEntity device) {
        // Passes the stored password as the current admin password and sets reconfiguration to
        // true. The model is therefore taken from the device, not from fresh capabilities.
        return init(device, device.getPass(), true);
    }

    /**
     * Initialize device.
     *
     * @param device
     * @param currentAdminPassword
     * @return configuration status
     */
    @Override
    public ConfigurationStatus init(LanDeviceEntity device, String currentAdminPassword) {
        log.debug("start init(device=" + device + ")");
        return init(device, currentAdminPassword, false);
    }

    /**
     * Order matters: parent init, viewer user, model and description, defaults and encoding, then
     * configure. FAILED from the parent, a failed viewer step or a missing description stops
     * early. Any other parent status continues.
     */
    protected ConfigurationStatus init(LanDeviceEntity device, String currentAdminPassword, boolean reconfiguration) {
        log.debug("start init(device=" + device + ")");
        if (super.init(device, currentAdminPassword) == ConfigurationStatus.FAILED) {
            return ConfigurationStatus.FAILED;
        }
        // Reads the map that verify stored under this gateway MAC.
        deviceCapabilities = getDeviceCapabilities(device.getGatewayClient().getMac());
        if (!manageViewerUser(device)) {
            log.info("Register or update viwer user on lan device failed!");
            return ConfigurationStatus.FAILED;
        }

        String model = null;
        if (!reconfiguration) {
            // For a new setup the model comes from the capability reply under modelParam. It is
            // null if the reply lacked that key.
            model = deviceCapabilities.get(modelParam);
            device.setModel(model);
            log.debug("configuring camera model: " + model);
        } else {
            model = device.getModel();
        }
        // Tries the exact model first, then the producer's generic description. A model with no
        // row of its own still gets the generic entry if one exists.
        DeviceDescEntity deviceDesc = deviceDescDAO.findDeviceDesc("camera", cameraProducer, model);
        if (deviceDesc == null) {
            log.debug("No deviceDesc found for model=" + model + ". Retrieving generic deviceDesc.");
            deviceDesc = deviceDescDAO.findDeviceDesc("camera", cameraProducer, "generic");
        }
        if (deviceDesc == null) {
            log.warn("No deviceDesc found for make=" + cameraProducer + ". Failed to add camera.");
            return ConfigurationStatus.FAILED;
        } else
        device.setDeviceDesc(deviceDesc);

        setDefaultSsid(cameraProducer);

        // Keeps an existing value, so reconfiguration does not reset the quality.
        if (!device.hasParam("video_quality")) {
            device.setParam("video_quality", "GOOD", "GOOD");
        }
        // AVC is used only when RTSP streaming is on, the gateway client meets the configured
        // minimal version, and the model allows it. If any of these fails, MJPEG is used.
        if (isRtspStreaming() && hasGatewayClientWithMPEG4Support(device) && modelSupportsAVCEncoding(model)) {
            device.setVideoEncoding(getAVCVideoCodec(device));
        } else {
            device.setVideoEncoding(MJPEG);
        }

        return configure(device, currentAdminPassword, reconfiguration);
    }

    /**
     * Checks if model of camera supports streaming using AVC codec.
     *
     * @param model
     * @return false if not supported
     */
    protected boolean modelSupportsAVCEncoding(String model) {
        // Default allows AVC for every model; subclasses narrow it.
        return true;
    }

    /**
     * Checks if model of camera has not audio detection support.
     *
     * @param model
     * @return true if audio detection is not supported
     */
    protected boolean modelWithoutAudioDetectionSupport(String model) {
        return false;
    }

    /**
     * Fills only null fields, so an empty username or password is kept. The port defaults to 80.
     */
    protected void setDefaultAccess(LanDevice device) {
        if (device.getUser() == null) {
            log.debug("setting default username");
            device.setUser(user);
        }

        if (device.getPass() == null) {
            log.debug("setting default password");
            device.setPass(pass);
        }

        if (device.getPort() == null) {
            log.debug("setting default port");
            device.setPort(DEFAULT_PORT);
        }
    }

    /**
     * Same rules for the entity type, whose username accessors have different names.
     */
    protected void setDefaultAccess(LanDeviceEntity device) {
        if (device.getUsername() == null) {
            log.debug("setting default username");
            device.setUsername(user);
        }

        if (device.getPass() == null) {
            log.debug("setting default password");
            device.setPass(pass);
        }

        if (device.getPort() == null) {
            log.debug("setting default port");
            device.setPort(DEFAULT_PORT);
        }
    }

    /**
     * Parses response returned by the device.
     *
     * @param response response to parse
     *
     * @return map, with key as name of device parameter and value as value of parameter.
     */
    protected Map<String, String> parseResponse(String response) {
        // Each line is split at its first '=' or, if it has none, at its first ':'. Single quotes
        // are stripped from the value and both sides are trimmed, which also drops a trailing \r.
        // For example, "name='cam 1'" gives name -> cam 1, and "time: 12:30" gives time -> 12:30.
        log.debug("start parseResponse(response=" + response + ")");
        if (response == null || response.trim().length() == 0) {
            return Collections.emptyMap();
        }

        Map<String, String> parsedResponse = new HashMap<String, String>();
        response = removeHtmlBody(response);
        for (String row : response.split("\n")) {
            log.trace("Processing row: " + row);
            int equalsPos = row.indexOf("=");
            if (equalsPos == -1) {
                equalsPos = row.indexOf(":");
            }
            if (equalsPos == -1) {
                // A line with neither sign is logged and skipped, not treated as an error.
                log.debug("Unexpected device param representation: " + row + ".");
            } else {
                String key = row.substring(0, equalsPos).trim();
                String value = row.substring(equalsPos + 1).replace("'", "").trim();
                // The subclass sees the map being built and may put values into it itself. A key
                // it handles is not stored here.
                if (specialResponseKey(parsedResponse, key, value)) {
                    continue;
                }
                // A repeated key keeps the last value.
                parsedResponse.put(key, value);
            }
        }
        return parsedResponse;
    }

    /**
     * Only GET replies go through the shared isCorrectResponse check; every other method uses the
     * subclass's isCorrectPostResponse.
     */
    protected boolean isCorrectResponse(HTTPClientServiceResult httpResponse, HttpCommand.SendMethod smp) {
        return smp == HttpCommand.SendMethod.GET ? isCorrectResponse(httpResponse) : isCorrectPostResponse(httpResponse);
    }

    /*
    Runs given command, parses response and returns map with parameters.
    Returns null if the response is not correct.
     */
    protected Map<String, String> getCommandResult(LanDeviceEntity device, String command) {
        HTTPClientServiceResult httpResponse = sendCommand(device, command, HttpCommand.SendMethod.GET);
        if (isCorrectResponse(httpResponse)) {
            // An accepted reply with a blank body yields an empty map, not null.
            return parseResponse(httpResponse.getBodyAsText());
        } else {
            return null;
        }
    }

    /*
    Runs given command, parses response and returns parameter with given name.
    Returns null if the response is not correct.
    */
    protected String getCommandResult(LanDeviceEntity device, String command, String parameterName) {
        HTTPClientServiceResult httpResponse = sendCommand(device, command, HttpCommand.SendMethod.GET);
        if (isCorrectResponse(httpResponse)) {
            // Null both for a rejected reply and for an accepted reply that lacks the parameter.
            return parseResponse(httpResponse.getBodyAsText()).get(parameterName);
        } else {
            return null;
        }
    }

    /** {@inheritDoc}. */
    @Override
    public Boolean isFirmwareUpToDate(LanDeviceEntity device) {
        // The description must already be set, as init does. The result is three-valued: null when
        // no reference version is set, otherwise exact string equality with the version saved by
        // verify. There is no ordering, so firmware newer than the reference also gives false.
        String validFirmwareVersion = device.getDeviceDesc().getFirmwareVersion();
        if (validFirmwareVersion != null && !validFirmwareVersion.isEmpty()) {
            return (validFirmwareVersion.equals(device.getVersion()));
        } else {
            return null;
        }
    }

    @Autowired
    @Required
    public void setSystemSupport(SystemSupport systemSupport) {
        this.systemSupport = systemSupport;
    }

    /**
     * A relative default, resolved against the process working directory.
     */
    @Value("${lanDevice.firmware:./firmwares}")
    public void setFirmwares(String firmwares) {
        this.firmwares = firmwares;
    }

    /**
     * No default is given, so the property must be defined for the bean to be configured.
     */
    @Value("${lanDevice.serverUrl}")
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.BASIC;
    }

    /**
     * Compares the gateway client's version with the
     * GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT parameter through
     * Utils.isAtMinimalVersion. init uses it to gate AVC encoding.
     */
    protected boolean hasGatewayClientWithMPEG4Support(LanDeviceEntity lanDevice) {
        return Utils.isAtMinimalVersion(lanDevice.getGatewayClient().getVersion(), parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT));
    }

    /**
     * Default true; subclasses may override it.
     */
    public boolean hasNativeRtspOverHttpSupport() {
        return true;
    }

    public abstract String getAVCVideoCodec(LanDeviceEntity device);

    protected TwoWayAudioUploadType getTwoWayAudioUploadType(LanDeviceEntity lanDevice) {
        return null; // two way audio not supported
    }

    protected TwoWayAudioSampleType getTwoWayAudioSampleType(LanDeviceEntity lanDevice) {
        return null; // two way audio not supported
    }

    protected Integer getTwoWayAudioSampleRate(LanDeviceEntity lanDevice) {
        return null; // two way audio not supported
    }

    protected Integer getTwoWayAudioChannelCount(LanDeviceEntity lanDevice) {
        return null; // two way audio not supported
    }

    protected TwoWayAudioCodec getTwoWayAudioCodec(LanDeviceEntity lanDevice) {
        return null; // two way audio not supported
    }

    /**
     * Each of these enums has a single constant, the only non-null value the matching two-way
     * audio hook can return.
     */
    protected static enum TwoWayAudioUploadType {
        HTTP
    }

    protected static enum TwoWayAudioSampleType {
        SInt16
    }

    protected static enum TwoWayAudioCodec {
        MuLaw
    }
}
