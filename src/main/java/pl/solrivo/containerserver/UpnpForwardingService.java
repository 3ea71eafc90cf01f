/*
 * Asks a gateway device to set up UPnP forwarding and returns the result object from the device's
 * reply. The device id goes both into the request path and into a "deviceId" parameter, and
 * upnpPort is sent only when it is given. A missing reply or a non-SUCCESS status gives null.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.rest.response.SetUpUpnpForwardingResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;

@Service
public class UpnpForwardingService {
    private Logger log = Logger.getLogger(UpnpForwardingService.class);

    private Connector connector;

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    public SetUpUpnpForwardingResult setUpUpnpForwarding(String deviceId, Integer upnpPort) {
        log.trace("start setUpUpnpForwarding(deviceId=" + deviceId + ", upnpPort=" + upnpPort + ")");
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        // When upnpPort is null, the key is left out of the parameters entirely instead of being
        // sent as text.
        if (upnpPort != null) {
            params.put("upnpPort", upnpPort.toString());
        }

        Response baseResponse = connector.get(deviceId, getPath(deviceId), params, SetUpUpnpForwardingResponse.class);
        if (baseResponse == null) {
            return null;
        } else {
            SetUpUpnpForwardingResponse response = (SetUpUpnpForwardingResponse)baseResponse;
            // The cast assumes connector.get returned the SetUpUpnpForwardingResponse type it was
            // asked for.
            return response.getStatus() == Response.Status.SUCCESS ? response.getResult() : null;
        }
    }

    /**
     * Builds the device endpoint; for example, a device id "gw1" gives
     * "/rest/device/gw1/setUpForwarding".
     */
    private String getPath(String deviceId) {
        return "/rest/device/" + deviceId + "/setUpForwarding";
    }
}
