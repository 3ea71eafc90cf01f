/*
 * Pairs a CheckRssiStatus with an optional Integer reading, both in public fields. A result built
 * with only a status carries a null rssi. equals and hashCode use both fields.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class Rssi implements IsSerializable {

	public static enum CheckRssiStatus implements IsSerializable {
		SUCCESS, FAILED_INVALIDDEVICEID, FAILED_DEVICENOTFOUND, FAILED_DEVICEDISCONNECTED, FAILED_DRIVERNOTFOUND, ERROR
	}

	public CheckRssiStatus status;
	public Integer rssi;

	public Rssi() {
	}

	public Rssi(CheckRssiStatus status) {
		this.status = status;
	}

	public Rssi(CheckRssiStatus status, Integer rssi) {
		this.status = status;
		this.rssi = rssi;
	}

	@Override
	public int hashCode() {
		// An Integer hashes to its own int value. With status null and rssi -60, the result is 31
		// * (31 * 1 + 0) + (-60) = 901.
		return Objects.hash(status, rssi);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Rssi other = (Rssi) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(rssi, other.rssi);
	}

	@Override
	public String toString() {
		return "Rssi [status=" + status + ", rssi=" + rssi + "]";
	}

}
