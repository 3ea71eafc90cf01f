/*
 * Runs SET, GET and DEL against a key-value HTTP endpoint reached through a gateway device. Each
 * public method checks its arguments and builds a command/key[/value] URL on a fixed loopback
 * address. It sends the URL through the injected factory's HTTP client, addressed by the client's
 * serial number, and parses the JSON body with Gson into a map keyed by the command name. Failed
 * requests become a null map, which validateReponse rejects; set then returns false, while get and
 * del throw.
 */
package pl.solrivo.restserver.util.webdis;

import com.amazonaws.services.cloudfront.model.InvalidArgumentException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.util.Utils;

@Service
public class WebdisConnector {
	private static enum Command{SET, GET, DEL};
	
	
	private static Logger log = Logger.getLogger(WebdisConnector.class);
	
	private ContainerserverServiceFactory serviceFactory;
	
	
	@Autowired
	@Required
	public void setServiceFactory(final ContainerserverServiceFactory serviceFactory) {
		this.serviceFactory = serviceFactory;
	}
	
	
	public boolean set(GatewayClientEntity client, String key, String value){
		if (client == null){
			throw new InvalidArgumentException("null client");
		}
		if (Utils.isBlank(key)){
			throw new InvalidArgumentException("Undefined or null key");
		}
		if (value == null){
			throw new InvalidArgumentException("Null value");
		}
		
		String url = getUrl(Command.SET, key, value);
		//Response struct: {"SET":[boolean, 'message']}
		Map<String, List<Object>> response = send(client.getSerialNumber(), url, new TypeToken<Map<String, List<Object>>>(){});
		if (!validateReponse(response, Command.SET)){
			log.warn(new StringBuilder("Invalid response for client=").append(client.getGatewayClientId()).append(", key=").append(key).append(", value=").append(value).append(", ").append(response).toString());
			return false;
		}
		List<Object> status = response.get(Command.SET.toString());
		// Gson turns a JSON boolean into Boolean, so equals(true) matches only a literal true; the
		// second element then carries the failure reason that is logged.
		if (status.get(0).equals(true)){
			return true;
		} else {
			log.warn(new StringBuilder("Failed to execute SET command with key=").append(key).append(", value=").append(value).append(": ").append(status.get(1)).toString());
			return false;
		}
	}
	
	
	
	/**
	 * Always targets the loopback address at port 7379; the four-argument overload accepts another
	 * address.
	 */
	private String getUrl(Command command, String... args){
		return getUrl("127.0.0.1", 7379, command, args);
	}
	
	
	private String getUrl(String address, Integer port, Command command, String... args){
		StringBuilder url = new StringBuilder();
		if (!address.startsWith("http://")){
			url.append("http://");
		}
		url.append(address).append(":").append(port).append("/");
		url.append(command).append("/");
		url.append(encodeSegment(args[0]));
		if (command == Command.SET){
			url.append("/").append(encodeSegment(args[1]));
		}
		return url.toString();
	}
	
	
	private static String encodeSegment(String segment){
		try {
			// Form encoding turns spaces into +, which a URL path would keep as a literal plus, so
			// + is rewritten to %20. A real + was already encoded as %2B and is untouched, and /
			// becomes %2F, so a key stays one path segment.
			return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException ex) {
			// Every Java platform must support UTF-8, so this wrap is not expected to run.
			throw new IllegalStateException(ex);
		}
	}
	
	
	/**
	 * Only an OK result is parsed; any other result returns null, so callers treat it as an
	 * invalid response.
	 */
	private <T> T send(String deviceId, String url, TypeToken<T> typeToken){
		HTTPClientServiceResult response = send(deviceId, url);
		if (response.getResult() == HTTPClientServiceResult.Result.OK){
			Gson gson = new Gson();
			return gson.fromJson(response.getBodyAsText(), typeToken.getType());
		} else 
			return null;
	}
	
	
	/**
	 * Never returns null: a null reply from the HTTP client or a malformed URL is logged and
	 * turned into an ERROR result.
	 */
	private HTTPClientServiceResult send(String deviceId, String request) {
		log.trace("start send(deviceId=" + deviceId + ", request=" + request + ")");
		HTTPClientServiceResult response = null;
		try {
			URL url = new URL(request);
			response = serviceFactory.getHttpClientService().get(deviceId, url);
			log.trace(new StringBuilder("Response text:").append((response == null ? "null" : response.toString())).toString());
			if (response != null){
				return response;
			} else {
				log.warn(new StringBuilder("Received null response for request=").append(request).append(", deviceId=").append(deviceId).append(".").toString());
				return new HTTPClientServiceResult(HTTPClientServiceResult.Result.ERROR);
			}
		} catch (MalformedURLException ex) {
			log.warn(new StringBuilder("Failed to send '").append(request).append("' for deviceId=").append(deviceId).append(": ").append(ex.getMessage()).toString());
			return new HTTPClientServiceResult(HTTPClientServiceResult.Result.ERROR);
		}
	}
	
	
	/**
	 * A valid response is a non-null, non-empty map that contains the command's name as a key, as
	 * in {"GET": ...}.
	 */
	private boolean validateReponse(Map<String, ?> response, Command command){
		return (response != null) && !response.isEmpty() && response.containsKey(command.toString());
	}
	
	
	public String get(GatewayClientEntity client, String key) {
		if (client == null){
			throw new InvalidArgumentException("Null client");
		}
		if (Utils.isBlank(key)){
			throw new InvalidArgumentException("Undefined or null key");
		}
		
		String url = getUrl(Command.GET, key);
		// Unlike set, an invalid reply here throws a RuntimeException rather than producing a
		// return value.
		Map<String, String> response = send(client.getSerialNumber(), url, new TypeToken<Map<String, String>>(){});
		if (!validateReponse(response, Command.GET)){
			log.warn(new StringBuilder("Invalid response for client=").append(client.getGatewayClientId()).append(", key=").append(key).append(": ").append(response).toString());
			throw new RuntimeException(new StringBuilder("Invalid response for command=GET and key=").append(key).toString());
		}
		return response.get(Command.GET.toString());
	}
	
	
	/**
	 * Deletes given key with DEL command 
	 * @param client
	 * @param key
	 * @return true if key existed before and was deleted, false otherwise (key did not exist)
	 */
	public boolean del(GatewayClientEntity client, String key){
		if (client == null){
			throw new InvalidArgumentException("Null client");
		}
		if (Utils.isBlank(key)){
			throw new InvalidArgumentException("Undefined or null key");
		}
		
		String url = getUrl(Command.DEL, key);
		Map<String, Integer> response = send(client.getSerialNumber(), url, new TypeToken<Map<String, Integer>>(){});
		if (!validateReponse(response, Command.DEL)){
			log.warn(new StringBuilder("Invalid response for client=").append(client.getGatewayClientId()).append(", key=").append(key).append(": ").append(response).toString());
			throw new RuntimeException(new StringBuilder("Invalid response for command=DEL and key=").append(key).toString());
		}
		// Gson reads the JSON number as Integer, so equals(1) is true only for a count of exactly
		// one deleted key.
		return response.get(Command.DEL.toString()).equals(1); 
	}
}
