/*
 * Returns the configured colour theme name as plain text, falling back to "default" when the
 * THEME_NAME parameter is unset or empty.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.service.ParameterService;

/**
 * Servlet which returns colors theme
 *
 */
@Component
public class GetThemeServlet implements HttpRequestHandler {

	private static final long serialVersionUID = 6560171562324177699L;

	private static Logger log = Logger.getLogger(GetThemeServlet.class);

	private ParameterService parameterService;

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType ("text/plain");
		String theme = parameterService.getParameterValue(ParameterService.ParameterCode.THEME_NAME);
		// Both null and empty values fall back, so the client always receives a non-empty name.
		if (theme == null || theme.length() == 0) {
			theme = "default";
		}
		log.debug("Retrieved theme name: " + theme);
		// Written with the platform default charset and no explicit length, like the other
		// plain-text handlers.
		response.getOutputStream().write(theme.getBytes()); 	
	}
}
