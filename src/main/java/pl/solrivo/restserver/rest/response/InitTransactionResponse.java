/*
 * Returns the data needed to start a payment: status, order id, amount, currency, a list of
 * gateway data strings and the PaymentGateway. All are public fields bound by JAXB.
 */
package pl.solrivo.restserver.rest.response;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.PaymentGateway;

@XmlRootElement
public class InitTransactionResponse {

	public static enum InitTransactionStatus {
		SUCCESS, ERROR
	}

	public InitTransactionStatus status;
	public String orderId;
	public BigDecimal amount;
	public String currency;
	public List<String> gatewayData;
	public PaymentGateway gateway;

	public InitTransactionResponse() {
	}

	/**
	 * For a status-only answer; every other field stays null.
	 */
	public InitTransactionResponse(InitTransactionStatus status) {
		this.status = status;
	}

	public InitTransactionResponse(InitTransactionStatus status, String orderId, BigDecimal amount, String currency, List<String> gatewayData, PaymentGateway gateway) {
		this.status = status;
		this.orderId = orderId;
		this.amount = amount;
		this.currency = currency;
		this.gatewayData = gatewayData;
		this.gateway = gateway;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, orderId, amount, currency, gatewayData, gateway);
	}

	/**
	 * BigDecimal.equals also compares scale, so an amount of 10.0 differs from 10.00 and the two
	 * responses are unequal. gatewayData is compared element by element, in order.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		InitTransactionResponse other = (InitTransactionResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(orderId, other.orderId)
				&& Objects.equals(amount, other.amount)
				&& Objects.equals(currency, other.currency)
				&& Objects.equals(gatewayData, other.gatewayData)
				&& Objects.equals(gateway, other.gateway);
	}

	/**
	 * Prints every field, the gatewayData list included.
	 */
	@Override
	public String toString() {
		return "InitTransactionResponse [status=" + status + ", orderId=" + orderId + ", amount=" + amount + ", currency=" + currency + ", gatewayData=" + gatewayData + ", gateway=" + gateway + "]";
	}

}
