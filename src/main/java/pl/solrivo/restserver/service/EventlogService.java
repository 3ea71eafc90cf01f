/*
 * Event-log contract that adds to EventlogServiceExt records of user logins, with request IP and
 * authenticate status, and records of user checks.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.service.ext.EventlogServiceExt;

public interface EventlogService extends EventlogServiceExt {

	public void registerUserLogin(String username, String ip,
			AuthenticateResponse.AuthenticateStatus status);
	

	public void registerUserCheck(String username, AuthenticationStatus authSuccessful);
}
