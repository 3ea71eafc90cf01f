/*
 * Pairs a MAC string with an integer id, set either through the setters or through the
 * two-argument constructor; both fields decide equals and hashCode.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class GcMacId implements IsSerializable {

	private String mac;
	private Integer id;

	public GcMacId() {
	}

	/**
	 * Takes both values as given, nulls included.
	 */
	public GcMacId(String mac, Integer id) {
		this.mac = mac;
		this.id = id;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		// Two instances built from the same MAC text and id 5 are equal and hash alike, so they
		// collapse to a single entry in a HashSet.
		return Objects.hash(mac, id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		GcMacId other = (GcMacId) obj;
		return Objects.equals(mac, other.mac)
				&& Objects.equals(id, other.id);
	}

	@Override
	public String toString() {
		return "GcMacId [mac=" + mac + ", id=" + id + "]";
	}

}
