/*
 * Converts between short device names and full addresses under a configured domain, and manages
 * the matching DNS records. Creating a record queues a batch message keyed by MAC through the
 * connector. Reading and deleting are direct REST calls on "/rest/dns/{domain}" that yield null or
 * false when no reply arrives or the status is not SUCCESS. The domain parameter is read again on
 * every call, so a change takes effect immediately.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.BatchMessage;
import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.rest.response.GetDomainNameResponse;
import com.weldenor.gdserver.rest.response.RemoveDomainNameResponse;
import com.weldenor.gdserver.rest.response.Response;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.ExceptionsTrigger;

@Service
public class DomainNameService {
    private static Logger log = Logger.getLogger(DomainNameService.class);

    private Connector connector;

    private ParameterService parameterService;

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    @Autowired
    @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    private String getDnsimpleDomain() {
        return parameterService.getParameterValue(ParameterService.ParameterCode.DNSIMPLE_DOMAIN);
    }

    /**
     * Example: with domain "example.net", name "cam1" gives "cam1.example.net", while null, "" or
     * "  " give just "example.net". A non-blank name is appended untrimmed, so " cam1" keeps its
     * leading space.
     */
    public String getAddress(String name) {
        final String domain = getDnsimpleDomain();
        return name != null && !name.trim().isEmpty()
                        ? name + "." + domain
                        : domain;
    }

    /**
     * Inverse of getAddress. The bare domain maps to "", otherwise every ".domain" occurrence is
     * removed, so "cam1.example.net" gives "cam1". A null address throws NullPointerException at
     * equals.
     */
    public String getName(String address) {
        final String domain = getDnsimpleDomain();
        return address.equals(domain) ? "" : address.replace("." + domain, "");
    }

    /**
     * The domain argument is a short name that getAddress expands before sending, so "cam1"
     * registers "cam1.example.net". Every argument is checked before anything is queued, so a
     * blank or null input throws and sends nothing. The record is only queued here, and this
     * method reports no outcome.
     */
    public void createRecord(String domain, String mac, DomainName.AddressType type) {
        log.trace("start updateDnsRecord(domain=" + domain + ", mac=" + mac + ", type=" + type + ")");
        ExceptionsTrigger.throwIfBlank(domain, new IllegalArgumentException("domain is blank"));
        ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("mac is blank"));
        ExceptionsTrigger.throwIfNull(type, new NullPointerException("type"));

        final BatchMessage message = new BatchMessage(BatchMessage.Type.DOMAIN_NAME, mac);
        message.setParam(BatchMessage.Param.NAME, getAddress(domain));
        message.setParam(BatchMessage.Param.ADDRESS_TYPE, type.toString());
        connector.addMessage(null, message);
    }

    public boolean deleteRecord(String domain) {
        log.trace("start removeDnsRecord(domain=" + domain + ")");
        ExceptionsTrigger.throwIfBlank(domain, new IllegalArgumentException("domain is blank"));

        // Unlike createRecord, the domain is placed in the path as given and is not expanded
        // through getAddress.
        final String path = "/rest/dns/" + domain;

        final RemoveDomainNameResponse response = connector.delete(null, path, null,
                RemoveDomainNameResponse.class);

        if (response == null) {
            log.warn("Failed to remove dns record for domain=" + domain + "; cause: response null");
            return false;
        }

        if (response.getStatus() != Response.Status.SUCCESS) {
            log.warn("Failed to remove dns record for domain=" + domain + "; cause: " + response.getErrorCode());
            return false;
        }

        return true;
    }

    /**
     * Returns null both when no reply arrives and when the status is not SUCCESS, so only the log
     * tells the two apart.
     */
    public DomainName getRecord(String domain) {
        log.trace("start getRecord(domain=" + domain + ")");
        ExceptionsTrigger.throwIfBlank(domain, new IllegalArgumentException("domain is blank"));

        final String path = "/rest/dns/" + domain;

        final GetDomainNameResponse response = connector.get(null, path, null,
                GetDomainNameResponse.class);
        if (response == null) {
            log.warn("Failed to get dns record for domain=" + domain + "; cause: response null");
            return null;
        }

        if (response.getStatus() != Response.Status.SUCCESS) {
            log.warn("Failed to get dns record for domain=" + domain + "; cause: " + response.getErrorCode());
            return null;
        }

        return response.getDomainName();
    }
}
