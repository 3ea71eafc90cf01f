/*
 * Facebook implementation of SsoProvider, built on the restfb client at Graph API version 2.3. The
 * servlet path reads an "accessToken" request parameter. Through Facebook's token debugging call
 * it checks that the token is valid and was issued to the configured app, then loads the "me" user
 * and maps its id, email and names into an SsoUser. fetchAccessToken separately exchanges an OAuth
 * code for a user token. App id and secret come from this provider's SSO parameters: missing ones
 * raise INVALID_CONFIGURATION, while Facebook failures and rejected tokens raise
 * NOT_AUTHENTICATED.
 */
package pl.solrivo.restserver.sso;

import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Version;
import com.restfb.exception.FacebookException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FacebookSsoProvider extends SsoProvider {

	private final static Logger log = Logger.getLogger(FacebookSsoProvider.class);
	
	/**
	 * Base URL of the server, injected from lanDevice.serverUrl; getRedirectUrl builds the OAuth
	 * redirect address from it.
	 */
	private String serverUrl;

	@Value("${lanDevice.serverUrl}")
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	public String fetchAccessToken(String code) throws SsoProviderException {
		if (StringUtils.isBlank(code)) {
			log.warn("Failed to obtain access token with facebook sso provider: code is blank");
			throw new SsoProviderException(SsoProviderException.ErrorCode.NOT_AUTHENTICATED);
		}

		try {
			FacebookClient client = new DefaultFacebookClient(Version.VERSION_2_3);
			// The OAuth code exchange must present the same redirect URI that was used when the
			// code was issued, which is why it is rebuilt from serverUrl on each call.
			FacebookClient.AccessToken accessToken = client.obtainUserAccessToken(getAppId(), getAppSecret(), getRedirectUrl(), code);
			
			return accessToken.getAccessToken();
		} catch (FacebookException ex) {
			log.warn("Failed to obtain facebook access token: " + ex.getMessage());
			throw new SsoProviderException(SsoProviderException.ErrorCode.NOT_AUTHENTICATED);
		}
	}
	
	/**
	 * Reads "appId" from this service's SSO parameters; a blank or absent value is treated as
	 * misconfiguration, which the servlet reports as 500.
	 */
	private String getAppId() throws SsoProviderException {
		String appId = getString("appId", null);
		if (StringUtils.isBlank(appId)) {
			log.warn("Invalid appId parameter for facebook sso provider: " + appId);
			throw new SsoProviderException(SsoProviderException.ErrorCode.INVALID_CONFIGURATION);
		}
		return appId;
	}

	private String getAppSecret() throws SsoProviderException {
		String appSecret = getString("appSecret", null);
		if (StringUtils.isBlank(appSecret)) {
			log.warn("Invalid appSecret parameter for facebook sso provider: " + appSecret);
			throw new SsoProviderException(SsoProviderException.ErrorCode.INVALID_CONFIGURATION);
		}
		return appSecret;		
	}
	
	/**
	 * Appends "sso" with exactly one slash in between: a serverUrl of "x" and one of "x/" both
	 * give "x/sso".
	 */
	private String getRedirectUrl() {
		StringBuilder redirectUrl = new StringBuilder();
		
		if (serverUrl.endsWith("/")) {
			redirectUrl.append(serverUrl);
		} else {
			redirectUrl.append(serverUrl).append("/");
		}

		redirectUrl.append("sso");
		
		return redirectUrl.toString();
	}

	@Override
	public SsoUser fetchUser(HttpServletRequest request) throws SsoProviderException {
		return fetchUser(request.getParameter("accessToken"));
	}

	@Override
	public SsoUser fetchUser(String accessToken) throws SsoProviderException {
		if (StringUtils.isBlank(accessToken)) {
			log.warn("Failed to authenticated user with facebook sso provider: accessToken is blank");
			throw new SsoProviderException(SsoProviderException.ErrorCode.NOT_AUTHENTICATED);
		}
		
		// Verification runs before the profile fetch, so a token that Facebook accepts but that
		// belongs to another app is rejected before any user data is read.
		verifyAccessToken(accessToken);
		
		FacebookClient client = new DefaultFacebookClient(accessToken, Version.VERSION_2_3);
		com.restfb.types.User user = client.fetchObject("me", com.restfb.types.User.class);

		log.trace("Got user with facebook sso provider: " + user);
		
		// An email is required because the servlet uses it as the username and to look for an
		// existing account.
		if (user == null || StringUtils.isBlank(user.getEmail())) {
			log.warn("Failed to authenticated user with facebook sso provider: got user is null or email is blank");
			throw new SsoProviderException(SsoProviderException.ErrorCode.NOT_AUTHENTICATED);
		}
			
		SsoUser ssoUser = new SsoUser();
		ssoUser.setId(user.getId());
		ssoUser.setEmail(user.getEmail());
		ssoUser.setFirstName(user.getFirstName());
		ssoUser.setLastName(user.getLastName());
		
		return ssoUser;
	}

	@Override
	public SsoUser fetchUser(String email, String password) throws SsoProviderException {
		return null;
	}

	private void verifyAccessToken(String accessToken) throws SsoProviderException {
		String appId = getAppId();
		FacebookClient.DebugTokenInfo tokenInfo;
		try {
			FacebookClient.AccessToken appAccessToken = new DefaultFacebookClient(Version.VERSION_2_3).obtainAppAccessToken(appId, getAppSecret());
			tokenInfo = new DefaultFacebookClient(appAccessToken.getAccessToken(), Version.VERSION_2_3).debugToken(accessToken);
		} catch (FacebookException ex) {
			log.warn("Failed to inspect facebook access token: " + ex.getMessage());
			throw new SsoProviderException(SsoProviderException.ErrorCode.NOT_AUTHENTICATED);
		}
		// isValid may return null, so Boolean.TRUE.equals counts null as invalid; comparing the
		// app id rejects tokens issued to any other app.
		if (tokenInfo == null || !Boolean.TRUE.equals(tokenInfo.isValid()) || !appId.equals(tokenInfo.getAppId())) {
			log.warn("Failed to authenticated user with facebook sso provider: access token is not valid for this application");
			throw new SsoProviderException(SsoProviderException.ErrorCode.NOT_AUTHENTICATED);
		}
	}

}
