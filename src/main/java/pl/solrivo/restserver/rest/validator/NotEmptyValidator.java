/*
 * Rejects null and strings that are empty after trim(), so "  " fails while " a " passes.
 */
package pl.solrivo.restserver.rest.validator;

import org.springframework.stereotype.Component;

@Component
public class NotEmptyValidator implements Validator {

	@Override
	public boolean validate(String stringToValidate) {
		return stringToValidate != null && stringToValidate.trim().length() > 0;
	}
}
