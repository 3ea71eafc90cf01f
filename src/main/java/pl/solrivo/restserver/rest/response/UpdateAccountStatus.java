/*
 * Outcomes an account update can report, including which lookup failed.
 */
package pl.solrivo.restserver.rest.response;

public enum UpdateAccountStatus {
    SUCCESS,
    FAILED_USERNOTFOUND,
    FAILED_PRODUCTNOTFOUND,
    ERROR
    
}
