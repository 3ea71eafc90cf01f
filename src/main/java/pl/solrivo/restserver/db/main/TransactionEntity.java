/*
 * Maps the transaction table with one payment record per row. A row holds when the transaction
 * happened, which user made it and, optionally, for which LAN device. It also holds the amount and
 * currency, the gateway and payment type used, a reference number and status, the raw gateway
 * response and a valid-to date. Apart from the two required fields, timestamp and user, every
 * column may be null. The id comes from transaction_seq when the row is first persisted.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "transaction")
public class TransactionEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "transaction_seq")
	@SequenceGenerator(name = "transaction_seq", sequenceName = "transaction_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "transaction_id")
	private Integer transactionId;
	/**
	 * TemporalType.TIMESTAMP keeps both the date and the time of day. No constructor sets this
	 * field, so it must be assigned before persisting.
	 */
	@Basic(optional = false)
	@Column(name = "timestamp")
	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;
	@JoinColumn(name = "user_id", referencedColumnName = "id")
	@ManyToOne(optional = false)
	private UserEntity user;
	/**
	 * There is no optional false here, so a transaction may have no device.
	 */
	@JoinColumn(name = "landevice_id", referencedColumnName = "landevice_id")
	@ManyToOne
	private LanDeviceEntity lanDevice;
	/**
	 * BigDecimal keeps the exact decimal amount. currency is a separate free-form string.
	 */
	@Column(name = "amount")
	private BigDecimal amount;
	@Column(name = "currency")
	private String currency;
	@Column(name = "gateway")
	private String gateway;
	@Column(name = "payment_type")
	private String paymentType;
	@Column(name = "reference_nr")
	private String referenceNr;
	@Column(name = "status")
	private String status;
	/**
	 * The gateway response is stored as one string, and this class does not touch it.
	 */
	@Column(name = "raw_response")
	private String rawResponse;
	/**
	 * A nullable timestamp. Nothing in this class compares it with timestamp or with the current
	 * time.
	 */
	@Column(name = "valid_to")
	@Temporal(TemporalType.TIMESTAMP)
	private Date validTo;

	public TransactionEntity() {
	}

	public TransactionEntity(Integer transactionId) {
		this.transactionId = transactionId;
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

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public LanDeviceEntity getLanDevice() {
		return lanDevice;
	}

	public void setLanDevice(LanDeviceEntity lanDevice) {
		this.lanDevice = lanDevice;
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

	public String getReferenceNr() {
		return referenceNr;
	}

	public void setReferenceNr(String referenceNr) {
		this.referenceNr = referenceNr;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public void setRawResponse(String rawResponse) {
		this.rawResponse = rawResponse;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	/**
	 * Prints only the id, which keeps the amount, response and associations out of logs.
	 */
	@Override
	public String toString() {
		return "TransactionEntity [transactionId=" + transactionId + "]";
	}
}
