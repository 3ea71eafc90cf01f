package pl.solrivo.containerserver.landevice;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import java.util.List;

public interface CameraDiscoveryService {

	/**
	 * Network device discovery
	 * 
	 * @param password
	 *            Password used for discovery
	 * 
	 * @return List of discovered devices
	 */
	public List<DiscoveredLanDevice> discover(String password);

}
