/*
 * Spring service that runs the premium-product payment flow for LAN devices. initTransaction
 * stores a pending transaction and returns the order id, amount, currency and gateway settings a
 * client needs to start a payment. The gateway later calls processPaymentNotification with that
 * order id, which finds the stored row, records the result and, on "success", upgrades the device
 * to PREMIUM and sends confirmation emails. extendValidity records an already completed payment
 * from an integration caller without the order-id round trip. The remaining public methods list
 * transactions, resend receipts and show a product price; the private helpers encode and decode
 * order ids and build email placeholders.
 */
package pl.solrivo.restserver.service.impl;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.PaymentGateway;
import pl.solrivo.hm.WebViewer.shared.model.ResendPaymentReceiptStatus;
import pl.solrivo.hm.WebViewer.shared.model.Transaction;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.TransactionDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.TransactionEntity;
import pl.solrivo.restserver.rest.response.ExtendValidityResponse;
import pl.solrivo.restserver.rest.response.InitTransactionResponse;
import pl.solrivo.restserver.rest.validator.CurrencyValidator;
import pl.solrivo.restserver.rest.validator.NotEmptyValidator;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.PaymentService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class PaymentServiceImpl implements PaymentService {

	private static Logger log = Logger.getLogger(PaymentServiceImpl.class);
	
	private EmailNotificationService emailNotificationService;
	private ParameterService parameterService;
	private AuthenticationUtils authUtils;
	private TransactionDAO transactionDAO;
	private LanDeviceService lanDeviceService;
	private LanDeviceDAO lanDeviceDAO;
	private SystemSupport systemSupport;
	private CurrencyValidator currencyValidator;
	private NotEmptyValidator notEmptyValidator;
	private ProductManagementService productManagementService;
	
	@Autowired
	@Required
	public void setEmailNotificationService(EmailNotificationService emailNotificationService) {
		this.emailNotificationService = emailNotificationService;
	}
	
	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}
	
	@Autowired
	@Required
	public void setTransactionDAO(TransactionDAO transactionDAO) {
		this.transactionDAO = transactionDAO;
	}
	
	@Autowired
	@Required
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}
	
	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}
	
	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}
	
	@Autowired
	@Required
	public void setCurrencyValidator(CurrencyValidator currencyValidator) {
		this.currencyValidator = currencyValidator;
	}
	
	@Autowired
	@Required
	public void setNotEmptyValidator(NotEmptyValidator notEmptyValidator) {
		this.notEmptyValidator = notEmptyValidator;
	}
	
	@Autowired
	@Required
	public void setProductManagementService(ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}
	
	@Override
	@Transactional
	public InitTransactionResponse initTransaction(Integer lanDeviceId) throws InvalidSessionException {
		log.trace("start initTransaction(lanDeviceId=" + lanDeviceId + ")");
		
		// Runs before anything is built or saved, so a call without a session stores no
		// transaction.
		authUtils.ensureLoggedIn();
		
		TransactionEntity newTransaction = new TransactionEntity();
		// This timestamp becomes the first 14 digits of the order id, so it must be set before the
		// entity is saved and never changed afterwards.
		newTransaction.setTimestamp(new Date());
		
		// Each failed lookup below returns ERROR before createTransaction runs, so a partly filled
		// entity is never persisted.
		String currency = productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY);
		if (currency == null) {
			log.error("initTransaction::currency is NULL");
			return new InitTransactionResponse(InitTransactionResponse.InitTransactionStatus.ERROR);
		}
		newTransaction.setCurrency(currency);
		
		// The price always comes from the current user's PREMIUM product, whatever product the
		// device has now.
		ProductEntity premiumProduct = productManagementService.getProduct(authUtils.getCurrentUserId(), DeviceProduct.DeviceProductType.PREMIUM);
		if (premiumProduct == null) {
			log.warn("Not found premium product for current logged user with userId=" + authUtils.getCurrentUserId() + ".");
			return new InitTransactionResponse(InitTransactionResponse.InitTransactionStatus.ERROR);
		}
		
		BigDecimal amount = getAmount(premiumProduct);
		if (amount == null) {
			log.error("Amount value is null");
			return new InitTransactionResponse(InitTransactionResponse.InitTransactionStatus.ERROR);
		}
		newTransaction.setAmount(amount);
		
		newTransaction.setUser(authUtils.getCurrentUser());
		
		LanDeviceEntity lanDevice = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (lanDevice == null) {
			log.error("initTransaction::lanDevice is NULL");
			return new InitTransactionResponse(InitTransactionResponse.InitTransactionStatus.ERROR);
		}
		newTransaction.setLanDevice(lanDevice);
		
		String paymentGateway = parameterService.getParameterValue(ParameterService.ParameterCode.PAYMENT_GATEWAY);
		if (paymentGateway == null) {
			log.warn("Not found payment gateway.");
			return new InitTransactionResponse(InitTransactionResponse.InitTransactionStatus.ERROR);
		}
		// The gateway name is stored upper-cased so that getPaymentType's comparison with
		// "DATATRANS" and the enum lookup below both match a parameter written in any case.
		newTransaction.setGateway(paymentGateway.toUpperCase());
		
		TransactionEntity savedTransaction = transactionDAO.createTransaction(newTransaction);
		// The generated id is required here because buildOrderId appends it to the order id; a
		// null id would otherwise produce an order id that ends in the text "null".
		if (savedTransaction == null || savedTransaction.getTransactionId() == null) {
			log.error("initTransaction::savedTransaction " + (savedTransaction == null ? "is NULL" : "has NULL id"));
			return new InitTransactionResponse(InitTransactionResponse.InitTransactionStatus.ERROR);
		}

		// valueOf throws IllegalArgumentException if the parameter names no PaymentGateway
		// constant; this happens after createTransaction, inside the @Transactional boundary.
		PaymentGateway gateway = PaymentGateway.valueOf(paymentGateway.toUpperCase());
		
		// The list is positional: account id, URL, then the secret or signing value, in that order
		// for both gateways. A gateway not handled by the switch leaves the list empty.
		List<String> gatewayData = new ArrayList<String>();
		switch (gateway) {
			case POSTFINANCE: {
				gatewayData.add(parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_PSP_ID));
				gatewayData.add(parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_URL));
				gatewayData.add(parameterService.getParameterValue(ParameterService.ParameterCode.POSTFINANCE_SHA_IN_PASSPHRASE));
				break;
			}
			case DATATRANS: {
				gatewayData.add(parameterService.getParameterValue(ParameterService.ParameterCode.DATATRANS_MERCHANT_ID));
				gatewayData.add(parameterService.getParameterValue(ParameterService.ParameterCode.DATATRANS_URL));
				gatewayData.add(parameterService.getParameterValue(ParameterService.ParameterCode.DATATRANS_SIGN));
				break;
			}
		}
		InitTransactionResponse response = new InitTransactionResponse(InitTransactionResponse.InitTransactionStatus.SUCCESS, buildOrderId(savedTransaction), savedTransaction.getAmount(), savedTransaction.getCurrency(), gatewayData, gateway);
		
		return response;
	}
	
	/**
	 * Reads the product's AMOUNT feature as text and parses it exactly with BigDecimal. For
	 * example, "9.90" becomes 9.90 with scale 2, while null, "" or "abc" give null, which
	 * initTransaction turns into an ERROR response.
	 */
	private BigDecimal getAmount(ProductEntity product) {
		String amountText = productManagementService.getFeatureValue(product.getProductId(), DeviceFeatureCode.AMOUNT);
		if (amountText == null || amountText.length() == 0) {
			log.warn("Invalid amount value for product with productId=" + product.getProductId() + ": " + amountText + ".");
			return null;
		}

		try 
		{
			return new BigDecimal(amountText);
		}
		catch (NumberFormatException ex) {
			log.warn("Amount value for product wwith productId=" + product.getProductId() + " is not a number: " + amountText + ".");
			return null;
		}
	}

	/**
	 * The order id is the 14-digit creation time followed by the id padded to six digits; for id
	 * 42 it ends in "000042". processPaymentNotification splits it again at index 14, so the two
	 * formats must stay in step.
	 */
	private String buildOrderId(TransactionEntity transaction) {
		return Utils.formatDate(transaction.getTimestamp(), "yyyyMMddHHmmss") + formatNumber(transaction.getTransactionId(), "000000");
	}

	/**
	 * DecimalFormat pads with zeros to at least the pattern's length and does not truncate: with
	 * "000000", 42 becomes "000042" and 1234567 stays "1234567". A null number or pattern is
	 * logged and gives null.
	 */
	private String formatNumber(Integer number, String pattern) {
		if (number == null) {
			log.warn("Number converted to text can not be null");
			return null;
		}
		if (pattern == null) {
			log.warn("Pattern can not be null to convert number to text.");
			return null;
		}
		NumberFormat numberFormatter = new DecimalFormat(pattern);
        return numberFormatter.format(number);
  }

	@Override
	public String getAmountWithCurrency(DeviceProduct.DeviceProductType deviceProductType) throws InvalidSessionException {
		log.trace("start getAmountWithCurrency(deviceProductType=" + deviceProductType + ")");
		
		authUtils.ensureLoggedIn();
		
		String currency = productManagementService.getUserFeatureValue(UserFeatureCode.CURRENCY);
		if (currency == null) {
			log.error("initTransaction::currency is NULL");
			return null;
		}
		ProductEntity product = productManagementService.getProduct(authUtils.getCurrentUserId(), deviceProductType);
		if (product == null) {
			log.warn("Not found product for current logged user and for device product type '" + deviceProductType + "'.");
			return null;
		}
		String amount = productManagementService.getFeatureValue(product.getProductId(), DeviceFeatureCode.AMOUNT);
		if (amount == null || amount.length() == 0) {
			log.error("initTransaction::amount is NULL or empty");
			return null;
		}
		try
		{
			// The parse only checks that the text is numeric; the result is discarded and the
			// original text is returned, so "9.90" keeps its trailing zero.
			Float.parseFloat(amount);
		}
		catch (NumberFormatException ex) {
			log.error("initTransaction::amount is not a number");
			return null;
		}
		
		return currency + " " + amount;
	}
	
	@Override
	public List<Transaction> getTransactions(Date dateFrom, Date dateTo, String status) throws InvalidSessionException {
		log.trace("start getTransactions(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", status=" + status + ")");
		
		authUtils.ensureLoggedIn();
		
		List<TransactionEntity> transactions = transactionDAO.findTransactions(authUtils.getCurrentUserId(), dateFrom, dateTo, status);
		return toDTOs(transactions);
	}

	@Override
	public List<Transaction> getTransactionsAsAdmin(Date dateFrom, Date dateTo, String username, String status) throws InvalidSessionException {
		log.trace("start getTransactionsAsAdmin(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", username=" + username + ", status=" + status + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		List<TransactionEntity> transactions = transactionDAO.findTransactions(dateFrom, dateTo, username, status);
		return toDTOs(transactions);
	}

	/**
	 * Copies the persisted fields into the shared Transaction model. Both the user and the LAN
	 * device must be non-null, because their toDTO calls are made unconditionally.
	 */
	private Transaction toDTO(TransactionEntity transaction) {
		Transaction dto = new Transaction();
		dto.setTransactionId(transaction.getTransactionId());
		dto.setTimestamp(transaction.getTimestamp());
		dto.setCurrency(transaction.getCurrency());
		dto.setAmount(transaction.getAmount());
		dto.setStatus(transaction.getStatus());
		dto.setReferenceNr(transaction.getReferenceNr());
		dto.setValidTo(transaction.getValidTo());
		dto.setRawResponse(transaction.getRawResponse());
		
		dto.setUser(transaction.getUser().toDTO());
		dto.setLanDevice(transaction.getLanDevice().toDTO(null, null, false, false, true, null, null));
		
		return dto;
	}
	
	/**
	 * A null list from the DAO comes back as null; an empty list comes back as a new empty list.
	 */
	private List<Transaction> toDTOs(List<TransactionEntity> transactions) {
		if (transactions == null) {
			return null;
		}
		List<Transaction> dtos = new ArrayList<Transaction>();
		for (TransactionEntity transaction : transactions) {
			dtos.add(toDTO(transaction));
		}
		return dtos;
	}

	@Override
	@Transactional
	public void processPaymentNotification(String orderId, String status, String referenceNumber, String paymentMethod, String rawResponse) throws InvalidSessionException {
		log.trace("start processPaymentNotification(orderId=" + orderId 
				+ ", status=" + status
				+ ", referenceNumber=" + referenceNumber
				+ ", paymentMethod=" + paymentMethod 
				+ "rawResponse=...)");
		
		if (!verifyOrderId(orderId)) {
			log.warn("Unexpected form of orderId: " + orderId + ".");
			return;
		}
		
		// The id and the timestamp must both match, so a guessed numeric id alone does not locate
		// a transaction.
		TransactionEntity transaction = transactionDAO.findTransactionByIdAndTimestamp(getTransacionId(orderId), getTransactionTimestamp(orderId));
		if (transaction == null) {
			log.debug("Transaction not found with orderId=" + orderId + ".");
			return;
		}
		
		// A row already marked "success" is never overwritten, so a repeated success notification
		// cannot extend validity twice. Any other earlier status, such as a failure, is replaced
		// by the new notification.
		if (transaction.getStatus() != null) {
			log.warn("Transaction status has been already set and its status was: " + transaction.getStatus());
			if (transaction.getStatus().equals("success")) {
				log.warn("Trying to override success status.");
				return;
			}
		}
		
		transaction.setStatus(status);
		transaction.setReferenceNr(referenceNumber);
		transaction.setRawResponse(rawResponse);
		transaction.setPaymentType(paymentMethod);
		
		// Only the exact lower-case text "success" triggers the upgrade; every other status is
		// stored without changing the device.
		if ("success".equals(status)) {
			UpdateDeviceProductResponse productUpdateResponse = lanDeviceService.updateDeviceProduct(transaction.getLanDevice(), DeviceProduct.DeviceProductType.PREMIUM);		
			log.debug("productUpdateResponse: " + productUpdateResponse);
			if (productUpdateResponse.getStatus() == UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS) {
				transaction.setValidTo(productUpdateResponse.getValidTo());
				// The product counts as changed when the device moves to PREMIUM from another
				// type. A renewal of an existing PREMIUM device keeps the same type, which selects
				// the "continue" email template.
				boolean productChanged = productUpdateResponse.getProductType() != productUpdateResponse.getPrevoiusProductType();
				if (!sendPaymentConfirmationEmail(transaction, productChanged, true)) { //Send notification to: payment operator + user
					log.warn("Failed to send payment confirmation email for transaction with transactionId=" + transaction.getTransactionId() + ".");
				}
			}
			else {
				log.warn("Validity for lan device with lanDeviceId=" + transaction.getLanDevice().getLanDeviceId() + " was not prolonged.");
			}
		}
		// The status, reference and raw response are written whether or not the device upgrade or
		// the email succeeded.
		if (transactionDAO.updateTransaction(transaction) == null) {
			log.warn("Transaction state was not updated in the database.");
		}
	}
	
	
	/**
	 * Accepts only exactly 20 digits: 14 timestamp digits plus 6 id digits. A transaction id above
	 * 999999 formats to 7 or more digits, and its order id fails this check.
	 */
	private boolean verifyOrderId(String orderId) {
		if (orderId == null) {
			return false;
		}
		if (!orderId.matches("[0-9]{20}")) {
			log.warn("Unexpected form of orderId: " + orderId + ".");
			return false;
		}
		return true;
	}

	/**
	 * Callers must run verifyOrderId first; for "...000042", everything from index 14 parses to
	 * 42.
	 */
	private Integer getTransacionId(String orderId) {
		return Integer.parseInt(orderId.substring(14));
	}

	/**
	 * The first 14 characters are parsed with the same pattern that buildOrderId used for
	 * formatting, so only whole seconds are recovered.
	 */
	private Date getTransactionTimestamp(String orderId) {
		return Utils.parseDate(orderId.substring(0, 14), "yyyyMMddHHmmss");
	}

	/**
	 * Fills the template placeholders from the transaction, the device and the user, then mails
	 * the operator and the user. The result reflects only the user email; a failed operator email
	 * is only logged.
	 */
	private boolean sendPaymentConfirmationEmail(TransactionEntity transaction, boolean changedProduct, boolean notifyOperator) {
		log.trace("start sendPaymentConfirmationEmail(transaction with transactionId=" + transaction.getTransactionId() + ", changedProduct=" + changedProduct + ", notifyOperator=" + notifyOperator + ")");
		Map<String, String> placeholders = new HashMap<String, String>();
		
		// getValidTo is set only after a successful product update in processPaymentNotification,
		// so a receipt for another transaction may pass a null date here.
		placeholders.put("%VALID_TO%", Utils.formatDate(transaction.getValidTo(), "yyyy-MM-dd"));
		placeholders.put("%REFERENCE_NR%", transaction.getReferenceNr());
		placeholders.put("%AMOUNT%", String.valueOf(transaction.getAmount()));
		placeholders.put("%CURRENCY%", transaction.getCurrency());
		placeholders.put("%CAMERA_NAME%", transaction.getLanDevice().getName());
		placeholders.put("%CAMERA_MAC%",  transaction.getLanDevice().getMac());
		placeholders.put("%DATE%", Utils.formatDate(transaction.getTimestamp(), "yyyy-MM-dd"));
		placeholders.put("%PAYMENT_METHOD%", getPaymentType(transaction));
		
		// User placeholders are added last, so any key that the email service also returns
		// replaces the transaction value above.
		placeholders.putAll(emailNotificationService.getUserPlaceholders(transaction.getUser().toDTO()));
		
		if (notifyOperator) {
			String paymentOperatorEmail = parameterService.getParameterValue(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL);
			// The operator notification always uses the fixed PAYMENT_OPERATOR_NOTIFICATION
			// template in "en", whatever the user's language.
			if (!emailNotificationService.sendEmail(paymentOperatorEmail, EmailNotificationService.EmailCode.PAYMENT_OPERATOR_NOTIFICATION, "en", placeholders, null)) {
				log.warn("Failed to send payment operator notification for transaction with transactionId=" + transaction.getTransactionId() + ".");
			}
		}

		String templateCode = null;
		// The device's product features can override the user template: one feature for a new
		// product and one for a continued one.
		if (changedProduct)
		{
			log.debug("Product has been changed. Sending email with product changed.");
			templateCode = transaction.getLanDevice().getProductFeatureValue(DeviceFeatureCode.PAYMENT_CONFIRMATION_NEW_EMAIL_TEMPLATE);
		}
		else
		{
			log.debug("Product has not been changed. Sending email with product continue.");
			templateCode = transaction.getLanDevice().getProductFeatureValue(DeviceFeatureCode.PAYMENT_CONFIRMATION_CONT_EMAIL_TEMPLATE);
		}

		// If the product defines no template for this case, the generic PAYMENT_CONFIRMATION code
		// is sent instead.
		if (templateCode == null)
		{
			log.debug("Not found any templates for payment. Sending default template");
			templateCode = EmailNotificationService.EmailCode.PAYMENT_CONFIRMATION.name();
		}

		return emailNotificationService.sendEmail(transaction.getUser(), templateCode, placeholders, null);
	}

	/**
	 * Maps the payment method codes from a DATATRANS notification to display names for the
	 * %PAYMENT_METHOD% placeholder. It is filled once per service instance in an anonymous
	 * subclass initializer, which is why it carries a serialVersionUID.
	 */
	private Map<String, String> datatrancePaymentTypes = new HashMap<String, String>() {
		private static final long serialVersionUID = 4695479592632097564L;
	{
		  put("VIS", "VISA");
		  put("ECA", "Mastercard");
		  put("AMX", "American Express");
		  put("DIN", "Diners Club / Discover");
		  put("POS", "Swiss Post Yellow Account");
		  put("PAP", "PayPal");
		  put("MYO", "Manor MyOne Card");
		  put("JEL", "Jelmoli Bonus Card");
		  put("JCB", "JCB");//Japanese CreditBureau
		  put("PSC", "Paysafecard");
		  put("PST", "CashTicket");
		  put("ELV", "Deutsches ELV");
		  put("MNB", "Moneybookers");
		  put("DNK", "Dankort");//Danish Domestic Card
		  put("DVI", "Deltavista");
		  put("EPS", "EPS Online-U\u0308berweisung");
		  put("MAU", "Maestro UK");
		  put("DIB", "Sofortu\u0308berweisung");
		  put("MFG", "Brand \u201aPowercard\u201b. E.g. Schild");
		  put("DEA", "iDeal");
	}};
	

	/**
	 * Returns "" rather than null, so the placeholder never prints "null". This happens for a
	 * missing transaction or payment type, a gateway other than DATATRANS, or a code absent from
	 * the map.
	 */
	private String getPaymentType(TransactionEntity transaction) {
		if (transaction == null) {
			return "";
		}
		if (transaction.getPaymentType() == null) {
			return "";
		}
		String paymentType = null;
		if ("DATATRANS".equals(transaction.getGateway())) {
			paymentType = datatrancePaymentTypes.get(transaction.getPaymentType());
		}
		return paymentType == null ? "" : paymentType;
	}

	@Override
	public ResendPaymentReceiptStatus resendPaymentReceipt(Integer transactionId, boolean notifyOperator) throws InvalidSessionException {
		log.trace("start resendPaymentReceipt(transactionId=" + transactionId + ", notifyOperator=" + notifyOperator + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		if (transactionId == null) {
			// Checked before the DAO lookup, so a null id never reaches findTransactionById.
			return ResendPaymentReceiptStatus.FAILD_INVALIDTRANSACTIONID;
		}
		
		TransactionEntity transaction = transactionDAO.findTransactionById(transactionId);
		if (transaction == null) {
			return ResendPaymentReceiptStatus.FAILED_TRANSACTIONNOTFOUND;
		}
		
		return sendPaymentConfirmationEmail(transaction, true, notifyOperator) ? ResendPaymentReceiptStatus.SUCCESS : ResendPaymentReceiptStatus.ERROR;
	}

	@Override
	@Transactional
	public ExtendValidityResponse extendValidity(Integer lanDeviceId, Transaction transaction) throws InvalidSessionException {
		log.trace("start extendValidity(lanDeviceId=" + lanDeviceId + ", transaction=" + transaction + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.INTEGRATION);
		
		if (lanDeviceId == null) {
			return new ExtendValidityResponse(ExtendValidityResponse.ExtendValidityStatus.FAILED_INVALIDDEVICEID);
		}
		
		// All input checks run before updateDeviceProduct, so an invalid request leaves the device
		// untouched.
		if (!verifyTransation(transaction)) {
			return new ExtendValidityResponse(ExtendValidityResponse.ExtendValidityStatus.FAILED_INVALID);
		}
		
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		// Soft-deleted devices count as not found, so their validity is never extended.
		if (device == null || device.isDeleted()) {
			return new ExtendValidityResponse(ExtendValidityResponse.ExtendValidityStatus.FAILED_NOTFOUNDDEVICE);
		}
		
		UpdateDeviceProductResponse updateDeviceProductResponse = lanDeviceService.updateDeviceProduct(device, DeviceProduct.DeviceProductType.PREMIUM);
		if (updateDeviceProductResponse.getStatus() != UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS) {
			log.warn("Failed to prolong device validity for device with lanDeviceId=" + lanDeviceId + ": " + updateDeviceProductResponse.getStatus());
			return new ExtendValidityResponse(ExtendValidityResponse.ExtendValidityStatus.ERROR);
		}
		
		// The row belongs to the device's owner, not the caller, and its timestamp comes from
		// systemSupport rather than new Date().
		TransactionEntity transactionEntity = new TransactionEntity();
		transactionEntity.setTimestamp(systemSupport.getCurrentDate());
		transactionEntity.setUser(device.getUser());
		transactionEntity.setCurrency(transaction.getCurrency());
		transactionEntity.setAmount(transaction.getAmount());
		transactionEntity.setReferenceNr(transaction.getReferenceNr());
		transactionEntity.setStatus("success");
		transactionEntity.setLanDevice(device);
		transactionEntity.setValidTo(updateDeviceProductResponse.getValidTo());
		transactionEntity.setGateway(transaction.getGateway());
		transactionEntity.setPaymentType(transaction.getPaymentType());
		if (transactionDAO.updateTransaction(transactionEntity) == null) {
			return new ExtendValidityResponse(ExtendValidityResponse.ExtendValidityStatus.ERROR);
		}
		
		return new ExtendValidityResponse(ExtendValidityResponse.ExtendValidityStatus.SUCCESS, updateDeviceProductResponse.getValidTo());
	}
	
	/**
	 * Requires a non-null transaction and amount, a currency accepted by currencyValidator, and
	 * non-empty gateway, reference number and payment type. The first failing check is logged at
	 * debug level and gives false.
	 */
	private boolean verifyTransation(Transaction transaction)
	{
		if (transaction == null)
		{
			log.debug("Invalid transation: null.");
			return false;
		}
		if (transaction.getAmount() == null)
		{
			log.debug("Invalid amount: null.");
			return false;
		}
		if (!currencyValidator.validate(transaction.getCurrency()))
		{
			log.debug("Invalid currency: " + transaction.getCurrency() + ".");
			return false;
		}
		if (!notEmptyValidator.validate(transaction.getGateway()))
		{
			log.debug("Invalid gateway: " + transaction.getGateway() + ".");
			return false;
		}
		if (!notEmptyValidator.validate(transaction.getReferenceNr()))
		{
			log.debug("Invalid reference number: " + transaction.getReferenceNr() + ".");
			return false;
		}
		if (!notEmptyValidator.validate(transaction.getPaymentType()))
		{
			log.debug("Invalid payment type: " + transaction.getPaymentType() + ".");
			return false;
		}
		return true;
	}
	
}
