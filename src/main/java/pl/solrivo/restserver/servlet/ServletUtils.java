/*
 * Renders a servlet request as one readable string for logging. `toString` joins labelled request
 * properties, ending each with the caller's separator, the last one included. The helpers render
 * cookies, headers, parameters and attributes as bracketed lists whose items are separated by ",
 * ", and with the name-value helpers each item is `<name: value>`.
 */
package pl.solrivo.restserver.servlet;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Utilities for debug/logging
 */
public class ServletUtils {

	public static String toString(HttpServletRequest request, String separator) {
		StringBuilder text = new StringBuilder();

		text.append("AuthType: ").append(request.getAuthType()).append(separator);
		text.append("CharacterEncoding: ").append(request.getCharacterEncoding()).append(separator);
		text.append("ContentLength: ").append(request.getContentLength()).append(separator);
		text.append("ContentType: ").append(request.getContentType()).append(separator);
		text.append("ContextPath: ").append(request.getContextPath()).append(separator);
		// A request with no cookies, where `getCookies()` returns null, shows as "[]".
		text.append("Cookies: ").append(arrayToString(request.getCookies())).append(separator);
		text.append("Header: ").append(headersToString(request)).append(separator);
		text.append("LocalAddr: ").append(request.getLocalAddr()).append(separator);
		text.append("LocalPort: ").append(request.getLocalPort()).append(separator);
		text.append("Method: ").append(request.getMethod()).append(separator);
		text.append("Params: ").append(paramsToString(request)).append(separator);
		text.append("PathInfo: ").append(request.getPathInfo()).append(separator);
		text.append("PathTranslated: ").append(request.getPathTranslated()).append(separator);
		text.append("Protocol: ").append(request.getProtocol()).append(separator);
		text.append("QueryString: ").append(request.getQueryString()).append(separator);
		text.append("RquestedSessionId: ").append(request.getRequestedSessionId()).append(separator);
		text.append("RemoteAddr: ").append(request.getRemoteAddr()).append(separator);
		text.append("RemoteHost: ").append(request.getRemoteHost()).append(separator);
		text.append("RemotePort: ").append(request.getRemotePort()).append(separator);
		text.append("RemoteUser: ").append(request.getRemoteUser()).append(separator);
		text.append("RequestURI: ").append(request.getRequestURI()).append(separator);
		text.append("RequestURL: ").append(request.getRequestURL()).append(separator);
		text.append("Attributes: ").append(attributesToString(request)).append(separator);

		return text.toString();
	}

	/**
	 * A null array gives "[]". Otherwise each element's `toString()` is listed and the trailing ",
	 * " is cut, so {"a","b"} gives "[a, b]".
	 */
	public static String arrayToString(Object[] array) {
		StringBuilder text = new StringBuilder();

		text.append("[");
		if (array != null) {
			for (Object obj : array) {
				text.append(obj.toString()).append(", ");
			}
			// With no elements the builder holds only "[", length 1, so nothing is deleted and the
			// result is "[]".
			if (text.length() > 2)
				text.delete(text.length() - 2, text.length());
		}
		text.append("]");

		return text.toString();
	}

	public static String headersToString(HttpServletRequest request) {
		StringBuilder text = new StringBuilder();

		text.append("[");

		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			// `getHeader` returns only the first value of a repeated header.
			String headerValue = request.getHeader(headerName);
			text.append("<").append(headerName).append(": ").append(headerValue).append(">, ");
		}
		// As in `arrayToString`, only a trailing ", " is removed; an empty header list stays "[]".
		if (text.length() > 2)
			text.delete(text.length() - 2, text.length());
		text.append("]");

		return text.toString();
	}

	public static String paramsToString(HttpServletRequest request) {
		StringBuilder text = new StringBuilder();

		text.append("[");

		Map<String, String[]> params = request.getParameterMap();
		for (Map.Entry<String, String[]> param : params.entrySet()) {
			// Each parameter's values go through `arrayToString`, e.g. `<id: [7, 8]>` for
			// `?id=7&id=8`.
			text.append("<").append(param.getKey()).append(": ").append(arrayToString(param.getValue())).append(">, ");
		}
		if (text.length() > 2)
			text.delete(text.length() - 2, text.length());
		
		text.append("]");

		return text.toString();
	}

	public static String attributesToString(HttpServletRequest request) {
		StringBuilder text = new StringBuilder();

		text.append("[");

		Enumeration<String> attributeNames = request.getAttributeNames();
		while (attributeNames.hasMoreElements()) {
			String attributeName = attributeNames.nextElement();
			Object attributeValue = request.getAttribute(attributeName);
			// Each attribute is shown through its own `toString()`.
			text.append("<").append(attributeName).append(": ").append(attributeValue.toString()).append(">, ");
		}

		// Trims the final ", "; with no attributes the result is "[]".
		if (text.length() > 2)
			text.delete(text.length() - 2, text.length());
		text.append("]");

		return text.toString();
	}
}
