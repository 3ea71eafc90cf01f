/*
 * Returns the result of a device-id update as an XML root element. Its status enum has only
 * SUCCESS, so a response carries either that value or null from the empty constructor. Equality
 * compares the status alone.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UpdateDeviceResponse {

	public static enum UpdateDeviceStatus {
		SUCCESS
	}

	public UpdateDeviceStatus status;

	public UpdateDeviceResponse() {
	}

	public UpdateDeviceResponse(UpdateDeviceStatus status) {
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
		UpdateDeviceResponse other = (UpdateDeviceResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "UpdateDeviceResponse [status=" + status + "]";
	}

}
