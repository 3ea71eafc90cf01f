/*
 * Serves the logged-in user's LAN devices. Each request method first checks for a session, then
 * reads device rows through the DAOs and turns them into DTOs. Listing merges owned and shared
 * devices, and swaps in the gateway's local address when the caller seems to sit behind the same
 * public IP. Discovery asks the camera discovery service of each of the user's gateway clients,
 * drops MACs already registered there, and checks the rest through their drivers. It keeps the
 * device-to-status map in per-session data, while manual verification and adding report a single
 * driver outcome.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.FoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.dao.ApplicationDAO;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.UserService;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {
	/**
	 * Keys for per-session data held through authUtils. findLanDevices() clears all three at its
	 * start and writes only FOUND_DEVICES, so an early return leaves none of them set.
	 */
	private static final String CORRECT_DEVICES = "correct_devices";
	private static final String MANUAL_DEVICES = "manual_devices";
	private static final String FOUND_DEVICES = "found_devices";
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	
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
	private ActivationCodeHandler activationCodeHandler;
	
	private ProductManagementService productManagementService;
	private SystemSupport systemSupport;
	private EmailNotificationService emailNotificationService;
	private VideoStreamService videoStreamService;
	private EventDAO eventDAO;
	private boolean updateVersionOnConnect;
	private ParameterService parameterService;
	private UserDAO userDAO;

	private String serverUrl;
	private Connector connector;
	private DeviceNameGenerator deviceNameGenerator;
	private UserService userService;
	private ApplicationDAO applicationDAO;

	private static final String LANDEVICE_VALIDITY_END_ACTION_LOCK = "LOCK";
	private static final String LANDEVICE_VALIDITY_END_ACTION_DOWNGRADE = "DOWNGRADE";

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
	public void setContainerserverServiceFactory(ContainerserverServiceFactory containerserverServiceFactory) {
		this.containerserverServiceFactory = containerserverServiceFactory;
	}
	
	@Autowired
	@Required
	public void setGatewayDeviceConnection(GatewayDeviceConnectionService gatewayDeviceConnection) {
		this.gatewayDeviceConnection = gatewayDeviceConnection;
	}

	/**
	 * The placeholder default makes this true when the property is not configured.
	 */
	@Value("${lanDevice.updateVersionOnConnect:true}")
	public void setUpdateVersionOnConnect(
			boolean updateVersionOnConnect) {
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
	
	@Value("${lanDevice.serverUrl}")
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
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
	public void setApplicationDAO(ApplicationDAO applicationDAO) {
		this.applicationDAO = applicationDAO;
	}
	
	/**
	 * Runs after all setters have been called, so videoStreamService is already injected when it
	 * receives this back-reference.
	 */
	@PostConstruct
	public void init() {
		videoStreamService.setLanDeviceService(this);
	}
	

	/**
	 * Returns ERROR only when either DAO list is null. Otherwise the owned devices come first,
	 * followed by those shared with the user, and each gateway client's addresses are adjusted for
	 * the caller's remoteAddress.
	 */
	@Override
	@Transactional(readOnly=true)
	public GetLanDevicesResponse getLanDevices(String remoteAddress, String deviceClass) throws InvalidSessionException {
		log.trace("start getLanDevices()");
		
		authUtils.ensureLoggedIn();
		
		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByUserId(authUtils.getCurrentUserId(), false, deviceClass);
		List<LanDeviceEntity> sharedDevices = lanDeviceDAO.findLanDevicesSharedWithUser(authUtils.getCurrentUserId(), deviceClass);
		
		if (devices != null && sharedDevices != null) {
			GetLanDevicesResponse response = new GetLanDevicesResponse();
			response.status = GetLanDevicesResponse.GetLanDevicesStatus.SUCCESS;
			response.devices = LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory, devices, true, true, true, videoStreamService, productManagementService, authUtils.getCurrentUserId());
			// Shared devices are appended after the owned ones, so the response keeps owned
			// devices first in the list.
			response.devices.addAll(LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory, sharedDevices, true, true, true, videoStreamService, productManagementService, authUtils.getCurrentUserId()));
			
			for (LanDevice lanDevice : response.devices) {
				detectAndSetLocalIpAddress(remoteAddress, lanDevice);
			}
				
			String maxDeviceCount = productManagementService.getUserFeatureValue(UserFeatureCode.MAX_DEVICE_COUNT);
			
			// An unset feature gives a null limit, and a value such as "5" becomes 5. A
			// non-numeric value throws NumberFormatException out of this method.
			response.maxDeviceCount = (maxDeviceCount == null) ? null : Integer.parseInt(maxDeviceCount) ;
			
			response.iceParameters = videoStreamService.getICEParameters();
			
			return response;
		} else {
			return new GetLanDevicesResponse(GetLanDevicesResponse.GetLanDevicesStatus.ERROR); 
		}
	}

	// When the caller shares the gateway's public address, it is in the same LAN and gets the local address
	private void detectAndSetLocalIpAddress(String remote_addr,
			LanDevice lan_device) {
		// The live gateway state is looked up by the gateway client's MAC. It is null when that
		// lookup finds nothing, which sends the code into the public-address branch below.
		GatewayClient gc = lan_device.getGatewayClient();
		GatewayDevice gd = gatewayDeviceConnection.findById(gc.getMac());
		
		if (remote_addr != null && gd != null && remote_addr.equals(gd.getPublicIpAddress())) {
			gc.setPublicIpAddress(gd.getLocalIpAddress());
			gc.setLocalIpAddress(gd.getLocalIpAddress());
			log.debug("plugin and gd have same ip addresses, sending localIp");
		} else {
			// In every other case the local address and its DNS name are cleared, leaving the DTO
			// with only the public address.
			gc.setLocalIpAddress(null);
			gc.setLocalIpAddressDns(null);
			log.debug("plugin and gd have different ip addresses, sending publicIp");
			if (remote_addr == null) {
				log.debug("remote_addr == null");
			} 
			if (gd == null) {
				log.debug("gd == null, mac = " + gc.getMac());
			}
			
			if (gd != null && remote_addr != null) {
				log.debug("remote_addr=[" + remote_addr + "] != publicIp=[" +
										gd.getPublicIpAddress() + "]");
			}
		}
	}
	
	/**
	 * Lists only devices of gateway client gcId that belong to the current user. An id owned by
	 * someone else yields whatever the DAO returns for no match.
	 */
	@Override
	@Transactional(readOnly=true)
	public List<LanDevice> getLanDevicesForGc(Integer gcId) throws InvalidSessionException {
		log.trace("start getLanDevicesForGc("+gcId+")");
		
		authUtils.ensureLoggedIn();
		
		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByGatewayClientIdAndUserId(gcId, authUtils.getCurrentUserId());
		return LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory, devices, true, true, false, videoStreamService, productManagementService, authUtils.getCurrentUserId());
	}	
	
	

	/**
	 * The gateway client is looked up by id together with the current user. An unknown id, or one
	 * owned by another user, gives null and therefore an empty list. Unlike findLanDevices(),
	 * nothing is verified or stored in the session.
	 */
	@Override
	public List<LanDevice> findLanDevices(Integer gcId) throws InvalidSessionException {
		log.debug("start findLanDevices("+gcId+")");
		
		authUtils.ensureLoggedIn();
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, authUtils.getCurrentUserId(), false);
		return findLanDevices(gatewayClient);
	}	

	/**
	 * Shared by both findLanDevices variants. A null gateway client or an empty discovery result
	 * gives an immutable empty list; otherwise MACs already registered on this gateway client are
	 * filtered out.
	 */
	private List<LanDevice> findLanDevices(GatewayClientEntity gatewayClient) throws InvalidSessionException {
		log.trace("start findLanDevices(gatewayClient="+gatewayClient +")");
		
		authUtils.ensureLoggedIn();
		if (gatewayClient == null) {
			return Collections.emptyList();
		}
		
		log.debug("Finding lan devices for for gateway client with id " + gatewayClient.getGatewayClientId() + " and mac address " + gatewayClient.getMac() + ".");
		
		VivotekCameraDiscoveryService vivotekCameraDiscovery = containerserverServiceFactory.getVivotekCameraDiscoveryService();
		List<DiscoveredLanDevice> discoveredDevices = vivotekCameraDiscovery.discover(gatewayClient.getMac());
		 
		log.debug("Total number of discovered lan devices for gateway client with id = " + gatewayClient.getGatewayClientId() + ": " + discoveredDevices.size() + ".");
		if (discoveredDevices.isEmpty()) {
			return Collections.emptyList();
		}
		

		
		return extractNewDiscoveredLanDevice(discoveredDevices, gatewayClient);
	}

	/**
	 * Scans every gateway client of the user and counts the results. Each discovered device lands
	 * in exactly one bucket: anotherAccountAssigned, available, unsupported or unavailable.
	 * Example: 4 found, 1 already registered elsewhere, 2 OK and 1 NO_ANSWER gives total 4,
	 * anotherAccountAssigned 1, available 2 and unavailable 1.
	 */
	@Override
	public FoundLanDevices findLanDevices() throws InvalidSessionException {
		log.trace("start findLanDevices()");
		
		// Old results are removed before scanning, so a scan that finds nothing leaves no stale
		// device map in the session.
		authUtils.ensureLoggedIn();
		authUtils.removeData(FOUND_DEVICES);
		authUtils.removeData(CORRECT_DEVICES);
		authUtils.removeData(MANUAL_DEVICES);
		List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsByUserId(authUtils.getCurrentUserId());
		
		if (gatewayClients == null || gatewayClients.isEmpty()) {
			log.debug("No gateway clients found for user with id = " + authUtils.getCurrentUserId() + ".");			
			return new FoundLanDevices();
		}
		
		log.debug("Searching lan devices for " + gatewayClients.size() + " gateway clients.");
		List<LanDevice> discoveredDevices = new ArrayList<LanDevice>();
		
		for (GatewayClientEntity gatewayClient: gatewayClients) {
			discoveredDevices.addAll(findLanDevices(gatewayClient));
		}
		
		log.debug("Total number of discovered lan devices: " + discoveredDevices.size() + ".");
		
		if (discoveredDevices.isEmpty()) {
			return new FoundLanDevices();
		}

		Map<LanDevice, AccessVerificationStatus> discoveredDevicesState = new HashMap<LanDevice, AccessVerificationStatus>();
		FoundLanDevices foundLanDevices = new FoundLanDevices();
		foundLanDevices.setTotal(discoveredDevices.size());
		
		for (LanDevice device: discoveredDevices) {
			
			// Any not-deleted row with this MAC, under any gateway client, counts here. Such a
			// device is neither verified nor placed in the stored map.
			if (isAssignedToAnotherAccount(device)) {
				foundLanDevices.setAnotherAccountAssigned(foundLanDevices.getAnotherAccountAssigned()+1);
				continue;
			}
			
			// Verification may copy stored credentials into the device before the driver checks
			// it, so the map holds those credentials too.
			AccessVerificationStatus status = verifyDiscoveredLanDevice(device);
			discoveredDevicesState.put(device, status);
			
			// Statuses other than OK and NOT_SUPPORTED, such as NO_ANSWER or NO_ACCESS, all count
			// as unavailable.
			if (status == AccessVerificationStatus.OK) {
				foundLanDevices.setAvailable(foundLanDevices.getAvailable()+1);
			} else if (status == AccessVerificationStatus.NOT_SUPPORTED) {
				foundLanDevices.setUnsupported(foundLanDevices.getUnsupported()+1);
			} else {
				foundLanDevices.setUnavailable(foundLanDevices.getUnavailable()+1);
			}
		}
		
		

		// Only devices that went through verification are stored, keyed by the device DTO and
		// holding their status.
		authUtils.storeData(FOUND_DEVICES, discoveredDevicesState);
		
		return foundLanDevices;
	}
	
	/**
	 * True as soon as at least one not-deleted row shares the MAC.
	 */
	private boolean isAssignedToAnotherAccount(LanDevice device) {
		List<LanDeviceEntity> foundDevice = lanDeviceDAO.findNotDeletedLanDevicesByMac(device.getMac());
		return !foundDevice.isEmpty();
	}

	/**
	 * Builds a DTO for each discovered device and returns those whose MAC has no row on this
	 * gateway client. Example: discovered A, B and C, with B already registered, returns A and C
	 * in discovery order.
	 */
	private List<LanDevice> extractNewDiscoveredLanDevice(List<DiscoveredLanDevice> discoveredDevices, GatewayClientEntity gatewayClient) {
		if (discoveredDevices.isEmpty()) {
			return Collections.emptyList();
		}
		
		// Keyed by MAC, so a MAC reported twice yields one device, the later entry. The
		// LinkedHashMap keeps the position of the first sighting, which preserves discovery order.
		Map<String, LanDevice> newDevices = new LinkedHashMap<String, LanDevice>();
		
		for (DiscoveredLanDevice discoveredDevice: discoveredDevices) {
			LanDevice device = new LanDevice();
			device.setMac(discoveredDevice.getMac());
			device.setIpAddress(discoveredDevice.getIpAddress());			
			device.setName(discoveredDevice.getName());
						
			// The device description is chosen by the driver class the discovery reported, which
			// later drives verification through deviceDriverFactory.
			device.setDeviceDesc(deviceDescDAO.findDeviceDescByDriverclass(discoveredDevice.getDeviceDriver()).toDTO());
			
			device.setGatewayClient(gatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, false));
			
			newDevices.put(discoveredDevice.getMac(), device);
		}
		
		List<LanDeviceEntity> registeredDevices = lanDeviceDAO.findLanDevicesByGatewayClientId(gatewayClient.getGatewayClientId());
		log.debug("Number of already registred lan devices for gateway client with id " + gatewayClient.getGatewayClientId() + ": " + registeredDevices.size());
		
		// Registered rows are matched by MAC only. A registered MAC that was not discovered is
		// simply ignored by remove.
		for (LanDeviceEntity registeredDevice: registeredDevices)  {
			newDevices.remove(registeredDevice.getMac());			
		}
		
		log.debug("Number of new discovered lan devices for gateway client with id = " + gatewayClient.getGatewayClientId() + ": " + newDevices.size() + ".");		
		// Copied into a new ArrayList so callers get a list they can modify, unlike the
		// Collections.emptyList results.
		return new ArrayList<LanDevice>(newDevices.values());
	}
	
	/**
	 * Reuses the username and password of the first row the DAO returns for this MAC, from any
	 * gateway client. The driver for the device's description then checks access with them.
	 */
	private AccessVerificationStatus verifyDiscoveredLanDevice(LanDevice device) {
		log.trace("start verifyDiscoveredLanDevice(device="+device +")");

		List<LanDeviceEntity> registredDevices = lanDeviceDAO.findAllLanDevicesByMac(device.getMac());

		if (!registredDevices.isEmpty()) {
			log.debug("found previous LD with MAC " + device.getMac() + ", copying credentials");
			device.setUser(registredDevices.get(0).getUsername());
			device.setPass(registredDevices.get(0).getPass());
		}

		GenericLanDevice driver = deviceDriverFactory.getDriver(device.getDeviceDesc().getDriverclass(), false);
		AccessVerificationStatus status = driver.verify(device);
		return status;
	}

	private LanDeviceEntity retrieveLatestLanDevice(String macAddress) {
		List<LanDeviceEntity> devices = lanDeviceDAO.findAllLanDevicesByMac(macAddress);
		
		return devices.isEmpty() ? null : devices.get(0);
	}
	

	/**
	 * Builds a device from the given MAC, address and description id on one of the user's gateway
	 * clients. The driver checks it, and the device is returned with the mapped status. A gateway
	 * client that is missing or not owned by the user gives FAILED with no device.
	 */
	@Override
	public DeviceVerificationResponse verifyDiscoveredLanDevice(Integer gcId, String mac,
				String address, Integer deviceDescId) throws InvalidSessionException {
		log.trace("start verifyDescoveredLanDevice(gcId="+gcId+", mac="+mac+", address="+address+", deviceDescId="+deviceDescId+")");

		authUtils.ensureLoggedIn();
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, authUtils.getCurrentUserId(), false);
		if (gatewayClient == null) {
			DeviceVerificationResponse resp = new DeviceVerificationResponse(DeviceVerificationResponse.DeviceVerificationStatus.FAILED);
			return resp;
		}
		
		LanDevice device = new LanDevice();
		
		// reuse credentials of a device previously registered with this MAC on this gateway client
		List<LanDeviceEntity> registredDevices = lanDeviceDAO.findLanDevicesByGatewayClientId(gatewayClient.getGatewayClientId());
		// Credentials are searched only among rows of this gateway client, and the first row with
		// an equal MAC wins. A null MAC skips the search, so the device is verified without stored
		// credentials.
		if (registredDevices != null && mac != null) {
			for (LanDeviceEntity registredDevice : registredDevices) {
				if (mac.equals(registredDevice.getMac())) {
					device.setUser(registredDevice.getUsername());
					device.setPass(registredDevice.getPass());
					break;
				}
			}
		}
		device.setMac(mac);
		device.setIpAddress(address);
		
		DeviceDescEntity deviceDesc = deviceDescDAO.findDeviceDescById(deviceDescId);
		device.setDeviceDesc(deviceDesc.toDTO());		
		device.setGatewayClient(gatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, false));
		
		
		log.debug("veryfied lanDevice: " + device.toString());
		
		// The driver is chosen from the description given by deviceDescId, not from anything
		// detected on the device.
		GenericLanDevice driver = deviceDriverFactory.getDriver(device.getDeviceDesc().getDriverclass(), false);
		AccessVerificationStatus status = driver.verify(device);
		
		return new DeviceVerificationResponse(getDeviceVerificationStatus(status), device);
	}


	/**
	 * Only OK, NO_ANSWER and NO_ACCESS have counterparts. Every other status, including
	 * NOT_SUPPORTED, is reported as ERROR.
	 */
	private DeviceVerificationResponse.DeviceVerificationStatus getDeviceVerificationStatus(AccessVerificationStatus status) {
		switch (status) {
			case OK: return DeviceVerificationResponse.DeviceVerificationStatus.OK;
			case NO_ANSWER: return DeviceVerificationResponse.DeviceVerificationStatus.NOANSWER;
			case NO_ACCESS: return DeviceVerificationResponse.DeviceVerificationStatus.NOACCESS;
			default: return DeviceVerificationResponse.DeviceVerificationStatus.ERROR;
		}
	}

	/**
	 * Runs in a writing transaction and passes false to configureLanDevice. Only
	 * ConfigurationStatus.OK gives SAVED; any other status becomes NOTSAVED with no further detail
	 * for the caller.
	 */
	@Override
	@Transactional
	public SaveResponse addLanDevice(LanDevice dev) throws InvalidSessionException {
		log.trace("start addLanDevice("+dev+")");
		authUtils.ensureLoggedIn();
		

		ConfigurationDeviceResponse confResponse = configureLanDevice(dev, false);
		
		return (confResponse.status == GenericLanDevice.ConfigurationStatus.OK ? new SaveResponse(SaveResponse.SaveStatus.SAVED) : new SaveResponse(SaveResponse.SaveStatus.NOTSAVED));
	}
	
	
	
}
