/*
 * JAXB root response listing LAN devices with a status, a device limit and ICE parameters, all as
 * public fields. equals and hashCode compare these four fields null-safely, and toString prints
 * them.
 */
package pl.solrivo.restserver.rest.response;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

@XmlRootElement
public class GetLanDevicesResponse {
	public enum GetLanDevicesStatus {
		SUCCESS, ERROR
	}

	public GetLanDevicesStatus status;
	public List<LanDevice> devices;

	/**
	 * Boxed, so it can be null. hashCode maps null to 0, the same hash as Integer 0, but equals
	 * still tells null and 0 apart.
	 */
	public Integer maxDeviceCount;

	public ICEParameters iceParameters;

	public GetLanDevicesResponse() {
	}

	public GetLanDevicesResponse(GetLanDevicesStatus status) {
		this.status = status;
	}

	/**
	 * Fills the status, devices, maxDeviceCount and iceParameters in one call.
	 */
	public GetLanDevicesResponse(GetLanDevicesStatus status, List<LanDevice> devices,
			List<LanDevice> sharedDevices, Integer maxDeviceCount,
			ICEParameters iceParameters) {
		this.status = status;
		this.devices = devices;
		this.maxDeviceCount = maxDeviceCount;
		this.iceParameters = iceParameters;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes in the order devices, maxDeviceCount, status, iceParameters, multiplying by 31 at
		// each step. When all four are null the result is 31^4 = 923521.
		result = prime * result + ((devices == null) ? 0 : devices.hashCode());
		result = prime * result + ((maxDeviceCount == null) ? 0 : maxDeviceCount.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((iceParameters == null) ? 0 : iceParameters.hashCode());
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
		GetLanDevicesResponse other = (GetLanDevicesResponse) obj;
		// List.equals is element-wise and order-sensitive, so the same devices in a different
		// order make two responses unequal.
		if (devices == null) {
			if (other.devices != null)
				return false;
		} else if (!devices.equals(other.devices))
			return false;
		if (maxDeviceCount == null) {
			if (other.maxDeviceCount != null)
				return false;
		} else if (!maxDeviceCount.equals(other.maxDeviceCount))
			return false;
		if (status != other.status)
			return false;
		if (iceParameters == null) {
			if (other.iceParameters != null)
				return false;
		} else if (!iceParameters.equals(other.iceParameters))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "GetLanDevicesResponse [status=" + status + ", devices=" + devices
				+ ", maxDeviceCount=" + maxDeviceCount + ", iceParameters=" + iceParameters + "]";
	}

}
