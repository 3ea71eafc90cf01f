/*
 * Asks a gateway device for the IP address of a camera identified by its MAC, using the injected
 * Connector. getCameraIpAddress puts the camera MAC into the query string of the device path and
 * returns the address from a successful reply. Missing replies and other statuses are logged as
 * warnings and give null. getCameraIpAddres adapts a LanDeviceEntity to the same call.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.DiscoverCameraIpAddressResponse;
import com.weldenor.gdserver.rest.response.Response;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.db.main.LanDeviceEntity;

@Service
public class VivotekCameraIpAddressDiscoveryService {
    private static Logger log = Logger.getLogger(VivotekCameraIpAddressDiscoveryService.class);

    private Connector connector;

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    public String getCameraIpAddress(String deviceId, String cameraMacAddress) {
        log.debug("start getCameraIpAddress(deviceId=" + deviceId + ", cameraMacAddress=" + cameraMacAddress + ")");
        // No parameter map is used; the MAC is appended to the path as given, so device "gw1" and
        // MAC m give "/rest/device/gw1/discoverCameraIp?mac=" followed by m.
        String path = "/rest/device/" + deviceId + "/discoverCameraIp?mac=" + cameraMacAddress;

        Response baseResponse = connector.get(deviceId, path, null, DiscoverCameraIpAddressResponse.class);
        if (baseResponse == null) {
            log.warn("Failed to get IP address for device " + deviceId + " (cameraMacAddress=" + cameraMacAddress + ")");
            return null;
        } else {
            DiscoverCameraIpAddressResponse response = (DiscoverCameraIpAddressResponse)baseResponse;
            if (response.getStatus() == Response.Status.SUCCESS) {
                return response.getIpAddress();
            } else {
                // The error code from the response is logged so a non-SUCCESS status can be
                // traced.
                log.warn("Failed to get IP address for device " + deviceId + " (cameraMacAddress=" + cameraMacAddress +
                        ") cause: " + response.getErrorCode() + ".");
                return null;
            }
        }
    }

    public String getCameraIpAddres(LanDeviceEntity device) {
        // The gateway client's MAC serves as the device id and the entity's own MAC as the camera
        // MAC, so the entity must have a gateway client set before this is called.
        return getCameraIpAddress(device.getGatewayClient().getMac(), device.getMac());
    }
}
