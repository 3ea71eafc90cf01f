/*
 * Runs a command on a device by sending a GET to the device's executeCommand endpoint through the
 * connector, with the command and an optional timeout as request parameters. It returns the
 * command result only for a SUCCESS reply, and null for a missing reply or any other status.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.CommandResult;
import com.weldenor.gdserver.rest.response.ExecuteCommandResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.connector.Connector;

@Component
public class ExecCmdService {
    private static Logger log = Logger.getLogger(ExecCmdService.class);

    private Connector connector;

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    public CommandResult executeCommand(final String deviceId, final String command, final Long timeout) {
        log.debug("start executeCommand(deviceId=" + deviceId + ", command=" + command + ", timeout=" + timeout + ")");

        final String path = "/rest/device/" + deviceId + "/executeCommand";

        final Map<String, String> params = new HashMap<String, String>();
        params.put("command", command);
        // A null timeout is left out of the parameters altogether. A timeout of 5000L is sent as
        // the string "5000".
        if (timeout != null) {
            params.put("timeout", timeout.toString());
        }

        final Response baseResponse = connector.get(deviceId, path, params, ExecuteCommandResponse.class);
        if (baseResponse == null) {
            return null;
        }

        final ExecuteCommandResponse response = (ExecuteCommandResponse) baseResponse;
        return response.getStatus() == Response.Status.SUCCESS
                        ? response.getResult()
                        : null;
    }

    /**
     * Convenience overload that sends no timeout parameter.
     */
    public CommandResult executeCommand(final String deviceId, final String command) {
        return executeCommand(deviceId, command, null);
    }
}
