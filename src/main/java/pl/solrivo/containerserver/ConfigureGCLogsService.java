/*
 * Sends a plain-text logging configuration to one device through the connector and maps the reply
 * to a LoggerConfigurationStatus. A null reply, a non-success status, or an encoding failure while
 * building the request body all become ERROR, so callers get a status instead of an exception for
 * these cases. Only a success reply passes the device's own configuration result through.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;
import com.weldenor.gdserver.rest.response.ConfigureLoggerResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

import pl.solrivo.containerserver.connector.Connector;

public class ConfigureGCLogsService {
    private static Logger log = Logger.getLogger(ConfigureGCLogsService.class);

    private Connector connector;

    @Autowired
    @Required()
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    public LoggerConfigurationStatus configureLogs(final String deviceId, final String logsConfiguration) {
        log.debug("start configureLogs(deviceId=" + deviceId + ", logsConfiguration=" + logsConfiguration + ")");

        // deviceId is inserted into the path as given. For example, "abc" posts to
        // "/device/abc/log".
        final String path = "/device/" + deviceId + "/log";

        try {
            // This StringEntity constructor, which takes a mime type and a charset, declares
            // UnsupportedEncodingException. That is why the body is built inside the try block.
            final HttpEntity entity = new StringEntity(logsConfiguration, "text/plain", "UTF8");
            final Response baseResponse = connector.post(deviceId, path, null, entity, ConfigureLoggerResponse.class);

            if (baseResponse == null) {
                log.warn("Failed to configure logger for deviceId=" + deviceId + " (logsConfiguration=" +
                        logsConfiguration + ")");
                return LoggerConfigurationStatus.ERROR;
            }
            // The cast relies on the connector returning an instance of the response class it was
            // asked for.
            final ConfigureLoggerResponse response = (ConfigureLoggerResponse) baseResponse;
            if (response.getStatus() == Response.Status.SUCCESS) {
                return response.getConfigurationResult();
            }
            log.warn("Failure status for search candidates for deviceId=" + deviceId + " (logsConfiguration=" +
                    logsConfiguration + ")");
            return LoggerConfigurationStatus.ERROR;
        } catch (UnsupportedEncodingException ex) {
            log.warn("Failed to configure logger: " + ex.getMessage());
            return LoggerConfigurationStatus.ERROR;
        }
    }
}
