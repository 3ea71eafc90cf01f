package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoints;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

	private DeviceDriverFactory deviceDriverFactory;
	private LanDeviceDAO lanDeviceDAO;
	private GatewayClientDAO gatewayClientDAO;

	private AuthenticationUtils authUtils;

	private GatewayClientService gatewayClientService;
	private ProductManagementService productManagementService;
	private SystemSupport systemSupport;
	private EmailNotificationService emailNotificationService;
	private boolean updateVersionOnConnect;
	private ParameterService parameterService;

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
		Collections.sort(wlanAccessPoints, new Comparator<WlanAccessPoint>() {

			@Override
			public int compare(WlanAccessPoint accessPoint1, WlanAccessPoint accessPoint2) {
				int signalStrengthComparison = accessPoint1.getSignalStrength().compareTo(accessPoint2.getSignalStrength()); //sort by signal strength
				return signalStrengthComparison == 0 ? accessPoint1.getSsid().compareTo(accessPoint2.getSsid()) : -signalStrengthComparison;
			}
			
		});
		return new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.SUCCESS, wlanAccessPoints);
	}
	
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

	@Override
	public String getLanDeviceMACById(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start getLanDeviceMACById(lanDeviceId=" + lanDeviceId + ")");
		
		LanDeviceEntity foundDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (foundDevice == null) {
			return null;
		}
		return foundDevice.getMac();
	}

	@Override
	public String getLanDeviceIpAndPortById(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start getLanDeviceIpAndPortById(lanDeviceId=" + lanDeviceId + ")");
		
		LanDeviceEntity foundDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (foundDevice == null) {
			return null;
		}
		return foundDevice.getIpAddress() + ":" + foundDevice.getPort();
	}
	
	private enum PeriodUnit {
		DAY, MONTH
	}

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

	private PeriodUnit extractPeriodUnit(String period) {
		String periodUnit = period.substring(period.length() - 1, period.length());
		if (periodUnit.equalsIgnoreCase("d")) {
			return PeriodUnit.DAY;
		} else if (periodUnit.equalsIgnoreCase("m")) {
			return PeriodUnit.MONTH;
		}
		return null;
	}

	private Integer extractPeriodValue(String period) {
		String periodValue = period.substring(0, period.length() - 1);
        if (!periodValue.matches("[0-9]+")) {
            return null;
        }
        return Integer.parseInt(periodValue);
	}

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
			placeholders.put("%EXPIRYDATE%", Utils.formatDate(validTo, "yyyy-MM-dd"));
			String emailCode = device.getProductFeatureValue(DeviceFeatureCode.VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE);
			if (emailCode != null && !emailCode.isEmpty()) {
				emailNotificationService.sendEmail(device.getUser(), emailCode, placeholders, null);
			} else {
				emailNotificationService.sendEmail(device.getUser(), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRY_APPROACH, placeholders, null);
			}
		}
	}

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
	
	@Override
	public CheckConfigurationStatus checkLanDeviceConfigurationAsAdmin(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start checkLanDeviceConfigurationAsAdmin(lanDeviceId=" + lanDeviceId + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		return checkLanDeviceConfiguration(lanDeviceId);
	}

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
}
