/*
 * Shiro salted authentication info for single sign-on. The constructor draws a fresh salt,
 * getCredentials hashes the sso id with that salt through PasswordHashGenerator,
 * getCredentialsSalt returns the same salt, and getPrincipals wraps the user id under the realm
 * name. Because the salt has no setter, the hash and the reported salt stay consistent for the
 * life of the instance.
 */
package pl.solrivo.restserver.rest.security;

import org.apache.shiro.authc.SaltedAuthenticationInfo;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.apache.shiro.util.SimpleByteSource;

public class SsoAuthenticationInfo implements SaltedAuthenticationInfo {

	private static final long serialVersionUID = 1913007369614662587L;
	private Integer userId;
	private String ssoId;
	private String salt;
    private String realmName;    
	private PasswordHashGenerator passwordHashGenerator;
	
	public SsoAuthenticationInfo(Integer userId, String ssoId, String realmName) {
		passwordHashGenerator = new PasswordHashGenerator();
		// The salt is drawn once per instance, before the setters run, so every instance gets its
		// own salt.
		salt = passwordHashGenerator.getSalt();
		setUserId(userId);
		setSsoId(ssoId);
		setRealmName(realmName);
	}
	
	@Override
	public Object getCredentials() {
		// The hash is recomputed with 1024 SHA-256 iterations on every call, so a later setSsoId
		// changes the result.
		return passwordHashGenerator.generate(ssoId,salt);
	}


	@Override
	public PrincipalCollection getPrincipals() {
		return new SimplePrincipalCollection(userId,realmName);
	}

	public void setSsoId(String ssoId) {
		this.ssoId = ssoId;
	}

	public String getSsoId() {
		return ssoId;
	}

	@Override
	public ByteSource getCredentialsSalt() {
		return new SimpleByteSource(salt);
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getUserId() {
		return userId;
	}

	public String getRealmName() {
		return realmName;
	}

	public void setRealmName(String realmName) {
		this.realmName = realmName;
	}
}
