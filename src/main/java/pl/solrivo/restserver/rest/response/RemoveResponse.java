/*
 * Holds only a removal outcome, as one public status field for JAXB.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RemoveResponse {

	public static enum RemoveStatus {
		OK, FAILED, ERROR
	}

	public RemoveStatus status;

	public RemoveResponse() {
	}

	public RemoveResponse(RemoveStatus status) {
		this.status = status;
	}

	/**
	 * Objects.hash over the single status field; a null status hashes to 31.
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
		RemoveResponse other = (RemoveResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "RemoveResponse [status=" + status + "]";
	}

}
