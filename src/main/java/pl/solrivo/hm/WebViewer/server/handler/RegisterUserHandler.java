/*
 * Handles user registration. It passes the user and captcha from the action to the user service.
 * Any status other than OK becomes a validation error keyed REGISTER_USER_ plus the status name;
 * otherwise the handler returns the activation status from the response. This handler catches no
 * session exception.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.RegisterResponse;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.rpc.RegisterUser;
import pl.solrivo.hm.WebViewer.shared.rpc.RegisterUserResult;
import pl.solrivo.restserver.service.ext.UserServiceExt;

@ActionHandlerBean
public class RegisterUserHandler implements ActionHandler<RegisterUser, RegisterUserResult> {

	@Autowired
	private UserServiceExt userService;

	@Override
	public RegisterUserResult execute(RegisterUser action, ExecutionContext context) throws ActionException {
		Log.info("> RegisterUser::Request: " + action.getUser() + " captcha: " + action.getCaptcha());
		User user = action.getUser();
		// The user and captcha are passed on as received, with no checks in this handler before
		// the call.
		RegisterResponse resp = userService.registerUser(user, action.getCaptcha());
		Log.info("< RegisterUser::Response: " + resp.toString());

		if(resp.status != RegisterResponse.RegisterStatus.OK) {
			// The error carries an empty property name and no message arguments, so it is not tied
			// to any form field.
			ServerValidation.exception("REGISTER_USER_" + resp.status.toString(), "", new Object[0]);
		}
		RegisterUserResult result = new RegisterUserResult();
		// Only the activation status goes into the result; the registration status is used here
		// solely to decide whether to raise an error.
		result.setActivationStatus(resp.activationStatus);
		return result;
	}

	@Override
	public void rollback(RegisterUser action, RegisterUserResult result, ExecutionContext context) throws ActionException {
	}

	public Class<RegisterUser> getActionType() {
		return RegisterUser.class;
	}
}
