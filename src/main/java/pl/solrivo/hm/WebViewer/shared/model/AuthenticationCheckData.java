/*
 * Carries a remember-me cookie value across GWT RPC so it can be checked, with equality and
 * hashing based only on that value.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public class AuthenticationCheckData implements IsSerializable {

	private static final long serialVersionUID = 1L;
	private String rememberMeCookie;

	/**
	 * GWT RPC needs this no-argument constructor to rebuild the object on the receiving side.
	 */
	public AuthenticationCheckData() {
	}

	public String getRememberMeCookie() {
		return rememberMeCookie;
	}

	public void setRememberMeCookie(String rememberMeCookie) {
		this.rememberMeCookie = rememberMeCookie;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((rememberMeCookie == null) ? 0 : rememberMeCookie.hashCode());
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
		AuthenticationCheckData other = (AuthenticationCheckData) obj;
		if (rememberMeCookie == null) {
			if (other.rememberMeCookie != null)
				return false;
		} else if (!rememberMeCookie.equals(other.rememberMeCookie))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints no field, so the cookie value does not appear in any text built from toString.
		return "AuthenticationCheckData []";
	}
	
}
