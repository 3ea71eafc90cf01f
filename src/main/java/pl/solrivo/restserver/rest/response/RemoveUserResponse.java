/*
 * Reports the outcome of removing a user as a single public status field for JAXB to serialise.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RemoveUserResponse {

	public static enum RemoveUserStatus {
		SUCCESS, ERROR, FAILED_INSUFFICIENTPERMISSIONS, FAILED_USERNOTFOUND
	}

	public RemoveUserStatus status;

	public RemoveUserResponse() {
	}

	public RemoveUserResponse(RemoveUserStatus status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status);
	}

	/**
	 * Checks identity, then an exact class match, then compares status with Objects.equals, which
	 * treats two nulls as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RemoveUserResponse other = (RemoveUserResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "RemoveUserResponse [status=" + status + "]";
	}

}
