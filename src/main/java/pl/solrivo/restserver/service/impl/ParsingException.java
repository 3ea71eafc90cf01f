/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package pl.solrivo.restserver.service.impl;

public class ParsingException extends RuntimeException {
	private static final long serialVersionUID = -497817919226957404L;

	public ParsingException(String message) {
		super(message);
	}
}
