/*
 * Registers the bean trendnetCameraDiscoveryService, whose only change to
 * GenericCameraDiscoveryService is reporting Make.TRENDNET.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.Make;

import org.springframework.stereotype.Service;

@Service("trendnetCameraDiscoveryService")
public class TrendNetCameraDiscoveryService extends GenericCameraDiscoveryService {

    @Override
    protected Make getMake() {
        return Make.TRENDNET;
    }
}
