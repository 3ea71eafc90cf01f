/*
 * Manages LAN devices such as cameras and NAS units behind gateway clients: discovery, access
 * checks, activation by code, configuration through device drivers, soft deletion, IP and firmware
 * upkeep, product validity and sharing between accounts. Public methods usually check the login
 * through authUtils, load entities through the DAOs, and hand device work to a GenericLanDevice
 * driver. The driver is picked by MAC prefix, by driver class or by the forced driver parameter,
 * and outcomes are written to eventlogService. Activation runs activateCamera, then
 * configureIntegratedDevice, then configureLanDevice, which saves the entity or rolls back a
 * gateway client created for that attempt. findLanDevices() stores its verification results under
 * "found_devices" and configureFoundLanDevices() consumes them, so the two must be called in that
 * order. Batch methods walk stored devices page by page or per gateway client, and the connect
 * hook does the same for one gateway.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HttpProxyVerificationResponse;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.VivotekCameraDiscoveryService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.CameraDiscoveryService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice.ConfigurationStatus;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse.ActivateStatus;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse.CameraActivationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ConfigureFoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.DeviceShare;
import pl.solrivo.hm.WebViewer.shared.model.DeviceSharedWithResponse;
import pl.solrivo.hm.WebViewer.shared.model.FoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.model.ShareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.TcpTunnelAddresses;
import pl.solrivo.hm.WebViewer.shared.model.UnshareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.VideoQualityLevel;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoints;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.Account;
import pl.solrivo.restserver.rest.response.CancelPairingResponse;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.ErrorReportResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.IdMigrationService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.UserService;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt.DeviceType;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.util.Utils;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Pairs a configuration outcome with the entity it concerns, so callers of configureLanDevice
	 * get both the status and, where there is one, the device.
	 */
	private class ConfigurationDeviceResponse {
		/**
		 * Outcome of the driver's init call, or ERROR or FAILED when configureLanDevice stopped
		 * before or after the driver.
		 */
		private GenericLanDevice.ConfigurationStatus status;
		/**
		 * Null on the ERROR paths (one-argument constructor). It holds the unsaved entity for
		 * FAILED, MANUAL and other driver statuses, and the saved entity for OK.
		 */
		private LanDeviceEntity device;

		public ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus status) {
			this.status = status;
		}

		public ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus status, LanDeviceEntity device) {
			this.status = status;
			this.device = device;
		}
	}

	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);
	private DeviceDriverFactory deviceDriverFactory;
	private LanDeviceDAO lanDeviceDAO;
	private GatewayClientDAO gatewayClientDAO;
	private ContainerserverServiceFactory containerserverServiceFactory;
	private DeviceDescDAO deviceDescDAO;
	private PasswordGenerator passwordGenerator;
	private AuthenticationUtils authUtils;
	private GatewayDeviceConnectionService gatewayDeviceConnection;
	private EventlogService eventlogService;
	private GatewayClientService gatewayClientService;
	/**
	 * Turns activation codes into MAC addresses and decides whether a string is a MAC, which
	 * steers getDriver and getDriverClassName.
	 */
	private ActivationCodeHandler activationCodeHandler;
	private ProductManagementService productManagementService;
	private SystemSupport systemSupport;
	private EmailNotificationService emailNotificationService;
	private VideoStreamService videoStreamService;
	private EventDAO eventDAO;
	/**
	 * When false, updateLanDevicesVersion returns at once and no firmware versions are read on
	 * gateway connect.
	 */
	private boolean updateVersionOnConnect;
	private ParameterService parameterService;
	private UserDAO userDAO;
	/**
	 * Supplies the verified server URL for a gateway MAC and holds that MAC's registered flag,
	 * which configureLanDevice sets and removeGatewayClientIfNeeded clears.
	 */
	private Connector connector;
	private DeviceNameGenerator deviceNameGenerator;
	private UserService userService;
	private IdMigrationService idMigrationService;
	private DomainService domainService;
	private static final String LANDEVICE_VALIDITY_END_ACTION_LOCK = "LOCK";
	private static final String LANDEVICE_VALIDITY_END_ACTION_DOWNGRADE = "DOWNGRADE";

	@Autowired
	@Required
	public void setDomainService(DomainService domainService) {
		this.domainService = domainService;
	}

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Autowired
	@Required
	public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
		this.gatewayClientDAO = gatewayClientDAO;
	}

	@Autowired
	@Required
	public void setDeviceDescDAO(DeviceDescDAO deviceDescDAO) {
		this.deviceDescDAO = deviceDescDAO;
	}

	@Autowired
	@Required
	public void setPasswordGenerator(PasswordGenerator passwordGenerator) {
		this.passwordGenerator = passwordGenerator;
	}

	@Autowired
	@Required
	public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
		this.deviceDriverFactory = deviceDriverFactory;
	}

	@Autowired
	@Required
	public void setContainerserverServiceFactory(
			ContainerserverServiceFactory containerserverServiceFactory) {
		this.containerserverServiceFactory = containerserverServiceFactory;
	}

	@Autowired
	@Required
	public void setGatewayDeviceConnection(GatewayDeviceConnectionService gatewayDeviceConnection){
		this.gatewayDeviceConnection = gatewayDeviceConnection;
	}

	/**
	 * A missing property leaves the default true, so version refresh on connect is on unless
	 * configured off.
	 */
	@Value("${lanDevice.updateVersionOnConnect:true}")
	public void setUpdateVersionOnConnect(boolean updateVersionOnConnect) {
		this.updateVersionOnConnect = updateVersionOnConnect;
	}

	@Autowired
	@Required
	public void setEventlogService(EventlogService eventlogService) {
		this.eventlogService = eventlogService;
	}

	@Autowired
	@Required
	public void setActivationCodeHandler(ActivationCodeHandler activationCodeHandler) {
		this.activationCodeHandler = activationCodeHandler;
	}

	@Autowired
	@Required
	public void setGatewayClientService(GatewayClientService gatewayClientService) {
		this.gatewayClientService = gatewayClientService;
	}

	@Autowired
	@Required
	public void setProductManagementService(ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}

	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}

	@Autowired
	@Required
	public void setEmailNotificationService(EmailNotificationService emailNotificationService) {
		this.emailNotificationService = emailNotificationService;
	}

	@Autowired
	@Required
	public void setVideoStreamService(VideoStreamService videoStreamService) {
		this.videoStreamService = videoStreamService;
	}

	@Autowired
	@Required
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	@Autowired
	@Required
	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	@Autowired
	@Required
	public void setDeviceNameGenerator(DeviceNameGenerator deviceNameGenerator) {
		this.deviceNameGenerator = deviceNameGenerator;
	}

	@Autowired
	@Required
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@Autowired
	@Required
	public void setIdMigrationService(IdMigrationService idMigrationService) {
		this.idMigrationService = idMigrationService;
	}

	/**
	 * Gives videoStreamService a reference back to this service once the container has run all
	 * setters.
	 */
	@PostConstruct
	public void init() {
		videoStreamService.setLanDeviceService(this);
	}

	/**
	 * Returns the devices the current user owns plus those shared with them, optionally filtered
	 * by deviceClass. If either DAO list is null the whole response is ERROR, not a partial list.
	 * Every DTO then gets its gateway addresses tailored to remoteAddress by
	 * detectAndSetLocalIpAddress.
	 */
	@Override
	@Transactional(readOnly = true)
	public GetLanDevicesResponse getLanDevices(String remoteAddress, String deviceClass) throws InvalidSessionException {
		log.trace("start getLanDevices()");
		authUtils.ensureLoggedIn();
		
		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByUserId(authUtils.getCurrentUserId(), false, deviceClass);
		List<LanDeviceEntity> sharedDevices = lanDeviceDAO.findLanDevicesSharedWithUser(authUtils.getCurrentUserId(), deviceClass);
		if (devices == null || sharedDevices == null) {
			return new GetLanDevicesResponse(GetLanDevicesResponse.GetLanDevicesStatus.ERROR);
		}
		GetLanDevicesResponse response = new GetLanDevicesResponse();
		response.status = GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS;
		response.devices = LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory, devices, true, true, true, videoStreamService, productManagementService, authUtils.getCurrentUserId());
		// Shared devices are appended after the owned ones, so list order is owned first, shared
		// second.
		response.devices.addAll(LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory, sharedDevices, true, true, true, videoStreamService, productManagementService, authUtils.getCurrentUserId()));
		for (LanDevice lanDevice : response.devices) {
			detectAndSetLocalIpAddress(remoteAddress, lanDevice);
		}

		// A null MAX_DEVICE_COUNT feature is passed on as null. Any other value must be an integer
		// text, or parseInt throws NumberFormatException.
		String maxDeviceCount = productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT);
		response.maxDeviceCount = maxDeviceCount == null ? null : Integer.parseInt(maxDeviceCount);
		response.iceParameters = videoStreamService.getICEParameters();

		return response;
	}

	/**
	 * Rewrites the gateway-client part of a device DTO for the caller's network. Tunnel addresses
	 * always come from the stored UPnP address and port and from the local DNS name with fixed
	 * port 15700. They are captured before the branch below may clear localIpAddressDns, so the
	 * tunnel keeps that name either way. Only the DTO is changed; no entity is written.
	 */
	private void detectAndSetLocalIpAddress(String remote_addr, LanDevice lan_device) {
		GatewayClient gc = lan_device.getGatewayClient();

		TcpTunnelAddresses addresses = new TcpTunnelAddresses();

		addresses.setPublicAddress(gc.getUpnpAddress());
		addresses.setPublicPort(gc.getUpnpPort());

		addresses.setLocalAddress(gc.getLocalIpAddressDns());
		addresses.setLocalPort(15700);

		gc.setTcpTunnelAddresses(addresses);

		GatewayDevice gd = gatewayDeviceConnection.findById(gc.getMac());
		// The same branch is taken only when the caller's address equals the connected gateway's
		// public IP. Then both the public and the local IP on the DTO become the gateway's local
		// IP. A null remote_addr or a gateway without a live connection falls to the else branch.
		if (remote_addr != null && gd != null && remote_addr.equals(gd.getPublicIpAddress())) {
			gc.setPublicIpAddress (gd.getLocalIpAddress());
			gc.setLocalIpAddress  (gd.getLocalIpAddress());
			log.debug("plugin and gd have same ip addresses, sending localIp");
		} else {
			// Blanking both local fields leaves clients with only the public address. The three
			// debug lines below record which of the conditions failed.
			gc.setLocalIpAddress(null);
			gc.setLocalIpAddressDns(null);
			log.debug("plugin and gd have different ip addresses, sending publicIp");
			if (remote_addr == null)
				log.debug("remote_addr == null");
			if (gd == null)
				log.debug("gd == null, mac = " + gc.getMac());
			if (gd != null && remote_addr != null)
				log.debug("remote_addr=[" + remote_addr + "] != publicIp=[" + gd.getPublicIpAddress() + "]");
		}
	}

	/**
	 * Returns only devices on gateway client gcId that belong to the current user. Unlike
	 * getLanDevices it leaves out shared devices and the local-address adjustment, and it passes
	 * false as the third DTO flag.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<LanDevice> getLanDevicesForGc(Integer gcId) throws InvalidSessionException {
		log.trace("start getLanDevicesForGc(" + gcId + ")");
		authUtils.ensureLoggedIn();
		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByGatewayClientIdAndUserId(gcId, authUtils.getCurrentUserId());
		return LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory, devices, true, true, false, videoStreamService, productManagementService, authUtils.getCurrentUserId());
	}

	/**
	 * Runs a live scan behind one gateway client. A gcId that is unknown or not owned by the
	 * current user reaches the private overload as null and yields an empty list.
	 */
	@Override
	public List<LanDevice> findLanDevices(Integer gcId) throws InvalidSessionException {
		log.debug("start findLanDevices(" + gcId + ")");
		authUtils.ensureLoggedIn();
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, authUtils.getCurrentUserId(), false);
		return findLanDevices(gatewayClient);
	}

	/**
	 * Asks the camera discovery service from containerserverServiceFactory to scan behind the
	 * gateway's MAC, then keeps only devices not yet registered on this gateway client. A null
	 * client or an empty scan gives an empty list, so callers can addAll the result without
	 * checking for null.
	 */
	private List<LanDevice> findLanDevices(GatewayClientEntity gatewayClient) throws InvalidSessionException {
		log.trace("start findLanDevices(gatewayClient=" + gatewayClient + ")");
		authUtils.ensureLoggedIn();

		if (gatewayClient == null)
			return Collections.emptyList();

		log.debug("Finding lan devices for for gateway client with id " + gatewayClient.getGatewayClientId() + " and mac address " + gatewayClient.getMac() + ".");
		VivotekCameraDiscoveryService vivotekCameraDiscovery = containerserverServiceFactory.getVivotekCameraDiscoveryService();
		List<DiscoveredLanDevice> discoveredDevices = vivotekCameraDiscovery.discover(gatewayClient.getMac());
		log.debug("Total number of discovered lan devices for gateway client with id = " + gatewayClient.getGatewayClientId() + ": " + discoveredDevices.size() + ".");

		if (discoveredDevices.isEmpty())
			return Collections.emptyList();
		
		return extractNewDiscoveredLanDevice(discoveredDevices, gatewayClient);
	}

	/**
	 * Scans behind every gateway client of the current user and sorts each new device into a
	 * group. A device whose MAC already has a non-deleted record is counted as
	 * anotherAccountAssigned and dropped. The rest are verified through their driver and counted
	 * as available, unsupported or unavailable. Only the verified devices go into the map stored
	 * under "found_devices". The early returns skip storeData, so a map from an earlier call stays
	 * in place.
	 */
	@Override
	public FoundLanDevices findLanDevices() throws InvalidSessionException {
		log.trace("start findLanDevices()");
		authUtils.ensureLoggedIn();
		List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsByUserId(authUtils.getCurrentUserId());

		if (gatewayClients == null || gatewayClients.isEmpty()) {
			log.debug("No gateway clients found for user with id = " + authUtils.getCurrentUserId() + ".");
			return new FoundLanDevices();
		}
		
		log.debug("Searching lan devices for " + gatewayClients.size() + " gateway clients.");

		List<LanDevice> discoveredDevices = new ArrayList<>();
		for (GatewayClientEntity gatewayClient : gatewayClients) {				
			discoveredDevices.addAll(findLanDevices(gatewayClient));
		}

		log.debug("Total number of discovered lan devices: " + discoveredDevices.size() + ".");

		if (discoveredDevices.isEmpty())
			return new FoundLanDevices();
		
		Map<LanDevice, AccessVerificationStatus> discoveredDevicesState = new HashMap<>();
		
		FoundLanDevices foundLanDevices = new FoundLanDevices();
		// Total counts every discovered device, including the dropped ones, so total =
		// anotherAccountAssigned + available + unsupported + unavailable.
		foundLanDevices.setTotal(discoveredDevices.size());
		for (LanDevice device : discoveredDevices) {
			if (isAssignedToAnotherAccount(device)) {
				foundLanDevices.setAnotherAccountAssigned(foundLanDevices.getAnotherAccountAssigned() + 1);
				continue;
			}
			AccessVerificationStatus status = verifyDiscoveredLanDevice(device);
			discoveredDevicesState.put(device, status);
			// Any status other than OK and NOT_SUPPORTED, for example NOANSWER or NOACCESS, counts
			// as unavailable.
			if (status == AccessVerificationStatus.OK)  
				foundLanDevices.setAvailable(foundLanDevices.getAvailable() + 1);
			else if (status == AccessVerificationStatus.NOT_SUPPORTED)
				foundLanDevices.setUnsupported(foundLanDevices.getUnsupported() + 1);
			else
				foundLanDevices.setUnavailable(foundLanDevices.getUnavailable() + 1);				
		}
		// This map is what configureFoundLanDevices reads. Without it that method returns an empty
		// result.
		authUtils.storeData("found_devices", discoveredDevicesState);

		return foundLanDevices;
	}

	/**
	 * Configures found LAN devices. The fist step is looking for devices with
	 * {@link AccessVerificationStatus#OK}. Then for every of them configuration
	 * step is being executed.
	 * 
	 * @return Information about result of configuration process.
	 */
	@Override
	@Transactional
	public ConfigureFoundLanDevices configureFoundLanDevices() throws InvalidSessionException {
		log.trace("start configureFoundLanDevices()");
		authUtils.ensureLoggedIn();
		// The cast is unchecked: the map is whatever findLanDevices() stored. Each OK entry goes
		// through configureLanDevice as a non-trial activation for the current user. Saved
		// entities go under "correct_devices", and entities that came back MANUAL, unsaved, go
		// under "manual_devices". "found_devices" is then removed, so a second call without a new
		// scan returns all-zero counts.
		Map<LanDevice, AccessVerificationStatus> foundDevices = (Map<LanDevice, AccessVerificationStatus>) authUtils.getStoredData("found_devices");
		// No earlier scan, or a scan already consumed: the result is empty and nothing is stored.
		if (foundDevices == null) {
			return new ConfigureFoundLanDevices();
		}
		List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
		List<LanDeviceEntity> manualDevices = new ArrayList<LanDeviceEntity>();
		ConfigureFoundLanDevices devicesConfigResult = new ConfigureFoundLanDevices();
		for (Map.Entry<LanDevice, AccessVerificationStatus> entry : foundDevices.entrySet()) {
			if (entry.getValue() == AccessVerificationStatus.OK) {
				ConfigurationDeviceResponse configResp = configureLanDevice(entry.getKey(), false, authUtils.getCurrentUser());
				// A status other than OK, FAILED, ERROR and MANUAL is neither counted nor stored.
				if (configResp.status == GenericLanDevice.ConfigurationStatus.OK) {
					correctDevices.add(configResp.device);
					devicesConfigResult.setOk(devicesConfigResult.getOk() + 1);
				} else if (configResp.status == GenericLanDevice.ConfigurationStatus.FAILED
						|| configResp.status == GenericLanDevice.ConfigurationStatus.ERROR) {
					devicesConfigResult.setFailed(devicesConfigResult.getFailed() + 1);
				} else if (configResp.status == GenericLanDevice.ConfigurationStatus.MANUAL) {
					devicesConfigResult.setManual(devicesConfigResult.getManual() + 1);
					manualDevices.add(configResp.device);
				}
			}
		}
		authUtils.storeData("manual_devices", manualDevices);
		authUtils.storeData("correct_devices", correctDevices);
		authUtils.removeData("found_devices");
		return devicesConfigResult;
	}

	/**
	 * True when any non-deleted record with this MAC exists, whichever account owns it. Devices
	 * already registered on the same gateway client were removed earlier by
	 * extractNewDiscoveredLanDevice.
	 */
	private boolean isAssignedToAnotherAccount(LanDevice device) {
		List<LanDeviceEntity> foundDevice = lanDeviceDAO.findNotDeletedLanDevicesByMac(device.getMac());
		return !foundDevice.isEmpty();
	}

	/**
	 * Turns scan results into DTOs bound to the gateway client and drops MACs already registered
	 * on it. The LinkedHashMap keyed by MAC keeps scan order and merges duplicate MACs: a later
	 * duplicate replaces the DTO but keeps the first one's position. Removal by registered MAC is
	 * an exact, case-sensitive string match.
	 */
	private List<LanDevice> extractNewDiscoveredLanDevice(List<DiscoveredLanDevice> discoveredDevices, GatewayClientEntity gatewayClient) {
		if (discoveredDevices.isEmpty()) 
			return Collections.emptyList();
		
		Map<String, LanDevice> newDevices = new LinkedHashMap<>();

		for (DiscoveredLanDevice discoveredDevice : discoveredDevices) {
			LanDevice device = new LanDevice();
			device.setMac(discoveredDevice.getMac());
			device.setIpAddress(discoveredDevice.getIpAddress());
			device.setName(discoveredDevice.getName());
			// The description row is looked up by the driver class the scan reported. Its
			// driverclass later selects the driver in verifyDiscoveredLanDevice.
			device.setDeviceDesc(deviceDescDAO.findDeviceDescByDriverclass(discoveredDevice.getDeviceDriver()).toDTO());
			device.setGatewayClient(gatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, false));

			newDevices.put(discoveredDevice.getMac(), device);
		}

		List<LanDeviceEntity> registeredDevices = lanDeviceDAO.findLanDevicesByGatewayClientId(gatewayClient.getGatewayClientId());
		log.debug("Number of already registred lan devices for gateway client with id " + gatewayClient.getGatewayClientId() + ": " + registeredDevices.size());
		
		for (LanDeviceEntity registeredDevice : registeredDevices) {
			newDevices.remove(registeredDevice.getMac());
		}

		log.debug("Number of new discovered lan devices for gateway client with id = " + gatewayClient.getGatewayClientId() + ": " + newDevices.size() + ".");

		return new ArrayList<>(newDevices.values());
	}


	/**
	 * Verifies access with the driver named in the DTO's device description. The DTO itself is
	 * changed, so the borrowed user and pass stay on the object kept in the found_devices map and
	 * are what configureLanDevice later receives.
	 */
	private AccessVerificationStatus verifyDiscoveredLanDevice(LanDevice device) {
		log.trace("start verifyDiscoveredLanDevice(device=" + device + ")");
		// reuse the credentials of the latest device registered with the same MAC
		LanDeviceEntity latestDevice = lanDeviceDAO.getLatestLanDeviceByMac(device.getMac());
		if (latestDevice != null) {
			log.debug("found previous LD with MAC " + device.getMac() + ", copying credentials");
			device.setUser(latestDevice.getUsername());
			device.setPass(latestDevice.getPass());
		}

		GenericLanDevice driver = deviceDriverFactory.getDriver(device.getDeviceDesc().getDriverclass(), false);
		return driver.verify(device);
	}

	/**
	 * Verifies a device the user entered by hand. The gateway client must belong to the current
	 * user, credentials are borrowed from the latest record with the same MAC, and the description
	 * comes from deviceDescId. The response carries the mapped status together with the prepared
	 * DTO.
	 */
	@Override
	public DeviceVerificationResponse verifyDiscoveredLanDevice(Integer gcId, String mac, String address, Integer deviceDescId) throws InvalidSessionException { 
		log.trace("start verifyDescoveredLanDevice(gcId=" + gcId + ", mac=" + mac + ", address=" + address + ", deviceDescId=" + deviceDescId + ")");
		authUtils.ensureLoggedIn();

		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, authUtils.getCurrentUserId(), false);
		
		if (gatewayClient == null) {
			return new DeviceVerificationResponse(DeviceVerificationResponse.DeviceVerificationStatus.FAILED);
		}

		LanDevice device = new LanDevice();
		LanDeviceEntity latestDevice = lanDeviceDAO.getLatestLanDeviceByMac(mac);
		if (latestDevice != null) {
			device.setUser(latestDevice.getUsername());
			device.setPass(latestDevice.getPass());
		}
		device.setMac(mac);
		device.setIpAddress(address);
		// deviceDescId selects the description, and its driverclass picks the driver below.
		DeviceDescEntity deviceDesc = deviceDescDAO.findDeviceDescById(deviceDescId);
		device.setDeviceDesc(deviceDesc.toDTO());
		device.setGatewayClient(gatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, false));

		log.debug("veryfied lanDevice: " + device.toString());
		GenericLanDevice driver = deviceDriverFactory.getDriver(device.getDeviceDesc().getDriverclass(), false);

		AccessVerificationStatus status = driver.verify(device);
		return new DeviceVerificationResponse(getDeviceVerificationStatus(status), device);
	}

	/**
	 * NOT_SUPPORTED and any other unlisted status fall to ERROR here. The activation path instead
	 * reports NOT_SUPPORTED as its own status.
	 */
	private DeviceVerificationResponse.DeviceVerificationStatus getDeviceVerificationStatus(AccessVerificationStatus status) {
		switch(status) {
		case OK: return DeviceVerificationResponse.DeviceVerificationStatus.OK;
		case NOANSWER: return DeviceVerificationResponse.DeviceVerificationStatus.NOANSWER;
		case NOACCESS: return DeviceVerificationResponse.DeviceVerificationStatus.NOACCESS;
		default: return DeviceVerificationResponse.DeviceVerificationStatus.ERROR;
		}
	}

	/**
	 * Configures a user-supplied DTO as a non-trial device. Only ConfigurationStatus.OK becomes
	 * SAVED, so MANUAL, FAILED and ERROR all read as NOTSAVED.
	 */
	@Override
	@Transactional
	public SaveResponse addLanDevice(LanDevice dev) throws InvalidSessionException {
		log.trace("start addLanDevice(" + dev + ")");
		authUtils.ensureLoggedIn();

		return configureLanDevice(dev, false, authUtils.getCurrentUser()).status == GenericLanDevice.ConfigurationStatus.OK ? new SaveResponse(SaveResponse.SaveStatus.SAVED): new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
	}

	/**
	 * Soft-deletes a device after these checks: the id is present, the record exists and is not
	 * deleted, and the caller is ADMIN or the owner. Each refusal is written to the event log with
	 * a null MAC and IP. Success or a DAO failure is decided by the entity overload.
	 */
	@Override
	@Transactional
	public RemoveResponse removeLanDevice(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start removeLanDevice(lanDeviceId=" + lanDeviceId + ")");
		authUtils.ensureLoggedIn();

		if (lanDeviceId == null) {
			log.debug("Cannot remove device for no deviceId");
			return new RemoveResponse(RemoveResponse.RemoveStatus.FAILED);
		}
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (device == null || device.isDeleted()) {
			String message = "Not found device with lanDeviceId=" + lanDeviceId + " or device is deleted.";
			log.debug(message);
			eventlogService.registerEventlog(LDEventType.DELETE, null, null, RemoveResponse.RemoveStatus.FAILED.name(), message);
			return new RemoveResponse(RemoveResponse.RemoveStatus.FAILED);
		}
		if (!authUtils.hasRole(AuthenticationUtils.Role.ADMIN) && !isOwner(device)) {
			String message = "Device with lanDeviceId=" + lanDeviceId + " does not belong to user with userId="
					+ authUtils.getCurrentUserId() + ".";
			log.debug(message);
			eventlogService.registerEventlog(LDEventType.DELETE, null, null, RemoveResponse.RemoveStatus.FAILED.name(), message);
			return new RemoveResponse(RemoveResponse.RemoveStatus.FAILED);
		}

		return removeLanDevice(device) ? new RemoveResponse(RemoveResponse.RemoveStatus.OK) : new RemoveResponse(RemoveResponse.RemoveStatus.ERROR);
	}

	/**
	 * Compares the device owner's id with the logged-in user's id.
	 */
	private boolean isOwner(LanDeviceEntity device) {
		return device.getUser().getId().equals(authUtils.getCurrentUserId());
	}

	/**
	 * Soft-deletes a device and what depends on it, with no caller check of its own. The deleted
	 * column holds a generation number: the highest value among records with the same MAC plus
	 * one. For example, a maximum of 2 gives 3, so several deleted records for one MAC stay
	 * distinct while 0 marks a live record. Events are flagged deleted, a same-MAC companion of
	 * class "webinterface" is removed recursively, and a device-type-16 gateway client may be
	 * retired.
	 */
	@Override
	@Transactional
	public boolean removeLanDevice(LanDeviceEntity lanDevice) {
		Integer maxDeleted = lanDeviceDAO.getMaxDeletedByMac(lanDevice.getMac());
		lanDevice.setDeleted(++maxDeleted);
		lanDevice.setDeletedDate(systemSupport.getCurrentDate());

		for (EventEntity eventEntity : lanDevice.getEvents()) {
			eventEntity.setDeleted(true);
		}

		final GatewayClientEntity gatewayClient = lanDevice.getGatewayClient();
		List<LanDeviceEntity> webInterfaceLanDevices = lanDeviceDAO.findLanDevicesByGatewacClientId(gatewayClient.getGatewayClientId(), false);
		if (webInterfaceLanDevices != null) {
			for (LanDeviceEntity webInterfaceLanDevice : webInterfaceLanDevices) {
				// The MAC comparison ignores case, and the break limits removal to the first
				// matching web interface device.
				if (lanDevice.getMac().equalsIgnoreCase(webInterfaceLanDevice.getMac())
						&& webInterfaceLanDevice.getDeviceDesc().getClassDevice().equals("webinterface")) {
					removeLanDevice(webInterfaceLanDevice);
					break;
				}
			}
		}

		// Only gateway clients of device type 16 are considered for removal here. Other gateway
		// clients keep their record when their last device goes.
		if (gatewayClient.getDeviceType().equals(16)) {
			removeGatewayClientIfNeeded(gatewayClient);
		}

		// OK is logged only when the DAO returns the updated entity. A null return is logged as
		// ERROR and reported as false.
		LanDeviceEntity updatedLanDevice = lanDeviceDAO.updateLanDevice(lanDevice);
		if (updatedLanDevice != null) {
			eventlogService.registerEventlog(LDEventType.DELETE, lanDevice.getMac(), lanDevice.getIpAddress(),
					RemoveResponse.RemoveStatus.OK.name(), null);
			return true;
		} else {
			eventlogService.registerEventlog(LDEventType.DELETE, lanDevice.getMac(), lanDevice.getIpAddress(),
					RemoveResponse.RemoveStatus.ERROR.name(), "Lan device has not been updated in database.");
			return false;
		}
	}

	/**
	 * Resolves the DTO's gateway client for the given user and returns ERROR when it does not
	 * belong to them. The driver comes from the gateway client's MAC through getDriver before the
	 * call is delegated.
	 */
	private ConfigurationDeviceResponse configureLanDevice(LanDevice dev, boolean trial, UserEntity user) {
		log.trace("start configureLanDevice(device=" + dev + ")");
		Integer gcId = dev.getGatewayClient().getGatewayClientId();
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, user.getId(), false);
		if (gatewayClient == null) {
			log.debug("Not found gateway client. Return ERROR status.");
			return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.ERROR);
		}
		return configureLanDevice(dev, gatewayClient, getDriver(gatewayClient.getMac()), trial, user);
	}

	/**
	 * Builds, configures and saves a device entity. The latest record with this MAC, of any owner
	 * and deleted or not, decides between a new creation and a reactivation. Fresh viewer and
	 * alarm credentials are made each time, product and validTo are set, then driver.init talks to
	 * the device with the current admin password. Only OK saves the entity and runs the gateway
	 * steps after it; other statuses return the unsaved entity, and ERROR returns none.
	 */
	private ConfigurationDeviceResponse configureLanDevice(LanDevice dev, GatewayClientEntity gatewayClient, GenericLanDevice driver,
			boolean trial, UserEntity user) {
		log.trace("start configureLanDevice(device=" + dev + ", gatewayClient=" + gatewayClient + ", trial=" + trial + ", user=" + user + ")");

		Date currentDate = systemSupport.getCurrentDate();

		LanDeviceEntity foundDevice = lanDeviceDAO.findLatestLanDeviceByMac(dev.getMac());
		log.debug("Found latest device with mac=" + dev.getMac() + ": " + foundDevice);
		// Starts from a new entity built from the DTO even when foundDevice exists. For a
		// reactivation the fields copied below come from foundDevice, and its lanDeviceId is
		// copied only on reconfiguration.
		LanDeviceEntity device = new LanDeviceEntity(dev, false, false, false);

		// Taken from the first lookup, before foundDevice may be replaced below, so it reflects
		// the latest record of any owner.
		boolean trialUsed = foundDevice != null ? foundDevice.getTrialProductDate() != null : false;

		// Applies when reconfiguration is requested and the newest record is live but owned by
		// someone else. For example, user 7 reconfigures MAC X while user 9's live record is
		// newest: user 7's own latest record for X becomes the working entity, or the result is
		// ERROR if there is none.
		if (isReconfiguration(dev.getReconfiguration()) && foundDevice != null && !foundDevice.isDeleted()
				&& !foundDevice.getUser().getId().equals(user.getId())) {
			foundDevice = lanDeviceDAO.findLatestLanDeviceByMacAndUserId(dev.getMac(), user.getId());
			log.debug("Found latest device with mac=" + dev.getMac() + " and userId=" + user.getId() + ": " + foundDevice);
			if (foundDevice == null) {
				log.warn("Detected device reconfiguration but not found device to reconfigure with mac=" + dev.getMac() + " and usrId="
						+ user.getId() + ".");
				return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.ERROR);
			}
			device = foundDevice;
		}
		// Marks the incoming DTO as live; the entity's deleted value is set separately below.
		dev.setDeleted(false);

		String currentAdminPassword = null;
		// viewer_user is the MAC without colons, so "00:11:22:33:44:55" gives "001122334455". Both
		// passwords are 10-character values from passwordGenerator and change on every
		// configuration.
		device.setParam("viewer_user", device.getMac().replace(":", ""));
		device.setParam("viewer_pass", this.passwordGenerator.generate(10));
		device.setParam("alarm_user", generateAlarmUserName(user));
		device.setParam("alarm_pass", this.passwordGenerator.generate(10));

		// Decides whether the product is written to the product log after a successful save.
		boolean productChanged = false;
		if (foundDevice == null) {
			// new creation
			productChanged = true;
			device.setUsername(dev.getUser());
			// For a new device, driver.init logs in with the password the user supplied.
			currentAdminPassword = dev.getPass();
			device.setProductDate(currentDate);

			ProductEntity product = null;
			if (trial) {
				device.setTrialProductDate(currentDate);
				product = this.productManagementService.getProduct(user.getId(), DeviceProduct.DeviceProductType.TRIAL);
				// validTo is now plus the trial product's LANDEVICE_VALIDITY, such as "30d" or
				// "1M". A missing or malformed value ends the call with ERROR before anything is
				// saved.
				Date trialValidTo = constructTrialValidTo(product.getProductId());
				if (trialValidTo == null) {
					log.warn("Calculated trial valid to date is null.");
					return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.ERROR);
				}
				device.setValidTo(trialValidTo);
				// video_quality parameter is forced to GOOD
				device.setParam("video_quality", "GOOD", "GOOD");
			} else {
				// basic product
				product = this.productManagementService.getProduct(user.getId(), DeviceProduct.DeviceProductType.BASIC);
				// Camera 'video_quality' parameter is taken from the Basic product, not Trial
				VideoQualityLevel videoQuality = getTrialVideoQuality(product);
				// getTrialVideoQuality caps the level at GOOD by enum order. The same name is
				// stored as both value and remote value.
				device.setParam("video_quality", videoQuality.name(), videoQuality.name());
				// always in the past
				// valid_to = product_date - 1 day
				GregorianCalendar cal = new GregorianCalendar();
				// Example: a product date of 10:00 on some day gives a validTo of 10:00 the day
				// before, so a basic device starts already past its validity date.
				cal.setTime(device.getProductDate());
				cal.add(Calendar.DATE, -1);
				Date newValidTo = cal.getTime();

				device.setValidTo(newValidTo);
			}

			device.setProduct(product);

			// With generation disabled the entity keeps the root password the user typed.
			// Otherwise it gets a new 10-character one, while driver.init still receives the
			// user's password as currentAdminPassword.
			if (isDisabledRootPassGeneration()) {
				log.debug("Root password generation disabled. Retyping password.");
				device.setPass(dev.getPass());
			} else {
				log.debug("Root password generation enabled. Generating new password.");
				device.setPass(this.passwordGenerator.generate(10));
			}
		} else {
			// found device, reactivating
			currentAdminPassword = foundDevice.getPass();
			// A reactivation reuses the stored username and password, and the stored password is
			// also the one driver.init logs in with.
			device.setUsername(foundDevice.getUsername());
			device.setPass(foundDevice.getPass());

			// A trial is granted on reactivation only when the latest record never had a trial
			// date.
			if (trial && foundDevice.getTrialProductDate() == null) {
				productChanged = true;
				ProductEntity trialProduct = this.productManagementService.getProduct(user.getId(), DeviceProduct.DeviceProductType.TRIAL);
				device.setProduct(trialProduct);
				device.setProductDate(currentDate);
				device.setTrialProductDate(currentDate);
				device.setValidTo(constructTrialValidTo(trialProduct.getProductId()));
			} else {
				// A plain reactivation counts as a product change and is logged; a reconfiguration
				// is not.
				productChanged = !isReconfiguration(dev.getReconfiguration());
				device.setValidTo(foundDevice.getValidTo());
				ProductEntity basicProduct = this.productManagementService.getProduct(user.getId(), DeviceProduct.DeviceProductType.BASIC);

				// add -1 days to current date
				Date exceededValidTo = Utils.adjustDate(systemSupport.getCurrentDate(), Calendar.DATE, -1, true);

				// invalid means the old validTo is not after exceededValidTo and the old product
				// is not BASIC; such a device falls back to BASIC with a fresh product date. For
				// example, a premium record whose validTo lies two days back is moved to BASIC,
				// while one valid until tomorrow keeps its product and product date.
				boolean invalid = !foundDevice.getValidTo().after(exceededValidTo)
						&& !foundDevice.getProduct().getProductId().equals(basicProduct.getProductId());
				device.setProduct(invalid ? basicProduct : foundDevice.getProduct());
				device.setProductDate(invalid ? systemSupport.getCurrentDate() : foundDevice.getProductDate());
				device.setTrialProductDate(foundDevice.getTrialProductDate());
			}
			// Reconfiguration keeps the old id, so the save updates the same row, and copies the
			// old shares into a new set. A plain reactivation carries no old id over and clears
			// location and description.
			if (isReconfiguration(dev.getReconfiguration())) {
				device.setLanDeviceId(foundDevice.getLanDeviceId());
				// Set shares.
				LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
				shares.addAll(foundDevice.getShares());
				device.setShares(shares);

			} else {
				device.setLocation(null);
				device.setDescription(null);
			}
			// These bookkeeping fields are reset; addedDate is set again only after a successful
			// configuration.
			device.setDeleted(0);
			device.setDeletedDate(null);
			device.setModifiedDate(null);
			device.setIpAddress(dev.getIpAddress());
			device.setAddedDate(null);
		}
		device.setReconfiguration(dev.getReconfiguration());

		device.setGatewayClient(gatewayClient);

		// Without a driver nothing is sent to the device. FAILED is logged and returned with the
		// unsaved entity.
		if (driver == null) {
			log.warn("No driver found for device " + dev + ". Return FAILED status!");
			eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
					GenericLanDevice.ConfigurationStatus.FAILED.name(), "Not found driver.");
			return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.FAILED, device);
		}

		// currentAdminPassword is the password the user typed for a new device, or the stored one
		// for a reactivated device.
		GenericLanDevice.ConfigurationStatus configurationStatus = driver.init(device, currentAdminPassword);
		log.debug("Camera with mac address " + device.getMac() + " and IP address " + device.getIpAddress() + " configuration status: "
				+ configurationStatus);

		// && binds tighter than ||, so the reset happens on MANUAL when the device is new, or when
		// a trial was requested that the latest record had not used. resetProductToBasic changes
		// only entities whose product is the user's TRIAL product.
		if (configurationStatus == GenericLanDevice.ConfigurationStatus.MANUAL && (foundDevice == null || !trialUsed && trial)) {
			resetProductToBasic(user, device);
		}

		if (configurationStatus == GenericLanDevice.ConfigurationStatus.OK) {
			log.debug("Camera with mac address " + device.getMac() + " and IP address " + device.getIpAddress()
					+ " has been configured succesfully. Preparig to save data in database.");
			// The gateway client record is marked live and assigned to this user along with the
			// device.
			gatewayClient.setDeleted(0);
			gatewayClient.setUser(user);
			device.setAddedDate(new Date());
			device.setDeleted(0);
			device.setUser(user);
			device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
			// For gateway clients of device type 16, a first configuration copies the connect time
			// of the live gateway connection.
			if (isIntegratedDevice(gatewayClient) && !isReconfiguration(dev.getReconfiguration())) {
				gatewayClient.setConnectedDate(getGatewayDeviceConnectedDate(gatewayClient.getMac()));
			}
			// Reconfiguration keeps the existing name. Otherwise deviceNameGenerator builds one
			// from the user id, the device class and the gateway MAC.
			if (!isReconfiguration(dev.getReconfiguration())) {
				device.setName(generateName(user, device));
			}
			// Stamps dateLastCheckAddress, so the next IP check waits a full period.
			updateDateLastCheckIpAddress(device);

			LanDeviceEntity savedDevice = null;
			// Reconfiguration is written as two updates, first with an empty param list, then with
			// the original list put back. A null from the first update ends the call with ERROR
			// and an event-log entry before the params are restored.
			if (Boolean.TRUE.equals(device.getReconfiguration())) {
				// Save device without params.
				List<LanDeviceParamEntity> params = device.getLanDeviceParams();
				device.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());

				if (lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
					eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
							GenericLanDevice.ConfigurationStatus.ERROR.name(), "Lan device has not been stored in database.");
					return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.ERROR);
				}
				// Save device with params.
				device.setLanDeviceParams(params);
				savedDevice = lanDeviceDAO.updateLanDeviceWithTransaction(device);
			} else {
				// New and reactivated devices are inserted through saveLanDeviceWithTransaction.
				savedDevice = lanDeviceDAO.saveLanDeviceWithTransaction(device);
			}

			// isSavedDevice needs a non-null entity with an id, so a DAO result without an id
			// counts as not saved.
			if (productChanged && isSavedDevice(savedDevice)) {
				this.productManagementService.logDeviceproduct(savedDevice.getLanDeviceId(), savedDevice.getProduct().getProductId());
			}
			if (isSavedDevice(savedDevice)) {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
						GenericLanDevice.ConfigurationStatus.OK.name(), null);
				// The URL may be null. After a warning it is still passed to the UPnP and status
				// calls below.
				String commServerUrl = this.connector.getVeryfiedServerUrl(device.getGatewayClient().getMac());
				if (commServerUrl == null) {
					log.warn("Got null commServerUrl for just registered device " + device.getGatewayClient().getMac() + ".");
				}
				connector.setRegistered(device.getGatewayClient().getMac(), true);

				// The live connection for the gateway MAC; the steps below read its UPnP flag and
				// local IP.
				GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(device.getGatewayClient().getMac());
				// Set up UPNP port forwarding if necessary.
				if (!gatewayDevice.isUpnpPortForwardingLocal() && gatewayClient.getUpnpPort() == 0) {
					// Forwarding is requested only when the gateway does not forward locally and
					// no UPnP port is stored yet (0). A port that createGatewayClient copied from
					// another live record of the same MAC can make it non-zero and skip this step.
					gatewayClientService.setUpUpnpForwarding(device.getMac(), device.getGatewayClient().getUpnpPort(), commServerUrl);
				}

				// Update status and set up local ip domain.
				gatewayClientService.updateGatewayClientStatus(device.getGatewayClient().getMac(), gatewayDevice, true, commServerUrl);
				// The device MAC and the gateway's local IP are passed for the local domain.
				gatewayClientService.setUpLocalIpDomain(device.getMac(), gatewayDevice.getLocalIpAddress());
				// Assign index used to build a unique full name for the device.
				if (!isReconfiguration(dev.getReconfiguration())) {
					// Only first configurations get an index, and only when AUTO_UNIQUE_FULL_NAME
					// is on.
					if (isAutoUniqueFullNameEnabled()) {
						this.userService.assignIndex(user.getId(), savedDevice.getMac());
					}
				}
				return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.OK, savedDevice);
			} else {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
						GenericLanDevice.ConfigurationStatus.ERROR.name(), "Lan device has not been stored in database.");
				return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.ERROR);
			}
		} else {
			// MANUAL and other driver statuses are logged and returned with the unsaved entity.
			// This branch writes nothing to the database.
			eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(), configurationStatus.name(), null);
			return new ConfigurationDeviceResponse(configurationStatus, device);
		}
	}

	/**
	 * The name depends on the owner id, the device class from the description, and the gateway
	 * client MAC.
	 */
	private String generateName(UserEntity user, LanDeviceEntity device) {
		return this.deviceNameGenerator.generate(user.getId(), device.getDeviceDesc().getClassDevice(), device.getGatewayClient().getMac());
	}

	/**
	 * When LANDEVICE_DISABLE_ROOT_PASS_GENERATION is true, new devices keep the root password the
	 * user entered.
	 */
	private boolean isDisabledRootPassGeneration() {
		return this.parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION);
	}

	private boolean isAutoUniqueFullNameEnabled() {
		return this.parameterService.getBoolParameterValue(ParameterService.ParameterCode.AUTO_UNIQUE_FULL_NAME);
	}

	/**
	 * Device type 16 is the same test that removeLanDevice, isAllowedUpdateIpAddress and
	 * retrieveDeviceDesc use.
	 */
	private boolean isIntegratedDevice(GatewayClientEntity gatewayClient) {
		return gatewayClient.getDeviceType().equals(16);
	}

	/**
	 * Returns the product's MAX_VIDEO_QUALITY capped by enum order: any level whose ordinal
	 * exceeds GOOD's becomes GOOD. configureLanDevice calls it with the BASIC product, so a basic
	 * device never starts above GOOD.
	 */
	private VideoQualityLevel getTrialVideoQuality(ProductEntity product) {
		String basicVideoQualityText = product.getProductFeatureValue(DeviceFeatureCode.MAX_VIDEO_QUALITY);
		VideoQualityLevel basicVideoQuality = VideoQualityLevel.parse(basicVideoQualityText);
		return basicVideoQuality.ordinal() > VideoQualityLevel.GOOD.ordinal() ? VideoQualityLevel.GOOD : basicVideoQuality;
	}

	/**
	 * A null MAC or no live gateway connection gives null, which leaves connectedDate null.
	 */
	private Date getGatewayDeviceConnectedDate(String macAddress) {
		if (macAddress == null) {
			return null;
		}
		GatewayDevice device = this.gatewayDeviceConnection.findById(macAddress);
		return device == null ? null : device.getConnectedDate();
	}

	/**
	 * The format is userId_random; user 42 gets "42_" followed by 10 generated characters.
	 */
	private String generateAlarmUserName(UserEntity user) {
		return user.getId() + "_" + this.passwordGenerator.generate(10);
	}

	/**
	 * A saved entity is non-null and has a database id.
	 */
	private boolean isSavedDevice(LanDeviceEntity device) {
		return device != null && device.getLanDeviceId() != null;
	}

	/**
	 * Leaves non-trial products alone. A trial product is swapped for BASIC dated now, with
	 * validTo one day earlier, and trialProductDate is cleared. Since trialUsed in
	 * configureLanDevice checks that date, a device that ended up MANUAL keeps its trial
	 * available.
	 */
	private void resetProductToBasic(UserEntity user, LanDeviceEntity device) {
		ProductEntity trialProduct = this.productManagementService.getProduct(user.getId(), DeviceProduct.DeviceProductType.TRIAL);
		// if device current product is trial...
		if (device.getProduct().getProductId().equals(trialProduct.getProductId())) {
			// ...reset product to basic
			ProductEntity basicProduct = this.productManagementService.getProduct(user.getId(), DeviceProduct.DeviceProductType.BASIC);
			device.setProduct(basicProduct);
			device.setProductDate(new Date());
			// always in the past
			// valid_to = current_product_date - 1 day
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(device.getProductDate());
			cal.add(Calendar.DATE, -1);
			Date newValidTo = cal.getTime();
			device.setValidTo(newValidTo);
			device.setTrialProductDate(null);
		}
	}

	/**
	 * A null flag counts as no reconfiguration.
	 */
	private boolean isReconfiguration(Boolean reconfiguration) {
		return reconfiguration != null && reconfiguration.equals(Boolean.TRUE);
	}

	// Updates IP addresses of all not deleted devices whose gateway client is connected.
	@Override
	@Transactional
	public void updateIpAddresses() {
		log.trace("start updateIpAddresses()");
		// paginated
		Integer firstResult = 0;
		// Pages of 100 non-deleted devices: firstResult advances by the page size and the loop
		// stops on a short page. For example, 250 devices give pages of 100, 100 and 50, while
		// exactly 200 devices need a third, empty query to stop.
		Integer maxResult = 100;
		List<LanDeviceEntity> devices = null;
		do {
			devices = lanDeviceDAO.findNotDeletedLanDevices(firstResult, maxResult);
			firstResult += devices.size();
			for (LanDeviceEntity device : devices) {
				String gatewayClientMac = device.getGatewayClient().getMac();
				// Boolean.TRUE.equals treats a null connection state as disconnected. Only devices
				// behind connected gateways are probed, using the cyclic check period.
				if (Boolean.TRUE.equals(gatewayClientService.isGatewayClientConnected(gatewayClientMac))) {
					updateIpAddress(device, true);
				}
			}
		} while (devices.size() == maxResult);
	}

	/**
	 * Non-forced variant: the check runs only once the configured period has passed.
	 */
	private void updateIpAddress(LanDeviceEntity device, boolean cyclic) {
		updateIpAddress(device, cyclic, false);
	}

	private void updateIpAddress(LanDeviceEntity device, boolean cyclic, boolean force) {
		if (!isAllowedUpdateIpAddress(device.getGatewayClient(), device)) {
			return;
		}
		String lastDateText = device.getParamValue("dateLastCheckAddress");
		log.debug("Last date of ip address check: " + lastDateText + " for device with mac address " + device.getMac() + ".");
		// force skips the period test; checkLanDeviceAfterErrorReport uses it. cyclic chooses
		// which period parameter applies.
		if (force || isRequiredIpAddressCheck(lastDateText, getVerifyIpAddressPeriod(cyclic))) {
			device = lanDeviceDAO.findLanDeviceById(device.getLanDeviceId(), true, true);
			updateDateLastCheckIpAddress(device);
			log.debug("Verify ip address is required.");
			GenericLanDevice driver = deviceDriverFactory.getDriver(device);
			String retrievedMac = driver.getMacAddress(device);
			log.debug("Retrieved mac for device with id: '" + device.getLanDeviceId() + "'.");
			// A null MAC from the driver counts as a mismatch, so an unreachable device also
			// triggers IP discovery.
			if (!areMacsEqual(retrievedMac, device.getMac())) {
				log.debug("ip address has changed.");
				String ipAddress = discoverIpAddress(device, driver);
				log.debug("discovered ip address: " + ipAddress + ".");
				if (ipAddress != null) {
					device.setIpAddress(ipAddress);
					eventlogService.registerEventlog(LDEventType.LANIPCHANGE, device.getMac(), ipAddress, "OK", null);
				} else {
					// When discovery fails the old IP stays, and the event records ERROR with a
					// null address.
					eventlogService.registerEventlog(LDEventType.LANIPCHANGE, device.getMac(), ipAddress, "ERROR", "IP address lookup failed");
				}
			}
			lanDeviceDAO.updateLanDeviceWithTransaction(device);
		}
	}
	
	/**
	 * Compares ignoring case and colons, so "aa:bb:cc:dd:ee:ff" equals "AABBCCDDEEFF". A null on
	 * either side gives false.
	 */
	private boolean areMacsEqual(String retrievedMac, String deviceMac) {
		if (retrievedMac == null || deviceMac == null) {
			return false;
		}
		return retrievedMac.toUpperCase().replace(":", "").equals(deviceMac.toUpperCase().replace(":", ""));
	}

	/**
	 * Periodic runs use the cyclic period parameter, and gateway-connect runs use the
	 * when-connected one; both use the "1d 2h 30m" format.
	 */
	private String getVerifyIpAddressPeriod(boolean cyclic) {
		if (cyclic) {
			return parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_CYCLIC_PERIOD);
		}
		return parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_WHEN_GC_CONNECTED_PERIOD);
	}

	/**
	 * Writes the current time, formatted by dateToString, into dateLastCheckAddress, creating the
	 * param with value and remote value when it is missing. A null device or a null param list is
	 * left alone. Only the entity in memory changes; the caller's save persists it.
	 */
	private void updateDateLastCheckIpAddress(LanDeviceEntity device) {
		if (device == null || device.getLanDeviceParams() == null) {
			return;
		}
		LanDeviceParamEntity param = device.getParam("dateLastCheckAddress");
		String dateLastCheck = dateToString(new Date());
		if (param == null) {
			device.setParam("dateLastCheckAddress", dateLastCheck, dateLastCheck);
		} else {
			param.setValue(dateLastCheck);
			param.setRemoteValue(dateLastCheck);
		}
	}

	/**
	 * The driver looks up the device's MAC behind the gateway named by the gateway client MAC;
	 * null means the lookup failed.
	 */
	private String discoverIpAddress(LanDeviceEntity device, GenericLanDevice driver) {
		return driver.getIpAddress(device.getGatewayClient().getMac(), device.getMac());
	}


	/**
	 * A missing timestamp, or one that textToDate cannot parse, makes a check required.
	 */
	private boolean isRequiredIpAddressCheck(String date, String period) {
		log.trace("start isRequiredIpAddressCheck(date=" + date + ", period=" + period + ")");
		if (date == null) {
			return true;
		}
		return isRequiredIpAddressCheck(textToDate(date), period);
	}

	/**
	 * A check is due once the last check plus the period lies before now. For example, a last
	 * check at 10:00 with period "2h" gives a boundary of 12:00: at 12:01 a check runs, at 11:59
	 * it does not.
	 */
	private boolean isRequiredIpAddressCheck(Date date, String period) {
		log.trace("start isRequiredIpAddressCheck(date=" + date + ", period=" + period + ")");
		if (date == null) {
			return true;
		}
		Date currentDate = new Date();
		Date boundryDate = prepareBoundaryDate(date, period);
		return boundryDate.before(currentDate);
	}

	// Period format: space-separated segments such as "1d 2h 30m"
	private Date prepareBoundaryDate(Date date, String period) {
		log.trace("start prepareBoundaryDate(date=" + date + ", period=" + period + ")");
		if (date == null) {
			return null;
		}
		// A null or blank period returns the date itself, so any past check is due at once.
		if (period == null || period.trim().length() == 0) {
			return date;
		}
		// Each segment is assigned by the letter it contains, and the rest is parsed as an int. A
		// later segment for the same unit overwrites an earlier one, and a segment such as "5x" is
		// ignored. Example: "1D 2h 30m" is lowercased and adds 1 day, 2 hours and 30 minutes.
		String[] periodSegs = period.toLowerCase().split(" ");
		int dayPeriod = 0;
		int hourPeriod = 0;
		int minutePeriod = 0;
		for (String periodSeg : periodSegs) {
			if (periodSeg.contains("d")) {
				dayPeriod = Integer.parseInt(periodSeg.replace("d", ""));
			}
			if (periodSeg.contains("h")) {
				hourPeriod = Integer.parseInt(periodSeg.replace("h", ""));
			}
			if (periodSeg.contains("m")) {
				minutePeriod = Integer.parseInt(periodSeg.replace("m", ""));
			}
		}
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		cal.add(GregorianCalendar.DAY_OF_YEAR, dayPeriod);
		cal.add(GregorianCalendar.HOUR_OF_DAY, hourPeriod);
		cal.add(GregorianCalendar.MINUTE, minutePeriod);
		return cal.getTime();
	}

	/**
	 * Parses the yyyy-MM-dd HH:mm:ss text written by dateToString, in the default time zone. Blank
	 * or unparseable text gives null after printing the stack trace, and callers then treat the
	 * check as required. A fresh formatter is created per call, so no SimpleDateFormat instance is
	 * shared between threads.
	 */
	public Date textToDate(String date) {
		if (date == null || date.trim().length() == 0) {
			return null;
		}
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same pattern as textToDate, so the two round-trip to the second; a null date gives null.
	 */
	public String dateToString(Date date) {
		if (date == null) {
			return null;
		}
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	/**
	 * First step of updateLanDeviceAfterConnect: the devices of every gateway client record with
	 * the connected gateway's MAC are checked with the when-connected period.
	 */
	@Override
	public void updateIpAddresses(GatewayDevice device) {
		log.trace("start updateIpAddresses(mac=" + device.getMac() + ")");
		List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsByMacAddress(device.getMac());
		for (GatewayClientEntity gatewayClient : gatewayClients) {
			List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByGatewayClientId(gatewayClient.getGatewayClientId());
			if (devices != null && !devices.isEmpty()) {
				for(LanDeviceEntity lanDevice : devices) {
					updateIpAddress(lanDevice, false);
				}
			}
		}
	}
	
	private boolean isAllowedUpdateIpAddress(GatewayClientEntity gatewayClient, LanDeviceEntity device) {
		return !gatewayClient.getDeviceType().equals(16) || !device.getIpAddress().equals("127.0.0.1");
	}

	/**
	 * Non-trial shortcut to the main activation flow.
	 */
	@Override
	public ActivateCameraResponse activateCamera(String activationCode, LanDeviceServiceExt.DeviceType deviceType, String clientIpAddress) throws InvalidSessionException {
		return activateCamera(activationCode, false, deviceType, clientIpAddress);
	}

	/**
	 * REMOTE_GATEWAY_CLIENTS_ENABLED must equal "ON" exactly; null or any other text disables the
	 * remote path.
	 */
	private boolean isRemoteGatewayClientsEnabled() {
		return "ON".equals(parameterService.getParameterValue(ParameterService.ParameterCode.REMOTE_GATEWAY_CLIENTS_ENABLED));
	}

	/**
	 * When true, a MAC already live under one account may also be activated by another account.
	 */
	private boolean isMultiRegistrationEnabled() {
		return parameterService.getBoolParameterValue(ParameterService.ParameterCode.REGISTRATION_DEVICE_TO_MANY_ACCOUNTS);
	}

	/**
	 * Requires a login and activates for the current user.
	 */
	@Override
	public ActivateCameraResponse activateCamera(String activationCode, boolean trial, LanDeviceServiceExt.DeviceType deviceType, String clientIpAddress) throws InvalidSessionException {
		log.trace("start activateCamera(activationCode=" + activationCode + ")");
		authUtils.ensureLoggedIn();
		return activateCamera(activationCode, trial, deviceType, authUtils.getCurrentUser(), clientIpAddress);
	}

	/**
	 * Activates the device named by an activation code for a user. The code's MAC is first
	 * verified as a gateway client. If that gateway is not connected and remote gateway clients
	 * are enabled, the user's other gateways are searched for one that sees the MAC, and only a
	 * LAN device is added. Next come the LAN-only and ID migration checks. An existing
	 * registration by the same user is then reconfigured, another user's requires
	 * multi-registration, and otherwise the device limit applies. Many refusals return
	 * ActivateStatus.SUCCESS carrying a failure CameraActivationStatus.
	 */
	@Override
	public ActivateCameraResponse activateCamera(String activationCode, boolean trial, LanDeviceServiceExt.DeviceType deviceType,
			UserEntity user, String clientIpAddress) {
		log.trace("activate: start activateCamera(activationCode=" + activationCode + ", trial=" + trial
				+ ", deviceType=" + deviceType + ", user=" + user + ")");
		String macAddress = activationCodeHandler.getMacAddress(user, activationCode);
		VerifyGcResponse verifyGcResponse = gatewayClientService.verifyGatewayClient(activationCode, true, user);
		log.trace(String.format("activate: mac=%s, verifyGcResponse=%s", macAddress, verifyGcResponse));
		GatewayDevice gatewayDevice;
		// Either not-connected status switches to the LAN-device-only path.
		boolean addingLanDeviceOnly = verifyGcResponse.status == VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED
				|| verifyGcResponse.status == VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED_TRYINSTALL;
		if (addingLanDeviceOnly) {
			if (!isRemoteGatewayClientsEnabled()) {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, macAddress,
						clientIpAddress, verifyGcResponse.status.name(), null);
				log.info(String.format("activate: activation failure, macAddress=%s, status=%s", macAddress,
						verifyGcResponse.status));
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR, ActivateCameraResponse.CameraActivationStatus.NOTCONNECTED_TRYINSTALL);
			}
			// Parallel discovery over the user's connected gateways. The result is null when the
			// MAC has no driver or no gateway sees the MAC.
			gatewayDevice = findGatewayDeviceForLanDevice(macAddress, user);
			log.trace(String.format("activate: addingLanDeviceOnly: mac=%s, gatewayDevice=%s", macAddress, gatewayDevice));
			if (gatewayDevice == null) {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, macAddress,
						clientIpAddress, verifyGcResponse.status.name(), null);
				log.info(String.format("activate: activation failure, macAddress=%s, status=%s", macAddress,
						verifyGcResponse.status));
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR, ActivateCameraResponse.CameraActivationStatus.NOTCONNECTED_TRYINSTALL);
			}
		} else {		
			// Any status other than SUCCESS, such as FAILED_CODEINCORRECT, is logged and mapped by
			// toActivateCameraResponse.
			if (verifyGcResponse.status != VerifyGcResponse.VerifyGcStatus.SUCCESS) {
				log.info(String.format("activate: activation failure, macAddress=%s, status=%s", macAddress,
						verifyGcResponse.status));
				eventlogService.registerEventlog(LDEventType.CONFIGURE, macAddress,
						clientIpAddress, verifyGcResponse.status.name(), null);
				return toActivateCameraResponse(verifyGcResponse);
			}
			// On this path the code's MAC serves as both the gateway and the LAN device MAC.
			gatewayDevice = gatewayDeviceConnection.findById(macAddress);
			log.trace(String.format("activate: mac=%s, gatewayDevice=%s", macAddress, gatewayDevice));
		}
		// This refusal returns SUCCESS with FAILED_ACTIVATIONOUTSIDEDEVICELOCALNETWORK and writes
		// no event-log entry.
		if (!isAllowedLanDeviceActivation(gatewayDevice, user, clientIpAddress)) {
			log.info(String.format("activate: activation failure, macAddress=%s, status=%s, reason=%s", macAddress,
					verifyGcResponse.status, ActivateCameraResponse.CameraActivationStatus.FAILED_ACTIVATIONOUTSIDEDEVICELOCALNETWORK));
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
					ActivateCameraResponse.CameraActivationStatus.FAILED_ACTIVATIONOUTSIDEDEVICELOCALNETWORK);
		}
		// A true result ends activation before any registration lookup.
		if (idMigrationService.alreadyRegisteredWithNewHaid(macAddress)) {
			log.info(String.format("activate: activation failure, macAddress=%s, status=%s, reason=%s", macAddress,
					verifyGcResponse.status, ActivateCameraResponse.CameraActivationStatus.FAILED_ALREADY_REGISTERED_WITH_NEW_HAID));
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.FAILED_ALREADY_REGISTERED_WITH_NEW_HAID);
		}
		// A live registration of the MAC by any user leads into the branches below.
		LanDeviceEntity foundDevice = lanDeviceDAO.getFirstNotDeletedByMac(macAddress);
		log.trace(String.format("activate: mac=%s is already registered: %s", macAddress, foundDevice != null));
		if (foundDevice != null) {
			LanDeviceEntity userDevice = lanDeviceDAO.findLNotDeletedByMacAndUserId(macAddress, user.getId());
			log.trace(String.format("activate: user=%s has already registered device with mac=%s: %s", user.getId(), macAddress, (userDevice != null)));
			if (userDevice != null) { // configure again the same device
				// Reconfiguration goes through the gateway client of the user's existing device.
				// That client's record for this user must still exist, otherwise the result is
				// ERROR.
				String gcMac = userDevice.getGatewayClient().getMac();
				log.debug(String.format("activate: Reconfiguration requested for mac=%s, gcMac=%s", macAddress, gcMac));
				GatewayClientEntity foundGC = gatewayClientDAO.findGatewayClientByMacAndUserId(gcMac, user.getId());
				log.trace(String.format("activate: mac=%s has registered gatewayclient=%s", macAddress, foundGC));
				if (foundGC == null) {
					log.info(String.format("activate: activation failure, macAddress=%s, status=%s, reason=No gateway client found",
							macAddress, verifyGcResponse.status));
					eventlogService.registerEventlog(LDEventType.CONFIGURE, macAddress, null, "ERROR", 
							"No gateway client found for mac address " + gcMac + " and userId=" + user.getId() + ".");
					return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
				}
				// Flagged as reconfiguration, so configureLanDevice keeps the id, name and shares.
				// newGatewayClient is false, so no gateway client is removed on failure.
				userDevice.setReconfiguration(true);
				return configureIntegratedDevice(
						userDevice.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true,
								videoStreamService, productManagementService),
						foundGC, getDriver(macAddress), trial, user, false);
			}
			// With multi-registration on, another account's live registration does not block, but
			// the current user's device limit still applies.
			if (isMultiRegistrationEnabled()) {
				log.trace("activate: Registration one device to many accounts enabled.");
				if (isReachedDeviceLimit(user)) {
					log.info(String.format("activate: User %s already reached limit of the number of devices, device with mac=%s won't be configured",
							user.getId(), macAddress));
					return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
							ActivateCameraResponse.CameraActivationStatus.FAILED_REACHEDMAXDEVICECOUNT);
				}
				return configureIntegratedDevice(macAddress, gatewayDevice, addingLanDeviceOnly, trial, deviceType, user);
			}
			log.info(String.format("activate: Device with mac=%s won't be registered as registration one device to many accounts is disabled.",
					macAddress));
			// Logged as FAILED_ANOTHERACCOUNTASSIGNED but returned with SUCCESS status.
			eventlogService.registerEventlog(LDEventType.CONFIGURE, macAddress, null, ActivateCameraResponse.CameraActivationStatus.FAILED_ANOTHERACCOUNTASSIGNED.name(), null);
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.FAILED_ANOTHERACCOUNTASSIGNED);
		}
		// The MAC has no live registration: only the device limit stands before configuration.
		if (isReachedDeviceLimit(user)) {
			log.info(String.format("activate: Device with mac=%s won't be configured, as user already reached limit of the number of devices", macAddress));
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
					ActivateCameraResponse.CameraActivationStatus.FAILED_REACHEDMAXDEVICECOUNT);
		}
		return configureIntegratedDevice(macAddress, gatewayDevice, addingLanDeviceOnly, trial, deviceType, user);
	}

	/**
	 * Finds which of the user's gateways can see a LAN device with the given MAC. Gateway clients
	 * with no live connection, or whose connection is not a gateway, are skipped. Each remaining
	 * one gets a discovery task on a cached thread pool, and results are awaited in submission
	 * order. The first non-null result in that order wins, not the first task to finish. A task
	 * that throws has its stack trace printed and is skipped, and null means no gateway matched.
	 */
	private GatewayDevice findGatewayDeviceForLanDevice(String macAddress, UserEntity user) {
		GenericLanDevice driver = getDriver(macAddress);
		if (driver == null) {
			log.debug("Cannot find device driver for MAC " + macAddress);
			return null;
		}
		List<GatewayClient> gatewayClients = gatewayClientService.getAllGatewayClients(user);
		ExecutorService executor = Executors.newCachedThreadPool();
		List<Future<GatewayDevice>> results = new LinkedList<>();
		for (GatewayClient gc : gatewayClients) {
			final GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(gc.getMac());
			if (gatewayDevice == null || !gatewayDevice.isGateway()) {
				continue;
			}
			// The discovery service comes from the driver picked by the LAN device MAC and is the
			// same for every gateway. If the driver has none, the loop submits nothing and the
			// method returns null.
			final CameraDiscoveryService cameraDiscovery = driver.getCameraDiscoveryService();
			if (cameraDiscovery == null) {
				continue;
			}
			
			Future<GatewayDevice> callable = executor.submit(new Callable<GatewayDevice>() {
				@Override
				public GatewayDevice call() throws Exception {
					List<DiscoveredLanDevice> devices = cameraDiscovery.discover(gatewayDevice.getMac());
					for (DiscoveredLanDevice device : devices) {
						// The MAC comparison ignores case.
						if (device.getMac().equalsIgnoreCase(macAddress)) {
							log.debug("Found camera " + device.getIpAddress() + ":" + device.getPort() + " with MAC " + macAddress);
							return gatewayDevice;
						}
					}
					return null;
				}
			});
			results.add(callable);
		}
		// shutdown only refuses new tasks; tasks already submitted keep running and are awaited
		// below. Tasks after the matching one are not cancelled when the method returns.
		executor.shutdown();
		for (Future<GatewayDevice> result : results) {
			try {
				GatewayDevice gatewayDevice = result.get();
				if (gatewayDevice == null) {
					continue;
				}
				return gatewayDevice;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * True when the MAC's first 8 characters, e.g. "00:11:22" from "00:11:22:33:44:55", appear
	 * anywhere in GATEWAY_CLIENT_ONLY_MAC_PREFIXES, or when the gateway reports isStarlite(). It
	 * is a plain contains test, so the parameter needs no particular separator.
	 */
	private boolean deviceIsGatewayClientOnly(String macAddress, GatewayDevice gatewayDevice) {
		String macAddressPrefix = macAddress.substring(0, 8);
		String value = parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES);
		return (value != null && value.contains(macAddressPrefix))
				|| gatewayDevice.isStarlite();
	}

	/**
	 * Chooses among three shapes of activation. A gateway-client-only MAC creates just the gateway
	 * client record, if this user has none yet, and reports OK with no LAN device. The
	 * LAN-device-only path needs an existing gateway client of this user. Otherwise the gateway
	 * client is created when missing, an isStargate() gateway may first get its web interface
	 * device, and then the device itself is configured.
	 */
	private ActivateCameraResponse configureIntegratedDevice(String lanDeviceMacAddress, GatewayDevice gatewayDevice, boolean addingLanDeviceOnly, boolean trial, DeviceType deviceType, UserEntity user) {
		log.trace(String.format("activate: start configureIntegratedDevice(lanDeviceMacAddress=%s, gatewayDevice=%s, addingLanDeviceOnly=%s, trial=%s, deviceType=%s, user=%s)", lanDeviceMacAddress, gatewayDevice, addingLanDeviceOnly, trial, deviceType, user));
		GatewayClientEntity gatewayClientEntity = gatewayClientDAO.findGatewayClientByMacAndUserId(gatewayDevice.getMac(), user.getId());
		log.trace(String.format("activate: configuring integrated device, got entity by mac and userId device=%s", gatewayClientEntity));
		GenericLanDevice driver = getDriver(lanDeviceMacAddress);
		if(deviceIsGatewayClientOnly(lanDeviceMacAddress, gatewayDevice)) {
			log.trace("activate: Adding only GC with MAC " + gatewayDevice.getMac());
			if(!validateSupportedServicesGCOnly(gatewayDevice)) {
				return new ActivateCameraResponse(ActivateStatus.ERROR, CameraActivationStatus.NOTSUPPORTED);
			}
			// Already present for this user: nothing is created, but OK is still returned.
			if(gatewayClientEntity != null) {
				log.debug("activate: trying to add already added and not deleted GC");
			}
			else {
				createGatewayClient(gatewayDevice, user);
			}
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, CameraActivationStatus.OK);
		}
		else if(addingLanDeviceOnly) {
			log.debug("activate: Adding LD only " + lanDeviceMacAddress + " for GC " + gatewayDevice.getMac());
			// The LAN-device-only path refuses NAS drivers, gateways that are not gateways, and
			// embedded gateway devices.
			if(!validateDeviceType(lanDeviceMacAddress, deviceType) || !validateSupportedServicesLDOnly(gatewayDevice, lanDeviceMacAddress)) {
				return new ActivateCameraResponse(ActivateStatus.ERROR, CameraActivationStatus.NOTSUPPORTED);
			}
			if(gatewayClientEntity == null) {
				log.trace("activate: Cannot add LD to non-existing GC");
				return new ActivateCameraResponse(ActivateStatus.ERROR, CameraActivationStatus.FAILED_NOTCONNECTED);
			}
			return configureIntegratedDevice(createLanDevice(gatewayDevice, driver, lanDeviceMacAddress), gatewayClientEntity, driver, trial, user, false);
		}
		else {
			if(!validateDeviceType(lanDeviceMacAddress, deviceType) || !validateSupportedServicesIntegratedDevice(gatewayDevice, lanDeviceMacAddress)) {
				return new ActivateCameraResponse(ActivateStatus.ERROR, CameraActivationStatus.NOTSUPPORTED);
			}
			// Lets the callee remove a freshly created client if verification or configuration
			// fails.
			boolean newGatewayClient = gatewayClientEntity == null;
			if(newGatewayClient) {
				log.trace(String.format("activate: Creating GatewayClientEntity for mac=%s, gatewayDevice=%s, user=%s", lanDeviceMacAddress, gatewayDevice, user));
				gatewayClientEntity = createGatewayClient(gatewayDevice, user);
			}
			if(gatewayDevice.isStargate()
					&& parameterService.getBoolParameterValue(ParameterService.ParameterCode.ENABLE_STARGATE_WEB_INTERFACE)) {
				log.trace(String.format("activate: Enabling Stargate Web Interface for mac=%s", lanDeviceMacAddress));
				// The web interface device uses the driver named "StargateWebInterface" with the
				// same MAC. Its failure removes a new gateway client and ends activation with that
				// response before the main device is tried.
				GenericLanDevice webInterfaceDriver = deviceDriverFactory.getDriver("StargateWebInterface", false);
				ActivateCameraResponse stargateLanDeviceConfigurationResponse = configureIntegratedDevice(createLanDevice(gatewayDevice, webInterfaceDriver, lanDeviceMacAddress), gatewayClientEntity, webInterfaceDriver, trial, user, newGatewayClient);
				if(stargateLanDeviceConfigurationResponse.status != ActivateStatus.SUCCESS){
					log.debug("activate: failed to configure Stargate's web interface for " + gatewayDevice.getMac());
					if(newGatewayClient) {
						removeGatewayClientIfNeeded(gatewayClientEntity);
					}
					return stargateLanDeviceConfigurationResponse;
				}
			}
			return configureIntegratedDevice(createLanDevice(gatewayDevice, driver, lanDeviceMacAddress), gatewayClientEntity, driver, trial, user, newGatewayClient);
		}
	}

	/**
	 * NAS devices must be activated as DeviceType.NAS, and other devices must not be. The class
	 * comes from the MAC prefix, or from the forced driver name when the input is not a MAC; no
	 * class at all is a refusal.
	 */
	private boolean validateDeviceType(String lanDeviceMacAddress, DeviceType deviceType) {
		String driverClass = getDriverClassName(lanDeviceMacAddress);
		if(driverClass == null) {
			log.debug("cannot find driver for MAC " + lanDeviceMacAddress);
			return false;
		}
		boolean deviceIsNAS = driverClass.equalsIgnoreCase("NAS");
		if(deviceIsNAS && deviceType != DeviceType.NAS) {
			log.debug("trying to add camera as NAS");
			return false;
		}
		if(!deviceIsNAS && deviceType == DeviceType.NAS) {
			log.debug("trying to add NAS as camera");
			return false;
		}
		return true;
	}

	/**
	 * A real MAC is resolved through the prefix table. Any other string uses the
	 * FORCED_DEVICE_DRIVER_NAME parameter, and null when that parameter is unset.
	 */
	private String getDriverClassName(String mac) {
		if(activationCodeHandler.isMacAddress(mac)) {
			return deviceDriverFactory.getDriverClassNameByMacPrefix(mac);
		}
		else {
			String forcedDriverName = parameterService.getParameterValue(ParameterService.ParameterCode.FORCED_DEVICE_DRIVER_NAME);
			if(forcedDriverName != null) {
				return forcedDriverName;
			}
		}
		return null;
	}

	/**
	 * The integrated path refuses only NAS devices whose gateway does not report isNas(); a null
	 * driver class passes.
	 */
	private boolean validateSupportedServicesIntegratedDevice(GatewayDevice gatewayDevice, String lanDeviceMacAddress) {
		String driverClass = getDriverClassName(lanDeviceMacAddress);
		if("NAS".equalsIgnoreCase(driverClass) && !gatewayDevice.isNas()) {
			log.debug("cannot add NAS device - GC doesn't support NAS");
			return false;
		}
		return true;
	}

	/**
	 * Checks run in order, NAS class, then gateway, then embedded, and the first failure logs and
	 * returns false.
	 */
	private boolean validateSupportedServicesLDOnly(GatewayDevice gatewayDevice, String lanDeviceMacAddress) {
		String driverClass = getDriverClassName(lanDeviceMacAddress);
		if("NAS".equalsIgnoreCase(driverClass)) {
			log.debug("cannot add NAS device to separate GC");
			return false;
		}
		if(!gatewayDevice.isGateway()) {
			log.debug("trying to add LD only for device with MAC " + lanDeviceMacAddress + " but GC is not a gateway");
			return false;
		}
		if(gatewayDevice.isEmbedded()) {
			log.debug("trying to add LD only for device with MAC " + lanDeviceMacAddress + " but it's embedded");
			return false;
		}
		return true;
	}
	/**
	 * isStarlite() gateways always pass. Others pass only when their MAC maps to no driver class,
	 * they are gateways, and they are not embedded; a known class means the MAC must come with a
	 * LAN device.
	 */
	private boolean validateSupportedServicesGCOnly(GatewayDevice gatewayDevice) {
		if(gatewayDevice.isStarlite()){
			return true;
		}
		String driverClass = getDriverClassName(gatewayDevice.getMac());
		if(driverClass != null) {
			log.debug("trying to add GC only for device with MAC " + gatewayDevice.getMac() 
			+ " but it should be added with LD of class " + driverClass);
			return false;
		}
		if(!gatewayDevice.isGateway()) {
			log.debug("trying to add GC only for device with MAC " + gatewayDevice.getMac() + " but it's not a gateway");
			return false;
		}
		if(gatewayDevice.isEmbedded()) {
			log.debug("trying to add GC only for device with MAC " + gatewayDevice.getMac() + " but it's embedded");
			return false;
		}
		return true;
	}

	/**
	 * Same resolution rule as getDriverClassName, but returns the driver; null when neither a
	 * prefix nor a forced name applies.
	 */
	private GenericLanDevice getDriver(String macAddress) {
		if(activationCodeHandler.isMacAddress(macAddress)) {
			return deviceDriverFactory.getDriverByMacPrefix(macAddress, false);
		}
		else {
			String forcedDriverName = parameterService.getParameterValue(ParameterService.ParameterCode.FORCED_DEVICE_DRIVER_NAME);
			if(forcedDriverName != null) {
				return deviceDriverFactory.getDriver(forcedDriverName, false);
			}
		}
		return null;
	}

	/**
	 * The limit is reached when MAX_DEVICE_COUNT is not above the user's count of non-deleted
	 * devices: a limit of 3 with 3 devices is reached, with 2 it is not. No feature value means no
	 * limit, and a non-numeric value throws NumberFormatException.
	 */
	private boolean isReachedDeviceLimit(UserEntity user) {
		log.trace("start isReachedDeviceLimit()");
		String maxDeviceCount = productManagementService.getUserFeatureValue(user.getId(), UserFeatureCode.MAX_DEVICE_COUNT);
		if (maxDeviceCount==null) {
			return false;
		}
		return Integer.parseInt(maxDeviceCount) <= lanDeviceDAO.countNotDeletedLanDeviceByUserId(user.getId());
	}

	/**
	 * Both not-connected statuses map to FAILED_NOTCONNECTED with SUCCESS, and an incorrect code
	 * is also SUCCESS. ERROR and unlisted statuses become ERROR.
	 */
	private ActivateCameraResponse toActivateCameraResponse(VerifyGcResponse verifyGcResponse) {
		switch (verifyGcResponse.status) {
		case ERROR:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		case FAILED_NOTCONNECTED:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, CameraActivationStatus.FAILED_NOTCONNECTED);
		case FAILED_NOTCONNECTED_TRYINSTALL:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, CameraActivationStatus.FAILED_NOTCONNECTED);
		case FAILED_CODEINCORRECT:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, CameraActivationStatus.FAILED_CODEINCORRECT);
		default:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		}
	}

	/**
	 * Verifies access, then configures and saves the device. When newGatewayClient is true, a
	 * missing driver, a verification result other than OK or a configuration result other than OK
	 * each calls removeGatewayClientIfNeeded. That way a client created for this activation is not
	 * left without devices.
	 */
	private ActivateCameraResponse configureIntegratedDevice(LanDevice device, GatewayClientEntity gatewayClient, GenericLanDevice driver, boolean trial, UserEntity user, boolean newGatewayClient) {
		log.trace(String.format("activate: start configureIntegratedDevice device=%s, gatewayClient=%s, trial=%s, user=%s", device, gatewayClient, trial, user));
		if (driver==null) {
			log.warn("activate: No driver found for device " + device + ". Return ERROR status!");
			eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), device.getIpAddress(), ConfigurationStatus.FAILED.name(), "Not found driver.");
			if (newGatewayClient) {
				removeGatewayClientIfNeeded(gatewayClient);
			}
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		}
		AccessVerificationStatus verificationStatus = driver.verify(device);
		log.trace(String.format("activate: mac=%s configure LD verificationStatus=%s", device.getMac(), verificationStatus));
		if (verificationStatus!=AccessVerificationStatus.OK) {
			//if the GW client created for this device does not have any LD added, delete GW client (and also its domains)
			if (newGatewayClient) {
				removeGatewayClientIfNeeded(gatewayClient);
			}
			return toActivateCameraResponse(verificationStatus);
		}
		ConfigurationDeviceResponse configResp = configureLanDevice(device, gatewayClient, driver, trial, user);
		log.trace(String.format("activate: mac=%s configure LD configureResponse=%s", device.getMac(), configResp.status));
		if (configResp.status!=ConfigurationStatus.OK && newGatewayClient) {
			removeGatewayClientIfNeeded(gatewayClient);
		}
		return toActivateCameraResponse(configResp);
	}

	/**
	 * Retires a gateway client record only when its user has no non-deleted device on it. As in
	 * removeLanDevice, deleted becomes the highest deleted value for the MAC plus one, so a
	 * maximum of 0 gives 1. When the lookup by MAC then returns no records, the domains are
	 * removed and the connector marks the MAC unregistered.
	 */
	private void removeGatewayClientIfNeeded(GatewayClientEntity gatewayClient) {
		Integer userId = gatewayClient.getUser().getId();
		Integer gatewayClientId = gatewayClient.getGatewayClientId();
		if (lanDeviceDAO.countNotDeletedLanDeviceByUserIdAndGatewayClientId(userId, gatewayClientId) == 0) {
			Integer maxDeleted = gatewayClientDAO.getMaxDeletedByMac(gatewayClient.getMac());
			gatewayClient.setDeleted(++maxDeleted);
			gatewayClientDAO.updateGatewayClientWithTransaction(gatewayClient);

			//no client left with this MAC: remove its domains and unregister it
			List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(gatewayClient.getMac());
			if (clients.isEmpty()) {
				domainService.removeAll(gatewayClient);
				connector.setRegistered(gatewayClient.getMac(), false);
			}
		}
	}

	/**
	 * The only caller passes statuses other than OK; OK itself would fall to the default ERROR.
	 */
	private ActivateCameraResponse toActivateCameraResponse(AccessVerificationStatus status) {
		switch (status) {
		case NOANSWER:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, CameraActivationStatus.NOANSWER);
		case NOACCESS:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, CameraActivationStatus.NOACCESS);
		case ERROR:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		case NOT_SUPPORTED:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, CameraActivationStatus.NOTSUPPORTED);
		default:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		}
	}

	/**
	 * FAILED is reported as ERROR, and MANUAL as SUCCESS with CameraActivationStatus.MANUAL.
	 */
	private ActivateCameraResponse toActivateCameraResponse(ConfigurationDeviceResponse response) {
		switch (response.status) {
		case ERROR:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		case FAILED:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		case MANUAL:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, CameraActivationStatus.MANUAL);
		case OK:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, CameraActivationStatus.OK);
		default:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		}
	}

	/**
	 * Returns the description for a device-type-16 gateway, found through the driver class of its
	 * MAC prefix. Other types, or a prefix with no driver class, give null.
	 */
	private DeviceDescEntity retrieveDeviceDesc(GatewayDevice gatewayDevice) {
		// only device type 16 (integrated camera) is accepted here
		if(gatewayDevice.getDeviceType().intValue() != 16){
			log.warn("You are ryin register standalone camera. This wizard can register integrated cameras only!");
			return null;
		}
		String driverClassName = deviceDriverFactory.getDriverClassNameByMacPrefix(gatewayDevice.getMac());
		if (driverClassName == null) {
			return null;
		}
		return deviceDescDAO.findDeviceDescByDriverclass(driverClassName);
	}

	/**
	 * Creates and saves a live gateway client record for this user from the connected gateway's
	 * data. The name starts as the MAC, and the version is "major.minor", so 3 and 12 give "3.12".
	 * UPnP port, reason and address are copied from another live record with the same MAC, if one
	 * exists.
	 */
	private GatewayClientEntity createGatewayClient(GatewayDevice gatewayDevice, UserEntity user) {
		GatewayClientEntity gatewayClient = new GatewayClientEntity();
		gatewayClient.setSerialNumber(gatewayDevice.getSerialNumber());
		gatewayClient.setMac(gatewayDevice.getMac());
		gatewayClient.setName(gatewayDevice.getMac());
		gatewayClient.setDeleted(0);
		gatewayClient.setUser(user);
		gatewayClient.setActivationDate(new Date());
		gatewayClient.setDeviceType(gatewayDevice.getDeviceType());
		gatewayClient.setVersion(gatewayDevice.getVersionMajor() + "." + gatewayDevice.getVersionMinor());
		gatewayClient.setBuildNo(gatewayDevice.getBuildNo());
		GatewayClientEntity otherDevice = gatewayClientDAO.getFirstNotDeletedByMac(gatewayDevice.getMac());
		if(otherDevice != null) {
			gatewayClient.setUpnpPort(otherDevice.getUpnpPort());
			gatewayClient.setUpnpReason(otherDevice.getUpnpReason());
			gatewayClient.setUpnpAddress(otherDevice.getUpnpAddress());
		}
		gatewayClientDAO.saveGatewayClientWithTransaction(gatewayClient);
		return gatewayClient;
	}

	/**
	 * Builds an unsaved DTO for the gateway. Here serialNumber is set to the MAC, while
	 * createGatewayClient uses the gateway's serial number.
	 */
	private GatewayClient createGatewayClientDTO(GatewayDevice gatewayDevice) {
		GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setSerialNumber(gatewayDevice.getMac());
		gatewayClient.setMac(gatewayDevice.getMac());
		gatewayClient.setName(gatewayDevice.getMac());
		gatewayClient.setDeleted(false);
		gatewayClient.setDeviceType(gatewayDevice.getDeviceType());
		GatewayClientEntity otherDevice = gatewayClientDAO.getFirstNotDeletedByMac(gatewayDevice.getMac());
		if(otherDevice != null) {
			gatewayClient.setUpnpPort(otherDevice.getUpnpPort());
			gatewayClient.setUpnpReason(otherDevice.getUpnpReason());
			gatewayClient.setUpnpAddress(otherDevice.getUpnpAddress());
		}
		return gatewayClient;
	}

	/**
	 * The driver builds the DTO, or null when it cannot. Credentials of the latest record with the
	 * MAC are borrowed so verification can reuse them, and a gateway client DTO is attached.
	 */
	private LanDevice createLanDevice(GatewayDevice gatewayDevice, GenericLanDevice driver, String lanDeviceMac) {
		log.trace(String.format("activate: creating LAN device for gatewayDevice=%s, mac=%s", gatewayDevice, lanDeviceMac));
		LanDevice device = driver.getLanDevice(gatewayDevice, lanDeviceMac);
		if (device==null) {
			return null;
		}
		LanDeviceEntity latestDevice = lanDeviceDAO.getLatestLanDeviceByMac(lanDeviceMac);
		if(latestDevice != null) {
			log.debug("activate: found existing LD with this mac, borrowing credentials");
			device.setUser(latestDevice.getUsername());
			device.setPass(latestDevice.getPass());
		}
		device.setGatewayClient(createGatewayClientDTO(gatewayDevice));
		return device;
	}

	/**
	 * The device must be owned by the current user; a share is not enough. The driver's list is
	 * then sorted in place.
	 */
	@Override
	@Transactional(readOnly = true)
	public WlanAccessPoints getWlanAccessPoints(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start getWlanAccessPoints(lanDeviceId=" + lanDeviceId + ")");
		
		authUtils.ensureLoggedIn();
		LanDeviceEntity foundDevice = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
		if (foundDevice == null) {
			return new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.FAILED_DEVICENOTFOUND);
		}
		GenericLanDevice driver = deviceDriverFactory.getDriver(foundDevice);
		if (driver == null) {
			return new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.FAILED_DRIVERNOTFOUND);
		}
		
		List<WlanAccessPoint> wlanAccessPoints = driver.getWirelessNetworks(foundDevice);
		// Strongest signal first, with ties sorted by SSID ascending. For example, strength 40, 70
		// with "b" and 70 with "a" come out as 70 "a", 70 "b", 40.
		Collections.sort(wlanAccessPoints, new Comparator<WlanAccessPoint>() {

			@Override
			public int compare(WlanAccessPoint accessPoint1, WlanAccessPoint accessPoint2) {
				int signalStrengthComparison = accessPoint1.getSignalStrength().compareTo(accessPoint2.getSignalStrength()); //sort by signal strength
				return signalStrengthComparison == 0 ? accessPoint1.getSsid().compareTo(accessPoint2.getSsid()) : -signalStrengthComparison;
			}
			
		});
		return new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.SUCCESS, wlanAccessPoints);
	}
	
	/**
	 * Changes one existing param of a device owned by userId. A param named in the driver's
	 * getSupportedSettings is pushed to the device by updateSingleSetting, whose status is
	 * returned. Any other param is only written to the database, with value and remote value set
	 * to the same text. An unknown device, driver or param name returns the matching FAILED
	 * status.
	 */
	@Override
	@Transactional
	public UpdateSettingStatus updateLanDeviceParam(Integer lanDeviceId, Integer userId, String paramName, String paramValue) {
		log.debug("start updateLanDeviceParam(lanDeviceId=" + lanDeviceId + ", paramName=" + paramName + ", paramValue=" + paramValue + ")");
		
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, userId);
		if (device == null) {
			log.warn("Not found lan device for lanDeviceId=" + lanDeviceId + ".");
			return UpdateSettingStatus.FAILED_DEVICENOTFOUND;
		}
		GenericLanDevice driver = deviceDriverFactory.getDriver(device);
		if (driver == null) {
			log.warn("Not found driver for lan device " + device + ".");
			return UpdateSettingStatus.FAILED_DRIVERNOTFOUND;
		}
		
		LanDeviceParamEntity currentParam = device.getParam(paramName);
		if (currentParam == null) {
			log.warn("Not found param for paramName=" + paramName + " for device with lanDeviceId=" + lanDeviceId + ".");
			return UpdateSettingStatus.FAILED_PARAMNOTFOUND;
		}
		
		if (driver.getSupportedSettings().contains(paramName)) {
			return driver.updateSingleSetting(device, paramName, paramValue);
		}

		return updateLanDeviceParam(lanDeviceId, paramName, paramValue, paramValue) ? UpdateSettingStatus.SUCCESS : UpdateSettingStatus.ERROR;
	}

	/**
	 * Access is checked through getLanDeviceByIdWithAccessVerification (owner, share or ADMIN).
	 * The owner's id is passed on because the inner lookup matches the device by owner, which lets
	 * shared users and admins through.
	 */
	@Override
	@Transactional
	public UpdateSettingStatus updateLanDeviceParamWithAuth(Integer lanDeviceId, String paramName, String paramValue) throws InvalidSessionException {
		log.trace("start updateLanDeviceParamWithAuth(lanDeviceId=" + lanDeviceId + ", paramName=" + paramName + ", paramValue=" + paramValue + ")");
		
		authUtils.ensureLoggedIn();
		LanDeviceEntity lanDevice = getLanDeviceByIdWithAccessVerification(lanDeviceId);
		if (lanDevice == null) {
			log.warn("Not found lan device for lanDeviceId=" + lanDeviceId + " and accessed by userId=" + authUtils.getCurrentUserId() + ".");
			return UpdateSettingStatus.FAILED_DEVICENOTFOUND;
		}

		UpdateSettingStatus status = updateLanDeviceParam(lanDeviceId, lanDevice.getUser().getId(), paramName, paramValue);
		log.trace("exit updateLanDeviceParamWithAuth(lanDeviceId=" + lanDeviceId + ", paramName=" + paramName + ", paramValue=" + paramValue + ") status = " + status);
		
		return status;
	}

	/**
	 * Returns the stored MAC, or null for an unknown id.
	 */
	@Override
	public String getLanDeviceMACById(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start getLanDeviceMACById(lanDeviceId=" + lanDeviceId + ")");
		
		LanDeviceEntity foundDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (foundDevice == null) {
			return null;
		}
		return foundDevice.getMac();
	}

	/**
	 * Returns "ip:port" built from the stored fields, or null for an unknown id.
	 */
	@Override
	public String getLanDeviceIpAndPortById(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start getLanDeviceIpAndPortById(lanDeviceId=" + lanDeviceId + ")");
		
		LanDeviceEntity foundDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (foundDevice == null) {
			return null;
		}
		return foundDevice.getIpAddress() + ":" + foundDevice.getPort();
	}
	
	/**
	 * Units allowed in validity periods: d/D adds days, m/M adds months.
	 */
	private enum PeriodUnit {
		DAY, MONTH
	}

	/**
	 * Now plus the product's LANDEVICE_VALIDITY, which must be digits followed by one unit letter:
	 * "30d" adds 30 days, "3M" adds 3 months. Null, or shapes such as "2w" or "1d2", return null.
	 */
	private Date constructTrialValidTo(Integer productId) {
		String period = productManagementService.getFeatureValue(productId, DeviceFeatureCode.LANDEVICE_VALIDITY);
		if (period == null) {
			log.warn("Unexpected LANDEVICE_VALIDITY feature value: null");
			return null;
		}
        if (!period.matches("^[0-9]+[dDmM]{1}$")) {
        	log.warn("Unexpected LANDEVICE_VALIDITY feature value: '" + period + "'.");
        	return null;
        }
        
        return adjustDate(systemSupport.getCurrentDate(), period);
	}

	/**
	 * Extends validity from the later of the stored validTo and today. If the device never had a
	 * trial, the owner's TRIAL period is added first, then the PREMIUM period. For example, with
	 * validTo already past, no trial used, a "14d" trial and a "1M" premium, the result is today
	 * plus 14 days, then plus 1 month. Any missing or malformed period gives null.
	 */
	private Date constructPremiumValidTo(LanDeviceEntity device) {
		log.trace("start constructPremiumValidTo(device" + (device == null ? "=null)" : " with lanDeviceId=" + device.getLanDeviceId() + ")"));
		
		if (device == null) {
			log.debug("Can not construct premium valid to date for null device.");
			return null;
		}
		
		Date validTo = device.getValidTo();
		Date today = systemSupport.getCurrentDate();
		if (validTo == null || validTo.before(today)) {
			validTo = today;
			log.debug("ValidTo date was null. Now is " + validTo);
		}

		if (device.getTrialProductDate() == null) {
			String trialPeriod = getDeviceValidityPeriod(device, DeviceProduct.DeviceProductType.TRIAL);
			log.debug("Trial period: " + trialPeriod);
			if (trialPeriod == null) {
				return null;
			}
			validTo = adjustDate(validTo, trialPeriod);
			log.debug("ValidTo after apply trial period: " + validTo);
		}
		
		String premiumPeriod = getDeviceValidityPeriod(device, DeviceProduct.DeviceProductType.PREMIUM);
		log.debug("Premium period: " + premiumPeriod);
		if (premiumPeriod == null) {
			return null;
		}
		validTo = adjustDate(validTo, premiumPeriod);
		log.debug("ValidTo after apply premium period: " + validTo);

		return validTo;
	}

	/**
	 * Looks up the owner's product of the given type and returns its validity text only when it
	 * matches the digits-plus-unit pattern; otherwise null with a warning.
	 */
	private String getDeviceValidityPeriod(LanDeviceEntity device, DeviceProduct.DeviceProductType productType) {
		log.trace("start getDeviceValidityPeriod(device=" + device + ", productType=" + productType + ")");
		
		ProductEntity product = productManagementService.getProduct(device.getUser().getId(), productType);
		if (product == null) {
			log.warn("Not found product for device with lanDeviceId=" + device.getLanDeviceId() + " and for productType=" + productType + ".");
			return null;
		}
	
	    String period = productManagementService.getFeatureValue(product.getProductId(), DeviceFeatureCode.LANDEVICE_VALIDITY);
        if (period == null) {
            log.warn("Unexpected LANDEVICE_VALIDITY feature value for device with lanDeviceId=" + device.getLanDeviceId() + " and productType=" + productType + ": null.");
            return null;
        }
        if (!period.matches("^[0-9]+[dDmM]{1}$")) {
            log.warn("Unexpected LANDEVICE_VALIDITY feature value for device with lanDeviceId=" + device.getLanDeviceId() + " and productType=" + productType + ": " + period + ".");
            return null;
        }
        
        return period;
	}

	/**
	 * Adds a period of the form number then unit to a date through GregorianCalendar: d/D adds
	 * days, m/M months. Adding a month clamps to the month's end, so 1M added to the 31st lands on
	 * the last day of the next month. A bad unit, or text before it that is not all digits, gives
	 * null.
	 */
	private Date adjustDate(Date date, String period) {
		log.trace("start adjustDate(date=" + date + ", perdiod=" + period + ")");
		
		PeriodUnit periodUnit = extractPeriodUnit(period);
		if (periodUnit == null) {
	        log.warn("Unexpected period unit in period '" + period + "'. Allowed period units: d, D, m, M.");
			return null;
		}
		
		Integer periodValue = extractPeriodValue(period);
		if (periodValue == null) {
            log.warn("Unexpected period value in period '" + period + "'.");
            return null;
		}
		
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);

		if (periodUnit == PeriodUnit.DAY) {
			cal.add(GregorianCalendar.DATE, periodValue);
			return cal.getTime();
		} else if (periodUnit == PeriodUnit.MONTH) {
			cal.add(GregorianCalendar.MONTH, periodValue);
			return cal.getTime();
		}
		
		return null;
	}

	/**
	 * The unit is the last character, compared ignoring case.
	 */
	private PeriodUnit extractPeriodUnit(String period) {
		String periodUnit = period.substring(period.length() - 1, period.length());
		if (periodUnit.equalsIgnoreCase("d")) {
			return PeriodUnit.DAY;
		} else if (periodUnit.equalsIgnoreCase("m")) {
			return PeriodUnit.MONTH;
		}
		return null;
	}

	/**
	 * Everything before the last character must be digits, so "12d" gives 12 and "1.5d" gives
	 * null.
	 */
	private Integer extractPeriodValue(String period) {
		String periodValue = period.substring(0, period.length() - 1);
        if (!periodValue.matches("[0-9]+")) {
            return null;
        }
        return Integer.parseInt(periodValue);
	}

	/**
	 * Warns owners ahead of expiry. The target date is today plus
	 * LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS in the period format, such as "7d", and each device
	 * the DAO finds for that validTo gets one email. A product-specific
	 * VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE takes precedence over the default code.
	 */
	@Override
	@Transactional(readOnly = true)
	public void notifyDeviceValidityExpiryApproach() {
		log.trace("start notifyDeviceValidityExpiryApproach()");
		
		String notifyDeviceValidityDays = parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS);
		Date validTo = adjustDate(systemSupport.getCurrentDate(), notifyDeviceValidityDays);
		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByValidTo(validTo);
		if (devices == null || devices.isEmpty()) {
			return;
		}
		
		for (LanDeviceEntity device : devices) {
			Map<String, String> placeholders = new HashMap<>();
			placeholders.put("%CAMERANAME%", device.getName());
			// %EXPIRYDATE% shows the computed target date, not each device's own validTo.
			placeholders.put("%EXPIRYDATE%", Utils.formatDate(validTo, "yyyy-MM-dd"));
			String emailCode = device.getProductFeatureValue(DeviceFeatureCode.VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE);
			if (emailCode != null && !emailCode.isEmpty()) {
				emailNotificationService.sendEmail(device.getUser(), emailCode, placeholders, null);
			} else {
				emailNotificationService.sendEmail(device.getUser(), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRY_APPROACH, placeholders, null);
			}
		}
	}

	/**
	 * Same scan for today's date, always sent with the CAMERA_VALIDITY_EXPIRED code; product
	 * templates are not read here, unlike in manageDeviceProduct.
	 */
	@Transactional(readOnly = true)
	public void notifyDeviceValidityExpired() {
		log.trace("start notifyDeviceValidityExpired()");
		
		Date currentDate = systemSupport.getCurrentDate();
		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByValidTo(currentDate);
		if (devices == null || devices.isEmpty()) {
			return;
		}
		
		for (LanDeviceEntity device : devices) {
			Map<String, String> placeholders = new HashMap<>();
			placeholders.put("%CAMERANAME%", device.getName());
			placeholders.put("%EXPIRYDATE%", Utils.formatDate(currentDate, "yyyy-MM-dd"));
			emailNotificationService.sendEmail(device.getUser(), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null);
		}
	}
	
	// activation allowed by default
	private boolean isAllowedLanDeviceActivation(GatewayDevice gatewayDevice, UserEntity user, String clientIpAddress) {
		// With no client IP, or with LAN_ONLY_ACTIVATION set to OFF (trimmed, any case),
		// activation is allowed. Otherwise the client IP must equal the gateway's public IP, so a
		// missing feature value also requires the match.
		String lanOnlyActivation = productManagementService.getUserFeatureValue(user.getId(), UserFeatureCode.LAN_ONLY_ACTIVATION);

		log.trace(String.format("activate: isAllowedLanDeviceActivation: lanOnlyActivationEnabled=%s, clientIpAddress=%s, gatewayIpAddress=%s",
				lanOnlyActivation, clientIpAddress, gatewayDevice.getPublicIpAddress() ));
		
		if (clientIpAddress != null) {
			if (lanOnlyActivation != null && lanOnlyActivation.trim().equalsIgnoreCase("OFF")) {
				return true;
			}
			return gatewayDevice.getPublicIpAddress().equals(clientIpAddress);
		}
		
		return true;
	}

	/**
	 * Part of updateLanDeviceAfterConnect: every device under each gateway client record with this
	 * MAC is checked and reconfigured if INCORRECT. A null device list for one client ends the
	 * whole method, so later clients are not checked.
	 */
	void verifyLanDevicesConfiguration(GatewayDevice device) {
		log.trace("start verifyLanDevicesConfiguration(gatewayClientMacAddress=" + device.getMac() + ")");

		List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(device.getMac());
		if (clients == null || clients.isEmpty()) {
			log.debug("Not found gateway client with mac=" + device + ".");
			return;
		}
		for (GatewayClientEntity client : clients) {
			List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByGatewacClientId(client.getGatewayClientId(), false);
			if (devices == null) {
				log.warn("Failed to get lan devices for gateway client with gatewayClientId=" + client.getGatewayClientId() + ".");
				return;
			}
			for (LanDeviceEntity lanDevice : devices) {
				verifyLanDeviceConfiguration(lanDevice);
			}
		}
	}

	/**
	 * Only INCORRECT leads to reconfiguration. Failed checks are logged, FAILED_NOANSWER at debug
	 * and the others at info, and then skipped; CORRECT needs nothing.
	 */
	private void verifyLanDeviceConfiguration(LanDeviceEntity device) {
		log.trace("start verifyLanDeviceConfiguration(device=" + device + ")");

		CheckConfigurationStatus configurationStatus = checkLanDeviceConfiguration(device.getLanDeviceId());
		if (configurationStatus != CheckConfigurationStatus.CORRECT && configurationStatus != CheckConfigurationStatus.INCORRECT) {
			String logMsg = "Failed to check configuration for device with lanDeviceId=" + device.getLanDeviceId() + ": " + configurationStatus + ".";
			if (configurationStatus == CheckConfigurationStatus.FAILED_NOANSWER) {
				log.debug(logMsg);
			} else {
				log.info(logMsg);
			}
			return;
		}
		
		if (configurationStatus == CheckConfigurationStatus.CORRECT) {
			log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has correct configuration.");
			return;
		}

		log.info("Device with lanDeviceId=" + device.getLanDeviceId() + " requires to be reconfigured.");
		ReconfigurationDeviceStatus reconfigureStatus = reconfigureLanDevice(device.getLanDeviceId());
		if (reconfigureStatus != ReconfigurationDeviceStatus.SUCCESS) {
			log.warn("Failed to reconfigure device with lanDeviceId=" + device.getLanDeviceId() + ": " + reconfigureStatus + ".");
			return;
		}
		log.info("Device with lanDeviceId=" + device.getLanDeviceId() + " has been reconfigured successfully.");
	}

	/**
	 * Reads the firmware version of every device under each gateway client with this MAC. As in
	 * verifyLanDevicesConfiguration, a null device list ends the loop over clients.
	 */
	@Transactional
	public void updateLanDevicesVersion(GatewayDevice device) {
		if (!updateVersionOnConnect) {
			log.debug("updateLanDevicesVersion(gatewayClientMacAddress=" + device.getMac() + ") - disabled");
			return;
		}
		log.debug("start updateLanDevicesVersion(gatewayClientMacAddress=" + device + ")");

		List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(device.getMac());
		if (clients == null || clients.isEmpty()) {
			log.debug("Not found gateway client with mac=" + device + ".");
			return;
		}
		for (GatewayClientEntity client : clients) {
			List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByGatewacClientId(client.getGatewayClientId(), false);
			if (devices == null) {
				log.warn("Failed to get lan devices for gateway client with gatewayClientId=" + client.getGatewayClientId() + ".");
				return;
			}
			for (LanDeviceEntity lanDevice : devices) {
				updateLanDeviceVersion(lanDevice);
			}
		}
	}

	/**
	 * A null version from the driver leaves the stored one unchanged; any other value is saved at
	 * once.
	 */
	private void updateLanDeviceVersion(LanDeviceEntity device) {
		GenericLanDevice driver = deviceDriverFactory.getDriver(device);
		if (driver == null) {
			log.warn("Failed to get driver for device with lanDeviceId=" + device.getLanDeviceId() + ".");
			return;
		}
		String version = driver.getVersion(device);
		if (version == null) {
			log.debug("Failed to get firmware version or version not available for this type of device for device (lanDeviceId=" + device.getLanDeviceId() + ").");
			return;
		}
		device.setVersion(version);
		
		if (lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
			log.info("Failed to update firmware version for device with lanDeviceId=" + device.getLanDeviceId() + ".");
			return;
		}
		log.info("Firmware version for device with lanDeviceId=" + device.getLanDeviceId() + " has been update successfuly.");
	}
	
	/**
	 * ADMIN-only entry to the configuration check.
	 */
	@Override
	public CheckConfigurationStatus checkLanDeviceConfigurationAsAdmin(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start checkLanDeviceConfigurationAsAdmin(lanDeviceId=" + lanDeviceId + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		return checkLanDeviceConfiguration(lanDeviceId);
	}

	/**
	 * Checks run in order: record, driver, gateway connected. Only then does the driver inspect
	 * the device, and each earlier failure has its own status.
	 */
	CheckConfigurationStatus checkLanDeviceConfiguration(Integer lanDeviceId) {
		log.trace("start checkLanDeviceConfiguration(lanDeviceId=" + lanDeviceId + ")");

		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (device == null) {
			return CheckConfigurationStatus.FAILED_DEVICENOTFOUND;
		}
		
		GenericLanDevice driver = deviceDriverFactory.getDriver(device);
		if (driver == null) {
			return CheckConfigurationStatus.FAILED_DRIVERNOTFOUND;
		}
		if (!gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getMac())) {
			return CheckConfigurationStatus.FAILED_DEVICENOTCONNECTED;
		}
		return driver.checkConfiguration(device);
	}

	@Override
	@Transactional
	public ReconfigurationDeviceStatus reconfigureLanDeviceAsAdmin(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start reconfigureLanDeviceAsAdmin(lanDeviceId=" + lanDeviceId + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		return reconfigureLanDevice(lanDeviceId);
	}

    /**
     * Same guards as checkLanDeviceConfiguration, then driver.reconfigure. Only OK saves the
     * entity, whose values the driver may have changed. FAILED and MANUAL map directly, and ERROR
     * or any unlisted status reaches the final ERROR.
     */
    ReconfigurationDeviceStatus reconfigureLanDevice(Integer lanDeviceId) {
        log.trace("start reconfigureLanDevice(lanDeviceId=" + lanDeviceId + ")");

        LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
        if (device == null) {
            return ReconfigurationDeviceStatus.FAILED_DEVICENOTFOUND;
        }

        GenericLanDevice driver = deviceDriverFactory.getDriver(device);
        if (driver == null) {
            return ReconfigurationDeviceStatus.FAILED_DRIVERNOTFOUND;
        }

        if (!gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getMac())) {
            return ReconfigurationDeviceStatus.FAILED_DEVICENOTCONNECTED;
        }

        GenericLanDevice.ConfigurationStatus status = driver.reconfigure(device);

        switch (status) {
            case FAILED:
                return ReconfigurationDeviceStatus.FAILED;
            case MANUAL:
                return ReconfigurationDeviceStatus.MANUAL;
            case OK:
                // reconfiguration made, update values in db
                lanDeviceDAO.updateLanDeviceWithTransaction(device);    
                return ReconfigurationDeviceStatus.SUCCESS;
        }

        return ReconfigurationDeviceStatus.ERROR;
    }

	/**
	 * Returns null when the device is missing or the caller has no owner, share or ADMIN access.
	 * The DTO's gateway addresses are tailored to remoteIPAddress.
	 */
	@Override
	@Transactional(readOnly = true)
	public LanDevice getLanDevice(Integer lanDeviceId, String remoteIPAddress) throws InvalidSessionException {
		log.trace("start getLanDevice(lanDeviceId=" + lanDeviceId + ")");

		authUtils.ensureLoggedIn();

		LanDeviceEntity device = getLanDeviceByIdWithAccessVerification(lanDeviceId);
		if (device == null) {
			log.debug("Not found lan device for lanDeviceId=" + lanDeviceId + ".");
			return null;
		}

		LanDevice ld = device.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, videoStreamService,
				productManagementService, authUtils.getCurrentUserId());

		detectAndSetLocalIpAddress(remoteIPAddress, ld);

		return ld;
	}

    /**
     * Builds a status per device id for owned and shared devices of any class. If one DAO list is
     * null, the other is used alone. Each entry combines an active event, the illumination param
     * being "ON", a firmware upgrade in progress, and the last upgrade result. A device present in
     * both lists is put twice under the same id.
     */
    @Override
    public Map<Integer, LanDeviceStatus> getStatus() throws InvalidSessionException {
        authUtils.ensureLoggedIn();

        Map<Integer, LanDeviceStatus> devicesStatus = new HashMap<Integer, LanDeviceStatus>();

        List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByUserId(authUtils.getCurrentUserId(), false);
        
        List<LanDeviceEntity> sharedDevices = lanDeviceDAO.findLanDevicesSharedWithUser(authUtils.getCurrentUserId(),
                null);

        if (devices == null) {
            devices = sharedDevices;
        } else if (sharedDevices != null) {
            // addAll appends the shared devices to the list the DAO returned.
            devices.addAll(sharedDevices);
        }
        
        if(devices == null){
            return devicesStatus;
        }
        
        for (LanDeviceEntity device : devices) {
            LanDeviceStatus deviceStatus = new LanDeviceStatus(
                    hasActiveEvent(device), 
                    isIlluminationEnabled(device), 
                    isFirmwareUpgrade(device), 
                    device.getUpgradeStatus());
            
            devicesStatus.put(device.getLanDeviceId(), deviceStatus);
        }

        return devicesStatus;
    }

    /**
     * Any active event from eventDAO marks the device as alerting.
     */
    private boolean hasActiveEvent(LanDeviceEntity device) {
        EventEntity event = eventDAO.getActiveEvent(device.getLanDeviceId());
        return event != null;
    }

    /**
     * Only the exact text "ON" counts; a missing param is off.
     */
    private boolean isIlluminationEnabled(LanDeviceEntity device) {
        return ("ON".equals(device.getParamValue("illumination")));
    }

    /**
     * True while upgradeFirmware has the device marked FIRMWARE_UPGRADE.
     */
    private boolean isFirmwareUpgrade(LanDeviceEntity device) {
        return LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE == device.getConfigurationStatus();
    }

	/**
	 * Checks run in order: id present, device owned by the caller (shares excluded), gateway
	 * connected, driver found. A null reading from the driver becomes ERROR with a null value.
	 */
	@Override
	public Rssi checkRssi(Integer lanDeviceId) throws InvalidSessionException{
		log.trace("start checkRssi(lanDeviceId=" + lanDeviceId + ")");

		authUtils.ensureLoggedIn();

		if (lanDeviceId == null) {
			return new Rssi(Rssi.CheckRssiStatus.FAILED_INVALIDDEVICEID);
		}

		LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());

		
		// There is no LanDevice?
		if (device == null) {
			return new Rssi(Rssi.CheckRssiStatus.FAILED_DEVICENOTFOUND);
		}

		if (!gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getMac())) {
			return new Rssi(Rssi.CheckRssiStatus.FAILED_DEVICEDISCONNECTED);
		}
		
		GenericLanDevice driver = deviceDriverFactory.getDriver(device);

		if (driver == null) {
			return new Rssi(Rssi.CheckRssiStatus.FAILED_DRIVERNOTFOUND);			
		}
		
		
		Integer rssi = driver.checkRSSI(device);
		
		Rssi.CheckRssiStatus status = rssi == null ? Rssi.CheckRssiStatus.ERROR : Rssi.CheckRssiStatus.SUCCESS;
		
		return new Rssi(status, rssi);
	}

	/**
	 * Runs for a connected gateway in this order: IP verification of its devices, firmware version
	 * refresh, and then, only if LANDEVICE_AUTO_CORRECT_CONFIG is true, the configuration check
	 * with reconfiguration.
	 */
	@Override
    @Transactional
	public void updateLanDeviceAfterConnect(GatewayDevice device) {
		
		updateIpAddresses(device);
		updateLanDevicesVersion(device);
		
		if (parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_AUTO_CORRECT_CONFIG)) {
		    verifyLanDevicesConfiguration(device);
		}
	}

	/**
	 * ADMIN-only firmware upgrade. Guards run in order: id present, device exists, no upgrade
	 * already marked, driver found, latest version known, not up to date, gateway connected; each
	 * failure is event-logged. The device is saved as FIRMWARE_UPGRADE with a new upgrade date
	 * before the driver call. Afterwards the status goes back to OK, with SUCCESS or FAILURE
	 * recorded as the upgrade result.
	 */
	@Override
	public UpgradeFirmwareStatus upgradeFirmware(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start upgradeFirmware(lanDeviceId=" + lanDeviceId + ")");

		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		if (lanDeviceId == null) {
			// These early failures log an empty MAC and IP because logFirmwareUpgrade gets a null
			// device.
			logFirmwareUpgrade(null, UpgradeFirmwareStatus.FAILED_INVALIDDEVICEID,
					"Attempt to make upgrade for device with lanDeiceId=" + lanDeviceId + ".");

			return UpgradeFirmwareStatus.FAILED_INVALIDDEVICEID;
		}

		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);

		// There is no LanDevice?
		if (device == null) {
			logFirmwareUpgrade(null, UpgradeFirmwareStatus.FAILED_DEVICENOTFOUND,
					"Attempt to make upgrade for device with lanDeiceId=" + lanDeviceId + ".");

			return UpgradeFirmwareStatus.FAILED_DEVICENOTFOUND;
		}

		// Upgrade firmware in progress?
		if (device.getConfigurationStatus() == LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE) {
			logFirmwareUpgrade(null, UpgradeFirmwareStatus.FAILED_UPGRADEINPROGRESS,
					"Attempt to make upgrade for device with lanDeiceId=" + lanDeviceId + ".");

			return UpgradeFirmwareStatus.FAILED_UPGRADEINPROGRESS;
		}

		GenericLanDevice driver = deviceDriverFactory.getDriver(device);

		// There is no driver for LanDevice?
		if (driver == null) {
			logFirmwareUpgrade(device, UpgradeFirmwareStatus.FAILED_DRIVERNOTFOUND, null);

			return UpgradeFirmwareStatus.FAILED_DRIVERNOTFOUND;
		}

		// Three-way result: null means the latest version is unknown, true means already current,
		// false means an upgrade is needed.
		Boolean firmwareUpToDate = driver.isFirmwareUpToDate(device);

		if (firmwareUpToDate == null) {
			logFirmwareUpgrade(device, UpgradeFirmwareStatus.FAILED_LATESTVERSIONUNDEFINED, null);

			return UpgradeFirmwareStatus.FAILED_LATESTVERSIONUNDEFINED;
		}

		if (firmwareUpToDate) {
			logFirmwareUpgrade(device, UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE, null);

			return UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE;
		}

		if (!gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getMac())) {
			logFirmwareUpgrade(device, UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED, null);

			return UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED;
		}

		// Set upgrade firmware status and save device
		device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE);
		device.setUpgradeDate(systemSupport.getCurrentDate());
		device.setUpgradeStatus(null);

		// A failed save only logs a warning; the upgrade still goes ahead.
		if (lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
			log.warn("Failed to change device configuration status to 'FIRMWARE_UPGRADE' for device with lanDeviceId=" + lanDeviceId);
		}

		boolean status = driver.upgradeFirmware(device);

		log.debug("upgrade firmware staus for device with lanDeviceId=" + lanDeviceId + ": " + status + ".");

		if (status) {
			logFirmwareUpgrade(device, UpgradeFirmwareStatus.SUCCESS, null);
			device.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.SUCCESS);
		} else {
			logFirmwareUpgrade(device, UpgradeFirmwareStatus.ERROR, null);
			device.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.FAILURE);
		}

		// Restore configuration status and save device
		device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
		
		if (lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
			log.warn("Failed to restore device configuration status for device with lanDeviceId=" + lanDeviceId);
		}

		return status ? UpgradeFirmwareStatus.SUCCESS : UpgradeFirmwareStatus.ERROR;
	}

	/**
	 * A null device is logged with empty MAC and IP strings.
	 */
	private void logFirmwareUpgrade(LanDeviceEntity device, UpgradeFirmwareStatus status, String description) {
		String mac = device == null ? "" : device.getMac();
		String ip = device == null ? "" : device.getIpAddress();
		
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, mac, ip, status.name(), description);
	}

	/**
	 * Reports whether a trial is possible for the MAC behind an activation code. An unknown code
	 * gives FAILED_CODEINCORRECT, and a gateway-client-only MAC gives SUCCESS with the constructor
	 * flag true. A latest record with a trial date gives SUCCESS with possibleTrial false, plus
	 * the trial's start, end and whether it has passed. Every other case returns the
	 * three-argument SUCCESS with true and the AUTOMATIC_TRIAL flag.
	 */
	@Override
	public CheckDeviceTrialProductResponse checkDeviceTrialProduct(String activationCode) throws InvalidSessionException {
		log.trace("checkDeviceProduct(activationCode=" + activationCode + ")");

		authUtils.ensureLoggedIn();

		// There is no activation code?
		String macAddress = activationCodeHandler.getMacAddress(authUtils.getCurrentUser(), activationCode);
		if (macAddress == null) {
			return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.FAILED_CODEINCORRECT);
		}

        // AUTOMATIC_TRIAL must equal "ON" exactly.
        boolean automaticTrial = "ON".equals(productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL));
        
        LanDeviceEntity device = lanDeviceDAO.findLatestLanDeviceByMac(macAddress);

		
		if (deviceIsGatewayClientOnly(macAddress, null)) {
			return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true);
		}
		
		// if device exists and its trial product data is set
		if (device != null && device.getTrialProductDate() != null) {
			ProductEntity trialProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.TRIAL);
			if (trialProduct == null) {
				log.warn("Not found trial product for device with lanDeviceId=" + device.getLanDeviceId() + ".");
				return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);
			}

			String trialPeriod = productManagementService.getFeatureValue(trialProduct.getProductId(),
					DeviceFeatureCode.LANDEVICE_VALIDITY);
			if (trialPeriod == null) {
				log.warn("Not found LANDEVICE_VALIDITY product feature for trial product identyficated by productId="
						+ trialProduct.getProductId() + ".");

				return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);
			}

			CheckDeviceTrialProductResponse response = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS);
			response.setAutomaticTrial(automaticTrial);
			response.setPossibleTrial(false);
			response.setTrialDateValidFrom(device.getTrialProductDate());
			
			// The trial end is the trial start plus the current TRIAL product period, such as
			// start plus "30d"; adjustDate gives null for a malformed period.
			Date trialDateValidTo = adjustDate(device.getTrialProductDate(), trialPeriod);
			response.setTrialDateValidTo(trialDateValidTo);
			response.setTrialPassed(isTrialPassed(device));

			return response;
		}

		return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, automaticTrial);
	}

	/**
	 * True when a trial date exists and the device's current product type is no longer TRIAL.
	 * False without a trial date or while still on TRIAL.
	 */
	private boolean isTrialPassed(LanDeviceEntity device) {
		DeviceProduct.DeviceProductType productType = productManagementService.getDeviceProductType(device.getLanDeviceId(),	device.isDeleted());

		if (device.getTrialProductDate() == null) {
			return false;
		} else {
			if (productType != DeviceProduct.DeviceProductType.TRIAL) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Applies end-of-validity actions to devices the DAO finds for a cut-off one day before now,
	 * as computed by Utils.adjustDate. Devices whose product has no LANDEVICE_VALIDITY feature are
	 * skipped.
	 */
	@Override
    @Transactional
	public void manageDevicesProduct() throws InvalidSessionException {
		log.trace("start manageDevicesProduct()");

		Date exceededValidTo = Utils.adjustDate(systemSupport.getCurrentDate(), Calendar.DATE, -1, true);

		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo);

		if (devices == null || devices.isEmpty()) {
			return;
		}

		for (LanDeviceEntity device : devices) {
			if (device.getProductFeature(DeviceFeatureCode.LANDEVICE_VALIDITY) == null) {
				continue;
			}

			manageDeviceProduct(device);
		}
	}

	/**
	 * The product's end action decides: LOCK only logs, DOWNGRADE moves the device to BASIC
	 * through downgradeDeviceProduct. A missing or unknown action, or a failed downgrade, returns
	 * without email. Otherwise the owner is emailed with the product's
	 * VALIDITY_EXPIRED_EMAIL_TEMPLATE or the default code, using the device's own name and
	 * validTo.
	 */
	private void manageDeviceProduct(LanDeviceEntity device) throws InvalidSessionException {
		log.trace("start manageDeviceProduct(device with lanDeviceId=" + device.getLanDeviceId() + ")");

		String endAction = device.getProductFeatureValue(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION);
		if (endAction == null) {
			log.warn("Not found LANDEVICE_VALIDITY_END_ACTION product feature for device with lanDeviceId=" + device.getLanDeviceId() + ".");
			return;
		}

		String emailCode = device.getProductFeatureValue(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE);

		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%CAMERANAME%", device.getName());
		// downgradeDeviceProduct does not touch validTo, so this date stays correct after a
		// downgrade.
		placeholders.put("%EXPIRYDATE%", Utils.formatDate(device.getValidTo(), "yyyy-MM-dd"));

		// Is device locked?
		if (endAction.equalsIgnoreCase("LOCK")) {
			log.info("Device with lanDeviceId=" + device.getLanDeviceId() + " has been locked.");
		}
		// Is device downgraded?
		else if (endAction.equalsIgnoreCase("DOWNGRADE")) {
			if (!downgradeDeviceProduct(device)) {
				log.debug("Failed to downgrade device product for device with lanDeviceId=" + device.getLanDeviceId() + ".");
				return;
			}
		} else {
			log.warn("Unexpected LANDEVICE_VALIDITY_END_ACTION feature value for device with lanDeviceId=" + device.getLanDeviceId() + ": " + endAction
					+ ".");

			return;
		}

		// Use the product's email template if one is set
		if (emailCode != null && !emailCode.isEmpty()) {
			emailNotificationService.sendEmail(device.getUser(), emailCode, placeholders, null);
		} else {
			// Fall back to the standard CAMERA_VALIDITY_EXPIRED email when there is no email template
			emailNotificationService.sendEmail(device.getUser(), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null);
		}
	}
	
	/**
	 * Switches to the owner's BASIC product dated now, saves, logs the product change, then turns
	 * off settings the BASIC product does not allow. A missing BASIC product or a failed save
	 * returns false before any setting is touched.
	 */
	private boolean downgradeDeviceProduct(LanDeviceEntity device) throws InvalidSessionException {
		log.trace("downgradeDeviceProduct(device with lanDeviceId=" + device.getLanDeviceId() + ")");

		ProductEntity productDowngradeTo = productManagementService.getProduct(device.getUser().getId(), DeviceProduct.DeviceProductType.BASIC);
		
		if (productDowngradeTo == null) {
			log.warn("Not found basic product for device with lanDeviceId=" + device.getLanDeviceId() + ".");
			return false;
		}

		device.setProduct(productDowngradeTo);
		device.setProductDate(systemSupport.getCurrentDate());

		LanDeviceEntity savedDevice = lanDeviceDAO.updateLanDevice(device);
				
		if (savedDevice == null) {
			log.warn("Failed to update device with lanDeviceId=" + device.getLanDeviceId() + ".");
			return false;
		}
		
		productManagementService.logDeviceproduct(device.getLanDeviceId(), productDowngradeTo.getProductId());
		resetLanDevicePremiumCapabilitiesToDefault(device, productDowngradeTo);

		return true;
	}

    /**
     * Lowers video_quality to the product's MAX_VIDEO_QUALITY when the current level ranks higher
     * in enum order. The driver is tried first through updateLanDeviceParam. If that fails, only
     * the stored value is lowered and saved, leaving the remote value for the restore
     * configuration procedure named in the logs.
     */
    private void downgradeVideoQuality(LanDeviceEntity device, ProductEntity product) throws InvalidSessionException {
        log.trace("start downgradeVideoQuality(device with lanDeviceId=" + device.getLanDeviceId() + ", product with productId=" + product.getProductId() + ")");

        VideoQualityLevel maxVideoQuality = VideoQualityLevel.parse(product.getProductFeatureValue(DeviceFeatureCode.MAX_VIDEO_QUALITY));
        if (maxVideoQuality == null) {
            log.debug("Max video quality for product with productId=" + product.getProductId() + " is not . Video quality for device wth lanDeviceId=" + device.getLanDeviceId() + " will not bee downgraded.");
            return;
        }
        
        VideoQualityLevel currentVideoQuality = VideoQualityLevel.parse(device.getParamValue("video_quality"));
        
        if (isNeedToDowngradeVideoQaulity(currentVideoQuality, maxVideoQuality) == false) {
            log.debug("There is no need to downgrade video quality for device with lanDeviceId=" + device.getLanDeviceId() + ".");
            return;
        }
        
        log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has video quality with higher rank than product max video quality. Video quality will be downgraded.");
        UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(), "video_quality", maxVideoQuality.name());
        
        if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
            log.debug("Failed to downgrade video quality for device with lanDeviceId=" + device.getLanDeviceId() + ": " + updateSettingStatus + ".");
            log.debug("Downgrade video quality for device with lanDeviceId=" + device.getLanDeviceId() + " will be done during restore configuration procedure.");
            
            device.getParam("video_quality").setValue(maxVideoQuality.name());
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer downgrade video quality for device with lanDeviceId=" + device.getLanDeviceId() + " to restore configuration procedure.");
            }
        }
    }

    /**
     * Order: video quality, illumination, alarms (motion, then audio), privacy button. Each step
     * reads the same product and saves on its own.
     */
    private void resetLanDevicePremiumCapabilitiesToDefault(LanDeviceEntity device, ProductEntity product) throws InvalidSessionException {
        downgradeVideoQuality(device, product);
        resetIlluminationToDefault(device, product);
        resetAlarmsToDefault(device, product);
        resetPrivacyButtonToDefault(device, product);
    }

    /**
     * Motion and audio detection both depend on the product's ALARM feature.
     */
    private void resetAlarmsToDefault(LanDeviceEntity device, ProductEntity product) {
        resetMotionDetectionToDefault(device, product);
        resetAudioDetectionToDefault(device, product);
    }

    /**
     * Turns illumination OFF when the product's CAMERALED is "OFF" and the device has it "ON". A
     * product without the feature, or a device without the param, is left alone. It uses the same
     * driver-first, stored-value fallback as downgradeVideoQuality.
     */
    private void resetIlluminationToDefault(LanDeviceEntity device, ProductEntity product) {
        log.debug("start resetIlluminationToDefault(device with lanDeviceId=" + device.getLanDeviceId() + ", product with productId=" + product.getProductId() + ")");

        String illuminationForProduct = product.getProductFeatureValue(DeviceFeatureCode.CAMERALED);
        if (illuminationForProduct == null) {
            log.debug("There is no 'camera led' for product with productId=" + product.getProductId() + ". Illumination for device wth lanDeviceId=" + device.getLanDeviceId() + " will not be reset.");
            return;
        }

        String currentIllumination = device.getParamValue("illumination");
        if (currentIllumination == null) {
            log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + "does not have 'illumination' param, nothing to do.");
            return;
        }

        if (!isNeedToChangeIllumination(currentIllumination, illuminationForProduct)) {
            log.debug("There is no need to reset illumination for device with lanDeviceId=" + device.getLanDeviceId() + ".");
            return;
        }

        log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has illumination enabled and 'camera led' is disabled in the product. Illumination will be reset.");

        UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(), "illumination", "OFF");

        if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
            log.debug("Failed to reset illumination for device with lanDeviceId=" + device.getLanDeviceId() + ": " + updateSettingStatus + ".");
            log.debug("Reset illumination for device with lanDeviceId=" + device.getLanDeviceId() + " will be done during restore configuration procedure.");
            device.getParam("illumination").setValue("OFF");
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer reset illumination for device with lanDeviceId=" + device.getLanDeviceId() + " to restore configuration procedure.");
            }
        }
    }

    /**
     * When the product's ALARM is OFF and motion_detection is ON, motion detection is switched off
     * with the driver-first fallback. alarm_video_clip is also set OFF on the entity, without a
     * driver call, when ALARM_VIDEORECORDING allows no clips and the clip is ON.
     */
    private void resetMotionDetectionToDefault(LanDeviceEntity device, ProductEntity product) {
        log.debug("start resetMotionDetectionToDefault(device with lanDeviceId=" + device.getLanDeviceId() + ", product with productId=" + product.getProductId() + ")");

        String motionDetectionForProduct = product.getProductFeatureValue(DeviceFeatureCode.ALARM);
        if (motionDetectionForProduct == null) {
            log.debug("There is no 'alarm' for product with productId=" + product.getProductId() + ". Motion detection for device wth lanDeviceId=" + device.getLanDeviceId() + " will not be reset.");
            return;
        }
        String currentMotionDetection = device.getParamValue("motion_detection");
        if (currentMotionDetection == null) {
            log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + "does not have 'motion detection' param, nothing to do.");
            return;
        }

        if (!isNeedToChangeMotionDetection(currentMotionDetection, motionDetectionForProduct)) {
            log.debug("There is no need to reset motion detection for device with lanDeviceId=" + device.getLanDeviceId() + ".");
            return;
        }

        log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has motion detection enabled and 'alarm' is disabled in the product. Motion detection will be reset.");

        String videoclipForProduct = product.getProductFeatureValue(DeviceFeatureCode.ALARM_VIDEORECORDING);
        if (videoclipForProduct == null) {
            log.debug("There is no 'alarm video clip' for product with productId=" + product.getProductId() + ". Videclip for device wth lanDeviceId=" + device.getLanDeviceId() + " will not be reset.");
        }

        // isNeedToChangeVideoclip counts only a value other than OFF as allowed.
        if (videoclipForProduct != null) {
            String currentVideoclip = device.getParamValue("alarm_video_clip");
            if (currentVideoclip != null && isNeedToChangeVideoclip(currentVideoclip, videoclipForProduct)) {
                device.getParam("alarm_video_clip").setValue("OFF");
            }
        }

        UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(), "motion_detection", "OFF");
        if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
            log.debug("Failed to reset motion detection for device with lanDeviceId=" + device.getLanDeviceId() + ": " + updateSettingStatus + ".");
            log.debug("Reset motion detection for device with lanDeviceId=" + device.getLanDeviceId() + " will be done during restore configuration procedure.");
            device.getParam("motion_detection").setValue("OFF");
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer reset motion detection for device with lanDeviceId=" + device.getLanDeviceId() + " to restore configuration procedure.");
            }
        }
    }

    /**
     * Mirror of resetMotionDetectionToDefault for audio_detection, keyed on the same ALARM feature
     * and the same video clip rule.
     */
    private void resetAudioDetectionToDefault(LanDeviceEntity device, ProductEntity product) {
        log.debug("start resetAudioDetectionToDefault(device with lanDeviceId=" + device.getLanDeviceId() + ", product with productId=" + product.getProductId() + ")");

        String audioDetectionForProduct = product.getProductFeatureValue(DeviceFeatureCode.ALARM);
        if (audioDetectionForProduct == null) {
            log.debug("There is no 'alarm' for product with productId=" + product.getProductId() + ". Audio detection for device wth lanDeviceId=" + device.getLanDeviceId() + " will not be reset.");
            return;
        }

        String currentAudioDetection = device.getParamValue("audio_detection");
        if (currentAudioDetection == null) {
            log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + "does not have 'audio detection' param, nothing to do.");
            return;
        }

        if (!isNeedToChangeAudioDetection(currentAudioDetection, audioDetectionForProduct)) {
            log.debug("There is no need to reset audio detection for device with lanDeviceId=" + device.getLanDeviceId() + ".");
            return;
        }

        log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has audio detection enabled and 'alarm' is disabled in the product. Audio detection will be reset.");

        String videoclipForProduct = product.getProductFeatureValue(DeviceFeatureCode.ALARM_VIDEORECORDING);
        if (videoclipForProduct == null) {
            log.debug("There is no 'alarm video clip' for product with productId=" + product.getProductId() + ". Videclip for device wth lanDeviceId=" + device.getLanDeviceId() + " will not be reset.");
        }

        if (videoclipForProduct != null) {
            String currentVideoclip = device.getParamValue("alarm_video_clip");
            if (currentVideoclip != null && isNeedToChangeVideoclip(currentVideoclip, videoclipForProduct)) {
                device.getParam("alarm_video_clip").setValue("OFF");
            }
        }

        UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(), "audio_detection", "OFF");
        if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
            log.debug("Failed to reset audio detection for device with lanDeviceId=" + device.getLanDeviceId() + ": " + updateSettingStatus + ".");
            log.debug("Reset audio detection for device with lanDeviceId=" + device.getLanDeviceId() + " will be done during restore configuration procedure.");
            device.getParam("audio_detection").setValue("OFF");
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer reset audio detection for device with lanDeviceId=" + device.getLanDeviceId() + " to restore configuration procedure.");
            }
        }
    }

    /**
     * Sets privacy_button to ON when isNeedToChangePrivacyButton holds, that is when both the
     * product's PRIVACYBUTTON and the current value are OFF. The driver is tried first, with the
     * stored value as fallback.
     */
    private void resetPrivacyButtonToDefault(LanDeviceEntity device, ProductEntity product) {
        log.debug("start resetPrivacyButtonToDefault(device with lanDeviceId=" + device.getLanDeviceId() + ", product with productId=" + product.getProductId() + ")");

        String privacyButtonForProduct = product.getProductFeatureValue(DeviceFeatureCode.PRIVACYBUTTON);
        if (privacyButtonForProduct == null) {
            log.debug("There is no 'privacy button' for product with productId=" + product.getProductId() + ". Privacy button for device wth lanDeviceId=" + device.getLanDeviceId() + " will not be reset.");
            return;
        }

        String currentPrivacyButton = device.getParamValue("privacy_button");
        if (currentPrivacyButton == null) {
            log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + "does not have 'privacy button' param, nothing to do.");
            return;
        }

        if (!isNeedToChangePrivacyButton(currentPrivacyButton, privacyButtonForProduct)) {
            log.debug("There is no need to reset privacy button for device with lanDeviceId=" + device.getLanDeviceId() + ".");
            return;
        }

        log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has privacy button disnabled and 'privacy button' is disabled in the product. Privacy button will be reset.");

        UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(), "privacy_button", "ON");

        if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
            log.debug("Failed to reset privacy button for device with lanDeviceId=" + device.getLanDeviceId() + ": " + updateSettingStatus + ".");
            log.debug("Reset privacy button for device with lanDeviceId=" + device.getLanDeviceId() + " will be done during restore configuration procedure.");
            device.getParam("privacy_button").setValue("ON");
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer reset privacy button for device with lanDeviceId=" + device.getLanDeviceId() + " to restore configuration procedure.");
            }
        }
    }

    /**
     * A level with ordinal 1 is never lowered. Otherwise the answer is true when the current
     * ordinal exceeds the product's: 3 against 2 is true, 2 against 2 is false.
     */
    private boolean isNeedToDowngradeVideoQaulity(VideoQualityLevel currentQaulity, VideoQualityLevel otherQaulity) {

        log.trace("start isNeedToDowngradeVideoQaulity(currentQaulity=" + currentQaulity + ", otherQaulity=" + otherQaulity + ")");

        if (currentQaulity.ordinal() == 1) {
            log.debug("Current video quality has the lowest rank. There is no need to downgrade video quality.");
            return false;
        }

        return currentQaulity.ordinal() - otherQaulity.ordinal() > 0;
    }

    /**
     * Both texts are compared ignoring case: the product value must be OFF and the device value
     * ON.
     */
    private boolean isNeedToChangeIllumination(String currentIllumination, String illuminationAvailable) {
        log.debug("start isNeedToChangeIllumination(currentIllumination=" + currentIllumination + ", illuminationAvailable=" + illuminationAvailable + ")");
        return illuminationAvailable.equalsIgnoreCase("OFF") && currentIllumination.equalsIgnoreCase("ON");
    }

    /**
     * Same rule as illumination: a reset only when the product's ALARM is OFF and the device has
     * motion detection ON.
     */
    private boolean isNeedToChangeMotionDetection(String currentMotionDetection, String motionDetectionAvailable) {
        log.debug("start isNeedToChangeMotionDetection(currentMotionDetection=" + currentMotionDetection + ", motionDetectionAvailable=" + motionDetectionAvailable + ")");
        return motionDetectionAvailable.equalsIgnoreCase("OFF") && currentMotionDetection.equalsIgnoreCase("ON");
    }

    /**
     * Same rule for audio detection against the ALARM feature.
     */
    private boolean isNeedToChangeAudioDetection(String currentAudioDetection, String audioDetectionAvailable) {
        log.debug("start isNeedToChangeAudioDetection(currentAudioDetection=" + currentAudioDetection + ", audioDetectionAvailable=" + audioDetectionAvailable + ")");
        return audioDetectionAvailable.equalsIgnoreCase("OFF") && currentAudioDetection.equalsIgnoreCase("ON");
    }

    /**
     * The product allows clips when its value is non-null and not OFF. A reset is needed only when
     * it does not allow them and the clip is ON.
     */
    private boolean isNeedToChangeVideoclip(String currentVideoclip, String alarmVideoRecordingForProduct) {
        log.debug("start alarmVideoRecordingForProduct(currentVideoclip=" + currentVideoclip + ", alarmVideoRecordingForProduct=" + alarmVideoRecordingForProduct + ")");
        Boolean availableForProduct = alarmVideoRecordingForProduct != null && !alarmVideoRecordingForProduct.equalsIgnoreCase("OFF");
        return !availableForProduct && currentVideoclip.equalsIgnoreCase("ON");
    }

    /**
     * True only when both the product value and the device value are OFF, ignoring case.
     */
    private boolean isNeedToChangePrivacyButton(String currentPrivacyButton, String privacyButtonAvailable) {
        log.debug("start isNeedToChangeAudioDetection(currentPrivacyButton=" + currentPrivacyButton + ", privacyButtonAvailable=" + privacyButtonAvailable + ")");
        return privacyButtonAvailable.equalsIgnoreCase("OFF") && currentPrivacyButton.equalsIgnoreCase("OFF");
    }

    /**
     * Changes the product of a device owned by the current user; deleted or foreign devices give
     * FAILED_NOTFOUNDDEVICE. After a successful switch to TRIAL, the product's
     * PRODUCT_WELCOME_EMAIL_TEMPLATE, if set, is sent with the new validTo.
     */
    @Override
    @Transactional
    public UpdateDeviceProductResponse updateDeviceProduct(Integer lanDeviceId, DeviceProduct.DeviceProductType productType) throws InvalidSessionException {
        if (lanDeviceId == null) {
            return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_INVALIDDEVICEID);
        }

        LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
        if (device == null || device.isDeleted()) {
            return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_NOTFOUNDDEVICE);
        }

        UpdateDeviceProductResponse response = updateDeviceProduct(device, productType);

        // send welcome email for trial product
        if (productType == DeviceProduct.DeviceProductType.TRIAL && response.getStatus() == UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS) {
            // Read by device id after the update, so the template belongs to the new trial
            // product.
            String templateCode = productManagementService
                    .getDeviceFeatureValue(lanDeviceId, DeviceFeatureCode.PRODUCT_WELCOME_EMAIL_TEMPLATE);
            if (templateCode != null) {
                Map<String, String> placeholders = new HashMap<String, String>();
                placeholders.put("%CAMERANAME%", device.getName());
                placeholders.put("%EXPIRYDATE%", Utils.formatDate(response.getValidTo(), "yyyy-MM-dd"));
                emailNotificationService.sendEmail(device.getUser(), templateCode, placeholders, null);
            }
        }

        return response;
    }

    /**
     * TRIAL sets validTo to now plus the trial period and the trial date to now. PREMIUM takes
     * validTo from constructPremiumValidTo and sets the trial date to now if unset, which counts
     * the trial as used. Any other type, such as BASIC, keeps validTo and the trial date. In every
     * case the product and product date change, the entity is saved and the change logged.
     * previousProductType is read before anything changes.
     */
    @Override
    @Transactional
    public UpdateDeviceProductResponse updateDeviceProduct(LanDeviceEntity device, DeviceProduct.DeviceProductType productType) throws InvalidSessionException {

        log.trace("start updateDeviceProduct(device with lanDeviceId=" + device.getLanDeviceId() + ", productType=" + productType + ")");

        if (productType == null) {
            return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_INVALIDPRODUCTTYPE);
        }

        ProductEntity product = productManagementService.getProduct(device.getUser().getId(), productType);
        if (product == null) {
            return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_NOTFOUNDPRODUCT);
        }

        DeviceProduct.DeviceProductType previousProductType = productManagementService.getDeviceProductType(device.getLanDeviceId());

        Date currentDate = systemSupport.getCurrentDate();

        if (productType == DeviceProduct.DeviceProductType.TRIAL) {
            Date trialValidTo = constructTrialValidTo(product.getProductId());
            if (trialValidTo == null) {
                log.warn("Calculated trial valid to date for device with lanDeviceId=" + device.getLanDeviceId() + " is null.");
                return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
            }

            device.setTrialProductDate(currentDate);
            device.setValidTo(trialValidTo);
        } else if (productType == DeviceProduct.DeviceProductType.PREMIUM) {
            Date premiumValidTo = constructPremiumValidTo(device);
            if (premiumValidTo == null) {
                log.warn("Calculated premium valid to date for device with lanDeviceId=" + device.getLanDeviceId() + " is null.");
                return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
            }

            device.setValidTo(premiumValidTo);

            if (device.getTrialProductDate() == null) {
                device.setTrialProductDate(currentDate);
            }
        }

        device.setProduct(product);
        device.setProductDate(currentDate);

        if (lanDeviceDAO.updateLanDevice(device) == null) {
            return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
        }

        productManagementService.logDeviceproduct(device.getLanDeviceId(), product.getProductId());

        return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS, previousProductType, productType, product.getName(), device.getValidTo());
    }

    /**
     * Runs a forced IP verification for a device the caller may access, unless its gateway has no
     * live connection or is embedded, then returns a fresh DTO. The entity is reloaded because
     * updateIpAddress works on its own reloaded copy and leaves this object unchanged.
     */
    @Override
    @Transactional
    public ErrorReportResponse checkLanDeviceAfterErrorReport(Integer lanDeviceId, String remoteAddress) throws InvalidSessionException {
        log.trace("checkLanDeviceAfterErrorReport");
        authUtils.ensureLoggedIn();

        LanDeviceEntity device = getLanDeviceByIdWithAccessVerification(lanDeviceId);
        if (device == null) {
            log.warn("cannot find LD with id " + lanDeviceId);
            return new ErrorReportResponse(ErrorReportResponse.Status.FAILED);
        }

        String gatewayClientMacAddress = device.getGatewayClient().getMac();
        GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(gatewayClientMacAddress);
        if (gatewayDevice == null) {
            log.debug("GC " + gatewayClientMacAddress + " not connected, ignoring error report");
        } else if (gatewayDevice.isEmbedded()) {
            log.debug("GC " + gatewayClientMacAddress + " is embedded, ignoring error report");
        } else {
            // forced IP address update
            updateIpAddress(device, false, true);
        }

        // reload the device, it may have been changed by the update above
        device = lanDeviceDAO.findLanDeviceById(device.getLanDeviceId(), true, true);

        LanDevice lanDevice = device.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, videoStreamService,
                productManagementService, authUtils.getCurrentUserId());
        detectAndSetLocalIpAddress(remoteAddress, lanDevice);

        return new ErrorReportResponse(lanDevice);
    }

    /**
     * Shares an owned device by email. If no account has that address, the share stores the
     * address and an invitation is sent; otherwise the share points to the account and a
     * notification is sent. Duplicates are refused. The share is saved before the email, so
     * FAILED_EMAILPROBLEM still leaves the share in place.
     */
    @Override
    @Transactional
    public ShareDeviceResponse shareLanDevice(Integer lanDeviceId, String email) throws InvalidSessionException {
        log.trace("start shareLanDevice(lanDeviceId=" + lanDeviceId + ", email=" + email + ")");
        authUtils.ensureLoggedIn();
        if (lanDeviceId == null) {
            return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_DEVICEIDUNDEFINED);
        }
        if (email == null || email.trim().isEmpty()) {
            return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_EMAILUNDEFINED);
        }
        UserEntity donor = authUtils.getCurrentUser();
        // findLanDevice with the donor's id limits sharing to devices the donor owns.
        LanDeviceEntity device = lanDeviceDAO.findLanDevice(lanDeviceId, donor.getId());
        if (device == null) {
            return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_DEVICENOTFOUND);
        }
        UserEntity recipient = null;
        try {
            recipient = userDAO.findUserByEmailAddress(email);
        } catch (RuntimeException re) {
            return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.ERROR);
        }
        if (recipient == null) { // User with email, not found - share with email
            if (isDeviceShared(device, email)) {
                return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_DEVICESHAREDALREADY);
            } else {
                device.addShare(email);
                if (lanDeviceDAO.updateLanDevice(device) == null) {
                    return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.ERROR);
                }
                // Send invitation email
                if (!sendShareDeviceInvitation(email, donor, device)) {
                    return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_EMAILPROBLEM);
                }
            }
        } else { // User with email found - share with user
            if (isDeviceShared(device, recipient)) {
                return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_DEVICESHAREDALREADY);
            } else {
                device.addShare(recipient);
                if (lanDeviceDAO.updateLanDevice(device) == null) {
                    return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.ERROR);
                }
                // Send notification email
                if (!sendShareDeviceNotification(recipient, donor, device)) {
                    return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_EMAILPROBLEM);
                }
            }
        }
        return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.SUCCESS);
    }

    // Checks whether lanDevice is shared with email
    private boolean isDeviceShared(LanDeviceEntity device, String email) {
        // Exact, case-sensitive match against address shares. Shares that point to an account are
        // not matched by that account's address here.
        for (ShareEntity share : device.getShares()) {
            if (share.getEmail() != null && share.getEmail().equals(email)) {
                return true;
            }
        }
        return false;
    }

    // Checks whether lanDevice is shared with recipient
    private boolean isDeviceShared(LanDeviceEntity device, UserEntity recipient) {
        // Matches shares linked to an account by user id; address-only shares have no user and are
        // skipped.
        for (ShareEntity share : device.getShares()) {
            if (share.getUser() != null && share.getUser().getId().equals(recipient.getId())) {
                return true;
            }
        }
        return false;
    }

    // Sends share device invitation email
    private boolean sendShareDeviceInvitation(String recipient, UserEntity donor, LanDeviceEntity device) {
        // The template and placeholders depend on the device class "camera" or "NAS", ignoring
        // case; for any other class emailCode stays null and the map empty. On this path the
        // recipient has no account, so the donor's language is passed.
        Map<String, String> placeholders = new HashMap<>();
        EmailNotificationService.EmailCode emailCode = null;
        if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
            emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_INVITATION_CAMERA;
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient);
        } else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
            emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_INVITATION_NAS;
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient);
        }
        return emailNotificationService.sendEmail(recipient, emailCode, donor.getLanguage(), placeholders, null);
    }

    // Sends share device notification email
    private boolean sendShareDeviceNotification(UserEntity recipient, UserEntity donor, LanDeviceEntity device) {
        // Same class-based choice as the invitation, but %SHARE_EMAIL% is the recipient's username
        // and the email goes to the recipient's user entity.
        Map<String, String> placeholders = new HashMap<>();
        EmailNotificationService.EmailCode emailCode = null;
        if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
            emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_CAMERA;
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
        } else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
            emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_NAS;
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
        }
        return emailNotificationService.sendEmail(recipient, emailCode, placeholders, null);
    }

    /**
     * Owner path: removes a share by address or by account and emails the removed party. A
     * non-owner may only remove their own share; no email argument is needed and no email is sent.
     * FAILED_DEVICENOTSHARED is returned when nothing matches, and as in sharing the change is
     * saved before any email.
     */
    @Override
    @Transactional
    public UnshareDeviceResponse unshareLanDevice(Integer lanDeviceId, String email) throws InvalidSessionException {
        log.trace("start unshareLanDevice(lanDeviceId=" + lanDeviceId + ", email=" + email + ")");
        authUtils.ensureLoggedIn();
        if (lanDeviceId == null) {
            return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICEIDUNDEFINED);
        }
        LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
        if (device == null) {
            return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICENOTFOUND);
        }
        UserEntity claimant = authUtils.getCurrentUser();
        if (isOwnerOfDevice(claimant, device)) {
            if (email == null || email.trim().isEmpty()) {
                return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_EMAILUNDEFINED);
            }
            UserEntity recipient = null;
            try {
                recipient = userDAO.findUserByEmailAddress(email);
            } catch (RuntimeException re) {
                return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.ERROR);
            }
            if (recipient == null) { // User with email, not found - unshare email
                if (!isDeviceShared(device, email)) {
                    return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
                } else {
                    device.removeShare(email);
                    if (lanDeviceDAO.updateLanDevice(device) == null) {
                        return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.ERROR);
                    }
                    // Send notification email
                    if (!sendUnshareDeviceNotification(email, claimant, device)) {
                        return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_EMAILPROBLEM);
                    }
                }
            } else { // User with email found - unshare user
                if (!isDeviceShared(device, recipient)) {
                    return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
                } else {
                    device.removeShare(recipient);
                    if (lanDeviceDAO.updateLanDevice(device) == null) {
                        return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.ERROR);
                    }
                    // Send notification email
                    if (!sendUnshareDeviceNotification(recipient, claimant, device)) {
                        return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_EMAILPROBLEM);
                    }
                }
            }
        } else { // Recipient wants to get rid of device
            if (!isDeviceShared(device, claimant)) {
                return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
            } else {
                device.removeShare(claimant);
                if (lanDeviceDAO.updateLanDevice(device) == null) {
                    return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.ERROR);
                }
            }
        }
        return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.SUCCESS);
    }

    // Whether user is owner of lanDevice
    private boolean isOwnerOfDevice(UserEntity user, LanDeviceEntity device) {
        // Compares the device owner's id with the given user's id.
        return device.getUser().getId().equals(user.getId());
    }

    // Sends unshare device notification email
    private boolean sendUnshareDeviceNotification(String recipient, UserEntity donor, LanDeviceEntity device) {
        // Same class-based template choice as the share emails, with UNSHARE codes, sent to a bare
        // address in the donor's language.
        Map<String, String> placeholders = new HashMap<>();
        EmailNotificationService.EmailCode emailCode = null;
        if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient);
            emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_CAMERA;
        } else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient);
            emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_NAS;
        }
        return emailNotificationService.sendEmail(recipient, emailCode, donor.getLanguage(), placeholders, null);
    }

    // Sends unshare device notification email
    private boolean sendUnshareDeviceNotification(UserEntity recipient, UserEntity donor, LanDeviceEntity device) {
        // Account variant: the email goes to the user entity, and %SHARE_EMAIL% shows their
        // username.
        Map<String, String> placeholders = new HashMap<>();
        EmailNotificationService.EmailCode emailCode = null;
        if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
            emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_CAMERA;
        } else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
            emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_NAS;
        }
        return emailNotificationService.sendEmail(recipient, emailCode, placeholders, null);
    }

    /**
     * Lists the shares of a device owned by the current user. Account shares report the account's
     * current email and id; address shares report the stored address with a null id. Each keeps
     * its share name.
     */
    @Override
    @Transactional(readOnly = true)
    public DeviceSharedWithResponse getDeviceSharedWith(Integer lanDeviceId) throws InvalidSessionException {
        log.trace("start deviceSharedWith(lanDeviceId=" + lanDeviceId + ")");
        authUtils.ensureLoggedIn();
        if (lanDeviceId == null) {
            return new DeviceSharedWithResponse(DeviceSharedWithResponse.DeviceSharedWithStatus.FAILED_DEVICEIDUNDEFINED);
        }
        LanDeviceEntity device = lanDeviceDAO.findLanDevice(lanDeviceId, authUtils.getCurrentUserId());
        if (device == null) {
            return new DeviceSharedWithResponse(DeviceSharedWithResponse.DeviceSharedWithStatus.FAILED_DEVICENOTFOUND);
        }
        if (device.getShares() == null) {
           return new DeviceSharedWithResponse(DeviceSharedWithResponse.DeviceSharedWithStatus.ERROR);
        }
        List<DeviceShare> shares = new ArrayList<>();
        for (ShareEntity share : device.getShares()) {
            UserEntity user = share.getUser();
            if (user == null) {
                shares.add(new DeviceShare(share.getEmail(), null, share.getName()));
                continue;
            }
            shares.add(new DeviceShare(user.getEmail(), user.getId(), share.getName()));
        }
        return new DeviceSharedWithResponse(DeviceSharedWithResponse.DeviceSharedWithStatus.SUCCESS, shares);
    }


    /**
     * Access rule used by several public methods. ADMIN gets the record as found, possibly null,
     * and the owner gets it. Otherwise only a share linked to the current user's id grants access;
     * address-only shares never match because their user is null.
     */
    @Override
    @Transactional
    public LanDeviceEntity getLanDeviceByIdWithAccessVerification(Integer lanDeviceId) throws InvalidSessionException {
        log.trace("start getLanDeviceByIdWithAccessVerification(lanDeviceId=" + lanDeviceId + ")");
        authUtils.ensureLoggedIn();

        LanDeviceEntity lanDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);

        if (authUtils.hasRole(AuthenticationUtils.Role.ADMIN)) {
            return lanDevice;
        }

        Integer currentUserId
            = authUtils.getCurrentUserId();
        if (lanDevice == null) {
            log.debug("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=" + lanDeviceId + ") - not found lanDevice, returning null");
            return null;
        }
        if (currentUserId.equals(lanDevice.getUser().getId())) {
            log.debug("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=" + lanDeviceId + ") - lanDevice belongs to current user - returning lanDevice=" + lanDevice.toString());
            return lanDevice;
        }
        if (lanDevice.getShares().isEmpty()) {
            log.debug("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=" + lanDeviceId + ") - lanDevice does not belong to current and doesn't have shares - returning null");
            return null;
        }
        for (ShareEntity share : lanDevice.getShares()) {
            if (currentUserId.equals((share.getUser() != null) ? share.getUser().getId() : null)) {
                log.debug("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=" + lanDeviceId + ") - lanDevice shared with current user - returning lanDevice=" + lanDevice.toString());
                return lanDevice;
            }
        }
        log.trace("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=" + lanDeviceId + ") - lanDevice does not belong to current and user_id not found in shares - returning null");
        return null;
    }

    /**
     * Lists accounts paired with a LAN device MAC from DAO rows of email and two name parts. Each
     * part is trimmed, a null becomes "", and the parts are joined with a space: " X " and null
     * give "X ". The list is then sorted with AccountNameComparator.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Account> getPairing(String mac) {
        List<Object[]> objects = lanDeviceDAO.getAccounts(mac);
        log.debug("pairing details requested for LD " + mac);
        List<Account> accounts = new ArrayList<>();
        for (Object[] object : objects) {
            Account account = new Account();
            account.setEmail((String) object[0]);
            account.setName(getName((String) object[1]) + " " + getName((String) object[2]));
            accounts.add(account);
        }

        Collections.sort(accounts, new AccountNameComparator());
        return accounts;
    }

    /**
     * A null name part becomes an empty string, so the joined name never contains "null".
     */
    private String getName(String name) {
        return name == null ? "" : name.trim();
    }

    /**
     * Removes the pairing of a MAC with the account whose email matches exactly, using the same
     * soft delete as removeLanDevice. An unknown MAC or no matching owner gives ERROR.
     */
    @Override
    @Transactional
    public CancelPairingResponse cancelPairing(String mac, String email) {
        List<LanDeviceEntity> devices = lanDeviceDAO.findNotDeletedLanDevicesByMac(mac);
        if (devices.isEmpty()) {
            log.debug("cannot cancel pairing for LD " + mac + ": no such lan device");
            return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
        }
        LanDeviceEntity lanDevice = getDeviceBelongsToUser(devices, email);
        if (lanDevice == null) {
            log.debug("cannot cancel pairing for LD " + mac + ": no such lan device");
            return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
        }
        if (!removeLanDevice(lanDevice)) {
            log.debug("cannot cancel pairing for LD " + mac + ": failed to delete device");
            return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
        }
        return new CancelPairingResponse(CancelPairingResponse.Status.SUCCESS);
    }

    /**
     * Returns the first live record whose owner's email equals the given one exactly, or null.
     */
    private LanDeviceEntity getDeviceBelongsToUser(List<LanDeviceEntity> devices, String email) {
        for (LanDeviceEntity device : devices) {
            if (device.getUser().getEmail().equals(email)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public HttpProxyVerificationResponse verifyHttpProxyConnection(String deviceId, int gcId, int ldId) throws InvalidSessionException {
        log.debug("starting HTTP proxy verification for device " +  deviceId + ", gc " + gcId + ", LD " + ldId);
        authUtils.ensureLoggedIn();
        UserEntity user = authUtils.getCurrentUser();
        if (user == null) {
            log.debug("failed to get current user");
            return null;
        }

        // check if GC belongs to user
        GatewayClientEntity gc = gatewayClientDAO.findGatewayClientByMacAndUserId(deviceId, user.getId());
        if (gc == null) {
            log.debug("received HTTP proxy verification request from GC " + deviceId + " that doesn't belong to current user " + user.getId());
            return null;
        }

        String address = null;
        short port = 0;

        // if requested LD, check if exists and if belongs to user
        if (ldId != 0) {
            LanDeviceEntity ld = lanDeviceDAO.findLanDevice(ldId, user.getId());
            if (ld == null) {
                log.debug("LD " + ldId + " not found for user " + user.getId());
                return null;
            }
            address = ld.getIpAddress();
            port = ld.getPort().shortValue();
        } else if (gcId != 0) {
            address = "127.0.0.1";
            port = 0;
        }

        // if all is fine - return address/port
        return new HttpProxyVerificationResponse(address, port);
    }

    /**
     * Writes a param straight to the database, setting value and remote value, with no driver
     * call. Returns false when the device is missing or the save returns null.
     */
    @Override
    @Transactional
    public boolean updateLanDeviceParam(Integer deviceId, String name, String value, String remoteValue){
        log.trace("start updateLanDeviceParam(deviceId=" + deviceId + ", name=" + name + ", value=" + value + ", remoteValue=" + remoteValue +  ")");
        LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(deviceId);
        if(device == null){
            log.trace("Not foud device with id=" + deviceId + ".");
            return false;
        }
        device.setParam(name, value, remoteValue);
        return lanDeviceDAO.updateLanDevice(device) != null;
    }
}
