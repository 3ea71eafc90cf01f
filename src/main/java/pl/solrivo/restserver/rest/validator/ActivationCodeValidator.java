/*
 * Accepts only strings made of three dash-joined groups of four characters, each character drawn
 * from the set in PATTERN.
 */
package pl.solrivo.restserver.rest.validator;

import org.springframework.stereotype.Component;

@Component
public class ActivationCodeValidator implements Validator{
	
	
	private static final String PATTERN = "[abcdefghijkmnopqrstuwxyz23456789]{4}-[abcdefghijkmnopqrstuwxyz23456789]{4}-[abcdefghijkmnopqrstuwxyz23456789]{4}";
	
	@Override
	public boolean validate(String stringToValidate) {
		if(null==stringToValidate || stringToValidate.length()==0){ // empty is invalid
			return false;
		}
		// matches() must cover the whole string, so "abcd-ef23-mnop" passes while uppercase
		// letters, a 0 or 1, or a trailing space fail.
		return stringToValidate.matches(PATTERN);
	}

}
