/*
 * Exposes discovery of Vivotek cameras behind a gateway device as both a JAX-WS web service and a
 * Spring bean. discover sends a GET with no parameter map to the device's discover path, which
 * carries the make as a query string. It returns the device list from a successful reply. A
 * missing reply or any other status is logged as a warning, and these failure paths return an
 * empty list rather than null.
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
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.CameraDiscoveryService;

@WebService
@Service
public class VivotekCameraDiscoveryService implements CameraDiscoveryService {
    private static Logger log = Logger.getLogger(VivotekCameraDiscoveryService.class);

    private Connector connector;

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    @Override
    @WebResult(name = "devices")
    public List<DiscoveredLanDevice> discover(@WebParam(name = "id") String deviceId) {
        Response baseResponse = connector.get(deviceId, getPath(deviceId), null, DiscoverDeviceResponse.class);
        if (baseResponse == null) {
            log.warn("Failed to discover devices for device " + deviceId);
            return Collections.emptyList();
        } else {
            DiscoverDeviceResponse response = (DiscoverDeviceResponse)baseResponse;
            if (response.getStatus() == Response.Status.SUCCESS) {
                return response.getDevices();
            } else {
                // The error code from the response is logged so the cause of a non-SUCCESS status
                // is visible.
                log.warn("Failed to discover devices for device " + deviceId + ", cause: " + response.getErrorCode() + ".");
                return Collections.emptyList();
            }
        }

    }
    
    private String getPath(String deviceId) {
        // The make is written into the path instead of a parameter map; Make.VIVOTEK.name()
        // lowercased is "vivotek", so device "gw1" gives "/rest/device/gw1/discover?make=vivotek".
        return "/rest/device/" + deviceId + "/discover?make=" + Make.VIVOTEK.name().toLowerCase();
    }    

}
