/*
 * Sends push messages to Android devices through the C2DM send endpoint and keeps the device
 * subscription table in step with the replies. sendMessage builds a form-encoded body and finds an
 * auth token. The token is cached as a ParameterService parameter; when it is absent, getToken
 * fetches one by login. sendMessage then hands the request to performSending. The first attempt
 * runs on the caller's thread. Auth failures, 503 replies and quota errors reschedule
 * performSending on daemon Timer threads. The shared retries counter is only touched while holding
 * a lock on this service.
 */
package pl.solrivo.restserver.service.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.HttpClientFactory;
import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.rest.response.UnregisterDeviceResponse;
import pl.solrivo.restserver.rest.response.UpdateDeviceResponse;
import pl.solrivo.restserver.service.AndroidNotificationService;
import pl.solrivo.restserver.service.ParameterService;

@Service
public class AndroidNotificationServiceImpl implements AndroidNotificationService {

	public static final String PARAM_REGISTRATION_ID = "registration_id";

	public static final String PARAM_DELAY_WHILE_IDLE = "delay_while_idle";

	public static final String PARAM_COLLAPSE_KEY = "collapse_key";

	private static final String UTF8 = "UTF-8";

	/**
	 * Values read from the Error= line of a send reply. The two quota values cause a resend after
	 * 5 seconds; the other three delete the C2DM subscription for the registration id.
	 */
	private static final String DEVICE_QUOTA_EXCEEDED = "DeviceQuotaExceeded";

	private static final String QUOTA_EXCEEDED = "QuotaExceeded";

	private static final String MISSING_REGISTRATION = "MissingRegistration";

	private static final String MISMATCH_SENDER_ID = "MismatchSenderId";

	private static final String NOT_REGISTERED = "NotRegistered";

	private static Logger log = Logger
			.getLogger(AndroidNotificationServiceImpl.class);

	private ParameterService parameterService;

	/**
	 * Counts consecutive 503 replies and is shared by every sending and timer thread. It widens
	 * the random back-off, and any reply handled past the 503 branch resets it to 0.
	 */
	int retries = 0;

	@Autowired
	private EventNotificationDAO eventNotificationDAO;

	private HttpClientFactory httpClientFactory;

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Autowired
	@Required
	public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}

	/**
	 * @param eventNotificationDAO
	 *            the eventNotificationDAO to set
	 */
	public void setEventNotificationDAO(
			EventNotificationDAO eventNotificationDAO) {
		this.eventNotificationDAO = eventNotificationDAO;
	}

	/**
	 * Returns false only when no auth token can be found or fetched. Otherwise it returns true
	 * once the first attempt has run, whatever its outcome, because retries and cleanup happen
	 * inside performSending.
	 */
	@Override
	public boolean sendMessage(String registrationId, String payload) {
		log.trace("start sendMessage(registrationId=" + registrationId
				+ ", payload=" + payload);

		// The body is registration_id=<id>&collapse_key=0&<payload>. The payload is appended
		// verbatim, so callers must pass it already form-encoded as key=value pairs.
		StringBuilder postDataBuilder = new StringBuilder();
		postDataBuilder.append(PARAM_REGISTRATION_ID).append("=")
				.append(registrationId);
		postDataBuilder.append("&").append(PARAM_COLLAPSE_KEY).append("=")
				.append("0");

		byte[] postData = null;

		try {
			postDataBuilder.append("&").append(payload);
			postData = postDataBuilder.toString().getBytes(UTF8);
		} catch (UnsupportedEncodingException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
		}

		// A cached token is used as is. Only when the parameter is empty is a new one fetched and
		// stored, so later sends skip the login round trip.
		String authToken = parameterService
				.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN);

		if (authToken == null) {
			log.debug("Auth token is null");

			try {
				authToken = getToken();
			} catch (IOException e) {
				log.warn("Error occured while getting android auth token");
				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
			}

			if (authToken == null) {
				log.debug("Auth token is null again");
				return false;
			}

			log.debug("Auth token is set");
			parameterService
					.updateParameter(
							ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN,
							authToken);

		} else {
			log.debug("Auth token is set");
		}

		final HttpClient httpClient = httpClientFactory.getHttpClient();
		final HttpPost postMethod = new HttpPost(
				"https://android.clients.google.com/c2dm/send");

		postMethod.addHeader("Content-Type",
				"application/x-www-form-urlencoded;charset=UTF-8");
		postMethod.addHeader("Authorization", "GoogleLogin auth=" + authToken);

		ByteArrayEntity postEntity = new ByteArrayEntity(postData);
		postMethod.setEntity(postEntity);

		performSending(httpClient, postMethod, registrationId);

		return true;
	}

	/**
	 * Runs one send attempt and picks the next step from the status code and body: retry later,
	 * drop the registration, or finish. Each retry reuses the same HttpPost and client, so the
	 * body and any rewritten header carry over.
	 */
	private void performSending(final HttpClient httpClient,
			final HttpPost postMethod, final String registrationId) {
		log.trace("start performSending");

		try {
			HttpResponse response = httpClient.execute(postMethod);
			String line, retryAfterString = null, error = null;

			if (response == null || response.getEntity() == null) {
				log.error("Response is null");
				return;
			}

			int responseCode = response.getStatusLine().getStatusCode();
			log.debug("Response code=" + responseCode);

			// A 401 or 403 means the cached token was rejected. A new token is fetched and stored,
			// the header is rewritten from the stored value, and the same request is resent after
			// 5 seconds.
			if (responseCode == HttpStatus.SC_UNAUTHORIZED
					|| responseCode == HttpStatus.SC_FORBIDDEN) {
				log.warn("Unauthorized - need token");
				updateToken();
				postMethod.setHeader("Authorization", "GoogleLogin auth="
						+ parameterService.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN));
				// Closing the unread body releases the connection so the client can be reused by
				// the scheduled retry.
				response.getEntity().getContent().close();
				// A daemon timer does not keep the JVM alive for a pending retry. run() cancels
				// the timer so its thread ends after the single task.
				final Timer timer = new Timer(true);
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						performSending(httpClient, postMethod, registrationId);
					}
				}, 5000);
				return;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			// On 503 the first body line may carry Retry-After=<seconds>. An empty body falls
			// through to the normal handling below.
			if (responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
				if ((line = reader.readLine()) != null) {
					String retry = "Retry-After=";
					if (line.startsWith(retry)) {
						retryAfterString = line.substring(retry.length());
					}
					int currentRetries;
					synchronized (this) {
						currentRetries = ++retries;
					}
					log.debug("Retries number=" + currentRetries);

					long retryAfter = 5;

					if (retryAfterString != null
							&& retryAfterString.length() > 0) {
						retryAfter = Long.parseLong(retryAfterString);
					}

					// The delay in ms is (retryAfter + random * 2^retries * 100) * 1000. With the
					// default 5 s and retries = 1, it lies between 5,000 and 205,000 ms; with
					// retries = 3, the upper bound is 805,000 ms.
					long delay = (long) ((retryAfter + Math.random()
							* Math.pow(2, currentRetries) * 100) * 1000);

					reader.close();
					final Timer timer = new Timer(true);
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							performSending(httpClient, postMethod,
									registrationId);
						}
					}, delay);
					return;
				}
			}

			// success or legal error codes from Google, resetting retries to 0
			synchronized (this) {
				retries = 0;
			}

			while ((line = reader.readLine()) != null) {
				String errorPrefix = "Error=";
				if (line.startsWith(errorPrefix)) {
					error = line.substring(errorPrefix.length());
				}
			}

			if (error != null) {
				log.warn("Sending Android notification message error: " + error);

				// Quota errors are resent after a fixed 5 seconds, independent of the 503 back-off
				// counter.
				if (error.equals(QUOTA_EXCEEDED)
						|| error.equals(DEVICE_QUOTA_EXCEEDED)) {
					// retry after 5 seconds
					reader.close();
					final Timer timer = new Timer(true);
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							performSending(httpClient, postMethod,
									registrationId);
						}
					}, 5 * 1000);
					return;
				}

				// For these errors, the C2DM subscription stored under this registration id is
				// deleted, so it is not used for later events.
				if (error.equals(MISSING_REGISTRATION)
						|| error.equals(MISMATCH_SENDER_ID)
						|| error.equals(NOT_REGISTERED)) {
					eventNotificationDAO
							.removeEventNotificationByEventNotificationTypeAndToken(
									EventNotificationType.C2DM,
									registrationId);
				}
			} else {
				log.debug("Sending Android notification success");
			}

			reader.close();
			// Reached only when the outcome is final. The retry paths return earlier and leave the
			// client open for the scheduled attempt.
			httpClient.getConnectionManager().shutdown();

		} catch (ClientProtocolException e) {
			log.error("Error occured while sending Android notification", e);
			httpClient.getConnectionManager().shutdown();
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			log.error("Error occured while sending Android notification", e);
			httpClient.getConnectionManager().shutdown();
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
		} catch (IllegalStateException e) {
			log.error("Error occured while sending Android notification", e);
			httpClient.getConnectionManager().shutdown();
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Stores whatever getToken returns, including null. An IOException leaves the stored value
	 * unchanged.
	 */
	private void updateToken() {
		log.debug("start updateToken");

		try {
			parameterService
					.updateParameter(
							ParameterService.ParameterCode.ANDROID_NOTIFICATION_TOKEN,
							getToken());
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logs in with the stored username and password and returns the Auth= value from the reply. It
	 * returns null when a credential is missing, there is no entity, the login is refused with
	 * 403, or no Auth= line appears.
	 */
	private String getToken() throws IOException {
		log.debug("start getToken");

		String username = parameterService
				.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_USERNAME);

		String password = parameterService
				.getParameterValue(ParameterService.ParameterCode.ANDROID_NOTIFICATION_PASSWORD);

		if (username == null || password == null) {
			log.error("Invalid username or password for google auth");
			return null;
		}

		StringBuilder builder = new StringBuilder();
		// URL-encoding keeps & or = in the credentials from breaking the form fields. It also
		// makes the body pure ASCII, so the default-charset getBytes below is unaffected by the
		// platform charset.
		builder.append("Email=").append(URLEncoder.encode(username, UTF8));
		builder.append("&Passwd=").append(URLEncoder.encode(password, UTF8));
		builder.append("&accountType=GOOGLE");
		builder.append("&source=solrivo");
		builder.append("&service=ac2dm");

		byte[] data = builder.toString().getBytes();
		HttpClient httpClient = httpClientFactory.getHttpClient();
		HttpPost postMethod = new HttpPost(
				"https://www.google.com/accounts/ClientLogin");

		postMethod.addHeader("Content-Type",
				"application/x-www-form-urlencoded");
		postMethod.setEntity(new ByteArrayEntity(data));
		HttpResponse response = httpClient.execute(postMethod);

		if (response == null || response.getEntity() == null) {
			log.warn("Response is null");
			return null;
		}

		int responseCode = response.getStatusLine().getStatusCode();
		log.debug("Response code=" + responseCode);

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				response.getEntity().getContent()));

		String line, authKey = null;

		if (responseCode == HttpStatus.SC_FORBIDDEN) {
			String error = null;
			while ((line = reader.readLine()) != null) {
				String errorPrefix = "Error=";
				if (line.startsWith(errorPrefix)) {
					error = line.substring(errorPrefix.length());
				}
			}
			log.warn("Unauthorized - login failed: error: " + error);
			httpClient.getConnectionManager().shutdown();
			return null;
		}

		while ((line = reader.readLine()) != null) {
			String auth = "Auth=";
			if (line.startsWith(auth)) {
				authKey = line.substring(auth.length());
			}
		}

		httpClient.getConnectionManager().shutdown();

		return authKey;
	}

	/**
	 * Loads every subscription whose token equals registrationId and saves each one with its token
	 * set to registrationId. It returns SUCCESS even when nothing matches.
	 */
	@Override
	public UpdateDeviceResponse updateDeviceId(String registrationId) {
		List<EventNotificationEntity> eventNotifications = eventNotificationDAO
				.findEventNotificationsByToken(registrationId);

		if (eventNotifications != null && eventNotifications.size() > 0) {
			for (EventNotificationEntity eventNotification : eventNotifications) {
				eventNotification.setToken(registrationId);
				eventNotificationDAO.updateEventNotification(eventNotification);
			}
		}

		return new UpdateDeviceResponse(
				UpdateDeviceResponse.UpdateDeviceStatus.SUCCESS);
	}

	/**
	 * Maps the DAO's boolean to SUCCESS when a C2DM subscription for the id was removed, otherwise
	 * to FAILED_DEVICENOTFOUND.
	 */
	@Override
	public UnregisterDeviceResponse deleteInactiveDevice(String registrationId) {
		if (eventNotificationDAO
				.removeEventNotificationByEventNotificationTypeAndToken(
						EventNotificationType.C2DM, registrationId)) {
			return new UnregisterDeviceResponse(
					UnregisterDeviceResponse.UnregisterDeviceStatus.SUCCESS);
		} else {
			return new UnregisterDeviceResponse(
					UnregisterDeviceResponse.UnregisterDeviceStatus.FAILED_DEVICENOTFOUND);
		}
	}

}
