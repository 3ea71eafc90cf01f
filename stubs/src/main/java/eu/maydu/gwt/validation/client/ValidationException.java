/*
 * Stand-in for GWT-VL's eu.maydu.gwt.validation.client.ValidationException (the library
 * is not served); written from the web viewer's handlers, which throw it out of ActionHandler.execute.
 */
package eu.maydu.gwt.validation.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import net.customware.gwt.dispatch.shared.ActionException;

public class ValidationException extends ActionException implements IsSerializable {

	private static final long serialVersionUID = 1L;

	private String property;

	public ValidationException() {
	}

	public ValidationException(String message, String property) {
		super(message);
		this.property = property;
	}

	public String getProperty() {
		return property;
	}
}
