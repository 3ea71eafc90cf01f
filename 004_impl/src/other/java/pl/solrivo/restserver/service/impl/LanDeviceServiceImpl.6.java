/*
 * Manages LAN devices through a Spring service: it loads devices with LanDeviceDAO, picks a driver
 * from DeviceDriverFactory and checks that the device's gateway client is connected before any
 * driver call. Most device operations run the same guard chain (device found, driver found,
 * gateway connected) and turn each failed guard into its own status value rather than throwing. A
 * firmware upgrade stores FIRMWARE_UPGRADE on the device before calling the driver, then stores OK
 * with the outcome, and writes each attempt to the event log. Product methods report trial dates
 * for an activation code, and apply the validity end action (lock or downgrade) to expired devices
 * before emailing their owner. Public methods that touch user data call AuthenticationUtils first,
 * and admin operations require the ADMIN role.
 */
package pl.solrivo.restserver.service.impl;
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
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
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

    /**
     * Package-private and without any session check, so callers must authorize first. Guards run
     * in order and the first failure wins: a device with no driver reports FAILED_DRIVERNOTFOUND
     * even when its gateway is offline. The device is assumed to have a gateway client.
     */
    CheckConfigurationStatus checkLanDeviceConfiguration(Integer lanDeviceId) {
        log.trace(new StringBuilder().append("start checkLanDeviceConfiguration(lanDeviceId=").append(lanDeviceId).append(")").toString());

        LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
        if (device == null) return CheckConfigurationStatus.FAILED_DEVICENOTFOUND;
        GenericLanDevice driver = deviceDriverFactory.getDriver(device);
        if (driver == null) return CheckConfigurationStatus.FAILED_DRIVERNOTFOUND;
        if (!gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getSerialNumber()))
            return CheckConfigurationStatus.FAILED_DEVICENOTCONNECTED;
        // Once every guard passes, the driver alone decides the returned status.
        return driver.checkConfiguration(device);
    }

    @Override
    @Transactional
    public ReconfigurationDeviceStatus reconfigureLanDeviceAsAdmin(Integer lanDeviceId)
            throws InvalidSessionException {
        log.trace(
                new StringBuilder().append("start reconfigureLanDeviceAsAdmin(lanDeviceId=").append(lanDeviceId).append(")").toString());
        // The role check runs before any database access; reconfigureLanDevice itself checks
        // nothing, so it must not be exposed without such a check.
        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        return reconfigureLanDevice(lanDeviceId);
    }

    /**
     * Uses the same guard order as checkLanDeviceConfiguration, mapped onto
     * ReconfigurationDeviceStatus values.
     */
    ReconfigurationDeviceStatus reconfigureLanDevice(Integer lanDeviceId) {
        log.trace(new StringBuilder().append("start reconfigureLanDevice(lanDeviceId=").append(lanDeviceId).append(")").toString());

        LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
        if (device == null) return ReconfigurationDeviceStatus.FAILED_DEVICENOTFOUND;
        GenericLanDevice driver = deviceDriverFactory.getDriver(device);
        if (driver == null) return ReconfigurationDeviceStatus.FAILED_DRIVERNOTFOUND;
        if (!gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getSerialNumber()))
            return ReconfigurationDeviceStatus.FAILED_DEVICENOTCONNECTED;

        GenericLanDevice.ConfigurationStatus status = driver.reconfigure(device);
        // Only SUCCESS writes the entity back; FAILED and MANUAL leave the stored row untouched.
        switch (status) {
            case SUCCESS:
                lanDeviceDAO.updateLanDeviceWithTransaction(device);
                return ReconfigurationDeviceStatus.SUCCESS;
            case FAILED:
                return ReconfigurationDeviceStatus.FAILED;
            case MANUAL:
                return ReconfigurationDeviceStatus.MANUAL;
            // Any driver status not listed above, including ones added later to
            // ConfigurationStatus, is reported as ERROR.
            default:
                return ReconfigurationDeviceStatus.ERROR;
        }
    }

    @Override
    @Transactional(readOnly = true)
    public LanDevice getLanDevice(Integer lanDeviceId, String remoteIPAddress)
            throws InvalidSessionException {
        log.trace(new StringBuilder().append("start getLanDevice(lanDeviceId=").append(lanDeviceId).append(")").toString());
        this.authUtils.ensureLoggedIn();
        // The entity comes from an access-checked lookup, so the caller only sees devices allowed
        // for the current user.
        LanDeviceEntity device = getLanDeviceByIdWithAccessVerification(lanDeviceId);
        LanDevice ld = device.toDTO(this.gatewayDeviceConnection,
                this.deviceDriverFactory, true, true, true, this.videoStreamService,
                this.productManagementService, this.authUtils.getCurrentUserId());
        // The caller's remote address is passed along with the DTO so the local IP address can be
        // set on the result before it is returned.
        detectAndSetLocalIpAddress(remoteIPAddress, ld);
        return ld;
    }

    @Override
    public Map<Integer, LanDeviceStatus> getStatus() throws InvalidSessionException {
        this.authUtils.ensureLoggedIn();
        Map<Integer, LanDeviceStatus> devicesStatus = new HashMap<Integer, LanDeviceStatus>();
        List<LanDeviceEntity> devices = this.lanDeviceDAO.findLanDevicesByUserId(this.authUtils.getCurrentUserId(), false);
        List<LanDeviceEntity> sharedDevices = this.lanDeviceDAO.findLanDevicesSharedWithUser(this.authUtils.getCurrentUserId(),null);
        // If the owned list is null the shared list is used alone; if both are null an empty map
        // is returned instead of null.
        if (devices == null) devices = sharedDevices;
        else if (sharedDevices!=null)   devices.addAll(sharedDevices);
        if (devices == null)
            return devicesStatus;
        for (LanDeviceEntity device : devices) {
            // Each status makes its own calls per device (an event query and parameter lookups),
            // so the cost grows with the number of devices.
            LanDeviceStatus deviceStatus = new LanDeviceStatus(hasActiveEvent(device),
                    isIlluminationEnabled(device),
                    isFirmwareUpgrade(device),
                    device.getUpgradeStatus());
            devicesStatus.put(device.getLanDeviceId(), deviceStatus);
        }
        return devicesStatus;
    }
    private boolean hasActiveEvent(LanDeviceEntity device){
        // True when the DAO returns any active event for the device, false when it returns null.
        EventEntity event=eventDAO.getActiveEvent(device.getLanDeviceId());
        if (event!=null) return true;
        return false;
    }
    private boolean isIlluminationEnabled(LanDeviceEntity device) {
        // Case-sensitive: only the exact value "ON" counts; "on", null or a missing parameter all
        // give false.
        return "ON".equals(device.getParamValue("illumination"));
    }
    private boolean isFirmwareUpgrade(LanDeviceEntity device){
        // Enum constants are singletons, so the identity comparison is enough here.
        if (LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE == device.getConfigurationStatus()) return true;
        return false;
    }
    @Override
    public Rssi checkRssi(Integer lanDeviceId) throws InvalidSessionException {
        log.trace(new StringBuilder().append("start checkRssi(lanDeviceId=").append(lanDeviceId).append(")").toString());
        this.authUtils.ensureLoggedIn();

        if (lanDeviceId == null) return new Rssi(Rssi.CheckRssiStatus.FAILED_INVALIDDEVICEID);

        LanDeviceEntity device = this.lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId,
                this.authUtils.getCurrentUserId());
        if (device == null)
            return new Rssi(Rssi.CheckRssiStatus.FAILED_DEVICENOTFOUND);
        if (!this.gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getSerialNumber())) {
            return new Rssi(Rssi.CheckRssiStatus.FAILED_DEVICEDISCONNECTED);
        }
        GenericLanDevice driver = this.deviceDriverFactory.getDriver(device);
        if (driver == null) return new Rssi(Rssi.CheckRssiStatus.FAILED_DRIVERNOTFOUND);

        Integer rssi = driver.checkRSSI(device);
        // A null reading from the driver becomes ERROR with a null value; any number, including
        // zero or negative dBm, counts as SUCCESS.
        Rssi.CheckRssiStatus status = (rssi == null) ? Rssi.CheckRssiStatus.ERROR : Rssi.CheckRssiStatus.SUCCESS;
        return new Rssi(status, rssi);
    }
    @Override
    @Transactional
    public void updateLanDeviceAfterConnect(String gatewayClientMacAddress) {
        updateIpAddresses(gatewayClientMacAddress);
        updateLanDevicesVersion(gatewayClientMacAddress);
        if (this.parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_AUTO_CORRECT_CONFIG)) {
            verifyLanDevicesConfiguration(gatewayClientMacAddress);
        }
    }
    @Override
    public UpgradeFirmwareStatus upgradeFirmware(Integer lanDeviceId) throws InvalidSessionException {
        log.trace(new StringBuilder().append("start upgradeFirmware(lanDeviceId=").append(lanDeviceId).append(")").toString());
        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        if (lanDeviceId == null) {
            logFirmwareUpgrade(null, UpgradeFirmwareStatus.FAILED_INVALIDDEVICEID,
                    new StringBuilder().append("Attempt to make upgrade for device with lanDeiceId=").append(lanDeviceId).append(".").toString());
            return UpgradeFirmwareStatus.FAILED_INVALIDDEVICEID;
        }
        LanDeviceEntity device = this.lanDeviceDAO.findLanDeviceById(lanDeviceId);
        if (device == null) {
            logFirmwareUpgrade(null, UpgradeFirmwareStatus.FAILED_DEVICENOTFOUND,
                    new StringBuilder().append("Attempt to make upgrade for device with lanDeiceId=").append(lanDeviceId).append(".").toString());
            return UpgradeFirmwareStatus.FAILED_DEVICENOTFOUND;
        }

        // A device already marked FIRMWARE_UPGRADE refuses a second upgrade, which keeps two
        // upgrades from overlapping on one device.
        if (device.getConfigurationStatus() == LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE) {
            logFirmwareUpgrade(null, UpgradeFirmwareStatus.FAILED_UPGRADEINPROGRESS,
                    new StringBuilder().append("Attempt to make upgrade for device with lanDeiceId=").append(lanDeviceId).append(".").toString());
            return UpgradeFirmwareStatus.FAILED_UPGRADEINPROGRESS;
        }
        GenericLanDevice driver = this.deviceDriverFactory.getDriver(device);
        if (driver == null) {
            logFirmwareUpgrade(device, UpgradeFirmwareStatus.FAILED_DRIVERNOTFOUND, null);
            return UpgradeFirmwareStatus.FAILED_DRIVERNOTFOUND;
        }

        // Tri-state result: null means the latest version is unknown, true means nothing to do,
        // false means an upgrade is needed.
        Boolean firmwareUpToDate = driver.isFirmwareUpToDate(device);
        if (firmwareUpToDate == null) {
            logFirmwareUpgrade(device, UpgradeFirmwareStatus.FAILED_LATESTVERSIONUNDEFINED, null);
            return UpgradeFirmwareStatus.FAILED_LATESTVERSIONUNDEFINED;
        }
        // Unboxed only after the null check above, so no NullPointerException is possible here.
        if (firmwareUpToDate) {
            logFirmwareUpgrade(device, UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE, null);
            return UpgradeFirmwareStatus.FAILED_FIRMWAREISUPTODATE;
        }
        if (!this.gatewayClientService.isGatewayClientConnected(device.getGatewayClient().getSerialNumber())) {
            logFirmwareUpgrade(device, UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED, null);
            return UpgradeFirmwareStatus.FAILED_DEVICEDISCONNECTED;
        }

        // The in-progress state is saved before the driver call, so the check above and getStatus
        // see the upgrade while it runs. A failed save only logs a warning and the upgrade goes
        // ahead.
        device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.FIRMWARE_UPGRADE);
        device.setUpgradeDate(this.systemSupport.getCurrentDate());
        // Clearing the previous outcome keeps an old SUCCESS or FAILURE from showing while the new
        // attempt is in progress.
        device.setUpgradeStatus(null);
        if (this.lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
            log.warn(new StringBuilder().append("Failed to change device configuration status to 'FIRMWARE_UPGRADE' for device with lanDeviceId=").append(lanDeviceId).toString());
        }
        boolean status = driver.upgradeFirmware(device);
        log.debug(new StringBuilder().append("upgrade firmware staus for device with lanDeviceId=").append(lanDeviceId).append(": ").append(status).append(".").toString());

        if (status){
            logFirmwareUpgrade(device, UpgradeFirmwareStatus.SUCCESS, null);
            device.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.SUCCESS);
        } else {
            logFirmwareUpgrade(device, UpgradeFirmwareStatus.ERROR, null);
            device.setUpgradeStatus(LanDevice.FirmwareUpgradeStatus.FAILURE);
        }
        // The configuration status goes back to OK whatever the driver returned; the outcome
        // itself is kept in upgradeStatus.
        device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.OK);
        if (this.lanDeviceDAO.updateLanDeviceWithTransaction(device) == null) {
            log.warn(new StringBuilder().append("Failed to restore device configuration status for device with lanDeviceId=").append(lanDeviceId).toString());
        }
        return status ? UpgradeFirmwareStatus.SUCCESS : UpgradeFirmwareStatus.ERROR;
    }
    private void logFirmwareUpgrade(LanDeviceEntity device, UpgradeFirmwareStatus status, String description) {
        // Early failures pass a null device, so the event is recorded with empty MAC and IP
        // strings; the status enum name is stored as the event result.
        String mac = device==null?"":device.getMac();
        String ip=device==null?"":device.getIpAddress();
        this.eventlogService.registerEventlog(LDEventType.FIRMWAREUPGRADE, mac, ip, status.name(), description);
    }
    @Override
    public CheckDeviceTrialProductResponse checkDeviceTrialProduct(String activationCode) throws InvalidSessionException {
        log.trace(new StringBuilder().append("checkDeviceProduct(activationCode=").append(activationCode).append(")").toString());

        // The activation code is resolved to a MAC address; a null result means the code is
        // invalid and nothing else is looked up.
        String macAddress = this.activationCodeHandler.getMacAddress(activationCode);
        if (macAddress == null) {
            return new CheckDeviceTrialProductResponse(
                    CheckDeviceTrialProductResponse.CheckDeviceProductStatus.FAILED_CODEINCORRECT);
        }
        boolean automaticTrial = "ON".equals(this.productManagementService.getUserFeatureValue(UserFeatureCode.AUTOMATIC_TRIAL));
        LanDeviceEntity device = this.lanDeviceDAO.findLatestLanDeviceByMac(macAddress);
        // A MAC that belongs only to a gateway client returns SUCCESS at once, before any trial
        // data is read.
        if (deviceIsGatewayClientOnly(macAddress))
            return new CheckDeviceTrialProductResponse(
                    CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true);

        // Detailed trial dates are returned only for a device that has already started a trial.
        // Its trial product comes from the current user's TRIAL product.
        if ((device != null) && (device.getTrialProductDate() != null)) {
            ProductEntity trialProduct = this.productManagementService.getProduct(this.authUtils.getCurrentUserId(),
                    DeviceProduct.DeviceProductType.TRIAL);
            if (trialProduct == null) {
                log.warn(new StringBuilder().append("Not found trial product for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
                return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);
            }
            String trialPeriod = this.productManagementService.getFeatureValue(trialProduct.getProductId(), DeviceFeatureCode.LANDEVICE_VALIDITY);
            if (trialPeriod == null) {
                log.warn(new StringBuilder().append("Not found LANDEVICE_VALIDITY product feature for trial product identyficated by productId=").append(trialProduct.getProductId()).append(".").toString());
                return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.ERROR);
            }
            CheckDeviceTrialProductResponse response = new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS);
            response.setAutomaticTrial(automaticTrial);
            response.setPossibleTrial(false);
            response.setTrialDateValidFrom(device.getTrialProductDate());
            // The end date is the trial start shifted by the LANDEVICE_VALIDITY feature value; the
            // start date itself is kept as the valid-from date.
            Date trialDateValidTo = adjustDate(device.getTrialProductDate(), trialPeriod);
            response.setTrialDateValidTo(trialDateValidTo);
            response.setTrialPassed(isTrialPassed(device));
            return response;
        }
        // A device never seen, or one without a trial date, gets a SUCCESS response built with
        // true and the automatic-trial flag, unlike the branch above that sets possibleTrial to
        // false.
        return new CheckDeviceTrialProductResponse(CheckDeviceTrialProductResponse.CheckDeviceProductStatus.SUCCESS, true, automaticTrial);
    }
    /**
     * Example: trial date set and current product BASIC gives true; trial date set and product
     * still TRIAL gives false; no trial date gives false whatever the product.
     */
    private boolean isTrialPassed(LanDeviceEntity device){
        DeviceProduct.DeviceProductType productType=this.productManagementService.getDeviceProductType(device.getLanDeviceId(),device.getDeleted());
        if (device.getTrialProductDate()==null)    return false;
        if (productType!=DeviceProduct.DeviceProductType.TRIAL) return true;
        return false;
    }
    @Override
    @Transactional
    public void manageDevicesProduct() throws InvalidSessionException {
        log.trace("start manageDevicesProduct()");

        // The cutoff is derived from the current date by Utils.adjustDate; devices whose validity
        // ends by it are the ones fetched.
        Date exceededValidTo = Utils.adjustDate(this.systemSupport.getCurrentDate(), 5, -1, true);
        List<LanDeviceEntity> devices = this.lanDeviceDAO.findLanDevicesByValidTo(exceededValidTo);
        if (devices == null || devices.isEmpty()) return;
        // Only devices whose product carries a LANDEVICE_VALIDITY feature are processed. An
        // InvalidSessionException from one device propagates and stops the loop for the devices
        // after it.
        for (LanDeviceEntity device : devices) {
            if (device.getProductFeature(DeviceFeatureCode.LANDEVICE_VALIDITY) != null) {
                manageDeviceProduct(device);
            }
        }
    }

    private void manageDeviceProduct(LanDeviceEntity device) throws InvalidSessionException {
        log.trace(new StringBuilder().append("start manageDeviceProduct(device with lanDeviceId=").append(device.getLanDeviceId()).append(")").toString());

        // Without an end action the device is skipped entirely and no email is sent.
        String endAction = device.getProductFeatureValue(DeviceFeatureCode.LANDEVICE_VALIDITY_END_ACTION);
        if (endAction == null) {
            log.warn(new StringBuilder().append("Not found LANDEVICE_VALIDITY_END_ACTION product feature for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
            return;
        }

        String emailCode = device.getProductFeatureValue(DeviceFeatureCode.VALIDITY_EXPIRED_EMAIL_TEMPLATE);
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%CAMERANAME%", device.getName());
        placeholders.put("%EXPIRYDATE%", Utils.formatDate(device.getValidTo(), "yyyy-MM-dd"));
        // Matching ignores case, so "lock" and "Downgrade" are accepted. LOCK only logs here and
        // changes nothing on the entity.
        if (endAction.equalsIgnoreCase("LOCK")) {
            log.info(new StringBuilder().append("Device with lanDeviceId=").append(device.getLanDeviceId()).append(" has been locked.").toString());
        } else if (endAction.equalsIgnoreCase("DOWNGRADE")) {
            // A failed downgrade returns before the email, so the owner is only notified once the
            // downgrade has succeeded.
            if (!downgradeDeviceProduct(device)) {
                log.debug(new StringBuilder().append("Failed to downgrade device product for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
                return;
            }
        } else {
            // An unknown end action is logged and skipped, also without an email.
            log.warn(new StringBuilder().append("Unexpected LANDEVICE_VALIDITY_END_ACTION feature value for device with lanDeviceId=").append(device.getLanDeviceId()).append(": ").append(endAction).append(".").toString());
            return;
        }
        // A non-empty template code on the product takes precedence; otherwise the default
        // CAMERA_VALIDITY_EXPIRED email is sent with the same placeholders.
        if ((emailCode != null) && (!emailCode.isEmpty()))
            this.emailNotificationService.sendEmail(device.getUser().toDTO(), emailCode, placeholders, null);
        else
            this.emailNotificationService.sendEmail(device.getUser().toDTO(), EmailNotificationService.EmailCode.CAMERA_VALIDITY_EXPIRED, placeholders, null);
    }

    private boolean downgradeDeviceProduct(LanDeviceEntity device) throws InvalidSessionException {
        log.trace(new StringBuilder().append("downgradeDeviceProduct(device with lanDeviceId=").append(device.getLanDeviceId()).append(")").toString());

        // The BASIC product is looked up for the device owner, not the current session user, since
        // this runs per device over many owners.
        ProductEntity productDowngradeTo = this.productManagementService.getProduct(device.getUser().getId(),
                DeviceProduct.DeviceProductType.BASIC);
        if (productDowngradeTo == null) {
            log.warn(new StringBuilder().append("Not found basic product for device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
            return false;
        }
        // The product and product date change on the entity before the save, so if the update
        // returns null those fields stay changed in memory even though false is returned.
        device.setProduct(productDowngradeTo);
        device.setProductDate(this.systemSupport.getCurrentDate());
        if (this.lanDeviceDAO.updateLanDevice(device) == null) {
            log.warn(new StringBuilder().append("Failed to update device with lanDeviceId=").append(device.getLanDeviceId()).append(".").toString());
            return false;
        }
        // The product change is logged only after a successful save, and premium capabilities are
        // reset last, against the new product.
        this.productManagementService.logDeviceproduct(device.getLanDeviceId(), productDowngradeTo.getProductId());

        resetLanDevicePremiumCapabilitiesToDefault(device, productDowngradeTo);
        return true;
    }
}
