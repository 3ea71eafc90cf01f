/*
 * Asks a gateway device to open a TCP proxy from a local port to a destination address and port,
 * sending a GET through the injected Connector. On SUCCESS the local port reported in the reply is
 * returned. A missing reply or any other status gives null.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.CreateTcpProxyResponse;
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
public class TcpProxyService {
    private static Logger log = Logger.getLogger(ExecCmdService.class);

    private Connector connector;

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    public Integer createTcpProxy(String deviceId, Integer localPort, String dstAddress, Integer dstPort) {
        log.debug("start createTcpProxy(deviceId=" + deviceId + ", localPort=" + localPort + ", dstAddress=" + dstAddress +
                ", dstPort=" + dstPort + ")");
        String path = "/rest/device/" + deviceId + "/tcpProxy";

        Map<String, String> params = new HashMap<>();
        // Ports are turned into text by concatenation, so a dstPort of 8080 is sent as "8080" and
        // a null port as the text "null".
        params.put("localPort", "" + localPort);
        params.put("dstAddress", dstAddress);
        params.put("dstPort", "" + dstPort);

        Response baseResponse = connector.get(deviceId, path, params, CreateTcpProxyResponse.class);
        if (baseResponse == null) {
            return null;
        } else {
            CreateTcpProxyResponse response = (CreateTcpProxyResponse) baseResponse;
            // The returned port comes from the response object, not from the localPort argument.
            return response.getStatus() == Response.Status.SUCCESS ? response.getLocalPort() : null;
        }
    }
}
