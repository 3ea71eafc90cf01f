package pl.solrivo.hm.WebViewer.shared.model;

/**
 * Status of password verification operation
 */
public enum VerifyPasswordStatus {
	
	/**
	 * password is correct
	 */
	CORRECT,
	
	/**
	 * password is incorrect
	 */
	INCORRECT,
	
	/**
	 * error occurred
	 */
	ERROR
}
