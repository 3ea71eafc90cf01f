/*
 * Handles payment notifications posted by Datatrans. Parameters are gathered, ignoring case, into
 * a map keyed by PaymentParam. The request is verified by computing an HMAC-MD5 over the merchant
 * id, amount, currency and transaction id with a hex key from ParameterService and comparing the
 * result with the SIGN2 parameter. A verified request goes to PaymentService with the status
 * "success" or the error code, a failed check is only logged, and the handler never writes a
 * response status or body.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.PaymentService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Component
public class DatatransPaymentServlet implements HttpRequestHandler {

	/**
	 * Expected parameter names; each constant name is matched against request parameter names
	 * ignoring case, so "uppTransactionId" fills UPPTRANSACTIONID.
	 */
	private static enum PaymentParam {
		UPPTRANSACTIONID, REFNO, AMOUNT, CURRENCY, STATUS, SIGN2, ERRORCODE, PMETHOD
	}

	private static Logger log = Logger.getLogger(DatatransPaymentServlet.class);
	private PaymentService paymentService;
	private ParameterService parameterService;

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Autowired
	@Required
	public void setPaymentService(PaymentService paymentService) {
		this.paymentService = paymentService;
	}

	@Transactional
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
	IOException {
		log.debug("start handleRequest(request=" + request + ", response=" + response + ")");

		Map<PaymentParam, String> params = extractParams(request);

		if (!verifyRequest(params)) {
			log.warn("Tampred payment request: " + ServletUtils.toString(request, ", "));
			return;
		}

		// Any status other than exactly "success" is replaced by ERRORCODE, which can be null.
		String status = "success".equals(params.get(PaymentParam.STATUS)) ? "success" : params.get(PaymentParam.ERRORCODE);

		try {
			paymentService.processPaymentNotification(params.get(PaymentParam.REFNO), status, params.get(PaymentParam.UPPTRANSACTIONID), params.get(PaymentParam.PMETHOD), ServletUtils.toString(request, ", "));
		} catch (InvalidSessionException e) {
			log.warn("Datatrans payment was successful, but server got InvalidSessionException while trying to change lan device product. Please correct it manualy ASAP (user paid for it). Transaction details: " + params.toString());
		}
	}

	private String getPaymentParamValue(HttpServletRequest request, PaymentParam paymentParam) {
		// Scans the whole parameter map so the match can ignore case. The first matching key in
		// the map's iteration order wins, and only its first value is used.
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			if (entry.getKey().equalsIgnoreCase(paymentParam.name())) {
				String[] paramValue = entry.getValue();
				return paramValue == null || paramValue.length == 0 ? null : paramValue[0];
			}
		}
		return null;
	}

	private boolean verifyRequest(Map<PaymentParam, String> params) {
		try {

			String status = params.get(PaymentParam.STATUS);
			// An error notification that carries no SIGN2 is accepted without the HMAC check.
			if (params.get(PaymentParam.SIGN2) == null && "error".equals(status))
				return true;

			String rawMessage = buildRawMessage(params.get(PaymentParam.AMOUNT), params.get(PaymentParam.CURRENCY),
					params.get(PaymentParam.UPPTRANSACTIONID));
			log.debug("rawMessage: " + rawMessage);
			String sign2 = parameterService.getParameterValue(ParameterService.ParameterCode.DATATRANS_SIGN2);

			// The stored key is hex text with two digits per byte.
			byte[] keyBytes = hexStringToByteArray(sign2);
			Key key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "HmacMD5");

			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(key);
			// The digest is rendered as lowercase hex over the raw message's default-charset
			// bytes.
			String encodedMessage = byteArray2Hex(mac.doFinal(rawMessage.getBytes()));
			log.debug("message:  " + encodedMessage);
			log.debug("expected: " + params.get(PaymentParam.SIGN2));
			String expectedSign2 = params.get(PaymentParam.SIGN2);
			if (expectedSign2 == null)
				return false;
			// MessageDigest.isEqual compares the whole arrays, and the match is case-sensitive, so
			// SIGN2 must arrive as lowercase hex to match.
			return MessageDigest.isEqual(encodedMessage.getBytes(), expectedSign2.getBytes());

		} catch (NoSuchAlgorithmException e) {
			log.warn("Error veryfing payment request: " + e.getMessage());
			if (log.isDebugEnabled())
				e.printStackTrace();
		} catch (InvalidKeyException e) {
			log.warn("Error veryfing payment request: " + e.getMessage());
			if (log.isDebugEnabled())
				e.printStackTrace();
		}
		return false;
	}

	private String buildRawMessage(String amount, String currency, String transactionId) {
		String datatransId = parameterService.getParameterValue(ParameterService.ParameterCode.DATATRANS_MERCHANT_ID);
		// Concatenated with no separators, and a null part appears as "null": merchant "M1",
		// amount "1000", currency "CHF" and transaction "77" give "M11000CHF77".
		return datatransId + amount + currency + transactionId;
	}

	private static String byteArray2Hex(byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			// Formatter treats a negative byte as unsigned, so -1 becomes "ff" and every byte
			// gives exactly two characters.
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	private static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Character.digit gives each nibble, and the high one is shifted 4 bits: "a5" gives
			// 10<<4 + 5 = 165, stored as byte -91.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	private Map<PaymentParam, String> extractParams(HttpServletRequest request) {
		Map<PaymentParam, String> params = new HashMap<PaymentParam, String>();
		// Every PaymentParam gets an entry, null when the parameter is absent, so later lookups
		// always find the key.
		for (PaymentParam paymentParam : PaymentParam.values()) {
			params.put(paymentParam, getPaymentParamValue(request, paymentParam));
		}
		return params;
	}
}
