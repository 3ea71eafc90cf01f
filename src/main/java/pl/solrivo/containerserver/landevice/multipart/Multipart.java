/*
 * Builds the byte form of a multipart body from an ordered list of body parts and a boundary
 * string. Callers add parts, then getBytes writes each part as a delimiter line, its header lines,
 * a blank line and its raw body, and ends with the closing delimiter. Equality and hashing use the
 * boundary and the part list.
 */
package pl.solrivo.containerserver.landevice.multipart;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Multipart {

	private static final String SEPARATOR = "\r\n";

	private static Logger log = Logger.getLogger(Multipart.class);

	/**
	 * getParts hands out this same list and setParts replaces it, so outside changes show up in
	 * getBytes.
	 */
	private List<BodyPart> parts = new ArrayList<BodyPart>();
	private String boundry;

	public Multipart(String boundry) {
		this.boundry = boundry;
	}

	public List<BodyPart> getParts() {
		return parts;
	}

	public void setParts(List<BodyPart> parts) {
		this.parts = parts;
	}

	public void addPart(BodyPart part) {
		parts.add(part);
	}

	public String getBoundry() {
		return boundry;
	}

	public void setBoundry(String boundry) {
		this.boundry = boundry;
	}

	/**
	 * Returns null when there are no parts or the boundary is null or empty.
	 */
	public byte[] getBytes() {
		if (parts.isEmpty()) {
			log.debug("There is no body parts to build body");
			return null;
		} else if (boundry == null || boundry.isEmpty()) {
			log.debug("Boundry can not be empty");
			return null;
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		boolean first = true;
		for (BodyPart part : parts) {
			log.debug("processing part: " + part);
			StringBuilder partHeaders = new StringBuilder();
			// Bodies are written without a trailing line break, so every delimiter after the first
			// needs a leading CRLF.
			if (!first) {
				partHeaders.append(SEPARATOR);
			}
			first = false;
			partHeaders.append("--").append(boundry).append(SEPARATOR);
			// Header lines follow the map's iteration order.
			for (Map.Entry<String, String> header : part.getHeaders().entrySet()) {
				partHeaders.append(header.getKey()).append(": ").append(header.getValue()).append(SEPARATOR);
			}
			// The blank line ends the headers; a part with a null body gets headers only.
			partHeaders.append(SEPARATOR);
			log.debug("prepared headers:\n" + partHeaders.toString());
			// Encoded with the platform default charset.
			byte[] hdr = partHeaders.toString().getBytes();
			outputStream.write(hdr, 0, hdr.length);
			if (part.getBody() != null) {
				outputStream.write(part.getBody(), 0, part.getBody().length);
			}
		}
		// For boundary "b" and one part with header "A: 1" and body "x", the output is "--b\r\nA:
		// 1\r\n\r\nx\r\n--b--\r\n".
		String endBoundry = new StringBuilder().append(SEPARATOR).append("--").append(boundry)
				.append("--").append(SEPARATOR).toString();
		outputStream.write(endBoundry.getBytes(), 0, endBoundry.getBytes().length);
		return outputStream.toByteArray();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((boundry == null) ? 0 : boundry.hashCode());
		result = prime * result + ((parts == null) ? 0 : parts.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Multipart other = (Multipart) obj;
		if (boundry == null) {
			if (other.boundry != null)
				return false;
		} else if (!boundry.equals(other.boundry))
			return false;
		if (parts == null) {
			if (other.parts != null)
				return false;
		} else if (!parts.equals(other.parts))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Multipart [parts=" + parts + ", boundry=" + boundry + "]";
	}
}
