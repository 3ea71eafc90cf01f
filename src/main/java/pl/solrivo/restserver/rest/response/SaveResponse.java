/*
 * Holds only whether something was saved, as one public status field for JAXB.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SaveResponse {

	public static enum SaveStatus {
		SAVED, NOTSAVED
	}

	public SaveStatus status;

	public SaveResponse() {
	}

	public SaveResponse(SaveStatus status) {
		this.status = status;
	}

	/**
	 * Objects.hash over one field; a null status gives 31, which matches equals treating two nulls
	 * as equal.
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
		SaveResponse other = (SaveResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "SaveResponse [status=" + status + "]";
	}

}
