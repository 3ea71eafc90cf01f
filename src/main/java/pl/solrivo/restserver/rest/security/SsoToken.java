/*
 * Shiro authentication token carrying the user id as principal and the sso id as raw credentials.
 * No hashing happens here, so any hashing is left to whatever compares this token.
 */
package pl.solrivo.restserver.rest.security;

import org.apache.shiro.authc.AuthenticationToken;

public class SsoToken implements AuthenticationToken {
	
	private static final long serialVersionUID = 3336494329827571590L;
	private Integer userId;
	private String ssoId;
	
	public SsoToken(Integer userId, String ssoId) {
		this.userId = userId;
		this.ssoId = ssoId;
	}

	@Override
	public Object getCredentials() {
		return ssoId;
	}

	@Override
	public Object getPrincipal() {
		return userId;
	}

	public void setSsoId(String ssoId) {
		this.ssoId = ssoId;
	}

	public String getSsoId() {
		return ssoId;
	}
	
	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getUserId() {
		return userId;
	}
}
