/*
 * Stand-in for SimpleCaptcha's nl.captcha.servlet.CaptchaServletUtil, which the served
 * simplecaptcha artifact does not hold; written from its one caller, ExtendedCaptchaServlet.
 */
package nl.captcha.servlet;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

public final class CaptchaServletUtil {

	private CaptchaServletUtil() {
	}

	/** Writes the image as an uncached PNG answer. */
	public static void writeImage(HttpServletResponse response, BufferedImage image) throws IOException {
		response.setHeader("Cache-Control", "private,no-cache,no-store");
		response.setContentType("image/png");
		ImageIO.write(image, "png", response.getOutputStream());
		response.getOutputStream().close();
	}
}
