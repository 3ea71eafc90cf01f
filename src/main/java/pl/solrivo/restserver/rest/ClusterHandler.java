/*
 * Serves a JSON REST resource under /gd as a Spring service, with five collaborators injected
 * through setters. Its endpoints take UPnP forwarding results, report registration and device ids
 * for a MAC, check an HTTP proxy connection, and get or cancel pairing, mostly by delegating to
 * GatewayClientService and LanDeviceService. receivedBatch parses a JSON batch and attaches each
 * message's device from the batch's device map. Messages that GDServerCallbacks recognises are
 * passed to it in one call, and the rest are handled here. REST proxy requests reuse getPairing or
 * cancelPairing and send the JSON result back to the source server through Connector.
 */
package pl.solrivo.restserver.rest;

import com.google.gson.Gson;
import com.weldenor.gdserver.rest.model.BatchMessage;
import com.weldenor.gdserver.rest.model.Message;
import com.weldenor.gdserver.rest.model.Messages;
import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.CountCacheEntriesResponse;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.GetDeviceIdsResponse;
import com.weldenor.gdserver.rest.response.GetRegisteredResponse;
import com.weldenor.gdserver.rest.response.GetSharedCacheInfoResponse;
import com.weldenor.gdserver.rest.response.HttpProxyVerificationResponse;
import com.weldenor.gdserver.rest.response.ListCacheKeysResponse;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.util.SharedCache;
import com.weldenor.util.SharedCacheException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.rest.response.Account;
import pl.solrivo.restserver.rest.response.CancelPairingResponse;
import pl.solrivo.restserver.rest.response.GetPairingResponse;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.GDServerCallbacks;
import pl.solrivo.restserver.util.Utils;

@Path("/gd")
@Produces(MediaType.APPLICATION_JSON)
@Service
public class ClusterHandler {

  private static Logger log = Logger.getLogger(ClusterHandler.class);

  private GDServerCallbacks gdServerCallbacks;

  private GatewayClientService gatewayClientService;

  private LanDeviceService lanDeviceService;

  private SharedCache sharedCache;

  private Connector connector;

  /**
   * Spring injects each of the five collaborators through these setters. The handler methods use
   * them without null checks, so all five must be set before any request arrives.
   */
  @Autowired
  @Required
  public void setGdServerCallbacks(GDServerCallbacks gdServerCallbacks) {
    this.gdServerCallbacks = gdServerCallbacks;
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
  public void setSharedCache(SharedCache sharedCache) {
    this.sharedCache = sharedCache;
  }

  @Autowired
  @Required
  public void setConnector(Connector connector) {
    this.connector = connector;
  }

  /**
   * JAX-RS converts the query strings into the enum and integers, and the values are passed on
   * unchecked. A missing parameter arrives as null. The reply is always SUCCESS unless the service
   * throws.
   */
  @GET
  @Path("/{mac}/upnpStatus")
  public Response forwardUpnpStatus(@PathParam("mac") String mac,
                                    @QueryParam("state") UpnpForwardingState state,
                                    @QueryParam("upnpPort") Integer upnpPort,
                                    @QueryParam("statusCode") Integer statusCode,
                                    @QueryParam("reason") String reason,
                                    @QueryParam("publicIp") String publicIp) {
    log.trace("start forwardUpnpStatus(mac=" + mac + ", state=" + state + ", upnpPort=" + upnpPort + ", statusCode=" +
              statusCode + ", reason=" + reason + ", publicIp=" + publicIp + ")");
    gatewayClientService.forwardUpnpStatus(mac, state, upnpPort, statusCode, reason, publicIp);
    return new Response(Response.Status.SUCCESS);
  }

  /**
   * The body is deserialized into SetUpUpnpForwardingResult and then passed on field by field, in
   * the same order as the GET variant. A missing body leaves status null, and the first getter
   * call throws.
   */
  @POST
  @Path("/{mac}/upnpStatus")
  public Response forwardUpnpStatus(@PathParam("mac") String mac, SetUpUpnpForwardingResult status) {
    log.trace("start forwardUpnpStatus(mac=" + mac + ", status=" + status + ")");
    gatewayClientService.forwardUpnpStatus(mac, status.getState(), status.getUpnpPort(), status.getStatusCode(),
      status.getReason(), status.getPublicIp());
    return new Response(Response.Status.SUCCESS);
  }

  /**
   * A blank MAC returns NO_MAC without calling the service. Any exception from the service becomes
   * ERROR, and the exception is not logged.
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
   * verify if connection <code>deviceId</code>-><code>gcId</code>-><code>ldId</code> is established
   */
  @GET
  @Path("/ld/verifyproxy")
  public HttpProxyVerificationResponse verifyHttpProxy(@QueryParam("deviceId") String deviceId,
      @QueryParam("gcId") int gcId, @QueryParam("ldId") int ldId) {
    // An InvalidSessionException is logged and null is returned, which JAX-RS sends as an empty
    // response. Other exceptions propagate. A missing gcId or ldId is bound as 0 because the
    // parameters are int.
    try {
      return lanDeviceService.verifyHttpProxyConnection(deviceId, gcId, ldId);
    } catch (InvalidSessionException e) {
      log.warn("Invalid session in verifyHttpProxy(deviceId=" + deviceId + ", gcId=" + gcId + ", ldId=" + ldId + "): " +
               e.getMessage());
      return null;
    }
  }

  @GET
  @Path("/restproxy/getpairing")
  public GetPairingResponse getPairing(@QueryParam("mac") String mac) {
    log.trace("start getPairing(mac=" + mac + ")");
    // Only RuntimeException is caught, and it becomes an ERROR status with no accounts. The MAC is
    // not checked for blank here.
    try {
      List<Account> accounts = lanDeviceService.getPairing(mac);
      return new GetPairingResponse(GetPairingResponse.Status.SUCCESS, accounts);
    } catch (RuntimeException ex) {
      return new GetPairingResponse(GetPairingResponse.Status.ERROR);
    }
  }

  @GET
  @Path("/restproxy/cancelpairing")
  public CancelPairingResponse cancelPairing(@QueryParam("mac") String mac, @QueryParam("email") String email) {
    log.trace("start cancelPairing(mac=" + mac + ", email=" + email + ")");
    // The service's response is returned as it is. Any exception propagates to JAX-RS.
    return lanDeviceService.cancelPairing(mac, email);
  }

  @POST
  @Path("/batch")
  public Response receivedBatch(String msg) {
    log.trace("start receivedBatch(messages=" + msg + ")");

    // A body that Gson parses to null, such as an empty string, leaves messages null, so the loop
    // below throws.
    Gson gson = new Gson();
    Messages messages = gson.fromJson(msg, Messages.class);

    List<Message> gdCallbacks = new ArrayList<Message>();
    List<Message> noGdCallbacks = new ArrayList<Message>();

    for (Message message : messages.getMessages()) {
      // The device is attached before isCallback runs, so the callback check and handling can use
      // it. A MAC with no entry in the batch's device map gets a null device.
      message.setDevice(getDevice(messages, message));
      if (gdServerCallbacks.isCallback(message)) {
        gdCallbacks.add(message);
      } else {
        noGdCallbacks.add(message);
      }
    }

    // All callback messages are handed over in one call before any other message is handled, and
    // the call happens even when the list is empty.
    gdServerCallbacks.receivedBatch(gdCallbacks);

    for (Message message : noGdCallbacks) {
      switch (message.getType()) {
        case UPNP_STATUS:
          handleUpnpStatus(message);
          break;
        case REST_PROXY_REQUEST:
          handleRestProxyRequest(message);
          break;
        // Unsupported types are only logged, and the batch still returns SUCCESS.
        default:
          log.warn("Unsupported message type: " + message.getType());
          break;
      }
    }
    return new Response(Response.Status.SUCCESS);
  }

  /**
   * The path is matched by prefix, so a path such as "/getpairing?x=1" counts as getpairing. A
   * null path throws NullPointerException. An unsupported path returns before anything is sent, so
   * the source server gets no reply. The REST_PROXY_ID is copied into the reply so the requester
   * can match it to its request.
   */
  private void handleRestProxyRequest(Message message) {
    String id = message.getParam(Message.Param.REST_PROXY_ID);
    String path = message.getParam(Message.Param.REST_PROXY_PATH);
    String response = null;
    if (path.startsWith("/getpairing")) {
      GetPairingResponse getPairingResponse = getPairing(message.getMac());
      response = new Gson().toJson(getPairingResponse);
    } else
    if (path.startsWith("/cancelpairing")) {
      CancelPairingResponse cancelPairingResponse =
        cancelPairing(message.getMac(), extractQueryParamFromPath(path, "email"));
      response = new Gson().toJson(cancelPairingResponse);
    } else {
      log.warn("Unsupported REST proxy path " + path + " not handled, source device: " + message.getMac());
      return;
    }
    // send the result back to the server the request came from
    BatchMessage responseMessage = new BatchMessage(BatchMessage.Type.REST_PROXY_RESPONSE, message.getMac());
    responseMessage.setParam(BatchMessage.Param.REST_PROXY_ID, id);
    responseMessage.setParam(BatchMessage.Param.REST_PROXY_RESPONSE_BODY, response);
    // The reply is queued with Connector for the server named in the message's SOURCE_SERVER
    // parameter.
    connector.addMessage(message.getParam(Message.Param.SOURCE_SERVER), responseMessage);
  }

  private String extractQueryParamFromPath(String path, String param) {
    Pattern pattern = Pattern.compile(param + "=([^&]+)");
    Matcher matcher = pattern.matcher(path);
    if (matcher.find()) {
      return matcher.group(1);
    }
    log.warn("Cannot find query parameter " + param + " in path " + path);
    return null;
  }

  /**
   * Looks up the device by the message's MAC in the batch's device map. It returns null when there
   * is no entry for that MAC.
   */
  private GatewayDevice getDevice(Messages messages, Message message) {
    return messages.getDevices().get(message.getMac());
  }

  private void handleUpnpStatus(Message msg) {
    Gson gson = new Gson();
    // The VALUE parameter holds a JSON SetUpUpnpForwardingResult. It is passed to the same service
    // call that the REST endpoints use.
    SetUpUpnpForwardingResult status =
      gson.fromJson(msg.getParam(Message.Param.VALUE), SetUpUpnpForwardingResult.class);
    gatewayClientService.forwardUpnpStatus(msg.getMac(), status.getState(), status.getUpnpPort(),
      status.getStatusCode(), status.getReason(), status.getPublicIp());
  }

  @GET
  @Path("/{mac}/ids")
  public GetDeviceIdsResponse getIds(@PathParam("mac") String mac) {
    log.trace("start getIds(mac=" + mac + ")");
    // Uses the same pattern as getRegistered: a blank MAC gives NO_MAC, and any service exception
    // gives ERROR without being logged.
    if (Utils.isBlank(mac)) {
      return new GetDeviceIdsResponse(GetDeviceIdsResponse.ErrorCode.NO_MAC);
    }
    try {
      return new GetDeviceIdsResponse(gatewayClientService.getDeviceIds(mac));
    } catch (Exception ex) {
      return new GetDeviceIdsResponse(GetDeviceIdsResponse.ErrorCode.ERROR);
    }
  }

  @GET
  @Path("/sharedcache/{cacheName}/count")
  public CountCacheEntriesResponse countCacheEntries(@PathParam("cacheName") String cacheName) {
    try {
      // A SharedCacheException keeps its own error code in the response. Any other exception is
      // logged at warn level, its stack trace goes to stderr only when debug is on, and it is
      // reported as ERROR.
      return new CountCacheEntriesResponse(sharedCache.countEntries(cacheName));
    } catch (SharedCacheException ex) {
      return new CountCacheEntriesResponse(ex.getErrorCode());
    } catch (Exception ex) {
      log.warn("Failed to count cache entries for cacheName=" + cacheName + ": " + ex.getMessage());
      if (log.isDebugEnabled()) {
        ex.printStackTrace();
      }
      return new CountCacheEntriesResponse(SharedCacheException.ErrorCode.ERROR);
    }
  }

  @GET
  @Path("/sharedcache/{cacheName}/keys")
  public ListCacheKeysResponse listCacheKeys(@PathParam("cacheName") String cacheName) {
    try {
      // Handles failures the same way as countCacheEntries: cache errors keep their code, and
      // anything else becomes ERROR after logging.
      return new ListCacheKeysResponse(sharedCache.listKeys(cacheName));
    } catch (SharedCacheException ex) {
      return new ListCacheKeysResponse(ex.getErrorCode());
    } catch (Exception ex) {
      log.warn("Failed to list cache keys for cacheName=" + cacheName + ": " + ex.getMessage());
      if (log.isDebugEnabled()) {
        ex.printStackTrace();
      }
      return new ListCacheKeysResponse(SharedCacheException.ErrorCode.ERROR);
    }
  }

  @GET
  @Path("/sharedcache/info")
  public GetSharedCacheInfoResponse getSharedCacheInfo() {
    // All failures, including SharedCacheException, collapse into a single ERROR code because this
    // response takes no cache error code.
    try {
      return new GetSharedCacheInfoResponse(sharedCache.getInfo());
    } catch (Exception ex) {
      log.warn("Failed to get shared cache info: " + ex.getMessage());
      if (log.isDebugEnabled()) {
        ex.printStackTrace();
      }
      return new GetSharedCacheInfoResponse(GetSharedCacheInfoResponse.ErrorCode.ERROR);
    }
  }

}
