/*
 * Holds a device's status as three boolean flags, recording, illumination and firmwareUpgrade,
 * together with a FirmwareUpgradeStatus taken from LanDevice. Like the other shared models it is
 * marked for JAXB and GWT RPC and is a plain mutable holder; equals and hashCode use all four
 * fields.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice.FirmwareUpgradeStatus;

@XmlRootElement
public class LanDeviceStatus implements IsSerializable {

	private boolean recording;
	private boolean illumination;

	private boolean firmwareUpgrade;
	/**
	 * May be null, including after the no-argument constructor; nothing keeps this status
	 * consistent with the firmwareUpgrade flag.
	 */
	private FirmwareUpgradeStatus firmwareUpgradeStatus;

	/**
	 * Needed for GWT RPC and JAXB, which build the object empty; the flags start as false and the
	 * status as null.
	 */
	public LanDeviceStatus() {

	}

	public LanDeviceStatus(final boolean recording,
			final boolean illumination, final boolean firmwareUpgrade,
			final FirmwareUpgradeStatus firmwareUpgradeStatus) {
		this.recording = recording;
		this.illumination = illumination;
		this.firmwareUpgrade = firmwareUpgrade;
		// The status goes through its setter while the booleans are assigned directly; since the
		// setter only assigns, the result is the same either way.
		setFirmwareUpgradeStatus(firmwareUpgradeStatus);
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(final boolean recording) {
		this.recording = recording;
	}

	public boolean isIllumination() {
		return illumination;
	}

	public void setIllumination(final boolean illumination) {
		this.illumination = illumination;
	}

	public boolean isFirmwareUpgrade() {
		return firmwareUpgrade;
	}

	public void setFirmwareUpgrade(final boolean firmwareUpgrade) {
		this.firmwareUpgrade = firmwareUpgrade;
	}

	public void setFirmwareUpgradeStatus(
			final FirmwareUpgradeStatus firmwareUpgradeStatus) {
		this.firmwareUpgradeStatus = firmwareUpgradeStatus;
	}

	public FirmwareUpgradeStatus getFirmwareUpgradeStatus() {
		return firmwareUpgradeStatus;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Booleans add 1231 for true and 1237 for false, as Boolean.hashCode does; with every flag
		// false and a null status the steps give 1268, 39308, 1219785, then 37814572.
		result = prime * result + (firmwareUpgrade ? 1231 : 1237);
		result = prime
				* result
				+ ((firmwareUpgradeStatus == null) ? 0 : firmwareUpgradeStatus.hashCode());
		result = prime * result + (illumination ? 1231 : 1237);
		result = prime * result + (recording ? 1231 : 1237);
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
		LanDeviceStatus other = (LanDeviceStatus) obj;
		if (firmwareUpgrade != other.firmwareUpgrade)
			return false;
		// Enum values are compared by reference, which matches equals for enums and treats two
		// null statuses as equal.
		if (firmwareUpgradeStatus != other.firmwareUpgradeStatus)
			return false;
		if (illumination != other.illumination)
			return false;
		if (recording != other.recording)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "LanDeviceStatus [recording=" + recording + ", illumination="
				+ illumination + ", firmwareUpgrade=" + firmwareUpgrade
				+ ", firmwareUpgradeStatus=" + firmwareUpgradeStatus + "]";
	}

}
