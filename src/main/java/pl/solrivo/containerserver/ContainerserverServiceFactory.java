/*
 * Hands out service beans by looking them up by name in the Spring application context captured
 * through ApplicationContextAware. Each getter casts the bean to its expected type, so a wrong or
 * missing bean name shows up only when the getter is called, as a Spring lookup exception or a
 * ClassCastException. The context must be injected before any getter is used.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.HttpCommand;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.landevice.CameraDiscoveryService;

@Component
public class ContainerserverServiceFactory implements ApplicationContextAware {
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public SearchCandidatesService getSearchCandidatesService() {
        return (SearchCandidatesService) applicationContext.getBean("searchCandidatesService");
    }

    public VivotekCameraDiscoveryService getVivotekCameraDiscoveryService() {
        return (VivotekCameraDiscoveryService) applicationContext.getBean("vivotekCameraDiscoveryService");
    }

    public TrendNetCameraDiscoveryService getTrendNetCameraDiscoveryService() {
        return (TrendNetCameraDiscoveryService) applicationContext.getBean("trendnetCameraDiscoveryService");
    }

    public VivotekCameraIpAddressDiscoveryService getVivotekCameraIpAddressDiscoveryService() {
        return (VivotekCameraIpAddressDiscoveryService) applicationContext.getBean("vivotekCameraIpAddressDiscoveryService");
    }

    public SearchWlanAccessPointsService getSearchWlanAccessPointsService() {
        return (SearchWlanAccessPointsService) applicationContext.getBean("searchWlanAccessPointsService");
    }

    public ConfigureGCLogsService getConfigureGCLogsService() {
        return (ConfigureGCLogsService) applicationContext.getBean("configureGCLogsService");
    }

    public ExecCmdService getExecCmdService() {
        return (ExecCmdService) applicationContext.getBean("execCmdService");
    }

    /**
     * Returned as the CameraDiscoveryService interface rather than the concrete class, so callers
     * depend only on that type.
     */
    public CameraDiscoveryService getComproCameraDiscoveryService() {
        return (CameraDiscoveryService) applicationContext.getBean("comproCameraDiscoveryService");
    }

    public CameraDiscoveryService getEdimaxCameraDiscoveryService() {
        return (CameraDiscoveryService) applicationContext.getBean("edimaxCameraDiscoveryService");
    }

    /**
     * httpClientService is prototype-scoped, so each call creates a new instance. Setting
     * TCP_PROXY here configures only the instance returned, not instances obtained from the
     * context directly.
     */
    public HTTPClientService getHttpClientService() {
        HTTPClientService service = (HTTPClientService) applicationContext.getBean("httpClientService");
        service.setConnectionType(HttpCommand.ConnectionType.TCP_PROXY);
        return service;
    }

    public UpnpForwardingService getUpnpForwardingService() {
        return (UpnpForwardingService) applicationContext.getBean("upnpForwardingService");
    }
}
