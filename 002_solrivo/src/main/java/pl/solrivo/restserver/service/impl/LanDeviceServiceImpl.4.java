package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.GatewayDevice;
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
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt.DeviceType;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {
	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

	private DeviceDriverFactory deviceDriverFactory;
	private LanDeviceDAO lanDeviceDAO;
	private GatewayClientDAO gatewayClientDAO;
	private DeviceDescDAO deviceDescDAO;
	private EventlogService eventlogService;
	private ActivationCodeHandler activationCodeHandler;
	private ProductManagementService productManagementService;
	private ParameterService parameterService;
	private Connector connector;
	private DomainService domainService;

	private class ConfigurationDeviceResponse {
		private ConfigurationStatus status;
		private LanDeviceEntity device;

		public ConfigurationDeviceResponse(ConfigurationStatus status) {
			this.status = status;
		}

		public ConfigurationDeviceResponse(ConfigurationStatus status, LanDeviceEntity device) {
			this.status = status;
			this.device = device;
		}
	}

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
			if(!validateDeviceType(lanDeviceMacAddress, deviceType) || !validateSupportedServicesLDOnly(gatewayDevice, lanDeviceMacAddress)) {
				return new ActivateCameraResponse(ActivateStatus.ERROR, CameraActivationStatus.NOTSUPPORTED);
			}
			if(gatewayClientEntity == null) {
				log.trace("activate: Cannot add LD to non-existing GC");
				return new ActivateCameraResponse(ActivateStatus.ERROR, CameraActivationStatus.FAILED_NOTCONNECTED);
			}
			return configureIntegratedDevice(createLanDevice(gatewayDevice, driver, lanDeviceMacAddress), gatewayClientEntity, driver, trial, user);
		}
		else {
			if(!validateDeviceType(lanDeviceMacAddress, deviceType) || !validateSupportedServicesIntegratedDevice(gatewayDevice, lanDeviceMacAddress)) {
				return new ActivateCameraResponse(ActivateStatus.ERROR, CameraActivationStatus.NOTSUPPORTED);
			}
			if(gatewayClientEntity == null) {
				log.trace(String.format("activate: Creating GatewayClientEntity for mac=%s, gatewayDevice=%s, user=%s", lanDeviceMacAddress, gatewayDevice, user));
				gatewayClientEntity = createGatewayClient(gatewayDevice, user);
			}
			if(gatewayDevice.isStargate()
					&& parameterService.getBoolParameterValue(ParameterService.ParameterCode.ENABLE_STARGATE_WEB_INTERFACE)) {
				log.trace(String.format("activate: Enabling Stargate Web Interface for mac=%s", lanDeviceMacAddress));
				GenericLanDevice webInterfaceDriver = deviceDriverFactory.getDriver("StargateWebInterface", false);
				ActivateCameraResponse stargateLanDeviceConfigurationResponse = configureIntegratedDevice(createLanDevice(gatewayDevice, webInterfaceDriver, lanDeviceMacAddress), gatewayClientEntity, webInterfaceDriver, trial, user);
				if(stargateLanDeviceConfigurationResponse.status != ActivateStatus.SUCCESS){
					log.debug("activate: failed to configure Stargate's web interface for " + gatewayDevice.getMac());
					removeGatewayClientIfNeeded(gatewayClientEntity);
					return stargateLanDeviceConfigurationResponse;
				}
			}
			return configureIntegratedDevice(createLanDevice(gatewayDevice, driver, lanDeviceMacAddress), gatewayClientEntity, driver, trial, user);
		}
	}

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

	private boolean validateSupportedServicesIntegratedDevice(GatewayDevice gatewayDevice, String lanDeviceMacAddress) {
		String driverClass = getDriverClassName(gatewayDevice.getMac());
		if("NAS".equalsIgnoreCase(driverClass) && !gatewayDevice.isNas()) {
			log.debug("cannot add NAS device - GC doesn't support NAS");
			return false;
		}
		return true;
	}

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

	private boolean isReachedDeviceLimit(UserEntity user) {
		log.trace("start isReachedDeviceLimit()");
		String maxDeviceCount = productManagementService.getUserFeatureValue(user.getId(), UserFeatureCode.MAX_DEVICE_COUNT);
		if (maxDeviceCount==null) {
			return false;
		}
		return Integer.parseInt(maxDeviceCount) <= lanDeviceDAO.countNotDeletedLanDeviceByUserId(user.getId());
	}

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

	private ActivateCameraResponse configureIntegratedDevice(LanDevice device, GatewayClientEntity gatewayClient, GenericLanDevice driver, boolean trial, UserEntity user) {
		log.trace(String.format("activate: start configureIntegratedDevice device=%s, gatewayClient=%s, trial=%s, user=%s", device, gatewayClient, trial, user));
		if (driver==null) {
			log.warn("activate: No driver found for device " + device + ". Return ERROR status!");
			eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), device.getIpAddress(), ConfigurationStatus.FAILED.name(), "Not found driver.");
			removeGatewayClientIfNeeded(gatewayClient);
			return new ActivateCameraResponse(ActivateStatus.ERROR);
		}
		AccessVerificationStatus verificationStatus = driver.verify(device);
		log.trace(String.format("activate: mac=%s configure LD verificationStatus=%s", device.getMac(), verificationStatus));
		if (verificationStatus!=AccessVerificationStatus.OK) {
			//if GW client does not have any LD added, delete GW client (and also its domains)
			removeGatewayClientIfNeeded(gatewayClient);
			return toActivateCameraResponse(verificationStatus);
		}
		ConfigurationDeviceResponse configResp = configureLanDevice(device, gatewayClient, driver, trial, user);
		log.trace(String.format("activate: mac=%s configure LD configureResponse=%s", device.getMac(), configResp.status));
		if (configResp.status!=ConfigurationStatus.OK) {
			removeGatewayClientIfNeeded(gatewayClient);
		}
		return toActivateCameraResponse(configResp);
	}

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

}
