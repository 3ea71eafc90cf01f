/*
 * Mutable holder for one version string, with a no-argument constructor and a setter. Equality and
 * hashing use the string, so changing it after the object is placed in a hash-based collection
 * leaves it in the wrong bucket.
 */
package pl.solrivo.restserver.service;

import java.util.Objects;

public class FirmwareVersion {

	private String version;

	public FirmwareVersion() {
	}

	public FirmwareVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public int hashCode() {
		return Objects.hash(version);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		FirmwareVersion other = (FirmwareVersion) obj;
		return Objects.equals(version, other.version);
	}

	@Override
	public String toString() {
		return "FirmwareVersion [version=" + version + "]";
	}

}
