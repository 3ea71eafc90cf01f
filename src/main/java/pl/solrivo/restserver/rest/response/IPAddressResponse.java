/*
 * Holds a public IP address and a status, both strings, set once through the constructor; there
 * are no setters.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IPAddressResponse {

	private String publicIp;
	private String status;

	/**
	 * The no-argument constructor lets JAXB create instances; both fields then stay null.
	 */
	public IPAddressResponse() {
	}

	public IPAddressResponse(String publicIp, String status) {
		this.publicIp = publicIp;
		this.status = status;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public int hashCode() {
		return Objects.hash(publicIp, status);
	}

	/**
	 * Compares both fields with Objects.equals, so nulls on both sides count as a match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		IPAddressResponse other = (IPAddressResponse) obj;
		return Objects.equals(publicIp, other.publicIp)
				&& Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "IPAddressResponse [publicIp=" + publicIp + ", status=" + status + "]";
	}

}
