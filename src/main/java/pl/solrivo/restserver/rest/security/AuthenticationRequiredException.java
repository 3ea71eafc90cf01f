/*
 * Spring Security authentication error meaning the request needs credentials; with no message it
 * uses a fixed default text.
 */
package pl.solrivo.restserver.rest.security;

import org.springframework.security.core.AuthenticationException;

public class AuthenticationRequiredException extends AuthenticationException {

	private static final long serialVersionUID = -2919657436925206223L;

	public AuthenticationRequiredException(String msg) {
		super(msg);
	}

	public AuthenticationRequiredException() {
		super("Authentication Required");
	}

}
