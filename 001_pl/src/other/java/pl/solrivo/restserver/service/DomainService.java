/*
 * Contract for creating and removing a device's domain, keyed by MAC and PUBLIC or LOCAL type,
 * with extra values passed in a Param map.
 */
package pl.solrivo.restserver.service;

import java.util.Map;

public interface DomainService {

	enum Param {
		UPNP_PORT,
		REASON;
	}
	
	enum Type {
		PUBLIC, LOCAL;			
	}
	
	public void setUpDomain(String mac, String externalIp, Type type, Map<Param, Object> params);
	
	public void tearDownDomain(String mac, Type type, Map<Param, Object> params);
	
	public boolean notifyCommServerAboutUpnpDomainAddress(String mac, String ip);
	
	
}
