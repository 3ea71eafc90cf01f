/*
 * Provides the camera layer above GenericLanDevice: it verifies access, collects a capability map
 * and drives first-time or repeated configuration, leaving device-specific HTTP work to
 * subclasses. verify() runs the base check, fills default credentials and port, sends each command
 * in capabilitiesCommands, merges the parsed replies and stores them under the gateway client's
 * MAC. init() reads that stored map back into deviceCapabilities, registers the viewer user, picks
 * model, device description and video encoding, then calls the abstract configure(). Subclasses
 * set the protected command, key and credential fields in their constructors, and parseResponse()
 * gives them a shared line parser with a per-key hook.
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

/**
 * Basic class to interact with some simple camera devices.
 * Functionality extends {@link GenericLanDevice GenericLanDevice} class.
 *
 * Contains default and common to cameras, functionality implementations.
 */
public abstract class GenericCamera extends GenericLanDevice {
  /**
   * Parameter value strings shared with subclasses, compared and written as device parameter
   * values.
   */
  protected static final String ON = "ON";
  protected static final String OFF = "OFF";
  protected static final String YES = "yes";
  protected static final String NO = "no";
  protected static final String H264 = "H264";
  protected static final String MPEG4 = "MPEG4";
  protected static final String MJPEG = "MJPEG";

  /**
   * Used by setDefaultAccess only when the device has no port set.
   */
  protected static final int DEFAULT_PORT = 80;

  //
  // capabilities parsing
  //
  protected String[] capabilitiesCommands;
  /**
   * Filled by init() from the capabilities stored during verify(), and read by subclasses while
   * configuring, for example to find existing users.
   */
  protected Map<String, String> deviceCapabilities;
  /**
   * Key in the merged capability map whose value verify() stores as the device version.
   */
  protected String firmwareVersionParam;
  //
  // system support
  //
  protected String firmwares;
  /**
   * Injected file access used by subclasses, for example to read firmware files.
   */
  protected SystemSupport systemSupport;
  /**
   * Base URL of this server, injected from lanDevice.serverUrl, which has no default, so the
   * property must be defined.
   */
  protected String serverUrl;
  //
  // params
  //
  protected String modelParam;
  /**
   * Producer name used with the model to look up the device description, and passed to
   * setDefaultSsid.
   */
  protected String cameraProducer;
  //
  protected String user;
  /**
   * Default credentials that setDefaultAccess applies when the device has none; subclasses assign
   * them in their constructors.
   */
  protected String pass;

  /**
   * Two-way audio description types; the getters at the end of this class return null, so only
   * subclasses that override them report two-way audio details.
   */
  protected enum TwoWayAudioUploadType {
    HTTP
  }

  protected enum TwoWayAudioSampleType {
    SInt16
  }

  protected enum TwoWayAudioCodec {
    MuLaw
  }

  public abstract byte[] getCurrentSnapshot(LanDeviceEntity device, String fileName);

  /**
   * Register specified user on the device.
   *
   * @param device
   * @param userParams
   * @return
   */
  protected abstract boolean registerUser(LanDeviceEntity device, Map<String, String> userParams);

  /**
   * Register or update viewer user on lan device.
   *
   * @param device
   * @return
   */
  protected abstract boolean manageViewerUser(LanDeviceEntity device);

  /**
   * Sets parameter in the device camera.
   *
   * @param device
   * @param currentAdminPassword current administrator password
   * @param reconfiguration <code>TRUE</code> if reconfiguration, <code>FALSE</code> for normal configuration
   * @return <code>ConfigurationStatus</code> of configuration
   */
  protected abstract ConfigurationStatus configure(LanDeviceEntity device, String currentAdminPassword, boolean reconfiguration);

  /**
   * Is post command send to device correct executes.
   *
   * @param response
   * @return
   */
  protected abstract boolean isCorrectPostResponse(HTTPClientServiceResult response);

  /**
   * Chance to do work on some keys specially.
   *
   * @param parsedResponse
   * @param key
   * @param value
   * @return TRUE if work for key finished, FALSE it will be stored in params structure.
   */
  protected abstract boolean specialResponseKey(Map<String, String> parsedResponse, String key, String value);

  /**
   * Verification order matters: the base access check, then default credentials, then every
   * capability command, then the support check, and only then storing the capabilities and
   * version.
   */
  @Override
  public AccessVerificationStatus verify(LanDevice device) {
    log.debug("start verify(device=" + device + ")");
    // check access to lan device
    AccessVerificationStatus result = super.verify(device);
    // Any non-OK base result is returned as is, before defaults are filled or capability commands
    // are sent.
    if (result != AccessVerificationStatus.OK) {
      return result; // sth goes wrong
    }
    // Fills only missing user, password and port, so credentials the caller supplied are the ones
    // the capability commands use.
    setDefaultAccess(device);

    Map<String, String> capabilities = new HashMap<>();
    // Commands run in array order and their maps merge with putAll, so a key returned by a later
    // command overwrites the same key from an earlier one; the first failing command ends
    // verification with a status mapped from its response.
    for (String cmd : capabilitiesCommands) {
      HTTPClientServiceResult response = sendCommand(device, cmd, HttpCommand.SendMethod.GET);
      if (!isCorrectResponse(response)) {
        return prepareVerificationStatus(response);
      }
      capabilities.putAll(parseResponse(response.getBodyAsText()));
    }
    // Returns true in this class; a subclass can reject a device by inspecting the merged map.
    if (!isDeviceSupported(capabilities)) {
      return AccessVerificationStatus.NOT_SUPPORTED;
    }
    // Stored under the gateway client's MAC so init() can read the same map back with
    // getDeviceCapabilities.
    storeDeviceCapabilities(device.getGatewayClient().getMac(), capabilities);
    device.setVersion(capabilities.get(firmwareVersionParam));
    // device access and supports(?) allowed, continue collecting data
    return AccessVerificationStatus.OK;
  }

  /**
   * An OK result with an empty body counts as ERROR, since there is nothing to parse; any result
   * not listed falls through to ERROR.
   */
  protected AccessVerificationStatus prepareVerificationStatus(HTTPClientServiceResult response) {
    switch (response.getResult()) {
      case OK:
        return response.getBodyAsText().isEmpty() ? AccessVerificationStatus.ERROR : AccessVerificationStatus.OK;
      case ERROR:
        return AccessVerificationStatus.ERROR;
      case NOACCESS:
        return AccessVerificationStatus.NOACCESS;
      case NOANSWER:
        return AccessVerificationStatus.NOANSWER;
      default:
        return AccessVerificationStatus.ERROR;
    }
  }

  /**
   * Same mapping as prepareVerificationStatus but into configuration-check statuses, keeping
   * NOACCESS and NOANSWER apart.
   */
  protected CheckConfigurationStatus prepareCheckConfigurationStatus(HTTPClientServiceResult response) {
    switch (response.getResult()) {
      case OK:
        return response.getBodyAsText().isEmpty() ? CheckConfigurationStatus.ERROR
            : CheckConfigurationStatus.CORRECT;
      case ERROR:
        return CheckConfigurationStatus.ERROR;
      case NOACCESS:
        return CheckConfigurationStatus.FAILED_NOACCESS;
      case NOANSWER:
        return CheckConfigurationStatus.FAILED_NOANSWER;
      default:
        return CheckConfigurationStatus.ERROR;
    }
  }

  /**
   * Unlike the two mappers above, NOACCESS and NOANSWER both collapse to FAILED here.
   */
  protected ConfigurationStatus prepareConfigurationStatus(HTTPClientServiceResult response) {
    switch (response.getResult()) {
      case OK:
        return response.getBodyAsText().isEmpty() ? ConfigurationStatus.ERROR
            : ConfigurationStatus.OK;
      case ERROR:
        return ConfigurationStatus.ERROR;
      case NOACCESS:
        return ConfigurationStatus.FAILED;
      case NOANSWER:
        return ConfigurationStatus.FAILED;
      default:
        return ConfigurationStatus.ERROR;
    }
  }

  protected boolean isDeviceSupported(Map<String, String> deviceCapabilities) {
    return true;
  }

  @Override
  public ConfigurationStatus reconfigure(LanDeviceEntity device) {
    // Reuses the stored device password as the current admin password and takes the
    // reconfiguration path, which keeps the stored model.
    return init(device, device.getPass(), true);
  }

  @Override
  public ConfigurationStatus init(LanDeviceEntity device, String currentAdminPassword) {
    log.debug("start init(device=" + device + ")");
    return init(device, currentAdminPassword, false);
  }

  /**
   * Shared by first configuration and reconfiguration; the flag decides where the model comes from
   * and is passed on to configure().
   */
  protected ConfigurationStatus init(LanDeviceEntity device, String currentAdminPassword, boolean reconfiguration) {
    log.debug("start init(device=" + device + ")");
    // Only FAILED from the base init stops here; any other base status continues.
    if (super.init(device, currentAdminPassword) == ConfigurationStatus.FAILED) {
      return ConfigurationStatus.FAILED;
    }
    // Must run before manageViewerUser, because subclasses look up existing users in
    // deviceCapabilities.
    this.deviceCapabilities = getDeviceCapabilities(device.getGatewayClient().getMac());

    // register viewer user on camera
    if (!manageViewerUser(device)) {
      // handle failed register user on camera
      log.info("Register or update viwer user on lan device failed!");
      // A failed viewer-user registration aborts before any device description or encoding is
      // chosen.
      return ConfigurationStatus.FAILED;
    }

    // parse lan device model
    String model = null;
    // First configuration takes the model from the capability map and saves it on the device;
    // reconfiguration keeps the model already stored.
    if (!reconfiguration) {
      model = deviceCapabilities.get(modelParam);
      device.setModel(model);
      log.debug("configuring camera model: " + model);
    } else {
      model = device.getModel();
    }
    // save camera device make and model
    DeviceDescEntity deviceDesc = deviceDescDAO.findDeviceDesc("camera", cameraProducer, model);
    // Lookup order is exact model, then the producer's "generic" description; with neither,
    // configuration fails.
    if(deviceDesc == null) {
      log.debug("No deviceDesc found for model=" + model + ". Retrieving generic deviceDesc.");
      deviceDesc = deviceDescDAO.findDeviceDesc("camera", cameraProducer, "generic");
    }
    if(deviceDesc == null) {
      log.warn("No deviceDesc found for make=" + cameraProducer + ". Failed to add camera.");
      return ConfigurationStatus.FAILED;
    }
    device.setDeviceDesc(deviceDesc);
    setDefaultSsid(cameraProducer);
    // set default video quality
    if (!device.hasParam("video_quality")) {
      // An existing video_quality is kept; only a device without one starts at GOOD.
      device.setParam("video_quality", "GOOD", "GOOD");
    }
    // set video encoding based on device maker model
    if (isRtspStreaming() && hasGatewayClientWithMPEG4Support(device) && modelSupportsAVCEncoding(model)) {
      device.setVideoEncoding(getAVCVideoCodec(device));
    } else {
      device.setVideoEncoding(MJPEG);
    }

    // configure device
    return configure(device, currentAdminPassword, reconfiguration);
  }

  /**
   * Defaults that subclasses override per model: every model accepts AVC, and none lacks audio
   * detection.
   */
  protected boolean modelSupportsAVCEncoding(String model) {
    return true;
  }

  protected boolean modelWithoutAudioDetectionSupport(String model) {
    return false;
  }

  /**
   * Each of user, password and port is filled only when null, so values the caller already set
   * survive.
   */
  protected void setDefaultAccess(LanDevice device) {
    if (device.getUser() == null) {
      log.debug("setting default username");
      device.setUser(this.user);
    }
    if (device.getPass() == null) {
      log.debug("setting default password");
      device.setPass(this.pass);
    }
    if (device.getPort() == null) {
      log.debug("setting default port");
      device.setPort(DEFAULT_PORT);
    }
  }

  /**
   * Default implementation valid for most camera response formats.
   *
   * @param response
   * @return
   */
  protected Map<String, String> parseResponse(String response) {
    // Parses "key=value" or "key: value" lines into a map, with a subclass hook per key.
    log.debug("start parseResponse(response=" + response + ")");
    // A blank reply returns the immutable empty map, so callers must not put into the result
    // without checking.
    if (response == null || response.trim().length() == 0) {
      return Collections.emptyMap();
    }

    Map<String, String> parsedResponse = new HashMap<>();
    // The body goes through the base class's removeHtmlBody before being split into lines.
    response = removeHtmlBody(response);

    String[] rows = response.split("\n");
    for (String row : rows) {
      log.trace("Processing row: " + row);
      // The first '=' wins and ':' is tried only on lines without '='. Example: "a=b:c" gives key
      // "a", value "b:c"; "x: 'y'" gives key "x", value "y" after quotes are removed and the value
      // trimmed.
      int equalsPos = row.indexOf("=");
      if (equalsPos == -1) {
        equalsPos = row.indexOf(":");
      }
      // Lines with neither separator are logged and dropped.
      if (equalsPos == -1) {
        log.debug("Unexpected device param representation: " + row + ".");
      } else {
        String key = row.substring(0, equalsPos).trim();
        String value = row.substring(equalsPos + 1).replace("'", "").trim();
        // The hook sees the map built so far; returning true keeps this key out of the map.
        if (!specialResponseKey(parsedResponse, key, value)) {
          parsedResponse.put(key, value);
        }
      }
    }
    return parsedResponse;
  }

  /**
   * GET replies use the base class check; every other method uses the subclass's POST check.
   */
  protected boolean isCorrectResponse(HTTPClientServiceResult response, HttpCommand.SendMethod sendMethod) {
    return sendMethod == HttpCommand.SendMethod.GET ? isCorrectResponse(response) : isCorrectPostResponse(response);
  }

  /**
   * Get specified command and parse result data.
   *
   * @param device
   * @param path
   * @return parsed response
   */
  protected Map<String, String> getCommandResult(LanDeviceEntity device, String path) {
    HTTPClientServiceResult response = this.sendCommand(device, path, HttpCommand.SendMethod.GET);
    // Returns null when the reply fails the check, so callers must tell null apart from an empty
    // map.
    if (isCorrectResponse(response)) {
      return parseResponse(response.getBodyAsText());
    }
    return null;
  }

  /**
   * Get specified command and parse result to specified param.
   *
   * @param device
   * @param path
   * @param param  in result body
   * @return found param or null
   */
  protected String getCommandResult(LanDeviceEntity device, String path, String param) {
    HTTPClientServiceResult response = this.sendCommand(device, path, HttpCommand.SendMethod.GET);
    if (isCorrectResponse(response)) {
      // Null when the reply fails the check or the key is absent from the parsed body.
      return parseResponse(response.getBodyAsText()).get(param);
    }
    return null;
  }

  @Override
  public Boolean isFirmwareUpToDate(LanDeviceEntity device) {
    // Null means the reference firmware version is unknown; otherwise the result is exact string
    // equality with the device's version.
    String validFirmwareVersion = device.getDeviceDesc().getFirmwareVersion();
    if (validFirmwareVersion == null || validFirmwareVersion.isEmpty()) {
      return null;
    }
    return validFirmwareVersion.equals(device.getVersion());
  }

  //
  // services
  //
  @Required
  @Autowired
  public void setSystemSupport(SystemSupport systemSupport) {
    this.systemSupport = systemSupport;
  }

  /**
   * Falls back to ./firmwares when the property is missing.
   */
  @Value("${lanDevice.firmware:./firmwares}")
  public void setFirmwares(String firmwares) {
    this.firmwares = firmwares;
  }

  @Value("${lanDevice.serverUrl}")
  public void setServerUrl(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  //
  // abstract methods from base class implementation
  //
  @Override
  public AuthType getAuthType() {
    return AuthType.BASIC;
  }

  /**
   * Compares the gateway client's version with the minimal version stored under the
   * scripts-directory parameter code.
   */
  protected boolean hasGatewayClientWithMPEG4Support(LanDeviceEntity device) {
    return Utils.isAtMinimalVersion(device.getGatewayClient().getVersion(),
        parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT));
  }

  public boolean hasNativeRtspOverHttpSupport() {
    return true;
  }

  public abstract String getAVCVideoCodec(LanDeviceEntity device);

  /**
   * Null from these getters means no two-way audio details are provided unless a subclass
   * overrides them.
   */
  protected TwoWayAudioUploadType getTwoWayAudioUploadType(LanDeviceEntity device) {
    return null;
  }

  protected TwoWayAudioSampleType getTwoWayAudioSampleType(LanDeviceEntity device) {
    return null;
  }

  protected Integer getTwoWayAudioSampleRate(LanDeviceEntity device) {
    return null;
  }

  protected Integer getTwoWayAudioChannelCount(LanDeviceEntity device) {
    return null;
  }

  protected TwoWayAudioCodec getTwoWayAudioCodec(LanDeviceEntity device) {
    return null;
  }
}
