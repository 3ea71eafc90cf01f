/*
 * Accepts passwords of at least eight characters after trimming that contain an uppercase ASCII
 * letter and a non-letter; both patterns are compiled once in the constructor and reused on every
 * call.
 */
package pl.solrivo.restserver.rest.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class PasswordValidator implements Validator{

	private static final String CAPITAL_CHAR = "[A-Z]{1,}";
	/**
	 * Digits, spaces and symbols all count here, so "Abcdefg1" passes while "Abcdefgh" fails.
	 */
	private static final String SPECIAL_CHAR = "[^A-Za-z]{1,}";

	private Pattern capitalChar;
	private Pattern specialChar;


	public PasswordValidator() {
		capitalChar = Pattern.compile(CAPITAL_CHAR);
		specialChar = Pattern.compile(SPECIAL_CHAR);
	}

	@Override
	public boolean validate(String stringToValidate) {
		if(stringToValidate==null || stringToValidate.trim().length()<8){
			return false;
		}
		Matcher matcher = capitalChar.matcher(stringToValidate);
		if(!matcher.find()){
			return false;
		}
		matcher = specialChar.matcher(stringToValidate);
		if(!matcher.find()){
			return false;
		}
		return true;
	}
}
