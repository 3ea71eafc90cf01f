package pl.solrivo.hm.WebViewer.shared.model;

/**
 * Result of resending activation codes to all users with inactive accounts
 */
public enum ResendActivationCodeStatus {
	
	/**
	 * succesfully resent email messages with activation code
	 */
	SUCCESS,
	
	/**
	 * invalid user id
	 */
	FAILED_INVALIDUSERID,
	
	/**
	 * user not found in DB
	 */
	FAILED_USERNOTFOUND,
	
	/**
	 * account is active, activation code is not needed
	 */
	FAILED_USERALREADYACTIVATED,
	
	/**
	 * user has invalid format of e-mail address
	 */
	FAILED_INVALIDEMAIL,
	
	/**
	 * email could not be sent
	 */
	FAILED_EMAILPROBLEM,
	
	/**
	 * exception occurred
	 */
	ERROR
}
