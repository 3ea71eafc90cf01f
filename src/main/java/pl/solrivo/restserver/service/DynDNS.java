/*
 * Value object that pairs a name with an enabled flag. Both are fixed at construction and both
 * take part in equals and hashCode, so the same name with a different flag is a different value.
 */
package pl.solrivo.restserver.service;

import java.util.Objects;

public class DynDNS {

	private String name;
	private boolean enabled;

	public DynDNS(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, enabled);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DynDNS other = (DynDNS) obj;
		return Objects.equals(name, other.name)
				&& enabled == other.enabled;
	}

	@Override
	public String toString() {
		return "DynDNS [name=" + name + ", enabled=" + enabled + "]";
	}

}
