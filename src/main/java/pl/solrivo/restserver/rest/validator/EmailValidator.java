package pl.solrivo.restserver.rest.validator;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Accepts an e-mail address: local part, "@", domain ending in a top-level name of two or more letters.
 */
@Component
public class EmailValidator implements Validator {

	private static final Pattern PATTERN = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");

	@Override
	public boolean validate(String stringToValidate) {
		if (stringToValidate == null || stringToValidate.length() == 0) { // empty is invalid
			return false;
		}
		return PATTERN.matcher(stringToValidate).matches();
	}
}
