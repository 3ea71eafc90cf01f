/*
 * Manages LAN devices such as cameras for the logged-in user: activating one from an activation
 * code, finishing configuration from device lists held under the user's stored data, and
 * re-checking each device's IP address. activateCamera verifies the gateway client behind the code
 * and picks a connected gateway, either directly or by running camera discovery on every connected
 * gateway in parallel. It then reconfigures a device the user already owns, or configures a new
 * one after ownership and device-limit checks. finalizeConfiguration reads the "correct_devices"
 * and "manual_devices" lists, saves the manual ones and clears both keys; activateCamera clears
 * them first. IP maintenance compares the MAC answering at the stored address with the recorded
 * MAC, rediscovers the address when they differ, and stamps a dateLastCheckAddress parameter whose
 * age against a configured period decides when the next check is due.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.CameraDiscoveryService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

/**
 * Spring service whose only state is the logger and the collaborator references below; every
 * operation works through these DAOs and services.
 */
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

    /**
     * True only for a non-null entity that already carries a lanDeviceId.
     */
    private boolean isSavedDevice(LanDeviceEntity newDevice) {
        return newDevice != null &&
                newDevice.getLanDeviceId() != null;
    }

    @Override
    @Transactional
    public List<LanDevice> finalizeConfiguration(boolean needManual) throws InvalidSessionException {
        log.trace("start finalizeConfiguration(needManual=" + needManual + ")");
        authUtils.ensureLoggedIn();
        List<LanDevice> activatedDevices = new ArrayList<LanDevice>();

        final String CORRECT_DEVICES_SESSION_DATA = "correct_devices";
        final String MANUAL_DEVICES_SESSION_DATA = "manual_devices";
        // Each stored device is reloaded by ID, so the returned DTO reflects the database row
        // rather than the stored copy; an ID with no row is logged and skipped instead of failing
        // the whole call.
        Object correctDevices = authUtils.getStoredData(CORRECT_DEVICES_SESSION_DATA);
        if (correctDevices != null) {
            for (LanDeviceEntity correctDevice : (List<LanDeviceEntity>)correctDevices) {
                LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(correctDevice.getLanDeviceId(), true, true, true, false);
                if (device == null) {
                    log.warn("Not found device with lanDeviceId=" + correctDevice.getLanDeviceId() + ".");
                    continue;
                }
                activatedDevices.add(
                        device.toDTO(
                                gatewayDeviceConnection, deviceDriverFactory, true, true, true, videoStreamService, productManagementService
                        ));
            }
        }

        // When needManual is false, the manual list is not processed but is still removed at the
        // end, so those devices are dropped.
        if (needManual) {
            List<LanDeviceEntity> manualDevices = (List<LanDeviceEntity>)authUtils.getStoredData(MANUAL_DEVICES_SESSION_DATA);
            // This early return clears both keys, like the normal exit, so every completed call
            // leaves no lists behind for a later call.
            if (manualDevices == null) {
                log.debug("Found no devices that require manual configuration");
                authUtils.removeData(CORRECT_DEVICES_SESSION_DATA);
                authUtils.removeData(MANUAL_DEVICES_SESSION_DATA);
                return activatedDevices;
            }
            for (LanDeviceEntity device : manualDevices) {
                GatewayClientEntity gatewayClient = device.getGatewayClient();
                // A gateway client with an ID is marked not deleted and updated, and the instance
                // returned by the DAO replaces the one on the device before the device is saved.
                if (gatewayClient.getGatewayClientId() != null) {
                    gatewayClient.setDeleted(false);
                    GatewayClientEntity mergedGc = gatewayClientDAO.updateGatewayClient(gatewayClient);
                    device.setGatewayClient(mergedGc);
                }
                device.setAddedDate(new Date());
                device.setUser(authUtils.getCurrentUser());
                // Reconfigured devices keep their existing name and only others get a generated
                // one; a null flag counts as not a reconfiguration.
                if (!isReconfiguration(device.getReconfiguration())) {
                    device.setName(generateName(device));
                }
                device.setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus.MANUAL);

                // A null result is only logged: that device is left out of the returned list and
                // the loop goes on.
                LanDeviceEntity savedDevice = saveOrUpdateDevice(device);
                if (savedDevice != null) {
                    activatedDevices.add(
                            savedDevice.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, videoStreamService, productManagementService)
                    );
                } else {
                    log.warn("Lan device has not benn saved!");
                }
            }
        }
        // Both keys are cleared only after every device is handled; an exception thrown above
        // leaves them stored.
        authUtils.removeData(CORRECT_DEVICES_SESSION_DATA);
        authUtils.removeData(MANUAL_DEVICES_SESSION_DATA);

        log.trace("exit finalizeConfiguration(needManual=" + needManual + "): " + activatedDevices);
        return activatedDevices;
    }

    /**
     * Moves a device whose product has the same ID as the current user's TRIAL product onto the
     * user's BASIC product; any other product is left as is.
     */
    private void resetProductToBasic(LanDeviceEntity newDevice) {
        ProductEntity trialProduct = productManagementService.getProduct(
                authUtils.getCurrentUserId(),
                DeviceProduct.DeviceProductType.TRIAL
        );
        if (newDevice.getProduct().getProductId().equals(trialProduct.getProductId())) {
            ProductEntity basicProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.BASIC);
            newDevice.setProduct(basicProduct);
            newDevice.setProductDate(new Date());
            // validTo is set one day before the new product date, e.g. a product date of today
            // 10:00 gives validTo of yesterday 10:00, and the trial date is cleared.
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(newDevice.getProductDate());
            cal.add(GregorianCalendar.DATE, -1); // subtract one day
            Date newValidTo = cal.getTime();
            newDevice.setValidTo(newValidTo);
            newDevice.setTrialProductDate(null);
        }
    }

    private boolean isReconfiguration(Boolean reconfiguration) {
        // Null and FALSE both give false.
        return reconfiguration != null && reconfiguration.equals(Boolean.TRUE);
    }

    @Override
    public void updateIpAddresses() {
        log.trace("start updateIpAddresses()");
        // Pages through non-deleted devices 100 at a time, moving the offset by the page size. The
        // loop ends on the first page shorter than 100: 250 devices give pages of 100, 100 and 50,
        // while exactly 200 need a third, empty query to stop.
        Integer firstResult = 0;
        Integer maxResult = 100;
        List<LanDeviceEntity> devices = null;
        do {
            devices = lanDeviceDAO.findNotDeletedLanDevices(firstResult, maxResult);
            firstResult += devices.size();
            for (LanDeviceEntity device : devices) {
                // cyclic=true selects the cyclic period parameter, so a device is re-verified only
                // when its last check is older than that period.
                updateIpAddress(device, true);
            }
        } while(devices.size() == maxResult);
    }

    /**
     * Non-forced variant: only the age of the last check decides whether work is done.
     */
    private void updateIpAddress(LanDeviceEntity device, boolean cyclic) {
        updateIpAddress(device, cyclic, false);
    }

    private void updateIpAddress(LanDeviceEntity device, boolean cyclic, boolean force) {
        // Gateways without a live connection are skipped, since rediscovery is keyed by the
        // gateway client's MAC.
        if (!isAllowedUpdateIpAddress(device.getGatewayClient(), device)) {
            return;
        }

        // The timestamp comes from the entity passed in; a missing value makes a check required.
        String lastDateText = device.getParamValue("dateLastCheckAddress");
        log.debug("Last date of ip address check: " + lastDateText + " for device with mac address " +
                device.getMac() + ".");
        if(force || isRequiredIpAddressCheck(
                    lastDateText, getVerifyIpAddressPeriod(cyclic))) {
            // The device is reloaded by ID before it is changed, and the check stamp is set before
            // the MAC comparison, so the stamp is saved even when nothing else changes.
            device = lanDeviceDAO.findLanDeviceById(device.getLanDeviceId(), true, true);
            updateDateLastCheckIpAddress(device);
            log.debug("Verify ip address is required.");
            GenericLanDevice driver = deviceDriverFactory.getDriver(device);
            String retrievedMac = driver.getMacAddress(device);
            log.debug("Retrieved mac for device with id: '" + device.getLanDeviceId() + "'.");
            // A MAC at the stored IP that differs from the recorded one, or is null, is taken as
            // an address change, and the address is looked up again.
            if (!areMacsEqual(retrievedMac, device.getMac())) {
                log.debug("ip address has changed.");
                String ipAddress = discoverIpAddress(device, driver);
                log.debug("discovered ip address: " + ipAddress + ".");
                if (ipAddress != null) {
                    device.setIpAddress(ipAddress);
                    eventlogService.registerEventlog(LDEventType.LANIPCHANGE, device.getMac(), ipAddress, "OK", null);
                } else {
                    // When the lookup fails, the stored IP is kept and an ERROR event with a null
                    // address is logged.
                    eventlogService.registerEventlog(LDEventType.LANIPCHANGE, device.getMac(), ipAddress, "ERROR", "IP address lookup failed");
                }
            }
            // Saved on every checked path, so the new dateLastCheckAddress is persisted whether or
            // not the address changed.
            lanDeviceDAO.updateLanDeviceWithTransaction(device);
        }
    }

    /**
     * Ignores case and colons, so 'aa:bb:cc:dd:ee:ff' equals 'AABBCCDDEEFF'; other separators such
     * as dashes are kept. Null on either side counts as unequal, which the caller treats as a
     * changed address.
     */
    private boolean areMacsEqual(String retrievedMac, String deviceMac) {
        if (retrievedMac == null || deviceMac == null) {
            return false;
        }
        return retrievedMac.toUpperCase().replace(":", "").equals(deviceMac.toUpperCase().replace(":", ""));
    }

    /**
     * Cyclic runs and gateway-connect runs read separate period parameters, both in the format
     * parsed by prepareBoundaryDate.
     */
    private String getVerifyIpAddressPeriod(boolean cyclic) {
        if (cyclic) {
            return parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_CYCLIC_PERIOD);
        } else {
            return parameterService.getParameterValue(ParameterService.ParameterCode.LANDEVICE_VERIFY_IP_ADDRESS_WHEN_GC_CONNECTED_PERIOD);
        }
    }

    private void updateDateLastCheckIpAddress(LanDeviceEntity device) {
        // Without a params collection nothing is stamped, so the next pass still sees the old or
        // missing timestamp and checks again.
        if (device == null || device.getLanDeviceParams() == null) {
            return;
        }
        LanDeviceParamEntity param = device.getParam("dateLastCheckAddress");
        // Value and remote value get the same yyyy-MM-dd HH:mm:ss text that textToDate parses
        // back.
        String dateLastCheck = dateToString(new Date());
        if (param == null) {
            device.setParam("dateLastCheckAddress", dateLastCheck, dateLastCheck);
        } else {
            param.setValue(dateLastCheck);
            param.setRemoteValue(dateLastCheck);
        }
    }

    /**
     * Lookup is keyed by the gateway client's MAC plus the device MAC, not by the stored address.
     */
    private String discoverIpAddress(LanDeviceEntity device, GenericLanDevice driver) {
        return driver.getIpAddress(device.getGatewayClient().getMac(), device.getMac());
    }

    /**
     * @param period d - days, h - hours, m -  minutes
     */
    private boolean isRequiredIpAddressCheck(String date, String period) {
        log.trace("start isRequiredIpAddressCheck(date=" + date + ", period=" + period + ")");
        // A missing timestamp means a check is required; unparseable text gives the same result,
        // because textToDate returns null for it.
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

        // A check is required once now is strictly after last check plus period: a last check at
        // 10:00 with period '2h 30m' gives a boundary of 12:30, so there is no check at exactly
        // 12:30 and a check at 12:31.
        Date currentDate = new Date();
        Date boundryDate = prepareBoundaryDate(date, period);
        return boundryDate.before(currentDate);
    }

    /**
     * @param period d - days, h - hours, m -  minutes
     */
    private Date prepareBoundaryDate(Date date, String period) {
        log.trace("start prepareBoundaryDate(date=" + date +", period=" + period + ")");
        if(date == null) {
            return null;
        }
        // A blank period adds nothing, so any past check date already counts as due.
        if (period == null || period.trim().length() == 0) {
            return date;
        }

        // Segments are split on single spaces; each is classified by the letter d, h or m it
        // contains, and that letter is removed before parsing, so '1d 2h 30m' gives 1, 2 and 30. A
        // later segment of the same unit overwrites an earlier one, and a remainder that is not an
        // integer throws NumberFormatException.
        String[] periodSegs = period.toLowerCase().split(" ");
        int dayPeriod = 0, hourPeriod = 0, minutePeriod = 0;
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

        // Days, then hours, then minutes are added on a calendar in the default time zone, so a
        // day step moves one calendar day rather than a fixed 24 hours.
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
        // A new SimpleDateFormat is built for each call because that class is not thread-safe; a
        // parse failure is printed and gives null.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String dateToString(Date date) {
        if (date == null) {
            return null;
        }
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    @Override
    public void updateIpAddresses(String mac) {
        log.trace("start updateIpAddresses(mac=" + mac + ")");
        // Connection-triggered variant: checks each device of each gateway client with this MAC,
        // using the gateway-connected period.
        List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsByMacAddress(mac);
        for (GatewayClientEntity gatewayClient : gatewayClients) {
            List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevicesByGatewayClientId(gatewayClient.getGatewayClientId());
            if(devices == null || devices.isEmpty()) {
                continue;
            }
            for (LanDeviceEntity device : devices) {
                if (!isAllowedUpdateIpAddress(gatewayClient, device)) {
                    continue;
                }
                updateIpAddress(device, false);
            }
        }
    }

    private boolean isAllowedUpdateIpAddress(GatewayClientEntity gatewayClient, LanDeviceEntity device) {
        if (gatewayDeviceConnection.findById(gatewayClient.getMac()) == null) {
            log.debug("not allowing IP address update on not connected gatewayClient " + gatewayClient.getMac());
            return false;
        }

        if (gatewayClient.getDeviceType().equals(16) && device.getIpAddress().equals("127.0.0.1")) {
            return false;
        }
        return true;
    }

    @Override
    public ActivateCameraResponse activateCamera(String activationCode, LanDeviceServiceExt.DeviceType deviceType) throws InvalidSessionException {
        // Non-trial activation.
        return activateCamera(activationCode, false, deviceType);
    }

    private boolean isRemoteGatewayClientsEnabled() {
        // Only the exact, case-sensitive value ON enables the remote path; any other value or null
        // disables it.
        return "ON".equals(parameterService.getParameterValue(ParameterService.ParameterCode.REMOTE_GATEWAY_CLIENTS_ENABLED));
    }

    private boolean isMultiRegistrationEnabled() {
        return parameterService.getBoolParameterValue(ParameterService.ParameterCode.REGISTRATION_DEVICE_TO_MANY_ACCOUNTS);
    }

    @Override
    public ActivateCameraResponse activateCamera(String activationCode, boolean trial, LanDeviceServiceExt.DeviceType deviceType) throws InvalidSessionException {
        log.trace("start activateCamera(activationCode=" + activationCode + ")");
        authUtils.ensureLoggedIn();

        // Clears lists left by an earlier activation, so finalizeConfiguration cannot return
        // devices from it.
        authUtils.removeData("correct_devices");
        authUtils.removeData("manual_devices");
        
        GatewayDevice gatewayDevice = null;
        // The MAC obtained from the code is used both as the gateway connection key and as the LAN
        // device MAC for lookup and driver choice.
        String macAddress = activationCodeHandler.getMacAddress(activationCode);

        VerifyGcResponse verifyGcResponse = gatewayClientService.verifyGatewayClient(activationCode, true);
        // The two not-connected statuses switch to adding only the LAN device through another
        // connected gateway. This needs the remote-gateway parameter and a gateway whose discovery
        // finds the MAC; otherwise NOTCONNECTED_TRYINSTALL is returned.
        boolean addingLanDeviceOnly = verifyGcResponse.status == VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED ||
        		verifyGcResponse.status == VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED_TRYINSTALL;
        if(addingLanDeviceOnly) {
        	if(!isRemoteGatewayClientsEnabled()) {
        		eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, verifyGcResponse.status.name(), null);
        		return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR, ActivateCameraResponse.CameraActivationStatus.NOTCONNECTED_TRYINSTALL);
        	}
        	gatewayDevice = findGatewayDeviceForLanDevice(macAddress);
            if(gatewayDevice == null) {
                eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, verifyGcResponse.status.name(), null);
                return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR, ActivateCameraResponse.CameraActivationStatus.NOTCONNECTED_TRYINSTALL);
            }
        } else if(verifyGcResponse.status != VerifyGcResponse.VerifyGcStatus.SUCCESS) {
            // Any other non-success status is logged and turned into an activation response.
            eventlogService.registerEventlog(LDEventType.CONFIGURE, null, null, verifyGcResponse.status.name(), null);
            return toActivateCameraResponse(verifyGcResponse);
        } else {
            gatewayDevice = gatewayDeviceConnection.findById(macAddress);
        }

        // This refusal, like the ownership and limit refusals below, uses ActivateStatus SUCCESS
        // with a failure camera status; ERROR is used for the not-connected and
        // missing-gateway-client cases.
        if (!isAllowedLanDeviceActivation(gatewayDevice)) {
            return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.FAILED_ACTIVATIONOUTSIDEDEVICELOCALNETWORK);
        }

        List<LanDeviceEntity> foundDevices = lanDeviceDAO.findNotDeletedLanDevicesByMac(macAddress);
        if(!foundDevices.isEmpty()) {
            // A device owned by the current user is reconfigured instead of added. This needs the
            // user's gateway client with the MAC already recorded for that device, and it skips
            // the multi-registration and device-limit checks.
            LanDeviceEntity userDevice = getDeviceBelongsToUser(foundDevices, authUtils.getCurrentUser());
            if(userDevice != null) {
                String gcMac = userDevice.getGatewayClient().getMac();
                log.debug("Reconfiguration lan device with mac address " + macAddress + " and gc mac = " + gcMac + ".");
                GatewayClientEntity foundGC = gatewayClientDAO.findGatewayClientByMacAndUserId(gcMac, authUtils.getCurrentUserId());
                if (foundGC == null) {
                    eventlogService.registerEventlog(
                            LDEventType.CONFIGURE,
                            macAddress,
                            null, "ERROR",
                            "No gateway client found for mac address " + gcMac + " and userId=" + authUtils.getCurrentUserId() + ".");
                    return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.ERROR);
                }
                userDevice.setReconfiguration(true);
                return configureIntegratedDevice(
                        userDevice.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, videoStreamService, productManagementService),
                        foundGC, getDriver(macAddress), trial, false
                );
            }
            // Reached only when the MAC is registered to other users; with multi-registration on,
            // activation goes on as a new device for this user.
            if (isMultiRegistrationEnabled()) {
                log.trace("Registration one device to many accounts enabled.");
            } else {
                log.trace("Registration one device to many accounts disabled.");
                log.debug("Lan device with mac address '" + macAddress + "' has been registered to another account!");
                eventlogService.registerEventlog(
                        LDEventType.CONFIGURE,
                        macAddress,
                        null,
                        ActivateCameraResponse.CameraActivationStatus.FAILED_ANOTHERACCOUNTASSIGNED.name(),
                        null);
                return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.FAILED_ANOTHERACCOUNTASSIGNED);
            }
        }
        // The limit applies only to new registrations, since reconfiguration has already returned
        // above.
        if(isReachedDeviceLimit()) {
            log.debug("User already reached limit of the number of devices");
            return new ActivateCameraResponse(ActivateCameraResponse.ActivateStatus.SUCCESS, ActivateCameraResponse.CameraActivationStatus.FAILED_REACHEDMAXDEVICECOUNT);
        }

        // addingLanDeviceOnly tells configuration whether the gateway came from discovery rather
        // than from the activation code.
        return configureIntegratedDevice(macAddress, gatewayDevice, addingLanDeviceOnly, trial, deviceType);
    }
    
    /**
     * Returns null when no driver matches the MAC, which the caller reports as
     * NOTCONNECTED_TRYINSTALL.
     */
    private GatewayDevice findGatewayDeviceForLanDevice(String macAddress) throws InvalidSessionException {
        GenericLanDevice driver = getDriver(macAddress);
        if(driver == null) {
            log.debug("Cannot find device driver for MAC " + macAddress);
            return null;
        }
        List<GatewayClient> gatewayClients = gatewayClientService.getAllGatewayClients();
        // One discovery task per connected gateway runs in parallel on a cached pool, which adds
        // threads as tasks arrive.
        ExecutorService executor = Executors.newCachedThreadPool();
        List<Future<GatewayDevice>> results = new LinkedList<Future<GatewayDevice>>();
        for(final GatewayClient gc: gatewayClients) {
            GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(gc.getMac());
            // Only gateway clients with a live connection flagged as a gateway are searched.
            if(gatewayDevice == null || !gatewayDevice.isGateway()) {
                continue;
            }
            final CameraDiscoveryService cameraDiscovery = driver.getCameraDiscoveryService();
            if(cameraDiscovery == null) {
                continue;
            }
            Future<GatewayDevice> callable = executor.submit(new Callable<GatewayDevice>() {
                @Override
                public GatewayDevice call() throws Exception {
                    // The camera MAC is matched ignoring case but with separators as given; each
                    // task returns the gateway it searched, or null.
                    List<DiscoveredLanDevice> devices = cameraDiscovery.discover(gatewayDevice.getMac());
                    for(DiscoveredLanDevice device: devices) {
                        if(device.getMac().equalsIgnoreCase(macAddress)) {
                            log.debug("Found camera " + device.getIpAddress() + ":" + device.getPort() + " with MAC " + macAddress);
                            return gatewayDevice;
                        }
                    }
                    return null;
                }
            });
            results.add(callable);
        }
        // shutdown accepts no further tasks but lets the submitted ones finish.
        executor.shutdown();
        // Futures are awaited in submission order, so the first matching gateway in the list wins
        // even if a later task finished sooner. A failing task is printed and skipped, and an
        // early return leaves the other tasks running to completion.
        for(Future<GatewayDevice> result: results) {
            try {
                GatewayDevice gatewayDevice = result.get();
                if(gatewayDevice != null) {
                    return gatewayDevice;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // No connected gateway reported the MAC.
        return null;
    }

}
