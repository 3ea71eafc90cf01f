/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package pl.solrivo.restserver.service.impl;

public class RecordingException extends RuntimeException {
	private static final long serialVersionUID = -497817919226957404L;

	public RecordingException(String message) {
		super(message);
	}
}
