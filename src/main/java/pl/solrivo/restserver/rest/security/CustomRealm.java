/*
 * Shiro realm that looks up users for two token kinds, username/password tokens and SSO tokens.
 * For a username token it returns the stored password and its salt so the configured credentials
 * matcher does the comparison; for an SSO token it returns SsoAuthenticationInfo holding the SSO
 * id. In both cases the principal is the user's id, which doGetAuthorizationInfo later reads back
 * to load the user's role names. Returning null tells Shiro no matching account exists.
 */
package pl.solrivo.restserver.rest.security;

import org.apache.log4j.Logger;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.apache.shiro.util.SimpleByteSource;
import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.RoleEntity;
import pl.solrivo.restserver.db.main.UserEntity;

public class CustomRealm extends AuthorizingRealm {
	private static Logger log = Logger.getLogger(CustomRealm.class);
	
	@Autowired
	private UserDAO userDAO;
	
	/**
	 * The matcher given here decides how a submitted password is compared with the stored password
	 * and salt.
	 */
	public CustomRealm(CredentialsMatcher credentialsMatcher) {
		super(credentialsMatcher);
	}
	
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authcToken) throws AuthenticationException {
		log.debug("start doGetAuthenticationInfo");
		
		AuthenticationToken token = null;
		if (authcToken instanceof UsernamePasswordToken) {
			token = (UsernamePasswordToken) authcToken;
			
			UserEntity user = userDAO.findUserByUsername(((UsernamePasswordToken) token).getUsername());
			if (user != null) {
				log.debug("Found user for name " + user.getUsername() + ": " + user.toString());
				
				// A non-empty activation code marks an account not yet activated; it is refused
				// with LockedAccountException before any password comparison.
				if (user.getActivationCode() != null && !user.getActivationCode().equals("")) {
					throw new LockedAccountException("Account called '" + ((UsernamePasswordToken) token).getUsername() + "' has not been activated yet!");
				}
				
				ByteSource salt = new SimpleByteSource(user.getPasswordSalt());			
				return new SimpleAuthenticationInfo(user.getId(), user.getPassword(), salt, getName());				
			} else {
				return null;
			}
		} else if (authcToken instanceof SsoToken) {
			token = (SsoToken) authcToken;
			
			UserEntity user = userDAO.findUserBySsoId(((SsoToken) token).getSsoId());
			if (user != null) {
				log.debug("Found user for ssoId " + user.getSsoId() + ": " + user.toString());				
				return new SsoAuthenticationInfo(user.getId(), user.getSsoId(), getName());				
			} else {
				return null;
			}
		}
		
		return null;
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		log.debug("start doGetAuthorizationInfo(principals=" + principals + ")");
		
		// Takes the first principal this realm added, the Integer user id from
		// doGetAuthenticationInfo; the iterator throws if this realm added none.
		Integer userId = (Integer) principals.fromRealm( getName() ).iterator().next();
		log.debug("userId: " + userId);
		
		UserEntity user = userDAO.findUserById(userId, false, false, true);
		// With no user found, null is returned, so this realm grants no roles.
		if (user != null) {
			SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
			
			for (RoleEntity role : user.getRoles()) {
				info.addRole(role.getName());
			}
			
			return info;
		}
				
		return null;
	}
	
	/**
	 * Limiting support to these two token types makes Shiro skip this realm for any other token.
	 */
	public boolean supports(AuthenticationToken token) { 
	    return ((token instanceof UsernamePasswordToken) || (token instanceof SsoToken)); 
	}
}
