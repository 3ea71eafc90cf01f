/*
 * Delivers a rendered notification by HTTP POST of the content string to external push servers,
 * trying the given URLs in order. It stops at the first server that answers without an exception
 * and reports success only when the response body's success field is "ok". The title and
 * recipients are only logged; recipients reach the server through the content template, under the
 * TOKENS parameter name.
 */
package pl.solrivo.restserver.service.notify.impl;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import pl.solrivo.restserver.rest.notify.PushResponse;
import pl.solrivo.restserver.rest.notify.PushResponseLog;
import pl.solrivo.restserver.service.notify.NotificationEngine;

@Service("remoteNotificationEngine")
public class RemoteNotificationEngine implements NotificationEngine {

    private static final Logger log = Logger.getLogger(RemoteNotificationEngine.class);

    /**
     * Name under which the content template receives the recipient list, returned by
     * getRecipientsParameterName.
     */
    public static final String RECIPIENTS_PARAMETER = "TOKENS";

    private RestTemplate restTemplate;

    /**
     * Inserts a UTF-8 string converter at the front of the list so that String request bodies are
     * written as UTF-8 before any other converter is tried. The change is made on the injected
     * RestTemplate instance, so it applies wherever that same instance is used.
     */
    @PostConstruct
    public void init() {
        StringHttpMessageConverter defaultConverter = new StringHttpMessageConverter(StandardCharsets.UTF_8);
        restTemplate.getMessageConverters().add(0, defaultConverter);
    }

    @Autowired
    public RemoteNotificationEngine(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public boolean sendNotification(String platform, String content, String title, Collection<String> recipients, Collection<String> urls) {
        log.trace(String.format("sendNotification(platform=%s, content=%s, title=%s, recipients=%s, urls=%s)", platform, content, title, recipients != null ? Arrays.toString(recipients.toArray()) : null, urls != null ? Arrays.toString(urls.toArray()) : null));
        if (urls == null) {
            log.warn(String.format("Empty urls for notificationType with platform: %s", platform));
            return false;
        }

        for (String address : urls) {
            // Only an exception, such as a connection error or a non-2xx status, moves the loop on
            // to the next address.
            try {
                return pushRequest(address, content);
            } catch (Exception e) {
                log.warn("Problem while sending request to external notification service: " + address + ", msg=" + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Push exception details:" + e.getMessage(), e);
                }
            }
        }
        return false;
    }

    @Override
    public String getRecipientsParameterName() {
        return RECIPIENTS_PARAMETER;
    }

    /**
     * Posts the message as the request body and maps the response to PushResponse. Any status
     * outside the 2xx series is turned into an exception so the caller tries the next address. The
     * response logs are printed only at debug level.
     */
    private boolean pushRequest(String address, String message) throws Exception {
        log.debug("pushRequest(address=" + address + ", message=" + message + ")");
        ResponseEntity<PushResponse> responseEntity = restTemplate.postForEntity(address, message, PushResponse.class);
        log.debug("Server: " + address + " returned" + responseEntity.toString());
        if (responseEntity.getStatusCode().series() != HttpStatus.Series.SUCCESSFUL) {
            throw new Exception("Notification service returned status:" + responseEntity.getStatusCode().value());
        }

        PushResponse pushResponse = responseEntity.getBody();
        if (pushResponse.getLogs() != null && log.isDebugEnabled()) {
            int logIndex = 0;
            for (PushResponseLog responseLog : pushResponse.getLogs()) {
                log.debug("PushResponseLog[" + (logIndex++) + "]:" + responseLog.toString());
            }
        }

        // The comparison is exact and case-sensitive, so only "ok" counts as sent.
        return "ok".equals(pushResponse.getSuccess());
    }

}
