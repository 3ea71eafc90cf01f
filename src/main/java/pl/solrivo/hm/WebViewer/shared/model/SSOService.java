/*
 * Describes one SSO service by id, name and beanclass, as a bean for JAXB and GWT RPC. The class
 * only stores these values: beanclass is a plain string that is never loaded or checked here, and
 * all three fields take part in equality.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class SSOService implements IsSerializable {

	private Integer ssoServiceId;
	private String name;
	private String beanclass;

	public SSOService() {
	}

	public Integer getSsoServiceId() {
		return ssoServiceId;
	}

	public void setSsoServiceId(Integer ssoServiceId) {
		this.ssoServiceId = ssoServiceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBeanclass() {
		return beanclass;
	}

	public void setBeanclass(String beanclass) {
		this.beanclass = beanclass;
	}

	@Override
	public int hashCode() {
		// Uses the 31-based fold over three values, so with everything null the result is 31 * 31
		// * 31 = 29791.
		return Objects.hash(ssoServiceId, name, beanclass);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SSOService other = (SSOService) obj;
		// The id is compared alongside name and beanclass, so two entries with the same id but
		// different beanclass strings are unequal.
		return Objects.equals(ssoServiceId, other.ssoServiceId)
				&& Objects.equals(name, other.name)
				&& Objects.equals(beanclass, other.beanclass);
	}

	@Override
	public String toString() {
		return "SSOService [ssoServiceId=" + ssoServiceId + ", name=" + name + ", beanclass=" + beanclass + "]";
	}

}
