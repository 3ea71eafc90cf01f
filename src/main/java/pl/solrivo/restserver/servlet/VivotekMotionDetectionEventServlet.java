/*
 * Turns multipart uploads from a known LAN device into MOTION events for the event service.
 * handleRequest looks the device up by the formatted MAC from the id parameter. parseRequest then
 * reads the parts named file, keeping a JPEG part as the snapshot and an MPEG part as the video
 * clip. extractDate takes the event time from the part's file name.
 */
package pl.solrivo.restserver.servlet;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpRequestHandler;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.EventService;
import pl.solrivo.restserver.util.Utils;

@Component
public class VivotekMotionDetectionEventServlet implements HttpRequestHandler
{
	private class ParsedRequest
	{
		byte[] snapshot;

		byte[] videoClip;

		Date eventDate;
	}

	private static Logger log = Logger.getLogger(VivotekMotionDetectionEventServlet.class);

	private EventService eventService;

	private LanDeviceDAO lanDeviceDAO;

	@Autowired
	@Required
	public void setEventService(EventService eventService)
	{
		this.eventService = eventService;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO)
	{
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		String macAddress = Utils.formatMacAddress(request.getParameter("id"));
		LanDeviceEntity device = lanDeviceDAO.findNotDeletedLanDeviceByMac(macAddress);
		// Unknown or deleted devices are ignored: the method returns without parsing the body or
		// writing to the response.
		if (device == null)
		{
			return;
		}

		ParsedRequest parsedRequest = parseRequest(request);
		// This runs even when parsedRequest is empty, so a non-multipart or failed upload still
		// produces an event with a null snapshot, clip and date.
		eventService.processEvent(device.getLanDeviceId(), "MOTION", parsedRequest.snapshot, "VIDEO", null, parsedRequest.eventDate,
				parsedRequest.videoClip);
	}

	@SuppressWarnings("unchecked")
	private ParsedRequest parseRequest(HttpServletRequest request)
	{
		log.debug("start parseRequest(request=" + request.getQueryString() + ")");

		ParsedRequest parsedRequest = new ParsedRequest();

		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (!isMultipart)
		{
			return parsedRequest;
		}

		FileItemFactory fileItemFoctory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(fileItemFoctory);

		List<FileItem> items = null;
		try
		{
			items = upload.parseRequest(request);
			// Parts in other fields are skipped. Later matching parts overwrite earlier bytes, and
			// eventDate comes from whichever matching part was read last.
			for (FileItem item : items)
			{
				if (!"file".equals(item.getFieldName()))
				{
					continue;
				}

				if ("image/jpeg".endsWith(item.getContentType()))
				{
					parsedRequest.snapshot = item.get();
					parsedRequest.eventDate = extractDate(item.getName());
				}
				else if ("video/mpeg".endsWith(item.getContentType()))
				{
					parsedRequest.videoClip = item.get();
					parsedRequest.eventDate = extractDate(item.getName());
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged only at debug level and swallowed, so any fields filled before
			// the failure are kept and returned.
			log.debug("Error occured during extraction camera snapshot (MAC="
					+ (request != null ? request.getParameter("id") : "null") + "): " + e.getMessage());
			if (log.isDebugEnabled())
			{
				e.printStackTrace();
			}
		}
		finally
		{
			// The bytes were already read with get() above, so deleting here frees each item's
			// temporary storage whether parsing succeeded or not.
			if (items != null)
			{
				for (FileItem item : items)
				{
					item.delete();
				}
			}
		}

		return parsedRequest;
	}

	private Date extractDate(String text)
	{
		if (text == null || text.isEmpty())
		{
			return null;
		}

		String dateString = getDateTimePartFromString(text);
		log.debug("extractDate text = " + text + ", dateString = " + dateString);
		return Utils.parseDate(dateString, "yyyyMMdd_HHmmss", null, TimeZone.getTimeZone("UTC"));
	}

	private String getDateTimePartFromString(String text)
	{
		// The greedy leading .* pushes the capture to the last stamp in the text. For
		// cam_11112222_333444_55556666_777888.jpg the single match yields 55556666_777888, and
		// find() finds nothing after it. Text with no stamp gives an empty string.
		Pattern pattern = Pattern.compile(".*([0-9]{8}_[0-9]{6}).*");
		Matcher matcher = pattern.matcher(text);

		String s = "";
		while (matcher.find())
		{
			s = matcher.group(1);
		}

		return s;
	}
}
