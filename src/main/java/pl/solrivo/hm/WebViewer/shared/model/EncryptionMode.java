/*
 * Pairs a wireless encryption type with its cipher algorithm, for transfer over GWT RPC and JAXB;
 * both parts are nested enums, and both are null after the no-argument constructor.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EncryptionMode implements IsSerializable {
	
	/**
	 * WEP appears in both enums but as distinct constants of different types, so Encryption.WEP
	 * never equals Algorithm.WEP.
	 */
	public static enum Encryption implements IsSerializable {
		OPEN, WEP, WPA, WPA2, PASSPHRASE
	};

	public static enum Algorithm implements IsSerializable {
		NONE, WEP, TKIP, AES_CCMP, UNKNOWN
	};

	private Encryption encryption;
	private Algorithm algorithm;

	public EncryptionMode() {}
	
	public EncryptionMode(Encryption encryption, Algorithm algorithm) {
		this.encryption = encryption;
		this.algorithm = algorithm;
	}

	public Encryption getEncryption() {
		return encryption;
	}

	public void setEncryption(Encryption encryption) {
		this.encryption = encryption;
	}

	public Algorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Overrides Object.hashCode without the annotation; with both fields null the result is 31*31
	 * = 961.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((algorithm == null) ? 0 : algorithm.hashCode());
		result = prime * result
				+ ((encryption == null) ? 0 : encryption.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EncryptionMode other = (EncryptionMode) obj;
		// Enum fields compare by identity, which for enums gives the same result as equals.
		if (algorithm != other.algorithm)
			return false;
		if (encryption != other.encryption)
			return false;
		return true;
	}

	public String toString() {
		return "EncryptionMode [encryption=" + encryption + ", algorithm="
				+ algorithm + "]";
	}
}
