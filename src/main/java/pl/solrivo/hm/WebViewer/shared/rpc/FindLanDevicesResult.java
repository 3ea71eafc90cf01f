/*
 * Dispatch result wrapping one FoundLanDevices value. The value stays null until
 * setFoundLanDevices is called, so readers must handle a missing value.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

import pl.solrivo.hm.WebViewer.shared.model.FoundLanDevices;

public class FindLanDevicesResult implements Result {

	private static final long serialVersionUID = 1L;

	private FoundLanDevices foundLanDevices;

	public FindLanDevicesResult() {
	}

	public FoundLanDevices getFoundLanDevices() {
		return foundLanDevices;
	}

	public void setFoundLanDevices(FoundLanDevices foundLanDevices) {
		this.foundLanDevices = foundLanDevices;
	}

}
