/*
 * Spring servlet that delegates to an HttpRequestHandler bean and, on shutdown, clears the Shiro
 * ThreadContext.
 */
package pl.solrivo.restserver.servlet;

import org.apache.shiro.util.ThreadContext;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.HttpRequestHandlerServlet;

/**
 * A subclass of the Spring {@link HttpRequestHandlerServlet} that cleans up any remaining Apache Shiro {@link ThreadContext} when destroyed.
 *
 */
@Component
public class HttpRequestHandlerServletWithCleanup extends HttpRequestHandlerServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Clean up the Apache Shiro {@link ThreadContext} to ensure any ThreadLocals are cleaned up.
	 */
    @Override
    public void destroy() {
    	// ThreadContext.remove() clears the Shiro resources bound to the thread that calls
    	// destroy().
    	ThreadContext.remove();
	}
}
