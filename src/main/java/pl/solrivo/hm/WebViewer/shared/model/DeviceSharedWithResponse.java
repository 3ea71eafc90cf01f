/*
 * Answers a device shared-with query with a status and, optionally, a list of DeviceShare entries.
 * Both fields are public, and both decide equals and hashCode.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class DeviceSharedWithResponse implements IsSerializable {

	public static enum DeviceSharedWithStatus implements IsSerializable {
		/**
		 * Apart from SUCCESS, the values separate an undefined device id, a device that was not
		 * found, and a general ERROR.
		 */
		SUCCESS, FAILED_DEVICEIDUNDEFINED, FAILED_DEVICENOTFOUND, ERROR
	}

	public DeviceSharedWithStatus status;
	public List<DeviceShare> users;

	public DeviceSharedWithResponse() {
	}

	/**
	 * Leaves users null, so equals then matches only another response whose users are also null.
	 */
	public DeviceSharedWithResponse(DeviceSharedWithStatus status) {
		this.status = status;
	}

	public DeviceSharedWithResponse(DeviceSharedWithStatus status, List<DeviceShare> users) {
		this.status = status;
		this.users = users;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, users);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DeviceSharedWithResponse other = (DeviceSharedWithResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(users, other.users);
	}

	@Override
	public String toString() {
		return "DeviceSharedWithResponse [status=" + status + ", users=" + users + "]";
	}

}
