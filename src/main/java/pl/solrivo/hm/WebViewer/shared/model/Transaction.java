/*
 * Records a payment-style entry: amount and currency, a status string, a reference number, a
 * validTo date, the rawResponse text, gateway and paymentType, together with a linked User and
 * LanDevice. As a JAXB and GWT RPC bean, it carries those two linked objects in full. equals and
 * hashCode recurse into User and LanDevice and compare every field there too. toString skips
 * rawResponse and prints the linked objects through their own toString, which leaves out their
 * passwords.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class Transaction implements IsSerializable {

	private Integer transactionId;
	private Date timestamp;
	/**
	 * Compared with BigDecimal.equals, which also compares scale. An amount of 10.0 and one of
	 * 10.00 therefore make two transactions unequal and usually give different hashes.
	 */
	private BigDecimal amount;
	private String currency;
	/**
	 * A free-form string, not an enum, so any value is accepted and compared exactly, case
	 * included.
	 */
	private String status;
	private String referenceNr;
	private Date validTo;
	private String rawResponse;
	private String gateway;
	private String paymentType;
	private User user;
	private LanDevice lanDevice;

	/**
	 * JAXB and GWT RPC create the object through this no-argument constructor and then call the
	 * setters.
	 */
	public Transaction() {
	}

	public Integer getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(Integer transactionId) {
		this.transactionId = transactionId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReferenceNr() {
		return referenceNr;
	}

	public void setReferenceNr(String referenceNr) {
		this.referenceNr = referenceNr;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public void setRawResponse(String rawResponse) {
		this.rawResponse = rawResponse;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Returns the stored LanDevice itself, so changing it through this reference also changes this
	 * transaction's equality and hash.
	 */
	public LanDevice getLanDevice() {
		return lanDevice;
	}

	public void setLanDevice(LanDevice lanDevice) {
		this.lanDevice = lanDevice;
	}

	@Override
	public int hashCode() {
		// Folds 12 values. user and lanDevice add their own full-field hashes, so this one call
		// walks every field of both linked records, including LanDevice's params list.
		return Objects.hash(transactionId, timestamp, amount, currency, status, referenceNr, validTo, rawResponse, gateway, paymentType, user, lanDevice);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Transaction other = (Transaction) obj;
		// The && chain stops at the first mismatch, so user and lanDevice, the costliest
		// comparisons, are reached only when every earlier field matches.
		return Objects.equals(transactionId, other.transactionId)
				&& Objects.equals(timestamp, other.timestamp)
				&& Objects.equals(amount, other.amount)
				&& Objects.equals(currency, other.currency)
				&& Objects.equals(status, other.status)
				&& Objects.equals(referenceNr, other.referenceNr)
				&& Objects.equals(validTo, other.validTo)
				&& Objects.equals(rawResponse, other.rawResponse)
				&& Objects.equals(gateway, other.gateway)
				&& Objects.equals(paymentType, other.paymentType)
				&& Objects.equals(user, other.user)
				&& Objects.equals(lanDevice, other.lanDevice);
	}

	@Override
	public String toString() {
		// Leaves out rawResponse. The output grows with the full User and LanDevice text, since
		// both are printed inline.
		return "Transaction [transactionId=" + transactionId + ", timestamp=" + timestamp + ", amount=" + amount + ", currency=" + currency + ", status=" + status + ", referenceNr=" + referenceNr + ", validTo=" + validTo + ", gateway=" + gateway + ", paymentType=" + paymentType + ", user=" + user + ", lanDevice=" + lanDevice + "]";
	}

}
