/*
 * Builds message texts. The exception is appended through its toString, which gives its class name
 * and message.
 */
package pl.solrivo.restserver.util;

public class ErrorMessages {

	public static final String FIND_BY_NULL_ID_REQUEST = "Find request with null id.";

	public static String STORE_ENTITY_EXCEPTION(Object entity, Exception ex) {
		return "Failed to store entity " + entity + ": " + ex;
	}

	public static String DB_QUERY_EXECUTION_FAIL(String queryName, String query, Exception ex) {
		return "Failed to execute query " + queryName + " [" + query + "]: " + ex;
	}
}
