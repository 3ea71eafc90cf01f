/*
 * Holds the result of a verification step as an XML root element: a VerifyGcStatus plus a user and
 * a pass string, all in public fields. Equality and hashing use all three fields.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VerifyGcResponse {

	public static enum VerifyGcStatus {
		SUCCESS, FAILED_CODEINCORRECT, FAILED_NOTCONNECTED, FAILED_NOTCONNECTED_TRYINSTALL, FAILED_ANOTHERACCOUNTASSIGNED, ERROR
	}

	public VerifyGcStatus status;
	public String user;
	public String pass;

	public VerifyGcResponse() {
	}

	public VerifyGcResponse(VerifyGcStatus status, String user, String pass) {
		this.status = status;
		this.user = user;
		this.pass = pass;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, user, pass);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		VerifyGcResponse other = (VerifyGcResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(user, other.user)
				&& Objects.equals(pass, other.pass);
	}

	@Override
	public String toString() {
		// The pass field is left out of the text form, so log lines built from toString do not
		// carry it, even though equals and hashCode still use it.
		return "VerifyGcResponse [status=" + status + ", user=" + user + "]";
	}

}
