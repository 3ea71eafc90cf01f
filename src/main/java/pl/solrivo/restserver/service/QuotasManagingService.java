/*
 * Declares one quota-managing operation, which may throw InvalidSessionException.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.service.ext.InvalidSessionException;

public interface QuotasManagingService {
	void manageQuatas() throws InvalidSessionException;
}
