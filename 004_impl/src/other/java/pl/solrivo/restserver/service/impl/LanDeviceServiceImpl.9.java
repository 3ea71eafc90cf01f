/*
 * Implements the LAN device service. It looks up a device with an owner, share or admin access
 * check, lists and cancels the user pairings of a device MAC, and works out the address an HTTP
 * proxy should reach. It also updates one device parameter and registers new gateway, camera and
 * switch devices. Registration runs in order: request validation, device description lookup,
 * duplicate checks, live gateway lookup, building the gateway client and device entities, optional
 * driver verification and initialisation, then storing the device. Failures come back as null,
 * false, an error status or an AddDeviceException, depending on the method.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HttpProxyVerificationResponse;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.restserver.db.dao.ApplicationDAO;
import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.ApplicationEntity;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.AddDeviceRequest;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.Account;
import pl.solrivo.restserver.rest.response.CancelPairingResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.service.AddedDevice;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

	private DeviceDriverFactory deviceDriverFactory;

	private LanDeviceDAO lanDeviceDAO;

	private GatewayClientDAO gatewayClientDAO;
	
	private DeviceDescDAO deviceDescDAO;

	private AuthenticationUtils authUtils;

	private GatewayDeviceConnectionService gatewayDeviceConnection;

	private ProductManagementService productManagementService;
	
	private SystemSupport systemSupport;

	private DeviceNameGenerator deviceNameGenerator;
	
	private ApplicationDAO applicationDAO;
	
	/**
	 * Returns the device only when the caller is an admin, its owner, or a user named in one of
	 * its shares, and null otherwise. The session check runs before any lookup, so no caller gets
	 * a result without it.
	 */
	@Override
	@Transactional
	public LanDeviceEntity getLanDeviceByIdWithAccessVerification(
			Integer lanDeviceId) throws InvalidSessionException {

		log.trace("start getLanDeviceByIdWithAccessVerification(lanDeviceId="
				+ lanDeviceId + ")");

		authUtils.ensureLoggedIn();
		LanDeviceEntity lanDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);

		// Admins skip every later check and get the lookup result as is, which is null for an
		// unknown id.
		if (authUtils.hasRole(AuthenticationUtils.Role.ADMIN)) {
			return lanDevice;
		}

		Integer currentUserId = authUtils.getCurrentUserId();

		if (lanDevice == null) {
			log.debug("exit getLanDeviceByIdWithAccessVerification(lanDeviceId="
					+ lanDeviceId + ") - not found lanDevice, returning null");
			return null;
		}

		// Ids are boxed Integers compared with equals, so equal ids match even when they are
		// distinct objects.
		if (currentUserId.equals(lanDevice.getUser().getId())) {
			log.debug("exit getLanDeviceByIdWithAccessVerification(lanDeviceId="
					+ lanDeviceId
					+ ") - lanDevice belongs to current user - returning lanDevice="
					+ lanDevice.toString());
			return lanDevice;
		}

		// The loop below would also end in null for an empty share set; this branch only gives the
		// case its own log message.
		if (lanDevice.getShares().isEmpty()) {
			log.debug("exit getLanDeviceByIdWithAccessVerification(lanDeviceId="
					+ lanDeviceId
					+ ") - lanDevice does not belong to current and doesn't have shares - returning null");
			return null;
		}

		for (ShareEntity share : lanDevice.getShares()) {
			// A share without a user leaves userId null, which never equals the current id, so
			// that share is skipped instead of failing.
			Integer userId = null;
			if (share.getUser() != null) {
				userId = share.getUser().getId();
			}

			if (currentUserId.equals(userId)) {
				log.debug("exit getLanDeviceByIdWithAccessVerification(lanDeviceId="
						+ lanDeviceId
						+ ") - lanDevice shared with current user - returning lanDevice="
						+ lanDevice.toString());
				return lanDevice;
			}
		}

		log.trace("exit getLanDeviceByIdWithAccessVerification(lanDeviceId="
				+ lanDeviceId
				+ ") - lanDevice does not belong to current and user_id not found in shares - returning null");

		return null;
	}

	/**
	 * Builds one Account per non-deleted device with this MAC, naming its owner, and sorts the
	 * result with AccountNameComparator. For example, firstname " Ann " and lastname null give
	 * "Ann " because only each part is trimmed, not the joined name.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<Account> getPairing(String mac) {
		List<LanDeviceEntity> ld = lanDeviceDAO.findNotDeletedLanDevicesByMac(mac);
		log.debug("pairing details requested for LD " + mac);
		List<Account> pairings = new ArrayList<Account>();
		for (LanDeviceEntity lanDeviceEntity : ld) {
			Account d = new Account();
			UserEntity user = lanDeviceEntity.getUser();
			d.setName(getName(user.getFirstname()) + " " + getName(user.getLastname()));
			d.setEmail(user.getEmail());
			pairings.add(d);
		}
		Collections.sort(pairings, new AccountNameComparator());
		return pairings;
	}
	
	/**
	 * Null becomes the empty string, so a missing first or last name never shows as "null".
	 */
	private String getName(String name) {
		return (name == null ? "" : name.trim());
	}

	/**
	 * An unknown MAC and a MAC with no device owned by the given email both give ERROR. Otherwise
	 * removal goes to removeLanDevice, and any status other than OK is also reported as ERROR.
	 */
	@Override
	@Transactional
	public CancelPairingResponse cancelPairing(String mac, String email) {
		List<LanDeviceEntity> ld = lanDeviceDAO.findNotDeletedLanDevicesByMac(mac);
		if (ld.isEmpty()) {
			log.debug("cannot cancel pairing for LD " + mac + ": no such lan device");
			return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
		}
		
		LanDeviceEntity lanDeviceEntity = getDeviceBelongsToUser(ld, email);
		if (lanDeviceEntity == null) {
			log.debug("cannot cancel pairing for LD " + mac + ": no such lan device");
			return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
		}
		
		RemoveResponse removeResponse = removeLanDevice(lanDeviceEntity);
		if (removeResponse.status != RemoveResponse.RemoveStatus.OK) {
			log.debug("cannot cancel pairing for LD " + mac + ": failed to delete device");
			return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
		}
		
		return new CancelPairingResponse(CancelPairingResponse.Status.SUCCESS);
	}

	/**
	 * Picks the first device whose owner's email equals the given one exactly, which is
	 * case-sensitive. Returns null when none match, including when email is null.
	 */
	private LanDeviceEntity getDeviceBelongsToUser(
			List<LanDeviceEntity> ld, String email) {
		for (LanDeviceEntity lanDeviceEntity : ld) {
			if (lanDeviceEntity.getUser().getEmail().equals(email)) {
				return lanDeviceEntity;
			}
		}
		return null;
	}

	/**
	 * Returns null when there is no current user, when the gateway client MAC does not belong to
	 * that user, or when a nonzero ldId finds no device of that user. A nonzero ldId wins over
	 * gcId and uses the device's stored address and port. With ldId 0 and gcId nonzero the result
	 * is loopback with port 0. With both 0 the address stays null and the port 0.
	 */
	@Override
	public HttpProxyVerificationResponse verifyHttpProxyConnection(
			String deviceId, int gcId, int ldId) throws InvalidSessionException {

		log.debug("starting HTTP proxy verification for device " + deviceId
				+ ", gc " + gcId + ", LD " + ldId);

		authUtils.ensureLoggedIn();
		UserEntity user = authUtils.getCurrentUser();
		if (user == null) {
			log.debug("failed to get current user");
			return null;
		}

		GatewayClientEntity gc = gatewayClientDAO
				.findGatewayClientByMacAndUserId(deviceId, user.getId());
		if (gc == null) {
			log.debug("received HTTP proxy verification request from GC "
					+ deviceId + " that doesn't belong to current user "
					+ user.getId());
			return null;
		}

		String address = null;
		short port = 0;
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

		return new HttpProxyVerificationResponse(address, port);
	}

	/**
	 * Returns true only when the device exists and updateLanDevice returns a non-null result. Both
	 * the local and the remote value are set in one setParam call.
	 */
	@Transactional
	@Override
	public boolean updateLanDeviceParam(Integer deviceId, String name,
			String value, String remoteValue) {
		log.trace("start updateLanDeviceParam(deviceId=" + deviceId
				+ ", name=" + name + ", value=" + value + ", remoteValue="
				+ remoteValue + ")");
		LanDeviceEntity ld = lanDeviceDAO.findLanDeviceById(deviceId);
		if (ld == null) {
			log.trace("Not foud device with id=" + deviceId + ".");
			return false;
		}

		ld.setParam(name, value, remoteValue);

		if (lanDeviceDAO.updateLanDevice(ld) != null) {
			return true;
		}
		return false;
	}

	private enum PeriodUnit {
		DAY, MONTH
	}

	/**
	 * Pairs a configuration status with a device; the one-argument constructor leaves device null.
	 */
	private class ConfigurationDeviceResponse {
		private GenericLanDevice.ConfigurationStatus status;
		private LanDeviceEntity device;

		public ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus status) {
			this.status = status;
		}

		public ConfigurationDeviceResponse(GenericLanDevice.ConfigurationStatus status,
				LanDeviceEntity device) {
			this.status = status;
			this.device = device;
		}
	}

	/**
	 * Gateways and cameras get a gateway client and a stored LAN device. Switches only get their
	 * driver code and optional app code back, and nothing is stored for them. The final throw is
	 * for a request that passes isValid but reports none of isGateway, isCamera or isSwitch.
	 */
	@Override
	@Transactional
	public AddedDevice addDevice(UserEntity user, AddDeviceRequest request) {
		log.trace("start addDevice(user=" + user.getId() + ", request="
				+ request + ")");
		// Unknown device classes are rejected as NOT_SUPPORTED before any database lookup.
		if (!isValid(request)) {
			throw new AddDeviceException(AddDeviceException.ErrorCode.NOT_SUPPORTED);
		}

		DeviceDescEntity deviceDesc = deviceDescDAO.findDeviceDesc(request.getDeviceClass(), request.getVendor(), request.getModel());
		if (deviceDesc == null) {
			throw new AddDeviceException(AddDeviceException.ErrorCode.NOT_SUPPORTED);
		}
		if(request.isGateway() || request.isCamera()) {
			if (isGatewayRegistered(user, request)) {
				throw new AddDeviceException(AddDeviceException.ErrorCode.DEVICE_REGISTERED);
			}

			// The device must be connected right now. Its reported MAC fills the serial number,
			// the MAC and the name, and its type, version and build fill the matching fields.
			GatewayDevice gatewayDevice = gatewayDeviceConnection
					.findById(request.getMac());
			if (gatewayDevice == null) {
				log.trace("Device " + request.getMac() + " is not connected");
				throw new AddDeviceException(AddDeviceException.ErrorCode.GATEWAY_DISCONNECTED);
			}

			GatewayClientEntity gc = new GatewayClientEntity();
			gc.setSerialNumber(gatewayDevice.getMac());
			gc.setMac(gatewayDevice.getMac());
			gc.setName(gatewayDevice.getMac());
			gc.setDeleted(false);

			gc.setUser(user);

			gc.setActivationDate(systemSupport.getCurrentDate());
			gc.setDeviceType(gatewayDevice.getDeviceType());
			gc.setVersion(gatewayDevice.getVersion());
			gc.setBuildNo(gatewayDevice.getBuildNo());

			// A second duplicate check, on non-deleted devices for this MAC and user. It runs
			// before anything is stored, so throwing here leaves nothing new in this method's
			// writes.
			if (isDeviceRegistered(user, request)) {
				throw new AddDeviceException(AddDeviceException.ErrorCode.DEVICE_REGISTERED);
			}

			LanDeviceEntity device = new LanDeviceEntity();
			
			device.setMac(request.getMac());
			// The device is reached on loopback, with port 80 for cameras and 7379 for gateways.
			device.setIpAddress("127.0.0.1");
			device.setPort(request.isCamera() ? 80 : 7379);
	
			// Only gateways get placeholder credentials. A camera keeps whatever username and pass
			// the new entity holds, and that pass is what configure hands to driver.init.
			if(request.isGateway()) {
				device.setUsername("none");
				device.setPass("none");
			}
			
			device.setVideoEncoding("MJPEG");
			device.setDeleted(false);
			device.setGatewayClient(gc);
			device.setUser(user);
			device.setDeviceDesc(deviceDesc);
			device.setName(deviceNameGenerator.generate(user.getId(),
					request.getDeviceClass(), request.getMac()));
			device.setAddedDate(systemSupport.getCurrentDate());
			device.setDeleted(false);
			device.setReconfiguration(false);

			GenericLanDevice driver = null;
			// A driver is looked up only when the class string is exactly "camera". Gateways keep
			// driver null, so configure returns true for them at once.
			if(request.getDeviceClass().equals("camera")) {
				driver = deviceDriverFactory.getDriver(request.getDeviceClass(), request.getVendor(), request.getModel());
				if(driver == null) {
					log.warn("Not found driver to type=camera, vendor=" + request.getVendor() + ", model=" + request.getModel() + ".");
					throw new AddDeviceException(AddDeviceException.ErrorCode.ERROR);
				}
				device.setParam("viewer_user", "viewer");
				device.setParam("viewer_pass", "viewer");
			} 

			ProductEntity product = productManagementService.getProduct(user.getId(), DeviceProduct.DeviceProductType.BASIC);
			device.setProduct(product);
			device.setProductDate(systemSupport.getCurrentDate());
			// The validity end is set one day before now, so the basic product starts out already
			// past its validTo date.
			device.setValidTo(getYesterday());

			// Configuration runs before store, so a camera that fails verification or init is
			// never stored.
			if(!configure(device, driver, request)) {
				log.warn("Failed to configure device: " + request);
				throw new AddDeviceException(AddDeviceException.ErrorCode.ERROR);
			}
			log.trace(">>>>> storing device: " + device.dump());
			lanDeviceDAO.store(device);

			AddedDevice response = new AddedDevice();
			response.setDrivercode(deviceDesc.getDrivercode());
			// The gateway client id is read after the device has been stored.
			response.setGcid(gc.getGatewayClientId());
			
			// The app id is optional. When present, a non-numeric or unknown id aborts the whole
			// request with APP_NOT_FOUND.
			if(request.getAppid() != null) {
				response.setAppcode(getAppCode(request.getAppid()));
			}

			return response;
		} else if(request.isSwitch()) {
			AddedDevice response = new AddedDevice();
			response.setDrivercode(deviceDesc.getDrivercode());
			if(request.getAppid() != null) {
				response.setAppcode(getAppCode(request.getAppid()));
			}
			return response;
		} 
		log.warn("Unsupported device class " + request.getDeviceClass());
		throw new AddDeviceException(AddDeviceException.ErrorCode.ERROR);
	}

	private boolean isValid(AddDeviceRequest request) {
		// The match is exact and case-sensitive, so "Camera" is rejected as unsupported.
		if(!request.getDeviceClass().equals("gateway") && !request.getDeviceClass().equals("camera") && !request.getDeviceClass().equals("switch")) {
			return false;
		}
		return true;
	}

	private boolean isGatewayRegistered(UserEntity user,
			AddDeviceRequest request) {

		// Any gateway client row for this MAC and user counts as registered.
		if (gatewayClientDAO.findGatewayClientByMacAndUserId(request.getMac(),
				user.getId()) != null) {
			return true;
		}
		return false;
	}

	private boolean isDeviceRegistered(UserEntity user, AddDeviceRequest request) {
		// Only non-deleted devices count, so a device removed earlier can be added again.
		if (lanDeviceDAO.findLNotDeletedByMacAndUserId(request.getMac(),
				user.getId()) != null) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @return todays date minus 1 day
	 */
	private Date getYesterday() {
		// Uses the default time zone and keeps the time of day. On the first of a month, add rolls
		// back to the last day of the previous month.
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(Calendar.DAY_OF_MONTH, -1);
		return cal.getTime();
	}
	
	/**
	 * Access to device verification and configuration installed with driver.
	 * @return true when device configured successfully
	 */
	private boolean configure(LanDeviceEntity device, GenericLanDevice driver, AddDeviceRequest request) throws AddDeviceException {
		// Without a driver there is nothing to check, and the device counts as configured. Access
		// must verify as OK before init is tried, and init receives the device's stored password.
		if(driver != null) {
			log.info("Start of configuration device with mac=" + device.getMac() + " and with driver " + driver.getClass());
			AccessVerificationStatus accessVerificationStatus = driver.verify(device);
			if(accessVerificationStatus != AccessVerificationStatus.OK) {
				log.info("Can not access to device with mac=" + device.getMac() + ": " + accessVerificationStatus);
				return false;
			}
			GenericLanDevice.ConfigurationStatus configurationStatus = driver.init(device, device.getPass());
			if(configurationStatus != GenericLanDevice.ConfigurationStatus.OK) {
				log.info("Failed t oconfigure device with mac=" + device.getMac() + ": " + configurationStatus);
				return false;
			}
		}
		return true;
	}

	private String getAppCode(String id) {
		try {
			// Integer.valueOf rejects text such as "12a" with NumberFormatException, which is
			// mapped to the same APP_NOT_FOUND code as a missing application.
			ApplicationEntity entity = applicationDAO.getApplicationById(Integer.valueOf(id));
			if(entity == null) {
				throw new AddDeviceException(AddDeviceException.ErrorCode.APP_NOT_FOUND);
			}
			return entity.getCode();
		} catch (NumberFormatException nfe) {
			throw new AddDeviceException(AddDeviceException.ErrorCode.APP_NOT_FOUND);
		}
	}
}
