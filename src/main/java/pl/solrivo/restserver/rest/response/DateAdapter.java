package pl.solrivo.restserver.rest.response;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a date as "yyyy-MM-dd" and reads it back; a new format is made per call because
 * SimpleDateFormat is not thread-safe.
 */
public class DateAdapter extends XmlAdapter<String, Date> {

	private static final String PATTERN = "yyyy-MM-dd";

	@Override
	public Date unmarshal(String value) throws Exception {
		if (value == null || value.isEmpty()) {
			return null;
		}
		return new SimpleDateFormat(PATTERN).parse(value);
	}

	@Override
	public String marshal(Date value) throws Exception {
		if (value == null) {
			return null;
		}
		return new SimpleDateFormat(PATTERN).format(value);
	}
}
