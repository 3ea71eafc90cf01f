/*
 * Dispatch action carrying a User and a captcha string, answered by RegisterUserResult. Both
 * values are fixed by the two-argument constructor and read back through getters, and toString
 * includes the captcha text.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;
import pl.solrivo.hm.WebViewer.shared.model.User;

public class RegisterUser implements Action<RegisterUserResult> {

	private static final long serialVersionUID = 1L;

	private User user;
	private String captcha;

	public RegisterUser() {
	}

	public RegisterUser(User user, String captcha) {
		this.user = user;
		this.captcha = captcha;
	}

	public User getUser() {
		return user;
	}

	public String getCaptcha() {
		return captcha;
	}

	@Override
	public String toString() {
		return "RegisterUser [user=" + user + ", captcha=" + captcha + "]";
	}

}
