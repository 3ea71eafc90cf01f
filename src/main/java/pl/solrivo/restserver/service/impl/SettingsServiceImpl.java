/*
 * Reads and writes the settings of LAN devices for the logged-in user or an admin, turning stored
 * device params into a DTO with Wi-Fi access point data and turning an incoming DTO back into
 * entity fields and params. Reads go through getLanDeviceSettings, which may fill in the device IP
 * and the wifi_enabled param, then add Wi-Fi access point and password data. Writes go through the
 * private updateLanDeviceSettings: it first strips the push-notification param, then compares,
 * syncs the event notification, copies fields and params, saves, and finally pushes the saved
 * entity to the device driver. Status queries map a driver's access check onto LanDeviceStatus
 * values.
 */
package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.VivotekCameraIpAddressDiscoveryService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.containerserver.landevice.WepAuthenticationType;
import pl.solrivo.containerserver.landevice.WepKeyFormat;
import pl.solrivo.containerserver.landevice.WepKeyLength;
import pl.solrivo.hm.WebViewer.shared.model.EncryptionMode;
import pl.solrivo.hm.WebViewer.shared.model.EncryptionMode.Algorithm;
import pl.solrivo.hm.WebViewer.shared.model.EncryptionMode.Encryption;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceParam;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint.WlanMode;
import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.ShareDAO;
import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse.SaveStatus;
import pl.solrivo.restserver.rest.response.SettingsResponse;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SettingsService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;

@Service
public class SettingsServiceImpl implements SettingsService {

	private static Logger log = Logger.getLogger(SettingsServiceImpl.class);
	private LanDeviceDAO lanDeviceDAO;
	private ShareDAO shareDAO;
	private EventNotificationDAO eventNotificationDAO;
	private VivotekCameraIpAddressDiscoveryService vivotekCameraIpAddressDiscoveryService;
	private AuthenticationUtils authUtils;
	private GatewayClientService gatewayClientService;
	private LanDeviceService lanDeviceService;
    private DeviceDriverFactory deviceDriverFactory;
    private GatewayDeviceConnectionService gatewayDeviceConnection;
    private ParameterService parameterService;
    private ProductManagementService productManagementService;

	public SettingsServiceImpl() {
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Autowired
	@Required
	public void setShareDAO(ShareDAO shareDAO) {
		this.shareDAO = shareDAO;
	}

	@Autowired
	@Required
	public void setEventNotificationDAO(EventNotificationDAO eventNotificationDAO) {
		this.eventNotificationDAO = eventNotificationDAO;
	}

	@Autowired
	@Required
	public void setVivotekCameraIpAddressDiscoveryService(VivotekCameraIpAddressDiscoveryService vivotekCameraIpAddressDiscoveryService) {
		this.vivotekCameraIpAddressDiscoveryService = vivotekCameraIpAddressDiscoveryService;
	}

	@Autowired
	@Required
	public void setAuthUtils(final AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}

	@Autowired
	@Required
	public void setGatewayClientService(GatewayClientService gatewayClientService) {
		this.gatewayClientService = gatewayClientService;
	}

    @Autowired
    @Required
    public void setDeviceDriverFactory(final DeviceDriverFactory deviceDriverFactory) {
        this.deviceDriverFactory = deviceDriverFactory;
    }

    @Autowired
    @Required
    public void setGatewayDeviceConnection(GatewayDeviceConnectionService gatewayDeviceConnection) {
        this.gatewayDeviceConnection = gatewayDeviceConnection;
    }

    @Autowired
    @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Autowired
    @Required
    public void setProductManagementService(ProductManagementService productManagementService) {
        this.productManagementService = productManagementService;
    }

    /**
     * Every answer built past the lookup carries CHECKING, since status is never reassigned; live
     * status comes from getLanDeviceStatus instead.
     */
    @Override
	@Transactional
    public SettingsResponse getLanDeviceSettings(Integer lanDeviceId, String appleDeviceId) throws InvalidSessionException {
		log.debug("start getLanDeviceSettings(" + lanDeviceId + ", " + appleDeviceId + ")");
		authUtils.ensureLoggedIn();
		// A null result covers both a missing device and one the current user may not access, and
		// both become NOTFOUND.
		LanDeviceEntity device = lanDeviceService.getLanDeviceByIdWithAccessVerification(lanDeviceId);
		if (device == null) {
			return new SettingsResponse(LanDeviceStatus.NOTFOUND);
		}
		LanDeviceStatus status = LanDeviceStatus.CHECKING;
		// The IP is only looked up when the device has no router_address param. The
		// LANDEVICE_NO_CAMERA_IP_CHECK parameter can turn the lookup off and keep the stored IP.
		// It runs before toDTO, so the DTO carries the discovered address.
		if (!device.hasParam("router_address")) {
            if (parameterService.getBoolParameterValue(ParameterCode.LANDEVICE_NO_CAMERA_IP_CHECK)) {
                log.debug("using device IP from the db");
            } else {
                log.debug("discovering device IP via the gc");
                device.setIpAddress(vivotekCameraIpAddressDiscoveryService.getCameraIpAddres(device));
            }
		}

		// wifi_enabled is derived once and saved, so later calls skip the driver lookup. A null
		// result saves nothing, and the next call tries again.
		if (!device.hasParam("wifi_enabled")) {
			Boolean wifiEnabled = getWifiEnabled(device);
			if (wifiEnabled != null) {
				String value = wifiEnabled ? "ON" : "OFF";
				device.setParam("wifi_enabled", value, value);
				lanDeviceDAO.updateLanDevice(device);
			}
		}
		LanDevice lanDevice = device.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, null, productManagementService, authUtils.getCurrentUserId());
		// The notification flag exists only in the returned DTO and is never stored as a device
		// param. It is ON when a notification row matches this device and token.
		if (appleDeviceId != null) {
			LanDeviceParam apn = new LanDeviceParam();
			apn.setName("iphone_notification");
			EventNotificationEntity eventNotification = eventNotificationDAO.findEventNotificationsByLanDeviceIdAndToken(lanDeviceId, appleDeviceId);
			if (eventNotification != null) {
				apn.setValue("ON");
			} else {
				apn.setValue("OFF");
			}
			lanDevice.getLanDeviceParams().add(apn);
		}
		// Both values are null for a device with no wifi_ssid param or, for the password, with
		// open or empty encryption.
		lanDevice.setWlanAccessPoint(this.recreateWlanAccessPointUponSettings(device));
		lanDevice.setWlanAccessPointPassword(this.getWifiPassword(device));
		return new SettingsResponse(status, lanDevice);
	}

	/**
	 * Returns null when the answer can't be known: no wifi_ssid param, no driver, or no default
	 * SSID from the driver. Otherwise Wi-Fi counts as on only for a non-empty SSID that differs
	 * from the default. With default 'CAM01', ssid 'CAM01' gives false and 'Home' gives true.
	 */
	private Boolean getWifiEnabled(LanDeviceEntity device) {
		String ssid = device.getParamValue("wifi_ssid");
		if (ssid == null) {
			return null;
		}

		GenericLanDevice driver = deviceDriverFactory.getDriver(device);
		if (driver == null) {
			log.warn("Not found driver for device with lanDeviceId=" + device.getLanDeviceId() + ".");
			return null;
		}

		String defaultSsid = driver.getDefaultSsid();
		if (defaultSsid == null) {
			log.warn("Driver for device with lanDeviceId=" + device.getLanDeviceId() + " has not defined default ssid.");
			return null;
		}

		return ssid != null && !ssid.equals("") && !ssid.equals(defaultSsid);
	}

	/**
	 * Rebuilds the access point from flat params. It has exactly one encryption mode, and its
	 * parts may be null when the params are empty.
	 */
	private WlanAccessPoint recreateWlanAccessPointUponSettings(LanDeviceEntity device) {
        if (device.hasParam("wifi_ssid")) {
            WlanAccessPoint wlanAccessPoint = new WlanAccessPoint();
			wlanAccessPoint.setWlanMode(getWlanMode(device));
			wlanAccessPoint.setSsid(device.getParamValue("wifi_ssid"));
			wlanAccessPoint.setBssid(device.getParamValue("wifi_bssid"));
			wlanAccessPoint.setChannel(getChannel(device));
			List<EncryptionMode> encryptionModes = new ArrayList<>();
			encryptionModes.add(recreateEncryptionModeUponSettings(device));
			wlanAccessPoint.setEncryptionModes(encryptionModes);
            return wlanAccessPoint;
		}
        return null;
	}

	/**
	 * The stored text must be an exact WlanMode constant name; any other non-blank value makes
	 * valueOf throw IllegalArgumentException.
	 */
	private WlanMode getWlanMode(LanDeviceEntity device) {
		String wlanMode = device.getParamValue("wifi_wlan_mode");
		if ((wlanMode == null) || (wlanMode.trim().equals(""))) {
			return null;
		} else {
			return WlanMode.valueOf(wlanMode);
		}
	}

	/**
	 * A non-empty value that isn't an integer makes parseInt throw NumberFormatException; empty or
	 * missing gives null.
	 */
	private Integer getChannel(LanDeviceEntity device) {
		String channel = device.getParamValue("wifi_channel");
		if ((channel == null) || (channel.equals(""))) {
			return null;
		} else {
			return Integer.parseInt(channel);
		}
	}

	private EncryptionMode recreateEncryptionModeUponSettings(LanDeviceEntity device) {
		return new EncryptionMode(getEncryption(device), getAlgorithm(device));
	}

	private Encryption getEncryption(LanDeviceEntity device) {
		String encryption = device.getParamValue("wifi_encryption");
		if ((encryption == null) || (encryption.equals(""))) {
			return null;
		} else {
			return Encryption.valueOf(encryption);
		}
	}

	private Algorithm getAlgorithm(LanDeviceEntity device) {
		// Reads the same key string that synchronizeParams writes, so the two must stay identical.
		String algorithm = device.getParamValue("wifi_alghoritm");
		if ((algorithm == null) || (algorithm.equals(""))) {
			return null;
		} else {
			return Algorithm.valueOf(algorithm);
		}
	}

	/**
	 * Mirrors what synchronizeParams writes. WEP keeps the password in wifi_wep_key1, WPA and
	 * passphrase modes keep it in wifi_pre_shared_key, and OPEN or empty gives no password.
	 */
	private String getWifiPassword(LanDeviceEntity device) {
		String enc = device.getParamValue("wifi_encryption");
		if ((enc == null) || (enc.equals("")) || (enc.equals("OPEN"))) {
			return null;
		} else {
			if (enc.equals("WEP")) {
				return device.getParamValue("wifi_wep_key1");
			} else {
				return device.getParamValue("wifi_pre_shared_key");
			}
		}
	}

	/**
	 * With no token, no notification param is added to the result.
	 */
	@Override
	@Transactional
    public SettingsResponse getLanDeviceSettings(Integer lanDeviceId) throws InvalidSessionException {
		return getLanDeviceSettings(lanDeviceId, null);
	}

    private GenericLanDevice getLanDeviceDriver(LanDeviceEntity device) {
        return deviceDriverFactory.getDriver(device);
    }

    /**
     * The NOANSWER case asks whether the gateway client can be reached. If it can, the device
     * itself is silent (NOTREACHABLE). If not, the gateway is the problem (GCNOTREACHABLE). A
     * missing driver gives ERROR, and any status without a case gives CHECKING.
     */
    private LanDeviceStatus getSettingsStatus(LanDeviceEntity device) throws InvalidSessionException {
		LanDevice dev = device.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, true, false, null, productManagementService);
        GenericLanDevice driver = getLanDeviceDriver(device);
		if (driver == null) {
			log.warn("Not found driver for device with lanDeviceId=" + device.getLanDeviceId() + ".");
			return LanDeviceStatus.ERROR;
		}
		AccessVerificationStatus deviceAccessStatus = driver.checkStatus(dev);
		switch (deviceAccessStatus) {
		  case ERROR:
			  return LanDeviceStatus.ERROR;
		  case NOACCESS:
			  return LanDeviceStatus.NOACCESS;
		  case NOANSWER: {
			  String gcNo = device.getGatewayClient().getMac();
			  return gatewayClientService.detectDeviceClient(gcNo) ? LanDeviceStatus.NOTREACHABLE : LanDeviceStatus.GCNOTREACHABLE;
		  }
		  case OK:
			  return LanDeviceStatus.OK;
		  default:
			  return LanDeviceStatus.CHECKING;
		}
	}

	/**
	 * Order matters here. The notification param must be pulled out before changedParams and
	 * synchronizeParams, or it would be compared and stored as a device param. A failed
	 * notification save returns NOTSAVED before any field or param is touched.
	 */
	private SaveResponse updateLanDeviceSettings(LanDeviceEntity device, LanDevice settings, String appleDeviceId) throws InvalidSessionException {
        log.debug("start updateLanDeviceSettings(device=" + device + ", settings=" + settings + ", appleDeviceId=" + appleDeviceId + ")");
		if (device == null) {
			return new SaveResponse(SaveStatus.NOTSAVED);
		}

        String iphoneNotificationValue = extractIPhoneNotificationFromLanDeviceParams(settings);

		boolean deviceChanged = changedParams(settings, device);

        GenericLanDevice driver = getLanDeviceDriver(device);

        if (!updateEventNotification(device, appleDeviceId, deviceChanged, iphoneNotificationValue)) return new SaveResponse(SaveStatus.NOTSAVED);
		synchronizeParams(settings, device, driver);

        // modifiedDate moves only when a name, location, description or param differs from the
        // stored device.
        if (deviceChanged) {
			device.setModifiedDate(new Date());
		}
		log.debug(">>>>> updating lan device: " + device.dump());
		// The driver only gets the saved entity, and only after the save succeeded, so a failed
		// save never reaches the device.
		LanDeviceEntity updatedDevice = lanDeviceDAO.updateLanDeviceWithTransaction(device);
		if (updatedDevice == null) {
			return new SaveResponse(SaveStatus.NOTSAVED);
		}
		driver.updateSettings(updatedDevice);

		return new SaveResponse(SaveStatus.SAVED);
	}

	/**
	 * Does nothing and returns true without a token. With ON it creates a row only if none exists;
	 * any other value, including null when the param was absent, removes an existing row. Returns
	 * false only when a new row fails to save.
	 */
	private boolean updateEventNotification(LanDeviceEntity device, String appleDeviceId, Boolean deviceChanged, String iphoneNotificationValue) {
		if (appleDeviceId != null) {
			EventNotificationEntity eventNotification = eventNotificationDAO.findEventNotificationsByLanDeviceIdAndToken(device.getLanDeviceId(), appleDeviceId);
			if (iPhoneNotificationIsOn(iphoneNotificationValue)) {
				if (eventNotification == null) {
					deviceChanged = true;
					EventNotificationEntity newEventNotification = new EventNotificationEntity();
					newEventNotification.setLanDevice(device);
					// hex tokens are treated as APNS, anything else as GCM
					if (isHex(appleDeviceId)) {
						newEventNotification.setNotificationType(EventNotificationType.APNS.name());
					} else {
						newEventNotification.setNotificationType(EventNotificationType.GCM.name());
					}
					newEventNotification.setToken(appleDeviceId);
					EventNotificationEntity savedEventNotification = eventNotificationDAO.createEventNotificationWithTransaction(newEventNotification);
					if ((savedEventNotification == null) || (savedEventNotification.getEventnotificationId() == null)) {
						log.debug("Event notifcation has not been saved: " + savedEventNotification);
						return false;
					}
				}
			} else {
				deviceChanged = true;
				if (eventNotification != null) {
					eventNotificationDAO.removeEventNotificationWithTransaction(eventNotification);
				}
			}
		}
		return true;
	}

	private boolean iPhoneNotificationIsOn(String iphoneNotificationValue) {
		return (iphoneNotificationValue != null) && (iphoneNotificationValue.equals("ON"));
	}

	/**
	 * Iterates a copy and breaks right after the first removal, so removing inside the loop is
	 * allowed. Only the first matching param is taken. The trimmed copy then replaces the settings
	 * list, which changes the caller's DTO.
	 */
	private String extractIPhoneNotificationFromLanDeviceParams(LanDevice settings) {
		String iphoneNotificationValue = null;
		ArrayList<LanDeviceParam> newParamsFromSettings = new ArrayList<LanDeviceParam>(settings.getLanDeviceParams());
		for (LanDeviceParam newParam: newParamsFromSettings) {
			if ("iphone_notification".equals(newParam.getName())) {
				iphoneNotificationValue = newParam.getValue();
				log.debug("IPHONE_NOTIFICATION param value: " + iphoneNotificationValue);
				newParamsFromSettings.remove(newParam);
				break;
			}
		}
		settings.setLanDeviceParams(newParamsFromSettings);
		return iphoneNotificationValue;
	}

	private boolean isHex(String code) {
		return code.matches("[0-9A-Fa-f]+");
	}

	@Override
	public SaveResponse updateLanDeviceSettings(Integer lanDeviceId,
			LanDevice settings, String appleDeviceId) throws InvalidSessionException {
		log.debug("start updateLanDeviceSettings(lanDeviceId=" + lanDeviceId + ", settings=" + settings + ", appleDeviceId=" + appleDeviceId + ")");
		authUtils.ensureLoggedIn();
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
		return updateLanDeviceSettings(device, settings, appleDeviceId);
	}

	/**
	 * Renames only the current user's share record, so the owner's device name is left alone.
	 */
	@Override
	@Transactional
	public SaveResponse updateSharedLanDeviceName(Integer lanDeviceId, String lanDeviceName) throws InvalidSessionException {
		log.debug("start updateSharedLanDeviceSettings(lanDeviceId=" + lanDeviceId + ", settings=" + lanDeviceName + ")");
		authUtils.ensureLoggedIn();
		ShareEntity shareEntity = shareDAO.findSharesByLanDeviceIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
		if (shareEntity == null) {
			return new SaveResponse(SaveStatus.NOTSAVED);
		}
		shareEntity.setName(lanDeviceName);
		ShareEntity updatedShareEntity = shareDAO.update(shareEntity);
		if (updatedShareEntity == null) {
			return new SaveResponse(SaveStatus.NOTSAVED);
		}
		return new SaveResponse(SaveStatus.SAVED);
	}

	@Override
	public SaveResponse updateLanDeviceSettings(Integer lanDeviceId, LanDevice settings)
			throws InvalidSessionException {
		return updateLanDeviceSettings(lanDeviceId, settings, null);
	}

	/**
	 * Requires the ADMIN role instead of a login check and loads the device without an owner
	 * filter. Admins can therefore update any device, including validTo.
	 */
	@Override
	@Transactional
	public SaveResponse updateLanDeviceSettingsAsAdmin(Integer lanDeviceId,
			LanDevice settings) throws InvalidSessionException {
		log.debug("start updateLanDeviceSettingsWithAdmin(lanDeviceId=" + lanDeviceId + ", settings=" + settings + ")");
		authUtils.ensureHasRole(Role.ADMIN);
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		return updateLanDeviceSettings(device, settings, null);
	}

    /**
     * Scalar fields are copied only when non-null in settings. Params work differently: the device
     * list is cleared and rebuilt from settings, so any stored param missing from settings drops
     * out of the list.
     */
    private void synchronizeParams(LanDevice settings, LanDeviceEntity device, GenericLanDevice driver) {
        if (settings.getName() != null) {
            device.setName(settings.getName());
        }
        if (settings.getLocation() != null) {
            device.setLocation(settings.getLocation());
        }
        if (settings.getDescription() != null) {
            device.setDescription(settings.getDescription());
        }
        if (settings.getMac() != null) {
            device.setMac(settings.getMac());
        }
        if (settings.getIpAddress() != null) {
            device.setIpAddress(settings.getIpAddress());
        }
        if (settings.getPort() != null) {
            device.setPort(settings.getPort());
        }
        if (settings.getVersion() != null) {
            device.setVersion(settings.getVersion());
        }
        if ((settings.getValidTo() != null) && (authUtils.hasRole(Role.ADMIN))) {
            device.setValidTo(settings.getValidTo());
        }
        // Both deleting and restoring set the deleted counter to the current maximum for the MAC
        // plus one; with a maximum of 3 it becomes 4. Deleting stamps deletedDate, restoring
        // stamps addedDate, and a request matching the current state changes nothing.
        if (settings.getDeleted() != null) {
            if ((settings.getDeleted()) && (!device.isDeleted())) {
                Integer maxDeleted = lanDeviceDAO.getMaxDeletedByMac(device.getMac());
                device.setDeleted(++maxDeleted);
                device.setDeletedDate(new Date());
            } else if ((!settings.getDeleted()) && (device.isDeleted())){
                Integer maxDeleted =lanDeviceDAO.getMaxDeletedByMac(settings.getMac());
                device.setDeleted(++maxDeleted);
                device.setAddedDate(new Date());
            }
        }
        if ((settings.isConfigurationStatusChanged()) && (settings.getConfigurationStatus() != null)) {
            device.setConfigurationStatus(settings.getConfigurationStatus());
        }
        Map<String,LanDeviceParamEntity> deviceParams = new HashMap<>();
        for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
            deviceParams.put(param.getName(), param);
        }
        device.getLanDeviceParams().clear();
        for (LanDeviceParam param : settings.getLanDeviceParams()) {
            log.info(">>>>> heh: " + param);
            synchronizeParam(deviceParams, param, device);
        }
        // Checked after the rebuild, so it sees the params just sent in settings.
        boolean wifiSupported = device.hasParam("wifi_ssid");
        if (wifiSupported) {
            WlanAccessPoint wlanAccessPoint = settings.getWlanAccessPoint();
            if (wlanAccessPoint != null && wlanAccessPoint.getEncryptionModes() != null) {
                // The lookup map is rebuilt from the new list. Params found there are updated in
                // place because they are already in the list; only missing names are appended.
                deviceParams.clear();
                for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
                    deviceParams.put(param.getName(), param);
                }
                String wlanMode = wlanAccessPoint.getWlanMode() == null ? "" : wlanAccessPoint.getWlanMode().toString();
                synchronizeParam(deviceParams, "wifi_wlan_mode", wlanMode, device);
                synchronizeParam(deviceParams, "wifi_ssid", wlanAccessPoint.getSsid(), device);
                synchronizeParam(deviceParams, "wifi_bssid", wlanAccessPoint.getBssid(), device);
                String channel = wlanAccessPoint.getChannel() != null ? wlanAccessPoint.getChannel().toString() : "";
                synchronizeParam(deviceParams, "wifi_channel", channel, device);
                // Encryption modes are known to be non-null here, so getEncryptionMode returns a
                // mode. One mode is chosen from the offered list, and the branches below write the
                // matching WEP or pre-shared key params.
                EncryptionMode encryptionMode = this.getEncryptionMode(wlanAccessPoint);
                String encryption = encryptionMode.getEncryption() == null ? "" : encryptionMode.getEncryption().toString();
                synchronizeParam(deviceParams, "wifi_encryption", encryption, device);
                String algorithm = encryptionMode.getAlgorithm() == null ? "" : encryptionMode.getAlgorithm().toString();
                synchronizeParam(deviceParams, "wifi_alghoritm", algorithm, device);
                // WEP is stored as open auth, a 128-bit hex key in slot 1 and default key 1. Every
                // other key param is blanked, so switching modes leaves no old key behind.
                if (encryptionMode.getEncryption() == EncryptionMode.Encryption.WEP) {
                    synchronizeParam(deviceParams, "wifi_wep_auth_mode", WepAuthenticationType.OPEN.name(), device);
                    synchronizeParam(deviceParams, "wifi_wep_key_length", WepKeyLength.LENGTH_128_BITS.name(), device);
                    synchronizeParam(deviceParams, "wifi_wep_key_format", WepKeyFormat.HEX.name(), device);
                    synchronizeParam(deviceParams, "wifi_wep_key1", settings.getWlanAccessPointPassword(), device);
                    synchronizeParam(deviceParams, "wifi_wep_key2", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key3", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key4", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_default_key", "1", device);
                    synchronizeParam(deviceParams, "wifi_pre_shared_key", "", device);
                } else if (encryptionMode.getEncryption() == EncryptionMode.Encryption.OPEN) {
                    synchronizeParam(deviceParams, "wifi_wep_auth_mode", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key_length", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key_format", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key1", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key2", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key3", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key4", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_default_key", "", device);
                    synchronizeParam(deviceParams, "wifi_pre_shared_key", "", device);
                } else {
                    synchronizeParam(deviceParams, "wifi_wep_auth_mode", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key_length", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key_format", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key1", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key2", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key3", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_key4", "", device);
                    synchronizeParam(deviceParams, "wifi_wep_default_key", "", device);
                    synchronizeParam(deviceParams, "wifi_pre_shared_key", settings.getWlanAccessPointPassword(), device);
                }
            }
        }
    }

	/**
	 * Reuses the stored entity when the name matches, which keeps its identity and remote value.
	 * New names get a fresh entity with a null remote value. The matched name is taken out of the
	 * map, so a later duplicate name in settings becomes a second new entity.
	 */
	private void synchronizeParam(Map<String, LanDeviceParamEntity> deviceParams, LanDeviceParam param, LanDeviceEntity device) {
		LanDeviceParamEntity newParam = deviceParams.get(param.getName());
		log.trace("processing param from db: " + newParam);
		log.trace("processing param from ui: " + param);
		if (newParam == null) {
			newParam = new LanDeviceParamEntity();
			newParam.setName(param.getName());
			newParam.setValue(param.getValue());
			newParam.setRemoteValue(null);
			device.getLanDeviceParams().add(newParam);
			log.trace("new param: " + newParam);
		} else {
			if (isChanged(newParam.getValue(), param.getValue())) {
			}
			newParam.setValue(param.getValue());
			device.getLanDeviceParams().add(newParam);
			deviceParams.remove(param.getName());
			log.trace("old param: " + newParam);
		}
	}

	/**
	 * Treats two nulls as equal and a null against a non-null as different; otherwise compares
	 * with equals.
	 */
	private boolean isChanged(String newValue, String value) {
		if ((newValue == null) && (value == null)) {
			return false;
		}
		return (newValue == null && value != null) || (newValue != null && value == null) || !newValue.equals(value);
	}

    /**
     * Unlike the other overload, a matched entity is not added again, since the caller's list
     * already holds it after the rebuild.
     */
    private void synchronizeParam(Map<String, LanDeviceParamEntity> deviceParams, String paramName, String paramValue, LanDeviceEntity device) {
        LanDeviceParamEntity newParam = deviceParams.get(paramName);
        log.trace("processing param: " + paramName + " ---> " + paramValue);
        if (newParam == null) {
            newParam = new LanDeviceParamEntity();
            newParam.setName(paramName);
            newParam.setValue(paramValue);
            newParam.setRemoteValue(null);
            device.getLanDeviceParams().add(newParam);
            log.trace("new param: " + newParam);
        } else {
            if (isChanged(newParam.getValue(), paramValue)) {
            }
            newParam.setValue(paramValue);
            deviceParams.remove(paramName);
            log.trace("old param: " + newParam);
        }
    }

	@SuppressWarnings("unused")
    private void clearWifiSettings(LanDeviceEntity device) {
        for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
            if (param.getName().contains("wifi")) {
                param.setValue("");
            }
        }
    }

	/**
	 * Returns false when either side or its param list is null. Params are compared as whole
	 * name-to-value maps, so one extra, missing or differing param counts as a change. A null
	 * name, location or description in settings is never a change.
	 */
	private boolean changedParams(LanDevice settings, LanDeviceEntity device) {
		if ((settings != null) && (settings.getLanDeviceParams() != null)) {
			if ((device != null) && (device.getLanDeviceParams() != null)) {
				if ((settings.getName() != null) && !settings.getName().equals(device.getName())) {
					return true;
				}
				if ((settings.getLocation() != null) && !settings.getLocation().equals(device.getLocation())) {
					return true;
				}
				if ((settings.getDescription() != null) && !settings.getDescription().equals(device.getDescription())) {
					return true;
				}
				Map<String,String> settingsParams = new HashMap<>();
				for (LanDeviceParam param : settings.getLanDeviceParams()) {
					settingsParams.put(param.getName(), param.getValue());
				}
				Map<String,String> deviceParams = new HashMap<>();
				for (LanDeviceParamEntity param : device.getLanDeviceParams()) {
					deviceParams.put(param.getName(), param.getValue());
				}
				if (!settingsParams.equals(deviceParams)) {
					return true;
				}
				return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Runs the same access check as the read path, so an inaccessible device reports NOTFOUND
	 * before any driver call.
	 */
	@Override
	@Transactional
    public LanDeviceStatus getLanDeviceStatus(Integer ldId) throws InvalidSessionException {
		log.debug("start getLanDeviceStatus(ldId=" + ldId + ")");
		authUtils.ensureLoggedIn();
		LanDeviceEntity device = lanDeviceService.getLanDeviceByIdWithAccessVerification(ldId);
		if (device == null) {
			return LanDeviceStatus.NOTFOUND;
		}
		return getSettingsStatus(device);
	}

	/**
	 * In infrastructure mode WPA2 is preferred over WPA, and AES over TKIP within each; other
	 * modes skip the WPA choices. Then WEP, then passphrase, and OPEN when nothing matches. For
	 * example, [WPA/TKIP, WPA2/TKIP] in infrastructure mode gives WPA2/TKIP, while the same list
	 * in another mode gives OPEN.
	 */
	private EncryptionMode getEncryptionMode(WlanAccessPoint wlanAccessPoint) {
		if (wlanAccessPoint == null) {
			return null;
		}
		if (wlanAccessPoint.getEncryptionModes() == null) {
			return null;
		}
		if (wlanAccessPoint.getWlanMode() == WlanMode.INFRASTRUCTURE) {
			if (containsEncryptionMode(wlanAccessPoint, Encryption.WPA2, Algorithm.AES_CCMP)) {
				return new EncryptionMode(Encryption.WPA2, Algorithm.AES_CCMP);
			} else if (containsEncryptionMode(wlanAccessPoint, Encryption.WPA2, Algorithm.TKIP)) {
				return new EncryptionMode(Encryption.WPA2, Algorithm.TKIP);
			} else if (containsEncryptionMode(wlanAccessPoint, Encryption.WPA, Algorithm.AES_CCMP)) {
				return new EncryptionMode(Encryption.WPA, Algorithm.AES_CCMP);
			} else if (containsEncryptionMode(wlanAccessPoint, Encryption.WPA, Algorithm.TKIP)) {
				return new EncryptionMode(Encryption.WPA, Algorithm.TKIP);
			}
		}
		if (containsEncryptionMode(wlanAccessPoint, Encryption.WEP, Algorithm.WEP)) {
			return new EncryptionMode(Encryption.WEP, Algorithm.WEP);
		} else if (containsEncryptionMode(wlanAccessPoint, Encryption.PASSPHRASE, Algorithm.UNKNOWN)) {
			return new EncryptionMode(Encryption.PASSPHRASE, Algorithm.UNKNOWN);
		} else {
			return new EncryptionMode(Encryption.OPEN, Algorithm.NONE);
		}
	}

	/**
	 * A mode matches only when both the encryption and the algorithm are equal; the same
	 * encryption with another algorithm is no match.
	 */
	private boolean containsEncryptionMode(WlanAccessPoint wlanAccessPoint, Encryption encryption, Algorithm algorithm) {
		log.debug("start containsEncryptionMode(wlanAccessPoint=" + wlanAccessPoint + ", encryption=" + encryption + ", algorithm=" + algorithm + ")");
		for (EncryptionMode mode : wlanAccessPoint.getEncryptionModes()) {
			if ((mode.getEncryption() == encryption) && (mode.getAlgorithm() == algorithm)) {
				return true;
			}
		}
		return false;
	}
}
