/*
 * Dispatch action with no parameters that is answered by FindLanDevicesResult.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class FindLanDevices implements Action<FindLanDevicesResult> {

	private static final long serialVersionUID = 1L;

	public FindLanDevices() {
	}

}
