package pl.solrivo.hm.WebViewer.shared.model;

/**
 * Result of sending an activation code to a user
 */
public enum SendActivationCodeStatus {
	
	/**
	 * successfully sent email message with activation code
	 */
	SUCCESS,

	/**
	 * user has invalid format of e-mail address
	 */
	FAILED_INVALIDEMAIL,
	
	/**
	 * user not found in DB
	 */
	FAILED_USERNOTREGISTERED,
	
	/**
	 * account is active, activation code is not needed
	 */
	FAILED_USERALREADYACTIVATED,
	
	/**
	 * email could not be sent
	 */
	FAILED_EMAILPROBLEM,
	
	/**
	 * exception occurred
	 */
	ERROR
}
