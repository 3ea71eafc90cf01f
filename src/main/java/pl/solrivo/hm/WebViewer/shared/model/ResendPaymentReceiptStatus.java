/*
 * Outcome codes for resending a payment receipt: success, two failure kinds, or error.
 */
package pl.solrivo.hm.WebViewer.shared.model;

public enum ResendPaymentReceiptStatus {
	SUCCESS,
	FAILD_INVALIDTRANSACTIONID,
	FAILED_TRANSACTIONNOTFOUND,
	
	ERROR
}
