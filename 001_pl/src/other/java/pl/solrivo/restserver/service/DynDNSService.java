/*
 * Contract for verifying, reading, storing and registration checks of dynamic DNS entries by
 * domain, plus a notifyCommServer call.
 */
package pl.solrivo.restserver.service;

public interface DynDNSService {
	
	public boolean verifyDynDNS(String domain);
	
	public DynDNS getDynDNS(String haid);

	public void setDynDNS(String domain, String lanAccess, Boolean remoteAccess, String useApiProxy);

	public boolean isRegistered(String domain);
	
	public void notifyCommServer(String domain);
	
}
