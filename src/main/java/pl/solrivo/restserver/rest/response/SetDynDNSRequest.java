/*
 * Request body with haId, a name and an enabled flag, kept as private fields that JAXB reaches
 * through getter and setter pairs.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SetDynDNSRequest {

	private String haId;
	private String name;
	/**
	 * A boxed Boolean, so it has three states: true, false, or null when no value was supplied.
	 */
	private Boolean enabled;

	public SetDynDNSRequest() {
	}

	public String getHaId() {
		return haId;
	}

	public void setHaId(String haId) {
		this.haId = haId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * All three fields feed both hashCode and equals, so equal requests always share a hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(haId, name, enabled);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SetDynDNSRequest other = (SetDynDNSRequest) obj;
		return Objects.equals(haId, other.haId)
				&& Objects.equals(name, other.name)
				&& Objects.equals(enabled, other.enabled);
	}

	/**
	 * Prints all three fields, with a null enabled shown as null.
	 */
	@Override
	public String toString() {
		return "SetDynDNSRequest [haId=" + haId + ", name=" + name + ", enabled=" + enabled + "]";
	}

}
