/*
 * Bundles a target MAC, a URL, a GET or POST method and a text body into one transferable object.
 * All four fields decide equality and hashing, and toString prints them all, the body included.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class GatewayClientSendData implements IsSerializable {

	/**
	 * Only GET and POST are modelled, and a null method is also possible because the field starts
	 * unset.
	 */
	public static enum Method implements IsSerializable {
		GET, POST
	}

	private String mac;
	private String url;
	private Method method;
	/**
	 * Free text of any length, null until set; equals treats null and empty text as different.
	 */
	private String body;

	public GatewayClientSendData() {
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mac, url, method, body);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		GatewayClientSendData other = (GatewayClientSendData) obj;
		return Objects.equals(mac, other.mac)
				&& Objects.equals(url, other.url)
				&& Objects.equals(method, other.method)
				&& Objects.equals(body, other.body);
	}

	@Override
	public String toString() {
		return "GatewayClientSendData [mac=" + mac + ", url=" + url + ", method=" + method + ", body=" + body + "]";
	}

}
