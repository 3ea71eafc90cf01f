/*
 * Contract for event files by name: upload, delete, existence checks, a stop call, and streaming
 * of images and videos into HTTP responses.
 */
package pl.solrivo.restserver.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pl.solrivo.restserver.db.main.EventEntity;

public interface EventsFilesController {
	void uploadFile(String fileName);

	boolean deleteFile(String eventFile);

	boolean fileExists(String eventFile);

	void stop();

	/**
	 * Both downloads write to the servlet response and may throw IOException.
	 */
	void downloadImage(HttpServletRequest request, HttpServletResponse response, EventEntity event, String eventFile,
			String smallResourceForDev) throws IOException;
	
	void downloadVideo(HttpServletRequest request, HttpServletResponse response, EventEntity event, String eventFile,
			String smallResourceForDev) throws IOException;
}
