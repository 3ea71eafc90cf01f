/*
 * Shared check contract: validate returns true when input is acceptable.
 */
package pl.solrivo.restserver.rest.validator;

public interface Validator {
	boolean validate(String stringToValidate);
}
