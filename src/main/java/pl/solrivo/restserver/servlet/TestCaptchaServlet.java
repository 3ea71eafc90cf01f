/*
 * Reads the captcha stored under the simpleCaptcha attribute of the current Shiro subject's
 * session and writes its answer back as plain text. When the session holds no captcha it sends 404
 * instead.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.captcha.Captcha;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpRequestHandler;

@Component
public class TestCaptchaServlet implements HttpRequestHandler
{
	private static Logger log = Logger.getLogger(TestCaptchaServlet.class);

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		log.debug("TestCaptchaServlet: request = " + request.toString());

		Subject currentUser = SecurityUtils.getSubject();

		// getSession() with no argument creates a session if none exists, so a caller without a
		// session gets a fresh, empty one and then the 404 below.
		Session session = currentUser.getSession();
		Captcha captcha = (Captcha) session.getAttribute("simpleCaptcha");
		if (captcha == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		String captchaAnswer = captcha.getAnswer();

		response.setContentType("text/plain");
		response.getOutputStream().print(captchaAnswer);

		log.debug("TestCaptchaServlet: response = " + response.toString());
	}
}
