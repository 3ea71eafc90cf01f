package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.VideoQualityLevel;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

	private DeviceDriverFactory deviceDriverFactory;

	private LanDeviceDAO lanDeviceDAO;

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

	private ParameterService parameterService;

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

	@Override
	@Transactional(readOnly = true)
	public LanDevice getLanDevice(Integer lanDeviceId, String remoteIPAddress) throws InvalidSessionException {
		log.trace("start getLanDevice(lanDeviceId=" + lanDeviceId + ")");

		authUtils.ensureLoggedIn();

		LanDeviceEntity device = getLanDeviceByIdWithAccessVerification(lanDeviceId);

		LanDevice ld = device.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, videoStreamService,
				productManagementService, authUtils.getCurrentUserId());

		detectAndSetLocalIpAddress(remoteIPAddress, ld);

		return ld;
	}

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

    private boolean hasActiveEvent(LanDeviceEntity device) {
        EventEntity event = eventDAO.getActiveEvent(device.getLanDeviceId());
        return event != null;
    }

    private boolean isIlluminationEnabled(LanDeviceEntity device) {
        return ("ON".equals(device.getParamValue("illumination")));
    }

    private boolean isFirmwareUpgrade(LanDeviceEntity device) {
        return LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE == device.getConfigurationStatus();
    }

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

	@Override
    @Transactional
	public void updateLanDeviceAfterConnect(GatewayDevice device) {
		
		updateIpAddresses(device);
		updateLanDevicesVersion(device);
		
		if (parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_AUTO_CORRECT_CONFIG)) {
		    verifyLanDevicesConfiguration(device);
		}
	}

	@Override
	public UpgradeFirmwareStatus upgradeFirmware(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start upgradeFirmware(lanDeviceId=" + lanDeviceId + ")");

		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		if (lanDeviceId == null) {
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

	private void logFirmwareUpgrade(LanDeviceEntity device, UpgradeFirmwareStatus status, String description) {
		String mac = device == null ? "" : device.getMac();
		String ip = device == null ? "" : device.getIpAddress();
		
		eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, mac, ip, status.name(), description);
	}

	@Override
	public CheckDeviceTrialProductResponse checkDeviceTrialProduct(String activationCode) throws InvalidSessionException {
		log.trace("checkDeviceProduct(activationCode=" + activationCode + ")");

		authUtils.ensureLoggedIn();

		// There is no activation code?
		String macAddress = activationCodeHandler.getMacAddress(authUtils.getCurrentUser(), activationCode);
		if (macAddress == null) {
			return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.FAILED_CODEINCORRECT);
		}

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
			
			Date trialDateValidTo = adjustDate(device.getTrialProductDate(), trialPeriod);
			response.setTrialDateValidTo(trialDateValidTo);
			response.setTrialPassed(isTrialPassed(device));

			return response;
		}

		return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, automaticTrial);
	}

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
}
