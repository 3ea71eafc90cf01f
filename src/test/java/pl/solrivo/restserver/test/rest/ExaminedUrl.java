package pl.solrivo.restserver.test.rest;

import java.util.Map;
import java.util.TreeMap;

/**
 * A URL taken apart for comparison: the part before '?' and the query
 * parameters, so two URLs are equal whatever the order of their parameters.
 */
public class ExaminedUrl {

	private final String url;
	private final String base;
	private final Map<String, String> params = new TreeMap<String, String>();

	public ExaminedUrl(String url) {
		this.url = url;
		int question = url.indexOf('?');
		base = question < 0 ? url : url.substring(0, question);
		if (question >= 0) {
			for (String pair : url.substring(question + 1).split("&")) {
				int equals = pair.indexOf('=');
				params.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? null : pair.substring(equals + 1));
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExaminedUrl)) {
			return false;
		}
		ExaminedUrl other = (ExaminedUrl) obj;
		return base.equals(other.base) && params.equals(other.params);
	}

	@Override
	public int hashCode() {
		return base.hashCode() * 31 + params.hashCode();
	}

	@Override
	public String toString() {
		return url;
	}
}
