/*
 * Carries a single status string as an XML root element; with no setter, the string is fixed by
 * the constructor, while the empty constructor lets the binding framework create instances.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class StatusResponse {

	private String status;

	public StatusResponse() {
	}

	public StatusResponse(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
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
		StatusResponse other = (StatusResponse) obj;
		// Two responses whose status is null compare equal, since Objects.equals treats two nulls
		// as equal.
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "StatusResponse [status=" + status + "]";
	}

}
