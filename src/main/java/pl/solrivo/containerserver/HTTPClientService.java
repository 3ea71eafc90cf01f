/*
 * Relays HTTP GET and POST requests through a gateway device. Each call wraps the target URL, the
 * method, the connection type and the timeout, plus the headers and a Base64 body for POST, into
 * an HttpCommand. It serialises that command to JSON with Gson and posts it to the device's
 * httpclient endpoint. The reply maps to an HTTPClientServiceResult: no reply or FAILURE gives
 * ERROR, CLUSTER_NOT_CONNECTED or ANOTHER_NODE_CONNECTED gives NOANSWER, and any other status
 * passes the device's result through. Instances are prototype-scoped and hold settable
 * connectionType and timeout, so set these on a freshly obtained instance before sending.
 */
package pl.solrivo.containerserver;

import com.google.gson.Gson;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.ExecuteHttpCommandResponse;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.rest.response.Response;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;

@Service(value = "httpClientService")
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class HTTPClientService {
    private static Logger log = Logger.getLogger(HTTPClientService.class);

    private Connector connector;
    /**
     * Copied into every command. It stays null unless setConnectionType is called, and
     * ContainerserverServiceFactory sets it to TCP_PROXY.
     */
    private HttpCommand.ConnectionType connectionType;
    /**
     * Copied into every command as given, and null when never set.
     */
    private Integer timeout;

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    public void setConnectionType(HttpCommand.ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * Status handling matches the full post overload. Only the method differs, and no headers or
     * body are attached.
     */
    public HTTPClientServiceResult get(String deviceId, URL url) {
        try {
            final HttpCommand command = new HttpCommand();
            command.setMethod(HttpCommand.SendMethod.GET);
            command.setUrl(url.toString());
            command.setConnectionType(connectionType);
            command.setTimeout(timeout);

            Gson gson = new Gson();
            // The charset form of StringEntity declares UnsupportedEncodingException, which is
            // caught below and turned into ERROR.
            final HttpEntity entity = new StringEntity(gson.toJson(command), "application/json", "UTF8");

            Response baseResponse = connector.post(deviceId, getPath(deviceId), null, entity,
                    ExecuteHttpCommandResponse.class);
            if (baseResponse == null) {
                log.warn("Failed to execute http command: " + command + ".");
                return new HTTPClientServiceResult(HTTPClientServiceResult.Result.ERROR);
            }
            final ExecuteHttpCommandResponse response = (ExecuteHttpCommandResponse) baseResponse;
            // Only these three statuses are intercepted. Any other status, SUCCESS included, falls
            // through to the device's own result.
            if (response.getStatus() == Response.Status.FAILURE) {
                log.warn("Failure status for execute http command: " + command + "");
                return new HTTPClientServiceResult(HTTPClientServiceResult.Result.ERROR);
            }
            if (response.getStatus() == Response.Status.CLUSTER_NOT_CONNECTED) {
                return new HTTPClientServiceResult(HTTPClientServiceResult.Result.NOANSWER);
            }
            if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
                //connect to another node case
                log.warn("This should not happen");
                return new HTTPClientServiceResult(HTTPClientServiceResult.Result.NOANSWER);
            }
            return response.getResult();
        } catch (UnsupportedEncodingException ex) {
            log.warn("Failed to execute GET command: " + ex.getMessage());
            return new HTTPClientServiceResult(HTTPClientServiceResult.Result.ERROR);
        }
    }

    private String getPath(final String deviceId) {
        return "/rest/device/" + deviceId + "/httpclient";
    }

    public HTTPClientServiceResult post(final String deviceId, URL url) {
        return post(deviceId, url, null, url.getQuery() == null ? new byte[0] : url.getQuery().getBytes());
    }

    public HTTPClientServiceResult post(String deviceId, URL url, Map<String, String> additionalRequestHeaders,
            byte[] body) {
        try {
            final HttpCommand command = new HttpCommand();
            command.setMethod(HttpCommand.SendMethod.POST);
            command.setUrl(url.toString());
            command.setConnectionType(connectionType);
            command.setTimeout(timeout);
            // Headers may be null, as the two-argument post passes.
            command.setHeaders(additionalRequestHeaders);
            // The body is Base64-encoded so that arbitrary bytes can travel inside the JSON
            // command as a string.
            command.setBody(Base64.encodeBase64String(body));

            Gson gson = new Gson();
            final HttpEntity entity = new StringEntity(gson.toJson(command), "application/json", "UTF8");

            Response baseResponse = connector.post(deviceId, getPath(deviceId), null, entity,
                    ExecuteHttpCommandResponse.class);
            if (baseResponse == null) {
                log.warn("Failed to execute http command: " + command + ".");
                return new HTTPClientServiceResult(HTTPClientServiceResult.Result.ERROR);
            }
            // The cast relies on the connector returning an instance of
            // ExecuteHttpCommandResponse, the class it was asked for.
            final ExecuteHttpCommandResponse response = (ExecuteHttpCommandResponse) baseResponse;
            if (response.getStatus() == Response.Status.FAILURE) {
                log.warn("Failure status for execute http command: " + command + "");
                return new HTTPClientServiceResult(HTTPClientServiceResult.Result.ERROR);
            }
            if (response.getStatus() == Response.Status.CLUSTER_NOT_CONNECTED) {
                return new HTTPClientServiceResult(HTTPClientServiceResult.Result.NOANSWER);
            }
            if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
                //connect to another node case
                log.warn("This should not happen");
                return new HTTPClientServiceResult(HTTPClientServiceResult.Result.NOANSWER);
            }
            return response.getResult();
        } catch (UnsupportedEncodingException ex) {
            log.warn("Failed to execute POST command: " + ex.getMessage());
            return new HTTPClientServiceResult(HTTPClientServiceResult.Result.ERROR);
        }
    }
}
