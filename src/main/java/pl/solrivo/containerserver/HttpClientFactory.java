/*
 * Builds Apache HttpClient instances for outgoing calls, optionally routed through a proxy that is
 * read from ParameterService on every call. getHttpClient first picks either a plain
 * DefaultHttpClient or one built on an explicit http/https scheme registry with a
 * single-connection manager. It then sets the default proxy route when a proxy address is
 * configured. Any failure, including a proxy address without a port, reaches the caller as an
 * IllegalStateException.
 */
package pl.solrivo.containerserver;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.util.Utils;

@Component
public class HttpClientFactory {

	private static Logger log = Logger.getLogger( HttpClientFactory.class );
	
	private ParameterService parameterService;
	
	@Autowired
	@Required
	public void setParameterService( ParameterService parameterService ) {
		this.parameterService = parameterService;
	}
	
	/**
	 * Same as getHttpClient(false): a DefaultHttpClient with its own default connection manager,
	 * plus a proxy if one is configured.
	 */
	public HttpClient getHttpClient() {
		return getHttpClient( false );
	}
	
	public HttpClient getHttpClient( boolean allowUnsecured ) {
		try {
			HttpClient httpClient = getClient( allowUnsecured );
			
			// Proxy settings are read on each call, so a changed parameter applies to the next
			// client built, and a blank address means a direct connection.
			String proxyAddress = parameterService.getParameterValue( ParameterCode.HTTPCLIENT_PROXY_ADDRESS );
			if ( !Utils.isBlank( proxyAddress ) ) {
				Integer proxyPort = parameterService.getIntegerParameterValue( ParameterCode.HTTPCLIENT_PROXY_PORT );
				log.debug( "Creating HttpClient with proxy: " + proxyAddress + ", " + proxyPort );
				// An address with no port counts as a configuration error, and the
				// NullPointerException is caught below and rethrown wrapped.
				if ( proxyPort == null ) {
					log.error( "Not found proxy port." );
					throw new NullPointerException( "proxy port" );
				}
				HttpHost proxy = new HttpHost( proxyAddress, proxyPort );
				httpClient.getParams().setParameter( ConnRoutePNames.DEFAULT_PROXY, proxy );
			} else {
				log.debug( "Creating HttpClient without proxy" );
			}
			return httpClient;
		} catch ( Exception e ) {
			log.error( "Cannot create HttpClient", e );
			throw new IllegalStateException( "Cannot create HttpClient", e );
		}
	}
	
	private HttpClient getClient( boolean allowUnsecured ) throws Exception {
		if ( allowUnsecured ) {
			log.debug( "Creating HttpClient with explicit scheme registry" );
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		 
			// Register our new socket factory with the typical SSL port and the
			// correct protocol name.
			Scheme httpsScheme = new Scheme("https", 443, sf);
			Scheme httpScheme = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
		 
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(httpsScheme);
			schemeRegistry.register(httpScheme);
		 
			// SingleClientConnManager holds one connection, so the returned client should serve
			// one request at a time.
			ClientConnectionManager cm = new SingleClientConnManager(schemeRegistry);
			
			return new DefaultHttpClient( cm );
		} else {
			return new DefaultHttpClient();
		}
	}
	
}
