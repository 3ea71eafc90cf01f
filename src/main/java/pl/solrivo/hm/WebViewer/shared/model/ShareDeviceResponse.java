/*
 * Wraps one ShareDeviceStatus in a public field so a sharing outcome can travel over JAXB and GWT
 * RPC. Equality, hash and text form all depend on that single value.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class ShareDeviceResponse implements IsSerializable {

	public static enum ShareDeviceStatus implements IsSerializable {
		SUCCESS, FAILED_DEVICEIDUNDEFINED, FAILED_EMAILUNDEFINED, FAILED_DEVICENOTFOUND, FAILED_DEVICESHAREDALREADY, FAILED_EMAILPROBLEM, ERROR
	}

	public ShareDeviceStatus status;

	public ShareDeviceResponse() {
	}

	public ShareDeviceResponse(ShareDeviceStatus status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		// Even with one argument, Objects.hash wraps the value in an array, so the result is 31 +
		// the status hash, not the bare enum hash. A null status gives 31.
		return Objects.hash(status);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ShareDeviceResponse other = (ShareDeviceResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "ShareDeviceResponse [status=" + status + "]";
	}

}
