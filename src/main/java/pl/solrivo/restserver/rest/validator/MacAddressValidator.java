package pl.solrivo.restserver.rest.validator;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Accepts a MAC address: six hex pairs, joined all by ":", all by "-" or by nothing.
 */
@Component
public class MacAddressValidator implements Validator {

	private static final Pattern PATTERN = Pattern.compile("^[0-9A-Fa-f]{2}([:-]?)[0-9A-Fa-f]{2}(\\1[0-9A-Fa-f]{2}){4}$");

	@Override
	public boolean validate(String stringToValidate) {
		if (stringToValidate == null || stringToValidate.length() == 0) { // empty is invalid
			return false;
		}
		return PATTERN.matcher(stringToValidate).matches();
	}
}
