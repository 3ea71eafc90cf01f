/*
 * Queries and controls a single gateway device through the connector, with GET requests under
 * "/rest/device/{id}": one fetches the device description, the other triggers a forced upgrade. A
 * missing reply becomes null or false rather than an exception.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.ForceUpgradeResponse;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.GetDeviceResponse;
import com.weldenor.gdserver.rest.response.Response;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;

@Service
public class GatewayDeviceConnectionService {
    private static Logger log = Logger.getLogger(GatewayDeviceConnectionService.class);

    private Connector connector;

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    public GatewayDevice findById(final String deviceId) {
        log.debug("start findById(deviceId=" + deviceId + ")");

        final Response baseResponse =
                connector.get(deviceId, "/rest/device/" + deviceId, null, GetDeviceResponse.class);
        if (baseResponse == null) {
            return null;
        }

        // The status is not checked here. Whatever getDevice holds is returned as is, unlike
        // forceUpgrade, which checks for SUCCESS.
        final GetDeviceResponse response = (GetDeviceResponse) baseResponse;
        return response.getDevice();
    }

    public boolean forceUpgrade(final String deviceId) {
        log.debug("start forceUpgrade(deviceId=" + deviceId + ")");

        final String path = "/rest/device/" + deviceId + "/forceUpgrade";
        // The upgrade is triggered by a GET. The method returns true only when the reply status is
        // SUCCESS.
        final Response baseResponse = connector.get(deviceId, path, null, ForceUpgradeResponse.class);
        if (baseResponse == null) {
            return false;
        }

        final ForceUpgradeResponse response = (ForceUpgradeResponse) baseResponse;
        return response.getStatus() == Response.Status.SUCCESS;
    }
}
