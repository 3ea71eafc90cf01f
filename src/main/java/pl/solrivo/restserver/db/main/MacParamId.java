/*
 * A composite key value that pairs a mac string with a MacParamEntity.MacParamKey. The fields are
 * compared one by one, so the persistence provider can match identities.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

/**
 * Id class of {@link MacParamEntity}: the mac together with the key.
 */
public class MacParamId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mac;

	private MacParamEntity.MacParamKey key;

	public MacParamId() {
	}

	public MacParamId(String mac, MacParamEntity.MacParamKey key) {
		this.mac = mac;
		this.key = key;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields hash as 0. With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((mac == null) ? 0 : mac.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MacParamId other = (MacParamId) obj;
		// key is compared by reference, and mac by equals, where null matches only null.
		if (key != other.key)
			return false;
		if (mac == null) {
			if (other.mac != null)
				return false;
		} else if (!mac.equals(other.mac))
			return false;
		return true;
	}
}
