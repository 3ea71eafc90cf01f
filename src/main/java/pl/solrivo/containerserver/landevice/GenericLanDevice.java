/*
 * Provides the shared base for devices on a gateway client's LAN: injected services and settings,
 * simple input checks, and helpers that turn a device's address, credentials, path and parameters
 * into an HTTP URL sent through the gateway client. Requests go from the sendCommand overloads,
 * which take the gateway MAC, IP, port and credentials from a LanDevice or LanDeviceEntity,
 * through createCommand and createBaseRequest into sendRequest, which hands the URL to an HTTP
 * client from the service factory. checkStatus runs verify, sends the verify path and maps the
 * transport result, passing non-empty successful bodies to the subclass's
 * processCheckStatusResponse. Capabilities live in a shared cache keyed by gateway MAC. The Spring
 * setters must run before any helper that uses the injected services.
 */
package pl.solrivo.containerserver.landevice;

import static com.weldenor.gdserver.rest.model.HttpCommand.ConnectionType.TCP_PROXY;
import static com.weldenor.gdserver.rest.model.HttpCommand.SendMethod.GET;
import static pl.solrivo.restserver.service.ParameterService.ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT;
import static pl.solrivo.restserver.service.ParameterService.ParameterCode.LANDEVICE_RTSP_STREAMING;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.model.HttpCommand.SendMethod;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;

import pl.solrivo.containerserver.CapabilitiesCache;
import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.containerserver.SearchWlanAccessPointsService;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ControlParams;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.VideoQualityLevel;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SettingsService;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;

/**
 * Subclasses supply the device-specific protocol through the abstract methods and
 * processCheckStatusResponse, and reuse the protected request helpers below.
 */
public abstract class GenericLanDevice {

	public enum AuthType {
		BASIC, DIGEST;
	};

	public enum ConfigurationStatus {
		OK,
		FAILED, // device needs config but hasn't been configured yet
		MANUAL, // there is a need for manual multistep configuration
		ERROR // there was an error in checking status
	}

	protected Logger log = Logger.getLogger(GenericLanDevice.class);

	protected DeviceDescDAO deviceDescDAO;

	protected LanDeviceService lanDeviceService;

	protected SettingsService settingsService;

	protected ParameterService parameterService;

	/**
	 * Defaults to false; the base class only stores and returns it.
	 */
	protected boolean legacyMode = false;

	protected ContainerserverServiceFactory serviceFactory;

	protected AuthenticationUtils authUtils;

	protected GatewayDeviceConnectionService gatewayDeviceConnection;

	private String gdtServerAddress;

	/**
	 * Port for firmware upgrade URLs, injected from GDTServer.port, 1443 when unset.
	 */
	private int gdtServerPort;

	private String defaultSsid;

	private CapabilitiesCache capabilitiesCache;

	@Autowired @Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	/**
	 * Returns the raw parameter text; any version comparison is left to callers.
	 */
	public String getUsesScriptsDirectoryMinimalVersion() {
		return parameterService.getParameterValue(GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT);
	}

	@Autowired @Required
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}

	@Autowired @Required
	public void setDeviceDescDAO(DeviceDescDAO deviceDescDAO) {
		this.deviceDescDAO = deviceDescDAO;
	}

	@Autowired @Required
	public void setSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
	}

	@Autowired @Required
	public void setServiceFactory(ContainerserverServiceFactory serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	@Autowired @Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired @Required
	public void setGatewayClientConnection(GatewayDeviceConnectionService gatewayClientConnection) {
		this.gatewayDeviceConnection = gatewayClientConnection;
	}

	@Autowired @Required
	public void setCapabilitiesCache(CapabilitiesCache capabilitiesCache) {
		this.capabilitiesCache = capabilitiesCache;
	}

	@Value("${GDTServer.address:localhost}")
	public void setGdtServerAddress(String gdtServerAddress) {
		this.gdtServerAddress = gdtServerAddress;
	}

	@Value("${GDTServer.port:1443}")
	public void setGdtServerPort(int gdtServerPort) {
		this.gdtServerPort = gdtServerPort;
	}

	public String getDefaultSsid() {
		return defaultSsid;
	}

	public void setDefaultSsid(String defaultSsid) {
		this.defaultSsid = defaultSsid;
	}

	@Deprecated
	public AccessVerificationStatus verify(String deviceId, DiscoveredLanDevice device) {
		// A blank or whitespace-only deviceId fails just like a missing MAC or IP, because of the
		// trim before the length test.
		if (device == null || device.getMac() == null || device.getIpAddress() == null
				|| deviceId == null || deviceId.trim().length() <= 0) {
			return AccessVerificationStatus.ERROR;
		}
		return AccessVerificationStatus.OK;
	}

	public AccessVerificationStatus verify(LanDevice device) {
		// Unlike the deprecated overload, a gateway client is required, since sendCommand reads
		// its MAC to route the request.
		if (device == null || device.getMac() == null || device.getIpAddress() == null
				|| device.getGatewayClient() == null) {
			return AccessVerificationStatus.ERROR;
		}
		return AccessVerificationStatus.OK;
	}

	/**
	 * Method of generic lanDevice performing specific actions to initialize device.
	 * @param device Object representing lanDevice on server side.
	 * @return Configuration status of lanDevice.
	 */
	public ConfigurationStatus init(LanDeviceEntity device, String currentAdminPassword) {
		// The base version checks only the entity's MAC and IP; currentAdminPassword is not read
		// here.
		if (device == null || device.getMac() == null || device.getIpAddress() == null) {
			return ConfigurationStatus.FAILED;
		}
		return ConfigurationStatus.OK;
	}

	public boolean getLegacyMode() {
		return legacyMode;
	}

	public void setLegacyMode(boolean legacyMode) {
		this.legacyMode = legacyMode;
	}

	public abstract ControlParams getControlParams();

	public abstract void updateSettings(LanDeviceEntity device);

	public abstract UpdateSettingStatus updateSingleSetting(
			LanDeviceEntity device, String key, String value);

	public abstract AccessVerificationStatus checkStatus(LanDevice device);
	public abstract Set<String> getSupportedSettings();
	public abstract AuthType getAuthType();
	public abstract String getMacAddress(LanDeviceEntity device);
	public abstract List<WlanAccessPoint> getWirelessNetworks(LanDeviceEntity device);
	public abstract String getConnCheckUrl();
	public abstract CheckConfigurationStatus checkConfiguration(LanDeviceEntity device);

	public abstract ConfigurationStatus reconfigure(LanDeviceEntity device);

	public abstract String getVersion(LanDeviceEntity device);

	public abstract Boolean isFirmwareUpToDate(LanDeviceEntity device);
	public abstract boolean upgradeFirmware(LanDeviceEntity device);

	public abstract Integer checkRSSI(LanDeviceEntity device);

	/**
	 * Base version always returns null.
	 */
	public String getIpAddress(String gatewayClientMac, String lanDeviceMac) {
		return null;
	}

	protected abstract AccessVerificationStatus processCheckStatusResponse(HTTPClientServiceResult response, LanDevice device);

	protected String searchWlanAccessPoints(LanDeviceEntity device) {
		// The search is addressed by the gateway client's MAC, not by the LAN device itself.
		SearchWlanAccessPointsService searchWlanAccessPointsService = serviceFactory.getSearchWlanAccessPointsService();
		String gcMac = device.getGatewayClient().getMac();
		return searchWlanAccessPointsService.searchWlanAccessPoints(gcMac);
	}

	protected void storeDeviceCapabilities(String gatewayClientMacAddress,
			Map<String, String> deviceCapabilities) {
		log.debug("start storeDeviceCapabilities(deviceMacAddress="+gatewayClientMacAddress+")");
		// The cache is written only while the gateway connection service knows this MAC; otherwise
		// the capabilities are dropped with just a debug log.
		GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(gatewayClientMacAddress);
		if (gatewayDevice == null) {
			log.debug("not found gatewayClientConnection for macAddress=" + gatewayClientMacAddress);
			// TODO throw an exception ?
			return;
		}
		capabilitiesCache.storeCapabilities(gatewayClientMacAddress, deviceCapabilities);
	}

	protected Map<String, String> getDeviceCapabilities(String gatewayClientMacAddress) {
		log.debug("start getDeviceCapabilities(deviceMacAddress="+gatewayClientMacAddress+")");
		// Callers always get a map back: a fresh empty one when the gateway is unknown, otherwise
		// whatever the cache holds for that MAC.
		GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(gatewayClientMacAddress);
		if (gatewayDevice == null) {
			log.trace("not found gatewayClientConnection for macAddress="
					+ gatewayClientMacAddress+", returning empty map");
			// TODO throw an exception ?
			return new HashMap<String, String>();
		}
		return capabilitiesCache.getCapabilities(gatewayClientMacAddress);
	}

	public LanDevice getLanDevice(GatewayDevice gatewayDevice, String lanDeviceMac) {
		// Fills only MAC, loopback address, port 80 and the not-deleted flag; the gatewayDevice
		// argument is not read.
		LanDevice lanDevice = new LanDevice();
		lanDevice.setMac(lanDeviceMac);
		lanDevice.setIpAddress("127.0.0.1");
		lanDevice.setPort(80);
		lanDevice.setDeleted(false);
		return lanDevice;
	}

	protected HTTPClientServiceResult sendRequest(String gcMac, String request, SendMethod sendMethod) {
		// Timeout -1 means the client's own timeout is kept, since getHttpClientService only sets
		// positive values.
		return sendRequest(gcMac, request, sendMethod, -1);
	}

	/**
	 * Sends http/https request to the camera indicated by gatewayClientSerial.
	 *
	 * @return null if exception occurs or response if everything is ok
	 */
	protected HTTPClientServiceResult sendRequest(String gcMac, String request, SendMethod sendMethod, int timeout) {
		log.debug("start sendRequest(gcMac=" + gcMac + ", request="
				+ maskCredentials(request) + ", sendMethod=" + sendMethod + ")");
		HTTPClientServiceResult response = null;
		try {
			URL url = new URL(request);

			// GET uses the factory's client as returned, so the TCP_PROXY setting and the timeout
			// apply only to the other methods, which go through getHttpClientService.
			if (sendMethod == GET) {
				response = serviceFactory.getHttpClientService().get(gcMac, url);
			} else {

				response = getHttpClientService(timeout).post(gcMac, url);
			}
			log.debug("Got response for retrieving data for gateway client with serial number '" +
					gcMac + "' and request '" + maskCredentials(request));
			log.trace("Response text:" + (response == null ? "null" : response.toString()));

			// A null reply becomes an ERROR result, so callers see null only when the URL is
			// malformed.
			if (response == null) {
				log.warn("Received null response for request=" + maskCredentials(request) + ", mac="+gcMac+", sendMethod="+sendMethod+".");
				response = new HTTPClientServiceResult(HTTPClientServiceResult.Result.ERROR);
			}
		} catch (MalformedURLException ex) {
			log.warn("Exception occured when sending data to gateway client with serial number '" +
					gcMac + "' with request '" + maskCredentials(request) + "': " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return null;
		}

		return response;
	}

	/**
	 * Sends http/https request to the camera indicated by gatewayClientSerial.
	 *
	 * @param deviceSerialNumber
	 *				  ID of device we cant with
	 * @param request
	 *				  URL at device that we will query
	 * @param additionalRequestHeaders
	 *				  Headers
	 * @param body
	 *				  content of POST request
	 * @param timeout
	 *				  Timout of waiting for response.
	 * @return null if exception occurs or response if everything is ok
	 */
	protected HTTPClientServiceResult sendRequest(String deviceSerialNumber, String request,
												  Map<String, String> additionalRequestHeaders, byte[] body, int timeout) {
		HTTPClientServiceResult response = null;
		try {
			URL url = new URL(request);


			// This overload always POSTs, with a TCP_PROXY client and custom headers and body.
			HTTPClientService httpClientService = getHttpClientService();
			// Set on every call, even for non-positive values, unlike getHttpClientService(int),
			// which ignores them.
			httpClientService.setTimeout(timeout);
			response = httpClientService.post(deviceSerialNumber, url, additionalRequestHeaders, body);

			log.debug("Got response for retrieving data for gateway client with serial number '" +
					deviceSerialNumber + "' and request '" + maskCredentials(request));
			log.trace("Response text:" + (response == null ? "null" : response.toString()));

			if (response == null) {
				response = new HTTPClientServiceResult(HTTPClientServiceResult.Result.ERROR);
			}

		} catch (MalformedURLException ex) {
			log.warn("Exception occured when sending data to gateway client with serial number '" +
					deviceSerialNumber + "' with request '" + maskCredentials(request) + "': " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return null;
		}

		return response;
	}

	protected String getUpgradeFirmwareUrl(String command) {
		StringBuilder url = new StringBuilder();
		if (!gdtServerAddress.startsWith("http://") && !gdtServerAddress.startsWith("https://")) {
			url.append("http://");
		}
		url.append(gdtServerAddress).append(":").append(gdtServerPort);
		url.append(command);
		return url.toString();
	}

	protected String getUpgradeFirmwareCookie(LanDeviceEntity device) {
		// Builds one comma-separated string of KEY=VALUE pairs naming the POST method, a 120
		// keep-alive, the gateway client and LAN device IDs, and the session ID of the current
		// authenticated subject, so a subject with a session is needed.
		StringBuilder cookie = new StringBuilder();
		cookie.append("METHOD=POST, ");
		cookie.append("HTTP_STATUS_SWITCH=0, ");
		cookie.append("CUSTOM_KEEPALIVE_TIMEOUT=120, ");
		cookie.append("GC_ID=").append(device.getGatewayClient().getGatewayClientId()).append(", ");
		cookie.append("LD_ID=").append(device.getLanDeviceId()).append(", ");
		cookie.append("JSESSIONID=").append(authUtils.getCurrentSubject().getSession().getId());
		return cookie.toString();
	}

	protected String getAuthorizationHeader(LanDeviceEntity device) {
		// Encodes user:pass with the platform default charset; for admin/admin the header is Basic
		// YWRtaW46YWRtaW4=.
		String authToken =
				new String(Base64.encodeBase64(
					(device.getUsername() + ":" + device.getPass()).getBytes()));
		return "Basic " + authToken;
	}

	protected boolean isFileReadable(File file) {
		if (file == null) {
			return false;
		}
		// A directory, a missing path or an unreadable file all give false, as does null.
		return (file.exists() && file.isFile() && file.canRead());
	}

	protected boolean isRtspStreaming() {
		// Matches ON in any letter case; any other value disables RTSP streaming.
		return parameterService.getParameterValue(LANDEVICE_RTSP_STREAMING).equalsIgnoreCase("ON");
	}

	protected String cameraBaseUrl(LanDeviceEntity device) {
		// Unlike createBaseRequest, credentials are always embedded with no admin defaults and no
		// path is appended; the log line leaves them out.
		StringBuilder request = new StringBuilder(150);
		request.append("http://");
		request.append(device.getUsername())
				.append(":").append(device.getPass()).append("@");
		request.append(device.getIpAddress());
		request.append(":");
		request.append(device.getPort());
		log.info("cameraBaseUrl: http://" + device.getIpAddress() + ":" + device.getPort());

		return request.toString();
	}

	protected AccessVerificationStatus checkStatus(
			LanDevice device, String verifyPath) {

		log.debug("start checkStatus(device=" + device + ")");
		// Invalid input is rejected before any network traffic.
		AccessVerificationStatus result = verify(device);
		if (result != AccessVerificationStatus.OK) {
			return result;
		}

		HTTPClientServiceResult response = sendCommand(device, verifyPath, GET);

		log.debug("checkStatus response: " + (response == null ? "null" : response.toString()));
		if (response == null) {
			return AccessVerificationStatus.ERROR;
		}

		// Transport outcomes map one to one; only OK with a non-empty body reaches the subclass
		// parser.
		switch (response.getResult()) {
		case ERROR:
			return AccessVerificationStatus.ERROR;

		case NOACCESS:
			return AccessVerificationStatus.NOACCESS;

		case NOANSWER:
			return AccessVerificationStatus.NOANSWER;

		case OK:
			// An OK reply with an empty body is treated as ERROR, the same rule isCorrectResponse
			// applies.
			if (response.getBodyAsText().length() == 0) {
				return AccessVerificationStatus.ERROR;
			}
			return processCheckStatusResponse(response, device);

		default:
			return AccessVerificationStatus.ERROR;
		}
	}

	protected HTTPClientServiceResult sendCommand(LanDevice device, String cmd, SendMethod sendMethod) {
		log.debug("start sendCommand(device with lanDeviceId="+device.getLanDeviceId()+", cmd="+cmd+", sendMethod="+sendMethod+")");
		// A null params map yields just the path, since createCommand adds a query only for a
		// non-empty map.
		return sendCommand(device, cmd, null, sendMethod);
	}

	protected HTTPClientServiceResult sendCommand(LanDevice device,
			String baseCommand, Map<String, String> params, SendMethod sendMethod) {
		log.debug("start sendCommand(device="+device+", baseCommand="+baseCommand+", params="+params+", sendMethod="+sendMethod+")");
		// LanDevice credentials come from getUser, while the LanDeviceEntity overloads use
		// getUsername.
		String gcMac = device.getGatewayClient().getMac();
		return sendCommand(gcMac,
				device.getIpAddress(), device.getPort(),
				device.getUser(), device.getPass(),
				baseCommand, params, sendMethod);
	}

	protected HTTPClientServiceResult sendCommand(LanDeviceEntity device, String cmd, SendMethod sendMethod) {
		log.debug("start sendCommand(device with lanDeviceId="+device.getLanDeviceId()+", cms="+cmd+", sendMethod="+sendMethod+")");
		return sendCommand(device, cmd, null, sendMethod);
	}

	protected HTTPClientServiceResult sendCommand(
			String gcMac,
			String ipAddress, int port,
			String user, String pass,
			String baseCommand, Map<String, String> params, SendMethod sendMethod) {
		return sendCommand(gcMac, ipAddress, port, user, pass,
				baseCommand, params, sendMethod, -1);
	}

	protected HTTPClientServiceResult sendCommand(
			String gcMac,
			String ipAddress, int port,
			String user, String pass,
			String baseCommand, Map<String, String> params, SendMethod sendMethod, int timeout) {
		log.debug("start sendCommand(gcMac="+gcMac+", ipAddress="+ipAddress+", port="+port+", username="+user+", password="
				+"****"+", baseCommand="+baseCommand+", params="+params+", sendMethod="+sendMethod+")");
		String cmd = createCommand(baseCommand, params);
		String request = createBaseRequest(ipAddress, port, user, pass, cmd);

		return sendRequest(gcMac, request, sendMethod, timeout);
}

	protected HTTPClientServiceResult sendCommand(LanDeviceEntity device,
			String baseCommand, Map<String, String> params, SendMethod sendMethod) {
		return sendCommand(device, baseCommand, params, sendMethod, -1);
	}

	protected HTTPClientServiceResult sendCommand(LanDeviceEntity device,
			String baseCommand, Map<String, String> params, SendMethod sendMethod, int timeout) {
		log.debug("start sendCommand(device="+device+", baseCommand="+baseCommand+", params="+params+", sendMethod="+sendMethod+")");
		String gcMac = device.getGatewayClient().getMac();
		return sendCommand(gcMac,
				device.getIpAddress(), device.getPort(),
				device.getUsername(), device.getPass(),
				baseCommand, params, sendMethod, timeout);
	}

	/**
	 * Sends command to device at LAN. Parameters should not be URL-encoded.
	 */
	protected HTTPClientServiceResult sendCommand(LanDeviceEntity device, String path,
			SendMethod sendMethod, String ... parameters) {

		// LinkedHashMap keeps the parameters in call order in the query string; arguments are read
		// as key, value pairs, so their count must be even.
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 0; i < parameters.length; i += 2) {
			params.put(parameters[i], parameters[i + 1]);
		}

		return sendCommand(device, path, params, sendMethod);
	}

	protected String createCommand(String baseCmd, Map<String, String> params) {
		// A null path gives an empty command, so the request ends at the host and port.
		if (baseCmd == null) {
			return "";
		}

		StringBuilder command = new StringBuilder();
		command.append(baseCmd);

		if (params != null && !params.isEmpty())
		{
			command.append("?");
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Keys are appended unencoded; only values pass through encodeParamValue.
				command.append(param.getKey()).append("=").append(encodeParamValue(param.getValue())).append("&");
			}

			// remove last ampersand
			command.delete(command.length() - 1, command.length());
		}

		return command.toString();
	}

	protected String createBaseRequest(String ipAddress, Integer port, String user, String pass, String cmd) {
		StringBuilder request = new StringBuilder(150);
		request.append("http://");
		// Null credentials fall back to admin; an empty username leaves out the whole user:pass@
		// part, and an empty password gives just user@.
		String username = user == null ? "admin" : user;
		String password = pass == null ? "admin" : pass;
		if (username != null && username.length() > 0) {
			request.append(username);
			if (password != null && password.length() > 0) {
				request.append(":").append(password);
			}
			request.append("@");
		}
		request.append(ipAddress);
		// int callers autobox the port, so the :port part is left out only when a null Integer is
		// passed.
		if (port != null) {
			request.append(":");
			request.append(port);
		}
		if (cmd != null) {
			request.append(cmd);
		}

		// The log repeats the URL without the credentials.
		log.debug("created base request: http://" + ipAddress + (port != null ? ":" + port : "")
				+ (cmd != null ? cmd : ""));

		return request.toString();
	}

	protected boolean isCorrectResponse(HTTPClientServiceResult response) {
		// Same success test as checkStatus uses for its OK branch.
		return response != null
				&& response.getResult() == HTTPClientServiceResult.Result.OK
				&& response.getBodyAsText().length() > 0;
	}

	protected String removeHtmlBody(String response) {
		String htmlBodyTail = "</body></html>";
		// Keeps only what follows the first closing body and html tags, trimmed; with no such tags
		// the text comes back unchanged.
		int pos = response.indexOf(htmlBodyTail);
		if (pos > -1) {
			response = response.substring(pos + htmlBodyTail.length()).trim();
		}

		return response;
	}

	protected boolean verifySettings(Map<String, String> actualSettings,
			Map<String, String> expectedSettings) {

		// Stops at the first mismatch; keys only in actualSettings are ignored, and an empty
		// expected map passes.
		for (Map.Entry<String, String> expectedSetting : expectedSettings.entrySet()) {
			if (!verifySetting(actualSettings, expectedSetting.getKey(), expectedSetting.getValue())) {
				log.debug("Unexpected camera setting '" + expectedSetting.getKey() + "'. " +
						"Expected value is '" + expectedSetting.getValue() +
						"' but was '" +  actualSettings.get(expectedSetting.getKey()) + "'");
				return false;
			}
		}
		return true;
	}

	private boolean verifySetting(Map<String, String> settings, String settingName,
			String expectedSettingValue) {
		String settingValue = settings.get(settingName);
		// A missing key fails even when the expected value is null.
		return (settingValue != null && settingValue.equals(expectedSettingValue));
	}

	public CameraDiscoveryService getCameraDiscoveryService() {
		// Base version returns null.
		return null;
	}

	protected static VideoQuality getVideoQuality(LanDeviceEntity device,
			Map<VideoQualityLevel, VideoQuality> videoQualities) {
		String level = device.getParamValue("video_quality");
		return getVideoQuality(level, videoQualities);
	}

	protected static VideoQuality getVideoQuality(String videoQualityLevel,
			Map<VideoQualityLevel, VideoQuality> videoQualities) {
		// The level must match a VideoQualityLevel constant name exactly, since valueOf throws for
		// any other text or null.
		return videoQualities.get(VideoQualityLevel.valueOf(videoQualityLevel));
	}

	public boolean isRtcpOverRtspSupported() {
		// Base version always returns true.
		return true;
	}
	protected HTTPClientService getHttpClientService() {
		return getHttpClientService(-1);
	}

	protected HTTPClientService getHttpClientService(int timeout) {
		HTTPClientService service = serviceFactory.getHttpClientService();
		service.setConnectionType(TCP_PROXY);
		// Zero or negative keeps the client's current timeout.
		if (timeout > 0) {
			service.setTimeout(timeout);
		}
		return service;
	}

	protected static String maskCredentials(String request) {
		if (request == null) {
			return null;
		}
		return request.replaceFirst("://[^/]*@", "://****@");
	}

	private String encodeParamValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			// URLEncoder emits form encoding, where a space becomes +; a literal plus is already
			// %2B, so turning + into %20 changes only spaces.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this fallback to the raw value is not reached
			// in practice.
			return value;
		}
	}
}
