/*
 * Serves event snapshots as JPEG and footage as MP4 straight from a local directory, writing the
 * file into the servlet response with a download name in Content-Disposition. Video honours HTTP
 * Range requests and is streamed through a bandwidth limiter. Missing, non-regular or unreadable
 * files get a 404. Upload does nothing because the files already sit on local disk. Delete and
 * exists join snapshotsPath and the name with "/", while downloads append fileName directly, so
 * there either snapshotsPath ends with a separator or fileName starts with one.
 */
package pl.solrivo.restserver.service.impl;

import com.allen_sauer.gwt.log.client.Log;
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
	 * 2048*1024 = 2,097,152 is passed with firstBurst to LimitedBandwidthInputStream; zero or less
	 * makes limitBandwidth return the stream unwrapped.
	 */
	private long bandwidthLimit = 2048*1024;
	long firstBurst = 5000000;

	@Autowired
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}

	/**
	 * Falls back to ./events when the lanDevice.snapshotsPath property is not defined.
	 */
	@Value("${lanDevice.snapshotsPath:./events}")
	public void setSnapshotsPath(String snapshotsPath) {
		this.snapshotsPath = snapshotsPath;
	}

	@Override
	public void uploadFile(String filePath) {
		/* files are already stored locally, nothing to upload */
	}

	@Override
	public void downloadImage(HttpServletRequest request,
			HttpServletResponse response, EventEntity event, String fileName, String saveFileName) throws UnsupportedEncodingException {
		File snapshot = null;
		snapshot = new File(snapshotsPath + fileName);

		if (snapshot.exists() && snapshot.isFile() && snapshot.canRead()) {
			response.setContentType("image/jpeg");
			response.setContentLength((int) snapshot.length());

			// Headers have to be set before the body is written, since the response is committed
			// once body bytes are flushed.
			prepareAttachmentHeader(request, response, saveFileName);

			FileInputStream in = null;
			try {
				in = new FileInputStream(snapshot);
				OutputStream out = response.getOutputStream();

				byte[] buf = new byte[1024];
				int count = 0;
				while ((count = in.read(buf)) >= 0) {
					out.write(buf, 0, count);
				}
				in.close();
				out.close();
			} catch (IOException ioe) {
				IOUtils.closeQuietly(in);
				// sending failed, e.g. the client closed the connection
				log.warn("Failed to send event snapshot for event id "
						+ event.getEventId() + " due to '" + ioe.getMessage()
						+ "'");
			}
		} else {
			Log.warn("SC_NOT_FOUND: snapshot = " + snapshot.getAbsolutePath());

			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private void prepareAttachmentHeader(HttpServletRequest request, HttpServletResponse response, String saveFileName) throws UnsupportedEncodingException
	{
		// The extended filename* form declares the name as UTF-8 percent-encoded; Safari and
		// Internet Explorer get the plain filename= form instead.
		String attachmentString = "attachment; filename*=UTF-8''";
		if (isSafariBrowser(request) || isInternetExplorerBrowser(request)) {
			attachmentString = "attachment; filename=";
		}

		// Every browser but Safari gets the encoded name: "my clip.mp4" becomes "my%20clip.mp4",
		// giving "attachment; filename*=UTF-8''my%20clip.mp4" in Chrome, while Safari receives
		// "attachment; filename=my clip.mp4".
		if(!isSafariBrowser(request)) {
			saveFileName = encodeFileName(saveFileName);
		}

		response.setHeader("Content-Disposition", attachmentString + saveFileName);
	}

	@Override
	public void downloadVideo(HttpServletRequest request,
			HttpServletResponse response, EventEntity event, String fileName, String saveFileName) throws UnsupportedEncodingException {
		File footage = new File(snapshotsPath + fileName);

		if (footage.exists() && footage.isFile() && footage.canRead()) {
			int length = (int) footage.length();
			response.setContentType("video/mp4");
			response.setContentLength(length);
			response.setDateHeader("Expires", 0); // Proxies do not cache
			response.setHeader("Accept-Ranges", "bytes");
			if(!isInternetExplorerBrowser(request)) {
				response.setHeader("Pragma", "no-cache"); // HTTP 1.0
				response.setHeader("Cache-Control",
					"no-store,private,no-cache");
			}
			prepareAttachmentHeader(request, response, saveFileName);

			String range = request.getHeader("Range");
			SeekableInputStream baseIn = null;
			InputStream is = null;
			try {
				baseIn = new RandomAccessFileBufferedInputStream(footage);

				is = baseIn;

				if (range == null) {
					response.setHeader("Content-Length",String.valueOf(length));
				} else {

					// With a Range header the status becomes 206, and ContentRange, parsed against
					// the full file length, supplies the Content-Range value, the partial length
					// and a stream limited to the requested bytes.
					response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

					ContentRange r = ContentRange.parseRange(range, length);
					response.setHeader("Content-Range", r.toHeaderValue());
					response.setHeader("Content-Length", String.valueOf(r.getContentLength()));
					is = r.limitedInputStream(baseIn);
				}
				// The limiter wraps whichever stream was chosen, so full and partial responses are
				// throttled alike.
				IOUtils.copy(limitBandwidth(is), response.getOutputStream());

			} catch (IOException ioe) {
				// sending failed, e.g. the client closed the connection
				log.debug("Failed to send event footage for event id "
						+ event.getEventId() + " due to '" + ioe.getMessage()
						+ "'");
			} finally {
				// closeQuietly swallows close errors and also accepts null, which is what is holds
				// if opening the file threw.
				IOUtils.closeQuietly(is);
			}
		} else {

			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private boolean isSafariBrowser(HttpServletRequest request) {
		String userAgentString = request.getHeader("User-Agent");
		if (userAgentString == null) {
			return false;
		}
		// Chrome's User-Agent also contains "Safari", so a browser counts as Safari only when
		// "Chrome" is absent.
		boolean isSafari = userAgentString.contains("Safari");
		boolean isChrome = userAgentString.contains("Chrome");
		if(isSafari && !isChrome) {
			return true;
		}

		return false;
	}

	private boolean isInternetExplorerBrowser(HttpServletRequest request) {
		String userAgentString = request.getHeader("User-Agent");

		return userAgentString != null && userAgentString.contains("MSIE");
	}

	private String encodeFileName(String fileName) throws UnsupportedEncodingException {
		// URLEncoder uses form encoding, where a space becomes "+", so each "+" is turned into
		// "%20"; a literal "+" in the name has already become "%2B" and is not affected.
		return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
	}

	@Override
	public boolean deleteFile(String fileName) {
		return systemSupport.deleteFile(generateFilePath(fileName));
	}

	@Override
	public boolean fileExists(String fileName) {
		return systemSupport.getFile(generateFilePath(fileName)).exists();
	}

	@Override
	public void stop() {
	}

	/**
	 * For snapshotsPath "./events" and fileName "a.jpg" this yields "./events/a.jpg".
	 */
	private String generateFilePath(String fileName) {
		StringBuilder sb = new StringBuilder();
		sb.append(snapshotsPath);
		sb.append("/");
		sb.append(fileName);
		return sb.toString();
	}

	private InputStream limitBandwidth(InputStream in) {
		if (bandwidthLimit > 0) {
			return new LimitedBandwidthInputStream(in, bandwidthLimit, firstBurst);
		} else {
			return in;
		}
	}
}
