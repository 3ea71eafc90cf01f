/*
 * JAXB-mapped result of a camera activation request, pairing an overall outcome with a detailed
 * activation status and the affected device. Fields are public with getters but no setters, so
 * they are filled through the overloaded constructors or directly, and any field a constructor
 * does not take stays null. equals and hashCode use the same three fields, so instances behave
 * consistently as map keys while unchanged.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class ActivateCameraResponse {
	
	/**
	 * Coarse outcome only; the specific reason is carried by CameraActivationStatus.
	 */
	public static enum ActivateStatus {SUCCESS, ERROR};
	public static enum CameraActivationStatus implements IsSerializable {OK, MANUAL, NOTSUPPORTED,
		FAILED_ANOTHERACCOUNTASSIGNED, FAILED_NOTCONNECTED, FAILED_CODEINCORRECT,
		FAILED_REACHEDMAXDEVICECOUNT, NOANSWER, NOACCESS, FAILED_ACTIVATIONOUTSIDEDEVICELOCALNETWORK,
		NOTCONNECTED_TRYINSTALL,
		FAILED_ALREADY_REGISTERED_WITH_NEW_HAID
	};

	public ActivateStatus status;
	public CameraActivationStatus cameraActivationStatus;
	public LanDevice lanDevice;

	/**
	 * No-argument constructor that JAXB needs to create the object when unmarshalling.
	 */
	public ActivateCameraResponse() {
	}
	
	public ActivateCameraResponse(ActivateStatus status) {
		this.status = status;
	}
	
	public ActivateCameraResponse(ActivateStatus status, LanDevice lanDevice) {
		this.status = status;
		this.lanDevice = lanDevice;
	}
	
	public ActivateCameraResponse(ActivateStatus status, CameraActivationStatus cameraActivationStatus, LanDevice lanDevice) {
		this.status = status;
		this.cameraActivationStatus = cameraActivationStatus;
		this.lanDevice = lanDevice;
	}
	
	public ActivateCameraResponse(ActivateStatus status, CameraActivationStatus cameraActivationStatus) {
		this.status = status;
		this.cameraActivationStatus = cameraActivationStatus;
	}
	
	public CameraActivationStatus getCameraActivationStatus() {
		return cameraActivationStatus;
	}
	
	public LanDevice getLanDevice() {
		return lanDevice;
	}
	
	public ActivateStatus getStatus() {
		return status;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields contribute 0; with all three null the result is 31*31*31 = 29791.
		result = prime * result + ((cameraActivationStatus == null) ? 0 : cameraActivationStatus.hashCode());
		result = prime * result + ((lanDevice == null) ? 0 : lanDevice.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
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
		ActivateCameraResponse other = (ActivateCameraResponse) obj;
		// Enum values compare by identity, which is exact for enums; lanDevice goes through its
		// own equals.
		if (cameraActivationStatus != other.cameraActivationStatus)
			return false;
		if (lanDevice == null) {
			if (other.lanDevice != null)
				return false;
		} else if (!lanDevice.equals(other.lanDevice))
			return false;
		if (status != other.status)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ActivateCameraResponse [status=" + status + ", cameraActivationStatus=" + cameraActivationStatus + ", lanDevice=" + lanDevice + "]";
	}
	
}
