/*
 * Spring-managed JavaMail authenticator that answers every password request with the account name
 * and password injected from the email.address and email.password properties.
 */
package pl.solrivo.restserver.service.impl;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SmtpAuthenticator extends Authenticator {

	@Value("${email.address}")
	private String username;

	@Value("${email.password}")
	private String password;

	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}

}
