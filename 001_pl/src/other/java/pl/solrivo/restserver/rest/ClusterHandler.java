/*
 * JAX-RS resource under /gd that returns JSON and receives notifications and queries about gateway
 * devices identified by MAC address. Connection, disconnection, log and batch callbacks go to
 * GDServerCallbacks. UPnP status and registration or id lookups go to GatewayClientService. Proxy
 * verification and pairing go to LanDeviceService. The three collaborators are injected through
 * required setters before any request is served.
 */
package pl.solrivo.restserver.rest;

import com.google.gson.Gson;
import com.weldenor.gdserver.rest.model.Message;
import com.weldenor.gdserver.rest.model.Messages;
import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.GetDeviceIdsResponse;
import com.weldenor.gdserver.rest.response.GetRegisteredResponse;
import com.weldenor.gdserver.rest.response.HttpProxyVerificationResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.rest.response.Account;
import pl.solrivo.restserver.rest.response.CancelPairingResponse;
import pl.solrivo.restserver.rest.response.GetPairingResponse;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.Debuglog;
import pl.solrivo.restserver.service.impl.GDServerCallbacks;
import pl.solrivo.restserver.util.Utils;

/**
 * Annotated both as a Spring bean and as a JAX-RS resource, so the injected services are available
 * to the request methods.
 */
@Service
@Path("/gd")
@Produces(MediaType.APPLICATION_JSON)
public class ClusterHandler {

    private static Logger log = Logger.getLogger(ClusterHandler.class);


    private GDServerCallbacks gdServerCallbacks;

    private GatewayClientService gatewayClientService;

    private LanDeviceService lanDeviceService;

    @Required
    @Autowired
    public void setGdServerCallbacks(GDServerCallbacks gdServerCallbacks) {
        this.gdServerCallbacks = gdServerCallbacks;
    }

    @Required
    @Autowired
    public void setGatewayClientService(GatewayClientService gatewayClientService) {
        this.gatewayClientService = gatewayClientService;
    }

    @Required
    @Autowired
    public void setLanDeviceService(LanDeviceService lanDeviceService) {
        this.lanDeviceService = lanDeviceService;
    }


    /**
     * registered is a Boolean wrapper, so it arrives as null when the query parameter is absent.
     * The response is SUCCESS whenever the callback returns. An exception from the callback
     * propagates to the JAX-RS runtime.
     */
    @GET
    @Path("/{mac}/conected")
    public Response deviceConnected(@PathParam("mac") String mac,
                                    @QueryParam("publicIpAddress") String publicIpAddress,
                                    @QueryParam("localIpAddress") String localIpAddress,
                                    @QueryParam("gdServerAddress") String gdServerAddress,
                                    @QueryParam("registered") Boolean registered) {
        log.trace("start deviceConnected(mac=" + mac + ", publicIpAddress=" + publicIpAddress + ", localIpAddress=" + localIpAddress + ", gdServerAddress=" + gdServerAddress + ", registered=" + registered + ")");
        gdServerCallbacks.connected(mac, publicIpAddress, localIpAddress, gdServerAddress, registered);
        return new Response(Response.Status.SUCCESS);
    }

    /**
     * gdServerAddress is passed to the callback even though it is not logged.
     */
    @GET
    @Path("/{mac}/disconected")
    public Response deviceDisconnected(@PathParam("mac") String mac,
                                       @QueryParam("publicIpAddress") String publicIpAddress,
                                       @QueryParam("reason") String reason,
                                       @QueryParam("gdServerAddress") String gdServerAddress) {
        log.trace("start deviceDisconnected(mac=" + mac + ", publicIpAddress=" + publicIpAddress + ", reason=" + reason + ")");
        gdServerCallbacks.disconnected(mac, publicIpAddress, reason, gdServerAddress);
        return new Response(Response.Status.SUCCESS);
    }

    /**
     * The JSON body is bound to a list of Debuglog. Only its size is logged, through
     * Utils.getSize, rather than its contents.
     */
    @POST
    @Path("/{mac}/logs")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response receivedLogs(@PathParam("mac") String mac, List<Debuglog> debuglogs) {
        log.trace("start receivedLogs(mac=" + mac + ", debuglogs=" + Utils.getSize(debuglogs) + ")");
        gdServerCallbacks.receivedLogs(mac, debuglogs);
        return new Response(Response.Status.SUCCESS);
    }

    /**
     * The GET variant takes every status field as a query parameter. state is converted from its
     * string form into the UpnpForwardingState enum by the JAX-RS runtime.
     */
    @GET
    @Path("/{mac}/upnpStatus")
    public Response forwardUpnpStatus(@PathParam("mac") String mac,
                                      @QueryParam("state") UpnpForwardingState state,
                                      @QueryParam("upnpPort") Integer upnpPort,
                                      @QueryParam("statusCode") Integer statusCode,
                                      @QueryParam("reason") String reason,
                                      @QueryParam("publicIp") String publicIp) {
        log.trace("start forwardUpnpStatus(mac=" + mac + ", state=" + state + ", upnpPort=" + upnpPort + ", statusCode=" + statusCode + ", reason=" + reason + ", publicIp=" + publicIp + ")");
        gatewayClientService.forwardUpnpStatus(mac, state, upnpPort, statusCode, reason, publicIp);
        return new Response(Response.Status.SUCCESS);
    }

    /**
     * The POST variant on the same path reads the same fields from a JSON body. A missing body
     * leaves status null and throws NullPointerException at the first getter.
     */
    @POST
    @Path("/{mac}/upnpStatus")
    public Response forwardUpnpStatus(@PathParam("mac") String mac, SetUpUpnpForwardingResult status) {
        log.trace("start forwardUpnpStatus(mac=" + mac + ", status=" + status + ")");
        gatewayClientService.forwardUpnpStatus(mac, status.getState(), status.getUpnpPort(), status.getStatusCode(), status.getReason(), status.getPublicIp());
        return new Response(Response.Status.SUCCESS);
    }

    /**
     * A blank MAC yields NO_MAC without calling the service. Any exception from the lookup is
     * mapped to ERROR without being logged.
     */
    @GET
    @Path("/{mac}/registered")
    public GetRegisteredResponse getRegistered(@PathParam("mac") String mac) {
        log.trace("start getRegistered(mac=" + mac + ")");
        if (Utils.isBlank(mac)) {
            return new GetRegisteredResponse(GetRegisteredResponse.ErrorCode.NO_MAC);
        }
        try {
            return new GetRegisteredResponse(gatewayClientService.isRegistered(mac));
        } catch (Exception ex) {
            return new GetRegisteredResponse(GetRegisteredResponse.ErrorCode.ERROR);
        }
    }

    /**
     * gcId and ldId are primitive ints, so a missing query parameter binds as 0. An invalid
     * session returns null, which JAX-RS sends as an empty response.
     */
    @GET
    @Path("/ld/verifyproxy")
    public HttpProxyVerificationResponse verifyHttpProxy(@QueryParam("deviceId") String deviceId, @QueryParam("gcId") int gcId, @QueryParam("ldId") int ldId) {
        try {
            return lanDeviceService.verifyHttpProxyConnection(deviceId, gcId, ldId);
        } catch (InvalidSessionException e) {
            log.warn("verifyHttpProxy(deviceId=" + deviceId + ", gcId=" + gcId + ", ldId=" + ldId + ") invalid session", e);
            return null;
        }
    }


    /**
     * Only RuntimeException is caught. On error the response carries an ERROR status and no
     * account list.
     */
    @GET
    @Path("/restproxy/getpairing")
    public GetPairingResponse getPairing(@QueryParam("mac") String mac) {
        log.trace("start getPairing(mac=" + mac + ")");
        try {
            List<Account> accounts = lanDeviceService.getPairing(mac);
            return new GetPairingResponse(GetPairingResponse.Status.SUCCESS, accounts);
        } catch (RuntimeException ex) {
            return new GetPairingResponse(GetPairingResponse.Status.ERROR);
        }
    }


    /**
     * No local error handling, so any exception from cancelPairing propagates to the JAX-RS
     * runtime.
     */
    @GET
    @Path("/restproxy/cancelpairing")
    public CancelPairingResponse cancelPairing(@QueryParam("mac") String mac, @QueryParam("email") String email) {
        log.trace("start cancelPairing(mac=" + mac + ", email=" + email + ")");
        return lanDeviceService.cancelPairing(mac, email);
    }



    /**
     * The body arrives as a raw string and is parsed with Gson. An empty body makes Gson return
     * null, which fails at getMessages. Messages are split into two lists so that every GD
     * callback is handed over as one batch before the remaining messages are handled one by one.
     * Among those, only UPNP_STATUS is acted on and other types are logged and dropped. SUCCESS is
     * returned unless an exception escapes.
     */
    @POST
    @Path("/batch")
    public Response receivedBatch(String msg) {
        log.trace("start receivedBatch(messages=" + msg + ")");
        Gson gson = new Gson();
        Messages messages = gson.fromJson(msg, Messages.class);
        List<Message> gdCallbacks = new ArrayList<Message>();
        List<Message> noGdCallbacks = new ArrayList<Message>();
        for (Message message : messages.getMessages()) {
            if (gdServerCallbacks.isCallback(message)) {
                gdCallbacks.add(message);
            } else {
                noGdCallbacks.add(message);
            }
        }
        gdServerCallbacks.receivedBatch(gdCallbacks);
        for (Message message : noGdCallbacks) {
            switch (message.getType()) {
                case UPNP_STATUS:
                    handleUpnpStatus(message);
                    break;
                default:
                    log.warn("Unsupported message type: " + message.getType());
                    break;
            }
        }
        return new Response(Response.Status.SUCCESS);
    }

    /**
     * The message's VALUE parameter holds a JSON-encoded SetUpUpnpForwardingResult. It is
     * forwarded with the message's MAC exactly as the two upnpStatus endpoints do.
     */
    private void handleUpnpStatus(Message msg) {
        Gson gson = new Gson();
        SetUpUpnpForwardingResult status = gson.fromJson(msg.getParam(Message.Param.VALUE), SetUpUpnpForwardingResult.class);
        gatewayClientService.forwardUpnpStatus(msg.getMac(), status.getState(), status.getUpnpPort(), status.getStatusCode(), status.getReason(), status.getPublicIp());
    }


    /**
     * Same guard and error mapping as getRegistered: a blank MAC yields NO_MAC, and any exception
     * yields ERROR without logging.
     */
    @GET
    @Path("/{mac}/ids")
    public GetDeviceIdsResponse getIds(@PathParam("mac") String mac) {
        log.trace("start getIds(mac=" + mac + ")");
        if (Utils.isBlank(mac)) {
            return new GetDeviceIdsResponse(GetDeviceIdsResponse.ErrorCode.NO_MAC);
        }
        try {
            return new GetDeviceIdsResponse(gatewayClientService.getDeviceIds(mac));
        } catch (Exception ex) {
            return new GetDeviceIdsResponse(GetDeviceIdsResponse.ErrorCode.ERROR);
        }
    }


}
