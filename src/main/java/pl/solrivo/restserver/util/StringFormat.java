/*
 * Joins the parts by their string forms, and a null part appends "null".
 */
package pl.solrivo.restserver.util;

public class StringFormat {

	public static String concat(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}
}
