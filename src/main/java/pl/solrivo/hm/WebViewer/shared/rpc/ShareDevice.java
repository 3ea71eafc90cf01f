/*
 * Dispatch action pairing a LAN device id with an email address, answered by ShareDeviceResult.
 * Both values are fixed by the constructor and cannot be changed afterwards, since there are no
 * setters.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ShareDevice implements Action<ShareDeviceResult> {

	private static final long serialVersionUID = 1L;

	private Integer lanDeviceId;
	private String email;

	public ShareDevice() {
	}

	public ShareDevice(Integer lanDeviceId, String email) {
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
		return "ShareDevice [lanDeviceId=" + lanDeviceId + ", email=" + email + "]";
	}

}
