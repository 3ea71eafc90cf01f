/*
 * Holds one part of a multipart body: an insertion-ordered map of headers and the raw body bytes.
 * Equality and hashing compare both by content. Setting a header again replaces its value and
 * keeps its position.
 */
package pl.solrivo.containerserver.landevice.multipart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class BodyPart {

	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private byte[] body;

	public void setContentType(String contentType) {
		headers.put("Content-Type", contentType);
	}

	public void setContentDisposition(String type, String name, String filename) {
		// For example, ("form-data", "file", "a.jpg") gives form-data; name="file";
		// filename="a.jpg", and a null filename leaves that clause out.
		StringBuilder disposition = new StringBuilder(type).append("; name=\"").append(name).append("\"");
		if (filename != null) {
			disposition.append("; filename=\"").append(filename).append("\"");
		}
		headers.put("Content-Disposition", disposition.toString());
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	@Override
	public int hashCode() {
		return 31 * headers.hashCode() + Arrays.hashCode(body);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		BodyPart other = (BodyPart) obj;
		return headers.equals(other.headers) && Arrays.equals(body, other.body);
	}

	@Override
	public String toString() {
		return "BodyPart [headers=" + headers + ", body.length=" + (body == null ? 0 : body.length) + "]";
	}
}
