/*
 * Carries only the outcome of a logout, as a public status field for JAXB.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LogoutResponse {

	public static enum LogoutStatus {
		OK, FAILED
	}

	public LogoutStatus status;

	public LogoutResponse() {
	}

	public LogoutResponse(LogoutStatus status) {
		this.status = status;
	}

	/**
	 * Objects.hash with one argument; a null status gives 31, the same value as any other response
	 * whose status is null.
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
		LogoutResponse other = (LogoutResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "LogoutResponse [status=" + status + "]";
	}

}
