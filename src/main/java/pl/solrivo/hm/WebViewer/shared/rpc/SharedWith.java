/*
 * Dispatch action carrying only a LAN device id, answered by SharedWithResult. The id is set once
 * through the constructor, and after the empty constructor it is null.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class SharedWith implements Action<SharedWithResult> {

	private static final long serialVersionUID = 1L;

	private Integer lanDeviceId;

	public SharedWith() {
	}

	public SharedWith(Integer lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
	}

	public Integer getLanDeviceId() {
		return lanDeviceId;
	}

	@Override
	public String toString() {
		return "SharedWith [lanDeviceId=" + lanDeviceId + "]";
	}

}
