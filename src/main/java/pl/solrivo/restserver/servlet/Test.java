/*
 * Answers GET and POST requests on the /Test path with a fixed line of plain text naming the HTTP
 * method, and reads nothing from the request.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;

@WebServlet("/Test")
@Component
public class Test extends HttpServlet
{
	private static final long serialVersionUID = -5465911120082370L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// The text goes through the response's character writer, so it uses the response's
		// character encoding; no content type is set here.
		response.getWriter().println("This is message from test servlet for GET request");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		response.getWriter().println("This is message from test servlet for POST request");
	}
}
