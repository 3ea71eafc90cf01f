/*
 * Renders a captcha image with fixed colours, fonts, a grey-to-white gradient background,
 * distortion and noise. The image size comes from the servlet's init parameters. The Captcha
 * object is saved in the Shiro session rather than the servlet session, so code that validates the
 * answer must read it from there under the same attribute name.
 */
package pl.solrivo.restserver.servlet;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.captcha.Captcha;
import nl.captcha.backgrounds.GradiatedBackgroundProducer;
import nl.captcha.servlet.CaptchaServletUtil;
import nl.captcha.servlet.SimpleCaptchaServlet;
import nl.captcha.text.renderer.DefaultWordRenderer;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Component;

/**
 * Extended Captcha servlet, works as SimpleCaptchaServlet class but stores the
 * generated captcha in the Shiro session.
 * 
 */
@Component
public class ExtendedCaptchaServlet extends SimpleCaptchaServlet {

	private static final long serialVersionUID = 6560171562324177699L;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		List<Color> textColors = Arrays.asList(Color.BLACK, new Color(17, 170,
				255), new Color(0, 17, 85));
		List<Font> textFonts = Arrays.asList(
				new Font("Arial", Font.BOLD, 40), new Font("Helvetica",
						Font.BOLD, 40));
		// The width and height init parameters must be present and numeric; Integer.parseInt
		// throws otherwise.
		Captcha captcha = new Captcha.Builder(
				Integer.parseInt(super.getInitParameter("width")),
				Integer.parseInt(super.getInitParameter("height")))
				.addText(new DefaultWordRenderer(textColors, textFonts))
				.addBackground(
						new GradiatedBackgroundProducer(
								new Color(213, 213, 213), Color.WHITE)).gimp()
				.addNoise().build();

		// shiro way
		final Subject currentUser = SecurityUtils.getSubject();
		// create the session if it does not exist (usually created when logging in).
	    final Session session = currentUser.getSession();
	    System.out.println("ExtendedCaptchaServlet: captcha stored in current session");
	    // "simpleCaptcha" is the key the answer check must read; each request overwrites the
	    // previous captcha, so only the latest image's answer stays valid.
	    session.setAttribute("simpleCaptcha", captcha);
		// The image is written only after the captcha is stored, so the answer is in the session
		// before the client can see the picture.
		CaptchaServletUtil.writeImage(resp, captcha.getImage());
	}
}
