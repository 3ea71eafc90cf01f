/*
 * Dispatch action pairing a LAN device id with an email address, the same shape as ShareDevice,
 * answered by UnshareDeviceResult. Both values are fixed by the constructor and have no setters.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class UnshareDevice implements Action<UnshareDeviceResult> {

	private static final long serialVersionUID = 1L;

	private Integer lanDeviceId;
	private String email;

	public UnshareDevice() {
	}

	public UnshareDevice(Integer lanDeviceId, String email) {
		this.lanDeviceId = lanDeviceId;
		this.email = email;
	}

	public Integer getLanDeviceId() {
		return lanDeviceId;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		return "UnshareDevice [lanDeviceId=" + lanDeviceId + ", email=" + email + "]";
	}

}
