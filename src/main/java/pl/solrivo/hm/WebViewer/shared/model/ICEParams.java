/*
 * Holds STUN, TURN and relay connection settings for transfer through GWT RPC and JAXB XML:
 * addresses as strings, ports as ints, and TURN credentials. All nine fields feed equals, hashCode
 * and toString, so two instances match only when every address, port and credential matches.
 * Nothing here validates or links the values; each setter stores its argument as given.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ICEParams implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private String stunAddress;
	/**
	 * Port fields are primitive int, so a port that was never set reads as 0 and cannot be told
	 * apart from an explicit 0, and no setter checks the value range.
	 */
	private int stunPort;
	private String turnAddress;
	private int turnPort;
	private String turnUsername;
	private String turnPassword;

	/**
	 * The relay has one address and two ports, relayPort and relayPortTLS, which are stored and
	 * compared independently.
	 */
	private String relayIp;
	private int relayPort;
	private int relayPortTLS;

	public String getStunAddress() {
		return stunAddress;
	}

	public void setStunAddress(String stunAddress) {
		this.stunAddress = stunAddress;
	}

	public int getStunPort() {
		return stunPort;
	}

	public void setStunPort(int stunPort) {
		this.stunPort = stunPort;
	}

	public String getTurnAddress() {
		return turnAddress;
	}

	public void setTurnAddress(String turnAddress) {
		this.turnAddress = turnAddress;
	}

	public int getTurnPort() {
		return turnPort;
	}

	public void setTurnPort(int turnPort) {
		this.turnPort = turnPort;
	}

	public String getTurnUsername() {
		return turnUsername;
	}

	public void setTurnUsername(String turnUsername) {
		this.turnUsername = turnUsername;
	}

	public String getTurnPassword() {
		return turnPassword;
	}

	public void setTurnPassword(String turnPassword) {
		this.turnPassword = turnPassword;
	}

	public String getRelayIp() {
		return relayIp;
	}

	public void setRelayIp(String relayIp) {
		this.relayIp = relayIp;
	}

	public int getRelayPort() {
		return relayPort;
	}

	public void setRelayPort(int relayPort) {
		this.relayPort = relayPort;
	}

	public int getRelayPortTLS() {
		return relayPortTLS;
	}

	public void setRelayPortTLS(int relayPortTLS) {
		this.relayPortTLS = relayPortTLS;
	}

	/**
	 * Null strings contribute 0 and ports add their own value. turnPort is folded in second to
	 * last, so changing only turnPort by 1 moves the result by exactly 31 in wrapped int
	 * arithmetic, and changing only turnUsername moves it by the difference of the two strings'
	 * hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((relayIp == null) ? 0 : relayIp.hashCode());
		result = prime * result + relayPort;
		result = prime * result + relayPortTLS;
		result = prime * result + ((stunAddress == null) ? 0 : stunAddress.hashCode());
		result = prime * result + stunPort;
		result = prime * result + ((turnAddress == null) ? 0 : turnAddress.hashCode());
		result = prime * result + ((turnPassword == null) ? 0 : turnPassword.hashCode());
		result = prime * result + turnPort;
		result = prime * result + ((turnUsername == null) ? 0 : turnUsername.hashCode());
		return result;
	}

	/**
	 * String fields are compared with String.equals, which is case-sensitive, so addresses that
	 * differ only in letter case do not match; ports are compared with !=.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ICEParams other = (ICEParams) obj;
		if (relayIp == null) {
			if (other.relayIp != null)
				return false;
		} else if (!relayIp.equals(other.relayIp))
			return false;
		if (relayPort != other.relayPort)
			return false;
		if (relayPortTLS != other.relayPortTLS)
			return false;
		if (stunAddress == null) {
			if (other.stunAddress != null)
				return false;
		} else if (!stunAddress.equals(other.stunAddress))
			return false;
		if (stunPort != other.stunPort)
			return false;
		if (turnAddress == null) {
			if (other.turnAddress != null)
				return false;
		} else if (!turnAddress.equals(other.turnAddress))
			return false;
		if (turnPassword == null) {
			if (other.turnPassword != null)
				return false;
		} else if (!turnPassword.equals(other.turnPassword))
			return false;
		if (turnPort != other.turnPort)
			return false;
		if (turnUsername == null) {
			if (other.turnUsername != null)
				return false;
		} else if (!turnUsername.equals(other.turnUsername))
			return false;
		return true;
	}

	/**
	 * Lists all nine fields in declaration order, with null strings printed as null.
	 */
	@Override
	public String toString() {
		return "ICEParams [stunAddress=" + stunAddress + ", stunPort=" + stunPort + ", turnAddress=" + turnAddress + ", turnPort=" + turnPort + ", turnUsername=" + turnUsername + ", turnPassword="
				+ turnPassword + ", relayIp=" + relayIp + ", relayPort=" + relayPort + ", relayPortTLS=" + relayPortTLS + "]";
	}

}
