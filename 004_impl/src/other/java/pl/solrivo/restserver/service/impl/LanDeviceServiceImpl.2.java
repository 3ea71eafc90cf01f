/*
 * Manages the logged-in user's LAN devices in two ways: soft-deleting a device together with its
 * events and its matching web-interface device, and configuring devices found earlier in the
 * session. Configuration reads the "found_devices" map from session storage and runs each verified
 * entry through a pipeline. That pipeline picks or builds an entity, sets product, validity and
 * credentials, has a driver initialise the device and, on OK, saves it and updates the gateway
 * client's status. Results go back to session storage under "manual_devices" and
 * "correct_devices". Both public methods call ensureLoggedIn before doing anything else.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.ConfigureFoundLanDevices;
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
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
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

/**
 * Spring service whose public methods both run in a transaction; the private helpers share the
 * fields below and the session data kept by the authentication helper.
 */
@Service
public class LanDeviceServiceImpl implements LanDeviceService {

	/**
	 * Holds both {@link GenericLanDevice.ConfigurationStatus} status and related
	 * {@link LanDeviceEntity} device.
	 */
	private class ConfigurationDeviceResponse {

		/**
		 * Stays null when the one-argument constructor is used, which happens on every ERROR
		 * result, so callers must read it only for other statuses.
		 */
		private GenericLanDevice.ConfigurationStatus status;
		private LanDeviceEntity device;

		/**
		 * Used only for ERROR results, where there is no device worth handing back.
		 */
		public ConfigurationDeviceResponse(final GenericLanDevice.ConfigurationStatus status) {
			this.status = status;
		}

		public ConfigurationDeviceResponse(final GenericLanDevice.ConfigurationStatus status, final LanDeviceEntity device) {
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
	public RemoveResponse removeLanDevice(final Integer lanDeviceId) throws InvalidSessionException {
		log.trace(new StringBuilder("start removeLanDevice(lanDeviceId=").append(lanDeviceId).append(")").toString());
		authUtils.ensureLoggedIn();
		// Check for null lan device id
		if (lanDeviceId == null) {
			log.debug("Cannot remove device for no deviceId");
			// A null id fails at once without an eventlog entry, unlike the two failure branches
			// below.
			return new RemoveResponse(RemoveResponse.RemoveStatus.FAILED);
		}
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		// Check for null or deleted device
		if (device == null || device.getDeleted()) {
			final String message = new StringBuilder("Not found device with lanDeviceId=").append(lanDeviceId)
					.append(" or device is deleted.").toString();
			log.debug(message);
			// Mac and IP are passed as null because the device may not exist at all.
			eventlogService.registerEventlog(LDEventType.DELETE, null, null, RemoveResponse.RemoveStatus.FAILED.name(), message);
			return new RemoveResponse(RemoveResponse.RemoveStatus.FAILED);
		}
		// Check for no admin and no device owner
		if (!authUtils.hasRole(AuthenticationUtils.Role.ADMIN) && !isOwner(device)) {
			// Admins may remove any device; everyone else must own it, and isOwner reads the
			// device's user, so an owned device is assumed to have one.
			final String message = new StringBuilder("Device with lanDeviceId=").append(lanDeviceId)
					.append(" does not belong to user with userId=").append(authUtils.getCurrentUserId()).append(".").toString();
			log.debug(message);
			eventlogService.registerEventlog(LDEventType.DELETE, null, null, RemoveResponse.RemoveStatus.FAILED.name(), message);
			return new RemoveResponse(RemoveResponse.RemoveStatus.FAILED);
		}
		// The private overload does the actual soft delete and builds the OK or ERROR response.
		return removeLanDevice(device);
	}

	/**
	 * Checks if logged user is the owner of device.
	 * 
	 * @param device
	 *            Device to check.
	 * @return <code>true</code> if logged user is owner and <code>false</code>
	 *         otherwise.
	 */
	private boolean isOwner(final LanDeviceEntity device) {
		// Compares with equals on the entity's user id, so the device's user and that id must both
		// be non-null.
		return device.getUser().getId().equals(authUtils.getCurrentUserId());
	}

	/**
	 * Marks device, its events and its related web interface device as deleted.
	 * Returns remove status depending on result of attempt to update device.
	 * 
	 * @param lanDevice
	 *            Device that will be removed.
	 * @return {@link RemoveResponse} with status depending on result of
	 *         removing device.
	 */
	private RemoveResponse removeLanDevice(LanDeviceEntity lanDevice) {
		// Soft delete: the row stays and is only flagged with the current system date.
		lanDevice.setDeleted(true);
		lanDevice.setDeletedDate(systemSupport.getCurrentDate());
		// Every event of the device is flagged on the loaded entity; none is removed.
		for (EventEntity eventEntity : lanDevice.getEvents()) {
			eventEntity.setDeleted(true);
		}
		GatewayClientEntity gatewayClient = lanDevice.getGatewayClient();
		List<LanDeviceEntity> webInterfaceLanDevices = lanDeviceDAO.findLanDevicesByGatewacClientId(gatewayClient.getGatewayClientId(), false);
		if (webInterfaceLanDevices != null) {
			for (LanDeviceEntity webInterfaceLanDevice : webInterfaceLanDevices) {
				// A companion is a device of the same gateway client with the same MAC, compared
				// case-insensitively, and device class "webinterface". It goes through this same
				// removal, and the break stops after the first match.
				if (lanDevice.getMac().equalsIgnoreCase(webInterfaceLanDevice.getMac()) && webInterfaceLanDevice.getDeviceDesc().getClassDevice().equals("webinterface")) {
					removeLanDevice(webInterfaceLanDevice);
					break;
				}
			}
		}
		// Type 16 is the same test isIntegratedDevice makes; only such gateway clients pass
		// through the extra gateway client step.
		if (gatewayClient.getDeviceType().equals(16)) {
			removeGatewayClientIfNeeded(gatewayClient);
		}
		// A null result from the update is treated as a failed store and answered with ERROR; both
		// outcomes are logged with the device's MAC and IP.
		LanDeviceEntity updatedLanDevice = lanDeviceDAO.updateLanDevice(lanDevice);
		if (updatedLanDevice != null) {
			eventlogService.registerEventlog(LDEventType.DELETE, lanDevice.getMac(), lanDevice.getIpAddress(), RemoveResponse.RemoveStatus.OK.name(), null);
			return new RemoveResponse(RemoveResponse.RemoveStatus.OK);
		} else {
			eventlogService.registerEventlog(LDEventType.DELETE, lanDevice.getMac(), lanDevice.getIpAddress(), RemoveResponse.RemoveStatus.ERROR.name(),
					"Lan device has not been updated in database.");
			return new RemoveResponse(RemoveResponse.RemoveStatus.ERROR);
		}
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
		// The map is placed in session storage by an earlier step; if it is absent, an empty
		// result is returned and session storage is left untouched.
		Map<LanDevice, AccessVerificationStatus> foundDevices = (Map<LanDevice, AccessVerificationStatus>) authUtils.getStoredData("found_devices");
		if (foundDevices == null) {
			return new ConfigureFoundLanDevices();
		}
		List<LanDeviceEntity> correctDevices = new ArrayList<LanDeviceEntity>();
		List<LanDeviceEntity> manualDevices = new ArrayList<LanDeviceEntity>();
		ConfigureFoundLanDevices devicesConfigResult = new ConfigureFoundLanDevices();
		for (Map.Entry<LanDevice, AccessVerificationStatus> entry : foundDevices.entrySet()) {
			// Only entries verified as OK are configured, always without a trial product; all
			// other entries are neither counted nor stored.
			if (entry.getValue() == AccessVerificationStatus.OK) {
				ConfigurationDeviceResponse configResp = configureLanDevice(entry.getKey(), false);
				// ERROR results carry no device, so only the OK and MANUAL lists receive entities.
				// A status outside these four cases is neither counted nor listed.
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
		// Both lists replace any earlier ones, and removing "found_devices" makes a repeated call
		// return an empty result.
		authUtils.storeData("manual_devices", manualDevices);
		authUtils.storeData("correct_devices", correctDevices);
		authUtils.removeData("found_devices");
		return devicesConfigResult;
	}

	/**
	 * Configures {@link LanDevice} and saves to database. Device has to have
	 * defined gateway client.
	 * 
	 * @param dev
	 *            Host device.
	 * @param trial
	 *            Indicates whether configred device should have trial product.
	 */
	private ConfigurationDeviceResponse configureLanDevice(LanDevice dev, boolean trial) throws InvalidSessionException {
		log.trace(new StringBuilder("start configureLanDevice(device=").append(dev).append(")").toString());
		// The incoming model must already carry a gateway client; the lookup only returns it if it
		// belongs to the current user.
		Integer gcId = dev.getGatewayClient().getGatewayClientId();
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, authUtils.getCurrentUserId(), false);
		if (gatewayClient == null) {
			log.debug("Not found gateway client. Return ERROR status.");
			return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.ERROR);
		}
		// The driver is chosen by the gateway client's MAC and may be null, which the overload
		// below turns into FAILED only after the entity is prepared.
		GenericLanDevice driver = getDriver(gatewayClient.getMac());
		return configureLanDevice(dev, gatewayClient, driver, trial);
	}
	
	private ConfigurationDeviceResponse configureLanDevice(LanDevice dev, GatewayClientEntity gatewayClient, GenericLanDevice driver, boolean trial)
			throws InvalidSessionException {
		log.trace(new StringBuilder("start configureLanDevice(device=").append(dev).append(", gatewayClient=").append(gatewayClient).append(", trial=")
				.append(trial).append(")").toString());
		Date currentDate = systemSupport.getCurrentDate();
		// Latest record with this MAC across all users, deleted or not; null means the MAC has
		// never been stored.
		LanDeviceEntity foundDevice = lanDeviceDAO.findLatestLanDeviceByMac(dev.getMac());
		log.debug(new StringBuilder("Found latest device with mac=").append(dev.getMac()).append(": ").append(foundDevice).toString());
		// By default a fresh entity is built from the model; it is replaced only in the
		// reconfiguration branch below.
		LanDeviceEntity device = new LanDeviceEntity(dev, false, false, false);
		// Captured before foundDevice may be swapped, so it reflects whether the latest record for
		// this MAC, whoever owned it, ever received a trial.
		boolean trialUsed = foundDevice != null ? foundDevice.getTrialProductDate() != null : false;
		// When a reconfiguration hits an active record owned by someone else, the current user's
		// own latest record is used instead and edited in place. If that user has none, the result
		// is ERROR.
		if (isReconfiguration(dev.getReconfiguration()) && foundDevice != null && !foundDevice.getDeleted()
				&& !foundDevice.getUser().getId().equals(authUtils.getCurrentUserId())) {
			foundDevice = lanDeviceDAO.findLatestLanDeviceByMacAndUserId(dev.getMac(), authUtils.getCurrentUserId());
			log.debug(new StringBuilder("Found latest device with mac=").append(dev.getMac()).append(" and userId=").append(authUtils.getCurrentUserId())
					.append(": ").append(foundDevice).toString());
			if (foundDevice == null) {
				log.warn(new StringBuilder("Detected device reconfiguration but not found device to reconfigure with mac=").append(dev.getMac())
						.append(" and usrId=").append(authUtils.getCurrentUserId()).append(".").toString());
				return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.ERROR);
			}
			device = foundDevice;
		}
		dev.setDeleted(false);
		String currentAdminPassword = null;
		// Credentials are regenerated on every configuration. For example, MAC "AA:BB:CC:DD:EE:FF"
		// gives the viewer user "AABBCCDDEEFF".
		device.setParam("viewer_user", device.getMac().replace(":", ""));
		device.setParam("viewer_pass", passwordGenerator.generate(10));
		// For user id 42 this gives "42_" followed by a 10-character generated string.
		device.setParam("alarm_user", generateAlarmUserName());
		device.setParam("alarm_pass", passwordGenerator.generate(10));
		boolean productChanged = false;
		// New device
		if (foundDevice == null) {
			// A MAC never seen before always counts as a product change, so the product is logged
			// after saving.
			productChanged = true;
			device.setUsername(dev.getUser());
			// For a new device the driver is initialised with the password the user typed,
			// whatever is stored as the device password below.
			currentAdminPassword = dev.getPass();
			device.setProductDate(currentDate);
			ProductEntity product = null;
			if (trial) {
				device.setTrialProductDate(currentDate);
				product = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.TRIAL);
				// Validity comes from the trial product; a null date aborts with ERROR before
				// anything is stored.
				Date trialValidTo = constructTrialValidTo(product.getProductId());
				if (trialValidTo == null) {
					log.warn("Calculated trial valid to date is null.");
					return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.ERROR);
				}
				device.setValidTo(trialValidTo);
				device.setParam("video_quality", VideoQualityLevel.GOOD.name(), VideoQualityLevel.GOOD.name());
			} else {
				product = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.BASIC);
				// The basic product's maximum video quality is capped at GOOD.
				VideoQualityLevel videoQuality = getTrialVideoQuality(product);
				device.setParam("video_quality", videoQuality.name(), videoQuality.name());
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(device.getProductDate());
				// validTo is one day before productDate; for example, a product date of 10 March
				// gives a validTo of 9 March.
				cal.add(GregorianCalendar.DATE, -1);
				Date newValidTo = cal.getTime();
				device.setValidTo(newValidTo);
			}
			device.setProduct(product);
			// The parameter decides whether the stored root password is the typed one or a new
			// 10-character generated one.
			if (isDisabledRootPassGeneration()) {
				log.debug("Root password generation disabled. Retyping password.");
				device.setPass(dev.getPass());
			} else {
				log.debug("Root password generation enabled. Generating new password.");
				device.setPass(passwordGenerator.generate(10));
			}
		} else {
			// A known MAC keeps its stored username and password, and the stored password is what
			// the driver receives as the admin password.
			currentAdminPassword = foundDevice.getPass();
			device.setUsername(foundDevice.getUsername());
			device.setPass(foundDevice.getPass());

			// A trial is granted only if this record never had one, restarting both product dates
			// from now.
			if (trial && foundDevice.getTrialProductDate() == null) {
				productChanged = true;
				ProductEntity trialProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.TRIAL);
				device.setProduct(trialProduct);
				device.setProductDate(currentDate);
				device.setTrialProductDate(currentDate);
				device.setValidTo(constructTrialValidTo(trialProduct.getProductId()));
			} else {
				// Re-adding a known MAC counts as a product change; a reconfiguration does not.
				productChanged = !isReconfiguration(dev.getReconfiguration());
				device.setValidTo(foundDevice.getValidTo());
				ProductEntity basicProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.BASIC);
				Date exceededValidTo = Utils.adjustDate(systemSupport.getCurrentDate(), GregorianCalendar.DATE, -1, true);
				// The product falls back to basic, with a new product date, when the stored
				// validTo is not after a date one day before now and the product is not already
				// basic. For example, with today 10 March, a non-basic validTo of 9 March is
				// invalid, while 11 March is kept.
				boolean invalid = !foundDevice.getValidTo().after(exceededValidTo) && !foundDevice.getProduct().getProductId().equals(basicProduct.getProductId()); 
				device.setProduct(invalid ? basicProduct : foundDevice.getProduct());
				device.setProductDate(invalid ? systemSupport.getCurrentDate() : foundDevice.getProductDate());
				device.setTrialProductDate(foundDevice.getTrialProductDate());
			}
			// A reconfiguration keeps the old id, so the later update targets the existing row,
			// and copies the shares into a new set. A plain re-add clears location and description
			// instead.
			if (isReconfiguration(dev.getReconfiguration())) {
				device.setLanDeviceId(foundDevice.getLanDeviceId());
				LinkedHashSet<ShareEntity> shares = new LinkedHashSet<ShareEntity>();
				shares.addAll(foundDevice.getShares());
				device.setShares(shares);
			} else {
				device.setLocation(null);
				device.setDescription(null);
			}
			// The record is made to look freshly added again; addedDate is set only once
			// configuration succeeds.
			device.setDeleted(false);
			device.setDeletedDate(null);
			device.setModifiedDate(null);
			device.setIpAddress(dev.getIpAddress());
			device.setAddedDate(null);
		}

		// Applied to both new and known devices before the driver sees the entity.
		device.setReconfiguration(dev.getReconfiguration());
		device.setGatewayClient(gatewayClient);
		// No driver found
		if (driver == null) {
			log.error(new StringBuilder("No driver found for device ").append(dev).append(". Return FAILED status!").toString());
			eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
					GenericLanDevice.ConfigurationStatus.FAILED.name(), "Not found driver.");
			return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.FAILED, device);
		}
		// The driver's status decides everything that follows: only OK leads to saving, and every
		// other status is logged and returned unsaved.
		GenericLanDevice.ConfigurationStatus configurationStatus = driver.init(device, currentAdminPassword);
		log.debug(new StringBuilder("Camera with mac address ").append(device.getMac()).append(" and IP address ").append(device.getIpAddress())
				.append(" configuration status: ").append(configurationStatus).toString());
		if (configurationStatus == GenericLanDevice.ConfigurationStatus.MANUAL) {
			// Reads as foundDevice == null || (!trialUsed && trial), so new devices and first-time
			// trials get the reset to basic.
			if (foundDevice == null || !trialUsed && trial) {
				resetProductToBasic(device);
			}
		}
		if (configurationStatus == GenericLanDevice.ConfigurationStatus.OK) {
			log.debug(new StringBuilder("Camera with mac address ").append(device.getMac()).append(" and IP address ").append(device.getIpAddress())
					.append(" has been configured succesfully. Preparig to save data in database.").toString());
			// The gateway client is undeleted and assigned to the current user only once a device
			// on it configures successfully.
			gatewayClient.setDeleted(false);
			gatewayClient.setUser(authUtils.getCurrentUser());
			device.setAddedDate(new Date());
			device.setUser(authUtils.getCurrentUser());
			device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
			// The connected date is fetched only for integrated gateway clients on a first
			// configuration.
			if (isIntegratedDevice(gatewayClient) && !isReconfiguration(dev.getReconfiguration())) {
				gatewayClient.setConnectedDate(getGatewayDeviceConnectedDate(gatewayClient.getMac()));
			}
			if (!isReconfiguration(dev.getReconfiguration())) {
				// A reconfigured device keeps its existing name.
				device.setName(generateName(device));
			}
			updateDateLastCheckIpAddress(device);
			LanDeviceEntity savedDevice = null;
			// A reconfiguration is written twice: first with an empty parameter list, then with
			// the original list restored. If the first write fails, ERROR is returned and the
			// second is never attempted.
			if (Boolean.TRUE.equals(device.getReconfiguration())) {
				List<LanDeviceParamEntity> params = device.getLanDeviceParams();
				device.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
				if (lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
					eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
							GenericLanDevice.ConfigurationStatus.ERROR.name(), "Lan device has not been stored in database.");
					return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.ERROR);
				}
				device.setLanDeviceParams(params);
				savedDevice = lanDeviceDAO.updateLanDeviceWithTransaction(device);
			} else {
				// A device that is not being reconfigured is always inserted as a new row.
				savedDevice = lanDeviceDAO.saveLanDeviceWithTransaction(device);
			}
			if (productChanged) {
				// Uses the saved entity's id, so the product is logged against the stored row.
				productManagementService.logDeviceproduct(savedDevice.getLanDeviceId(), savedDevice.getProduct().getProductId());
			}
			if (isSavedDevice(savedDevice)) {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(), GenericLanDevice.ConfigurationStatus.OK.name(),
						null);
				// After a successful save, UPnP forwarding is set up and the gateway client is
				// marked registered. Its verified server URL is then fetched and its status
				// updated.
				gatewayClientService.setUpUpnpForwarding(device.getMac(), device.getGatewayClient().getUpnpPort());
				connector.setRegistered(device.getGatewayClient().getMac(), true);
				String commServerUrl = connector.getVeryfiedServerUrl(device.getGatewayClient().getMac());
				if (commServerUrl == null) {
					log.warn(new StringBuilder("Got null commServerUrl for just registered device ").append(device.getGatewayClient().getMac())
							.append(".").toString());
				}
				// A null server URL only produces a warning and is still passed on.
				gatewayClientService.updateGatewayClientStatus(device.getGatewayClient().getMac(), true, commServerUrl);
				// An index is assigned only on a first configuration and only while the parameter
				// is enabled.
				if (!isReconfiguration(dev.getReconfiguration()) && isAutoUniqueFullNameEnabled()) {
					userService.assignIndex(authUtils.getCurrentUserId(), savedDevice.getMac());
				}
				return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.OK, savedDevice);
			} else {
				eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(),
						GenericLanDevice.ConfigurationStatus.ERROR.name(), "Lan device has not been stored in database.");
				// ERROR here carries no device, so the caller cannot list it.
				return new ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus.ERROR);
			}
		}
		// Covers every status other than OK, including MANUAL and FAILED; the entity is returned
		// but not stored.
		eventlogService.registerEventlog(LDEventType.CONFIGURE, device.getMac(), dev.getIpAddress(), configurationStatus.name(), null);
		return new ConfigurationDeviceResponse(configurationStatus, device);
	}

	private String generateName(LanDeviceEntity device) {
		// Built from the user id, the device class and the gateway client's MAC.
		return deviceNameGenerator.generate(authUtils.getCurrentUserId(), device.getDeviceDesc().getClassDevice(), device.getGatewayClient().getMac());
	}

	/**
	 * Checks parameter value.
	 * 
	 * @return <code>true</code> if password generating is disabled and
	 *         <code>false</code> otherwise
	 */
	private boolean isDisabledRootPassGeneration() {
		return parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_DISABLE_ROOT_PASS_GENERATION);
	}

	/**
	 * Checks parameter value.
	 * 
	 * @return <code>true</code> if automatic unique full names are enabled and
	 *         <code>false</code> otherwise
	 */
	private boolean isAutoUniqueFullNameEnabled() {
		return parameterService.getBoolParameterValue(ParameterService.ParameterCode.AUTO_UNIQUE_FULL_NAME);
	}

	/**
	 * Checks if gateway client is integrated with board (has type 16).
	 * 
	 * @param gatewayClient
	 *            Gateway client to check.
	 * @return <code>true</code> if gateway client is integrated with board and
	 *         <code>false</code> in otherwise.
	 */
	private boolean isIntegratedDevice(final GatewayClientEntity gatewayClient) {
		// The literal 16 is also tested directly in removeLanDevice.
		return gatewayClient.getDeviceType().equals(16);
	}

	/**
	 * Retrieves maximum {@link VideoQualityLevel#GOOD} video quality level for
	 * given product.
	 * 
	 * @param product
	 *            Basic product.
	 * @return {@link VideoQualityLevel}.
	 */
	private VideoQualityLevel getTrialVideoQuality(ProductEntity product) {
		String basicVideoQualityText = product.getProductFeatureValue(DeviceFeatureCode.MAX_VIDEO_QUALITY);
		VideoQualityLevel basicVideoQuality = VideoQualityLevel.parse(basicVideoQualityText);
		// Compares by enum declaration order: any level declared after GOOD is replaced by GOOD,
		// and lower levels pass through unchanged.
		return basicVideoQuality.ordinal() > VideoQualityLevel.GOOD.ordinal() ? VideoQualityLevel.GOOD : basicVideoQuality;
	}

	/**
	 * Retrieves <code>connectedDate</code> for device with given mac address.
	 * 
	 * @param macAddress
	 *            Address of device that given parameter belongs to.
	 * @return {@link Date} or <code>null</code> if value is not found.
	 */
	private Date getGatewayDeviceConnectedDate(final String macAddress) {
		// A null MAC skips the connection lookup and yields no date.
		if (macAddress == null) {
			return null;
		}
		GatewayDevice device = gatewayDeviceConnection.findById(macAddress);
		// A device unknown to the connection service also yields null.
		return device == null ? null : device.getConnectedDate();
	}

	/**
	 * Generates <code>alarm user</code> name related to logged user. Format:
	 * <code>alarm user = userId + '_' + random string</code>.
	 * 
	 * @return Generated alarm user name.
	 */
	private String generateAlarmUserName() {
		// The user id is concatenated with a new 10-character string on every call, so each
		// configuration gets a different alarm user.
		return authUtils.getCurrentUserId() + "_" + passwordGenerator.generate(10);
	}

	/**
	 * Checks if {@link LanDeviceEntity} has <code>id</code>. If device have
	 * <code>id</code> that means device has been already stored in the database.
	 * Depending on result it executes {@link LanDeviceDAO#saveLanDevice} or
	 * {@link LanDeviceDAO#updateLanDevice} method.
	 * 
	 * @param device
	 *            Device that will be stored in database.
	 * @return Stored device.
	 */
	private LanDeviceEntity saveOrUpdateDevice(final LanDeviceEntity device) {
		log.trace(new StringBuilder("start saveOrUpdateDevice(device=").append(device).append(")").toString());
		log.trace(new StringBuilder("gc=").append(device.getGatewayClient()).append(")").toString());
		// The choice depends only on whether the id is set: null means insert, anything else means
		// update.
		return device.getLanDeviceId() == null ? lanDeviceDAO.saveLanDevice(device) : lanDeviceDAO.updateLanDevice(device);
	}
}
