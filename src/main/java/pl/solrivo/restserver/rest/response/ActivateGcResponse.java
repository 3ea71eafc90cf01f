/*
 * Carries the result of activating a gateway client as a JAXB root element. It holds a status from
 * the nested enum and, where one is given, the client itself, both as public fields that JAXB
 * binds directly.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;

@XmlRootElement
public class ActivateGcResponse {

	public static enum ActivateStatus {
		SUCCESS, ALREADYACTIVATED, ANOTHERACCOUNTASSIGNED, INCORRECTCODE, NOTCONNECTED, ERROR
	}

	public ActivateStatus status;
	public GatewayClient gatewayClient;

	public ActivateGcResponse() {
	}

	/**
	 * Leaves gatewayClient null. Objects.equals then matches it only against another response that
	 * also has no client.
	 */
	public ActivateGcResponse(ActivateStatus status) {
		this.status = status;
	}

	public ActivateGcResponse(ActivateStatus status, GatewayClient gatewayClient) {
		this.status = status;
		this.gatewayClient = gatewayClient;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, gatewayClient);
	}

	/**
	 * Uses getClass rather than instanceof, so an instance of a subclass never equals this class
	 * even when the fields match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ActivateGcResponse other = (ActivateGcResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(gatewayClient, other.gatewayClient);
	}

	@Override
	public String toString() {
		return "ActivateGcResponse [status=" + status + ", gatewayClient=" + gatewayClient + "]";
	}

}
