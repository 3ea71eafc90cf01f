/*
 * Carries the outcome of a camera activation request as an XML-bindable value: a coarse
 * SUCCESS/ERROR status, an optional finer activation status and an optional device. Callers pick
 * the constructor that matches the fields they know, and the other fields stay null. equals and
 * hashCode treat all three fields together as the value.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ActivateCameraResponse {

	public static enum ActivateStatus {
		SUCCESS, ERROR;
	}

	public static enum CameraActivationStatus {
		OK,
		MANUAL,
		NOTSUPPORTED,
		FAILED_ANOTHERACCOUNTASSIGNED,
		FAILED_NOTCONNECTED,
		FAILED_CODEINCORRECT, 
		FAILED_REACHEDMAXDEVICECOUNT,
		NOANSWER, 
		NOACCESS,
		FAILED_ACTIVATIONOUTSIDEDEVICELOCALNETWORK,
		NOTCONNECTED_TRYINSTALL;
	}

	public ActivateStatus status;
	public CameraActivationStatus cameraActivationStatus;
	public LanDevice lanDevice;

	/**
	 * JAXB needs this no-argument constructor to create the object before it fills the public
	 * fields.
	 */
	public ActivateCameraResponse() {
		super();
	}

	public ActivateCameraResponse(ActivateStatus status) {
		super();
		this.status = status;
	}

	public ActivateCameraResponse(ActivateStatus status, LanDevice lanDevice) {
		super();
		this.status = status;
		this.lanDevice = lanDevice;
	}

	public ActivateCameraResponse(ActivateStatus status,
			CameraActivationStatus cameraActivationStatus,
			LanDevice lanDevice) {
		super();
		this.status = status;
		this.cameraActivationStatus = cameraActivationStatus;
		this.lanDevice = lanDevice;
	}

	public ActivateCameraResponse(ActivateStatus status,
			CameraActivationStatus cameraActivationStatus) {
		super();
		this.status = status;
		this.cameraActivationStatus = cameraActivationStatus;
	}

	/**
	 * Mixes the three fields with multiplier 31, counting null as 0. With all fields null the
	 * result goes 1, 31, 961, 29791. Enum hash codes are identity based, so the number can differ
	 * between JVM runs.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((cameraActivationStatus == null) ? 0 : cameraActivationStatus
						.hashCode());
		result = prime * result
				+ ((lanDevice == null) ? 0 : lanDevice.hashCode());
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
		// Enum constants are singletons, so != compares them correctly here and also covers null
		// on either side.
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
		return "ActivateCameraResponse [status=" + status
				+ ", cameraActivationStatus=" + cameraActivationStatus
				+ ", lanDevice=" + lanDevice + "]";
	}

}
