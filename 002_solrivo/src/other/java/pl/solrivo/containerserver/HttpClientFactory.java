/*
 * Builds a new Apache HttpClient on each call and routes it through a proxy when the parameter
 * service supplies a proxy address that Utils.isBlank does not report as blank. The address and
 * port are read from parameters on every call, so a changed parameter applies to the next client
 * built. An address given without a port is treated as a configuration error, not as "no proxy".
 */
package pl.solrivo.containerserver;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.Utils;

@Component
public class HttpClientFactory {
    private static Logger log = Logger.getLogger(HttpClientFactory.class);

    private ParameterService parameterService;

    @Autowired
    @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public HttpClient getHttpClient() {
        final String proxyAddress = parameterService.getParameterValue(ParameterService.ParameterCode.HTTPCLIENT_PROXY_ADDRESS);
        final HttpClient httpClient = new DefaultHttpClient();
        if (!Utils.isBlank(proxyAddress)) {

            final Integer proxyPort = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.HTTPCLIENT_PROXY_PORT);
            log.debug("Creating HttpClient with proxy: " + proxyAddress + ", " + proxyPort);
            // The port is required only once an address is present. A missing port aborts with
            // NullPointerException rather than returning a client without its proxy.
            if (proxyPort == null) {
                log.error("Not found proxy port.");
                throw new NullPointerException("proxy port");
            }

            final HttpHost proxy = new HttpHost(proxyAddress, proxyPort);
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        } else {
            log.debug("Creating HttpClient without proxy");
        }
        return httpClient;
    }
}
