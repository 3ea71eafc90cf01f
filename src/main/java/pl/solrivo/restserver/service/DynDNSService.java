/*
 * Contract for per-haid dynamic DNS records, looked up by haid and the requesting IP, with
 * registration checks and removal.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.db.main.DyndnsEntity;

public interface DynDNSService {

    boolean verifyDynDNS(String requestIP);

    DynDNS getDynDNS(String haid, String requestIP);

    /**
     * enabled is a boxed Boolean, so implementations can receive null.
     */
    void setDynDNS(String haid, String requestIP, Boolean enabled, String domain);

    boolean isRegistered(String haid);

    void notifyCommServer(String haid, String domain);

	void handleIpAddressUpdate(String haid, DyndnsEntity dyndns);

	void remove(String haid);

}
