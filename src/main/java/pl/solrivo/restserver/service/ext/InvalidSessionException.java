/*
 * Checked exception with no added fields, declared by many of the ext service methods.
 */
package pl.solrivo.restserver.service.ext;

public class InvalidSessionException extends Exception {
    private static final long serialVersionUID = -7807602415152158820L;
}
