/*
 * Guards device callback requests. It extracts a MAC address, an event type and an optional date,
 * snapshot and video clip from the request, then finds the stored LAN device with that MAC and its
 * driver. Finally it checks the Authorization header against the driver's auth type. Parsed values
 * are stored in Shiro's per-thread ThreadContext under the LAN_DEVICE_* keys, so later code on the
 * same request thread can read them. A missing MAC, unknown device or missing driver ends the
 * request with 404; a missing or wrong-scheme header triggers a Basic or Digest challenge through
 * the injected entry points.
 */
package pl.solrivo.restserver.rest.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.apache.shiro.util.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.util.Utils;

/**
 * Servlet Filter which handles front end authentication.
 * 
 */
@Component("authenticationFilter")
public class FrontAuthenticationFilter extends GenericFilterBean {
    
    /**
     * Key for the device's database id in ThreadContext; the four keys below hold the event type,
     * snapshot bytes, clip bytes and event date that doFilter stores.
     */
    public static final String LAN_DEVICE_ID_KEY = "lanDecviceId";
    
    public static final String LAN_DEVICE_EVENT_TYPE_KEY = "lanDeviceEventType";
    
    public static final String LAN_DEVICE_SNAPSHOT_KEY = "lanDeviceSnapshot";
    
    public static final String LAN_DEVICE_VIDEO_CLIP_KEY = "lanDeviceVideoClip";
    
    public static final String LAN_DEVICE_EVENT_DATE_KEY = "lanDeviceEventDate";
    
    private static Logger log = Logger.getLogger(FrontAuthenticationFilter.class);
    
    private LanDeviceDAO lanDeviceDAO;
    
    private DeviceDriverFactory deviceDriverFactory;
    
    private BasicAuthenticationEntryPoint basicEntryPoint;
    
    private DigestAuthenticationEntryPoint digestEntryPoint;
    
    @Autowired
    @Required
    public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
        this.lanDeviceDAO = lanDeviceDAO;
    }
    
    @Autowired
    @Required
    public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
        this.deviceDriverFactory = deviceDriverFactory;
    }
    
    @Autowired
    @Required
    public void setBasicEntryPoint(BasicAuthenticationEntryPoint basicEntryPoint) {
        this.basicEntryPoint = basicEntryPoint;
    }
    
    @Autowired
    @Required
    public void setDigestEntryPoint(DigestAuthenticationEntryPoint digestEntryPoint) {
        this.digestEntryPoint = digestEntryPoint;
    }
    
    /**
     * Result of processRequest. Each field stays null when the request form does not supply it;
     * for example, eventDate, snapshot and videoClip are only filled from multipart bodies.
     */
    private class ParsedRequest {
        public Date eventDate;
        public String macAddress;
        public String eventType;
        public byte[] snapshot;
        public byte[] videoClip;
    }
    
    /**
     * Ends in one of three ways: a 404 status with no body, a Basic or Digest challenge from an
     * entry point, or passing the request on down the chain.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        log.debug("start AuthenticationFilter.doFilter");

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        
        ParsedRequest parsedRequest = processRequest(httpRequest);
        
        // processRequest returns null after a multipart parse failure, and that case is treated
        // like a missing MAC.
        String mac = parsedRequest != null ? parsedRequest.macAddress : null;
        if (Utils.isBlank(mac)) {
            log.debug("Incorrect mac address: " + mac + ".");
            httpResponse.setStatus(404);
            return;
        }
        
        // Only devices not marked deleted match, so a removed device gets 404 even if its MAC is
        // still sent.
        LanDeviceEntity device = lanDeviceDAO.findNotDeletedLanDeviceByMac(mac);
        if (device == null) {
            log.debug("Not found device for mac address: " + mac + ".");
            httpResponse.setStatus(404);
            return;
        }
        // Shiro's put removes a key whose value is null, so parts missing from this request leave
        // no entry. The values are stored before the driver check, so they are already set when a
        // missing driver ends the request with 404.
        ThreadContext.put(LAN_DEVICE_ID_KEY, device.getLanDeviceId());
        ThreadContext.put(LAN_DEVICE_EVENT_DATE_KEY, parsedRequest.eventDate);
        ThreadContext.put(LAN_DEVICE_EVENT_TYPE_KEY, parsedRequest.eventType);
        ThreadContext.put(LAN_DEVICE_SNAPSHOT_KEY, parsedRequest.snapshot);
        ThreadContext.put(LAN_DEVICE_VIDEO_CLIP_KEY, parsedRequest.videoClip);
        
        GenericLanDevice driver = deviceDriverFactory.getDriver(device);
        if (driver == null) {
            log.debug("Not found driver for device with lanDeviceId= " + device.getLanDeviceId() + ".");
            httpResponse.setStatus(404);
            return;
        }
        // A null auth type means the device needs no authentication; BASIC and DIGEST choose the
        // challenge scheme.
        GenericLanDevice.AuthType supportedAuthType = driver.getAuthType();
        
        String authorizationHeader = httpRequest.getHeader("Authorization");
        // Without a header, a device with no auth type passes straight through. BASIC gets a Basic
        // challenge, and any other type, DIGEST included, gets a Digest challenge.
        if (authorizationHeader == null) {
            if (supportedAuthType == null) {
                log.debug("Detected none authentication type.");
                chain.doFilter(request, response);
            } else if (supportedAuthType == GenericLanDevice.AuthType.BASIC) {
                log.debug("Detected basic authentication type.");
                basicEntryPoint.commence(httpRequest, httpResponse, new AuthenticationRequiredException());
            } else {
                log.debug("Detected digest authentication type.");
                digestEntryPoint.commence(httpRequest, httpResponse, new AuthenticationRequiredException());
            }
        } else if (supportedAuthType == GenericLanDevice.AuthType.DIGEST && !authorizationHeader.toLowerCase().startsWith("digest ")) {
            log.debug("incorrect authentication type: expected digest.");
            digestEntryPoint.commence(httpRequest, httpResponse, new AuthenticationRequiredException());
        } else if (supportedAuthType == GenericLanDevice.AuthType.BASIC && !authorizationHeader.toLowerCase().startsWith("basic ")) {
            log.debug("incorrect authentication type: expected basic.");
            basicEntryPoint.commence(httpRequest, httpResponse, new AuthenticationRequiredException());
        } else {
            chain.doFilter(request, response);
        }
    }
    
    /**
     * Tries three request forms in order and returns at the first that applies: an "id" query
     * parameter, then a 12-character last path segment with a "Msg" parameter, then a multipart
     * body. Returns null when parsing the multipart body throws.
     */
    public ParsedRequest processRequest(HttpServletRequest request) {
        ParsedRequest parsedRequest = new ParsedRequest();
        
        String macAddress = request.getParameter("id");
        // With an id parameter the rest of the request is not read, so no date, snapshot or clip
        // is set.
        if (macAddress != null) {
            parsedRequest.macAddress = Utils.formatMacAddress(macAddress);
            String eventType = request.getParameter("eventType");
            parsedRequest.eventType = eventType;
            
            return parsedRequest;

        } else {
            macAddress = getMacAddressFromPath(request);
            if (macAddress != null) {
                parsedRequest.macAddress = macAddress;
                String parameters = request.getParameter("Msg");
                // Msg holds the event type before the first comma. For example, "AudioDetect,1"
                // has its comma at 11, giving "AudioDetect", which is then renamed "AUDIO". With
                // no comma the whole value is used, and a missing Msg leaves the type null.
                int commaPosition = parameters != null ? parameters.indexOf(",") : -1;
                String eventType = commaPosition >= 0 ? parameters.substring(0, commaPosition) : parameters;
                parsedRequest.eventType = "AudioDetect".equals(eventType) ? "AUDIO" : eventType; 
                return parsedRequest;
            }
        }
        
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        // A non-multipart request with neither source of MAC returns an empty result, which
        // doFilter answers with 404.
        if (!isMultipart) {
            return parsedRequest;
        }
        
        // DiskFileItemFactory keeps small parts in memory and writes larger ones to temporary
        // files, using its default size threshold.
        FileItemFactory fileItemFoctory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(fileItemFoctory);
        
        try {
            List<FileItem> items = upload.parseRequest(request);
            log.debug("items size: " + items.size());
            for (FileItem item : items) {
                // Each form field is parsed as a message and overwrites MAC, type and date, so
                // when there are several form fields the last one wins.
                if (item.isFormField()) {
                    Map<String, String> messageParams = parseMessage(item.getString());
                    parsedRequest.macAddress = Utils.formatMacAddress(messageParams.get("id"));
                    parsedRequest.eventType = messageParams.get("eventType");
                    parsedRequest.eventDate = extractDate(messageParams);
                } else if (item.getFieldName().equals("file") && item.getContentType() != null) {
                    if (item.getContentType().endsWith("image/jpeg")) {
                        parsedRequest.snapshot = item.get();
                    } else if (item.getContentType().endsWith("application/octet-stream")) {
                        // try-with-resources closes the stream. A read failure inside
                        // extractVideoClip leaves videoClip null and does not abort the parse.
                        try (InputStream clipStream = item.getInputStream()) {
                            parsedRequest.videoClip = extractVideoClip(clipStream);
                        }
                    }
                }
            }

            return parsedRequest;
        } catch (Exception e) {
            log.debug("Error occured during extraction camera snapshot (MAC=" + (parsedRequest != null ? parsedRequest.macAddress : "null") + "): " + e.getMessage());
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * Accepts only a last path segment of exactly 12 characters. For example, in
     * "/cam/0123456789AB" the last "/" is at 4, and 17 - 4 - 1 = 12, so the segment is formatted
     * as a MAC. A trailing slash leaves an empty segment and gives null.
     */
    private String getMacAddressFromPath(HttpServletRequest request) {
        String path = request.getRequestURI();        
        int macPosition = path.lastIndexOf("/");       
        if (macPosition >= 0 && path.length() - macPosition - 1 == 12) {
            String rawMacAddress = path.substring(macPosition + 1);
            return Utils.formatMacAddress(rawMacAddress);
        }
        
        log.debug("MAC address not found in path: " + path);
        return null;
    }
    
    /**
     * Splits a form value shaped like "message=id=0123456789AB&eventType=MD" into id and eventType
     * entries. Every "message=" substring is removed first; the rest is split on "&" and then on
     * "=", and keys and values are trimmed. When a key repeats, the last value wins.
     */
    private static Map<String, String> parseMessage(String message) {
        log.debug("start parseMessage(message=" + message + ")");
        
        Map<String, String> messageParams = new HashMap<>();

        if (message == null || message.trim().isEmpty()) {
            return messageParams;
        }
        
        message = message.replace("message=", "");
        
        String[] params = message.split("&");
        for (String param : params) {
            // Pairs without exactly one "=" are skipped. Examples are "a=b=c", a bare "flag", and
            // "a=", because split drops the trailing empty string and leaves one element.
            String[] paramElements = param.split("=");
            if (paramElements.length != 2) {
                log.warn("Unexpected param form: '" + param + "'.");
                continue;
            }
            messageParams.put(paramElements[0].trim(), paramElements[1].trim());
        }
        
        return messageParams;
    }
    
    /**
     * Reads the "TIME" entry as an English date in the given pattern, taken as UTC. An empty or
     * null map gives null without calling Utils.parseDate.
     */
    private Date extractDate(Map<String, String> messageParams) {
        if (messageParams == null || messageParams.isEmpty()) {
            return null;
        }
        return Utils.parseDate(messageParams.get("TIME"), "EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH, 
                TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Copies the stream into memory in reads of up to 256 bytes until end of stream, so the whole
     * clip is held as one array. An IOException is logged and gives null instead of being thrown.
     */
    private byte[] extractVideoClip(InputStream stream) throws IOException {
        log.debug("start extractVideoClip(stream=" + stream + ")");
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int readCount;
            byte[] buffer = new byte[256];
            while ((readCount = stream.read(buffer, 0, buffer.length)) != -1) {
                data.write(buffer, 0, readCount);
            }
            data.flush();
            
            return data.toByteArray();
        } catch (IOException e) {
            log.warn("Failed to extarct video clip: " + e.getMessage());
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            
            return null;
        }
    }
}
