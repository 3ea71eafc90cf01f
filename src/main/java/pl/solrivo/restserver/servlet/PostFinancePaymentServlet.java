/*
 * Receives payment notifications from the PostFinance platform. A request is checked first against
 * a configured list of trusted IP addresses. Every known parameter is then read
 * case-insensitively, and the SHASIGN value is checked against an uppercase SHA-1 hex built from
 * the sorted, non-empty signed parameters, each followed by the SHA-OUT passphrase. Only requests
 * that pass both checks reach PaymentService, with status "9" translated to "success". Rejected
 * requests end without a status or body being set.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

/**
 * Servlet used to receive payment notification from PostFinance payment
 * platform. Requests are accepted only from trusted IP addresses and only
 * when their SHA-1 signature (SHASIGN) matches the received parameters.
 * Status 9 is passed on as "success".
 * 
 */
@Component
public class PostFinancePaymentServlet implements HttpRequestHandler {

	/**
	 * Constant names are the expected request parameter names, matched ignoring case; declaration
	 * order does not matter because signing sorts them by name.
	 */
	private static enum PaymentParam {
		ORDERID, AMOUNT, CURRENCY, PM, ACCEPTANCE, STATUS, CARDNO, PAYID, NCERROR, BRAND, ED, TRXDATE, CN, SHASIGN, CVCCHECK
	};

	/**
	 * Those payment params which are involved in payment params validation
	 */
	private static final Set<PaymentParam> paymentParamsSupportSha = new HashSet<PaymentParam>() {

		private static final long serialVersionUID = 1L;

		{
			// Every parameter except SHASIGN is signed; SHASIGN is the value the computed hash is
			// compared against.
			add(PaymentParam.ORDERID);
			add(PaymentParam.AMOUNT);
			add(PaymentParam.CURRENCY);
			add(PaymentParam.PM);
			add(PaymentParam.ACCEPTANCE);
			add(PaymentParam.STATUS);
			add(PaymentParam.CARDNO);
			add(PaymentParam.PAYID);
			add(PaymentParam.NCERROR);
			add(PaymentParam.BRAND);
			add(PaymentParam.ED);
			add(PaymentParam.TRXDATE);
			add(PaymentParam.CN);
			add(PaymentParam.CVCCHECK);
		}
	};

	private static Logger log = Logger
			.getLogger(PostFinancePaymentServlet.class);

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
	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		log.debug("start handleRequest(request=" + request + ", response="
				+ response + ")");

		// The address check comes before any parameter parsing, so untrusted callers cannot
		// trigger signature work.
		if (!fromTrustedIPAddress(request)) {
			log.warn("Request from an untrusted IP address: "
					+ ServletUtils.toString(request, ", "));
			return; // no additional information
		}

		// The map holds a key for every PaymentParam, with null for parameters absent from the
		// request.
		final Map<PaymentParam, String> params = extractParams(request);
		if (!verifyRequest(params)) {
			log.warn("Tampred payment request: "
					+ ServletUtils.toString(request, ", "));
			return; // no additional information
		}
		// Any status other than "9" is passed on unchanged, including null when STATUS is missing.
		String status = ("9".equals(params.get(PaymentParam.STATUS))) ? "success" : params.get(PaymentParam.STATUS);
		try {
			paymentService.processPaymentNotification(
					params.get(PaymentParam.ORDERID),
					status,
					params.get(PaymentParam.PAYID),
					null,
					ServletUtils.toString(request, ", "));
		} catch (InvalidSessionException e) {
			// The exception is only logged with the full parameter map; the notification is
			// neither retried nor reported back to the caller.
			log.warn("PostFinance payment was successful, but server got InvalidSessionException" +
					" while trying to change lan device product. Please correct it manualy ASAP" +
					" (user paid for it). Transaction details: " + params.toString());
		}
	}

	/**
	 * Returns the first value of the first parameter whose name matches ignoring case, or null
	 * when none matches or it has no values.
	 */
	private String getPaymentParamValue(HttpServletRequest request,
			PaymentParam paymentParam) {
		for (Map.Entry<String, String[]> entry : request.getParameterMap()
				.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(paymentParam.name())) {
				String[] paramValue = entry.getValue();
				return (paramValue == null || paramValue.length == 0) ? null
						: paramValue[0];
			}
		}
		return null;
	}

	/**
	 * With ORDERID=123, AMOUNT=10, STATUS=9 and passphrase P, the signed text is
	 * "AMOUNT=10PORDERID=123PSTATUS=9P". Null or empty values are left out. A missing SHASIGN
	 * never matches, because equals(null) is false.
	 */
	private boolean verifyRequest(Map<PaymentParam, String> params) {
		try {
			// sort parameters by name alphabetically
			List<PaymentParam> paramNames = new ArrayList<PaymentParam>(
					params.keySet());
			// Sorting uses name() because the enum's declaration order is not alphabetical, and
			// the signature depends on alphabetical order.
			Collections.sort(paramNames, new Comparator<PaymentParam>() {
				@Override
				public int compare(PaymentParam param1, PaymentParam param2) {
					return param1.name().compareTo(param2.name());
				}
			});

			// join all parameter values into one string
			StringBuilder rawMessage = new StringBuilder();
			String shaOutPassphrase = parameterService.getParameterValue(
					ParameterService.ParameterCode.POSTFINANCE_SHA_OUT_PASSPHRASE);
			for (PaymentParam paramName : paramNames) {
				String paramValue = params.get(paramName);
				if (paramValue != null && paramValue.length() > 0
						&& paymentParamsSupportSha.contains(paramName)) {
					rawMessage.append(paramName.name()).append("=")
							.append(paramValue).append(shaOutPassphrase);
				}
			}

			// calculate sha1 hex for message
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			// The comparison with SHASIGN is case-sensitive, so the hex is uppercased; the bytes
			// use the platform default charset.
			String encodedMessage = byteArray2Hex(
					sha1.digest(rawMessage.toString().getBytes()))
					.toUpperCase();
			log.debug("message:  " + encodedMessage);
			log.debug("expected: " + params.get(PaymentParam.SHASIGN));
			return encodedMessage.equals(params.get(PaymentParam.SHASIGN));
		} catch (NoSuchAlgorithmException e) {
			// If SHA-1 is unavailable, every request is rejected as unverified.
			log.warn("Error veryfing payment request: " + e.getMessage());
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Each byte becomes two lowercase hex digits, with negative bytes in two's complement (-1
	 * gives "ff"), so a 20-byte SHA-1 digest yields 40 characters.
	 */
	private static String byteArray2Hex(byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	private Map<PaymentParam, String> extractParams(HttpServletRequest request) {
		Map<PaymentParam, String> params = new HashMap<PaymentParam, String>();
		for (PaymentParam paymentParam : PaymentParam.values()) {
			params.put(paymentParam, getPaymentParamValue(request, paymentParam));
		}
		return params;
	}

	private boolean fromTrustedIPAddress(HttpServletRequest request) {
		String trustedIPAddresses = parameterService.getParameterValue(
				ParameterService.ParameterCode.POSTFINANCE_TRUSTED_IP_ADDRESSES);
		final String remoteAddress = request.getRemoteAddr();
		// Any run of characters other than letters, digits, '.', ':' and '%' separates entries, so
		// "a, b;c" gives three addresses. Empty tokens are skipped, and matching ignores case for
		// IPv6 hex.
		for (String trustedIPAddress : trustedIPAddresses.split("[^0-9A-Za-z.:%]+")) {
			if (trustedIPAddress.length() > 0
					&& trustedIPAddress.equalsIgnoreCase(remoteAddress)) {
				return true;
			}
		}
		return false;
	}
}
