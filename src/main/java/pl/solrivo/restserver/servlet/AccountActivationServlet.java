/*
 * Activates a user account from a link whose "code" parameter holds an activation code, an
 * underscore, then a numeric user id. The handler splits that value and looks the user up through
 * UserDAO both by id and by code. It then forwards to one of four JSP pages: invalid code, already
 * activated, error during activation or success. A missing or malformed parameter gets a bare 404
 * instead, and the clearing of the code and the save run inside one transaction.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.UserEntity;

@Component
public class AccountActivationServlet implements HttpRequestHandler{

	private UserDAO userDAO;
	
	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	@Transactional
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		String activationCode = request.getParameter("code");
		if(activationCode == null){
			response.setStatus(404);
			return;
		}
		// Takes everything after the first underscore as the id. With no underscore, indexOf gives
		// -1 and the whole value is used, so "abc" fails the parse below, while an all-digit value
		// with no underscore is stopped only by the check that follows.
		String userId = activationCode.substring(activationCode.indexOf("_") + 1);
		Integer id = null;
		try{
			id = Integer.parseInt(userId);
		}catch (NumberFormatException e) {
			response.setStatus(404);
			return;
		}
		if(activationCode.indexOf("_") == -1){
			response.setStatus(404);
			return;
		}
		// The part before the first underscore is the code, so a value such as "_000042" leaves it
		// empty and gets a 404.
		String code = activationCode.substring(0, activationCode.indexOf("_"));
		if(code.isEmpty()){
			response.setStatus(404);
			return;
		}
		UserEntity foundUserById = userDAO.findUserById(id);
		UserEntity foundUserByCode = userDAO.findUserByActivationCode(code);
		// Rejects in four cases: no user has that id; the id text is not exactly six characters
		// ("000042" passes, "42" does not); the user still has a code that differs from the given
		// one; or the user has no code while some account holds the given one.
		if(foundUserById == null || userId.length() != 6 || foundUserById.getActivationCode() != null && !code.equals(foundUserById.getActivationCode()) || foundUserById.getActivationCode() == null && foundUserByCode != null){
			request.getRequestDispatcher("/jsp/InvalidActivationCode.jsp").forward(request, response);
			return;
		}
		// No pending code on the user and no account holding this code is treated as an account
		// that was already activated.
		if(foundUserById.getActivationCode() == null && foundUserByCode == null){
			request.getRequestDispatcher("/jsp/AccountAlreadyActivated.jsp").forward(request, response);
			return;				
		}
		foundUserByCode.setActivationCode(null);
		// A null return from updateUser is taken as a failed save and leads to the error page.
		if(userDAO.updateUser(foundUserByCode) == null){
			request.getRequestDispatcher("/jsp/ErrorDuringActivation.jsp").forward(request, response);
			return;				
		}
		request.getRequestDispatcher("/jsp/ActivationSuccess.jsp").forward(request, response);
	}
}
