/*
 * Reports the verification of a LAN device: a status and, where one is given, the LanDevice, both
 * public fields that JAXB binds.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;

@XmlRootElement
public class DeviceVerificationResponse {

	public static enum DeviceVerificationStatus {
		OK, FAILED, ERROR, NOACCESS, NOANSWER
	}

	public DeviceVerificationStatus status;
	public LanDevice lanDevice;

	public DeviceVerificationResponse() {
	}

	/**
	 * Leaves lanDevice null; Objects.equals and Objects.hash both accept that null without
	 * failing.
	 */
	public DeviceVerificationResponse(DeviceVerificationStatus status) {
		this.status = status;
	}

	public DeviceVerificationResponse(DeviceVerificationStatus status, LanDevice lanDevice) {
		this.status = status;
		this.lanDevice = lanDevice;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, lanDevice);
	}

	/**
	 * Two responses are equal only when both status and device match, and a null device on both
	 * sides counts as a match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DeviceVerificationResponse other = (DeviceVerificationResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(lanDevice, other.lanDevice);
	}

	@Override
	public String toString() {
		return "DeviceVerificationResponse [status=" + status + ", lanDevice=" + lanDevice + "]";
	}

}
