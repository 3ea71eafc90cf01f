/*
 * Handles gateway device events relayed by a device server: connects, disconnects and debug-log
 * batches, arriving either as Message lists in receivedBatch or through the public methods
 * directly. A connect first runs haid migration. For a registered device it then records the
 * session and queues a GatewayClientConnectedHandler on the task executor, which does the
 * follow-up work: event log, status, UPnP, LAN device, domains, DynDNS, and reboot or upgrade. A
 * disconnect removes the session only when it was opened through the same server address, then
 * marks the client offline. The connect, disconnect and log handlers catch and log their own
 * exceptions instead of rethrowing them.
 */
package pl.solrivo.restserver.service.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldenor.gdserver.rest.model.Message;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.DynDNSService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.IdMigrationService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.Utils;

@Component("gdServerCallbacks")
public class GDServerCallbacks {
    private Logger log = Logger.getLogger(GDServerCallbacks.class);

    private EventlogService eventlogService;
    private GatewayClientService gatewayClientService;
    private LanDeviceService lanDeviceService;
    private TaskExecutor taskExecutor;
    /**
     * Holds the server address each mac connected through, written in connected and compared in
     * isSessionRemovable.
     */
    private DeviceSessions sessions;
    private Connector connector;
    private DomainService domainService;
    private DynDNSService dynDNSService;
    private ParameterService parameterService;
    private IdMigrationService idMigrationService;

    @Autowired @Required
    public void setEventlogService(EventlogService eventlogService) {
        this.eventlogService = eventlogService;
    }
    @Autowired @Required
    public void setGatewayClientService(GatewayClientService gatewayClientService) {
        this.gatewayClientService = gatewayClientService;
    }
    @Autowired @Required
    public void setLanDeviceService(LanDeviceService lanDeviceService) {
        this.lanDeviceService = lanDeviceService;
    }
    @Autowired @Required
    public void setTaskExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }
    @Autowired @Required
    public void setSessions(DeviceSessions sessions) {
        this.sessions = sessions;
    }
    @Autowired @Required
    public void setConnector(Connector connector) { this.connector = connector; }
    @Autowired @Required
    public void setDomainService(DomainService domainService) {
        this.domainService = domainService;
    }
    @Autowired @Required
    public void setDynDNSService(DynDNSService dynDNSService) {
        this.dynDNSService = dynDNSService;
    }
    @Autowired @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }
    @Autowired @Required
    public void setIdMigrationService(IdMigrationService idMigrationService) {
        this.idMigrationService = idMigrationService;
    }

    /**
     * One connect event, processed on the task executor thread rather than the thread that
     * delivered the message.
     */
    class GatewayClientConnectedHandler implements Runnable {
        protected String mac;
        protected GatewayDevice device;
        protected String commServerAddress;
        protected Boolean registered;

        public GatewayClientConnectedHandler(String mac, GatewayDevice device, String commServerAddress) {
            this.mac = mac;
            this.device = device;
            this.commServerAddress = commServerAddress;
        }

        @Override
        public void run() {
            // A null device means the connect was reported without device data; none of the
            // follow-up steps run.
            if (device == null) {
                log.warn(String.format("Received connection callback for not connected device (%s), ignoring.", mac));
                return;
            }
            try {
                eventlogService.registerEventlog(GCEventType.CONNECT, mac, device.getPublicIpAddress(), null, String.format("SN=%s SRVID=%s", device.getSerialNumber(), commServerAddress));
                gatewayClientService.updateGatewayClientStatus(mac, device, true, commServerAddress);
                // If the device did not set up UPnP forwarding itself, setup is requested;
                // otherwise the device's result is reported: a port above 0 is Works, and 0 or
                // less is CommunicationProblem.
                if (!device.isUpnpPortForwardingLocal()) {
                    gatewayClientService.setUpUpnpForwarding(mac, null, commServerAddress);
                } else {
                    gatewayClientService.forwardUpnpStatus(
                            mac,
                            device.getUpnpPort() > 0 ? UpnpForwardingState.Works : UpnpForwardingState.CommunicationProblem,
                            device.getUpnpPort(),
                            0, "Success", device.getPublicIpAddress()
                    );
                }
                // The parameter is read on every connect, with true passed as its fallback value.
                if (updateLanDeviceAfterConnect()) {
                    lanDeviceService.updateLanDeviceAfterConnect(device);
                }
                domainService.notifyCommServerAboutUpnpDomainAddress(mac, device.getPublicIpAddress());
                gatewayClientService.setUpLocalIpDomain(mac, device.getLocalIpAddress());
                gatewayClientService.updateSerialNumber(mac, device.getSerialNumber());
                dynDNSService.notifyCommServer(mac, device.getPublicIpAddress());
                // A forced reboot takes precedence: the upgrade check runs only when no reboot was
                // triggered, so at most one of the two is started per connect.
                boolean rebootDone = forceRebootIfRequired(device);
                if (!rebootDone) {
                    forceUpgradeIfRequired(device);
                }
            } catch (Exception ex) {
                // Any failure skips the remaining steps of this connect, and steps already done
                // are not undone.
                log.warn("Failed to process connected message mac=" + mac + ", device=" + device +
                        ", commServerAddress=" + commServerAddress + ", registered=" + registered + ": " +
                        ex.getMessage());
                if (log.isDebugEnabled()) { ex.printStackTrace(); }
            }
        }
    }

    private boolean updateLanDeviceAfterConnect() {
        return parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_UPDATE_AFTER_CONNECT, true);
    }

    private boolean forceRebootIfRequired(GatewayDevice device) {
        log.trace("start forceRebootIfRequired(mac=" + device.getMac() + ")");
        return gatewayClientService.forceRebootIfRequired(device);
    }

    private void forceUpgradeIfRequired(GatewayDevice device) {
        log.trace("start forceUpgradeIfRequired(mac=" + device.getMac() + ")");
        gatewayClientService.forceUpgradeIfRequired(device);
    }

    public void disconnected(String mac, String publicIpAddress, String reason, String gdServerAddress) {
        log.trace("start processDisconnected(mac=" + mac + ", publicIpAddress=" + publicIpAddress +
                ", reason=" + reason + ", gdServerAddress=" + gdServerAddress + ")");
        try {
            // Devices that are not registered are ignored: there is no status change and no event.
            if (isDeviceRegistered(mac)) {
                // A session opened through a different server is kept. If the session says server
                // B and the disconnect comes from A, the session stays, but the status is still
                // set offline.
                if (isSessionRemovable(mac, gdServerAddress)) {
                    sessions.remove(mac);
                }
                gatewayClientService.updateGatewayClientStatus(mac, null, false, gdServerAddress);
                eventlogService.registerEventlog(GCEventType.DISCONNECT, mac, publicIpAddress, null, reason);
            }
        } catch(Exception ex) {
            log.warn("Failed to process disconnected message: mac=" + mac + ", publicIpAddress=" + publicIpAddress +
                    ", reason=" + reason + ", gdServerAddress=" + gdServerAddress + ": " + ex.getMessage());
            if (log.isDebugEnabled()) { ex.printStackTrace(); }
        }
    }

    private boolean isSessionRemovable(String mac, String gdServerAddress) {
        String serverUrl = sessions.get(mac);
        // The stored address must match exactly; a missing session gives false.
        return serverUrl != null && serverUrl.equals(gdServerAddress);
    }

    public void receivedLogs(String mac, List<Debuglog> logs) {
        gatewayClientService.processLogs(mac, logs);
    }

    public void receivedBatch(List<Message> messages) {
        log.trace("start receivedBatch(messages=" + Utils.getSize(messages) + ")");
        for (Message msg: messages) {
            log.trace("Processing message " + msg.dump());
            // Types other than the three below are logged and skipped; isCallback accepts the same
            // three types.
            switch (msg.getType()) {
                case CONNECTED:     handleConnected(msg); break;
                case DISCONNECTED:  handleDisconnected(msg); break;
                case LOGS:          handleReceivedLogs(msg); break;
                default: log.warn("Unsupported message type: " + msg.getType()); break;
            }
        }
    }

    private void handleConnected(final Message msg) {
        // The REST_URL parameter serves as the comm server address, and the registered flag is
        // parsed into three states.
        connected(msg.getMac(), msg.getDevice(), msg.getParam(Message.Param.REST_URL), getRegistered(msg));
    }

    public void connected(String mac, GatewayDevice device, String commServerAddress, Boolean registered) {
        log.trace("start connected(mac=" + mac + ", device=" + device +
                ", commServerAddress=" + commServerAddress + ", registered=" + registered + ")");
        try {
            // Migration runs before the registration check because a successful haid rename can
            // make this mac registered.
            handleHaidFormatMigration(mac, device == null ? null : device.getPublicIpAddress());
            if (isDeviceRegistered(mac)) {
                // The session is recorded on the calling thread before the handler is queued, so a
                // disconnect that arrives while the handler waits can still find it.
                sessions.add(mac, commServerAddress);
                taskExecutor.execute(new GatewayClientConnectedHandler(mac, device, commServerAddress));
            }
            // The connector is told about registration only when the message did not say; the
            // check is evaluated again here, so it reflects any migration that just ran.
            if (registered == null) {
                connector.setRegistered(mac, isDeviceRegistered(mac), commServerAddress);
            }
        } catch(Exception ex) {
            log.warn("Failed to process connected message: mac=" + mac + ", device=" + device + ", commServerAddress=" +
                    commServerAddress + ", registered=" + registered + ": " + ex.getMessage());
            if (log.isDebugEnabled()) { ex.printStackTrace(); }
        }
    }

    private void handleHaidFormatMigration(String mac, String publicIp) {
        log.trace("handleHaidFormatMigration: mac=" + mac + "=>" + mac + " ,ip=" + publicIp);
        idMigrationService.notifyIfOldHaidConnected(mac);
        // A mac that is already registered needs no migration.
        if (isDeviceRegistered(mac)) {
            return;
        }
        String oldHaid = idMigrationService.getOldHaidIfUpdated(mac);
        log.debug("Old HA-ID is " + oldHaid + ", mac=" + mac);
        // Migration is attempted only when the old haid is itself registered. Success logs an
        // EXTHAID SUCCESS event and stops. Failure logs a FAILED event and rethrows, which sends
        // connected to its catch block, so no session is recorded and no handler is queued.
        if (oldHaid != null && isDeviceRegistered(oldHaid)) {
            try {
                idMigrationService.updateHaid(oldHaid, mac);
                eventlogService.registerEventlog(GCEventType.EXTHAID, oldHaid, publicIp, IdMigrationService.MigrationStatus.SUCCESS.name(), oldHaid + " => " + mac);
                return;
            } catch (Exception e) {
                String error = oldHaid + " => " + mac + ", error: " + e.getClass() +":" + e.getMessage();
                log.warn("HAID migration error: " + error);
                eventlogService.registerEventlog(GCEventType.EXTHAID, oldHaid, publicIp, IdMigrationService.MigrationStatus.FAILED.name(), error);
                throw e;
            }
        }
        String newHaid = idMigrationService.getNewHaidIfUpdated(mac);
        log.debug("New HA-ID is " + newHaid);
        // When the mac maps to a newer haid, the DynDNS and domain entries stored under that newer
        // haid are removed.
        if (newHaid != null) {
            dynDNSService.remove(newHaid);
            domainService.removeAll(newHaid);
            return;
        }
    }

    private boolean isDeviceRegistered(String mac) {
        // Registration in either the gateway client service or the DynDNS service counts.
        return gatewayClientService.isRegistered(mac) || dynDNSService.isRegistered(mac);
    }

    private Boolean getRegistered(Message message) {
        String value = message.getParam(Message.Param.REGISTERED);
        // A missing parameter gives null, which makes connected report registration to the
        // connector. Boolean.valueOf is true only for "true" in any letter case, so "yes" gives
        // false.
        return value == null ? null : Boolean.valueOf(value);
    }

    private void handleDisconnected(final Message msg) {
        disconnected(
                msg.getMac(),
                msg.getParam(Message.Param.PUBLIC_IP_ADDRESS),
                msg.getParam(Message.Param.REASON),
                msg.getParam(Message.Param.REST_URL));
    }

    private void handleReceivedLogs(final Message msg) {
        // Parsing runs on the executor, so a large log payload does not hold up the rest of the
        // batch.
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds Debuglog objects instead of generic maps.
                    Type collectionType = new TypeToken<List<Debuglog>>(){}.getType();
                    List<Debuglog> logs = gson.fromJson(msg.getParam(Message.Param.VALUE), collectionType);
                    receivedLogs(msg.getMac(), logs);
                } catch (Exception ex) {
                    log.warn("Failed to process receivedLogs message: msg=" + msg + ": " + ex.getMessage());
                    if (log.isDebugEnabled()) { ex.printStackTrace(); }
                }
            }
        });
    }

    public boolean isCallback(Message message) {
        Message.Type type = message.getType();

        // These are the three types that receivedBatch dispatches.
        return type == Message.Type.CONNECTED ||
               type == Message.Type.DISCONNECTED ||
               type == Message.Type.LOGS;
    }
}
