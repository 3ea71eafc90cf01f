/*
 * Caches three settings from ParameterService: whether invalid-session tracking is on (default
 * false), a semicolon-separated list of URL prefixes to skip, and whether a constant session id is
 * allowed (default true). initialize loads all three after injection. Afterwards each getter
 * reloads its value lazily once 15 minutes have passed since its last load, and
 * isConstantSessionIdAllowed goes by the enabled flag's expiry. The updates for the enabled flag
 * and the URL list are synchronized on this object.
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

@Component
public class WrongSessionFilterConfig {

	private ParameterService parameterService;
	
	private boolean enabled;
	private long enabledExpiry;
	
	private Set<String> untrackedUrls;
	private long untrackedUrlsExpiry;

	private boolean allowConstantSessionId;
	
	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	@PostConstruct public void initialize() {
		updateEnabled();
		updateUntrackedUrls();
		updateAllowConstantSessionId();
	}
	
	private void updateAllowConstantSessionId() {
		allowConstantSessionId = parameterService.getBoolParameterValue(ParameterService.ParameterCode.INVALID_SESSION_ALLOW_CONSTANT_SESSION_ID, true);		
	}

	private synchronized void updateEnabled() {
		enabled = parameterService.getBoolParameterValue(ParameterService.ParameterCode.INVALID_SESSION_ENABLED, false);
		enabledExpiry = getExpiry();
	}
	
	private long getExpiry() {
		// Returns now plus 15*60*1000 = 900000 ms.
		return (System.currentTimeMillis() + 15*60*1000);
	}

	private synchronized void updateUntrackedUrls() {
		String value = parameterService.getParameterValue(ParameterService.ParameterCode.INVALID_SESSION_UNTRACKED_URLS);
		Set<String> urls = new HashSet<String>();

		// Example: " /a ; ;/b" becomes {"/a", "/b"}, since blank pieces are dropped and the rest
		// trimmed; a blank value gives an empty set.
		if (!Utils.isBlank(value)) {
			String[] splittedUrls = value.split(";");
			for (String url : splittedUrls) {
				if (!Utils.isBlank(url)) {
					urls.add(url.trim());
				}
			}
		}
		
		untrackedUrls = urls;
		untrackedUrlsExpiry = getExpiry();
	}

	public boolean isEnabled() {
		if (System.currentTimeMillis() > enabledExpiry) {
			updateEnabled();
		}
		return enabled;
	}
	
	public Set<String> getUntrackedUrls() {
		if (System.currentTimeMillis() > untrackedUrlsExpiry) {
			updateUntrackedUrls();
		}
		// Returns a copy, so callers cannot change the cached set.
		return new HashSet<String>(untrackedUrls);
	}
	
	public boolean isConstantSessionIdAllowed() {
		// This uses enabledExpiry and never moves it forward, so after expiry every call reloads
		// this parameter until isEnabled refreshes the shared expiry.
		if (System.currentTimeMillis() > enabledExpiry) {
			updateAllowConstantSessionId();
		}		
		return allowConstantSessionId;
	}

}
