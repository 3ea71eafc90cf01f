/*
 * Base for LAN camera discovery exposed as a web service. discover asks the device identified by
 * deviceId, through a Connector GET, to find LAN devices of one make, and each subclass chooses
 * that make through getMake. getPath puts the lowercased make name into the query string. A null
 * reply or a non-SUCCESS status is logged and turned into an empty list instead of null.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.DiscoverDeviceResponse;
import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.model.Make;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.rest.response.Response.Status;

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

    /**
     * Every subclass logs under the VivotekCameraDiscoveryService category, not under its own
     * class.
     */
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
            log.warn(new StringBuilder("Failed to discover devices for deivceId=").append(deviceId).append(")")
                    .toString());
            // Collections.emptyList is immutable, so a caller must not try to add to the list
            // returned on failure.
            return Collections.emptyList();
        }
        DiscoverDeviceResponse response = (DiscoverDeviceResponse) baseResponse;

        if (response.getStatus() == Status.SUCCESS) {
            return response.getDevices();
        }

        log.warn(new StringBuilder("Failed to discover devices for deivceId=").append(deviceId).append(")").toString());
        return Collections.emptyList();
    }

    /**
     * For deviceId "d1" and a make constant X_Y, the path becomes
     * "/rest/device/d1/discover/?make=x_y".
     */
    private String getPath(String deviceId) {
        return new StringBuilder("/rest/device/").append(deviceId)
                .append("/discover/")
                .append("?make=")
                .append(getMake().name().toLowerCase())
                .toString();
    }

    /**
     * Called on every discover; because the enum name is lowercased, the constant's spelling alone
     * decides the query value.
     */
    protected abstract Make getMake();
}
