/*
 * Base web service for discovering LAN cameras through a gateway device. discover sends a GET to
 * the device's discover endpoint with a make filter taken from the subclass's getMake. A missing
 * reply or a non-success status becomes an empty list rather than null, and only a SUCCESS reply
 * passes the device list through.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.DiscoverDeviceResponse;
import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.model.Make;
import com.weldenor.gdserver.rest.response.Response;

import java.util.Collections;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.CameraDiscoveryService;

@WebService
public abstract class GenericCameraDiscoveryService implements CameraDiscoveryService {
    private static Logger log = Logger.getLogger(VivotekCameraDiscoveryService.class);
    private Connector connector;

    @Override
    @WebResult(name = "devices")
    public List<DiscoveredLanDevice> discover(@WebParam(name = "id") final String deviceId) {
        final Response baseResponse = connector.get(deviceId, getPath(deviceId), null, DiscoverDeviceResponse.class);
        if (baseResponse == null) {
            log.warn("Failed to discover devices for device " + deviceId);
            // Collections.emptyList is immutable, so callers must not add to the list returned on
            // failure.
            return Collections.emptyList();
        }

        final DiscoverDeviceResponse response = (DiscoverDeviceResponse) baseResponse;

        if (response.getStatus() == Response.Status.SUCCESS) {
            return response.getDevices();
        } else {
            log.warn("Failed to discover devices for device " + deviceId);
            return Collections.emptyList();
        }
    }

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    private String getPath(final String deviceId) {
        // Example: deviceId "gw1" with a make constant named FOO gives
        // "/rest/device/gw1/discover/?make=foo".
        return "/rest/device/" + deviceId + "/discover/?make=" + getMake().name().toLowerCase();
    }

    /**
     * Each concrete subclass fixes one make, and it is called on every discover request.
     */
    protected abstract Make getMake();
}
