/*
 * Wraps one UnshareDeviceStatus in a public field so an unsharing outcome can travel over JAXB and
 * GWT RPC. Its equals, hashCode and toString depend on that value alone.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class UnshareDeviceResponse implements IsSerializable {

	public static enum UnshareDeviceStatus implements IsSerializable {
		/**
		 * Seven constants. Where ShareDeviceStatus has FAILED_DEVICESHAREDALREADY, this enum has
		 * FAILED_DEVICENOTSHARED instead.
		 */
		SUCCESS, FAILED_DEVICEIDUNDEFINED, FAILED_EMAILUNDEFINED, FAILED_DEVICENOTFOUND, FAILED_DEVICENOTSHARED, FAILED_EMAILPROBLEM, ERROR
	}

	public UnshareDeviceStatus status;

	public UnshareDeviceResponse() {
	}

	public UnshareDeviceResponse(UnshareDeviceStatus status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		// With a single argument, the result is 31 + the status hash. A null status gives 31.
		return Objects.hash(status);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		UnshareDeviceResponse other = (UnshareDeviceResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "UnshareDeviceResponse [status=" + status + "]";
	}

}
