/*
 * Returns a locale string such as "pl-PL" as plain text. The language is the first two characters
 * of Accept-Language. The country comes from the header when present, otherwise it equals the
 * language. For a public client address, an external GeoIP lookup may replace the country. The
 * client address is taken from the first X-Forwarded-For entry, or from the socket peer, and
 * private addresses skip the lookup.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.containerserver.HttpClientFactory;

/**
 * Servlet which returns user's browser language in ISO format
 *
 */
@Component
public class GetBrowserLanguageServlet implements HttpRequestHandler {

	private static final long serialVersionUID = 6560171562324177699L;

	private HttpClientFactory httpClientFactory;

	@Autowired
	@Required
	public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String header = request.getHeader("Accept-Language");
		response.setContentType ("text/plain");

		// For "pl-PL,pl;q=0.9", lang is "pl" and, because character 2 is '-', country is "PL"; for
		// plain "en", country becomes "en".
		String lang = (header != null && header.length() >= 2) ? header.substring(0, 2) : request.getLocale().getLanguage();
		String country = "";

		// country may or may not be supplied
		if (header != null && header.length() >= 5 && header.charAt(2) == '-') {
			// country can be upper or lowercase
			country = header.substring(3, 5);
		} else {
			country = lang; // if no country returned from browser, set it to be the same as lang
		}

		// for public addresses the country is taken from a GeoIP lookup
		final String remoteIpAddress = getRemoteAddress(request);
		// Null here means the address is private, loopback or link-local, so the header-derived
		// country is kept.
		if (remoteIpAddress != null) {
			HttpClient client = httpClientFactory.getHttpClient();
	        // Both timeouts are 3000 ms, so a slow GeoIP service delays the response by a bounded
	        // time.
	        client.getParams().setParameter("http.socket.timeout", new Integer(3000));
	        client.getParams().setParameter("http.connection.timeout", new Integer(3000));
	        HttpGet httpGet = new HttpGet("http://api.geoio.com/q.php?key=YOUR_GEOIO_API_KEY&qt=geoip&d=semi&q=" +
	        		remoteIpAddress); 
	        try {
	        HttpResponse httpResponse = client.execute(httpGet);
	        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	String geoIPResponse = IOUtils.toString(httpResponse.getEntity().getContent(), "UTF-8");
	        	String[] geoIPResponseElems = geoIPResponse.split(";");
	        	// Only a reply with exactly seven ';'-separated fields is used, and its seventh
	        	// field becomes the country; any other shape or a non-200 status keeps the earlier
	        	// value.
	        	if (geoIPResponseElems.length == 7) {
	        		country = geoIPResponseElems[6];
	        	}
	        } else {
	        	EntityUtils.consume(httpResponse.getEntity());
	        }
	        } catch (IOException e) {
	        	// the header-derived country is kept when the lookup fails
	        	e.printStackTrace();
	        }
		}
		
		// The result is always "<lang>-<country>", for example "en-US", written with the platform
		// default charset.
		lang = lang + "-" + country;
		response.getOutputStream().write(lang.getBytes()); 	
	}

	/**
	 * Prefers the forwarded client address over the socket peer, then returns null for non-public
	 * addresses so no lookup is made for them.
	 */
	private String getRemoteAddress(HttpServletRequest request) {
		String address = getRemoteAddressFromHeader(request);
		address = (address != null) ? address :	request.getRemoteAddr();
		address = isPrivateIp(address) ?  null : address;
		return address;
	}

	/**
	 * Parses the address and rebuilds it from its raw bytes. Site-local covers the RFC 1918
	 * ranges; link-local and loopback are also treated as private.
	 */
	private boolean isPrivateIp(String ipAddress) {
		InetAddress ia = null;
		try {
			InetAddress ad = InetAddress.getByName(ipAddress);
			byte[] ip = ad.getAddress();
			ia = InetAddress.getByAddress(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return true;
		}
		boolean isPrivate = ia.isSiteLocalAddress() || ia.isLinkLocalAddress() || ia.isLoopbackAddress();  
		return isPrivate;
	}

	private String getRemoteAddressFromHeader(HttpServletRequest request) {
		// In a comma-separated X-Forwarded-For list, the first entry is the originating client,
		// and later entries are proxies.
		String address = request.getHeader("X-Forwarded-For");
		if (address != null) {
			String[] addressesFromHeader = address.split(",");
			address = addressesFromHeader[0];
		}
		return address;
	}
}
