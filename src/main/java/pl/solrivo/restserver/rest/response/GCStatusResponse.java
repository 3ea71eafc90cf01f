/*
 * Reports a gateway client's state: a status and, optionally, the GatewayClient object, both
 * public fields bound by JAXB.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;

@XmlRootElement
public class GCStatusResponse {

	public static enum GCStatus {
		OK, NOTCONNECTED, INVALIDID
	}

	public GCStatus status;
	public GatewayClient gatewayClient;

	public GCStatusResponse() {
	}

	/**
	 * Leaves gatewayClient null.
	 */
	public GCStatusResponse(GCStatus status) {
		this.status = status;
	}

	public GCStatusResponse(GCStatus status, GatewayClient gatewayClient) {
		this.status = status;
		this.gatewayClient = gatewayClient;
	}

	/**
	 * hashCode reads the same public, mutable fields that equals compares. An instance placed in a
	 * set or used as a map key must not have those fields changed afterwards, or it can no longer
	 * be found.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(status, gatewayClient);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		GCStatusResponse other = (GCStatusResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(gatewayClient, other.gatewayClient);
	}

	@Override
	public String toString() {
		return "GCStatusResponse [status=" + status + ", gatewayClient=" + gatewayClient + "]";
	}

}
