/*
 * Answers with a plain-text "language-country" tag for the caller. The language comes from the
 * first two characters of Accept-Language or, failing that, from the request locale. The country
 * comes from the header and can be replaced by a geo-IP lookup of the caller's public address.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.containerserver.HttpClientFactory;

public class GetBrowserLanguageServlet implements HttpRequestHandler 
{	
	private static final long serialVersionUID = 6560171562324177699L;
	
	private HttpClientFactory httpClientFactory;
	
	@Autowired
	@Required
	public void setHttpClientFactory(HttpClientFactory httpClientFactory) 
	{
		this.httpClientFactory = httpClientFactory;
	}
    
    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {	    	
		String header = request.getHeader("Accept-Language");
		if (header == null)
		{
			header = "";
		}
		response.setContentType("text/plain");

		// Example: "pl-PL,pl;q=0.9" gives lang "pl" and country "PL"; "de,en;q=0.8" has ',' at
		// index 2, so country falls back to "de" and the reply is "de-de" unless the lookup
		// changes it.
		String lang = header.length() >= 2 ? header.substring(0, 2) : request.getLocale().getLanguage();
		String country = "";
		if (header.length() >= 5 && header.charAt(2) == '-')
		{
			country = header.substring(3, 5);
		}
		else
		{
			country = lang;
		}
		
		String remoteIpAddress = getRemoteAddress(request);
		if (remoteIpAddress != null)
		{
			HttpClient client = httpClientFactory.getHttpClient();
			// Connect and read timeouts of 3000 ms each bound how long the lookup can hold the
			// request.
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(3000));
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(3000));
			HttpGet httpGet = new HttpGet("http://api.geoio.com/q.php?key=YOUR_GEOIO_API_KEY&qt=geoip&d=semi&q=" + URLEncoder.encode(remoteIpAddress, "UTF-8"));
			
			HttpResponse httpResponse = client.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				String geoIPResponse = IOUtils.toString(httpResponse.getEntity().getContent(), "UTF-8");
				String[] geoIPResponseElems = geoIPResponse.split(";");
				// Only a reply with exactly seven ';'-separated fields is used; its last field
				// becomes the country, otherwise the header-based country stays.
				if (geoIPResponseElems.length == 7)
				{
					country = geoIPResponseElems[6];
				}
			}
		}
		
		lang = lang + "-" + country;
		// getBytes uses the platform default charset.
		response.getOutputStream().write(lang.getBytes());
    }
    
    private String getRemoteAddress(HttpServletRequest request)
    {
    	String address = getRemoteAddressFromHeader(request);
		address = address != null ? address : request.getRemoteAddr();
		// Private, link-local, loopback and unresolvable addresses yield null, which skips the
		// lookup.
		address = isPrivateIp(address) ? null : address;
		return address;
    }
	
	private boolean isPrivateIp(String ipAddress) 
	{
	    InetAddress ia = null;
		try 
		{
			// getByName also accepts host names and may perform a DNS lookup; if it fails, ia
			// stays null and the address counts as private.
			InetAddress ad = InetAddress.getByName(ipAddress);
	        byte[] ip = ad.getAddress();
			ia = InetAddress.getByAddress(ip);
		} 
		catch (UnknownHostException e) 
		{
			e.printStackTrace();
		}
		
	    boolean isPrivate = ia == null || ia.isSiteLocalAddress() || ia.isLinkLocalAddress() || ia.isLoopbackAddress();
	    return isPrivate;
	}	
	
	private String getRemoteAddressFromHeader(HttpServletRequest request)
	{
		String address = request.getHeader("X-Forwarded-For");
		if (address != null)
		{
			String[] addressesFromHeader = address.split(",");
			// The first X-Forwarded-For entry is taken as the client address, without trimming
			// spaces.
			address = addressesFromHeader[0];
		}
		return address;
	}
}
