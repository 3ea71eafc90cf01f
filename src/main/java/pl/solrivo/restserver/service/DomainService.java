/*
 * Contract to set up and tear down public or local domains per haid, with optional extra values
 * keyed by Param.
 */
package pl.solrivo.restserver.service;

import java.util.Map;

import pl.solrivo.restserver.db.main.GatewayClientEntity;

public interface DomainService {
	enum Type {
		PUBLIC, LOCAL
	}

	enum Param {
		UPNP_PORT, REASON
	}


	void setUpDomain(String haid, String domain, Type type, Map<Param, Object> params);

	void tearDownDomain(String haid, Type type, Map<Param, Object> params);


	void notifyCommServerAboutUpnpDomainAddress(String domain, String haid);

	/**
	 * The two overloads remove everything either for a haid or for a GatewayClientEntity.
	 */
	void removeAll(String haid);
	
	void removeAll(GatewayClientEntity gcEntity);
}
