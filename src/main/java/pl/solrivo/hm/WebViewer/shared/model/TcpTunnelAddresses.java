/*
 * Pairs a public address and port with a local address and port, as a bean for JAXB and GWT RPC.
 * The four values are independent. Nothing here checks that a port lies in 0 to 65535, or that an
 * address is set when its port is. equals needs all four to match, null included.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class TcpTunnelAddresses implements IsSerializable {

	private String publicAddress;
	/**
	 * Boxed, so it can be null. Objects.equals counts null and 0 as different ports.
	 */
	private Integer publicPort;
	private String localAddress;
	private Integer localPort;

	public TcpTunnelAddresses() {
	}

	public String getPublicAddress() {
		return publicAddress;
	}

	public void setPublicAddress(String publicAddress) {
		this.publicAddress = publicAddress;
	}

	public Integer getPublicPort() {
		return publicPort;
	}

	public void setPublicPort(Integer publicPort) {
		this.publicPort = publicPort;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public Integer getLocalPort() {
		return localPort;
	}

	public void setLocalPort(Integer localPort) {
		this.localPort = localPort;
	}

	@Override
	public int hashCode() {
		// Example with only publicPort set to 8080: 31 * 1 = 31, then 31 * 31 + 8080 = 9041, then
		// 31 * 9041 = 280271, then 31 * 280271 = 8688401.
		return Objects.hash(publicAddress, publicPort, localAddress, localPort);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TcpTunnelAddresses other = (TcpTunnelAddresses) obj;
		return Objects.equals(publicAddress, other.publicAddress)
				&& Objects.equals(publicPort, other.publicPort)
				&& Objects.equals(localAddress, other.localAddress)
				&& Objects.equals(localPort, other.localPort);
	}

	@Override
	public String toString() {
		return "TcpTunnelAddresses [publicAddress=" + publicAddress + ", publicPort=" + publicPort + ", localAddress=" + localAddress + ", localPort=" + localPort + "]";
	}

}
