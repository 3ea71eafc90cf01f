/*
 * Lets a request through only when it arrived on the local port set by cluster.restPort. A request
 * on any other port gets 401 and a warning naming the remote host, and the chain is not called.
 */
package pl.solrivo.restserver.rest.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

import pl.solrivo.restserver.servlet.ServletUtils;

@Component
@WebFilter("/RestFilter")
public class RestFilter extends GenericFilterBean {

	private static Logger log = Logger.getLogger(RestFilter.class);

	private int clusterRestPort;
	
	/**
	 * The placeholder has no default, so the cluster.restPort property has to be defined for this
	 * bean to be set up.
	 */
	@Value("${cluster.restPort}")
	public void setClusterRestPort(int clusterRestPort) {
		this.clusterRestPort = clusterRestPort;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException {
		// The cast is only for logging, yet it means a non-HTTP request throws ClassCastException
		// here.
		log.trace("start doFilter(request="+ServletUtils.toString((HttpServletRequest)request, ", "));
		
		// getLocalPort is the port of the socket that received the request, so if cluster.restPort
		// is 8081, a request taken in on 8080 gets 401 whatever its headers say.
		if(request.getLocalPort()== clusterRestPort) {
			
			chain.doFilter(request, response);
			
		} else {
			HttpServletResponse httpResponse = (HttpServletResponse )response;

			log.warn("Detected unauthorized connection attempt to internal rest servlet from "+request.getRemoteHost()+".");
			
			httpResponse.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
		}
	}

}
