/*
 * Holds five integer counters for a set of found LAN devices and is marshalled by JAXB as a root
 * element through its getter and setter pairs. None of the counters is derived from the others;
 * total is not computed from available, unavailable, unsupported and anotherAccountAssigned, so
 * whoever fills the object must set each counter. equals and hashCode both cover all five
 * counters.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class FoundLanDevices implements IsSerializable {

	/**
	 * The explicit 0 matches Java's default for int fields, so all five counters start at zero.
	 */
	private int total = 0;
	private int available;
	private int unavailable;
	private int unsupported;
	private int anotherAccountAssigned;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getAvailable() {
		return available;
	}

	public void setAvailable(int available) {
		this.available = available;
	}

	public int getUnavailable() {
		return unavailable;
	}

	public void setUnavailable(int unavailable) {
		this.unavailable = unavailable;
	}

	public int getUnsupported() {
		return unsupported;
	}

	public void setUnsupported(int unsupported) {
		this.unsupported = unsupported;
	}

	public int getAnotherAccountAssigned() {
		return anotherAccountAssigned;
	}

	public void setAnotherAccountAssigned(int anotherAccountAssigned) {
		this.anotherAccountAssigned = anotherAccountAssigned;
	}

	/**
	 * With every counter at 0 the result is 31 to the fifth power, 28629151. available is the
	 * second of five counters folded in, so it is multiplied by 31 cubed, 29791; setting only
	 * available to 1 gives 28658942.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + anotherAccountAssigned;
		result = prime * result + available;
		result = prime * result + total;
		result = prime * result + unavailable;
		result = prime * result + unsupported;
		return result;
	}

	/**
	 * The counters are primitives, so each is compared directly with != and no null handling is
	 * needed.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FoundLanDevices other = (FoundLanDevices) obj;
		if (anotherAccountAssigned != other.anotherAccountAssigned)
			return false;
		if (available != other.available)
			return false;
		if (total != other.total)
			return false;
		if (unavailable != other.unavailable)
			return false;
		if (unsupported != other.unsupported)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "FoundLanDevices [total=" + total + ", available=" + available + ", unavailable=" + unavailable + ", unsupported=" + unsupported + ", anotherAccountAssigned=" + anotherAccountAssigned
				+ "]";
	}

}
