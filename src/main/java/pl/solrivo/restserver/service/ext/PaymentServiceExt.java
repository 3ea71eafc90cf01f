/*
 * Declares payment operations: starting a transaction for a LAN device, pricing a device product
 * type as an amount-with-currency string, and listing transactions in a date range, or as admin
 * with a filter string. It also covers resending a receipt with a sendMail flag and extending
 * device validity with a given Transaction. Every method declares InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import java.util.Date;
import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.ResendPaymentReceiptStatus;
import pl.solrivo.hm.WebViewer.shared.model.Transaction;
import pl.solrivo.restserver.rest.response.ExtendValidityResponse;
import pl.solrivo.restserver.rest.response.InitTransactionResponse;

public interface PaymentServiceExt {
    InitTransactionResponse initTransaction(Integer lanDeviceId) throws InvalidSessionException;

    String getAmountWithCurrency(DeviceProduct.DeviceProductType type) throws InvalidSessionException;

    List<Transaction> getTransactions(Date dateFrom, Date dateTo, String lang) throws InvalidSessionException;
    List<Transaction> getTransactionsAsAdmin(Date dateFrom, Date dateTo, String lang, String filter) throws InvalidSessionException;

    ResendPaymentReceiptStatus resendPaymentReceipt(Integer transactionId, boolean sendMail) throws InvalidSessionException;

    ExtendValidityResponse extendValidity(Integer lanDeviceId, Transaction transaction) throws InvalidSessionException;
}
