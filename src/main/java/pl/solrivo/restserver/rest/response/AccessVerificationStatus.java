package pl.solrivo.restserver.rest.response;

public enum AccessVerificationStatus {
	/**
	 * ok.
	 */
	OK,
	NOT_SUPPORTED,
	 /**
     * pushAccess: NO Ringing
     */
    NOANSWER,
    
    /**
     * pushAccess: NO Access
     */
    NOACCESS,

    
    /**
     * not yet linked, or general error.
     */
    ERROR
}
