/*
 * Wraps the outcome of removing a device as an XML root element, either SUCCESS or
 * FAILED_DEVICENOTFOUND, held in a public field that the binding framework reads and writes
 * directly. Equality and hashing use that field only.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UnregisterDeviceResponse {

	public static enum UnregisterDeviceStatus {
		SUCCESS, FAILED_DEVICENOTFOUND
	}

	/**
	 * Stays null when built with the empty constructor until something assigns it.
	 */
	public UnregisterDeviceStatus status;

	public UnregisterDeviceResponse() {
	}

	public UnregisterDeviceResponse(UnregisterDeviceStatus status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		UnregisterDeviceResponse other = (UnregisterDeviceResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "UnregisterDeviceResponse [status=" + status + "]";
	}

}
