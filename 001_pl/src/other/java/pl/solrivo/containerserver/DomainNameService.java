/*
 * Manages DNS records through a REST endpoint reached via the injected Connector, and converts
 * between short names and full addresses under a configured domain. createRecord expands the short
 * name to a full address, builds a JSON entity from it with the MAC and address type, and posts
 * it. deleteRecord and getRecord use the string they are given, without expansion. Remote failures
 * are logged and reported by returning false or null, while blank or null arguments throw. Both
 * setters must be called before use.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.rest.response.AddDomainNameResponse;
import com.weldenor.gdserver.rest.response.GetDomainNameResponse;
import com.weldenor.gdserver.rest.response.RemoveDomainNameResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.ExceptionsTrigger;
import pl.solrivo.restserver.util.Utils;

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

    /**
     * Read from ParameterService on every call rather than cached, so getAddress and getName
     * always use the current value.
     */
    private String getDnsimpleDomain() {
        return parameterService.getParameterValue(ParameterService.ParameterCode.DNSIMPLE_DOMAIN);
    }


    /**
     * With domain "example.org", name "cam" gives "cam.example.org". A null or whitespace-only
     * name gives "example.org" itself.
     */
    public String getAddress(String name) {
        String domain = getDnsimpleDomain();
        return name != null && !name.trim().isEmpty() ? new StringBuilder(name).append(".").append(domain).toString() : domain;
    }

    /**
     * With domain "example.org", "cam.example.org" gives "cam". Every occurrence of ".example.org"
     * is removed, and an address without it is returned unchanged. A null address throws a
     * NullPointerException.
     */
    public String getName(String address) {
        String domain = getDnsimpleDomain();
        return address.replace(new StringBuilder(".").append(domain).toString(), "");
    }

    /**
     * Returns true only when the reply carries SUCCESS.
     */
    public boolean createRecord(String domain, String mac, DomainName.AddressType type) {
        log.trace(new StringBuilder("start updateDnsRecord(domain=").append(domain).append(", mac=").append(mac).append(", type=").append(type).append(")").toString());

        // Blank domain or MAC, and a null type, are rejected with exceptions before any network
        // call. This differs from the remote failures below, which return false.
        ExceptionsTrigger.throwIfBlank(domain, new IllegalArgumentException("domain is blank"));
        ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("mac is blank"));
        ExceptionsTrigger.throwIfNull(type, new NullPointerException("type"));

        try {
            // The short name is expanded here, so the record sent holds the full address under the
            // configured domain.
            HttpEntity entity = createDomainNameEntity(getAddress(domain), mac, type);

            // The MAC also serves as the connector's device identifier for this call.
            AddDomainNameResponse response = (AddDomainNameResponse)connector.post(mac, "/rest/dns", null, entity, AddDomainNameResponse.class);
            if ( response == null ) {
                log.warn(new StringBuilder("Failed to update dns record for domain=").append(domain)
                        .append(", mac=").append(mac)
                        .append(", type=").append(type)
                        .append("; cause: response null").toString());
                return false;
            } else if ( response.getStatus() == Response.Status.SUCCESS ) {
                return true;
            } else {
                log.warn(new StringBuilder("Failed to update dns record for domain=").append(domain)
                        .append(", mac=").append(mac)
                        .append(", type=").append(type)
                        .append("; cause: ").append(response.getErrorCode()).toString());
                return false;
            }
        } catch (UnsupportedEncodingException ex) {
            log.warn(new StringBuilder("Failed to update dns record for domain=").append(domain)
                    .append(", mac=").append(mac)
                    .append(", type=").append(type)
                    .append("; cause: ").append(ex.getMessage()).toString());
            // The stack trace is printed to standard error only when debug logging is enabled.
            if ( log.isDebugEnabled() ) ex.printStackTrace();
            return false;
        }
    }

    /**
     * Utils.createEntity builds the body from a DomainName value, and the entity is labelled as
     * JSON. Its checked encoding exception passes up to createRecord, which handles it.
     */
    private HttpEntity createDomainNameEntity(String domain, String mac, DomainName.AddressType type) throws UnsupportedEncodingException {
        DomainName domainName = new DomainName(domain, mac, type);
        StringEntity entity = Utils.createEntity(domainName);
        entity.setContentType("application/json");

        return entity;
    }

    public boolean deleteRecord(String domain) {
        log.trace(new StringBuilder("start removeDnsRecord(domain=").append(domain).append(")").toString());

        ExceptionsTrigger.throwIfBlank(domain, new IllegalArgumentException("domain is blank"));

        // Unlike createRecord, the domain is used as given, e.g. "/rest/dns/cam.example.org". The
        // caller decides whether a short name or a full address is used.
        String path = new StringBuilder("/rest/dns/").append(domain).toString();

        // No device identifier is supplied here or in getRecord, unlike createRecord, which passes
        // the MAC.
        RemoveDomainNameResponse response = (RemoveDomainNameResponse)connector.delete(null, path, null, RemoveDomainNameResponse.class);
        if ( response == null ) {
            log.warn(new StringBuilder("Failed to remove dns record for domain=").append(domain)
                    .append("; cause: response null").toString());
            return false;
        } else if ( response.getStatus() != Response.Status.SUCCESS ) {
            log.warn(new StringBuilder("Failed to remove dns record for domain=").append(domain)
                    .append("; cause: ").append(response.getErrorCode()).toString());
            return false;
        }
        return true;
    }

    public DomainName getRecord(String domain) {
        log.trace(new StringBuilder("start getRecord(domain=").append(domain).append(")").toString());

        ExceptionsTrigger.throwIfBlank(domain, new IllegalArgumentException("domain is blank"));

        String path = new StringBuilder("/rest/dns/").append(domain).toString();

        // Both a missing reply and a non-success status return null, so callers cannot tell them
        // apart from the result; only the log records which one occurred.
        GetDomainNameResponse response = (GetDomainNameResponse)connector.get(null, path, null, GetDomainNameResponse.class);
        if ( response == null ) {
            log.warn(new StringBuilder("Failed to get dns record for domain=").append(domain)
                    .append("; cause: response null").toString());
            return null;
        } else if ( response.getStatus() != Response.Status.SUCCESS ) {
            log.warn(new StringBuilder("Failed to get dns record for domain=").append(domain)
                    .append("; cause: ").append(response.getErrorCode()).toString());
            return null;
        }
        return response.getDomainName();
    }
}
