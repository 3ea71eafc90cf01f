/*
 * Reports the outcome of removing an event as a single public status field, serialised by JAXB.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RemoveEventResponse {

	public static enum RemoveEventStatus {
		SUCCESS, ERROR, FAILED_EVENTNOTFOUND
	}

	public RemoveEventStatus status;

	public RemoveEventResponse() {
	}

	public RemoveEventResponse(RemoveEventStatus status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status);
	}

	/**
	 * Equal only for the same class with an equal status; a null status matches only another null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RemoveEventResponse other = (RemoveEventResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "RemoveEventResponse [status=" + status + "]";
	}

}
