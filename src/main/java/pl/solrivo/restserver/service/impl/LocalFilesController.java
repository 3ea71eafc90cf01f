/*
 * Serves event snapshots as JPEG and footage as MP4 from a local directory straight into servlet
 * responses, and answers delete and existence queries for files under that directory through
 * SystemSupport. Both download paths first check that the path is a readable regular file, then
 * set content headers and build a Content-Disposition header whose form depends on the User-Agent,
 * and only then write the body. Video downloads honour an HTTP Range header through ContentRange
 * and pass the body through a bandwidth-limiting stream, while images are copied unthrottled.
 * uploadFile and stop do nothing here.
 */
package pl.solrivo.restserver.service.impl;

import com.vg.util.ContentRange;
import com.vg.util.LimitedBandwidthInputStream;
import com.vg.util.RandomAccessFileBufferedInputStream;
import com.vg.util.SeekableInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.SystemSupport;

@Component
public class LocalFilesController implements EventsFilesController {

	private static Logger log = Logger.getLogger(LocalFilesController.class);
	private SystemSupport systemSupport;
	private String snapshotsPath;
	/**
	 * Passed together with firstBurst to LimitedBandwidthInputStream; 2 * 1024 * 1024 = 2097152. A
	 * value of zero or below makes limitBandwidth return the stream unwrapped.
	 */
	private long bandwidthLimit= 2 * 1024 * 1024; // default bandwidth limit 2 MB
	/**
	 * Third argument to LimitedBandwidthInputStream for every throttled video download; it is
	 * package-private and is not injected.
	 */
	long firstBurst = 5000000;

	@Autowired
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}

	/**
	 * Injected from configuration with ./events as the fallback. The download methods append the
	 * file name to this string with no separator, while generateFilePath inserts a '/' between
	 * them.
	 */
	@Value("${lanDevice.snapshotsPath:./events}")
	public void setSnapshotsPath(String snapshotsPath) {
		this.snapshotsPath = snapshotsPath;
	}


	

	@Override
	public void uploadFile(String filePath) {
		// no action
	}

	@Override
	public void downloadImage(HttpServletRequest request, HttpServletResponse response, EventEntity event, String fileName, String saveFileName) throws UnsupportedEncodingException {
		File snapshot = null;
		snapshot = new File(snapshotsPath + fileName);
		// A missing path, a directory or an unreadable file all get a bare 404 with no body and no
		// content headers.
		if (!snapshot.exists() || !snapshot.isFile() || !snapshot.canRead()) {
			log.warn("SC_NOT_FOUND: snapshot = " + snapshot.getAbsolutePath());
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		response.setContentType("image/jpeg");
		// The declared length comes from the file size, narrowed to int.
		response.setContentLength((int) snapshot.length());
		prepareAttachmentHeader(request, response, saveFileName);

		FileInputStream in = null;
		try {
			in = new FileInputStream(snapshot);
			OutputStream out = response.getOutputStream();
			 
			byte[] buf = new byte[1024]; 
			int count = 0; 
			// Copies in 1 KB chunks until read returns -1. An empty file writes no bytes but still
			// gets its headers.
			while ((count = in .read(buf)) >= 0) { 
			out.write(buf, 0, count); 
			} 
			in.close(); 
			out.close(); 

		} catch (IOException ioe) {
			// A failure during the copy is only logged, and no error status is set afterwards.
			log.warn("Failed to send event snapshot for event id " + event.getEventId() + " due to '" + ioe.getMessage() + "'");
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	
	/**
	 * Picks one of three header shapes. Safari gets 'attachment; filename=' plus the raw name,
	 * Internet Explorer gets the same prefix with a URL-encoded name, and every other agent gets
	 * the filename*=UTF-8'' form with the encoded name. For example, 'a b.mp4' on Chrome becomes
	 * attachment; filename*=UTF-8''a%20b.mp4.
	 */
	private void prepareAttachmentHeader(HttpServletRequest request, HttpServletResponse response, String saveFileName) throws UnsupportedEncodingException {		
		String attachmentString = "attachment; filename*=UTF-8''";
		if (isSafariBrowser(request) || isInternetExplorerBrowser(request)){
			attachmentString="attachment; filename=";
		}
		// Safari is the only agent whose name is left unencoded.
		if(!isSafariBrowser(request)) {
			saveFileName = encodeFileName(saveFileName);
		}		
		response.setHeader("Content-Disposition", attachmentString + saveFileName);
		
	}

	@Override
	public void downloadVideo(HttpServletRequest request, HttpServletResponse response, EventEntity event, String fileName, String saveFileName) throws UnsupportedEncodingException {
		File footage = new File(snapshotsPath + fileName);
		if (!footage.exists() || !footage.isFile() || !footage.canRead()) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}


		int length = (int)footage.length();
		response.setContentType("video/mp4");
		response.setContentLength(length);
		response.setDateHeader("Expires", 0);


		// Advertises byte-range support; a Range request is handled further down by answering with
		// only that part of the file.
		response.setHeader("Accept-Ranges", "bytes");

		if (!isInternetExplorerBrowser(request)){
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-store,private,no-cache");
		}
		prepareAttachmentHeader(request, response, saveFileName);
		String range = request.getHeader("Range");
		SeekableInputStream baseIn = null;
		InputStream is = null;
		try {			
			// A seekable base stream lets a Range request start reading in the middle of the file.
			baseIn = new RandomAccessFileBufferedInputStream(footage);
			is = baseIn;			
			if (range == null) {
				response.setHeader("Content-Length", String.valueOf(length));
			} else {
				// With a Range header the response becomes 206, and Content-Length is replaced by
				// the range's length, overriding the full-file length set earlier. The body stream
				// is narrowed to that range.
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
				ContentRange r = ContentRange.parseRange(range, length);
				response.setHeader("Content-Range", r.toHeaderValue());
				response.setHeader("Content-Length", String.valueOf(r.getContentLength()));
				is = r.limitedInputStream(baseIn);
			}
			// Full and ranged bodies both go through limitBandwidth, so throttling applies to
			// every video download.
			IOUtils.copy(limitBandwidth(is), response.getOutputStream());
		} catch (IOException ioe) {
			log.debug("Failed to send event footage for event id " + event.getEventId() + " due to '" + ioe.getMessage() + "'");
		} finally {
			// Closes whichever stream the body was read from and ignores close errors; is stays
			// null only when opening the file failed.
			IOUtils.closeQuietly(is);
		}
	}

	private boolean isSafariBrowser(HttpServletRequest request) {
		String userAgentString = request.getHeader("User-Agent");
		if (userAgentString == null) {
			return false;
		}
		// Chrome's User-Agent also contains 'Safari', so Chrome is excluded to single out Safari
		// itself.
		boolean isSafari = userAgentString.contains("Safari");
		boolean isChrome = userAgentString.contains("Chrome");
		return isSafari && !isChrome;
	}	

	private boolean isInternetExplorerBrowser(HttpServletRequest request) {
		String userAgentString = request.getHeader("User-Agent");
		return userAgentString != null && userAgentString.contains("MSIE");
	}

	/**
	 * URLEncoder produces form encoding, which turns spaces into '+'. A literal '+' is already %2B
	 * at that point, so the replace only touches spaces: 'a+b c' becomes 'a%2Bb%20c'.
	 */
	private String encodeFileName(String fileName) throws UnsupportedEncodingException {
		// Have to change '+' to %20
		return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
	} 

	@Override
	public boolean deleteFile(String fileName) {
		// Builds snapshotsPath + '/' + fileName and delegates, returning SystemSupport's result
		// unchanged.
		return systemSupport.deleteFile(generateFilePath(fileName));
	}

	@Override
	public boolean fileExists(String fileName) {
		return systemSupport.getFile(generateFilePath(fileName)).exists();
	}

	@Override
	public void stop() {
	}
	
	private String generateFilePath(String fileName){
		StringBuilder sb = new StringBuilder();
		sb.append(snapshotsPath);
		sb.append("/");
		sb.append(fileName);
		return sb.toString();
	}

	private InputStream limitBandwidth(InputStream in){
		if(bandwidthLimit > 0){
			return new LimitedBandwidthInputStream(in, bandwidthLimit, firstBurst);
		}
		return in;
	}

}
