/*
 * Pairs a LanDeviceStatus with an optional LanDevice, both public fields that JAXB binds.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice.LanDeviceStatus;

@XmlRootElement
public class SettingsResponse {

	public LanDeviceStatus status;
	public LanDevice lanDevice;

	public SettingsResponse() {
	}

	/**
	 * Leaves lanDevice null.
	 */
	public SettingsResponse(LanDeviceStatus status) {
		this.status = status;
	}

	public SettingsResponse(LanDeviceStatus status, LanDevice lanDevice) {
		this.status = status;
		this.lanDevice = lanDevice;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, lanDevice);
	}

	/**
	 * Equal when status and lanDevice both match under Objects.equals, with two nulls counting as
	 * a match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SettingsResponse other = (SettingsResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(lanDevice, other.lanDevice);
	}

	@Override
	public String toString() {
		return "SettingsResponse [status=" + status + ", lanDevice=" + lanDevice + "]";
	}

}
