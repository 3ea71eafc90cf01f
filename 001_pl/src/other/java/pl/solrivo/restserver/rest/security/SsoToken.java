/*
 * Shiro authentication token that carries a user id as the principal and an SSO id string as the
 * credentials, plus a remember-me flag fixed at construction.
 */
package pl.solrivo.restserver.rest.security;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.RememberMeAuthenticationToken;

public class SsoToken implements AuthenticationToken, RememberMeAuthenticationToken {

    private static final long serialVersionUID = 3336494329827571590L;

    private Integer userId;

    private String ssoId;
    
    /**
     * The constructor always overwrites this default, and there is no setter, so the flag cannot
     * change afterwards.
     */
    private boolean rememberMe = false;
    
    
    public SsoToken(Integer userId, String ssoId, boolean rememberMe) {
        this.userId = userId;
        this.ssoId =ssoId;
        this.rememberMe = rememberMe;
    }
    
    @Override
    public Object getCredentials() {
        return ssoId;
    }

    @Override
    public Object getPrincipal() {
        return userId;
    }

    /**
     * getCredentials and getSsoId read this same field, so changing it changes both results.
     */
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

    @Override
    public boolean isRememberMe() {
        return this.rememberMe;
    }
 
}
