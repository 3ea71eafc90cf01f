/*
 * Reads product features for users, devices and products, records product assignments in history
 * tables, and reports or changes the product on a user account. Feature lookups go through
 * ProductFeatureDAO, keyed by the feature enum's name, and return the stored string value, or null
 * when no row exists. The logging methods resolve ids to entities and then write a timestamped
 * history row; updateAccount also writes one after reassigning a user's product. Device product
 * type and per-type product lookup both translate between a product code and the code values the
 * owning user holds in the PRODUCT_BASIC, PRODUCT_TRIAL and PRODUCT_PREMIUM features.
 */
package pl.solrivo.restserver.service.impl;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.LanDeviceProductlogDAO;
import pl.solrivo.restserver.db.dao.ProductDAO;
import pl.solrivo.restserver.db.dao.ProductFeatureDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.dao.UserproductlogDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceProductlogEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ProductfeatureEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.db.main.UserproductlogEntity;
import pl.solrivo.restserver.rest.response.GetAccountResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountStatus;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Service
public class ProductManagementServiceImpl implements ProductManagementService {
	private static Logger log = Logger.getLogger(ProductManagementServiceImpl.class);
	
	private AuthenticationUtils authUtils;
	private ProductDAO productDAO;
	private ProductFeatureDAO productFeatureDAO;
	private UserproductlogDAO userproductlogDAO;
	private UserDAO userDAO;
	private ParameterService parameterService;
	private SystemSupport systemSupport;
	private LanDeviceDAO lanDeviceDAO;
	private LanDeviceProductlogDAO lanDeviceProductlogDAO;
	
	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}
	
	@Autowired
	@Required
	public void setProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}
	
	@Autowired
	@Required
	public void setProductFeatureDAO(ProductFeatureDAO productFeatureDAO) {
		this.productFeatureDAO = productFeatureDAO;
	}
	
	@Autowired
	@Required
	public void setUserproductlogDAO(UserproductlogDAO userproductlogDAO) {
		this.userproductlogDAO = userproductlogDAO;
	}
	
	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}
	
	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}
	
	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}
	
	@Autowired
	@Required
	public void setLanDeviceProductlogDAO(LanDeviceProductlogDAO lanDeviceProductlogDAO) {
		this.lanDeviceProductlogDAO = lanDeviceProductlogDAO;
	}
	
	@Override
	@Transactional(readOnly = true)
	public ProductEntity getDefaultProduct() {
		log.trace("start getDefaultProduct()");
		
		// The default product's id comes from a system parameter, so changing that parameter
		// changes which product is returned.
		Integer defaultProductId = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID);
		return productDAO.findProductById(defaultProductId);
	}

	@Override
	@Transactional(readOnly = true)
	public String getFeatureValue(Integer productId, DeviceFeatureCode featureCode) {
		// Both overloads return null for a null product id or feature code without querying. The
		// row is matched by the enum constant's name(), so renaming a constant detaches it from
		// stored rows.
		if (productId == null) {
			return null;
		}
		
		if (featureCode == null) {
			return null;
		}
		
		ProductfeatureEntity productfeature = productFeatureDAO.findProductfeature(productId, featureCode.name());
		return (productfeature == null) ? null : productfeature.getFeatureValue();
	}

	@Override
	@Transactional(readOnly = true)
	public String getFeatureValue(Integer productId, UserFeatureCode featureCode) {
		if (productId == null) {
			return null;
		}
		
		if (featureCode == null) {
			return null;
		}
		
		ProductfeatureEntity productfeature = productFeatureDAO.findProductfeature(productId, featureCode.name());
		return (productfeature == null) ? null : productfeature.getFeatureValue();
	}
	
	@Override
	@Transactional(readOnly = true)
	public String getUserFeatureValue(UserFeatureCode featureCode) throws InvalidSessionException {
		log.trace("start getFeatureValue(featureCode=" + featureCode + ")");
		
		// The login check runs before the current user id is read; the value is then resolved by
		// the overload below.
		authUtils.ensureLoggedIn();
		return getUserFeatureValue(authUtils.getCurrentUserId(), featureCode);
	}
	
	@Override
	@Transactional(readOnly = true)
	public String getUserFeatureValue(Integer userId, UserFeatureCode featureCode) {
		log.trace("start getFeatureValue(userId=" + userId + ", featureCode=" + featureCode + ")");
		
		// There is no null check here: featureCode must be non-null because its name() is the
		// query key. A user without that feature row gets null.
		ProductfeatureEntity productfeature = productFeatureDAO.findUserProductfeature(userId, featureCode.name());
		return (productfeature == null) ? null : productfeature.getFeatureValue();
	}
	
	@Override
	@Transactional(readOnly = true)
	public String getDeviceFeatureValue(Integer lanDeviceId, DeviceFeatureCode featureCode) {
		log.trace("start getFeatureValue(userId=" + lanDeviceId + ", featureCode=" + featureCode + ")");
		
		// This has the same precondition as the user variant: featureCode must be non-null. A
		// device without that feature row gets null.
		ProductfeatureEntity productfeature = productFeatureDAO.findDeviceProductfeature(lanDeviceId, featureCode.name());
		return (productfeature == null) ? null : productfeature.getFeatureValue();
	}
	
	@Override
	@Transactional
	public void logUserproduct(Integer userId, Integer productId) {
		log.trace("start logUserproduct(userId=" + userId + ", productId=" + productId + ")");
		
		// Ids are resolved to entities first. If either lookup gives null, the entity overload
		// throws IllegalArgumentException and nothing is written.
		logUserproduct(userDAO.findUserById(userId), productDAO.findProductById(productId));
	}
	
	/**
	 * Appends one history row linking the user and the product, stamped with SystemSupport's
	 * current date. A null result from save only produces a warning, so callers get no error.
	 */
	@Transactional
	public void logUserproduct(UserEntity user, ProductEntity product) {
		log.trace("start logUserproduct(user=" + user + ", product=" + product + ")");
		
		if (user == null) {
			throw new IllegalArgumentException("User can not be null!");
		}
		
		if (product == null) {
			throw new IllegalArgumentException("Product can not be null!");
		}
		
		UserproductlogEntity userproductlog = new UserproductlogEntity();
		userproductlog.setProduct(product);
		userproductlog.setUser(user);
		userproductlog.setDateAdded(systemSupport.getCurrentDate());
		if (userproductlogDAO.save(userproductlog) == null) {
			log.warn("Userproduct log for user=" + user + " and product=" + product + " has not been saved!");
		}
	}
	
	@Override
	@Transactional
	public void logDeviceproduct(Integer lanDeviceId, Integer productId) {
		log.trace("start logLanDeviceproduct(lanDeviceId=" + lanDeviceId + ", productId=" + productId + ")");
		
		// Mirrors logUserproduct for devices: both ids are resolved, and a null entity makes the
		// overload below throw IllegalArgumentException.
		logDeviceproduct(lanDeviceDAO.findLanDeviceById(lanDeviceId), productDAO.findProductById(productId));
	}
	
	@Transactional
	public void logDeviceproduct(LanDeviceEntity device, ProductEntity product) {
		log.trace("start logLanDeviceproduct(device=" + device + ", product=" + product + ")");
		
		if (device == null) {
			throw new IllegalArgumentException("Device can not be null!");
		}
		
		if (product == null) {
			throw new IllegalArgumentException("Product can not be null!");
		}
		
		LanDeviceProductlogEntity productlog = new LanDeviceProductlogEntity();
		productlog.setLandevice(device);
		productlog.setProduct(product);
		productlog.setDateAdded(systemSupport.getCurrentDate());
		// This row is stored with persist rather than save. A null return is only logged, and the
		// message uses the ids rather than the entities.
		if (lanDeviceProductlogDAO.persist(productlog) == null) {
			log.warn("LanDeviceProductlog log for device with lanDeviceId=" + device.getLanDeviceId() 
					+ " and product with productId=" + product.getProductId() + " has not been saved!");
		}
	}
	
	@Override
	@Transactional(readOnly = true)
	public GetAccountResponse getAccount() throws InvalidSessionException {
		log.trace("start getAccount()");

		// Possible outcomes: an unknown user gives FAILED_USERNOTFOUND, and a user without a
		// product gives FAILED_NONEPRODUCTASSIGNED. Otherwise the result is SUCCESS with the
		// product converted to its DTO.
		authUtils.ensureLoggedIn();
		
		UserEntity user = userDAO.findUserById(authUtils.getCurrentUserId());
		if (user == null) {
			log.warn("No user found for userId=" + authUtils.getCurrentUserId() + ".");
			return new GetAccountResponse(GetAccountResponse.GetAccountStatus.FAILED_USERNOTFOUND);
		}
		
		if (user.getProduct() == null) {
			log.warn("User '" + user.getUsername() + "' do not have assignet any product.");
			return new GetAccountResponse(GetAccountResponse.GetAccountStatus.FAILED_NONEPRODUCTASSIGNED);
		}
		
		return new GetAccountResponse(GetAccountResponse.GetAccountStatus.SUCCESS, user.getProduct().toDTO());
	}

	@Override
	@Transactional
	public UpdateAccountStatus updateAccount(Integer userId, Integer productId) throws InvalidSessionException {
		log.trace("start updateAccount(userId=" + userId + ", productId=" + productId + ")");
		
		// Only an admin may reassign products. The target user is given by id, not taken from the
		// session.
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		UserEntity user = userDAO.findUserById(userId);
		if (user == null) {
			return UpdateAccountStatus.FAILED_USERNOTFOUND;
		}
		
		// The lookups are checked in order, so when both ids are unknown the user error is
		// reported.
		ProductEntity product = productDAO.findProductById(productId);
		if (product == null) {
			return UpdateAccountStatus.FAILED_PRODUCTNOTFOUND;
		}
		
		user.setProduct(product);
		// The history row is written only when updateUser returns non-null. As a call on this same
		// object, logUserproduct runs inside this method's transaction.
		final UserEntity updatedUser = userDAO.updateUser(user);
		
		if ( updatedUser != null ) {
			logUserproduct(user, product);
			return UpdateAccountStatus.SUCCESS;
		} else {
			return UpdateAccountStatus.ERROR;
		}
	}
	
	@Override
	@Transactional(readOnly = true)
	public DeviceProductType getDeviceProductType(Integer lanDeviceId) {
		// Shorthand that passes deleted=false to the two-argument lookup.
		return getDeviceProductType(lanDeviceId, false);
	}
	
	@Override
	@Transactional(readOnly = true)
	public DeviceProductType getDeviceProductType(Integer lanDeviceId, boolean deleted) {
		log.trace("start getDeviceProductType(lanDeviceId=" + lanDeviceId + ")");
		
		if (lanDeviceId == null) {
			return null;
		}
		
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId, deleted);
		if (device == null) {
			return null;
		}
		
		// The device's product code is compared with the code strings held in its owner's
		// PRODUCT_BASIC, PRODUCT_TRIAL and PRODUCT_PREMIUM features, in that order, and the first
		// match wins. For example, if PRODUCT_TRIAL holds "X" and the device's product code is
		// "X", the result is TRIAL unless PRODUCT_BASIC also holds "X". A missing feature makes
		// equals return false, so that type is skipped, and no match gives null. The device must
		// have a product and an owning user, since both are dereferenced.
		String productCode = device.getProduct().getCode();
		if (productCode.equals(getUserFeatureValue(device, UserFeatureCode.PRODUCT_BASIC))) {
			return DeviceProductType.BASIC;
		} else if (productCode.equals(getUserFeatureValue(device, UserFeatureCode.PRODUCT_TRIAL))) {
			return DeviceProductType.TRIAL;
		} else if (productCode.equals(getUserFeatureValue(device, UserFeatureCode.PRODUCT_PREMIUM))) {
			return DeviceProductType.PREMIUM;
		} else {
			return null;
		}
	}
	
	/**
	 * Reads the feature through the device's owning user, so classification depends on user-level
	 * features, not device-level ones.
	 */
	private String getUserFeatureValue(LanDeviceEntity device, UserFeatureCode code) {
		return getUserFeatureValue(device.getUser().getId(), code);
	}
	
	@Override
	@Transactional(readOnly = true)
	public ProductEntity getProduct(Integer userId, DeviceProductType deviceProduct) {
		log.trace("start getDeviceProduct(userId=" + userId + ", deviceProduct=" + deviceProduct + ")");
		
		if (userId == null) {
			log.debug("Invalid userId: 'null'");
			return null;
		}
		
		if (deviceProduct == null) {
			log.debug("Invalid deviceProduct: 'null'");
			return null;
		}
		
		// This is the inverse of getDeviceProductType: the type picks which of the user's product
		// features to read, and that feature's value is used as a product code. Any type other
		// than BASIC or TRIAL reads PRODUCT_PREMIUM.
		String productCode = null;
		if (deviceProduct == DeviceProductType.BASIC) {
			productCode = getUserFeatureValue(userId, UserFeatureCode.PRODUCT_BASIC);
		} else if (deviceProduct == DeviceProductType.TRIAL) {
			productCode = getUserFeatureValue(userId, UserFeatureCode.PRODUCT_TRIAL);
		} else { // PREMIUM can not be null
			productCode = getUserFeatureValue(userId, UserFeatureCode.PRODUCT_PREMIUM);
		}
		
		// A user without the matching feature gets null rather than a fallback product. Otherwise
		// the lookup by code decides the result.
		if (productCode == null) {
			log.debug("Not found product code for userId=" + userId + " and deviceProduct=" + deviceProduct + ".");
			return null;
		}
		
		return productDAO.findProductByCode(productCode);
	}
}
