/*
 * Static guards that throw a supplied runtime exception when a condition is true, a value is null
 * or a string is blank; passing a null exception makes throwIf and throwIfNull do nothing.
 */
package pl.solrivo.restserver.util;

public class ExceptionsTrigger {

	public static void throwIf(boolean condition, RuntimeException exceptionToThrow) {
		if (condition && exceptionToThrow != null) {
			throw exceptionToThrow;
		}
	}

	public static void throwIf(boolean condition, Class<? extends RuntimeException> exceptionClass, String message) {
		if (condition) {
			RuntimeException exception;
			try {
				// The class needs a public constructor taking one String; if it cannot be found or
				// called, an IllegalStateException carrying the message is thrown instead.
				exception = exceptionClass.getConstructor(String.class).newInstance(message);
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException(message, ex);
			}
			throw exception;
		}
	}

	public static void throwIfNull(Object variableToCheck, RuntimeException exceptionToThrow) {
		if (variableToCheck == null && exceptionToThrow != null) {
			throw exceptionToThrow;
		}
	}

	public static void throwIfBlank(String variableToCheck, RuntimeException exceptionToThrow) {
		if (Utils.isBlank(variableToCheck)) {
			throw exceptionToThrow;
		}
	}
}
