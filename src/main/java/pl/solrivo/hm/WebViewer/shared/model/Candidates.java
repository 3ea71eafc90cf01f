/*
 * Bundles a candidates string with an optional start and end of a port range, for transfer over
 * GWT RPC and JAXB. The three fields are compared and hashed together.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class Candidates implements IsSerializable {

	private String candidates;
	/**
	 * Both bounds are boxed, so either one can be null, and nothing in this class relates the
	 * start value to the end value.
	 */
	private Integer portRangeStart;
	private Integer portRangeEnd;

	public Candidates() {
	}

	public String getCandidates() {
		return candidates;
	}

	public void setCandidates(String candidates) {
		this.candidates = candidates;
	}

	public Integer getPortRangeStart() {
		return portRangeStart;
	}

	public void setPortRangeStart(Integer portRangeStart) {
		this.portRangeStart = portRangeStart;
	}

	public Integer getPortRangeEnd() {
		return portRangeEnd;
	}

	public void setPortRangeEnd(Integer portRangeEnd) {
		this.portRangeEnd = portRangeEnd;
	}

	@Override
	public int hashCode() {
		return Objects.hash(candidates, portRangeStart, portRangeEnd);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Candidates other = (Candidates) obj;
		// Objects.equals compares the boxed bounds by value, so two separate Integer objects that
		// both hold 8000 count as equal, which == would not guarantee.
		return Objects.equals(candidates, other.candidates)
				&& Objects.equals(portRangeStart, other.portRangeStart)
				&& Objects.equals(portRangeEnd, other.portRangeEnd);
	}

	@Override
	public String toString() {
		return "Candidates [candidates=" + candidates + ", portRangeStart=" + portRangeStart + ", portRangeEnd=" + portRangeEnd + "]";
	}

}
