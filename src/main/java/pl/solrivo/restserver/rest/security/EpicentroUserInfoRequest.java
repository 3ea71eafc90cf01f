/*
 * Looks up one user in an external single sign-on service through an HTTP client. A request object
 * is built in one of two modes: with a token to check, or with a username and password. execute
 * reads the service base address from the stored SSO parameters. It then sends either a GET to
 * /userinfo or a form POST to /authenticate and maps the JSON reply onto UserInfo. Lookup and
 * network failures are logged and turned into a null result.
 */
package pl.solrivo.restserver.rest.security;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import pl.solrivo.hm.WebViewer.shared.model.SSOService;
import pl.solrivo.restserver.db.dao.SSOParameterDAO;
import pl.solrivo.restserver.db.main.SSOParameterEntity;

/**
 * User info request to the Epicentro SSO service: either with a token issued by the service
 * (check_token) or with the user's credentials. The service address is the SSO parameter "url".
 */
public class EpicentroUserInfoRequest {

	private static Logger log = Logger.getLogger(EpicentroUserInfoRequest.class);

	public static final String URL_PARAMETER = "url";

	/**
	 * Maps snake_case JSON keys to the camel-case fields of UserInfo, e.g. "first_name" to
	 * firstName and "auth_token" to authToken; JSON keys with no matching field are ignored.
	 */
	private static final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	public static class UserInfo {
		public String id;
		public String email;
		public String firstName;
		public String lastName;
		public String cpe;
		public String authToken;
		public String error;
	}

	private String token;
	private String username;
	private String password;
	private SSOService ssoService;
	private SSOParameterDAO ssoParameterDAO;

	public EpicentroUserInfoRequest(String token, SSOService ssoService, SSOParameterDAO ssoParameterDAO) {
		this.token = token;
		this.ssoService = ssoService;
		this.ssoParameterDAO = ssoParameterDAO;
	}

	public EpicentroUserInfoRequest(String username, String password, SSOService ssoService, SSOParameterDAO ssoParameterDAO) {
		this.username = username;
		this.password = password;
		this.ssoService = ssoService;
		this.ssoParameterDAO = ssoParameterDAO;
	}

	/**
	 * @return user info, with error set when the service refused; null when the service is not configured or can't be reached
	 */
	public UserInfo execute() throws KeyManagementException, NoSuchAlgorithmException {
		SSOParameterEntity url = ssoParameterDAO.findSSOParameter(ssoService.getName(), URL_PARAMETER);
		if (url == null || url.getValue() == null) {
			log.warn("No '" + URL_PARAMETER + "' parameter for SSO service " + ssoService.getName());
			return null;
		}
		try {
			HttpUriRequest request;
			// The token decides the mode. The token constructor leaves username and password null,
			// and the credential constructor leaves token null, so a null token sends the POST.
			if (token != null) {
				// URIBuilder encodes the token as a query parameter, so characters such as "&"
				// inside it cannot split the query.
				request = new HttpGet(new URIBuilder(url.getValue() + "/userinfo").addParameter("check_token", token).build());
			} else {
				HttpPost post = new HttpPost(url.getValue() + "/authenticate");
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new BasicNameValuePair("username", username));
				form.add(new BasicNameValuePair("password", password));
				// The form values are URL-encoded as UTF-8 into the request body.
				post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
				request = post;
			}
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null arguments make the context use the platform's default key managers, trust
			// managers and random source. A failure here, or in getInstance above, throws
			// KeyManagementException or NoSuchAlgorithmException; the catch below does not handle
			// these, so they reach the caller.
			sslContext.init(null, null, null);
			try (CloseableHttpClient httpClient = HttpClients.custom().setSSLContext(sslContext).build()) {
				HttpResponse response = httpClient.execute(request);
				// The body is read and parsed whatever the status code is; the code is only
				// written to the debug log.
				String body = EntityUtils.toString(response.getEntity(), "UTF-8");
				log.debug("SSO service answered " + response.getStatusLine().getStatusCode());
				// A body that is not valid JSON throws JsonSyntaxException, a RuntimeException,
				// which ends in the null result below.
				return gson.fromJson(body, UserInfo.class);
			}
		} catch (IOException | java.net.URISyntaxException | RuntimeException e) {
			log.warn("SSO user info request failed: " + e.getMessage());
			return null;
		}
	}
}
