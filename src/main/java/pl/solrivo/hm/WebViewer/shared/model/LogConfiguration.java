/*
 * Carries two strings, conf and url, as a bean for JAXB and GWT RPC. equals and hashCode compare
 * both values, with null allowed, and toString prints both.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class LogConfiguration implements IsSerializable {

	private String conf;
	private String url;

	public LogConfiguration() {
	}

	public String getConf() {
		return conf;
	}

	public void setConf(String conf) {
		this.conf = conf;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int hashCode() {
		// With both fields null, Objects.hash gives 31 * (31 * 1 + 0) + 0 = 961.
		return Objects.hash(conf, url);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LogConfiguration other = (LogConfiguration) obj;
		return Objects.equals(conf, other.conf)
				&& Objects.equals(url, other.url);
	}

	@Override
	public String toString() {
		return "LogConfiguration [conf=" + conf + ", url=" + url + "]";
	}

}
