/*
 * Lets exceptions expose the name of their error code as a string.
 */
package pl.solrivo.restserver.service;

public interface ErrorCodeException {
	public String getErrorCodeName();
}
