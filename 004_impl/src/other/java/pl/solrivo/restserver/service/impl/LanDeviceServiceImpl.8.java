package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.DeviceShare;
import pl.solrivo.hm.WebViewer.shared.model.DeviceSharedWithResponse;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.ShareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.UnshareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.ErrorReportResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

	private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

	private DeviceDriverFactory deviceDriverFactory;

	private LanDeviceDAO lanDeviceDAO;

	private AuthenticationUtils authUtils;

	private GatewayDeviceConnectionService gatewayDeviceConnection;

	private ProductManagementService productManagementService;

	private SystemSupport systemSupport;

	private EmailNotificationService emailNotificationService;

	private VideoStreamService videoStreamService;

	private UserDAO userDAO;

	/**
	 * update lan device product type
	 * 
	 * @param device
	 *            lan device entity
	 * @param product_type
	 *            new product type
	 * @throws InvalidSessionException
	 */
	@Override
	@Transactional
	public UpdateDeviceProductResponse updateDeviceProduct(LanDeviceEntity device,
			DeviceProduct.DeviceProductType product_type) throws InvalidSessionException {

		log.trace("start updateDeviceProduct(device with lanDeviceId=" + device.getLanDeviceId() + ", productType="
				+ product_type + ")");

		if (product_type == null) {
			// failed
			return new UpdateDeviceProductResponse(
					UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_INVALIDPRODUCTTYPE);
		}

		// get product
		ProductEntity product = this.productManagementService.getProduct(device.getUser().getId(), product_type);
		if (product == null) {
			// failed
			return new UpdateDeviceProductResponse(
					UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_NOTFOUNDPRODUCT);
		}

		// get previous product
		DeviceProduct.DeviceProductType previous_product_type = this.productManagementService
				.getDeviceProductType(device.getLanDeviceId());

		Date current_date = this.systemSupport.getCurrentDate();

		// calc new valid to date
		if (product_type == DeviceProduct.DeviceProductType.TRIAL) {

			Date valid_to = this.constructTrialValidTo(product.getProductId());
			if (valid_to == null) {
				// error
				log.warn("Calculated trial valid to date for device with lanDeviceId=" + device.getLanDeviceId()
						+ " is null.");
				return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
			}
			device.setTrialProductDate(current_date);
			device.setValidTo(valid_to);

		} else if (product_type == DeviceProduct.DeviceProductType.PREMIUM) {

			Date valid_to = this.constructPremiumValidTo(device);
			if (valid_to == null) {
				// error
				log.warn("Calculated premium valid to date for device with lanDeviceId=" + device.getLanDeviceId()
						+ " is null.");
				return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
			}
			device.setValidTo(valid_to);
			if (device.getTrialProductDate() == null) {
				device.setTrialProductDate(current_date);
			}
		}

		// set new values
		device.setProduct(product);
		device.setProductDate(current_date);

		// update
		if (this.lanDeviceDAO.updateLanDevice(device) == null) {
			// error
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
		}

		// log to historical table
		this.productManagementService.logDeviceproduct(device.getLanDeviceId(), product.getProductId());

		return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS,
				previous_product_type, product_type, product.getName(), device.getValidTo());
	}

	@Override
	@Transactional
	public ErrorReportResponse checkLanDeviceAfterErrorReport(Integer lanDeviceId, String remoteAddr)
			throws InvalidSessionException {
		log.trace("checkLanDeviceAfterErrorReport");

		this.authUtils.ensureLoggedIn();

		LanDeviceEntity device = getLanDeviceByIdWithAccessVerification(lanDeviceId);
		if (device == null) {
			// cannot find device
			log.warn("cannot find LD with id " + lanDeviceId);
			return new ErrorReportResponse(ErrorReportResponse.Status.FAILED);
		}

		// check IP for lan device
		String gc_mac = device.getGatewayClient().getMac();
		GatewayDevice gd = this.gatewayDeviceConnection.findById(gc_mac);
		if (gd == null) {
			log.debug("GC " + gc_mac + " not connected, ignoring error report");
		} else if (gd.isEmbedded()) {
			log.debug("GC " + gc_mac + " is embedded, ignoring error report");
		} else {
			// gateway connected and not embedded, force IP address update
			updateIpAddress(device, false, true);
		}

		device = this.lanDeviceDAO.findLanDeviceById(device.getLanDeviceId(), true, true);

		LanDevice lan_device = device.toDTO(this.gatewayDeviceConnection, this.deviceDriverFactory, true, true, true,
				this.videoStreamService, this.productManagementService, this.authUtils.getCurrentUserId());
		detectAndSetLocalIpAddress(remoteAddr, lan_device);

		return new ErrorReportResponse(lan_device);
	}

	/**
	 * Share user lan device
	 * 
	 * @param lanDeviceId
	 *            lan device identifier
	 * @param email
	 *            email address of user to share with
	 * @throws InvalidSessionException
	 */
	@Override
	@Transactional
	public ShareDeviceResponse shareLanDevice(Integer lanDeviceId, String email)
			throws InvalidSessionException {

		log.trace("start shareLanDevice(lanDeviceId=" + lanDeviceId + ", email=" + email + ")");

		// check current user logged in
		this.authUtils.ensureLoggedIn();
		UserEntity donor = null;

		// check param lan device id
		if (lanDeviceId == null) {
			return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_DEVICEIDUNDEFINED);
		}
		if (email == null || email.trim().isEmpty()) {
			return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_EMAILUNDEFINED);
		}

		// get current user
		donor = this.authUtils.getCurrentUser();
		LanDeviceEntity device = this.lanDeviceDAO.findLanDevice(lanDeviceId, donor.getId());
		if (device == null) {
			return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_DEVICENOTFOUND);
		}

		UserEntity user = null;
		try {
			user = this.userDAO.findUserByEmailAddress(email);
		} catch (RuntimeException e) {
			return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.ERROR);
		}
		if (user == null) {

			// user not in the system - does not have account!

			// check whether user with email has got share already
			if (isDeviceShared(device, email)) {
				return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_DEVICESHAREDALREADY);
			}

			// add share
			device.addShare(email);

			// save
			if (this.lanDeviceDAO.updateLanDevice(device) == null) {
				// error
				return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.ERROR);
			}

			// send email invitation
			if (!sendShareDeviceInvitation(email, donor, device)) {
				// problem with email
				return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_EMAILPROBLEM);
			}
		} else {
			// user found

			// check whether user has got share already
			if (isDeviceShared(device, user)) {
				return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_DEVICESHAREDALREADY);
			} else {
				// add share
				device.addShare(user);
				// save
				if (this.lanDeviceDAO.updateLanDevice(device) == null) {
					// error
					return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.ERROR);
				}

				// send notfication
				if (!sendShareDeviceNotification(user, donor, device)) {
					// problem with email
					return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_EMAILPROBLEM);
				}
			}
		}

		return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.SUCCESS);
	}

	/**
	 * check if device is being shared with user
	 * 
	 * @param device
	 *            device entity
	 * @param email
	 *            email address
	 * @return boolean true if device is being shared with the user
	 */
	private boolean isDeviceShared(LanDeviceEntity device, String email) {
		for (ShareEntity share : device.getShares()) {
			if (share.getEmail() != null && share.getEmail().equals(email)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * send share device invitation
	 * 
	 * @param email
	 *            email address of device recipient
	 * @param donor
	 *            device donor
	 * @param device
	 *            shared device
	 * @return boolean
	 */
	private boolean sendShareDeviceInvitation(String email, UserEntity donor, LanDeviceEntity device) {

		Map<String, String> codes = new HashMap<String, String>();
		EmailNotificationService.EmailCode mail_code = null;
		if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
			// share device camera
			mail_code = EmailNotificationService.EmailCode.SHARE_DEVICE_INVITATION_CAMERA;
			codes.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
			codes.put("%USER_EMAIL%", donor.getEmail());
			codes.put("%LANDEVICE_NAME%", device.getName());
			codes.put("%SHARE_EMAIL%", email);
		} else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
			// start share device nas - disk station
			mail_code = EmailNotificationService.EmailCode.SHARE_DEVICE_INVITATION_NAS;
			codes.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
			codes.put("%USER_EMAIL%", donor.getEmail());
			codes.put("%LANDEVICE_NAME%", device.getName());
			codes.put("%SHARE_EMAIL%", email);
		}
		return this.emailNotificationService.sendEmail(email, mail_code, donor.getLanguage(), codes, null);
	}

	private boolean isDeviceShared(LanDeviceEntity device, UserEntity user) {
		for (ShareEntity share : device.getShares()) {
			if (share.getUser() != null && share.getUser().getId().equals(user.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * send share device notification
	 * 
	 * @param user
	 *            device recipient
	 * @param donor
	 *            device donor
	 * @param device
	 *            shared device
	 * @return boolean
	 */
	private boolean sendShareDeviceNotification(UserEntity user, UserEntity donor, LanDeviceEntity device) {
		Map<String, String> codes = new HashMap<String, String>();
		EmailNotificationService.EmailCode mail_code = null;
		if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
			mail_code = EmailNotificationService.EmailCode.SHARE_DEVICE_CAMERA;
			codes.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
			codes.put("%USER_EMAIL%", donor.getEmail());
			codes.put("%LANDEVICE_NAME%", device.getName());
			codes.put("%SHARE_EMAIL%", user.getUsername());
		} else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
			mail_code = EmailNotificationService.EmailCode.SHARE_DEVICE_NAS;
			codes.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
			codes.put("%USER_EMAIL%", donor.getEmail());
			codes.put("%LANDEVICE_NAME%", device.getName());
			codes.put("%SHARE_EMAIL%", user.getUsername());
		}
		return this.emailNotificationService.sendEmail(user, mail_code, codes, null);
	}

	/**
	 * remove device share
	 * 
	 * @param lanDeviceId
	 *            lan device identifier
	 * @param email
	 *            email address of user who the device has been shared with
	 * @throws InvalidSessionException
	 */
	@Override
	@Transactional
	public UnshareDeviceResponse unshareLanDevice(Integer lanDeviceId, String email)
			throws InvalidSessionException {

		log.trace("start unshareLanDevice(lanDeviceId=" + lanDeviceId + ", email=" + email + ")");

		// check current user logged in
		this.authUtils.ensureLoggedIn();

		// check param lan device id
		if (lanDeviceId == null) {
			return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICEIDUNDEFINED);
		}

		// get device itself, we cannot know the owner Id
		LanDeviceEntity device = this.lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (device == null) {
			return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICENOTFOUND);
		}

		// check current user
		UserEntity claimant = this.authUtils.getCurrentUser();
		if (isOwnerOfDevice(claimant, device)) {
			// owner of device! =remove any share

			if (email == null || email.trim().isEmpty()) {
				return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_EMAILUNDEFINED);
			}

			UserEntity user = null;
			try {
				user = this.userDAO.findUserByEmailAddress(email);
			} catch (RuntimeException e) {
				return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.ERROR);
			}
			if (user == null) {
				// user has no account - check whether share for the email exists
				if (!isDeviceShared(device, email)) {
					return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
				}

				// remove share
				device.removeShare(email);
				// save
				if (this.lanDeviceDAO.updateLanDevice(device) == null) {
					// error
					return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.ERROR);
				}

				// send notification
				if (!sendUnshareDeviceNotification(email, claimant, device)) {
					// problem with email
					return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_EMAILPROBLEM);
				}

			} else {
				// user found!

				if (!isDeviceShared(device, user)) {
					// user has no device share
					// cannot remove non-existent device share
					return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
				}

				// remove share
				device.removeShare(user);
				// save
				if (this.lanDeviceDAO.updateLanDevice(device) == null) {
					// error
					return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.ERROR);
				}

				// send notification
				if (!sendUnshareDeviceNotification(user, claimant, device)) {
					// problem with email
					return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_EMAILPROBLEM);
				}
			}

		} else {
			// not the owner of device!! =only remove current user from shares

			// check if user has got share for device
			if (!isDeviceShared(device, claimant)) {
				// user has no device share
				// cannot remove non-existent device share
				return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
			}

			// remove share
			device.removeShare(claimant);

			// save
			if (this.lanDeviceDAO.updateLanDevice(device) == null) {
				// error
				return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.ERROR);
			}
		}

		return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.SUCCESS);
	}

	/**
	 * check if user is the owner of device
	 * 
	 * @param user
	 *            user
	 * @param device
	 *            lan device
	 * @return boolean true when the user is the device owner
	 */
	private boolean isOwnerOfDevice(UserEntity user, LanDeviceEntity device) {
		return (device.getUser().getId().equals(user.getId()));
	}

	/**
	 * send unshare email notification
	 * 
	 * @param email
	 *            email address of user who the device has been shared with
	 * @param donor
	 *            device donor
	 * @param device
	 *            device
	 * @return boolean
	 */
	private boolean sendUnshareDeviceNotification(String email, UserEntity donor, LanDeviceEntity device) {

		Map<String, String> codes = new HashMap<String, String>();
		EmailNotificationService.EmailCode mail_code = null;
		if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
			codes.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
			codes.put("%USER_EMAIL%", donor.getEmail());
			codes.put("%LANDEVICE_NAME%", device.getName());
			codes.put("%SHARE_EMAIL%", email);
			mail_code = EmailNotificationService.EmailCode.UNSHARE_DEVICE_CAMERA;
		} else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
			codes.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
			codes.put("%USER_EMAIL%", donor.getEmail());
			codes.put("%LANDEVICE_NAME%", device.getName());
			codes.put("%SHARE_EMAIL%", email);
			mail_code = EmailNotificationService.EmailCode.UNSHARE_DEVICE_NAS;
		}
		return this.emailNotificationService.sendEmail(email, mail_code, donor.getLanguage(), codes, null);
	}

	private boolean sendUnshareDeviceNotification(UserEntity user, UserEntity donor, LanDeviceEntity device) {

		Map<String, String> codes = new HashMap<String, String>();
		EmailNotificationService.EmailCode mail_code = null;
		if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
			codes.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
			codes.put("%USER_EMAIL%", donor.getEmail());
			codes.put("%LANDEVICE_NAME%", device.getName());
			codes.put("%SHARE_EMAIL%", user.getUsername());
			mail_code = EmailNotificationService.EmailCode.UNSHARE_DEVICE_CAMERA;
		} else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
			codes.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
			codes.put("%USER_EMAIL%", donor.getEmail());
			codes.put("%LANDEVICE_NAME%", device.getName());
			codes.put("%SHARE_EMAIL%", user.getUsername());
			mail_code = EmailNotificationService.EmailCode.UNSHARE_DEVICE_NAS;
		}
		return this.emailNotificationService.sendEmail(user, mail_code, codes, null);

	}

	/**
	 * get shared with users
	 * 
	 * @param lanDeviceId
	 *            lan device identifier
	 * @throws InvalidSessionException
	 */
	@Override
	@Transactional(readOnly = true)
	public DeviceSharedWithResponse getDeviceSharedWith(Integer lanDeviceId) throws InvalidSessionException {

		log.trace("start deviceSharedWith(lanDeviceId=" + lanDeviceId + ")");

		// check current user logged in
		this.authUtils.ensureLoggedIn();

		// check if device id defined
		if (lanDeviceId == null) {
			return new DeviceSharedWithResponse(DeviceSharedWithResponse.DeviceSharedWithStatus.FAILED_DEVICEIDUNDEFINED);
		}

		// get
		LanDeviceEntity device = this.lanDeviceDAO.findLanDevice(lanDeviceId, this.authUtils.getCurrentUserId());
		if (device == null) {
			return new DeviceSharedWithResponse(DeviceSharedWithResponse.DeviceSharedWithStatus.FAILED_DEVICENOTFOUND);
		}

		if (device.getShares() == null) {
			return new DeviceSharedWithResponse(DeviceSharedWithResponse.DeviceSharedWithStatus.ERROR);
		}

		List<DeviceShare> users = new ArrayList<DeviceShare>();
		for (ShareEntity de_share : device.getShares()) {
			UserEntity user = de_share.getUser();
			if (user == null) {
				// recipient without an account
				users.add(new DeviceShare(de_share.getEmail(), null, de_share.getName()));
				continue;
			}
			users.add(new DeviceShare(user.getEmail(), user.getId(), de_share.getName()));
		}
		return new DeviceSharedWithResponse(DeviceSharedWithResponse.DeviceSharedWithStatus.SUCCESS, users);
	}

}
