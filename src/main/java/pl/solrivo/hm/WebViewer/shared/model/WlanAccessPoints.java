/*
 * Carries the outcome of a WLAN access-point lookup as a status plus an optional list, in a form
 * that can cross GWT RPC and be bound by JAXB.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WlanAccessPoints implements IsSerializable {
	public static enum GetWlanAccessPointsStatus {
		SUCCESS, FAILED_DEVICENOTFOUND, FAILED_DRIVERNOTFOUND, ERROR
	}

	private GetWlanAccessPointsStatus status;
	private List<WlanAccessPoint> wlanAccessPoints;

	/**
	 * The no-argument constructor leaves both fields null; serialization frameworks need it.
	 */
	public WlanAccessPoints() {
	}

	/**
	 * Used for the failure statuses: the list stays null, not empty.
	 */
	public WlanAccessPoints(GetWlanAccessPointsStatus status) {
		this.status = status;
	}

	public WlanAccessPoints(GetWlanAccessPointsStatus status,
			List<WlanAccessPoint> wlanAccessPoints) {
		this.status = status;
		this.wlanAccessPoints = wlanAccessPoints;
	}

	public GetWlanAccessPointsStatus getStatus() {
		return status;
	}

	public void setStatus(GetWlanAccessPointsStatus status) {
		this.status = status;
	}

	/**
	 * Hands back the stored list reference itself, so changes the caller makes show up in this
	 * object and in its hashCode.
	 */
	public List<WlanAccessPoint> getWlanAccessPoints() {
		return wlanAccessPoints;
	}

	public void setWlanAccessPoints(List<WlanAccessPoint> wlanAccessPoints) {
		this.wlanAccessPoints = wlanAccessPoints;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime
				* result
				+ ((wlanAccessPoints == null) ? 0 : wlanAccessPoints.hashCode());
		return result;
	}

	/**
	 * Status is compared by identity. The list is compared with List.equals, so element order
	 * matters and a null list only equals another null list.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WlanAccessPoints other = (WlanAccessPoints) obj;
		if (status != other.status)
			return false;
		if (wlanAccessPoints == null) {
			if (other.wlanAccessPoints != null)
				return false;
		} else if (!wlanAccessPoints.equals(other.wlanAccessPoints))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "WlanAccessPoints [status=" + status + ", wlanAccessPoints="
				+ wlanAccessPoints + "]";
	}


}
