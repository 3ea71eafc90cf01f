/*
 * Maintains existing LAN devices for logged-in users, administrators and background notification
 * runs. It covers WLAN scans, parameter updates, address lookups, validity-date calculation,
 * expiry emails, and configuration and firmware checks for every device behind a gateway MAC.
 * Validity periods are strings such as '30d' or '12M': constructTrialValidTo and
 * getDeviceValidityPeriod check them with the same pattern, and adjustDate, built on
 * extractPeriodUnit and extractPeriodValue, adds them to a date. The gateway-wide methods fetch
 * every gateway client record with the MAC, then each LAN device on it, and hand each device to a
 * per-device helper that works through the driver from DeviceDriverFactory.
 */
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
	
	/**
	 * When false, updateLanDevicesVersion returns at once without touching any device.
	 */
	private boolean updateVersionOnConnect;
	
	private ParameterService parameterService;

	/**
	 * The units a validity period may end with: d or D for days, m or M for months.
	 */
	private enum PeriodUnit {
		DAY,
		MONTH;
	}

	/**
	 * Requires a login and looks the device up by id together with the current user id, so a
	 * device owned by another user gives FAILED_DEVICENOTFOUND, just like a missing one.
	 */
	@Override
	@Transactional(readOnly = true)
	public WlanAccessPoints getWlanAccessPoints(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start getWlanAccessPoints(lanDeviceId=" + lanDeviceId + ")");

		// check if user is logged in
		authUtils.ensureLoggedIn();

		// look for user device with provided lan device id 
		LanDeviceEntity foundDevice = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
		if(foundDevice == null) {
			return new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.FAILED_DEVICENOTFOUND);
		}
		
		// look for lan device driver
		GenericLanDevice driver = deviceDriverFactory.getDriver(foundDevice);
		if(driver == null) {
			return new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.FAILED_DRIVERNOTFOUND);
		}
		
		// get list of available WLAN access points 
		List<WlanAccessPoint> wlanAccessPoints = driver.getWirelessNetworks(foundDevice);
		// Sorts the driver's list in place, stronger signal first and equal signals by SSID
		// ascending. Example: (a,80), (x,50), (b,80) becomes a 80, b 80, x 50.
		Collections.sort(wlanAccessPoints, new Comparator<WlanAccessPoint>() {
			@Override
			public int compare(WlanAccessPoint accessPoint1, WlanAccessPoint accessPoint2) {
				int signalStrengthComparison = accessPoint1.getSignalStrength().compareTo(accessPoint2.getSignalStrength());
				return (signalStrengthComparison == 0) ? accessPoint1.getSsid().compareTo(accessPoint2.getSsid()) : -signalStrengthComparison;
			}
		});			
		return new WlanAccessPoints(WlanAccessPoints.GetWlanAccessPointsStatus.SUCCESS, wlanAccessPoints);
	}

	/**
	 * Checks three things in order: a device with this id owned by userId, its driver, and an
	 * existing parameter of that name; a parameter is never created here. Settings the driver
	 * lists as supported go to the device, and the driver's status is returned unchanged. All
	 * other settings are stored through the four-argument updateLanDeviceParam, whose boolean
	 * becomes SUCCESS or ERROR.
	 */
	@Override
	@Transactional
	public UpdateSettingStatus updateLanDeviceParam(Integer lanDeviceId, Integer userId, String paramName, String paramValue) {
		log.debug("start updateLanDeviceParam(lanDeviceId=" + lanDeviceId + ", paramName=" + paramName + ", paramValue=" + paramValue + ")");
		
		// find lan device
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, userId);
		if(device == null) {
			log.warn("Not found lan device for lanDeviceId=" + lanDeviceId + ".");
			return UpdateSettingStatus.FAILED_DEVICENOTFOUND;
		}
		
		// find lan device driver
		GenericLanDevice driver = deviceDriverFactory.getDriver(device);
		if(driver == null) {
			log.warn("Not found driver for lan device " + device + ".");
			return UpdateSettingStatus.FAILED_DRIVERNOTFOUND;			
		}
		
		// check if param exists
		LanDeviceParamEntity currentParam = device.getParam(paramName);
		if(currentParam == null) {
			log.warn("Not found param for paramName=" + paramName + " for device with lanDeviceId=" + lanDeviceId + ".");
			return UpdateSettingStatus.FAILED_PARAMNOTFOUND;
		}
		
		if (driver.getSupportedSettings().contains(paramName)) {
			// if param supported by device then try set it there
			return driver.updateSingleSetting(device, paramName, paramValue);
			
		} else {
			// if others then save its value to db
			return (updateLanDeviceParam(lanDeviceId, paramName, paramValue, paramValue)) ? UpdateSettingStatus.SUCCESS : UpdateSettingStatus.ERROR;
		}
	}
	
	/**
	 * Access is checked by getLanDeviceByIdWithAccessVerification. The device owner's id, not the
	 * caller's, is then passed on, because the inner method looks the device up by id and user id
	 * together.
	 */
	@Override
	@Transactional
	public UpdateSettingStatus updateLanDeviceParamWithAuth(Integer lanDeviceId, String paramName, String paramValue) throws InvalidSessionException {
		log.trace("start updateLanDeviceParamWithAuth(lanDeviceId=" + lanDeviceId + ", paramName=" + paramName + ", paramValue=" + paramValue + ")");

		// check if user is logged in
		authUtils.ensureLoggedIn();

		// look for device with provided lan device id
		LanDeviceEntity lanDevice = getLanDeviceByIdWithAccessVerification(lanDeviceId);
		if(lanDevice == null) {
			log.warn("Not found lan device for lanDeviceId=" + lanDeviceId + " and accessed by userId=" + authUtils.getCurrentUserId() + ".");
			return UpdateSettingStatus.FAILED_DEVICENOTFOUND;
		}

		// update param 
		UpdateSettingStatus status = updateLanDeviceParam(lanDeviceId, lanDevice.getUser().getId(), paramName, paramValue);

		log.trace("exit updateLanDeviceParamWithAuth(lanDeviceId=" + lanDeviceId + ", paramName=" + paramName + ", paramValue=" + paramValue + ") status = " + status);
		return status;
	}
	
	/**
	 * Looks the device up by id alone, with no user check, and returns null for an unknown id.
	 */
	@Override
	public String getLanDeviceMACById(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start getLanDeviceMACById(lanDeviceId=" + lanDeviceId + ")");

		// find lan device
		LanDeviceEntity foundDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		
		if(foundDevice == null) {
			return null;
		}
		
		return foundDevice.getMac();
	}
	
	/**
	 * Joins address and port with a colon, e.g. address A and port 8080 give 'A:8080'. Looks up by
	 * id alone and returns null for an unknown id.
	 */
	@Override
	public String getLanDeviceIpAndPortById(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start getLanDeviceIpAndPortById(lanDeviceId=" + lanDeviceId + ")");

		// find lan device
		LanDeviceEntity foundDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		
		if(foundDevice == null) {
			return null;
		}
		
		return foundDevice.getIpAddress() + ":" + foundDevice.getPort();
	}	


	/**
	 * Reads the product's LANDEVICE_VALIDITY feature, which must be digits followed by exactly one
	 * of d, D, m or M, e.g. '30d' or '12M'. A missing or malformed value gives null; otherwise the
	 * period is added to the current system date.
	 */
	private Date constructTrialValidTo(Integer productId) throws InvalidSessionException {
		String period = productManagementService.getFeatureValue(productId, DeviceFeatureCode.LANDEVICE_VALIDITY);
		if(period == null) {
			log.warn("Unexpected LANDEVICE_VALIDITY feature value: null");
			return null;
			
		} else if (!period.matches("^[0-9]+[dDmM]{1}$")) {
			log.warn("Unexpected LANDEVICE_VALIDITY feature value: '" + period + "'.");
			return null;
		}
		return adjustDate(systemSupport.getCurrentDate(), period);
	}
	
	/**
	 * Starts from the device's validTo, moved up to today if it has already passed, so lapsed time
	 * does not count toward the new end. If the device never had a trial (no trial product date),
	 * the owner's trial period is added first, then the premium period. A missing product or
	 * period at either step gives null. Example: a past validTo, trial '14d' and premium '1m' give
	 * today plus 14 days plus one month.
	 */
	private Date constructPremiumValidTo(LanDeviceEntity device) {
		log.trace("start constructPremiumValidTo(device" + (device == null ? "=null)" : " with lanDeviceId=" + device.getLanDeviceId() + ")"));
		
		if(device == null) {
			log.debug("Can not construct premium valid to date for null device.");
			return null;
		}
		
		
		Date validTo = device.getValidTo();
		Date today = systemSupport.getCurrentDate();
		
		if (validTo.before(today)) {
			validTo = today;
			log.debug("ValidTo date was null. Now is " + validTo);
		}
		
		// apply trial period
		if (device.getTrialProductDate() == null) {
			String trialPeriod = getDeviceValidityPeriod(device, DeviceProduct.DeviceProductType.TRIAL);
			log.debug("Trial period: " + trialPeriod);
			if (trialPeriod == null) {
				return null;
			}
			validTo = adjustDate(validTo, trialPeriod);
			log.debug("ValidTo after apply trial period: " + validTo);
		}
		
		// apply premium period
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
	 * Finds the owner's product of the given type and returns its LANDEVICE_VALIDITY value after
	 * the same format check as constructTrialValidTo. Returns null when the product or value is
	 * missing or malformed.
	 */
	private String getDeviceValidityPeriod(LanDeviceEntity device, DeviceProduct.DeviceProductType productType) {
		log.trace("start getDeviceValidityPeriod(device=" + device + ", productType=" + productType + ")");
		
		// get product of provided type
		ProductEntity product = productManagementService.getProduct(device.getUser().getId(), productType);
		if(product == null) {
			log.warn("Not found product for device with lanDeviceId=" + device.getLanDeviceId() + " and for productType=" + productType + ".");
			return null;
		}
		
		// get validity period
		String period = productManagementService.getFeatureValue(product.getProductId(), DeviceFeatureCode.LANDEVICE_VALIDITY);

		if(period == null) {
			log.warn("Unexpected LANDEVICE_VALIDITY feature value for device with lanDeviceId=" + device.getLanDeviceId() + " and productType=" 
				+ productType + ": null.");
			return null;
			
		} else if (!period.matches("^[0-9]+[dDmM]{1}$")) {
			log.warn("Unexpected LANDEVICE_VALIDITY feature value for device with lanDeviceId=" + device.getLanDeviceId() + " and productType=" 
				+ productType + ": " + period + ".");
			return null;
		}
		
		return period;
	}
	
	/**
	 * Splits the period into a unit (last character) and a number (the rest) and adds it to the
	 * date through a calendar, keeping the time of day and leaving the passed Date unchanged. For
	 * example, '30d' adds 30 days and rolls into later months as needed, while '1m' adds one month
	 * with the day clamped to that month's length. An unknown unit or a non-numeric number gives
	 * null.
	 */
	private Date adjustDate(Date date, String period) {
		log.trace("start adjustDate(date=" + date + ", perdiod=" + period + ")");

		// extract period unit
		PeriodUnit periodUnit = extractPeriodUnit(period);
		if(periodUnit == null) {
			log.warn("Unexpected period unit in period '" + period + "'. Allowed period units: d, D, m, M.");
			return null;
		}
		
		// extract period value
		Integer periodValue = extractPeriodValue(period);
		if (periodValue == null) {
			log.warn("Unexpected period value in period '" + period + "'.");
			return null;
		}

		// adjust original date (ex: current date) to calculated range
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		if(periodUnit == PeriodUnit.DAY) {
			cal.add(GregorianCalendar.DAY_OF_MONTH, periodValue);
			return cal.getTime();
			
		} else if (periodUnit == PeriodUnit.MONTH) {
			cal.add(GregorianCalendar.MONTH, periodValue);
			return cal.getTime();
		}
		return null;
	}
	
	/**
	 * Reads the last character, ignoring case: '12M' gives MONTH, '7d' gives DAY, and any other
	 * character gives null.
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
	 * Everything before the last character must be digits: '30d' gives 30 and 'x5d' gives null.
	 * Digits beyond int range make parseInt throw NumberFormatException.
	 */
	private Integer extractPeriodValue(String period) {
		String periodValue = period.substring(0, period.length() - 1);
		if(!periodValue.matches("[0-9]+")) { 
			return null;
		}
		return Integer.parseInt(periodValue);
	}
	
	/**
	 * Uses the LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS parameter, written in the period format such
	 * as '7d', to compute a date ahead of today. It then emails the owner of each device that
	 * findLanDevicesByValidTo returns for that date. A device's own non-empty product template
	 * code takes precedence over the default expiry-approach email, and the date is formatted
	 * yyyy-MM-dd.
	 */
	@Override
	@Transactional(readOnly = true)
	public void notifyDeviceValidityExpiryApproach() {
		log.trace("start notifyDeviceValidityExpiryApproach()");

		// date which will be considered as date when devices are approaching expiry date
		String notifyDeviceValidityDays = parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS);
		Date validTo = adjustDate(systemSupport.getCurrentDate(), notifyDeviceValidityDays);
		
		// find all devices which will be expiry at validTo date
		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByValidTo(validTo);
		if(devices == null || devices.isEmpty()) {
			return;
		}
		
		// notify their owners that they are approaching expiry date
		for (LanDeviceEntity device : devices) {
			
			// prepare email pattern values
			Map<String, String> placeholders = new HashMap<String, String>();
			placeholders.put("%CAMERANAME%", device.getName());
			placeholders.put("%EXPIRYDATE%", Utils.formatDate(validTo, "yyyy-MM-dd"));
			
			String emailCode = device.getProductFeatureValue(DeviceFeatureCode.VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE);
			if (emailCode != null && !emailCode.isEmpty()) {
				emailNotificationService.sendEmail(device.getUser().toDTO(), emailCode, placeholders, null);
			} else {
				emailNotificationService.sendEmail(device.getUser().toDTO(), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRY_APPROACH, placeholders, null);
			}
		}
	}
	
	/**
	 * Follows the same flow as notifyDeviceValidityExpiryApproach, but uses today as the lookup
	 * date and always sends the fixed expired-email template, without a per-product template.
	 */
	@Transactional(readOnly = true)
	public void notifyDeviceValidityExpired() {
		log.trace("start notifyDeviceValidityExpired()");

		// current date is attached to device's validTo date
		Date currentDate = systemSupport.getCurrentDate();
		
		// find all devices which validTo is equals to the current date
		List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByValidTo(currentDate);
		if(devices == null || devices.isEmpty()) {
			return;
		}
		
		// notify their owners that they have been expired
		for(LanDeviceEntity device : devices) {

			// prepare email pattern values
			Map<String, String> placeholders = new HashMap<String, String>();
			placeholders.put("%CAMERANAME%", device.getName());
			placeholders.put("%EXPIRYDATE%", Utils.formatDate(currentDate, "yyyy-MM-dd"));
			
			emailNotificationService.sendEmail(device.getUser().toDTO(), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null);
		}
	}
	
	/**
	 * When the MAC_BASED_ACTIVATION user feature is 'ON' (trimmed, any case), activation is
	 * allowed only if the gateway's public IP equals the client's IP. A missing or different value
	 * allows activation.
	 */
	private boolean isAllowedLanDeviceActivation(GatewayDevice gatewayDevice) throws InvalidSessionException {
		String macBasedActivation = productManagementService.getUserFeatureValue(UserFeatureCode.MAC_BASED_ACTIVATION);
		log.debug("macBasedActivation: " + macBasedActivation);
		if(macBasedActivation != null && macBasedActivation.trim().equalsIgnoreCase("ON")) {
			return gatewayDevice.getPublicIpAddress().equals(authUtils.getClientIpAddress()); 
			
		} else {
			return true;
		}
	}

	/**
	 * Helper method which checks configuration of all lan devices for provided gateway (with its physical mac address)
	 * 
	 * @param gatewayClientMacAddress physical mac address of a gateway
	 */
	void verifyLanDevicesConfiguration(String gatewayClientMacAddress) {
		log.trace("start verifyLanDevicesConfiguration(gatewayClientMacAddress=" + gatewayClientMacAddress + ")");

		// Several gateway client records can share one MAC, so each is processed in turn.
		List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(gatewayClientMacAddress);
		if(clients == null || clients.isEmpty()) {
			log.debug("Not found gateway client with mac=" + gatewayClientMacAddress + ".");
			return;
		}
		
		for(GatewayClientEntity client : clients) {
			List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByGatewacClientId(client.getGatewayClientId(), false);
			// A null device list ends the whole method, so gateway clients later in the list are
			// not checked.
			if(devices == null) {
				log.warn("Failed to get lan devices for gateway client with gatewayClientId=" + client.getGatewayClientId() + ".");
				return;
			}
			
			for(LanDeviceEntity device : devices) {
				verifyLanDeviceConfiguration(device);
			}
		}
	}
	
	/**
	 * Helper method which checks configuration of provided lan device and reconfigures it if necessary
	 * 
	 * @param device lan device to be checked
	 */
	private void verifyLanDeviceConfiguration(LanDeviceEntity device) {
		// Only CORRECT and INCORRECT come from a completed check. Any other status is logged and
		// the device is skipped, with FAILED_NOANSWER at debug level and the rest at info. CORRECT
		// needs nothing more, and INCORRECT leads to reconfigureLanDevice.
		log.trace("start verifyLanDeviceConfiguration(device=" + device + ")");
		
		CheckConfigurationStatus configurationStatus = checkLanDeviceConfiguration(device.getLanDeviceId());
		if(configurationStatus != CheckConfigurationStatus.CORRECT && configurationStatus != CheckConfigurationStatus.INCORRECT) {
			String logMsg = "Failed to check configuration for device with lanDeviceId=" + device.getLanDeviceId() + ": " + configurationStatus + ".";
			if(configurationStatus == CheckConfigurationStatus.FAILED_NOANSWER) {
				// if failed status says device visible but has not responded
				// to configuration inquiry then log it as DEBUG
				log.debug(logMsg);
				
			} else {
				// otherwise log it as INFO
				log.info(logMsg);
			}
			return;
		}

		if(configurationStatus == CheckConfigurationStatus.CORRECT) {
			log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has correct configuration.");
			return;
		}
		
		// if configuration is not correct (so it is INCORRECT)
		// then reconfigure device
		log.info("Device with lanDeviceId=" + device.getLanDeviceId() + " requires to be reconfigured.");
		ReconfigurationDeviceStatus reconfigureStatus = reconfigureLanDevice(device.getLanDeviceId());
		if(reconfigureStatus != ReconfigurationDeviceStatus.SUCCESS) {
			log.warn("Failed to reconfigure device with lanDeviceId=" + device.getLanDeviceId() + ": " + reconfigureStatus + ".");
			return;
		}
		
		log.info("Device with lanDeviceId=" + device.getLanDeviceId() + " has been reconfigured successfully.");
	}
	
	/**
	 * When updateVersionOnConnect is on, refreshes the stored firmware version of every LAN device
	 * behind every gateway client record with this MAC. As in verifyLanDevicesConfiguration, a
	 * null device list stops processing of the remaining clients.
	 */
	@Transactional
	public void updateLanDevicesVersion(String gatewayClientMacAddress) {

		if (!this.updateVersionOnConnect) {
			log.debug("updateLanDevicesVersion(gatewayClientMacAddress=" + gatewayClientMacAddress + ") - disabled");
			return;
		}
		
		log.debug("start updateLanDevicesVersion(gatewayClientMacAddress=" + gatewayClientMacAddress + ")");

		List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(gatewayClientMacAddress);
		if(clients == null || clients.isEmpty()) {
			log.debug("Not found gateway client with mac=" + gatewayClientMacAddress + ".");
			return;
		}
		
		for(GatewayClientEntity client : clients) {
			List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByGatewacClientId(client.getGatewayClientId(), false);
			if(devices == null) {
				log.warn("Failed to get lan devices for gateway client with gatewayClientId=" + client.getGatewayClientId() + ".");
				return;
			}
			
			for(LanDeviceEntity device : devices) {
				updateLanDeviceVersion(device);
			}
		}
	}
	
	/**
	 * Skips the device when it has no driver, or when isGatewayClientConnected reports its gateway
	 * client, checked by serial number, as not connected. A null version from the driver is logged
	 * and nothing is saved. A null result from the DAO update is treated as a failed update.
	 */
	private void updateLanDeviceVersion(LanDeviceEntity device) {
		GenericLanDevice driver = deviceDriverFactory.getDriver(device);
		if(driver == null) {
			log.warn("Failed to get driver for device with lanDeviceId=" + device.getLanDeviceId() + ".");
			return;
		}
		
		if(!gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getSerialNumber())) {
			return;
		}

		String version = driver.getVersion(device);
		if(version == null) {
			log.info("Failed to get firmware version for device with lanDeviceId=" + device.getLanDeviceId() + ".");
			return;
		}
		
		device.setVersion(version);
		if(lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
			log.info("Failed to update firmware version for device with lanDeviceId=" + device.getLanDeviceId() + ".");
			return;
		}
		
		log.info("Firmware version for device with lanDeviceId=" + device.getLanDeviceId() + " has been update successfuly.");
	}

	/**
	 * Requires the ADMIN role but no ownership, so an administrator can check any device by its
	 * id.
	 */
	@Override
	public CheckConfigurationStatus checkLanDeviceConfigurationAsAdmin(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start checkLanDeviceConfigurationAsAdmin(lanDeviceId=" + lanDeviceId + ")");

		// check if user has ADMIN role assigned
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		return checkLanDeviceConfiguration(lanDeviceId);
	}
}
