/*
 * Accepts exactly three uppercase ASCII letters, e.g. "EUR"; null, "eur" and "EURO" are rejected.
 */
package pl.solrivo.restserver.rest.validator;

import org.springframework.stereotype.Component;

@Component
public class CurrencyValidator implements Validator{

	@Override 
	public boolean validate(String value) 
	{
		if(null==value){
			return false;
		}		
		return value.matches("[A-Z]{3}");
	}

}
