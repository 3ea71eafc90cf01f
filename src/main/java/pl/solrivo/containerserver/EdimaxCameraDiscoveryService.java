/*
 * Specializes GenericCameraDiscoveryService for the EDIMAX make, registered as a Spring bean and
 * published as a JAX-WS web service.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.Make;

import javax.jws.WebService;

import org.springframework.stereotype.Service;

@WebService
@Service
public class EdimaxCameraDiscoveryService extends GenericCameraDiscoveryService {
    @Override
    protected Make getMake() {
        return Make.EDIMAX;
    }
}
