/*
 * Adds three operations to the inherited user contract: authenticating AuthenticationData with an
 * optional password-expiry check and the client IP, changing a password given the old and new
 * values, and assigning an index to a user for a MAC.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.service.ext.UserServiceExt;

public interface UserService extends UserServiceExt {
	AuthenticateResponse authenticateUser(AuthenticationData data, boolean checkPasswordExpiration, String clientIpAddress);

	void changePassword(String username, String oldPassword, String newPassword);

	void assignIndex(Integer userId, String mac);
}
