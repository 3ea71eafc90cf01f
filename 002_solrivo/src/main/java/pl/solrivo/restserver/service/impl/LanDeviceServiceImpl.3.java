package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.CameraDiscoveryService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.IdMigrationService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {
	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);
	
	private DeviceDriverFactory deviceDriverFactory;
	
	private LanDeviceDAO lanDeviceDAO;
	
	private GatewayClientDAO gatewayClientDAO;
	
	private AuthenticationUtils authUtils;

	private GatewayDeviceConnectionService gatewayDeviceConnection;
	
	private EventlogService eventlogService;
	
	private GatewayClientService gatewayClientService;

	private ActivationCodeHandler activationCodeHandler;

	private ProductManagementService productManagementService;

	private VideoStreamService videoStreamService;
	
	private ParameterService parameterService;
	
	private IdMigrationService idMigrationService;
	
	private void updateIpAddress(LanDeviceEntity device, boolean cyclic, boolean force) {
		if (!isAllowedUpdateIpAddress(device.getGatewayClient(), device)) {
			return;
		}
		String lastDateText = device.getParamValue("dateLastCheckAddress");
		log.debug("Last date of ip address check: " + lastDateText + " for device with mac address " + device.getMac() + ".");
		if (force || isRequiredIpAddressCheck(lastDateText, getVerifyIpAddressPeriod(cyclic))) {
			device = lanDeviceDAO.findLanDeviceById(device.getLanDeviceId(), true, true);
			updateDateLastCheckIpAddress(device);
			log.debug("Verify ip address is required.");
			GenericLanDevice driver = deviceDriverFactory.getDriver(device);
			String retrievedMac = driver.getMacAddress(device);
			log.debug("Retrieved mac for device with id: '" + device.getLanDeviceId() + "'.");
			if (!areMacsEqual(retrievedMac, device.getMac())) {
				log.debug("ip address has changed.");
				String ipAddress = discoverIpAddress(device, driver);
				log.debug("discovered ip address: " + ipAddress + ".");
				if (ipAddress != null) {
					device.setIpAddress(ipAddress);
					eventlogService.registerEventlog(LDEventType.LANIPCHANGE, device.getMac(), ipAddress, "OK", null);
				} else {
					eventlogService.registerEventlog(LDEventType.LANIPCHANGE, device.getMac(), ipAddress, "ERROR", "IP address lookup failed");
				}
			}
			lanDeviceDAO.updateLanDeviceWithTransaction(device);
		}
	}
	
	private boolean areMacsEqual(String retrievedMac, String deviceMac) {
		if (retrievedMac == null || deviceMac == null) {
			return false;
		}
		return retrievedMac.toUpperCase().replace(":", "").equals(deviceMac.toUpperCase().replace(":", ""));
	}

	private String getVerifyIpAddressPeriod(boolean cyclic) {
		if (cyclic) {
			return parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_CYCLIC_PERIOD);
		}
		return parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_WHEN_GC_CONNECTED_PERIOD);
	}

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

	private String discoverIpAddress(LanDeviceEntity device, GenericLanDevice driver) {
		return driver.getIpAddress(device.getGatewayClient().getMac(), device.getMac());
	}


	private boolean isRequiredIpAddressCheck(String date, String period) {
		log.trace("start isRequiredIpAddressCheck(date=" + date + ", period=" + period + ")");
		if (date == null) {
			return true;
		}
		return isRequiredIpAddressCheck(textToDate(date), period);
	}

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
		if (period == null || period.trim().length() == 0) {
			return date;
		}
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

	public String dateToString(Date date) {
		if (date == null) {
			return null;
		}
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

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

	@Override
	public ActivateCameraResponse activateCamera(String activationCode, LanDeviceServiceExt.DeviceType deviceType, String clientIpAddress) throws InvalidSessionException {
		return activateCamera(activationCode, false, deviceType, clientIpAddress);
	}

	private boolean isRemoteGatewayClientsEnabled() {
		return "ON".equals(parameterService.getParameterValue(ParameterService.ParameterCode.REMOTE_GATEWAY_CLIENTS_ENABLED));
	}

	private boolean isMultiRegistrationEnabled() {
		return parameterService.getBoolParameterValue(ParameterService.ParameterCode.REGISTRATION_DEVICE_TO_MANY_ACCOUNTS);
	}

	@Override
	public ActivateCameraResponse activateCamera(String activationCode, boolean trial, LanDeviceServiceExt.DeviceType deviceType, String clientIpAddress) throws InvalidSessionException {
		log.trace("start activateCamera(activationCode=" + activationCode + ")");
		authUtils.ensureLoggedIn();
		return activateCamera(activationCode, trial, deviceType, authUtils.getCurrentUser(), clientIpAddress);
	}

	@Override
	public ActivateCameraResponse activateCamera(String activationCode, boolean trial, LanDeviceServiceExt.DeviceType deviceType,
			UserEntity user, String clientIpAddress) {
		log.trace("activate: start activateCamera(activationCode=" + activationCode + ", trial=" + trial
				+ ", deviceType=" + deviceType + ", user=" + user + ")");
		String macAddress = activationCodeHandler.getMacAddress(user, activationCode);
		VerifyGcResponse verifyGcResponse = gatewayClientService.verifyGatewayClient(activationCode, true, user);
		log.trace(String.format("activate: mac=%s, verifyGcResponse=%s", macAddress, verifyGcResponse));
		GatewayDevice gatewayDevice;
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
			if (verifyGcResponse.status != VerifyGcResponse.VerifyGcStatus.SUCCESS) {
				log.info(String.format("activate: activation failure, macAddress=%s, status=%s", macAddress,
						verifyGcResponse.status));
				eventlogService.registerEventlog(LDEventType.CONFIGURE, macAddress,
						clientIpAddress, verifyGcResponse.status.name(), null);
				return toActivateCameraResponse(verifyGcResponse);
			}
			gatewayDevice = gatewayDeviceConnection.findById(macAddress);
			log.trace(String.format("activate: mac=%s, gatewayDevice=%s", macAddress, gatewayDevice));
		}
		if (!isAllowedLanDeviceActivation(gatewayDevice, user, clientIpAddress)) {
			log.info(String.format("activate: activation failure, macAddress=%s, status=%s, reason=%s", macAddress,
					verifyGcResponse.status, ActivateCameraResponse.CameraActivationStatus.FAILED_ACTIVATIONOUTSIDEDEVICELOCALNETWORK));
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
					ActivateCameraResponse.CameraActivationStatus.FAILED_ACTIVATIONOUTSIDEDEVICELOCALNETWORK);
		}
		if (idMigrationService.alreadyRegisteredWithNewHaid(macAddress)) {
			log.info(String.format("activate: activation failure, macAddress=%s, status=%s, reason=%s", macAddress,
					verifyGcResponse.status, ActivateCameraResponse.CameraActivationStatus.FAILED_ALREADY_REGISTERED_WITH_NEW_HAID));
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.FAILED_ALREADY_REGISTERED_WITH_NEW_HAID);
		}
		LanDeviceEntity foundDevice = lanDeviceDAO.getFirstNotDeletedByMac(macAddress);
		log.trace(String.format("activate: mac=%s is already registered: %s", macAddress, foundDevice != null));
		if (foundDevice != null) {
			LanDeviceEntity userDevice = lanDeviceDAO.findLNotDeletedByMacAndUserId(macAddress, user.getId());
			log.trace(String.format("activate: user=%s has already registered device with mac=%s: %s", user.getId(), macAddress, (userDevice != null)));
			if (userDevice != null) { // configure again the same device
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
				userDevice.setReconfiguration(true);
				return configureIntegratedDevice(
						userDevice.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true,
								videoStreamService, productManagementService),
						foundGC, getDriver(macAddress), trial, user);
			}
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
			eventlogService.registerEventlog(LDEventType.CONFIGURE, macAddress, null, ActivateCameraResponse.CameraActivationStatus.FAILED_ANOTHERACCOUNTASSIGNED.name(), null);
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.FAILED_ANOTHERACCOUNTASSIGNED);
		}
		if (isReachedDeviceLimit(user)) {
			log.info(String.format("activate: Device with mac=%s won't be configured, as user already reached limit of the number of devices", macAddress));
			return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS,
					ActivateCameraResponse.CameraActivationStatus.FAILED_REACHEDMAXDEVICECOUNT);
		}
		return configureIntegratedDevice(macAddress, gatewayDevice, addingLanDeviceOnly, trial, deviceType, user);
	}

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
			final CameraDiscoveryService cameraDiscovery = driver.getCameraDiscoveryService();
			if (cameraDiscovery == null) {
				continue;
			}
			
			Future<GatewayDevice> callable = executor.submit(new Callable<GatewayDevice>() {
				@Override
				public GatewayDevice call() throws Exception {
					List<DiscoveredLanDevice> devices = cameraDiscovery.discover(gatewayDevice.getMac());
					for (DiscoveredLanDevice device : devices) {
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

	private boolean deviceIsGatewayClientOnly(String macAddress, GatewayDevice gatewayDevice) {
		String macAddressPrefix = macAddress.substring(0, 8);
		String value = parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAY_CLIENT_ONLY_MAC_PREFIXES);
		return (value != null && value.contains(macAddressPrefix))
				|| gatewayDevice.isStarlite();
	}

}
