/*
 * Holds the outcome of a recording control request as one public status field for JAXB.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RecordingControlResponse {

	public static enum RecordingControlStatus {
		SUCCESS, ERROR, FAILED_NODEVICEFOUND, FAILED_NORECORDING, FAILED_NOTSUPPORTED
	}

	public RecordingControlStatus status;

	public RecordingControlResponse() {
	}

	public RecordingControlResponse(RecordingControlStatus status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status);
	}

	/**
	 * Checks identity, then an exact class match, then compares status; two instances whose status
	 * is null are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RecordingControlResponse other = (RecordingControlResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "RecordingControlResponse [status=" + status + "]";
	}

}
