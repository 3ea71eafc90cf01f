package pl.solrivo.hm.WebViewer.shared.model;

/**
 * Enum containing list of payment gateways
 */
public enum PaymentGateway {

	/**
	 * Postfinance
	 */
	POSTFINANCE,
	DATATRANS
}
