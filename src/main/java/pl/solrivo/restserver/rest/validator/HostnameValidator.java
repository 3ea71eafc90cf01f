package pl.solrivo.restserver.rest.validator;

import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Accepts a host name (RFC 1123): dot-separated labels of 1-63 letters, digits or inner hyphens, 253 characters at most.
 */
@Component
public class HostnameValidator implements Validator {

	private static final Pattern PATTERN = Pattern.compile("^(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$");

	@Override
	public boolean validate(String stringToValidate) {
		if (stringToValidate == null || stringToValidate.length() == 0) { // empty is invalid
			return false;
		}
		return PATTERN.matcher(stringToValidate).matches();
	}
}
