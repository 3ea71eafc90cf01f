/*
 * Sends a plain-text logging configuration to one device and turns the reply into a
 * LoggerConfigurationStatus. configureLogs builds a path from the device id, wraps the text in an
 * entity and posts it through the injected Connector. A null reply, a non-success status or an
 * encoding failure each become ERROR, so callers get a status rather than an exception in these
 * cases. The connector must be set before configureLogs is called.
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
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    public LoggerConfigurationStatus configureLogs(String deviceId, String logsConfiguration) {
        log.debug(new StringBuilder("start configureLogs(deviceId=").append(deviceId).append(", logsConfiguration=").append(logsConfiguration).append(")").toString());

        // For deviceId "cam1" the path is "/device/cam1/log". The id is appended as given and is
        // also passed to the connector as the target device.
        String path = new StringBuilder("/device/").append(deviceId).append("/log").toString();
        try {
            HttpEntity entity = new StringEntity(logsConfiguration, "text/plain", "UTF8");

            // A null result is treated as a failure and checked before the cast below. The cast
            // relies on the connector returning the requested response class.
            Response baseResponse = connector.post(deviceId, path, null, entity, ConfigureLoggerResponse.class);
            if (baseResponse == null) {
                log.warn(new StringBuilder("Failed to configure logger for deivceId=").append(deviceId)
                        .append(" (deviceId=").append(deviceId)
                        .append(", logsConfiguration=").append(logsConfiguration)
                        .append(")")
                        .toString());
                return LoggerConfigurationStatus.ERROR;
            }
            ConfigureLoggerResponse response = (ConfigureLoggerResponse) baseResponse;
            // On success the device's own configuration result is passed through unchanged.
            if (response.getStatus() == Response.Status.SUCCESS) {
                return response.getConfigurationResult();
            } else {
                log.warn(new StringBuilder("Failure status for search candidates for deivceId=").append(deviceId)
                        .append(" (deviceId=").append(deviceId)
                        .append(", logsConfiguration=").append(logsConfiguration)
                        .append(")")
                        .toString());
                return LoggerConfigurationStatus.ERROR;
            }
        } catch (UnsupportedEncodingException ex) {
            log.warn(new StringBuilder("Failed to configure logger: ").append(ex.getMessage()).toString());
            return LoggerConfigurationStatus.ERROR;
        }
    }
}
