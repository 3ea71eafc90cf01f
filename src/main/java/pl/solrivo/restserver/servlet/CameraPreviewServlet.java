/*
 * Serves the current JPEG snapshot of a LAN device camera. lanDeviceId is required and must parse
 * as an int, otherwise the response is a 404, and resolution defaults to "320x240". The image
 * comes from VideoStreamService and is written together with its length, while an invalid session
 * gives a 401.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Component
public class CameraPreviewServlet implements HttpRequestHandler {
	
	@Autowired
	private VideoStreamService videoStreamService;
	
	@Transactional
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		
		String lanDeviceId = request.getParameter("lanDeviceId");
		// A blank or whitespace-only id is rejected before any parsing is attempted.
		if(lanDeviceId == null || lanDeviceId.trim().length() == 0){
			response.setStatus(404);
			return;
		}
		String resolution = request.getParameter("resolution");
		if(resolution == null){
			resolution = "320x240";
		}
		try{
			byte[] snapshot = videoStreamService.getCurrentSnapshot(Integer.parseInt(lanDeviceId), resolution);
			// A null snapshot leaves the response empty with the default status.
			if(snapshot != null){
				response.setContentType("image/jpeg");
				response.setContentLength(snapshot.length);
				OutputStream out = response.getOutputStream();
				out.write(snapshot);
				out.close();
			}
		}catch (NumberFormatException e) {
			response.setStatus(404);
		} catch (InvalidSessionException e) {
			// Raised by VideoStreamService when the caller's session is not accepted.
			response.setStatus(401);
		}
		
	}
}
