/*
 * Activates devices for the logged-in user. The String-keyed configureIntegratedDevice chooses one
 * of three paths: it registers a gateway client alone when the LAN device MAC prefix is listed in
 * a parameter, adds a LAN device to a gateway client the user already has, or registers both
 * together as an integrated device. Each path first runs validators that compare the driver class
 * found for the MAC with the requested DeviceType and with the gateway's capability flags. The
 * device then goes through driver verification and configureLanDevice, and the outcome is mapped
 * to an ActivateCameraResponse. A gateway client created during the call is soft-deleted again by
 * removeGatewayClientIfNeeded when the configuration fails.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.containerserver.landevice.GenericLanDevice.ConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse.ActivateStatus;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse.CameraActivationStatus;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt.DeviceType;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

	/**
	 * Resolves drivers and driver class names, either from a MAC prefix or from a driver name.
	 */
	private DeviceDriverFactory deviceDriverFactory;

	private LanDeviceDAO lanDeviceDAO;
	
	private GatewayClientDAO gatewayClientDAO;
	
	private DeviceDescDAO deviceDescDAO;

	/**
	 * Supplies the current user and user id, and stores the result lists under 'correct_devices'
	 * and 'manual_devices'.
	 */
	private AuthenticationUtils authUtils;

	private EventlogService eventlogService;

	private ActivationCodeHandler activationCodeHandler;
	
	private ProductManagementService productManagementService;
	
	private ParameterService parameterService;
	
	/**
	 * Told that a gateway MAC is no longer registered once no gateway client record is found for
	 * it.
	 */
	private Connector connector;

	

	/**
	 * Pairs a configuration status with the entity it applies to; device stays null when the
	 * one-argument constructor is used. toActivateCameraResponse reads only status, while
	 * configureIntegratedDevice also stores device through authUtils.
	 */
	private class ConfigurationDeviceResponse {

		private GenericLanDevice.ConfigurationStatus status;
		private LanDeviceEntity device;

		public ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus status) {
			this.status = status;
		}

		public ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus status, LanDeviceEntity device) {
			this.status = status;
			this.device = device;
		}
	}

	/**
	 * Takes the first eight characters of the MAC, e.g. '00:1A:2B' from '00:1A:2B:3C:4D:5E', and
	 * searches for them anywhere in the GATEWAY_CLIENT_ONLY_MAC_PREFIXES text, so any separator
	 * between listed prefixes works. A missing parameter means no device is gateway-client-only,
	 * and a MAC shorter than eight characters makes substring throw.
	 */
	private boolean deviceIsGatewayClientOnly(String macAddress) {
		String macAddressPrefix = macAddress.substring(0, 8);
		String value = parameterService.getParameterValue(ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES);
		if (value != null && value.contains(macAddressPrefix)) {
			return true;
		}
		return false;
	}
	
	private ActivateCameraResponse configureIntegratedDevice(String lanDeviceMacAddress, 
					GatewayDevice gatewayDevice, boolean addingLanDeviceOnly, boolean trial,DeviceType deviceType) throws InvalidSessionException {
		// Looked up before branching so that every path knows whether the current user already
		// owns a gateway client record with this MAC.
		GatewayClientEntity gatewayClientEntity = gatewayClientDAO.findGatewayClientByMacAndUserId(
				gatewayDevice.getMac(), authUtils.getCurrentUserId());
		// Resolved up front but used only by the last two paths; it may be null, which the
		// LanDevice overload reports as ERROR.
		GenericLanDevice driver = getDriver(lanDeviceMacAddress);
		// Gateway-client-only path: the LAN device MAC serves only for the prefix test, and
		// re-adding an existing gateway client still answers SUCCESS/OK without creating a second
		// record.
		if (deviceIsGatewayClientOnly(lanDeviceMacAddress)) {
			log.debug("Adding only GC with MAC " + gatewayDevice.getMac());
			if (!validateSupportedServicesGCOnly(gatewayDevice))
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR,
						ActivateCameraResponse.CameraActivationStatus.NOTSUPPORTED);
			if (gatewayClientEntity != null) { // non-deleted, already added GC
				log.debug("trying to add already added and not deleted GC");
			} else
				createGatewayClient(gatewayDevice);
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, 
					ActivateCameraResponse.CameraActivationStatus.OK);
		}
		// LAN-device-only path: this path never creates a gateway client, so the client must
		// already exist. newGatewayClient is passed as false, so a failure never deletes the
		// user's existing record.
		if (addingLanDeviceOnly) {
			log.debug("Adding LD " + lanDeviceMacAddress+" for GC "+gatewayDevice.getMac());
			if (!validateDeviceType(lanDeviceMacAddress, deviceType) ||
					!validateSupportedServicesLDOnly(gatewayDevice, lanDeviceMacAddress))
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR,
						ActivateCameraResponse.CameraActivationStatus.NOTSUPPORTED);
			if (gatewayClientEntity == null) {
				log.debug("cannot find GC, check for exceptions");
				return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR,
						ActivateCameraResponse.CameraActivationStatus.FAILED_NOTCONNECTED);
			}
			return configureIntegratedDevice(
					createLanDevice(gatewayDevice,driver, lanDeviceMacAddress), gatewayClientEntity, driver,trial, false);
		}
		// Integrated path: both validators run before any record is written, so a NOTSUPPORTED
		// answer leaves the database unchanged.
		log.debug("Adding integrated device LD " + lanDeviceMacAddress
				+" GC "+gatewayDevice.getMac());
		if (!validateDeviceType(lanDeviceMacAddress, deviceType) ||
				!validateSupportedServicesIntegratedDevice(gatewayDevice, 
						lanDeviceMacAddress))
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR,
					ActivateCameraResponse.CameraActivationStatus.NOTSUPPORTED);
		// Kept so that later failures undo only a gateway client created in this call, never one
		// the user already had.
		boolean newGatewayClient = gatewayClientEntity == null;
		if (newGatewayClient)
			gatewayClientEntity = createGatewayClient(gatewayDevice);
		// For a Stargate gateway with the web-interface parameter on, a second LAN device with the
		// StargateWebInterface driver and the same MAC is configured first. If that fails, the
		// main device is not attempted and a newly created gateway client is removed.
		if (gatewayDevice.isStargate() && parameterService.getBoolParameterValue(
				ParameterCode.ENABLE_STARGATE_WEB_INTERFACE)) {
			GenericLanDevice webInterfaceDriver = deviceDriverFactory.getDriver ("StargateWebInterface", false);
			// embed web interface in Stargate
			ActivateCameraResponse stargateLanDeviceConfigurationResponse =
					configureIntegratedDevice(createLanDevice(
						gatewayDevice,webInterfaceDriver, lanDeviceMacAddress),
						gatewayClientEntity, webInterfaceDriver, trial, newGatewayClient);
			if (stargateLanDeviceConfigurationResponse.status != ActivateCameraResponse.ActivateStatus.SUCCESS) {
				log.debug("failed to configure Stargate's web interface for "+gatewayDevice.getMac());
				if (newGatewayClient)
					removeGatewayClientIfNeeded(gatewayClientEntity);
				return stargateLanDeviceConfigurationResponse;
			}
		}
		// The main device is still configured with newGatewayClient true after the Stargate step.
		// removeGatewayClientIfNeeded then deletes the client only when no non-deleted LAN device
		// remains on it.
		return configureIntegratedDevice(
				createLanDevice(gatewayDevice,driver, lanDeviceMacAddress), gatewayClientEntity, driver,trial, newGatewayClient);
	}

	/**
	 * Rejects a MAC with no known driver class and keeps the request consistent with the driver:
	 * driver class 'NAS' (any case) needs DeviceType.NAS, and any other class needs a non-NAS
	 * type. Example: a camera driver class requested as DeviceType.NAS returns false.
	 */
	private boolean validateDeviceType(String lanDeviceMacAddress, DeviceType deviceType) {
		String driverClass = getDriverClassName(lanDeviceMacAddress);
		if (driverClass == null) {
			log.debug("cannot find driver for MAC "+lanDeviceMacAddress);
			return false;
		}
		boolean deviceIsNAS = driverClass.equalsIgnoreCase("NAS");
		if (deviceIsNAS && deviceType!=DeviceType.NAS) {
			log.debug("trying to add camera as NAS");
			return false;
		}
		if (!deviceIsNAS && deviceType==DeviceType.NAS) {
			log.debug("trying to add NAS as camera");
			return false;
		}
		return true;
	}

	/**
	 * A well-formed MAC is resolved by its prefix; anything else falls back to the
	 * FORCED_DEVICE_DRIVER_NAME parameter. Null means no driver is known, which validateDeviceType
	 * rejects.
	 */
	private String getDriverClassName(String mac) {
		if (activationCodeHandler.isMacAddress(mac)) {
			return deviceDriverFactory.getDriverClassNameByMacPrefix(mac);
		} else {
			String forcedDriverName = 
					parameterService.getParameterValue(ParameterCode.FORCED_DEVICE_DRIVER_NAME);
			if (forcedDriverName != null) {
				return forcedDriverName;
			}
		}
		return null;
	}

	/**
	 * Only NAS devices are constrained here: they need a gateway whose isNas is true. A null
	 * driver class passes, because the string literal is the receiver of equalsIgnoreCase.
	 */
	private boolean validateSupportedServicesIntegratedDevice(GatewayDevice gatewayDevice, 
			String lanDeviceMacAddress) {
		String driverClass = getDriverClassName(lanDeviceMacAddress);
		if ("NAS".equalsIgnoreCase(driverClass)) {
			if (gatewayDevice.isNas() == false) {
				log.debug("cannot add NAS device - GC doesn't support NAS");
				return false;
			}
		}
		return true;
	}

	/**
	 * A LAN device added to a separate gateway client must not be NAS, and the gateway must report
	 * isGateway and must not be embedded.
	 */
	private boolean validateSupportedServicesLDOnly(GatewayDevice gatewayDevice, 
			String lanDeviceMacAddress) {
		String driverClass = getDriverClassName(lanDeviceMacAddress);
		if ("NAS".equalsIgnoreCase(driverClass)) {
			log.debug("cannot add NAS device to separate GC");
			return false;
		}
		if (gatewayDevice.isGateway() == false) {
			log.debug("trying to add LD only for device with MAC "+lanDeviceMacAddress+
					" but GC is not a gateway");
			return false;
		}
		if (gatewayDevice.isEmbedded() == true) {
			log.debug("trying to add LD only for device with MAC "+lanDeviceMacAddress+
					" but it's embedded");
			return false;
		}
		return true;
	}

	/**
	 * The gateway's own MAC must map to no driver class, since a MAC with a driver has to be added
	 * together with its LAN device. The same gateway and non-embedded checks as the
	 * LAN-device-only path follow.
	 */
	private boolean validateSupportedServicesGCOnly(GatewayDevice gatewayDevice) {
		String driverClass = getDriverClassName(gatewayDevice.getMac());
		if (driverClass != null) {
			log.debug("trying to add GC only for device with MAC "+gatewayDevice.getMac()+
					" but it should be added with LD of class "+driverClass);
			return false;
		}
		if (gatewayDevice.isGateway() == false) {
			log.debug("trying to add GC only for device with MAC "+gatewayDevice.getMac()+
					" but it's not a gateway");
			return false;
		}
		if (gatewayDevice.isEmbedded() == true) {
			log.debug("trying to add GC only for device with MAC "+gatewayDevice.getMac()+
					" but it's embedded");
			return false;
		}
		return true;
	}

	/**
	 * Uses the same resolution order as getDriverClassName, so validation and configuration see
	 * the same driver. Returns null when neither a MAC prefix nor a forced driver name applies.
	 */
	private GenericLanDevice getDriver(String macAddress) {
		if (activationCodeHandler.isMacAddress(macAddress)) {
			return deviceDriverFactory.getDriverByMacPrefix(macAddress, false);
		} else {
			String forcedDriverName = 
					parameterService.getParameterValue(ParameterCode.FORCED_DEVICE_DRIVER_NAME);
			if (forcedDriverName != null) {
				return deviceDriverFactory.getDriver(forcedDriverName, false);
			}
		}
		return null;
	}
	
	/**
	 * A missing MAX_DEVICE_COUNT feature means no limit. Otherwise the limit is reached once the
	 * user's non-deleted LAN devices are at least the maximum: with max 5, 5 devices return true
	 * and 4 return false. A non-numeric feature value makes parseInt throw NumberFormatException.
	 */
	private boolean isReachedDeviceLimit() throws InvalidSessionException {
		log.trace("start isReachedDeviceLimit()");
		
		String maxDeviceCount = productManagementService.getUserFeatureValue
				(UserFeatureCode.MAX_DEVICE_COUNT);
		if(null == maxDeviceCount) {
			return false;
		}
		int maxCount = Integer.parseInt(maxDeviceCount);
		long currentCount = lanDeviceDAO.countNotDeletedLanDeviceByUserId
			(authUtils.getCurrentUserId());
		if(maxCount <= currentCount) {
			return true;
		}
		return false;
	}
	
	/**
	 * Maps a gateway verification result. Incorrect code, no access and no answer come back as
	 * ActivateStatus SUCCESS with the reason in CameraActivationStatus; the last two both become
	 * FAILED_NOTCONNECTED. The remaining statuses, and any unknown one, give a bare ERROR.
	 */
	private ActivateCameraResponse toActivateCameraResponse(VerifyGcResponse verifyGcResponse) {
		switch (verifyGcResponse.status) {
		case ERROR:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		case GC_INCORRECT:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, 
					CameraActivationStatus.FAILED_CODEINCORRECT);
		case GC_NO_ACCESS:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, 
					CameraActivationStatus.FAILED_NOTCONNECTED);
		case GC_NO_ANSWER:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, 
					CameraActivationStatus.FAILED_NOTCONNECTED);
		case OK:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		case UNSUPPORTED_FIRMWARE:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		default:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		}
	}
	
	/**
	 * The steps run in order. A missing driver is written to the event log and fails first.
	 * driver.verify must then return OK before configureLanDevice runs. Each failure removes a
	 * gateway client the caller created.
	 */
	private ActivateCameraResponse configureIntegratedDevice
			(LanDevice device, GatewayClientEntity gatewayClient, 
					GenericLanDevice driver, boolean trial, boolean newGatewayClient) throws InvalidSessionException {
		if (driver == null) {
			log.warn("No driver found for device " + device + ". Return ERROR status!");
			eventlogService.registerEventlog(LDEventType.CONFIGURE,
					device.getMac(), device.getIpAddress(),
					ConfigurationStatus.FAILED.name(), "Not found driver.");
			if (newGatewayClient)
				removeGatewayClientIfNeeded(gatewayClient);
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		}
		
		AccessVerificationStatus verificationStatus = driver.verify(device);
		if (verificationStatus != AccessVerificationStatus.OK) {
			if (newGatewayClient)
				removeGatewayClientIfNeeded(gatewayClient);
			return toActivateCameraResponse(verificationStatus);
		}
		
		ConfigurationDeviceResponse configResp = configureLanDevice(device, gatewayClient, driver, trial);
		
		// MANUAL and OK results are each stored through authUtils.storeData as a one-element list
		// under their own key.
		if (configResp.status == ConfigurationStatus.MANUAL) {
			List<LanDeviceEntity> manualDevices = new ArrayList<LanDeviceEntity>();
			manualDevices.add(configResp.device);
			authUtils.storeData("manual_devices", manualDevices);
		}

		if (configResp.status == ConfigurationStatus.OK) {
			List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
			correctDevices.add(configResp.device);
			authUtils.storeData("correct_devices", correctDevices);
		} else if (newGatewayClient) {
			removeGatewayClientIfNeeded(gatewayClient);
		}
		
		return toActivateCameraResponse(configResp);
	}


	/**
	 * Soft-deletes the gateway client only when its owner has no non-deleted LAN device on it, so
	 * a client that still serves a device is kept. If the lookup by MAC then returns no gateway
	 * client records, the connector marks the MAC as not registered.
	 */
	private void removeGatewayClientIfNeeded(GatewayClientEntity gatewayClient) {
		Integer userId = gatewayClient.getUser().getId();
		Integer gatewayClientId = gatewayClient.getGatewayClientId();
		if (lanDeviceDAO.countNotDeletedLanDeviceByUserIdAndGatewayClientId(userId, gatewayClientId) == 0) {
			gatewayClient.setDeleted(true);
			gatewayClientDAO.updateGatewayClientWithTransaction(gatewayClient);
			List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(gatewayClient.getMac());
			if (clients.isEmpty()) {
				connector.setRegistered(gatewayClient.getMac(), false);
			}
		}
	}

	/**
	 * Maps a failed driver verification to a specific CameraActivationStatus under ActivateStatus
	 * SUCCESS. Callers pass only non-OK statuses; ERROR and unknown values give a bare ERROR.
	 */
	private ActivateCameraResponse toActivateCameraResponse(AccessVerificationStatus status) {
		switch (status) {
		case ERROR:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		case NO_ACCESS:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, 
					CameraActivationStatus.NOACCESS);
		case NO_ANSWER:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, 
					CameraActivationStatus.NOANSWER);
		case NOT_SUPPORTED:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, 
					CameraActivationStatus.NOTSUPPORTED);
		case OK:
			return new ActivateCameraResponse(ActivateStatus.ERROR); // should never get here
		default:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		}
	}

	/**
	 * OK and MANUAL count as successful activations; ERROR, FAILED and any other status give a
	 * bare ERROR.
	 */
	private ActivateCameraResponse toActivateCameraResponse(ConfigurationDeviceResponse response) {
		switch (response.status) {
		case ERROR:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		case FAILED:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		case MANUAL:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, 
					CameraActivationStatus.MANUAL);
		case OK:
			return new ActivateCameraResponse(ActivateStatus.SUCCESS, 
					CameraActivationStatus.OK);
		default:
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		}
	}

	

	/**
	 * Only gateway device type 16 continues; any other type logs a warning and returns null. The
	 * description is then found through the driver class for the gateway's MAC prefix, and the
	 * result is null when no class matches.
	 */
	private DeviceDescEntity retrieveDeviceDesc(GatewayDevice gatewayDevice) {
		if (gatewayDevice.getDeviceType().intValue() != 16) {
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
	 * Saves a new, non-deleted gateway client owned by the current user. The MAC serves as serial
	 * number, MAC and default name, and version is 'major.minor', e.g. 2 and 5 give '2.5'.
	 */
	private GatewayClientEntity createGatewayClient(GatewayDevice gatewayDevice) {
		GatewayClientEntity gatewayClient = new GatewayClientEntity();
		gatewayClient.setSerialNumber(gatewayDevice.getMac());
		gatewayClient.setMac(gatewayDevice.getMac());
		gatewayClient.setName(gatewayDevice.getMac());
		gatewayClient.setDeleted(false);
		gatewayClient.setUser(authUtils.getCurrentUser());
		gatewayClient.setActivationDate(new Date());
		gatewayClient.setDeviceType(gatewayDevice.getDeviceType());
		gatewayClient.setVersion(gatewayDevice.getVersionMajor() + "." + gatewayDevice.getVersionMinor());
		gatewayClient.setBuildNo(gatewayDevice.getBuildNo());
		gatewayClientDAO.saveGatewayClientWithTransaction(gatewayClient);
		return gatewayClient;
	}

	/**
	 * Builds an unsaved DTO with the same identity fields as createGatewayClient but with no
	 * owner, activation date or version; createLanDevice attaches it to a LanDevice.
	 */
	private GatewayClient createGatewayClientDTO(GatewayDevice gatewayDevice) {
		GatewayClient gatewayClient = new GatewayClient();
		gatewayClient.setSerialNumber(gatewayDevice.getMac());
		gatewayClient.setMac(gatewayDevice.getMac());
		gatewayClient.setName(gatewayDevice.getMac());
		gatewayClient.setDeleted(false);
		gatewayClient.setDeviceType(gatewayDevice.getDeviceType());
		return gatewayClient;
	}
	

	/**
	 * The driver builds the device, and a null result is passed back unchanged. If an earlier LAN
	 * device record exists for this MAC, its username and password are copied onto the new device.
	 */
	private LanDevice createLanDevice(GatewayDevice gatewayDevice, GenericLanDevice driver, String lanDeviceMac) {
		LanDevice device = driver.getLanDevice(gatewayDevice, lanDeviceMac);
		if (device == null) {
			return null;
		}
		LanDeviceEntity latestDevice = retrieveLatestLanDevice(lanDeviceMac);
		if (latestDevice != null) {
			log.debug("found previous LD, borrowing credentials");
			device.setUser(latestDevice.getUsername());
			device.setPass(latestDevice.getPass());
		}
		device.setGatewayClient(createGatewayClientDTO(gatewayDevice));
		return device;
	}

	/**
	 * Compares the boxed ids with equals, because == on Integer compares references and fails for
	 * ids outside the small cached range.
	 */
	private boolean belongsToCurrentUser(GatewayClientEntity gatewayClient) {
		return gatewayClient.getUser().getId().equals(authUtils.getCurrentUserId());
	}
	
	private boolean belongsToCurrentUser(LanDeviceEntity device) {
		return device.getUser().getId().equals(authUtils.getCurrentUserId());
	}

	/**
	 * Returns the first device, in list order, whose owner id equals the user's id, or null when
	 * nothing matches or the list is empty.
	 */
	private LanDeviceEntity getDeviceBelongsToUser(List<LanDeviceEntity> devices, UserEntity user) {
		for (LanDeviceEntity device : devices) {
			if (device.getUser().getId().equals(user.getId())) {
				return device;
			}
		}
		return null;
	}
}
