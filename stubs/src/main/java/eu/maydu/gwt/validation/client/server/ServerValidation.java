/*
 * Stand-in for GWT-VL's eu.maydu.gwt.validation.client.server.ServerValidation (the library
 * is not served); written from the web viewer's handlers: exception() always throws, carrying the
 * message key and the property it concerns back to the client.
 */
package eu.maydu.gwt.validation.client.server;

import eu.maydu.gwt.validation.client.ValidationException;

public final class ServerValidation {

	private ServerValidation() {
	}

	public static void exception(String messageKey, String property, Object... parameters) throws ValidationException {
		throw new ValidationException(messageKey, property);
	}
}
