/*
 * Turns device connection events reported by gateway device servers into bookkeeping in the rest
 * server. Events arrive one at a time through connected and disconnected, or as a list through
 * receivedBatch, which sends connect, disconnect and log messages to their handlers. A MAC counts
 * as known when it has gateway client rows or a DynDNS registration. Only known devices get an
 * entry in the shared DeviceSessions and a status update. The longer connect work and the parsing
 * of log JSON run on the task executor, so the caller does not wait for them. Registration answers
 * go back to the connector, either one at a time or as a single batch map.
 */
package pl.solrivo.restserver.service.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldenor.gdserver.rest.model.Message;
import com.weldenor.gdserver.rest.model.Message.Param;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.DynDNSService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.util.Utils;

@Component("gdServerCallbacks")
public class GDServerCallbacks {

    private Logger log = Logger.getLogger(GDServerCallbacks.class);

    private EventlogService eventlogService;
    private GatewayClientService gatewayClientService;
    private LanDeviceService lanDeviceService;
    private TaskExecutor taskExecutor;
    private GatewayClientDAO gatewayClientDAO;
    private DeviceSessions sessions;
    private Connector connector;
    private DomainService domainService;
    private DynDNSService dynDNSService;

    @Autowired
    @Required
    public void setEventlogService(EventlogService eventlogService) {
        this.eventlogService = eventlogService;
    }

    @Autowired
    @Required
    public void setGatewayClientService(GatewayClientService gatewayClientService) {
        this.gatewayClientService = gatewayClientService;
    }

    @Autowired
    @Required
    public void setLanDeviceService(LanDeviceService lanDeviceService) {
        this.lanDeviceService = lanDeviceService;
    }

    @Autowired
    @Required
    public void setTaskExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    @Autowired
    @Required
    public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
        this.gatewayClientDAO = gatewayClientDAO;
    }

    @Autowired
    @Required
    public void setSessions(DeviceSessions sessions) {
        this.sessions = sessions;
    }

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    @Autowired
    @Required
    public void setDomainService(DomainService domainService) {
        this.domainService = domainService;
    }

    @Autowired
    @Required
    public void setDynDNSService(DynDNSService dynDNSService) {
        this.dynDNSService = dynDNSService;
    }

    private boolean forceRebootIfRequired(String mac) {
        log.trace("start forceRebootIfRequired(mac=" + mac + ")");
        return gatewayClientService.forceRebootIfRequired(mac);
    }

    private void forceUpgradeIfRequired(String mac) {
        log.trace("start forceUpgradeIfRequired(mac=" + mac + ")");
        gatewayClientService.forceUpgradeIfRequired(mac);
    }

    /**
     * Handles a single connect event. For a known device it records a session on gdServerAddress
     * and queues the connect work. The caller's registered flag is only tested for null. When it
     * is null, the connector is told the current registration state at once; when it is true or
     * false, no reply is sent.
     */
    public void connected(String mac, String publicIpAddress, String localIpAddress, String gdServerAddress, Boolean registered) {
        log.trace(
            "start connected(mac=" + mac + ", publicIpAddress=" + publicIpAddress + ", localIpAddress=" + localIpAddress + ", " +
            "gdServerAddress=" + gdServerAddress + ", registered=" + registered + ")"
        );
        if (isDeviceRegistered(mac)) {
            sessions.add(mac, gdServerAddress);
            taskExecutor.execute(new GatewayClientConnectedHandler(mac, publicIpAddress, localIpAddress, gdServerAddress));
        }
        if (registered == null) {
            connector.setRegistered(mac, isDeviceRegistered(mac));
        }
    }

    private boolean isDeviceRegistered(String mac) {
        // Returns false only when the MAC has no gateway client rows and the DynDNS service does
        // not list it either. Either source alone is enough, so a device known only to DynDNS,
        // with no rows, still counts as registered.
        if (gatewayClientDAO.findGatewayClientsByMacAddress(mac).isEmpty() && !dynDNSService.isRegistered(mac)) {
            return false;
        }
        return true;
    }

    public void disconnected(String mac, String publicIpAddress, String reason, String gdServerAddress) {
        log.trace(
            "start processDisconnected(mac=" + mac + ", publicIpAddress=" + publicIpAddress + ", reason=" + reason + ", " +
            "gdServerAddress=" + gdServerAddress + ")"
        );
        // For every known device the status update and the DISCONNECT event happen, but the
        // session entry is removed only when it still points at the reporting server.
        if (isDeviceRegistered(mac)) {
            if (isSessionRemovable(mac, gdServerAddress)) {
                sessions.remove(mac);
            }
            gatewayClientService.updateGatewayClientStatus(mac, false, gdServerAddress);
            eventlogService.registerEventlog(GCEventType.DISCONNECT, mac, publicIpAddress, null, reason);
        }
    }

    /**
     * True only when a session exists and was recorded for this same server address. A missing
     * entry or one from another server keeps the session, so a late disconnect from an old server
     * does not drop a newer connection.
     */
    private boolean isSessionRemovable(String mac, String gdServerAddress) {
        String serverUrl = sessions.get(mac);
        if (serverUrl != null && serverUrl.equals(gdServerAddress)) {
            return true;
        }
        return false;
    }

    public void receivedLogs(String mac, List<Debuglog> logs) {
        gatewayClientService.processLogs(mac, logs);
    }

    /**
     * Messages are handled in list order. Disconnects run fully on this thread. For connects only
     * the session entry is written here and the handler is queued, and log parsing is queued too,
     * so that work can finish after this method returns.
     */
    public void receivedBatch(List<Message> messages) {
        log.trace("start receivedBatch(messages=" + Utils.getSize(messages) + ")");
        // Maps MAC to registration answer for CONNECTED messages that carried no REGISTERED
        // parameter. A MAC seen twice keeps the last answer, and the whole map goes to the
        // connector in one call after the loop.
        Map<String, Boolean> batch = new HashMap<>();
        for(Message msg : messages) {
            log.trace("Processing message " + msg.dump());
            switch (msg.getType()) {
            case CONNECTED:
                handleConnected(msg, batch);
                break;

            case DISCONNECTED:
                handleDisconnected(msg);
                break;

            case LOGS:
                handleReceivedLogs(msg);
                break;

            default:
                log.warn("Unsupported message type: " + msg.getType());
                break;
            }
        }
        // When every connect already carried a flag, or there were none, the connector is not
        // called at all.
        if (!batch.isEmpty()) {
            connector.batchRegistered(batch);
        }
    }

    private void handleConnected(Message msg, Map<String, Boolean> batch) {
        handleConnected(
            msg.getMac(),
            msg.getParam(Param.PUBLIC_IP_ADDRESS),
            msg.getParam(Param.LOCAL_IP_ADDRESS),
            msg.getParam(Param.REST_URL),
            getRegistered(msg),
            batch);
    }

    /**
     * A missing REGISTERED parameter gives null, which asks for a registration reply. Any present
     * text goes through Boolean.valueOf, so only "true", in any letter case, reads as true and
     * every other value reads as false.
     */
    private Boolean getRegistered(Message message) {
        String value = message.getParam(Param.REGISTERED);
        return value == null ? null : Boolean.valueOf(value);
    }

    /**
     * Same steps as connected, except that the registration answer goes into the batch map instead
     * of straight to the connector.
     */
    private void handleConnected(String mac, String publicIpAddress, String localIpAddress, String gdServerAddress, Boolean registered, Map<String, Boolean> batch) {
        log.trace(
            "start handleConnected(mac=" + mac + ", publicIpAddress=" + publicIpAddress + ", " +
            "localIpAddress=" + localIpAddress + ", gdServerAddress=" + gdServerAddress + ", registered=" + registered + ")"
        );
        if (isDeviceRegistered(mac)) {
            sessions.add(mac, gdServerAddress);
            taskExecutor.execute(new GatewayClientConnectedHandler(mac, publicIpAddress, localIpAddress, gdServerAddress));
        }
        if (registered == null) {
            batch.put(mac, isDeviceRegistered(mac));
        }
    }

    private void handleDisconnected(final Message msg) {
        disconnected(msg.getMac(), msg.getParam(Param.PUBLIC_IP_ADDRESS), msg.getParam(Param.REASON), msg.getParam(Param.REST_URL));
    }

    private void handleReceivedLogs(final Message msg) {
        // Parsing and storing run on the executor thread. The TypeToken is needed because Gson
        // cannot see the List element type through erasure, and without it the entries would not
        // be read as Debuglog objects.
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                Type type = new TypeToken<List<Debuglog>>() {
                }.getType();
                List<Debuglog> logs = gson.fromJson(msg.getParam(Param.VALUE), type);
                receivedLogs(msg.getMac(), logs);
            }
        });
    }

    /**
     * Answers true for exactly the three types that receivedBatch dispatches; any other type would
     * only reach its warning branch.
     */
    public boolean isCallback(Message message) {
        Message.Type type = message.getType();
        if (type == Message.Type.CONNECTED || type == Message.Type.DISCONNECTED || type == Message.Type.LOGS) {
            return true;
        }
        return false;
    }

    class GatewayClientConnectedHandler implements Runnable {

        protected String mac;
        protected String publicIpAddress;
        protected String localIpAddress;
        protected String gdServerAddress;
        protected Boolean registered;

        /**
         * Captures the event data so the work can run later on the executor. The registered field
         * is not set here.
         */
        public GatewayClientConnectedHandler(String mac, String publicIpAddress, String localIpAddress, String gdServerAddress) {
            this.mac = mac;
            this.publicIpAddress = publicIpAddress;
            this.localIpAddress = localIpAddress;
            this.gdServerAddress = gdServerAddress;
        }

        /**
         * Runs the connect steps in a fixed order. First the event is logged and the status update
         * stores the session and copies version data. Then UPnP forwarding, LAN devices, the UPnP
         * domain, the local IP domain and DynDNS are refreshed.
         */
        @Override
        public void run() {
            eventlogService.registerEventlog(GCEventType.CONNECT, mac, publicIpAddress, null, null);
            gatewayClientService.updateGatewayClientStatus(mac, true, gdServerAddress);
            // Passing null as the port makes setUpUpnpForwarding use the port stored on the first
            // gateway client row for this MAC.
            gatewayClientService.setUpUpnpForwarding(mac, null);
            lanDeviceService.updateLanDeviceAfterConnect(mac);
            domainService.notifyCommServerAboutUpnpDomainAddress(mac, publicIpAddress);
            gatewayClientService.setUpLocalIpDomain(mac, localIpAddress);
            dynDNSService.notifyCommServer(mac);
            // The reboot is tried first. If a reboot command succeeded, the upgrade check is
            // skipped for this connect; a device flagged for reboot by an upgrade is handled on
            // its next connect.
            boolean rebootDone = forceRebootIfRequired(mac);
            if (!rebootDone) {
                forceUpgradeIfRequired(mac);
            }
        }
    }
}
