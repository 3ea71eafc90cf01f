/*
 * Simulates the payment side of a Postfinance checkout for testing. A request carrying `cmd` only
 * stores the command for later payment requests. For `STATUS` it also prints the last verification
 * result. Any other request is checked twice: first by a SHA-1 signature built with the SHA-IN
 * passphrase, then against the stored transaction, the premium product and the user currency. The
 * stored command then runs: it posts a signed, form-encoded result to `serverAddress + "/payment"`
 * and redirects the browser to the matching URL. `command` and `status` are instance fields shared
 * by every request this handler serves, so the expected order is: set `cmd`, send the payment
 * request, then query `STATUS`.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.dao.TransactionDAO;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.TransactionEntity;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Component
public class PostfinanceServerMock implements HttpRequestHandler {

	private static Logger log = Logger.getLogger(PostfinanceServerMock.class);

	private TransactionDAO transactionDAO;
	private ProductManagementService productManagementService;


	/**
	 * Result of the most recent payment-request check, printed by `STATUS`; it stays null until a
	 * payment request arrives, and `PrintWriter.print` then writes "null".
	 */
	private String status = null;

	/**
	 * Last command set through `cmd`; payment requests received before any `cmd` are therefore
	 * declined.
	 */
	private Command command = Command.DECLINE_PAYMENT;

	/**
	 * Base URL that `processPayment` posts the simulated result to, appending "/payment".
	 */
	private String serverAddress;
	
	@Autowired
	@Required
	public void setTransactionDAO(TransactionDAO transactionDAO) {
		this.transactionDAO = transactionDAO;
	}

	@Autowired
	@Required
	public void setProductManagementService(ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}

	@Value("${lanDevice.serverUrl}")
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	private ParameterService parameterService;
	
	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String cmd = request.getParameter("cmd");
		if (cmd != null) {
			// `Command.valueOf` throws `IllegalArgumentException` for a name outside the enum;
			// apart from `STATUS`, a `cmd` request only changes state and sends no body.
			command = Command.valueOf(cmd);
			if (command == Command.STATUS)
				processCommand(request, response);
			return;
		}

		// verify if not tampered
		if (!isRequestAuthentic(request)) {
			// A failed check records the status and returns without notifying the server or
			// redirecting.
			status = "REQUEST_TAMPERED";
			return;
		}

		// verify if correct request
		try {
			if (!verifyRequest(request)) {
				status = "REQUEST_INCORRECT";
				return;
			}
		} catch (InvalidSessionException e) {
			log.warn("verifyRequest threw InvalidSessionException");
			e.printStackTrace();
			status = "REQUEST_INCORRECT";
			return;
		}

		// Status is set before `processCommand`, so a later `STATUS` call reports it even if
		// processing fails.
		status = "REQUEST_OK";
		
		// process the current command
		processCommand(request, response);
	}

	private void sortParamsAsc(String[] paymentParams) {
		// Sorts the caller's array in place, ignoring case, e.g. "PSPID", "amount", "accepturl"
		// becomes accepturl, amount, PSPID.
		Arrays.sort(paymentParams, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.toLowerCase().compareTo(o2.toLowerCase());
			}
		});
	}

	/*
	 * It confirm that request comes from PostFinance server - based on SHA 1
	 * algorithm.
	 */
	private boolean isRequestAuthentic(HttpServletRequest request) {
		// After sorting, the signed order is accepturl, amount, cancelurl, currency, declineurl,
		// exceptionurl, language, orderId, PSPID.
		String[] shaInCaclulationParams = { "PSPID", "orderId", "amount", "currency", "language", "accepturl",
				"declineurl", "exceptionurl", "cancelurl" };

		sortParamsAsc(shaInCaclulationParams);

		StringBuilder rawMessage = new StringBuilder();
		for (String paymentParam : shaInCaclulationParams) {
			// Each parameter adds NAME=value followed by the SHA-IN passphrase. A single missing
			// parameter rejects the request before any hashing.
			rawMessage.append(paymentParam.toUpperCase()).append("=");
			String paymentParamValue = request.getParameter(paymentParam);
			if (paymentParamValue == null) {
				log.warn("Required payment parameter missing: '" + paymentParam + "'.");
				return false;
			}
			rawMessage.append(paymentParamValue).append(
					parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_SHA_IN_PASSPHRASE));
		}

		String encodedMessage = null;
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			// `getBytes()` uses the platform default charset.
			encodedMessage = byteArray2Hex(sha1.digest(rawMessage.toString().getBytes()));
		} catch (NoSuchAlgorithmException e) {
			log.warn("Error when veryfing payment request: " + e.getMessage());
			if (log.isDebugEnabled())
				e.printStackTrace();
		}
		log.debug("actual message: " + encodedMessage);

		String expectedMessage = request.getParameter("SHASign");
		log.debug("expected message: " + expectedMessage);

		// Case-sensitive comparison with the lowercase hex from `byteArray2Hex`, so an uppercase
		// `SHASign` fails; a null digest also yields false.
		return expectedMessage != null && expectedMessage.equals(encodedMessage);
	}

	/**
	 * Writes each byte as two lowercase hex digits (a byte of -1 becomes "ff"), so a 20-byte SHA-1
	 * digest gives 40 characters.
	 */
	private static String byteArray2Hex(final byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	/*
	 * It verify whether the request is correct (if values of parameters are as
	 * expected by server).
	 */
	private boolean verifyRequest(HttpServletRequest request) throws InvalidSessionException {
		String pspId = parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_PSP_ID);
		if (!pspId.equals(request.getParameter("PSPID"))) {
			log.warn("Unexpected PSPID.");
			return false;
		}

		TransactionEntity transaction = getTransaction(request);
		if (transaction == null) {
			log.warn("Unexpected orderId.");
			return false;
		}

		// Converts the transaction amount to hundredths with the fraction dropped: 15.50 × 100
		// gives "1550.00", which is cut to "1550".
		String expectedAmount = String.valueOf(transaction.getAmount().multiply(BigDecimal.valueOf(100)));
		if (expectedAmount.contains(".")) {
			expectedAmount = expectedAmount.substring(0, expectedAmount.indexOf("."));
		}
		String amountFromRequest = request.getParameter("amount");
		if (!amountFromRequest.equals(expectedAmount)) {
			log.warn("Unexpected amount value. Expected: " + expectedAmount + ", got: " + amountFromRequest);
			return false;
		}

		// amount can be gained in two different ways, check if the are correct
		// and identical
		ProductEntity premiumProduct = productManagementService.getProduct(transaction.getLanDevice().getUser().getId(), DeviceProduct.DeviceProductType.PREMIUM);
		if (premiumProduct == null) {
			log.warn("Not found premium product for current logged user with userId="
					+ transaction.getLanDevice().getUser().getId() + ".");
			return false;
		}
		String amount = productManagementService.getFeatureValue(premiumProduct.getProductId(), DeviceFeatureCode.AMOUNT);
		// The product amount only has its dot removed, so "15.50" becomes "1550". The request
		// amount must equal both this value and the transaction-derived one.
		String amountFromProduct = amount.replace(".", "");
		if (!amountFromRequest.equals(amountFromProduct)) {
			log.warn("Unexpected amount value. Expected: " + amountFromProduct + ", got: " + amountFromRequest);
			return false;
		}

		// check primary and secondary currencies are correct and identical
		if (!request.getParameter("currency").equals(transaction.getCurrency())) {
			log.warn("Unexpected currency.");
			return false;
		}
		String currency = productManagementService.getUserFeatureValue(transaction.getUser().getId(), UserFeatureCode.CURRENCY);
		if (!request.getParameter("currency").equals(currency)) {
			log.warn("Unexpected currency.");
			return false;
		}

		// Only the part from "#MainPage" onward is compared, so any host or scheme before it is
		// accepted.
		String expectedAcceptUrl = "#MainPage;ShowExtendValid=true;PaymentResult=ACCEPT;Id="
				+ transaction.getLanDevice().getLanDeviceId();
		String acceptUrlFromRequest = getUrlTail(request, "accepturl");
		if (!acceptUrlFromRequest.equals(expectedAcceptUrl)) {
			log.warn("Unexpected accepturl. Expected: " + expectedAcceptUrl + ", got: " + acceptUrlFromRequest);
			return false;
		}

		if (!getUrlTail(request, "declineurl").equals(
				"#MainPage;ShowExtendValid=true;PaymentResult=DECLINE;Id="
						+ transaction.getLanDevice().getLanDeviceId())) {
			log.warn("Unexpected declineurl.");
			return false;
		}

		if (!getUrlTail(request, "exceptionurl").equals(
				"#MainPage;ShowExtendValid=true;PaymentResult=EXCEPTION;Id="
						+ transaction.getLanDevice().getLanDeviceId())) {
			log.warn("Unexpected declineurl.");
			return false;
		}

		// The cancel URL tail must be exactly "#MainPage", with no device id.
		if (!getUrlTail(request, "cancelurl").equals("#MainPage")) {
			log.warn("Unexpected cancelurl.");
			return false;
		}

		return true;
	}

	private TransactionEntity getTransaction(HttpServletRequest request) {
		String orderId = request.getParameter("orderId");
		if (orderId == null || orderId.isEmpty())
			return null;

		// The order id must be exactly 20 digits: 14 for the `yyyyMMddHHmmss` timestamp and 6 for
		// the transaction id. Lookup needs both parts to match.
		if (!orderId.matches("[0-9]{20}")) {
			log.warn("Unexpected form of orderId: " + orderId + ".");
			return null;
		}

		return transactionDAO.findTransactionByIdAndTimestamp(getTransacionId(orderId), getTransactionTimestamp(orderId));
	}

	private Integer getTransacionId(String orderId) {
		// The last six digits, e.g. "...000042", give id 42.
		return Integer.parseInt(orderId.substring(14));
	}

	private Date getTransactionTimestamp(String orderId) {
		return Utils.parseDate(orderId.substring(0, 14), "yyyyMMddHHmmss");
	}

	/* It extract only tail of url, i.e. #MainPage;ShowExtendValid=true etc. */
	private String getUrlTail(HttpServletRequest request, String paramName) {
		// Returns null when the parameter is absent, the whole value when it has no "#MainPage",
		// and otherwise the text from the first "#MainPage".
		String paramValue = request.getParameter(paramName);
		if (paramValue == null)
			return null;
		if (paramValue.contains("#MainPage"))
			paramValue = paramValue.substring(paramValue.indexOf("#MainPage"));
		return paramValue;
	}

	private static enum Command {
		STATUS, ACCEPT_PAYMENT, DECLINE_PAYMENT, EXCEPTION_PAYMENT, CANCEL_PAYMENT
	}

	private void processCommand(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		// `STATUS` only echoes the stored status. Every other command first posts the result to
		// the server and then redirects to its URL, with every "https" in it replaced by "http".
		switch (command) {
		case STATUS:
			response.getWriter().print(status);
			break;
		case ACCEPT_PAYMENT:
			processPayment(request, command);
			response.sendRedirect(response.encodeRedirectURL(request.getParameter("accepturl").replace("https", "http")));
			break;
		case DECLINE_PAYMENT:
			processPayment(request, command);
			response
					.sendRedirect(response.encodeRedirectURL(request.getParameter("declineurl").replace("https", "http")));
			break;
		case EXCEPTION_PAYMENT:
			processPayment(request, command);
			response.sendRedirect(response.encodeRedirectURL(request.getParameter("exceptionurl").replace("https",
					"http")));
			break;
		case CANCEL_PAYMENT:
			processPayment(request, command);
			response.sendRedirect(response.encodeRedirectURL(request.getParameter("cancelurl").replace("https", "http")));
			break;
		default:
			break;
		}
	}

	private String constructResponse(HttpServletRequest request, Command command) {

		// Names covered by the SHA-OUT signature; `calcuateShaSign` sorts this array in place.
		String[] shaOutCaclulationParams = { "amount", "PM", "orderID", "ACCEPTANCE", "PAYID", "TRXDATE", "CVCCheck",
				"BRAND", "STATUS", "NCERROR", "currency" };
		Map<String, String> params = new HashMap<String, String>();

		params.put("amount", request.getParameter("amount"));
		// Apart from `amount`, `orderID` and `currency`, which are copied from the request, and
		// `STATUS`, which depends on the command, every value is fixed.
		params.put("PM", "PostFinance e-finance");
		params.put("orderID", request.getParameter("orderId"));
		params.put("ACCEPTANCE", "TEST");
		params.put("PAYID", "11831050");
		params.put("TRXDATE", "09/28/11");
		params.put("CVCCheck", "");
		params.put("BRAND", "PostFinance e-finance");
		params.put("STATUS", getStatus(command));
		params.put("NCERROR", "0");
		params.put("currency", request.getParameter("currency"));

		String shaSign = calcuateShaSign(shaOutCaclulationParams, params);

		// The signature is sent uppercase, while `byteArray2Hex` produced lowercase.
		params.put("SHASign", shaSign.toUpperCase());

		StringBuilder content = new StringBuilder();
		// Body order follows `HashMap` iteration, not insertion order; values are appended as they
		// are.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			content.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
		}
		// remove last ampersand
		content.delete(content.length() - 1, content.length());
		return content.toString();
	}

	/* Post-Finance codes for status of payment result */
	private String getStatus(Command command) {
		// `STATUS` has no result code and maps to null.
		switch (command) {
		case ACCEPT_PAYMENT:
			return "9";
		case DECLINE_PAYMENT:
			return "2";
		case EXCEPTION_PAYMENT:
			return "0";
		case CANCEL_PAYMENT:
			return "1";
		default:
			return null;
		}
	}

	private String calcuateShaSign(String[] calculationParams, Map<String, String> params) {
		// Hashes NAME=value plus the SHA-OUT passphrase for each sorted name. A value that is
		// blank after trimming, such as `CVCCheck`, is left out completely. A null value aborts
		// with null.
		sortParamsAsc(calculationParams);

		StringBuilder rawMessage = new StringBuilder();
		for (String paramName : calculationParams) {
			String paramValue = params.get(paramName);
			if (paramValue == null) {
				log.warn("Required payment parameter missing: '" + paramName + "'.");
				return null;
			}
			if (!paramValue.trim().isEmpty()) {
				rawMessage.append(paramName.toUpperCase());
				rawMessage.append("=");
				rawMessage.append(paramValue).append(
						parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_SHA_OUT_PASSPHRASE));
			}
		}

		String encodedMessage = null;
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			encodedMessage = byteArray2Hex(sha1.digest(rawMessage.toString().getBytes()));
		} catch (NoSuchAlgorithmException e) {
			log.warn("Error when veryfing payment request: " + e.getMessage());
			if (log.isDebugEnabled())
				e.printStackTrace();
		}
		log.debug("actual message: " + encodedMessage);

		return encodedMessage;
	}

	private void processPayment(HttpServletRequest request, Command command) throws ClientProtocolException, IOException {
		// A new client per call; shutting down its connection manager in `finally` releases
		// connections even when `execute` throws. The server's response is not read.
		HttpClient client = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(serverAddress + "/payment");
		HttpEntity entity = new StringEntity(constructResponse(request, command), "application/x-www-form-urlencoded",
				"UTF-8");
		httpPost.setEntity(entity);
		try {
			client.execute(httpPost);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
