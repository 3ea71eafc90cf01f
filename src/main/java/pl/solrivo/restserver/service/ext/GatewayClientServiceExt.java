/*
 * Declares gateway client operations: listing, counting and fetching clients, activation by code,
 * detection, removal, status and update, sending commands, POST bodies and scripts by MAC address,
 * verification and restart by programmable-device string, log-level configuration, and
 * version-group summaries with bulk updates. Every method except isGatewayClientConnected declares
 * InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import java.util.List;
import java.util.Map;

import pl.solrivo.hm.WebViewer.shared.model.ConfigureLoggerStatus;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.GcMacId;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;

public interface GatewayClientServiceExt {
    List<GatewayClient> getGatewayClients() throws InvalidSessionException;

    ActivateGcResponse activeteGatewaClient(String activationCode) throws InvalidSessionException;

    boolean detectDeviceClient(String clientId) throws InvalidSessionException;

    RemoveResponse removeGatewayClient(Integer gatewayClientId) throws InvalidSessionException;

    /**
     * Takes a primitive int, unlike the Integer ids elsewhere here, so a null id cannot reach it.
     */
    GCStatusResponse getGatewayClientStatus(int gatewayClientId) throws InvalidSessionException;

    Integer getGCCount() throws InvalidSessionException;

    SaveResponse updateGatewayClient(GatewayClient gc) throws InvalidSessionException;

    /**
     * getGatewayClientBasicInfo, verifyGatewayClient and restart all take the programmableDevice
     * string instead of an id.
     */
    GatewayClient getGatewayClientBasicInfo(String programmableDevice) throws InvalidSessionException;

    GatewayClient getGatewayClient(Integer gatewayClientId) throws InvalidSessionException;

    String getGatewayClientMACById(Integer gatewayClientId) throws InvalidSessionException;

    /**
     * send, sendPost and runScript address a client by MAC string, while the id-based calls take
     * an Integer; getGatewayClientMACById returns the String for an id.
     */
    GatewayClientResponse send(String macAddress, String command) throws InvalidSessionException;

    GatewayClientResponse sendPost(String macAddress, String command, String body) throws InvalidSessionException;

    GatewayClientResponse runScript(String macAddress, String scriptFile) throws InvalidSessionException;

    VerifyGcResponse verifyGatewayClient(String programmableDevice) throws InvalidSessionException;

    GatewayClientResponse restart(String programmableDevice) throws InvalidSessionException;

    ConfigureLoggerStatus configureLogs(Integer gatewayClientId, String level) throws InvalidSessionException;

    Boolean isGatewayClientConnected(String macAddress);

    Map<String, Integer> getGCSummary() throws InvalidSessionException;

    List<GcMacId> getGatewayClientsByVerion(String summaryGroup) throws InvalidSessionException;

    /**
     * Takes the same summaryGroup string as getGatewayClientsByVerion plus an Integer updateMode,
     * and returns an Integer.
     */
    Integer updateGatewayClients(String summaryGroup, Integer updateMode) throws InvalidSessionException;
}
