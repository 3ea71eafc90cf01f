/*
 * Wraps a single string value that is set through the constructor and read through getValue.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ParameterValueResponse {

	private String value;

	/**
	 * JAXB needs this constructor. value then stays null, since there is no setter.
	 */
	public ParameterValueResponse() {
	}

	public ParameterValueResponse(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return Objects.hash(value);
	}

	/**
	 * Equal when both values match, with two nulls counting as a match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ParameterValueResponse other = (ParameterValueResponse) obj;
		return Objects.equals(value, other.value);
	}

	@Override
	public String toString() {
		return "ParameterValueResponse [value=" + value + "]";
	}

}
