/*
 * Dispatch action with no parameters that is answered by ConfigureFoundLanDevicesResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ConfigureFoundLanDevices implements Action<ConfigureFoundLanDevicesResult> {

	private static final long serialVersionUID = 1L;

	public ConfigureFoundLanDevices() {
	}

}
