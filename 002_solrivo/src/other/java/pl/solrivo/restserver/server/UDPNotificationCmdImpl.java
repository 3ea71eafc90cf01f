/*
 * Handles one UDP notification datagram. It reads an event name, IP, MAC address and camera
 * credentials from offsets in the buffer's backing array. It then sends an HTTP GET with Basic
 * authentication to the configured device server's motion-event endpoint. The reply is only logged
 * and an empty buffer is returned; a too-short packet yields null instead.
 */
package pl.solrivo.restserver.server;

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

import pl.solrivo.restserver.util.Utils;

@Component
public class UDPNotificationCmdImpl implements UDPNotificationServerCmdInterface {

	private static Logger	log	= Logger.getLogger(UDPNotificationCmdImpl.class);
	private String lanDeviceServerUrl;
	
	@Value("${lanDevice.serverUrl}")
	public void setGdtServerAddress(String gdtServerAddress) {
		this.lanDeviceServerUrl = gdtServerAddress;
	}
	
	@Override
	public ByteBuffer process(ByteBuffer data) {
		log.debug("UDPNotificationCmdImpl.process: data: " + data.toString());
		
		// The length check uses the buffer's position, so the caller must pass a buffer whose
		// position marks the end of the received bytes.
		if (data.position() < 48) {
			log.error("UDPNotificationCmdImpl.process failed, data too short (" + data.position() + ")");
			return null;
		}
		
		final byte[] arr = data.array();
		final int sessionIDLen = 10;
		int offset = sessionIDLen;
		final int macLen = 44;
		final int passwordLen = 10;
		// Get Event name
		String eventName = Utils.byteArrayASCIIToString(arr, offset, sessionIDLen);
		// Each field is taken to be followed by one separator byte and the next field's label; an
		// event name of 6 characters moves the offset from 10 to 10+6+1+3 = 20.
		offset += eventName.length() + 1 + "IP=".length();
		// Get IP address
		String ip = Utils.byteArrayASCIIToString(arr, offset, sessionIDLen);
		offset += ip.length() + 1 + "Message=".length();
		// Get MAC address
		String mac = Utils.byteArrayASCIIToString(arr, offset, macLen);
		offset += mac.length() + 1;
		// Get camera user name
		String cameraUsername = Utils.byteArrayASCIIToString(arr, offset, macLen);
		offset += cameraUsername.length() + 1;
		// Get camera password
		String cameraPassword = Utils.byteArrayASCIIToString(arr, offset, passwordLen);
		
		log.debug("MAC: " + mac + ", IP: " + ip + ", EventType: " + eventName);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		StringBuilder url = new StringBuilder();
		if(!lanDeviceServerUrl.startsWith("http://") && !lanDeviceServerUrl.startsWith("https://")){
			url.append("http://");
		}
		url.append(lanDeviceServerUrl);
		URI uri = URI.create(url.toString() + "/events/motion/brickcom?id=" + encodeQueryParam(mac) + "&eventType=" + encodeQueryParam(eventName));
		HttpGet httpGet = new HttpGet(uri);
		// The camera's user name and password from the packet become a Basic authentication header
		// on the outgoing request.
		httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(cameraUsername, cameraPassword), "UTF-8", false));
		try {
			HttpResponse res = httpClient.execute(httpGet);
			log.debug(res.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// A new client is created for each datagram, and its connection manager is shut down
			// here whether or not the request succeeded.
			httpClient.getConnectionManager().shutdown();
		}
		
		final byte[] answer = {};
		
		// return empty data
		return ByteBuffer.wrap(answer);
	}

	private static String encodeQueryParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this only converts the checked exception.
			throw new IllegalStateException(e);
		}
	}
}
