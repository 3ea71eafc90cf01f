/*
 * Turns one UDP notification packet into an HTTP GET to the LAN-device server. process reads five
 * text fields from the buffer's backing array at offsets that follow from the field lengths. It
 * builds "/events/motion/brickcom" with the MAC and event type as query values and the user and
 * password as a Basic Authorization header, sends the request, and replies with an empty buffer.
 * The server base URL comes from the lanDevice.serverUrl property.
 */
package pl.solrivo.restserver.server;

import belrabex.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UDPNotificationCmdImpl implements UDPNotificationServerCmdInterface {
	private static Logger log = Logger.getLogger(UDPNotificationCmdImpl.class);

	private String lanDeviceServerUrl;
	
	@Value("${lanDevice.serverUrl}")
	public void setGdtServerAddress(String lanDeviceServerUrl) {
		this.lanDeviceServerUrl = lanDeviceServerUrl;
	}

	/*
	 * UDP Request data, read starting at offset 10, each field followed by
	 * one separator byte:
	 * Event Type, ANSI
	 * IP=, Device IP, ANSI
	 * Message=, Device MAC
	 * User Name
	 * User Password
	 */
	@Override
	public ByteBuffer process(ByteBuffer data) {
		log.debug("UDPNotificationCmdImpl.process: data: " + data.toString());

		// The buffer position is taken as the number of bytes received, and a packet under 48
		// bytes is rejected with null.
		if (data.position() < 48) {
			log.error("UDPNotificationCmdImpl.process failed, data too short (" + data.position() + ")");
			return null;
		}
		
		byte[] array = data.array();
		int index = 10;
		String eventType = Utility.byteArrayASCIIToString(array, index, 10);		
		// Each offset is the previous one plus the field's length, one separator byte and the next
		// label. For example, a 6-character event type moves from 10 to 10 + 6 + 1 + 3 = 20 for
		// the IP, and an 11-character IP then moves to 20 + 11 + 1 + 8 = 40 for the MAC.
		index += eventType.length() + 1 + "IP=".length();		
		String ipAddress = Utility.byteArrayASCIIToString(array, index, 10);
		index += ipAddress.length() + 1 + "Message=".length();
		String mac = Utility.byteArrayASCIIToString(array, index, 44);
		index += mac.length() + 1;
		String user = Utility.byteArrayASCIIToString(array, index, 44);
		index += user.length() + 1;
		String password = Utility.byteArrayASCIIToString(array, index, 10);		

		log.debug("MAC: " + mac + ", IP: " + ipAddress + ", EventType: " + eventType);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder serverUrlBuilder = new StringBuilder();
		if (!lanDeviceServerUrl.startsWith("http://") && !lanDeviceServerUrl.startsWith("https://")) {
			serverUrlBuilder.append("http://");
		}
		serverUrlBuilder.append(lanDeviceServerUrl);
		URI lanDeviceServerUrl = URI.create(serverUrlBuilder.toString()
				+ "/events/motion/brickcom?id=" + encodeQueryValue(mac) + "&eventType="
				+ encodeQueryValue(eventType));

		HttpGet lanDeviceRequest = new HttpGet(lanDeviceServerUrl);
		// The user and password are trimmed before being encoded as UTF-8 into the header; false
		// selects the Authorization header rather than the proxy one.
		lanDeviceRequest.addHeader(BasicScheme.authenticate(
				new UsernamePasswordCredentials(user.trim(), password.trim()),
				"UTF-8", false));

		// HTTP failures are only printed. The connection manager is shut down in every case, and
		// the empty buffer below is returned whether or not the GET succeeded.
		try {
			response = httpClient.execute(lanDeviceRequest);
			log.debug(response.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		byte[] responseArray = new byte[0];
		
		return ByteBuffer.wrap(responseArray);
	}

	/**
	 * Trims a query value and form-encodes it as UTF-8, e.g. "00:11" becomes "00%3A11". Java
	 * always supports UTF-8, so the wrapped exception is not expected.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
