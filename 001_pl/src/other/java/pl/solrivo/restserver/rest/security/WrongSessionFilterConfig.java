/*
 * Caches two settings from ParameterService for WrongSessionFilter: whether the filter is enabled,
 * defaulting to false, and a set of URL prefixes it should skip. Both are loaded once after
 * construction. Each is then reloaded on its own when it is read after its fifteen-minute expiry.
 * The URL setting is a semicolon-separated string whose blank entries are dropped and the rest
 * trimmed.
 */
package pl.solrivo.restserver.rest.security;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.Utils;

/**
 * Configuration class for WrongSessionFilter
 * 
 *
 */
@Component
public class WrongSessionFilterConfig {
    
    private ParameterService parameterService;
    
    private boolean enabled;
    /**
     * Epoch milliseconds after which isEnabled reloads the flag.
     */
    private long enabledExpiry;
    
    private Set<String> untrackedUrls;
    /**
     * Epoch milliseconds after which getUntrackedUrls reloads the set.
     */
    private long untrackedUrlsExpiry;

    @Autowired @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }
    
    @PostConstruct
    public void initialize() {
        this.updateEnabled();
        this.updateUntrackedUrls();
    }

    /** Updates enablement flag */
    private synchronized void updateEnabled() {
        this.enabled = parameterService.getBoolParameterValue(ParameterService.ParameterCode.INVALID_SESSION_ENABLED, false);
        this.enabledExpiry = this.getExpiry();
    }
    
    /** returns expiry time for cached values */
    private long getExpiry() {
        // 15 * 60 * 1000 = 900000 ms from the current time.
        return System.currentTimeMillis()+(15*60*1000);
    }

    /** Updates untracked urls for filter */
    private synchronized void updateUntrackedUrls() {
        String value = parameterService.getParameterValue(ParameterService.ParameterCode.INVALID_SESSION_UNTRACKED_URLS);
        Set<String> urls = new HashSet<String>();
        if (!Utils.isBlank(value)) {
            // Example: "/a; /b" yields the set {"/a", "/b"} after trimming.
            for (String url: value.split(";")) {
                if (!Utils.isBlank(url)) {
                    urls.add(url.trim());
                }
            }
        }
        // The new set replaces the field as a whole rather than being filled in place.
        this.untrackedUrls = urls;
        this.untrackedUrlsExpiry = this.getExpiry();
    }
    
    /** Method returns true if filter is enabled */
    public boolean isEnabled() {
        if (System.currentTimeMillis()>enabledExpiry) {
            // A read after expiry reloads the value on the calling thread before returning it.
            this.updateEnabled();
        }
            
        return this.enabled;
    }
    
    /** Method returns set of untracked urls */
    public Set<String> getUntrackedUrls() {
        if (System.currentTimeMillis()>this.untrackedUrlsExpiry) {
            updateUntrackedUrls();
        }
        // Returns a copy, so callers cannot change the cached set.
        return new HashSet<String>(this.untrackedUrls);
    }
    
    

    

}
