/*
 * Describes one wireless access point: its mode, ssid, bssid, channel, signal strength and list of
 * encryption modes. It is a mutable GWT-serializable, JAXB-annotated value filled through setters,
 * and any field may stay null. equals, hashCode and toString all use the six fields together.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class WlanAccessPoint implements IsSerializable {

	/**
	 * The nested enum implements IsSerializable so the mode can travel through GWT RPC along with
	 * the enclosing object.
	 */
	public static enum WlanMode implements IsSerializable {
		INFRASTRUCTURE, AD_HOC
	}

	private WlanMode wlanMode;
	private String ssid;
	private String bssid;
	/**
	 * Channel and signal strength are boxed so an unknown value can be null; the code sets no unit
	 * or range for either.
	 */
	private Integer channel;
	private Integer signalStrength;
	/**
	 * Kept as the list passed in, not copied; equality compares it element by element in order.
	 */
	private List<EncryptionMode> encryptionModes;

	public WlanAccessPoint() {
	}

	public WlanMode getWlanMode() {
		return wlanMode;
	}

	public void setWlanMode(WlanMode wlanMode) {
		this.wlanMode = wlanMode;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public Integer getChannel() {
		return channel;
	}

	public void setChannel(Integer channel) {
		this.channel = channel;
	}

	public Integer getSignalStrength() {
		return signalStrength;
	}

	public void setSignalStrength(Integer signalStrength) {
		this.signalStrength = signalStrength;
	}

	public List<EncryptionMode> getEncryptionModes() {
		return encryptionModes;
	}

	public void setEncryptionModes(List<EncryptionMode> encryptionModes) {
		this.encryptionModes = encryptionModes;
	}

	@Override
	public int hashCode() {
		return Objects.hash(wlanMode, ssid, bssid, channel, signalStrength, encryptionModes);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		WlanAccessPoint other = (WlanAccessPoint) obj;
		return Objects.equals(wlanMode, other.wlanMode)
				&& Objects.equals(ssid, other.ssid)
				&& Objects.equals(bssid, other.bssid)
				&& Objects.equals(channel, other.channel)
				&& Objects.equals(signalStrength, other.signalStrength)
				&& Objects.equals(encryptionModes, other.encryptionModes);
	}

	@Override
	public String toString() {
		return "WlanAccessPoint [wlanMode=" + wlanMode + ", ssid=" + ssid + ", bssid=" + bssid + ", channel=" + channel + ", signalStrength=" + signalStrength + ", encryptionModes=" + encryptionModes + "]";
	}

}
