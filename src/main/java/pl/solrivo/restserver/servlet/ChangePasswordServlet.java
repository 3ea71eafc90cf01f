/*
 * Drives a password reset page keyed by a "code" parameter. The code is first checked through
 * UserDAO, and a known code with no password fields shows the form. A submitted form goes to
 * UserService.changePasswordByCode, whose status either leads to the confirmation page or is put
 * back on the form as the "status" request attribute. A missing code gets a bare 404.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse;
import pl.solrivo.restserver.service.UserService;

@Component
public class ChangePasswordServlet implements HttpRequestHandler
{
	/**
	 * Request parameter names read by handleRequest; the posted form fields must use these names.
	 */
	private static final String CODE = "code";
	private static final String PASSWORD = "password";
	private static final String CONFIRM_PASSWORD = "confirmPassword";
	
	private UserService userService;
	private UserDAO userDAO;
	
	@Autowired
	@Required
	public void setUserService(UserService userService){
		this.userService = userService;		
	}
	
	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO){
		this.userDAO = userDAO;
	}
	
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,	IOException {
		String code = request.getParameter(CODE);
		if(code == null){
			response.setStatus(404);
			return;
		}
		// An unknown code ends on the invalid-code page before any password field is read.
		UserEntity foundUser = userDAO.findUserByChangePasswordCode(code);
		if(foundUser == null){
			request.getRequestDispatcher("/jsp/InvalidChangePasswordCode.jsp").forward(request, response);
			return;
		}
		String password = request.getParameter(PASSWORD);
		String confirmPassword = request.getParameter(CONFIRM_PASSWORD);
		// If either field is missing, for example on a plain visit from the link with no form
		// data, the empty form is shown.
		if(password == null || confirmPassword == null){
			request.getRequestDispatcher("/jsp/ChangePassword.jsp").forward(request, response);
			return;
		}
		ChangePasswordResponse changePasswordResponse = userService.changePasswordByCode(code, password, confirmPassword);
		if(changePasswordResponse.status == ChangePasswordResponse.ChangePasswordStatus.SUCCESS){
			request.getRequestDispatcher("/jsp/PasswordChanged.jsp").forward(request, response);
		}else{
			// The enum name of the status is handed to the form page so it can show why the change
			// failed.
			request.setAttribute("status", changePasswordResponse.status.toString());
			request.getRequestDispatcher("/jsp/ChangePassword.jsp").forward(request, response);			
		}
	}
}
