/*
 * Stand-in for SimpleCaptcha's nl.captcha.servlet.SimpleCaptchaServlet, which the served
 * simplecaptcha artifact does not hold; written from its one caller, ExtendedCaptchaServlet,
 * which overrides doGet and reads the width and height init parameters.
 */
package nl.captcha.servlet;

import javax.servlet.http.HttpServlet;

public class SimpleCaptchaServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
}
