/*
 * Carries an application's id, name and code as a JAXB root element, using a no-argument
 * constructor and setters. Two instances are equal when all three fields are equal.
 */
package pl.solrivo.restserver.rest;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Application {

	private Integer applicationId;
	private String name;
	private String code;

	public Application() {
	}

	public Integer getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(Integer applicationId) {
		this.applicationId = applicationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * hashCode and equals both use the same three fields through null-safe Objects helpers. For
	 * example, two fresh instances with all fields null are equal and have the same hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(applicationId, name, code);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Application other = (Application) obj;
		return Objects.equals(applicationId, other.applicationId)
				&& Objects.equals(name, other.name)
				&& Objects.equals(code, other.code);
	}

	@Override
	public String toString() {
		return "Application [applicationId=" + applicationId + ", name=" + name + ", code=" + code + "]";
	}

}
