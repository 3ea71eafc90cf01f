package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Set of features depending on product (associated with license) enabled for the particular user.
 */
public enum UserFeatureCode implements IsSerializable {
	
	/**
	 * limit of supported devices for the license
	 */
	MAX_DEVICE_COUNT,
	
	/**
	 * billing currency as three character ISO code
	 */
	CURRENCY,
	
	/**
	 * true for every product that does not support activation using automatic GC
	 * configuration
	 */
	LAN_ONLY_ACTIVATION,
	
	/**
	 * flag set for products with renewable license
	 */
	CHARGING,
	
	/**
	 * product-defined method of enabling software
	 */
	ACTIVATION_METHOD,
	
	/**
	 * flag set for product code supporting only base set of features
	 */
	PRODUCT_BASIC,
	
	/**
	 * flag set for product code supporting temporary access to Premium features
	 */
	PRODUCT_TRIAL,
	
	/**
	 * flag set for product supporting advanced set of features
	 */
	PRODUCT_PREMIUM,

	/**
	 * used for trial products only to distinguish between products requiring manual
	 * and automatic activation
	 */
	AUTOMATIC_TRIAL,

	/**
	 * product-defined way of activating devices by their MAC address
	 */
	MAC_BASED_ACTIVATION
};
