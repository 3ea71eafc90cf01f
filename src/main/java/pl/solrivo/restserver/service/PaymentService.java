/*
 * Declares the payment service contract, adding to the inherited operations one that handles a
 * payment notification and may throw InvalidSessionException.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.PaymentServiceExt;

public interface PaymentService extends PaymentServiceExt {
	void processPaymentNotification(String orderId, String status, String referenceNumber, String paymentMethod, String rawResponse) throws InvalidSessionException;
}
