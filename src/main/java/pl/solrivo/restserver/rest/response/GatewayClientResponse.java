/*
 * Carries the result of a request passed to a gateway client: a status plus a numeric statusCode
 * and a body string, all public fields.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GatewayClientResponse {

	public static enum GatewayClientResponseStatus {
		OK, ERROR, FAILED_GCDISCONNECTED, FAILED_INVALIDMACADDRESS, FAILED_MALFORMEDURL, FAILED_NOANSWER
	}

	public GatewayClientResponseStatus status;
	public Integer statusCode;
	public String body;

	public GatewayClientResponse() {
	}

	/**
	 * Sets only status. statusCode and body must be assigned directly on the public fields,
	 * otherwise they stay null.
	 */
	public GatewayClientResponse(GatewayClientResponseStatus status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, statusCode, body);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		GatewayClientResponse other = (GatewayClientResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(statusCode, other.statusCode)
				&& Objects.equals(body, other.body);
	}

	/**
	 * Leaves body out of the string, although equals and hashCode still include it.
	 */
	@Override
	public String toString() {
		return "GatewayClientResponse [status=" + status + ", statusCode=" + statusCode + "]";
	}

}
