/*
 * Sends REST requests to a cluster of servers and turns their JSON replies into Response objects.
 * The device-targeted get, post, put and delete first find the node serving a device: they check
 * the session cache, and otherwise ask each configured gd server and cache the answer. They then
 * retry that URL up to tryCount times and follow at most one ANOTHER_NODE_CONNECTED redirect. The
 * path-only overloads skip the device lookup and take configured gd server URLs from a Rotator
 * until one replies. Every HTTP call goes through makeHttpRequest, which builds a new client per
 * request, shuts it down afterwards and reports any failure as null, the signal every retry loop
 * waits on.
 */
package pl.solrivo.containerserver.connector;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.weldenor.gdserver.rest.model.Bytes;
import com.weldenor.gdserver.rest.model.RegisteredBatch;
import com.weldenor.gdserver.rest.response.GetDeviceServerUrlResponse;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.rest.response.SetRegisteredResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.impl.DeviceSessions;
import pl.solrivo.restserver.util.Utils;

@Component
public class Connector implements ApplicationContextAware {

	private static Logger log = Logger.getLogger(Connector.class);

	/**
	 * Used only to look up the urlBuilder bean by name each time a URL is built.
	 */
	private ApplicationContext applicationContext;

	/**
	 * Device-to-node URL cache. getServerUrl reads it before discovery and adds to it after a
	 * successful discovery. Its URLs are also the first fallback for requests without a device,
	 * and the first servers asked by getVeryfiedServerUrl.
	 */
	private DeviceSessions sessions;
	private ParameterService parameterService;

	/**
	 * When true, getHttpClient builds a client with its own SSL setup and a scheme registry
	 * holding only the request's scheme and port. Otherwise a default client is created.
	 */
	private boolean allowSelfSignedCertificates;

	/**
	 * Attempts per URL in the *WithRetry methods, and the value handed to each Rotator. In the
	 * retry loops a value of 0 removes the limit. Defaults to 1.
	 */
	private int tryCount;
	/**
	 * Pause in milliseconds after a failed attempt. Defaults to 100.
	 */
	private long trySleep;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Autowired
	@Required
	public void setSessions(DeviceSessions sessions) {
		this.sessions = sessions;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Value("${CommServerConnector.allowSelfSignedCertificates:false}")
	public void setAllowSelfSignedCertificates(
			boolean allowSelfSignedCertificates) {
		this.allowSelfSignedCertificates = allowSelfSignedCertificates;
	}

	@Value("${CommServerConnector.try.count:1}")
	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}

	/**
	 * The property key literally contains "[ms]". The value goes straight to Thread.sleep, so it
	 * is read as milliseconds.
	 */
	@Value("${CommServerConnector.try.sleep[ms]:100}")
	public void setTrySleep(long trySleep) {
		this.trySleep = trySleep;
	}

	public Response get(String deviceId, String path,
			Map<String, String> params, Class<? extends Response> responseClass) {
		log.trace(new StringBuilder("start get(deviceId=").append(deviceId)
				.append(", path=").append(path).append(", params=")
				.append(params).append(", responseClass=").append(responseClass)
				.append(")").toString());

		// A null deviceId is allowed; getServerUrl then picks any known node instead of a
		// device-specific one.
		String serverUrl = getServerUrl(deviceId);
		if (serverUrl == null) {
			log.info(new StringBuilder("Not found serverUrl for deivceId=")
					.append(deviceId).append(")").toString());
			// When no node can be found, the caller gets a status-only response of the requested
			// class rather than null. It is null only if createResponse cannot build one.
			return createResponse(responseClass,
					Response.Status.CLUSTER_NOT_CONNECTED);
		}

		UrlBuilder urlBuilder = getUrlBuilder().setUrl(serverUrl).setPath(path)
				.setParams(params);
		String url = urlBuilder.build();

		// A null result means every try failed. It is turned into CLUSTER_NOT_CONNECTED below, so
		// callers need not check for null.
		Response response = getWithRetry(url, responseClass);
		if (response == null) {
			return createResponse(responseClass,
					Response.Status.CLUSTER_NOT_CONNECTED);
		}

		// Only one redirect is followed. The second result is returned as it is: it may be null or
		// carry another redirect status. The session cache still holds the old node for this
		// device.
		if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
			log.debug(new StringBuilder("Redirecting GET command to ")
					.append(response.getServerUrl()).toString());
			urlBuilder = getUrlBuilder().setUrl(response.getServerUrl())
					.setPath(path).setParams(params);
			url = urlBuilder.build();
			response = getWithRetry(url, responseClass);
		}

		return response;
	}

	/**
	 * Cluster-wide variant with no device lookup. Unlike the device variant, it returns null, not
	 * a status response, when the Rotator yields no further URL before any reply arrives.
	 */
	public Response get(String path, Map<String, String> params,
			Class<? extends Response> responseClass) {

		log.trace(new StringBuilder("start get(path=").append(path)
				.append(", params=").append(params).append(", responseClass=")
				.append(responseClass).append(")").toString());

		Set<String> gdServerUrls = getGdServerUrls();
		// The URL set is a HashSet, so the list order handed to the Rotator is not the configured
		// order.
		Rotator rotator = new Rotator(new ArrayList<String>(gdServerUrls), tryCount);

		String serverUrl = null;
		Response response = null;

		while (response == null
				&& (serverUrl = rotator.get()) != null) {
			log.trace(new StringBuilder(
					"Executing GET method for path=").append(path)
					.append(" and serverUrl=").append(serverUrl).toString());

			String url = getUrlBuilder().setUrl(serverUrl).setPath(path)
					.setParams(params).build();

			// Each pick gets a single attempt; repetition comes only from the Rotator handing out
			// URLs again.
			response = get(url, responseClass);
			
			// Sleeps after every failed attempt, the last one included, before asking the Rotator
			// again.
			if (response == null) {
				sleep(trySleep);
			}
		}
		
		return response;
	}

	/**
	 * An interrupt only cuts the pause short. The interrupt flag is set again so the calling
	 * thread can still see it.
	 */
	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ignore) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Resolves the node URL. A null deviceId picks any known URL. Otherwise the session cache is
	 * used, then discovery. A discovered URL is cached so later calls skip discovery; a failed
	 * discovery is not cached, so the next call tries again.
	 */
	private String getServerUrl(String deviceId) {
		log.trace(new StringBuilder("start getServerUrl(deviceId=")
				.append(deviceId).append(")").toString());
		String serverUrl = null;
		if (deviceId == null) {
			log.debug("Unspecified deviceId. Searching for any CommServer url...");
			return searchForServerUrl();
		} else {
			serverUrl = sessions.get(deviceId);

			if (serverUrl == null) {
				log.trace(new StringBuilder("Not found serverUrl for device ")
						.append(deviceId).append(". Discovering...").toString());
				serverUrl = discoveryServerUrl(deviceId);
				log.trace(new StringBuilder("Discoverded serverUrl=")
						.append(serverUrl).toString());
				if (serverUrl != null) {
					sessions.add(deviceId, serverUrl);
				}
			}
		}
		return serverUrl;
	}

	/**
	 * Prefers a URL from active sessions, then the first configured gd server URL. Both come from
	 * sets, so which element is taken is unspecified. Returns null only when both sets are empty.
	 */
	private String searchForServerUrl() {
		Set<String> urls = sessions.getUrls();
		if (urls.isEmpty()) {
			Set<String> gdServerUrls = getGdServerUrls();
			if (!gdServerUrls.isEmpty()) {
				return gdServerUrls.iterator().next();
			}
			log.warn("Not found any url to CommServer");
			return null;
		} else {
			return urls.iterator().next();
		}
	}

	/**
	 * Retries one URL until a non-null response arrives. Example with tryCount 3: failures on
	 * tries 1 and 2 are each followed by a sleep, and a third failure ends the loop without one.
	 * With tryCount 0 the loop has no bound and runs until a response arrives.
	 */
	private Response getWithRetry(String url, Class<? extends Response> responseClass) {
		Response response = null;
		int tries = 0;
		while (response == null && (tries < tryCount || tryCount == 0)) {
			tries++;
			log.trace(new StringBuilder("Trying to send GET ").append(url)
					.append(" for ").append(tries).append(" time").toString());
			response = get(url, responseClass);
			if (response != null) {
				break;
			} else if (tries < tryCount) {
				sleep(trySleep);
			}
		}
		return response;
	}

	/**
	 * Shared by every verb. A non-null result is always a parsed body. Null means there was no
	 * entity or some exception occurred (I/O, SSL setup or JSON parsing), and the callers' loops
	 * count that as a failed try.
	 */
	private Response makeHttpRequest(HttpRequestBase httpRequest, Class<? extends Response> responseClass) {
		HttpClient httpClient = null;
		String response = null;
		try {
			httpClient = getHttpClient(httpRequest);

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// A status other than 200 is only logged. The body is still deserialized, so an error
			// payload that parses into the response class is returned like a success.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				log.debug(new StringBuilder("Received ")
						.append(httpResponse.getStatusLine().getStatusCode())
						.append(" ")
						.append(httpResponse.getStatusLine().getReasonPhrase())
						.append(" for GET ").append(httpRequest.getURI().toString())
						.toString());
			}
			if (httpResponse.getEntity() != null) {
				response = EntityUtils.toString(httpResponse.getEntity());
			} else {
				log.warn(new StringBuilder(
						"Missing response entity for executed ").append(httpRequest.getMethod())
						.append(" command with url=").append(httpRequest.getURI().toString())
						.toString());
				// Returned without deserializing, which counts as a failed try.
				return null;
			}

			log.trace(new StringBuilder("Response: ").append(response).toString());
			return deserialize(response, responseClass);
		} catch (Exception ex) {
			// The response variable is still null unless the failure came after the body was read,
			// for example during deserialization.
			log.error(new StringBuilder(
					"Failed to execute GET command with url=")
					.append(httpRequest.getURI().toString())
					.append(". Got response: ").append(response)
					.append(". Cause: ").append(ex.getMessage()).toString());

			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return null;
		} finally {
			// Each request owns its client, so shutting down its connection manager here releases
			// the connection whether the call succeeded or threw.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	private Response get(String url, Class<? extends Response> responseClass) {
		log.trace(new StringBuilder("start get(url=").append(url)
				.append(", responseClass=").append(responseClass).append(")")
				.toString());

		return makeHttpRequest(new HttpGet(url), responseClass);
	}

	/**
	 * Creates a new client for every request; nothing is pooled across calls.
	 */
	private HttpClient getHttpClient(HttpRequestBase request)
			throws NoSuchAlgorithmException, KeyManagementException {
		HttpClient httpClient = null;
		if (allowSelfSignedCertificates) {
			log.trace("Creating httpclient accepted self-signed certificates");
			X509HostnameVerifier verifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
			SSLContext sslContext = SSLContext.getInstance("SSL");
			// Accepts any certificate; only used when self-signed certificates are allowed
			sslContext.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				@Override
				public void checkServerTrusted(
						final X509Certificate[] chain, final String authType)
						throws CertificateException {
				}

				@Override
				public void checkClientTrusted(
						final X509Certificate[] chain, final String authType)
						throws CertificateException {
				}
			} }, new SecureRandom());

			SSLSocketFactory sf = new SSLSocketFactory(sslContext);
			sf.setHostnameVerifier(verifier);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			URI uri = request.getURI();
			log.trace(new StringBuilder("Creating httpclient for scheme=")
					.append(uri.getScheme()).append(" and port=")
					.append(uri.getPort()).toString());
			int port = uri.getPort();
			if (uri.getScheme().equals("https")) {
				schemeRegistry.register(new Scheme("https", port != -1 ? port : 443, sf));
			} else {
				schemeRegistry.register(new Scheme("http", port != -1 ? port : 80,
						PlainSocketFactory.getSocketFactory()));
			}
			// A single-connection manager is enough because this client serves exactly one
			// request.
			ClientConnectionManager cm = new SingleClientConnManager(
					schemeRegistry);
			httpClient = new DefaultHttpClient(cm);
		} else {
			log.trace("Creating default httpclient");
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}

	/**
	 * Configures a new Gson on every call with two adapters. Date fields are parsed from strings
	 * in the pattern yyyy-MM-dd HH:mm:ss by Utils.parseDate. Bytes fields are decoded from Base64
	 * text. Malformed JSON throws, and makeHttpRequest turns that into null.
	 */
	private Response deserialize(String json, Class<? extends Response> responseClass) {
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
				return Utils.parseDate(json.getAsString(), "yyyy-MM-dd HH:mm:ss");
			}
		});
		gsonBuilder.registerTypeAdapter(Bytes.class, new JsonDeserializer<Bytes>() {
			@Override
			public Bytes deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
				return new Bytes(Base64.decodeBase64(json.getAsString()));
			}
		});
		Gson gson = gsonBuilder.create();

		// Gson fills only the fields present in the JSON; missing ones keep the defaults of the
		// response class.
		return gson.fromJson(json, responseClass);
	}

	/**
	 * Looks the builder up by name on each call and configures it through chained setters. Whether
	 * calls share an instance depends on the bean's scope in the context.
	 */
	private UrlBuilder getUrlBuilder() {
		return (UrlBuilder) applicationContext.getBean("urlBuilder");
	}

	private String discoveryServerUrl(String deviceId) {
		log.trace(new StringBuilder("start discoveryServerUrl(deviceId=")
				.append(deviceId).append(")").toString());
		// Discovery only asks the configured gd servers, never the node URLs held in sessions.
		Set<String> gdServerUrls = getGdServerUrls();
		return discoveryServerUrl(gdServerUrls, deviceId);
	}

	/**
	 * Asks each server in turn and stops at the first that reports a URL. Returns null when the
	 * set is empty or no server answers with SUCCESS.
	 */
	private String discoveryServerUrl(Set<String> gdServerUrls, String deviceId) {
		Iterator iterator = gdServerUrls.iterator();
		String url;
		do {
			if (!iterator.hasNext())
				return null;
			String gdServerUrl = (String) iterator.next();
			url = discoveryServerUrl(gdServerUrl, deviceId);
		} while (url == null);

		return url;
	}

	private String discoveryServerUrl(String gdServerUrl, String deviceId) {
		log.trace(new StringBuilder("start discoveryServerUrl(gdServerUrl=")
				.append(gdServerUrl).append(", deviceId=").append(deviceId)
				.append(")").toString());
		String url = new StringBuilder(String.valueOf(gdServerUrl)).append("/rest/device/")
				.append(deviceId).append("/serverUrl").toString();
		Response baseResponse = get(url, GetDeviceServerUrlResponse.class);
		if (baseResponse == null)
			return null;
		GetDeviceServerUrlResponse response = (GetDeviceServerUrlResponse) baseResponse;
		return response.getStatus() == Response.Status.SUCCESS ? response
				.getServerUrl() : null;
	}

	/**
	 * Reads the GDSERVER_ADDRESSES parameter as a semicolon-separated list and trims each entry.
	 * The HashSet drops duplicates, so "a; b;a" gives {a, b}. A missing parameter returns an
	 * immutable empty set.
	 */
	private Set<String> getGdServerUrls() {
		Set<String> urls = new HashSet<String>();
		String joinedUrls = parameterService.getParameterValue(ParameterService.ParameterCode.GDSERVER_ADDRESSES);
		if (joinedUrls == null)
			return Collections.emptySet();
		String[] splitedUrls = joinedUrls.split(";");
		for (int i = 0; i < splitedUrls.length; i++) {
			urls.add(splitedUrls[i].trim());
		}

		return urls;
	}

	/**
	 * Same flow as the cluster-wide get, sending the entity in a POST. The params also end up in
	 * the URL through the builder.
	 */
	public Response post(String path, Map<String, String> params,
			HttpEntity entity, Class<? extends Response> responseClass) {
		log.trace(new StringBuilder("start post(path=").append(path)
				.append(", params=").append(params).append(", entity=")
				.append(entity).append(", responseClass=").append(responseClass)
				.append(")").toString());

		// The server list is re-read from parameters on every call, so configuration changes apply
		// to the next request.
		Set<String> gdServerUrls = getGdServerUrls();
		Rotator rotator = new Rotator(new ArrayList<String>(gdServerUrls), tryCount);

		String serverUrl = null;
		Response response = null;

		while (response == null && (serverUrl = rotator.get()) != null) {
			log.trace(new StringBuilder(
					"Executing POST method for path=").append(path)
					.append(" and serverUrl=").append(serverUrl).toString());

			String url = getUrlBuilder().setUrl(serverUrl).setPath(path)
					.setParams(params).build();

			response = postInternal(url, params, entity, responseClass);
			
			if (response == null) {
				sleep(trySleep);
			}
		}
		
		return response;
	}

	/**
	 * Same resolution, retry and single-redirect rules as the device-targeted get. The same entity
	 * is sent again on each try and on the redirect.
	 */
	public Response post(String deviceId, String path,
			Map<String, String> params, HttpEntity entity,
			Class<? extends Response> responseClass) {
		String serverUrl = getServerUrl(deviceId);
		if (serverUrl == null) {
			log.info(new StringBuilder("Not found serverUrl for deivceId=")
					.append(deviceId).append(")").toString());
			return createResponse(responseClass,
					Response.Status.CLUSTER_NOT_CONNECTED);
		}

		UrlBuilder urlBuilder = getUrlBuilder().setUrl(serverUrl).setPath(path)
				.setParams(params);
		String url = urlBuilder.build();

		Response response = postWithRetry(url, params, entity, responseClass);
		if (response == null) {
			return createResponse(responseClass,
					Response.Status.CLUSTER_NOT_CONNECTED);
		}

		if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
			log.debug(new StringBuilder("Redirecting POST command to ")
					.append(response.getServerUrl()).toString());
			urlBuilder = getUrlBuilder().setUrl(response.getServerUrl())
					.setPath(path).setParams(params);
			url = urlBuilder.build();
			response = postWithRetry(url, params, entity, responseClass);
		}

		return response;
	}

	/**
	 * Builds a status-only response through the class's public constructor taking Response.Status.
	 * If that constructor is missing or throws, the stack trace is printed and null is returned,
	 * which the public methods pass on to their callers.
	 */
	private <T extends Response> T createResponse(Class<T> clazz,
			Response.Status status) {
		log.trace(new StringBuilder("start createResponse(clazz=")
				.append(clazz).append(", status=").append(status).append(")")
				.toString());
		try {
			Constructor<T> ctor = clazz
					.getConstructor(new Class[] { Response.Status.class });
			return ctor.newInstance(new Object[] { status });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same counting and sleeping rules as getWithRetry, but each try sends a POST with the given
	 * entity.
	 */
	private Response postWithRetry(String url, Map<String, String> params,
			HttpEntity entity, Class<? extends Response> responseClass) {
		
		Response response = null;
		int tries = 0;
		while (response == null && (tries < tryCount || tryCount == 0)) {
			tries++;
			log.trace(new StringBuilder("Trying to send POST ").append(url)
					.append(" for ").append(tries).append(" time").toString());
			response = postInternal(url, params, entity, responseClass);
			if (response != null) {
				break;
			} else if (tries < tryCount) {
				sleep(trySleep);
			}
		}
		return response;
	}

	private Response postInternal(String url, Map<String, String> params,
			HttpEntity entity, Class<? extends Response> responseClass) {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(entity);
		return makeHttpRequest(httpPost, responseClass);
	}

	/**
	 * Same resolution, retry and single-redirect rules as the device-targeted get, using PUT with
	 * the entity.
	 */
	public Response put(String deviceId, String path,
			Map<String, String> params, HttpEntity entity,
			Class<? extends Response> responseClass) {
		String serverUrl = getServerUrl(deviceId);
		if (serverUrl == null) {
			log.info(new StringBuilder("Not found serverUrl for deivceId=")
					.append(deviceId).append(")").toString());
			return createResponse(responseClass,
					Response.Status.CLUSTER_NOT_CONNECTED);
		}

		UrlBuilder urlBuilder = getUrlBuilder().setUrl(serverUrl).setPath(path)
				.setParams(params);
		String url = urlBuilder.build();

		Response response = putWithRetry(url, params, entity, responseClass);
		if (response == null) {
			return createResponse(responseClass,
					Response.Status.CLUSTER_NOT_CONNECTED);
		}

		if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
			log.debug(new StringBuilder("Redirecting PUT command to ")
					.append(response.getServerUrl()).toString());
			urlBuilder = getUrlBuilder().setUrl(response.getServerUrl())
					.setPath(path).setParams(params);
			url = urlBuilder.build();
			response = putWithRetry(url, params, entity, responseClass);
		}

		return response;

	}

	/**
	 * Cluster-wide PUT, also used by setRegistered and batchRegistered. Returns null when the
	 * Rotator runs out before any reply.
	 */
	public Response put(String path, Map<String, String> params,
			HttpEntity entity, Class<? extends Response> responseClass) {
		log.trace(new StringBuilder("start put(path=").append(path)
				.append(", params=").append(params).append(", entity=")
				.append(entity).append(", responseClass=").append(responseClass)
				.append(")").toString());

		Set<String> gdServerUrls = getGdServerUrls();
		Rotator rotator = new Rotator(new ArrayList<String>(gdServerUrls), tryCount);

		String serverUrl = null;
		Response response = null;

		while (response == null && (serverUrl = rotator.get()) != null) {
			log.trace(new StringBuilder(
					"Executing PUT method for path=").append(path)
					.append(" and serverUrl=").append(serverUrl).toString());

			String url = getUrlBuilder().setUrl(serverUrl).setPath(path)
					.setParams(params).build();

			response = putInternal(url, entity, responseClass);
			
			if (response == null) {
				sleep(trySleep);
			}
		}
		
		return response;
	}

	/**
	 * Same counting and sleeping rules as getWithRetry, sending PUT each time.
	 */
	private Response putWithRetry(String url, Map<String, String> params,
			HttpEntity entity, Class<? extends Response> responseClass) {
		
		Response response = null;
		int tries = 0;
		while (response == null && (tries < tryCount || tryCount == 0)) {
			tries++;
			log.trace(new StringBuilder("Trying to send PUT ").append(url)
					.append(" for ").append(tries).append(" time").toString());
			response = putInternal(url, entity, responseClass);
			if (response != null) {
				break;
			} else if (tries < tryCount) {
				sleep(trySleep);
			}
		}
		return response;
	}

	private Response putInternal(String url, HttpEntity entity,
			Class<? extends Response> responseClass) {
		HttpPut httpPut = new HttpPut(url);
		httpPut.setEntity(entity);
		return makeHttpRequest(httpPut, responseClass);
	}

	/**
	 * Sent cluster-wide, not to the device's node. The flag travels only in the path's query
	 * string, with no params and no body.
	 */
	public SetRegisteredResponse setRegistered(String deviceId, boolean registered) {
		log.trace(new StringBuilder("start setRegistered(deviceId=").append(deviceId)
				.append(", registered=").append(registered).append(")").toString());
		String path = getSetRegisteredPath(deviceId, registered);
		return (SetRegisteredResponse) put(path, null, null,
				SetRegisteredResponse.class);
	}
	
	/**
	 * Example: device d1 with registered true gives /rest/device/d1/registered?registered=true.
	 */
	private String getSetRegisteredPath(String deviceId, boolean registered) {
		return new StringBuilder("/rest/device/").append(deviceId)
				.append("/registered?registered=").append(registered).toString();
	}

	/**
	 * Wraps the batch in an entity through Utils.createEntity. If that throws
	 * UnsupportedEncodingException, a FAILURE response is returned and nothing is sent. Otherwise
	 * the result may be null when no server answers.
	 */
	public Response batchRegistered(Map<String, Boolean> batch) {
		log.trace(new StringBuilder("start batchRegistered(batch=").append(Utils.getSize(batch)).append(")").toString());
		try {
			HttpEntity entity = Utils.createEntity(new RegisteredBatch(batch));
			return put("/rest/registered", null, entity, Response.class);
		} catch (UnsupportedEncodingException ex) {
			return new Response(Response.Status.FAILURE);
		}
	}

	/**
	 * Cluster-wide DELETE with the same Rotator loop and sleep-after-failure rule as the
	 * cluster-wide get.
	 */
	public Response delete(String path, Map<String, String> params,
			Class<? extends Response> responseClass) {
		log.trace(new StringBuilder("start delete(path=").append(path)
				.append(", params=").append(params).append(", responseClass=")
				.append(responseClass).append(")").toString());

		Set<String> gdServerUrls = getGdServerUrls();
		Rotator rotator = new Rotator(new ArrayList<String>(gdServerUrls), tryCount);

		String serverUrl = null;
		Response response = null;

		while (response == null
				&& (serverUrl = rotator.get()) != null) {
			log.trace(
					new StringBuilder("Executing DELETE method for path=")
							.append(path).append(" and serverUrl=")
							.append(serverUrl).toString());

			String url = getUrlBuilder().setUrl(serverUrl).setPath(path)
					.setParams(params).build();

			response = delete(url, responseClass);
			
			if (response == null) {
				sleep(trySleep);
			}
		}
		
		return response;
	}

	/**
	 * Same resolution, retry and single-redirect rules as the device-targeted get, using DELETE.
	 */
	public Response delete(String deviceId, String path,
			Map<String, String> params, Class<? extends Response> responseClass) {
		log.trace(new StringBuilder("start delete(deviceId=").append(deviceId)
				.append(", path=").append(path).append(", params=")
				.append(params).append(", responseClass=").append(responseClass)
				.append(")").toString());
		String serverUrl = getServerUrl(deviceId);
		if (serverUrl == null) {
			log.info(new StringBuilder("Not found serverUrl for deivceId=")
					.append(deviceId).append(")").toString());
			return createResponse(responseClass,
					Response.Status.CLUSTER_NOT_CONNECTED);
		}

		UrlBuilder urlBuilder = getUrlBuilder().setUrl(serverUrl).setPath(path)
				.setParams(params);
		String url = urlBuilder.build();

		Response response = deleteWithRetry(url, responseClass);
		if (response == null) {
			return createResponse(responseClass,
					Response.Status.CLUSTER_NOT_CONNECTED);
		}

		if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
			log.debug(new StringBuilder("Redirecting DELETE command to ")
					.append(response.getServerUrl()).toString());
			urlBuilder = getUrlBuilder().setUrl(response.getServerUrl())
					.setPath(path).setParams(params);
			url = urlBuilder.build();
			response = deleteWithRetry(url, responseClass);
		}

		return response;
	}

	/**
	 * Same counting and sleeping rules as getWithRetry, sending DELETE each time.
	 */
	private Response deleteWithRetry(String url,
			Class<? extends Response> responseClass) {
		Response response = null;
		int tries = 0;
		while (response == null && (tries < tryCount || tryCount == 0)) {
			tries++;
			log.trace(new StringBuilder("Trying to send DELETE ").append(url)
					.append(" for ").append(tries).append(" time").toString());
			response = delete(url, responseClass);
			if (response != null) {
				break;
			} else if (tries < tryCount) {
				sleep(trySleep);
			}
		}
		return response;
	}

	private Response delete(String url, Class<? extends Response> responseClass) {
		log.trace(new StringBuilder("start delete(url=").append(url)
				.append(", responseClass=").append(responseClass).append(")")
				.toString());
		return makeHttpRequest(new HttpDelete(url), responseClass);
	}

	/**
	 * Skips the session cache lookup and asks again. It first queries the node URLs known from
	 * sessions with the same /rest/device/<id>/serverUrl request, then the configured gd servers.
	 * The result is not stored in sessions. An id that Utils.isBlank accepts returns null at once.
	 */
	public String getVeryfiedServerUrl(String deviceId) {
		log.trace(new StringBuilder("start getVeryfiedServerUrl(deviceId=")
				.append(deviceId).append(")").toString());

		if (Utils.isBlank(deviceId))
			return null;
		String url = discoveryServerUrl(sessions.getUrls(), deviceId);
		if (url == null) {
			url = discoveryServerUrl(getGdServerUrls(), deviceId);
		}
		return url;
	}
}
