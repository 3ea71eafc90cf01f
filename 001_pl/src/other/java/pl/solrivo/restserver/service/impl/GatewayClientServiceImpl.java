/*
 * Implements gateway client operations for three kinds of caller: logged-in users, admins, and
 * connection events from devices. User calls list, count, activate, verify and remove clients
 * through the current user from authUtils. Admin calls check the role and reach a device through
 * the container server services; a device is online only while gatewayDeviceConnection.findById
 * returns it. Devices are keyed by MAC, and when multi-registration is on several client rows can
 * share one MAC. For that reason status updates, log storage, reboot flags and registration checks
 * act on every row found for the MAC. Registration changes are pushed to the connector so the
 * device servers know which MACs are registered.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;
import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.CommandResult;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.PathParam;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.ConfigureGCLogsService;
import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.ExecCmdService;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.containerserver.UpnpForwardingService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.hm.WebViewer.shared.model.ConfigureLoggerStatus;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.GcMacId;
import pl.solrivo.restserver.db.dao.DebuglogDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.GatewayClientSessionDAO;
import pl.solrivo.restserver.db.dao.GatewayClientVersionDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.db.main.GatewayClientVersionEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class GatewayClientServiceImpl implements GatewayClientService {
    /**
     * DAOs for clients, LAN devices, versions, logs and sessions, and the services used below, are
     * all injected through the required setters.
     */
    private GatewayClientDAO gatewayClientDAO;
    private LanDeviceDAO lanDeviceDAO;
    private GatewayClientVersionDAO gatewayClientVersionDAO;
    private GatewayDeviceConnectionService gatewayDeviceConnection;
    private AuthenticationUtils authUtils;
    private EventlogService eventlogService;
    private ActivationCodeHandler activationCodeHandler;
    private DeviceDriverFactory deviceDriverFactory;
    private DebuglogDAO debuglogDAO;
    private ContainerserverServiceFactory containerserverServiceFactory;
    private SystemSupport systemSupport;
    private ParameterService parameterService;
    private Connector connector;
    private GatewayClientSessionDAO gatewayClientSessionDAO;
    private DomainService domainService;
    
    /*
     * Key under which the number of previous unsuccessful attempts to activate gateway client
     * is stored in authentication data. 
     */
    private static final String UNSUCCESSFUL_ATTEMPT_COUNT = "unsuccessful_attempt_count";
    
    private static Logger log = Logger.getLogger(GatewayClientServiceImpl.class);  

    @Autowired
    @Required
    public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
        this.gatewayClientDAO = gatewayClientDAO;
    }
    
    @Autowired
    @Required
    public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
        this.lanDeviceDAO = lanDeviceDAO;
    }

    @Autowired
    @Required
    public void setGatewayClientVersionDAO(GatewayClientVersionDAO gatewayClientVersionDAO) {
        this.gatewayClientVersionDAO = gatewayClientVersionDAO;
    }

    @Autowired
    @Required
    public void setGatewayDeviceConnection(GatewayDeviceConnectionService gatewayDeviceConnection) {
        this.gatewayDeviceConnection = gatewayDeviceConnection;
    }

    @Autowired
    @Required
    public void setAuthUtils(AuthenticationUtils authUtils) {
        this.authUtils = authUtils;
    }
    
    @Autowired
    @Required
    public void setEventlogService(EventlogService eventlogService) {
        this.eventlogService = eventlogService;
    }
    
    @Autowired
    @Required
    public void setActivationCodeHandler(ActivationCodeHandler activationCodeHandler) {
        this.activationCodeHandler = activationCodeHandler;
    }    
    
    @Autowired
    @Required
    public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
        this.deviceDriverFactory = deviceDriverFactory;
    }
    
    @Autowired
    @Required
    public void setDebuglogDAO(DebuglogDAO debuglogDAO) {
        this.debuglogDAO = debuglogDAO;
    }    
    
    @Autowired
    @Required
    public void setContainerserverServiceFactory(ContainerserverServiceFactory containerserverServiceFactory) {
        this.containerserverServiceFactory = containerserverServiceFactory;
    }    

    @Autowired
    @Required
    public void setSystemSupport(SystemSupport systemSupport) {
        this.systemSupport = systemSupport;
    }
    
    @Autowired
    @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }
    
    @Autowired
    @Required
    public void setGatewayClientSessionDAO(GatewayClientSessionDAO gatewayClientSessionDAO) {
        this.gatewayClientSessionDAO = gatewayClientSessionDAO;
    }
    
    @Autowired
    @Required
    public void setDomainService(DomainService domainService) {
        this.domainService = domainService;
    }
    
    @Override
    public List<GatewayClient> getGatewayClients() throws InvalidSessionException {
        log.trace("start getGatewayClients()");

        this.authUtils.ensureLoggedIn();

        // The list comes from a DAO query limited to the current user's id. What counts as a
        // correct device is decided by that query.
        List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsWithCorrectDevicesByUserId(authUtils.getCurrentUserId());
        return GatewayClientEntity.toDTOs(gatewayClients, gatewayDeviceConnection, deviceDriverFactory, false, false);
    }
    
    @Override
    public List<GatewayClient> getAllGatewayClients() throws InvalidSessionException {
        log.trace("start getGatewayClients()");

        this.authUtils.ensureLoggedIn();

        // Unlike getGatewayClients, this uses the broader findGatewayClients query for the same
        // user id, with the flag false.
        List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClients(authUtils.getCurrentUserId(), false);
        return GatewayClientEntity.toDTOs(gatewayClients, gatewayDeviceConnection, deviceDriverFactory, false, false);
    }

    /**
     * Activation has three early exits, each logged as an ACTIVATE event: a code that maps to no
     * MAC, a MAC already taken while multi-registration is off, and a device that is not
     * connected. Only a connected device gets a new row. Status starts as ERROR and is only
     * changed on the save path.
     */
    @Override
    @Transactional
    public ActivateGcResponse activeteGatewaClient(String code) throws InvalidSessionException {
        log.trace("start activeteGatewaClient(code=" + code + ")");

        this.authUtils.ensureLoggedIn();

        String mac = this.activationCodeHandler.getMacAddress(code);
        if (mac == null) {
            log.debug("Incorrect code");
            // The delay uses the count from before this attempt, so the waits grow 0s, 2s, 4s, 6s.
            // For example, a third wrong code reads a count of 2, sleeps 4 seconds and then stores
            // 3. The sleep holds the request thread.
            delay(getUnsuccessfulAttemptCount() * 2); // delay grows by 2s with each previous unsuccessful attempt
            increaseUnsuccessfulAttemptCount();
            
            this.eventlogService.registerEventlog(GCEventType.ACTIVATE, null, null, ActivateGcResponse.ActivateStatus.INCORRECTCODE.name(), null);
            return new ActivateGcResponse(ActivateGcResponse.ActivateStatus.INCORRECTCODE);
        }

        List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsByMacAddress(mac);
        ActivateGcResponse.ActivateStatus status = ActivateGcResponse.ActivateStatus.ERROR;
        // With multi-registration on, this check is skipped and a further row is created even when
        // the MAC already has rows, including rows owned by the same user.
        if (!gatewayClients.isEmpty() && !this.isMultiRegistrationEnabled()) {
            // The event is recorded as ALREADYACTIVATED before the owner check, so the same event
            // is written whether the response is ALREADYACTIVATED or ANOTHERACCOUNTASSIGNED.
            this.eventlogService.registerEventlog(GCEventType.ACTIVATE, mac, null, ActivateGcResponse.ActivateStatus.ALREADYACTIVATED.name(), null);
            GatewayClientEntity userClient = this.getClientBelongsToUser(gatewayClients, this.authUtils.getCurrentUser());
            if (userClient != null) {
                return new ActivateGcResponse(ActivateGcResponse.ActivateStatus.ALREADYACTIVATED, userClient.toDTO(gatewayDeviceConnection, this.deviceDriverFactory, false, false));
            } else {
                return new ActivateGcResponse(ActivateGcResponse.ActivateStatus.ANOTHERACCOUNTASSIGNED);
            }
        }

        // The device must be online right now, because the device type for the new row is taken
        // from the live connection.
        GatewayDevice gatewayDevice = this.gatewayDeviceConnection.findById(mac);
        if (gatewayDevice != null) {
            GatewayClientEntity gatewayClient = new GatewayClientEntity();
            // Serial number, MAC and name all start as the MAC. Other methods look devices up by
            // serial number, so this keeps those lookups working for clients created here.
            gatewayClient.setSerialNumber(mac);
            gatewayClient.setMac(mac);
            gatewayClient.setName(mac);
            gatewayClient.setDeleted(false);
            gatewayClient.setActivationDate(new Date());
            gatewayClient.setUser(this.authUtils.getCurrentUser());
            gatewayClient.setDeviceType(gatewayDevice.getDeviceType());

            // The DAO returns the stored entity or null. Reassigning means the DTO below is built
            // from the stored row, and a null save yields ERROR with no DTO.
            gatewayClient = gatewayClientDAO.saveGatewayClient(gatewayClient);

            if (gatewayClient == null) {
                status = ActivateGcResponse.ActivateStatus.ERROR;
                this.eventlogService.registerEventlog(GCEventType.ACTIVATE, gatewayDevice.getMac(), gatewayDevice.getPublicIpAddress(), status.name(), "Gateway client was not stored in database");
            } else {
                status = ActivateGcResponse.ActivateStatus.SUCCESS;
                this.eventlogService.registerEventlog(GCEventType.ACTIVATE, gatewayDevice.getMac(), gatewayDevice.getPublicIpAddress(), status.name(), null);
                // The connector learns the MAC is registered only after a successful save.
                this.connector.setRegistered(gatewayClient.getMac(), true);
            }

            return new ActivateGcResponse(status, gatewayClient == null ? null : gatewayClient.toDTO(gatewayDeviceConnection, this.deviceDriverFactory, false, false));
        } else {
            status = ActivateGcResponse.ActivateStatus.NOTCONNECTED;
            this.eventlogService.registerEventlog(GCEventType.ACTIVATE, mac, null, status.name(), null);
            return new ActivateGcResponse(status);
        }
    }

    private boolean isMultiRegistrationEnabled() {
        return this.parameterService.getBoolParameterValue(ParameterService.ParameterCode.REGISTRATION_DEVICE_TO_MANY_ACCOUNTS);
    }

    /**
     * Returns the first client whose owner id equals the given user's id, or null when none
     * matches. Every client must have a user, since its id is read without a null check.
     */
    private GatewayClientEntity getClientBelongsToUser(List<GatewayClientEntity> clients, UserEntity user) {
        for (GatewayClientEntity client : clients) {
            if (client.getUser().getId().equals(user.getId())) {
                return client;
            }
        }

        return null;
    }

    /*
     * Reads count of unsuccessful attempts to activate gateway client.
     * Returns 0 if stored data does not contain any information about count of attempts (first attempt).
     * Returns number of unsuccessful attempts for current user.
     */
    private Integer getUnsuccessfulAttemptCount() {
        // The cast holds because increaseUnsuccessfulAttemptCount stores an Integer under this
        // key. A missing entry means no failed attempt yet.
        Integer attemptCount = (Integer) this.authUtils.getStoredData(UNSUCCESSFUL_ATTEMPT_COUNT);
        return attemptCount == null ? 0 : attemptCount;
    }

    /*
     * Increases count of unsuccessful attempts to activate gateway client.
     */
    private void increaseUnsuccessfulAttemptCount() {
        // This is a read followed by a write of the same key, so the new value is always the old
        // count plus one, starting from 1.
        this.authUtils.storeData(UNSUCCESSFUL_ATTEMPT_COUNT, getUnsuccessfulAttemptCount() + 1);
    }

    /* Makes current Thread to sleep for given time (in seconds).
     * 
     * time Number of seconds that thread will be suspended.
     */
    private void delay(int time) {
        log.trace("start delay(time=" + time + ")");
        try {
            // Time is in seconds, so 4 becomes 4000 ms.
            Thread.sleep(time * 1000);
        } catch (InterruptedException e) {
            // If the thread is interrupted, the interrupt flag is restored and the method returns
            // early without throwing, so activation goes on with a shorter wait.
            Thread.currentThread().interrupt();
        }
        log.trace("exit from delay");
    }

    @Override
    public boolean detectDeviceClient(String serialNumber) throws InvalidSessionException {
        log.trace("start detectDeviceClient(" + serialNumber + ")");

        // Needs no login. The answer is true only when the connection service is present and
        // currently finds the serial number.
        if (this.gatewayDeviceConnection != null) {
            if (this.gatewayDeviceConnection.findById(serialNumber) != null) {
                return true;
            }
        }

        return false;
    }

    @Override
    @Transactional
    public RemoveResponse removeGatewayClient(@PathParam("gc_id") Integer gatewayClientId) throws InvalidSessionException {

        this.authUtils.ensureLoggedIn();

        // The lookup is by id and the current user id, so only the owner can remove a client;
        // anyone else, or an unknown id, gets FAILED.
        GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gatewayClientId, authUtils.getCurrentUserId(), true);
        if (gatewayClient == null) {
            return new RemoveResponse(RemoveResponse.RemoveStatus.FAILED);
        }
        // This is a soft delete. LAN devices and the client are only flagged, and a single update
        // call writes the client.
        for (LanDeviceEntity device : gatewayClient.getLanDevices()) {
            device.setDeleted(true);
        }
        gatewayClient.setDeleted(true);
        GatewayClientEntity updatedGatewayClient = this.gatewayClientDAO.updateGatewayClient(gatewayClient);
        
        if (updatedGatewayClient != null) {
            // The registration is withdrawn from the connector only when a lookup by MAC after the
            // update finds no rows. Other accounts' rows for the same MAC therefore keep the
            // device registered.
            List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(gatewayClient.getMac());
            if (clients.isEmpty()) {
                this.connector.setRegistered(gatewayClient.getMac(), false);
            }
            return new RemoveResponse(RemoveResponse.RemoveStatus.OK);
        }
        
        return new RemoveResponse(RemoveResponse.RemoveStatus.ERROR);
    }

    @Override
    @Transactional(readOnly=false)
    public GCStatusResponse getGatewayClientStatus(@PathParam("gc_id") int gatewayClientId) throws InvalidSessionException {
        log.trace("start getGatewayClientStatus(" + gatewayClientId + ")");
        this.authUtils.ensureLoggedIn();
        // Unlike removal, shared clients pass here as well, because the helper accepts both the
        // owner and users the client is shared with.
        GatewayClientEntity gatewayClient = this.getGatewayClientByIdWithAccessVerification(gatewayClientId, false);
        if (gatewayClient == null) {
            return new GCStatusResponse(GCStatusResponse.GCStatus.INVALIDID);
        }
        // The DTO is built with a null driver factory. The response status comes from a live
        // connection check, not from stored data.
        GatewayClient dto = gatewayClient.toDTO(gatewayDeviceConnection, null, false, false);
        if (detectDeviceClient(gatewayClient.getMac())) {
            return new GCStatusResponse(GCStatusResponse.GCStatus.OK, dto);
        } else {
            return new GCStatusResponse(GCStatusResponse.GCStatus.NOTCONNECTED, dto);
        }
    }

    /**
     * Gets Gateway Client that belongs to current user or is shared with current user.
     * @param gatewayClientId Gateway Client ID.
     * @param fetchLanDevices Set true to fetch Gateway Client's Lan Devices also.
     * @return Gateway Client that belongs to current user or is shared with current user, null if no gateway client was found.
     */
    private GatewayClientEntity getGatewayClientByIdWithAccessVerification(Integer gatewayClientId, boolean fetchLanDevices) throws InvalidSessionException {
        log.debug("start getGatewayClientByIdWithAccessVerification(gatewayClientId=" + gatewayClientId + ")");

        this.authUtils.ensureLoggedIn();

        Integer currentUserId = this.authUtils.getCurrentUserId();

        GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientById(gatewayClientId, fetchLanDevices);
        if (gatewayClient == null) {
            log.debug("exit getGatewayClientByIdWithAccessVerification(gatewayClientId=" + gatewayClientId + ") - not found gatewayClient, returning null");
            return null;
        }

        // Ownership is checked first against the loaded row. Only non-owners cost a second query,
        // which returns null unless the client is shared with them. That second query does not
        // take fetchLanDevices.
        if (currentUserId.equals(gatewayClient.getUser().getId())) {
            log.debug("exit getGatewayClientByIdWithAccessVerification(gatewayClientId=" + gatewayClientId + ") - gatewayClient belongs to current user - returning gatewayClient=" + gatewayClient.toString());
            return gatewayClient;
        } else {
             gatewayClient = gatewayClientDAO.findGatewayClientByIdSharedWithUserId(gatewayClientId, currentUserId);
             log.debug("exit getGatewayClientByIdWithAccessVerification(gatewayClientId=" + gatewayClientId + ") - gatewayClient found = " + (gatewayClient != null ? gatewayClient.toString() : null));
             return gatewayClient;
        }
        
    }
    
    @Override
    public Integer getGCCount() throws InvalidSessionException {
        log.trace("start getGCCount()");

        this.authUtils.ensureLoggedIn();

        // The DAO count is narrowed with intValue to fit the Integer return type.
        return this.gatewayClientDAO.countGatewayClientsForUserId(this.authUtils.getCurrentUserId()).intValue();
    }

    @Override
    @Transactional
    public SaveResponse updateGatewayClient(GatewayClient gatewayClient) throws InvalidSessionException {
        log.trace("start updateGatewayClient(gatewayClient=" + gatewayClient + ")");

        // Admin-only, with no owner check: any client id can be edited.
        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        if (gatewayClient == null) {
            return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
        }

        GatewayClientEntity gatewayClientEntity = gatewayClientDAO.findGatewayClientById(gatewayClient.getGatewayClientId(), false);
        if (gatewayClientEntity == null) {
            return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
        }

        // The change check must run before the setters below. Once the fields are copied, DTO and
        // entity always match and the modification date would never be set.
        if (this.isGatewayClientModified(gatewayClient, gatewayClientEntity)) {
            gatewayClientEntity.setModificationDate(new Date());
        }

        // MAC, name and serial number are copied as given, so the serial-number lookups done
        // elsewhere follow whatever value is written here.
        gatewayClientEntity.setMac(gatewayClient.getMac());
        gatewayClientEntity.setName(gatewayClient.getName());
        gatewayClientEntity.setSerialNumber(gatewayClient.getSerialNumber());
        // Only real transitions change the deleted flag. Restoring a deleted client stamps a fresh
        // activation date, while deleting one keeps the old date.
        if (gatewayClient.getDeleted() && !gatewayClientEntity.getDeleted()) {
            gatewayClientEntity.setDeleted(true);
        } else if (!gatewayClient.getDeleted() && gatewayClientEntity.getDeleted()) {
            gatewayClientEntity.setDeleted(false);
            gatewayClientEntity.setActivationDate(new Date());
        }

        GatewayClientEntity updatedGatewayClient = this.gatewayClientDAO.updateGatewayClient(gatewayClientEntity);
        return updatedGatewayClient == null ? new SaveResponse(SaveResponse.SaveStatus.NOTSAVED) : new SaveResponse(SaveResponse.SaveStatus.SAVED);
    }

    /**
     * Compares name, MAC, serial number and deleted flag in that order and stops at the first
     * difference. Each DTO field is dereferenced, so all four must be non-null.
     */
    private boolean isGatewayClientModified(GatewayClient dto, GatewayClientEntity gc) {
        if (dto == null || gc == null) {
            return false;
        }

        if (!dto.getName().equals(gc.getName())) {
            return true;
        } else if (!dto.getMac().equals(gc.getMac())) {
            return true;
        } else if (!dto.getSerialNumber().equals(gc.getSerialNumber())) {
            return true;
        } else if (!dto.getDeleted().equals(gc.getDeleted())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public GatewayClient getGatewayClientBasicInfo(String macAddress) throws InvalidSessionException {
        log.trace("start getGatewayClientBasicInfo(macAddress=" + macAddress + ")");

        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        // A blank MAC returns null rather than a DTO.
        if (Utils.isBlank(macAddress)) {
            return null;
        }

        // The result is built only from the live connection and never from the database. When the
        // device is offline, only the DISCONNECTED status is set and the MAC stays empty.
        GatewayClient gatewayClient = new GatewayClient();
        GatewayDevice gatewayDevice = this.gatewayDeviceConnection.findById(macAddress);
        if (gatewayDevice == null) {
            gatewayClient.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
        } else {
            gatewayClient.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
            gatewayClient.setConnectedDate(gatewayDevice.getConnectedDate());
            gatewayClient.setPublicIpAddress(gatewayDevice.getPublicIpAddress());
            gatewayClient.setMac(gatewayDevice.getMac());
        }

        return gatewayClient;
    }

    @Override
    public GatewayClient getGatewayClient(Integer gatewayClientId) throws InvalidSessionException {
        log.trace("start getGatewayClient(getGatewayClient=" + gatewayClientId + ")");

        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        if (gatewayClientId == null) {
            return null;
        }

        // Admin-only lookup by id. No ownership or sharing check applies.
        GatewayClientEntity foundGatewayClient = this.gatewayClientDAO.findGatewayClientById(gatewayClientId, false);
        if (foundGatewayClient == null) {
            return null;
        } else {
            return foundGatewayClient.toDTO(this.gatewayDeviceConnection, this.deviceDriverFactory, false, false);
        }
    }

    @Override
    public GatewayClientResponse send(String macAddress, String url) throws InvalidSessionException {
        log.trace("start send(macAddress=" + macAddress + ", url=" + url + ")");

        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        if (Utils.isBlank(macAddress)) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
        }

        // The device must be online before any request is attempted; offline devices give
        // FAILED_GCDISCONNECTED.
        GatewayDevice gatewayDevice = this.gatewayDeviceConnection.findById(macAddress);
        if (gatewayDevice == null) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
        }

        HTTPClientService httpClientService = this.getHttpClientService();
        try {
            // A bad URL string fails in the URL constructor and is reported as
            // FAILED_MALFORMEDURL. The body is copied into the response only on an OK result.
            HTTPClientServiceResult response = httpClientService.get(macAddress, new URL(url));
            GatewayClientResponse gatewayClientResponse = new GatewayClientResponse();
            gatewayClientResponse.status = this.translateResponseStatus(response.getResult());
            if (response.getResult() == HTTPClientServiceResult.Result.OK) {
                gatewayClientResponse.body = response.getBodyAsText();
            }
            return gatewayClientResponse;
        } catch (MalformedURLException e) {
            log.warn("Error occured sending data via gateway client: " + e.getMessage());
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_MALFORMEDURL);
        }
    }

    @Override
    public GatewayClientResponse sendPost(String macAddress, String url, String body) throws InvalidSessionException {
        log.trace("start sendPost(macAddress=" + macAddress + ", url=" + url + ", body=" + body + ")");

        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        if (Utils.isBlank(macAddress)) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
        }

        GatewayDevice gatewayDevice = this.gatewayDeviceConnection.findById(macAddress);
        if (gatewayDevice == null) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
        }

        HTTPClientService httpClientService = this.getHttpClientService();
        try {
            // The body is converted with String.getBytes, using the platform default charset, so
            // it must not be null.
            HTTPClientServiceResult response = httpClientService.post(macAddress, new URL(url), null, body.getBytes());
            GatewayClientResponse gatewayClientResponse = new GatewayClientResponse();
            gatewayClientResponse.status = this.translateResponseStatus(response.getResult());
            if (response.getResult() == HTTPClientServiceResult.Result.OK) {
                gatewayClientResponse.body = response.getBodyAsText();
            }
            return gatewayClientResponse;
        } catch (MalformedURLException e) {
            log.warn("Error occured sending data via gateway client: " + e.getMessage());
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_MALFORMEDURL);
        }
    }

    @Override
    public GatewayClientResponse restart(String macAddress) throws InvalidSessionException {
        log.trace("start restart(macAddress=" + macAddress + ")");

        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        return doForceUpgrade(macAddress);
    }

    /**
     * Checks the admin role again even when called from updateGatewayClients or
     * upgradeGatewayClient, which have already checked it.
     */
    public GatewayClientResponse forceUpgrade(String macAddress) throws InvalidSessionException {
        log.trace("start forceUpgrade(macAddress=" + macAddress + ")");

        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        return doForceUpgrade(macAddress);
    }

    /**
     * Has no role check of its own, which lets forceUpgradeIfRequired use it from the connection
     * callback path where there is no user session. It returns OK once the upgrade request is
     * handed to the connection service.
     */
    private GatewayClientResponse doForceUpgrade(String macAddress) {
        if (Utils.isBlank(macAddress)) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
        }

        GatewayDevice gatewayDevice = this.gatewayDeviceConnection.findById(macAddress);
        if (gatewayDevice == null) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
        }

        this.gatewayDeviceConnection.forceUpgrade(macAddress);

        return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.OK);
    }

    /*
     * Translates status from {@link HTTPClientServiceResult.Result} to response status.
     */
    private GatewayClientResponse.GatewayClientResponseStatus translateResponseStatus(HTTPClientServiceResult.Result result) {
        // A null result, and any value not listed in the switch, map to ERROR.
        if (result == null) {
            return GatewayClientResponse.GatewayClientResponseStatus.ERROR;
        }

        switch (result) {
        case OK:
            return GatewayClientResponse.GatewayClientResponseStatus.OK;
        case NOACCESS:
            return GatewayClientResponse.GatewayClientResponseStatus.FAILED_NOANSWER;
        case NOANSWER:
            return GatewayClientResponse.GatewayClientResponseStatus.FAILED_NOANSWER;
        case ERROR:
            return GatewayClientResponse.GatewayClientResponseStatus.ERROR;
        default:
            return GatewayClientResponse.GatewayClientResponseStatus.ERROR;    
        }
    }

    @Override
    @Transactional(readOnly=true)
    public VerifyGcResponse verifyGatewayClient(String activationCode, boolean forceGCCheck) throws InvalidSessionException {
        log.trace("start verifyGatewayClient(activationCode=" + activationCode + ",forceGCCheck=" + forceGCCheck +")");

        this.authUtils.ensureLoggedIn();

        // Fixed default credentials are used unless a LAN device row exists for the MAC.
        String username = "root";
        String password = "";
        String macAddress = this.activationCodeHandler.getMacAddress(activationCode);
        if (macAddress == null) {
            return new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_CODEINCORRECT, username, password);
        }

        List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsByMacAddress(macAddress);
        if (!gatewayClients.isEmpty() && !this.isMultiRegistrationEnabled()) {
            GatewayClientEntity userClient = this.getClientBelongsToUser(gatewayClients, this.authUtils.getCurrentUser());
            // A user who already owns one of the rows passes this check, and the response stays
            // SUCCESS.
            if (userClient == null) {
                return new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_ANOTHERACCOUNTASSIGNED, username, password);
            }
        }

        log.trace("retrived mac address: " + macAddress);
        // Credentials come from the first LAN device row the DAO returns for this MAC, so if there
        // are several, the DAO's order decides which is used.
        List<LanDeviceEntity> lanDevices = lanDeviceDAO.findAllLanDevicesByMac(macAddress);
        if (lanDevices.size() > 0) {
            username = lanDevices.get(0).getUsername();
            password = lanDevices.get(0).getPass();
        }
        
        // Only with forceGCCheck is the live connection required. When the code was itself a MAC,
        // the status says to try installing instead of only saying not connected.
        if (forceGCCheck) {
            GatewayDevice gatewayDevice = this.gatewayDeviceConnection.findById(macAddress);
            if (gatewayDevice == null) {
                boolean activationCodeAsMac = this.activationCodeHandler.isMacAddress(activationCode);
                return new VerifyGcResponse
                    ( activationCodeAsMac ? VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED_TRYINSTALL 
                                          : VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED
                    , username, password
                    );
            }
        }
        
        return new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, username, password);
    }

    @Override
    @Transactional(readOnly=true)
    public VerifyGcResponse verifyGatewayClient(String activationCode) throws InvalidSessionException {
        // The one-argument form never checks whether the device is online.
        return this.verifyGatewayClient(activationCode, false);
    }
    
    @Override
    public String getGatewayClientMACById(Integer gatewayClienId) throws InvalidSessionException {
        log.trace("start getGatewayClientById(gatewayClienId=" + gatewayClienId + ")");

        // This lookup needs no login or role; a null id or an unknown id gives null.
        if (gatewayClienId == null) {
            return null;
        }

        GatewayClientEntity gatewayClient = this.gatewayClientDAO.findGatewayClientById(gatewayClienId, false);
        return gatewayClient != null ? gatewayClient.getMac() : null;
    }

    @Override
    public GatewayClientResponse runScript(String macAddress, String scriptName) throws InvalidSessionException {
        log.trace("start runScript(macAddress="+macAddress+", scriptName="+scriptName+")");

        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        if (Utils.isBlank(macAddress)) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
        }

        GatewayDevice gatewayDevice = this.gatewayDeviceConnection.findById(macAddress);
        if (gatewayDevice == null) {
            return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
        }
        
        ExecCmdService execCmdService = this.containerserverServiceFactory.getExecCmdService();
        // scriptName is passed to executeCommand unchanged as the command for the device.
        CommandResult cmdResult = execCmdService.executeCommand(macAddress, scriptName);
        GatewayClientResponse response = new GatewayClientResponse();
        
        // A null command result gives ERROR with no status code or body.
        if (cmdResult == null) {
            response.status = GatewayClientResponse.GatewayClientResponseStatus.ERROR;
            return response;
        }
        
        // The status is OK whenever a result came back, even when the command failed. Callers must
        // read statusCode to see the command's own outcome.
        response.status = GatewayClientResponse.GatewayClientResponseStatus.OK;
        response.statusCode = cmdResult.getStatusCode();
        response.body = cmdResult.getOutput();
        
        return response;
    }

    @Override
    @Transactional
    public void processLogs(String mac, List<Debuglog> debuglogs) {
        log.trace("start receivedLogs(mac="+mac+", logs="+Utils.getSize(debuglogs));
        // A blank MAC or a null or empty log list is ignored with a debug message, so nothing is
        // stored.
        if (Utils.isBlank(mac)) {
            log.debug("Received mac address is null or empty.");
            return;
        }
        
        if (debuglogs == null || debuglogs.isEmpty()) {
            log.debug("Received log from gatewayclient with mac address '"+mac+"' is null or is empty.");
            return;
        }
      
        List<GatewayClientEntity> gatewayClients = this.gatewayClientDAO.findGatewayClientsByMacAddress(mac);        
        // Each log is stored once for every client row with this MAC. For example, 2 rows and 3
        // logs give 6 entities, each tagged with its row's owner username.
        for (GatewayClientEntity gatewayClient : gatewayClients) {
            for (Debuglog debuglog : debuglogs) {
                DebuglogEntity debuglogEntity = createEntity(gatewayClient, debuglog);
                // Each entity is written through its own transactional DAO call. A failed write
                // only logs a warning and the loop goes on to the next entity.
                if (this.debuglogDAO.createDebuglogWithTransaction(debuglogEntity) == null) {
                    log.warn("Debuglog "+debuglogEntity+" was not saved.");
                }
            }
        }
    }
    
    /**
     * Copies the log fields into an entity. The timestamp is built from separate seconds and
     * microseconds, and MAC and username come from the client row, not from the log.
     */
    private DebuglogEntity createEntity(GatewayClientEntity gatewayClient, Debuglog debuglog) {
        DebuglogEntity entity = new DebuglogEntity();
        
        entity.setLoggerName(debuglog.getLoggerName());
        LogLevel logLevel = parseLogLevel(debuglog.getLogLevel());
        entity.setLogLevel(logLevel == null ? null : logLevel.name());
        entity.setNdc(debuglog.getNdc());
        entity.setMessage(debuglog.getMessage());
        entity.setThread(debuglog.getThread());
        entity.setTimestamp(Utils.buildDate(debuglog.getTimestampSec(), debuglog.getTimestampUSec()));
        entity.setFile(debuglog.getFile());
        entity.setLine(debuglog.getLine());
        entity.setMac(gatewayClient.getMac());
        entity.setUsername(gatewayClient.getUser().getUsername());
        
        return entity;
    }
    
    /**
     * Only exact values in steps of 100 from 0 to 1000 are known; lower numbers are the more
     * severe levels. For example, 300 maps to ERROR and is stored as "ERROR", while 350 logs a
     * warning and leaves the level null.
     */
    private LogLevel parseLogLevel(Integer value) {
    	if (value == null) {
    		return null;
    	}
        
        switch (value) {
        case 0: return LogLevel.FATAL;
        case 100: return LogLevel.ALERT;
        case 200: return LogLevel.CRIT;
        case 300: return LogLevel.ERROR;
        case 400: return LogLevel.WARN;
        case 500: return LogLevel.NOTICE;
        case 600: return LogLevel.INFO;
        case 700: return LogLevel.DEBUG;
        case 800: return LogLevel.TRACE;
        case 900: return LogLevel.NOTSET;
        case 1000: return LogLevel.UNKNOWN;
        }
        
        log.warn("Unknown log level: "+value+".");
        return null;
    }
    
    private enum LogLevel {
        FATAL,ALERT,CRIT,ERROR,WARN,NOTICE,INFO,DEBUG,TRACE,NOTSET,UNKNOWN;
    }

    @Override
    @Transactional
    public ConfigureLoggerStatus configureLogs(Integer gcId, String logsConfiguration) throws InvalidSessionException {
        log.debug("configureLogs(gcId="+gcId+", logsConfiguration="+logsConfiguration+")");
        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        
        // A null id fails before any lookup.
        if (gcId == null) {
            return ConfigureLoggerStatus.FAILED_INVALIDID;
        }
        
        // The DAO is given only the client id. Deleted clients are not found and give
        // FAILED_GCNOTFOUND.
        GatewayClientEntity gatewayClient = this.gatewayClientDAO.findNotDeletedGatewayClientByIdAndUserId(gcId);
        if (gatewayClient == null) {
            return ConfigureLoggerStatus.FAILED_GCNOTFOUND;
        }
        
        // Both the connection check and the configuration call use the serial number, not the MAC.
        // For clients created by activation the two are equal.
        if (!this.isGatewayClientConnected(gatewayClient.getSerialNumber())) {
            return ConfigureLoggerStatus.FAILED_GCNOTCONNECTED;
        }
        
        ConfigureGCLogsService configureGCLogsService = this.containerserverServiceFactory.getConfigureGCLogsService();
        LoggerConfigurationStatus status = configureGCLogsService.configureLogs(gatewayClient.getSerialNumber(), logsConfiguration);
        log.debug("status: "+status);
        
        // The configuration is saved on the client row only after the device reports SUCCESS.
        // FAILED_NOANSWER is passed through, and any other status, including null, becomes ERROR.
        if (status == null) {
            return ConfigureLoggerStatus.ERROR;
        } else if (status == LoggerConfigurationStatus.SUCCESS) {
            gatewayClient.setLogConf(logsConfiguration);
            this.gatewayClientDAO.updateGatewayClient(gatewayClient);
            return ConfigureLoggerStatus.SUCCESS;
        } else if (status == LoggerConfigurationStatus.FAILED_NOANSWER) {
            return ConfigureLoggerStatus.FAILED_NOANSWER;
        } else {
            return ConfigureLoggerStatus.ERROR;
        }
    }

    @Override
    public Boolean isGatewayClientConnected(String serialNumber) {
        // Returns TRUE only while the connection service finds the serial number.
        return this.gatewayDeviceConnection.findById(serialNumber) == null ? Boolean.FALSE : Boolean.TRUE;
    }

    @Override
    public Map<String, Integer> getGCSummary() throws InvalidSessionException {
        log.debug("start getGCSummary()");
        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        
        // The per-version count map comes straight from the DAO and may be null, which is only
        // logged.
        Map<String, Integer> summary = this.gatewayClientDAO.countGatewayClientsForEachVersion();
        log.debug("end getGCSummary(): "+(summary == null ? "null" : summary.toString()));
        return summary;
    }
    
    @Override
    public List<GcMacId> getGatewayClientsByVerion(String version) throws InvalidSessionException {
        log.debug("start getGatewayClientsByVerion(version="+version+")");
        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        
        List<GcMacId> gcs = this.gatewayClientDAO.getGatewayClientsForVersion(version);
        log.debug("end getGatewayClientsByVerion(): "+(gcs == null ? "null" : gcs.toString()));
        return gcs;
    }
    
    @Override
    public Integer updateGatewayClients(String version, Integer count) throws InvalidSessionException {
        log.debug("start updateGatewayClients(version="+version+", count="+count+")");
        
        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        // Expects text of the form "version(build)". An unusable string returns null before any
        // client is touched.
        Version ver = this.parseVersion(version);
        if (ver == null) {
            log.warn("Unexpected version form: "+version+".");
            return null;
        }
        
        // The version, build number and count are passed to the DAO, which chooses which clients
        // to upgrade.
        List<GatewayClientEntity> clients = this.gatewayClientDAO.getGatewayClients(ver.version, ver.buildNo, count);
        int updatedClientsCount = 0;
        for (GatewayClientEntity client : clients) {
            log.info("Updating gateway client with gatewayClientId="+client.getGatewayClientId()+".");
            // forceUpgrade checks the role again and skips offline devices with
            // FAILED_GCDISCONNECTED. Only OK answers are counted, so the result can be smaller
            // than the number of clients selected.
            GatewayClientResponse resetResponse = forceUpgrade(client.getMac());
            if (resetResponse.status == GatewayClientResponse.GatewayClientResponseStatus.OK) {
                updatedClientsCount++;
            }
        }
        
        return updatedClientsCount;
    }
    
    @Override
    public GatewayClientResponse upgradeGatewayClient(String mac) throws InvalidSessionException {
        log.debug("start upgradeGatewayClient(mac="+mac+")");
        
        this.authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        
        GatewayClientResponse response = forceUpgrade(mac);
        
        log.debug("exit upgradeGatewayClient(mac="+mac+") response = "+response.toString());
        return response;
    }
    
    /**
     * Splits the text at the first "(" and the first ")". The trimmed text before the parenthesis
     * is the version and the text between them is the build number, and the literal "null" on
     * either side gives null. For example, "2.1 (57)" gives version "2.1" and build number 57,
     * while "null(null)" gives both null.
     */
    private Version parseVersion(String version) {
        if(version == null || version.trim().isEmpty()) {
            return null;
        }
        
        int openParenthesisPos = version.indexOf("(");
        int closeParenthesisPos = version.indexOf(")");
        if (openParenthesisPos == -1 || closeParenthesisPos == -1) {
            return null;
        }
        
        Version ver = new Version();
        String rawVersion = version.substring(0, openParenthesisPos).trim();
        ver.version = rawVersion.equals("null") ? null : rawVersion;
        String rawBuildNo = version.substring(openParenthesisPos + 1, closeParenthesisPos);
        // The build number is not trimmed, so "( 57)" or a non-numeric value makes
        // Integer.parseInt throw NumberFormatException. A ")" placed before "(" makes substring
        // throw instead.
        ver.buildNo = rawBuildNo.equals("null") ? null : Integer.parseInt(rawBuildNo);
        
        return ver;
    }
    
    /**
     * Holds the two parts parsed from the version text.
     */
    private class Version {
        private String version;
        private Integer buildNo;
    }

    /**
     * Returns true only when a reboot command came back with status 0. The connect handler uses
     * this to skip the upgrade check for that connect. A blank MAC, an offline device or no
     * flagged row gives false without sending any command.
     */
    @Override
    public boolean forceRebootIfRequired(String mac) {
        log.debug("start forceRebootIfRequired(mac="+mac+")");
        if (Utils.isBlank(mac)) {
            return false;
        }
        
        GatewayDevice device = this.gatewayDeviceConnection.findById(mac);
        if (device == null) {
            log.trace("Device with mac="+mac+" is not connected.");
            return false;
        }
        
        List<GatewayClientEntity> gcs = this.gatewayClientDAO.findGatewayClientsByMacAddress(mac);
        if (!this.isRebootRequired(gcs)) {
            return false;
        }
        
        log.info("Rebooting gateway client with mac = "+mac+" (force reboot)");
        CommandResult result = null;
        ExecCmdService execCmdService = this.containerserverServiceFactory.getExecCmdService();
        // Devices at or above the minimal version from the parameter run the reboot script; older
        // ones get the plain reboot command. The command always goes to the first row's serial
        // number.
        if (Utils.isAtMinimalVersion(device.getVersion(), this.getUsesScriptsDirectoryMinimalVersion())) {
            log.debug("Executing scripts/reboot.sh on gdclient");
            result = execCmdService.executeCommand(gcs.get(0).getSerialNumber(), "reboot.sh");
        } else {
            log.debug("Executing (old) reboot on gdclient");
            result = execCmdService.executeCommand(gcs.get(0).getSerialNumber(), "reboot &");
        }


        if (result != null && result.getStatusCode() == 0) {
            log.info("Reboot of gateway client "+mac+" successful");
        } else {
            // On a failed or null result the reboot flags are left set, so the reboot is tried
            // again on the next connect.
            log.info("Reboot of gateway client "+mac+" failed, will try next time");
            return false;
        }
        
        // A successful reboot clears the flag on every row for the MAC, each saved in its own
        // transaction.
        for (GatewayClientEntity gc : gcs) {
            gc.setForceReboot(false);
            this.gatewayClientDAO.updateGatewayClientWithTransaction(gc);
        }
        return true;
    }
    
    /**
     * True if any row is flagged; an empty list gives false.
     */
    private boolean isRebootRequired(List<GatewayClientEntity> clients) {
        for (GatewayClientEntity client : clients) {
            if (client.isForceReboot()) {
                return true;
            }
        }
        
        return false;
    }

    public String getUsesScriptsDirectoryMinimalVersion() {
		return this.parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT);
    }

    public String getForceRebootMaxVersion() {
        return this.parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT);
    }

    @Override
    public void forceUpgradeIfRequired(String mac) {
        log.debug("start forceUpgradeIfRequired(mac="+mac+")");
        
        if (Utils.isBlank(mac)) {
            log.debug("Upgrade will not be executed beause of blank mac.");
            return;
        }
        
        // Nothing happens unless the device is online and has at least one row, and a version row
        // must match the MAC.
        GatewayDevice device = this.gatewayDeviceConnection.findById(mac);
        List<GatewayClientEntity> gcs = this.gatewayClientDAO.findGatewayClientsByMacAddress(mac);
        if (device == null || gcs.isEmpty()) {
            return;
        }
        
        GatewayClientVersionEntity gatewayClientVersion = this.gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac);
        if (gatewayClientVersion == null) {
            return;
        }
        
        String gcVersion = device.getVersion();
        String minVersion = gatewayClientVersion.getMinVersion();
        // The required minimum comes from the best-matched version row for this MAC, and the
        // device's live version is compared against it with Utils.isAtMinimalVersion.
        if (!Utils.isAtMinimalVersion(gcVersion, minVersion)) { // gateway client requires upgrading
            log.info("GatewayClient "+mac+" version ("+gcVersion+") is lower than required ("+minVersion+") - upgrading...");
            
            // When the maximum-version parameter is set, and the device is either not at that
            // version by the same helper or equals it exactly, every row is flagged for reboot
            // before the upgrade is sent. For example, a device at "1.4" with minimum "1.5" and
            // maximum "1.4" is flagged and then upgraded. The flag is acted on by
            // forceRebootIfRequired at a later connect.
            String forceRebootMaxVersion = this.getForceRebootMaxVersion();
            if (forceRebootMaxVersion != null 
                  && (!Utils.isAtMinimalVersion(gcVersion, forceRebootMaxVersion) || gcVersion.equals(forceRebootMaxVersion))) {
                log.info("GatewayClient with mac = "+mac+"and version = "+gcVersion+" will be rebooted after connect");
                
                for (GatewayClientEntity gc : gcs) {
                    gc.setForceReboot(true);
                    this.gatewayClientDAO.updateGatewayClientWithTransaction(gc);
                }
            }
            
            this.doForceUpgrade(mac);
        }
    }
    
    /**
     * Every service handed out here is first set to the TCP proxy connection type, so send and
     * sendPost go through it.
     */
    private HTTPClientService getHttpClientService() {
        HTTPClientService service = this.containerserverServiceFactory.getHttpClientService();
        service.setConnectionType(HttpCommand.ConnectionType.TCP_PROXY);
        
        return service;
    }

    @Override
    @Transactional
    public void setUpUpnpForwarding(String mac, Integer upnpPort) {
        log.trace("start setUpUpnpForwarding(mac="+mac+", upnpPort="+upnpPort+")");
        
        // Only registered MACs are handled; a MAC with no rows returns without contacting the
        // device.
        List<GatewayClientEntity> clients = this.gatewayClientDAO.findGatewayClientsByMacAddress(mac);
        if (clients.isEmpty()) {
            log.debug("Gateway client with mac="+mac+" is not registered.");
            return;
        }
        
        UpnpForwardingService service = this.containerserverServiceFactory.getUpnpForwardingService();
        // A null port means the port stored on the first row for the MAC is used.
        SetUpUpnpForwardingResult result = service.setUpUpnpForwarding(mac, upnpPort == null ? clients.get(0).getUpnpPort() : upnpPort);
        // A null result stops here, so neither the domain nor the event log changes.
        if (result == null) {
            log.warn("Failed to set up upnp forwarding.");
            return;
        }
        
        this.forwardUpnpStatus(mac, result.getState(), result.getUpnpPort(), result.getStatusCode(), result.getReason(), result.getPublicIp());
    }
    
    @Override
    @Transactional
    public void forwardUpnpStatus(String mac, UpnpForwardingState state, Integer upnpPort, Integer statusCode, String reason, String publicIp) {
        log.trace("start forwardUpnpStatus(mac="+mac+" state="+state+", upnpPort="+upnpPort+", statusCode="+statusCode+", reason="+reason+", publicIp="+publicIp+")");
        
        Map<DomainService.Param, Object> params = new HashMap<DomainService.Param, Object>();
        params.put(DomainService.Param.UPNP_PORT, upnpPort);
        params.put(DomainService.Param.REASON, reason);
        
        // Only the Works state sets up the public domain at publicIp. Any other state, including
        // null, tears it down. The port and reason are passed to the domain service in both cases.
        if (state == UpnpForwardingState.Works) {
            domainService.setUpDomain(mac, publicIp, DomainService.Type.PUBLIC, params);
        } else {
            domainService.tearDownDomain(mac, DomainService.Type.PUBLIC, params);
        }
        
        this.registerEventlog(mac, publicIp, state, reason, upnpPort);
    }

    /**
     * The event text joins reason and port, so reason "timeout" with port 8080 gives "timeout:
     * 8080". Null values appear as "null".
     */
    private void registerEventlog(String mac, String publicIp, UpnpForwardingState state, String reason, Integer upnpPort) {
        this.eventlogService.registerEventlog
            ( GCEventType.UPNPSETUP
            , mac
            , publicIp
            , state == UpnpForwardingState.Works ? "OK" : "FAILED"
            , reason+": "+upnpPort
            );
    }

    @Override
    @Transactional
    public void setUpLocalIpDomain(String mac, String localIpAddress) {
        log.trace("start setUpLocalIpDomain (mac="+mac+",localIpAddress="+localIpAddress+")");
        // Sets up the LOCAL domain at the given address, with an empty parameter map.
        domainService.setUpDomain(mac, localIpAddress, DomainService.Type.LOCAL, new HashMap<DomainService.Param, Object>());
    }
    
    @Override
    public boolean isRegistered(String mac) {
        // True when any row exists for the MAC; how deleted rows are treated is left to the DAO
        // query.
        return !this.gatewayClientDAO.findGatewayClientsByMacAddress(mac).isEmpty();
    }
    
    @Override
    @Transactional
    public void updateGatewayClientStatus(String mac, boolean connected, String serverUrl) {
        log.debug("start updateGatewayClientStatus(mac="+mac+", connected="+connected+")");
        
        List<GatewayClientEntity> clients = this.gatewayClientDAO.findGatewayClientsByMacAddress(mac);
        GatewayClientSessionEntity session = this.gatewayClientSessionDAO.findGatewayClientSessionByMac(mac);
        
        if (connected) {
            GatewayDevice gatewayDevice = this.gatewayDeviceConnection.findById(mac);
            if (gatewayDevice == null) {
                log.debug("Not found gateway device with mac="+mac+".");
                return;
            }
            
            // The session is built from the live device and the reporting server URL. It is
            // inserted when the MAC has no session yet and updated otherwise.
            GatewayClientSessionEntity sessionFromDevice = new GatewayClientSessionEntity(gatewayDevice, serverUrl);
            if (session == null) {
                this.gatewayClientSessionDAO.saveGatewayClientSession(sessionFromDevice);
            } else {
                this.gatewayClientSessionDAO.updateGatewayClientSession(sessionFromDevice);
            }
            
            // Build number, version and connected date are copied from the live device to every
            // row for the MAC.
            for (GatewayClientEntity client : clients) {
                client.setBuildNo(gatewayDevice.getBuildNo());
                client.setVersion(gatewayDevice.getVersion());
                client.setConnectedDate(gatewayDevice.getConnectedDate());
            }
        } else { // disconnected
            for (GatewayClientEntity client : clients) {
                // When disconnected, every row gets the current date from systemSupport as its
                // disconnected date.
                client.setDisconnectedDate(this.systemSupport.getCurrentDate());
            }
            
            // remove session only if it was stored by current server
            if (session != null) {
                String sessionServerUrl = session.getServerUrl();
                if (sessionServerUrl != null && sessionServerUrl.equals(serverUrl)) {
                    this.gatewayClientSessionDAO.removeGatewayClientSession(session.getMac());
                }
            }
        }
        
        // Rows changed on either path are written one by one. A failed write only logs a warning
        // and does not stop the others.
        for (GatewayClientEntity client : clients) {
            if (this.gatewayClientDAO.updateGatewayClient(client) == null) {
                log.warn("Failed to update version and build number for gateway client with gatewayclientId="+client.getGatewayClientId()+".");
            }
        }
    }

    @Override
    public GetCommServerUrlResponse getCommServerUrl(String mac) {
        log.trace("start getCommServer(mac="+mac+")");
        
        // A blank MAC gives a NO_MAC error. Any other MAC returns SUCCESS with whatever URL the
        // connector gives back.
        if (Utils.isBlank(mac)) {
            return new GetCommServerUrlResponse(GetCommServerUrlResponse.ErrorCode.NO_MAC);
        }
        
        return new GetCommServerUrlResponse(GetCommServerUrlResponse.Status.SUCCESS, this.connector.getVeryfiedServerUrl(mac));
    }

    @Override
    @Transactional(readOnly=true)
    public Set<Integer> getDeviceIds(String mac) {
        log.trace("start getDeviceIds(mac="+mac+")");
        
        // A null MAC fails at once with a NullPointerException whose message is "mac".
        if (mac == null) {
            throw new NullPointerException("mac");
        }

        List<GatewayClientEntity> clients = this.gatewayClientDAO.findGatewayClientsByMacAddress(mac);
        Set<Integer> ids = new HashSet<Integer>();
        // Only ids of rows not flagged as deleted are collected, and the set removes any duplicate
        // ids.
        for (GatewayClientEntity client : clients) {
            if (!client.getDeleted()) {
                ids.add(client.getGatewayClientId());    
            }
        }
        
        return ids;
    }
}
