/*
 * Reports the outcome of a password change as a single public status field, which JAXB serialises.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ChangePasswordResponse {

	public static enum ChangePasswordStatus {
		SUCCESS, ERROR, FAILED_NOTFOUNDUSER, FAILED_PASSWORDINVALID, FAILED_WRONGOLDPASSWORD
	}

	public ChangePasswordStatus status;

	public ChangePasswordResponse() {
	}

	public ChangePasswordResponse(ChangePasswordStatus status) {
		this.status = status;
	}

	/**
	 * Objects.hash over one field; with a null status it returns 31, the same value as any other
	 * instance whose status is null.
	 */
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
		ChangePasswordResponse other = (ChangePasswordResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "ChangePasswordResponse [status=" + status + "]";
	}

}
