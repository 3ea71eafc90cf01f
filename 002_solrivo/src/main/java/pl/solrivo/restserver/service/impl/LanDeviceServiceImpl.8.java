package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.HttpProxyVerificationResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.hm.WebViewer.shared.model.DeviceShare;
import pl.solrivo.hm.WebViewer.shared.model.DeviceSharedWithResponse;
import pl.solrivo.hm.WebViewer.shared.model.ShareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.UnshareDeviceResponse;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.Account;
import pl.solrivo.restserver.rest.response.CancelPairingResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

    private LanDeviceDAO lanDeviceDAO;
    private GatewayClientDAO gatewayClientDAO;
    private AuthenticationUtils authUtils;
    private EmailNotificationService emailNotificationService;
    private UserDAO userDAO;

    private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

    @Override
    @Transactional
    public ShareDeviceResponse shareLanDevice(Integer lanDeviceId, String email) throws InvalidSessionException {
        log.trace("start shareLanDevice(lanDeviceId=" + lanDeviceId + ", email=" + email + ")");
        authUtils.ensureLoggedIn();
        if (lanDeviceId == null) {
            return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_DEVICEIDUNDEFINED);
        }
        if (email == null || email.trim().isEmpty()) {
            return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_EMAILUNDEFINED);
        }
        UserEntity donor = authUtils.getCurrentUser();
        LanDeviceEntity device = lanDeviceDAO.findLanDevice(lanDeviceId, donor.getId());
        if (device == null) {
            return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_DEVICENOTFOUND);
        }
        UserEntity recipient = null;
        try {
            recipient = userDAO.findUserByEmailAddress(email);
        } catch (RuntimeException re) {
            return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.ERROR);
        }
        if (recipient == null) { // User with email, not found - share with email
            if (isDeviceShared(device, email)) {
                return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_DEVICESHAREDALREADY);
            } else {
                device.addShare(email);
                if (lanDeviceDAO.updateLanDevice(device) == null) {
                    return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.ERROR);
                }
                // Send invitation email
                if (!sendShareDeviceInvitation(email, donor, device)) {
                    return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_EMAILPROBLEM);
                }
            }
        } else { // User with email found - share with user
            if (isDeviceShared(device, recipient)) {
                return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_DEVICESHAREDALREADY);
            } else {
                device.addShare(recipient);
                if (lanDeviceDAO.updateLanDevice(device) == null) {
                    return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.ERROR);
                }
                // Send notification email
                if (!sendShareDeviceNotification(recipient, donor, device)) {
                    return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.FAILED_EMAILPROBLEM);
                }
            }
        }
        return new ShareDeviceResponse(ShareDeviceResponse.ShareDeviceStatus.SUCCESS);
    }

    // Checks whether lanDevice is shared with email
    private boolean isDeviceShared(LanDeviceEntity device, String email) {
        for (ShareEntity share : device.getShares()) {
            if (share.getEmail() != null && share.getEmail().equals(email)) {
                return true;
            }
        }
        return false;
    }

    // Checks whether lanDevice is shared with recipient
    private boolean isDeviceShared(LanDeviceEntity device, UserEntity recipient) {
        for (ShareEntity share : device.getShares()) {
            if (share.getUser() != null && share.getUser().getId().equals(recipient.getId())) {
                return true;
            }
        }
        return false;
    }

    // Sends share device invitation email
    private boolean sendShareDeviceInvitation(String recipient, UserEntity donor, LanDeviceEntity device) {
        Map<String, String> placeholders = new HashMap<>();
        EmailNotificationService.EmailCode emailCode = null;
        if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
            emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_INVITATION_CAMERA;
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient);
        } else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
            emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_INVITATION_NAS;
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient);
        }
        return emailNotificationService.sendEmail(recipient, emailCode, donor.getLanguage(), placeholders, null);
    }

    // Sends share device notification email
    private boolean sendShareDeviceNotification(UserEntity recipient, UserEntity donor, LanDeviceEntity device) {
        Map<String, String> placeholders = new HashMap<>();
        EmailNotificationService.EmailCode emailCode = null;
        if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
            emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_CAMERA;
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
        } else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
            emailCode = EmailNotificationService.EmailCode.SHARE_DEVICE_NAS;
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
        }
        return emailNotificationService.sendEmail(recipient, emailCode, placeholders, null);
    }

    @Override
    @Transactional
    public UnshareDeviceResponse unshareLanDevice(Integer lanDeviceId, String email) throws InvalidSessionException {
        log.trace("start unshareLanDevice(lanDeviceId=" + lanDeviceId + ", email=" + email + ")");
        authUtils.ensureLoggedIn();
        if (lanDeviceId == null) {
            return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICEIDUNDEFINED);
        }
        LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
        if (device == null) {
            return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICENOTFOUND);
        }
        UserEntity claimant = authUtils.getCurrentUser();
        if (isOwnerOfDevice(claimant, device)) {
            if (email == null || email.trim().isEmpty()) {
                return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_EMAILUNDEFINED);
            }
            UserEntity recipient = null;
            try {
                recipient = userDAO.findUserByEmailAddress(email);
            } catch (RuntimeException re) {
                return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.ERROR);
            }
            if (recipient == null) { // User with email, not found - unshare email
                if (!isDeviceShared(device, email)) {
                    return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
                } else {
                    device.removeShare(email);
                    if (lanDeviceDAO.updateLanDevice(device) == null) {
                        return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.ERROR);
                    }
                    // Send notification email
                    if (!sendUnshareDeviceNotification(email, claimant, device)) {
                        return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_EMAILPROBLEM);
                    }
                }
            } else { // User with email found - unshare user
                if (!isDeviceShared(device, recipient)) {
                    return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
                } else {
                    device.removeShare(recipient);
                    if (lanDeviceDAO.updateLanDevice(device) == null) {
                        return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.ERROR);
                    }
                    // Send notification email
                    if (!sendUnshareDeviceNotification(recipient, claimant, device)) {
                        return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_EMAILPROBLEM);
                    }
                }
            }
        } else { // Recipient wants to get rid of device
            if (!isDeviceShared(device, claimant)) {
                return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.FAILED_DEVICENOTSHARED);
            } else {
                device.removeShare(claimant);
                if (lanDeviceDAO.updateLanDevice(device) == null) {
                    return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.ERROR);
                }
            }
        }
        return new UnshareDeviceResponse(UnshareDeviceResponse.UnshareDeviceStatus.SUCCESS);
    }

    // Whether user is owner of lanDevice
    private boolean isOwnerOfDevice(UserEntity user, LanDeviceEntity device) {
        return device.getUser().getId().equals(user.getId());
    }

    // Sends unshare device notification email
    private boolean sendUnshareDeviceNotification(String recipient, UserEntity donor, LanDeviceEntity device) {
        Map<String, String> placeholders = new HashMap<>();
        EmailNotificationService.EmailCode emailCode = null;
        if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient);
            emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_CAMERA;
        } else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient);
            emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_NAS;
        }
        return emailNotificationService.sendEmail(recipient, emailCode, donor.getLanguage(), placeholders, null);
    }

    // Sends unshare device notification email
    private boolean sendUnshareDeviceNotification(UserEntity recipient, UserEntity donor, LanDeviceEntity device) {
        Map<String, String> placeholders = new HashMap<>();
        EmailNotificationService.EmailCode emailCode = null;
        if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("camera")) {
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
            emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_CAMERA;
        } else if (device.getDeviceDesc().getClassDevice().equalsIgnoreCase("NAS")) {
            placeholders.put("%USER_NAME%", donor.getFirstname() + " " + donor.getLastname());
            placeholders.put("%USER_EMAIL%", donor.getEmail());
            placeholders.put("%LANDEVICE_NAME%", device.getName());
            placeholders.put("%SHARE_EMAIL%", recipient.getUsername());
            emailCode = EmailNotificationService.EmailCode.UNSHARE_DEVICE_NAS;
        }
        return emailNotificationService.sendEmail(recipient, emailCode, placeholders, null);
    }

    @Override
    @Transactional(readOnly = true)
    public DeviceSharedWithResponse getDeviceSharedWith(Integer lanDeviceId) throws InvalidSessionException {
        log.trace("start deviceSharedWith(lanDeviceId=" + lanDeviceId + ")");
        authUtils.ensureLoggedIn();
        if (lanDeviceId == null) {
            return new DeviceSharedWithResponse(DeviceSharedWithResponse.DeviceSharedWithStatus.FAILED_DEVICEIDUNDEFINED);
        }
        LanDeviceEntity device = lanDeviceDAO.findLanDevice(lanDeviceId, authUtils.getCurrentUserId());
        if (device == null) {
            return new DeviceSharedWithResponse(DeviceSharedWithResponse.DeviceSharedWithStatus.FAILED_DEVICENOTFOUND);
        }
        if (device.getShares() == null) {
           return new DeviceSharedWithResponse(DeviceSharedWithResponse.DeviceSharedWithStatus.ERROR);
        }
        List<DeviceShare> shares = new ArrayList<>();
        for (ShareEntity share : device.getShares()) {
            UserEntity user = share.getUser();
            if (user == null) {
                shares.add(new DeviceShare(share.getEmail(), null, share.getName()));
                continue;
            }
            shares.add(new DeviceShare(user.getEmail(), user.getId(), share.getName()));
        }
        return new DeviceSharedWithResponse(DeviceSharedWithResponse.DeviceSharedWithStatus.SUCCESS, shares);
    }


    @Override
    @Transactional
    public LanDeviceEntity getLanDeviceByIdWithAccessVerification(Integer lanDeviceId) throws InvalidSessionException {
        log.trace("start getLanDeviceByIdWithAccessVerification(lanDeviceId=" + lanDeviceId + ")");
        authUtils.ensureLoggedIn();

        LanDeviceEntity lanDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);

        if (authUtils.hasRole(AuthenticationUtils.Role.ADMIN)) {
            return lanDevice;
        }

        Integer currentUserId
            = authUtils.getCurrentUserId();
        if (lanDevice == null) {
            log.debug("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=" + lanDeviceId + ") - not found lanDevice, returning null");
            return null;
        }
        if (currentUserId.equals(lanDevice.getUser().getId())) {
            log.debug("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=" + lanDeviceId + ") - lanDevice belongs to current user - returning lanDevice=" + lanDevice.toString());
            return lanDevice;
        }
        if (lanDevice.getShares().isEmpty()) {
            log.debug("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=" + lanDeviceId + ") - lanDevice does not belong to current and doesn't have shares - returning null");
            return null;
        }
        for (ShareEntity share : lanDevice.getShares()) {
            if (currentUserId.equals((share.getUser() != null) ? share.getUser().getId() : null)) {
                log.debug("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=" + lanDeviceId + ") - lanDevice shared with current user - returning lanDevice=" + lanDevice.toString());
                return lanDevice;
            }
        }
        log.trace("exit getLanDeviceByIdWithAccessVerification(lanDeviceId=" + lanDeviceId + ") - lanDevice does not belong to current and user_id not found in shares - returning null");
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Account> getPairing(String mac) {
        List<Object[]> objects = lanDeviceDAO.getAccounts(mac);
        log.debug("pairing details requested for LD " + mac);
        List<Account> accounts = new ArrayList<>();
        for (Object[] object : objects) {
            Account account = new Account();
            account.setEmail((String) object[0]);
            account.setName(getName((String) object[1]) + " " + getName((String) object[2]));
            accounts.add(account);
        }

        Collections.sort(accounts, new AccountNameComparator());
        return accounts;
    }

    private String getName(String name) {
        return name == null ? "" : name.trim();
    }

    @Override
    @Transactional
    public CancelPairingResponse cancelPairing(String mac, String email) {
        List<LanDeviceEntity> devices = lanDeviceDAO.findNotDeletedLanDevicesByMac(mac);
        if (devices.isEmpty()) {
            log.debug("cannot cancel pairing for LD " + mac + ": no such lan device");
            return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
        }
        LanDeviceEntity lanDevice = getDeviceBelongsToUser(devices, email);
        if (lanDevice == null) {
            log.debug("cannot cancel pairing for LD " + mac + ": no such lan device");
            return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
        }
        if (!removeLanDevice(lanDevice)) {
            log.debug("cannot cancel pairing for LD " + mac + ": failed to delete device");
            return new CancelPairingResponse(CancelPairingResponse.Status.ERROR);
        }
        return new CancelPairingResponse(CancelPairingResponse.Status.SUCCESS);
    }

    private LanDeviceEntity getDeviceBelongsToUser(List<LanDeviceEntity> devices, String email) {
        for (LanDeviceEntity device : devices) {
            if (device.getUser().getEmail().equals(email)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public HttpProxyVerificationResponse verifyHttpProxyConnection(String deviceId, int gcId, int ldId) throws InvalidSessionException {
        log.debug("starting HTTP proxy verification for device " +  deviceId + ", gc " + gcId + ", LD " + ldId);
        authUtils.ensureLoggedIn();
        UserEntity user = authUtils.getCurrentUser();
        if (user == null) {
            log.debug("failed to get current user");
            return null;
        }

        // check if GC belongs to user
        GatewayClientEntity gc = gatewayClientDAO.findGatewayClientByMacAndUserId(deviceId, user.getId());
        if (gc == null) {
            log.debug("received HTTP proxy verification request from GC " + deviceId + " that doesn't belong to current user " + user.getId());
            return null;
        }

        String address = null;
        short port = 0;

        // if requested LD, check if exists and if belongs to user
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

        // if all is fine - return address/port
        return new HttpProxyVerificationResponse(address, port);
    }

    @Override
    @Transactional
    public boolean updateLanDeviceParam(Integer deviceId, String name, String value, String remoteValue){
        log.trace("start updateLanDeviceParam(deviceId=" + deviceId + ", name=" + name + ", value=" + value + ", remoteValue=" + remoteValue +  ")");
        LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(deviceId);
        if(device == null){
            log.trace("Not foud device with id=" + deviceId + ".");
            return false;
        }
        device.setParam(name, value, remoteValue);
        return lanDeviceDAO.updateLanDevice(device) != null;
    }
}
