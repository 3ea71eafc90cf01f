/*
 * Holds only the outcome of a forgotten-password request, as a public status field for JAXB to
 * serialise.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ForgotPasswordResponse {

	public static enum ForgotPasswordStatus {
		SUCCESS, ERROR, INCORRECTEMAIL, INCORRECTUSERNAME, INSUFFICIENTDATA
	}

	public ForgotPasswordStatus status;

	public ForgotPasswordResponse() {
	}

	public ForgotPasswordResponse(ForgotPasswordStatus status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status);
	}

	/**
	 * Checks identity first, then an exact class match, then compares status with Objects.equals,
	 * which treats two null statuses as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ForgotPasswordResponse other = (ForgotPasswordResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "ForgotPasswordResponse [status=" + status + "]";
	}

}
