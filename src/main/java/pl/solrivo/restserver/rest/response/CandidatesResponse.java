/*
 * Returns a status together with an optional Candidates payload and device type, all public fields
 * that JAXB binds directly.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.Candidates;

@XmlRootElement
public class CandidatesResponse {

	public static enum CandidatesStatus {
		OK, FAILED
	}

	public CandidatesStatus status;
	public Candidates candidates;
	/**
	 * A boxed Integer, so it can stay null when the status-only constructor is used; equals then
	 * matches it only against another null.
	 */
	public Integer deviceType;

	public CandidatesResponse() {
	}

	public CandidatesResponse(CandidatesStatus status) {
		this.status = status;
	}

	public CandidatesResponse(CandidatesStatus status, Candidates candidates, Integer deviceType) {
		this.status = status;
		this.candidates = candidates;
		this.deviceType = deviceType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, candidates, deviceType);
	}

	/**
	 * Requires the exact same class, then compares all three fields with Objects.equals, which
	 * treats two nulls as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CandidatesResponse other = (CandidatesResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(candidates, other.candidates)
				&& Objects.equals(deviceType, other.deviceType);
	}

	@Override
	public String toString() {
		return "CandidatesResponse [status=" + status + ", candidates=" + candidates + ", deviceType=" + deviceType + "]";
	}

}
