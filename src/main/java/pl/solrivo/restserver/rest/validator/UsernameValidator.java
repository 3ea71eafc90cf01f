package pl.solrivo.restserver.rest.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class UsernameValidator implements Validator{
	
	private static final String USERNAME_PATTERN = 
			"^[A-Za-z0-9_@\\.-]{3,64}$";

	private Pattern pattern;
	private Matcher matcher;

	public UsernameValidator(){
		pattern = Pattern.compile(USERNAME_PATTERN);
	}

	/**
	 * Validate username with regular expression
	 * @param username username for validation
	 * @return true valid username, false invalid username
	 */
	public boolean validate(final String username){
		if(username == null || username.trim().length()==0 || username.equals("internal")) return false;
		Matcher matcher = pattern.matcher(username);
		return matcher.matches();
	}
}
