package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.VideoQualityLevel;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.UserService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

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

	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

	private LanDeviceDAO lanDeviceDAO;
	private GatewayClientDAO gatewayClientDAO;
	private PasswordGenerator passwordGenerator;
	private AuthenticationUtils authUtils;
	private GatewayDeviceConnectionService gatewayDeviceConnection;
	private EventlogService eventlogService;
	private GatewayClientService gatewayClientService;
	private ProductManagementService productManagementService;
	private SystemSupport systemSupport;
	private ParameterService parameterService;
	private Connector connector;
	private DeviceNameGenerator deviceNameGenerator;
	private UserService userService;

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

	private boolean isOwner(LanDeviceEntity device) {
		return device.getUser().getId().equals(authUtils.getCurrentUserId());
	}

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
				if (lanDevice.getMac().equalsIgnoreCase(webInterfaceLanDevice.getMac())
						&& webInterfaceLanDevice.getDeviceDesc().getClassDevice().equals("webinterface")) {
					removeLanDevice(webInterfaceLanDevice);
					break;
				}
			}
		}

		if (gatewayClient.getDeviceType().equals(16)) {
			removeGatewayClientIfNeeded(gatewayClient);
		}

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

	private ConfigurationDeviceResponse configureLanDevice(LanDevice dev, GatewayClientEntity gatewayClient, GenericLanDevice driver,
			boolean trial, UserEntity user) {
		log.trace("start configureLanDevice(device=" + dev + ", gatewayClient=" + gatewayClient + ", trial=" + trial + ", user=" + user + ")");

		Date currentDate = systemSupport.getCurrentDate();

		LanDeviceEntity foundDevice = lanDeviceDAO.findLatestLanDeviceByMac(dev.getMac());
		log.debug("Found latest device with mac=" + dev.getMac() + ": " + foundDevice);
		LanDeviceEntity device = new LanDeviceEntity(dev, false, false, false);

		boolean trialUsed = foundDevice != null ? foundDevice.getTrialProductDate() != null : false;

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
		dev.setDeleted(false);

		String currentAdminPassword = null;
		device.setParam("viewer_user", device.getMac().replace(":", ""));
		device.setParam("viewer_pass", this.passwordGenerator.generate(10));
		device.setParam("alarm_user", generateAlarmUserName(user));
		device.setParam("alarm_pass", this.passwordGenerator.generate(10));

		boolean productChanged = false;
		if (foundDevice == null) {
			// new creation
			productChanged = true;
			device.setUsername(dev.getUser());
			currentAdminPassword = dev.getPass();
			device.setProductDate(currentDate);

			ProductEntity product = null;
			if (trial) {
				device.setTrialProductDate(currentDate);
				product = this.productManagementService.getProduct(user.getId(), DeviceProduct.DeviceProductType.TRIAL);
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
				device.setParam("video_quality", videoQuality.name(), videoQuality.name());
				// always in the past
				// valid_to = product_date - 1 day
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(device.getProductDate());
				cal.add(Calendar.DATE, -1);
				Date newValidTo = cal.getTime();

				device.setValidTo(newValidTo);
			}

			device.setProduct(product);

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
			device.setUsername(foundDevice.getUsername());
			device.setPass(foundDevice.getPass());

			if (trial && foundDevice.getTrialProductDate() == null) {
				productChanged = true;
				ProductEntity trialProduct = this.productManagementService.getProduct(user.getId(), DeviceProduct.DeviceProductType.TRIAL);
				device.setProduct(trialProduct);
				device.setProductDate(currentDate);
				device.setTrialProductDate(currentDate);
				device.setValidTo(constructTrialValidTo(trialProduct.getProductId()));
			} else {
				productChanged = !isReconfiguration(dev.getReconfiguration());
				device.setValidTo(foundDevice.getValidTo());
				ProductEntity basicProduct = this.productManagementService.getProduct(user.getId(), DeviceProduct.DeviceProductType.BASIC);

				// add -1 days to current date
				Date exceededValidTo = Utils.adjustDate(systemSupport.getCurrentDate(), Calendar.DATE, -1, true);

				boolean invalid = !foundDevice.getValidTo().after(exceededValidTo)
						&& !foundDevice.getProduct().getProductId().equals(basicProduct.getProductId());
				device.setProduct(invalid ? basicProduct : foundDevice.getProduct());
				device.setProductDate(invalid ? systemSupport.getCurrentDate() : foundDevice.getProductDate());
				device.setTrialProductDate(foundDevice.getTrialProductDate());
			}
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
			device.setDeleted(0);
			device.setDeletedDate(null);
			device.setModifiedDate(null);
			device.setIpAddress(dev.getIpAddress());
			device.setAddedDate(null);
		}
		device.setReconfiguration(dev.getReconfiguration());

		device.setGatewayClient(gatewayClient);

		if (driver == null) {
			log.warn("No driver found for device " + dev + ". Return FAILED status!");
			eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
					GenericLanDevice.ConfigurationStatus.FAILED.name(), "Not found driver.");
			return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.FAILED, device);
		}

		GenericLanDevice.ConfigurationStatus configurationStatus = driver.init(device, currentAdminPassword);
		log.debug("Camera with mac address " + device.getMac() + " and IP address " + device.getIpAddress() + " configuration status: "
				+ configurationStatus);

		if (configurationStatus == GenericLanDevice.ConfigurationStatus.MANUAL && (foundDevice == null || !trialUsed && trial)) {
			resetProductToBasic(user, device);
		}

		if (configurationStatus == GenericLanDevice.ConfigurationStatus.OK) {
			log.debug("Camera with mac address " + device.getMac() + " and IP address " + device.getIpAddress()
					+ " has been configured succesfully. Preparig to save data in database.");
			gatewayClient.setDeleted(0);
			gatewayClient.setUser(user);
			device.setAddedDate(new Date());
			device.setDeleted(0);
			device.setUser(user);
			device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
			if (isIntegratedDevice(gatewayClient) && !isReconfiguration(dev.getReconfiguration())) {
				gatewayClient.setConnectedDate(getGatewayDeviceConnectedDate(gatewayClient.getMac()));
			}
			if (!isReconfiguration(dev.getReconfiguration())) {
				device.setName(generateName(user, device));
			}
			updateDateLastCheckIpAddress(device);

			LanDeviceEntity savedDevice = null;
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
				savedDevice = lanDeviceDAO.saveLanDeviceWithTransaction(device);
			}

			if (productChanged) {
				this.productManagementService.logDeviceproduct(savedDevice.getLanDeviceId(), savedDevice.getProduct().getProductId());
			}
			if (isSavedDevice(savedDevice)) {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
						GenericLanDevice.ConfigurationStatus.OK.name(), null);
				String commServerUrl = this.connector.getVeryfiedServerUrl(device.getGatewayClient().getMac());
				if (commServerUrl == null) {
					log.warn("Got null commServerUrl for just registered device " + device.getGatewayClient().getMac() + ".");
				}
				connector.setRegistered(device.getGatewayClient().getMac(), true);

				GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(device.getGatewayClient().getMac());
				// Set up UPNP port forwarding if necessary.
				if (!gatewayDevice.isUpnpPortForwardingLocal() && gatewayClient.getUpnpPort() == 0) {
					gatewayClientService.setUpUpnpForwarding(device.getMac(), device.getGatewayClient().getUpnpPort(), commServerUrl);
				}

				// Update status and set up local ip domain.
				gatewayClientService.updateGatewayClientStatus(device.getGatewayClient().getMac(), gatewayDevice, true, commServerUrl);
				gatewayClientService.setUpLocalIpDomain(device.getMac(), gatewayDevice.getLocalIpAddress());
				// Assign index used to build a unique full name for the device.
				if (!isReconfiguration(dev.getReconfiguration())) {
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
			eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(), configurationStatus.name(), null);
			return new ConfigurationDeviceResponse(configurationStatus, device);
		}
	}

	private String generateName(UserEntity user, LanDeviceEntity device) {
		return this.deviceNameGenerator.generate(user.getId(), device.getDeviceDesc().getClassDevice(), device.getGatewayClient().getMac());
	}

	private boolean isDisabledRootPassGeneration() {
		return this.parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION);
	}

	private boolean isAutoUniqueFullNameEnabled() {
		return this.parameterService.getBoolParameterValue(ParameterService.ParameterCode.AUTO_UNIQUE_FULL_NAME);
	}

	private boolean isIntegratedDevice(GatewayClientEntity gatewayClient) {
		return gatewayClient.getDeviceType().equals(16);
	}

	private VideoQualityLevel getTrialVideoQuality(ProductEntity product) {
		String basicVideoQualityText = product.getProductFeatureValue(DeviceFeatureCode.MAX_VIDEO_QUALITY);
		VideoQualityLevel basicVideoQuality = VideoQualityLevel.parse(basicVideoQualityText);
		return basicVideoQuality.ordinal() > VideoQualityLevel.GOOD.ordinal() ? VideoQualityLevel.GOOD : basicVideoQuality;
	}

	private Date getGatewayDeviceConnectedDate(String macAddress) {
		if (macAddress == null) {
			return null;
		}
		GatewayDevice device = this.gatewayDeviceConnection.findById(macAddress);
		return device == null ? null : device.getConnectedDate();
	}

	private String generateAlarmUserName(UserEntity user) {
		return user.getId() + "_" + this.passwordGenerator.generate(10);
	}

	private boolean isSavedDevice(LanDeviceEntity device) {
		return device != null && device.getLanDeviceId() != null;
	}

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

	private boolean isReconfiguration(Boolean reconfiguration) {
		return reconfiguration != null && reconfiguration.equals(Boolean.TRUE);
	}

	// Updates IP addresses of all not deleted devices whose gateway client is connected.
	@Override
	public void updateIpAddresses() {
		log.trace("start updateIpAddresses()");
		// paginated
		Integer firstResult = 0;
		Integer maxResult = 100;
		List<LanDeviceEntity> devices = null;
		do {
			devices = lanDeviceDAO.findNotDeletedLanDevices(firstResult, maxResult);
			firstResult += devices.size();
			for (LanDeviceEntity device : devices) {
				String gatewayClientMac = device.getGatewayClient().getMac();
				if (gatewayClientService.isGatewayClientConnected(gatewayClientMac) != null) {
					updateIpAddress(device, true);
				}
			}
		} while (devices.size() == maxResult);
	}

	private void updateIpAddress(LanDeviceEntity device, boolean cyclic) {
		updateIpAddress(device, cyclic, false);
	}

}
