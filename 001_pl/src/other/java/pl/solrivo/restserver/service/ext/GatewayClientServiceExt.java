/*
 * Declares the operations of a gateway client service: listing, counting, fetching, updating and
 * removing gateway clients; sending messages, POST bodies and scripts to a client given by a MAC
 * string; restarting it; and checking its status, connection and log configuration. Clients are
 * identified either by an Integer id or by a MAC string, and getGatewayClientMACById maps the
 * first to the second. Every method except isGatewayClientConnected declares
 * InvalidSessionException, so callers must handle a rejected session on all other calls.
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

/**
 * Gateway Client service extension interface.
 */
public interface GatewayClientServiceExt {

    List<GatewayClient> getGatewayClients() throws InvalidSessionException;

    ActivateGcResponse activeteGatewaClient(String code) throws InvalidSessionException;

    boolean detectDeviceClient(String msg1) throws InvalidSessionException;

    RemoveResponse removeGatewayClient(Integer gcID) throws InvalidSessionException;

    /**
     * Takes a primitive int rather than the Integer used by the other id lookups, so a null id
     * cannot reach the implementation; passing a null Integer here throws NullPointerException
     * during unboxing at the call site.
     */
    GCStatusResponse getGatewayClientStatus(int id) throws InvalidSessionException;

    Integer getGCCount() throws InvalidSessionException;

    SaveResponse updateGatewayClient(GatewayClient gatewayClient) throws InvalidSessionException;

    GatewayClient getGatewayClientBasicInfo(String gcMAC) throws InvalidSessionException;

    GatewayClient getGatewayClient(Integer id) throws InvalidSessionException;

    String getGatewayClientMACById(Integer id) throws InvalidSessionException;

    GatewayClientResponse send(String macAddress, String msg1)
            throws InvalidSessionException;

    GatewayClientResponse sendPost(String macAddress, String contextName, String body) throws InvalidSessionException;

    GatewayClientResponse runScript(String gcMAC, String script) throws InvalidSessionException;

    /**
     * The one-argument overload takes no admin flag, while the overload below receives it as an
     * explicit boolean.
     */
    VerifyGcResponse verifyGatewayClient(String mac) throws InvalidSessionException;

    VerifyGcResponse verifyGatewayClient(String mac, boolean isAdmin) throws InvalidSessionException;

    GatewayClientResponse restart(String gcMAC) throws InvalidSessionException;

    ConfigureLoggerStatus configureLogs(Integer gcId, String prefix) throws InvalidSessionException;

    /**
     * The only method here without InvalidSessionException, and it takes its id as a String while
     * getGatewayClient and removeGatewayClient take Integer ids.
     */
    Boolean isGatewayClientConnected(String gcId);

    /**
     * Returns Integer values keyed by String.
     */
    Map<String, Integer> getGCSummary() throws InvalidSessionException;

    List<GcMacId> getGatewayClientsByVerion(String version) throws InvalidSessionException;

    /**
     * Takes a version and a count, and returns an Integer result.
     */
    Integer updateGatewayClients(String version, Integer numberToUpgrade) throws InvalidSessionException;

    List<GatewayClient> getAllGatewayClients() throws InvalidSessionException;
}
