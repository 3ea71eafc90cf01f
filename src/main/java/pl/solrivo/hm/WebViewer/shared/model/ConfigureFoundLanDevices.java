/*
 * Reports three counts, ok, manual and failed, as plain ints that GWT RPC and JAXB can carry; all
 * three decide equality and the hash.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class ConfigureFoundLanDevices implements IsSerializable {

	/**
	 * Primitive counters start at 0, so an unset instance reads as zero in every category.
	 */
	private int ok;
	private int manual;
	private int failed;

	public ConfigureFoundLanDevices() {
	}

	public int getOk() {
		return ok;
	}

	public void setOk(int ok) {
		this.ok = ok;
	}

	public int getManual() {
		return manual;
	}

	public void setManual(int manual) {
		this.manual = manual;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	@Override
	public int hashCode() {
		// Argument order matters here: ok=2, manual=1, failed=0 hashes to 31744, while ok=1,
		// manual=2, failed=0 hashes to 30814.
		return Objects.hash(ok, manual, failed);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ConfigureFoundLanDevices other = (ConfigureFoundLanDevices) obj;
		return ok == other.ok
				&& manual == other.manual
				&& failed == other.failed;
	}

	@Override
	public String toString() {
		return "ConfigureFoundLanDevices [ok=" + ok + ", manual=" + manual + ", failed=" + failed + "]";
	}

}
