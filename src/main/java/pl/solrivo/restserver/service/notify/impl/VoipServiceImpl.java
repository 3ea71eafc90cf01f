/*
 * Turns VoIP call events from gateways into push notifications, and registers or removes VoIP push
 * tokens as notification recipients. notify copies every property of the incoming notification
 * into a parameter map and passes it to the push service as a message of type VOIP with event
 * CALL. It uses the notification's haid as the gateway MAC. The token methods resolve the user's
 * first device that is not marked deleted, then add or remove the token as a recipient of that
 * VOIP/CALL type. The token's type name is used as the platform.
 */
package pl.solrivo.restserver.service.notify.impl;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.notify.VoipNotification;
import pl.solrivo.restserver.rest.notify.VoipNotificationToken;
import pl.solrivo.restserver.service.notify.AbstractNotificationService;
import pl.solrivo.restserver.service.notify.NotificationException;
import pl.solrivo.restserver.service.notify.NotificationMessage;
import pl.solrivo.restserver.service.notify.NotificationMessageData;
import pl.solrivo.restserver.service.notify.NotificationRecipientException;
import pl.solrivo.restserver.service.notify.NotificationService;
import pl.solrivo.restserver.service.notify.VoipService;

@Service
public class VoipServiceImpl extends AbstractNotificationService implements VoipService {

    private static Logger log = Logger.getLogger(VoipServiceImpl.class);
    private LanDeviceDAO lanDeviceDAO;
    private GatewayClientDAO gatewayClientDAO;
    private NotificationService pushNotificationService;

    /**
     * These two values must match the type and event name stored on the notify type rows, which
     * the push service looks up for both sending and recipient changes.
     */
    public static final String NOTIFICATION_TYPE_VOIP = "VOIP";
    public static final String NOTIFICATION_EVENT_NAME = "CALL";

    @Autowired
    @Required
    public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
        this.lanDeviceDAO = lanDeviceDAO;
    }

    @Autowired
    @Required
    public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
        this.gatewayClientDAO = gatewayClientDAO;
    }

    @Autowired
    @Required
    public void setPushNotificationService(NotificationService pushNotificationService) {
        this.pushNotificationService = pushNotificationService;
    }

    /**
     * Process notification from gateway
     *
     * @param notification VoIP notification
     * @param ip           IP address of gateway.
     */
    @Override
    public void notify(VoipNotification notification, String ip) {
        log.info("Got voip notification: " + notification);
        // callingnr must be non-blank, and extnr must be non-null and non-empty, before anything
        // is sent.
        throwIf(StringUtils.isBlank(notification.getCallingnr()), NotificationException.ErrorCode.INVALID_REQUEST, String.format("Parameter haid is required: %s", notification.toString()));
        throwIf(notification.getExtnr() == null || notification.getExtnr().isEmpty(), NotificationException.ErrorCode.INVALID_REQUEST, String.format("Parameter haid is required: %s", notification.toString()));

        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson converts the notification bean into a map of its properties, which become the
        // template variables for the content and title.
        Map<String, Object> voipParams = objectMapper.convertValue(notification, Map.class);
        NotificationMessageData messageData = new NotificationMessageData(NOTIFICATION_TYPE_VOIP, NOTIFICATION_EVENT_NAME, voipParams);
        // Passing the request ip makes send reject the message unless the ip matches the gateway
        // registered for this haid.
        pushNotificationService.send(notification.getHaid(), ip, new NotificationMessage(messageData));
    }

    /**
     * Register VoIP token for the first device of given user.
     *
     * @param user  registered user
     * @param token token for specified user
     */
    @Override
    public void addToken(UserEntity user, VoipNotificationToken token) {
        log.trace("Got voip token:username=" + user.getUsername() + ",token=" + token);
        List<LanDeviceEntity> devices = lanDeviceDAO.getNotDeletedByUser(user);
        throwIf(devices.isEmpty(), NotificationRecipientException.ErrorCode.NO_DEVICE_FOUND, String.format("Device not found for %s , token: %s", user.toString(), token));
        // Only the first device in the list gets the token. A user with several devices registers
        // the token against a single MAC.
        String mac = devices.get(0).getMac();
        // addRecipient also checks that the current authenticated user owns this MAC. A token that
        // is already registered ends in an ALREADY_EXISTS exception.
        pushNotificationService.addRecipient(mac, token.getToken(), token.getType().name(), NOTIFICATION_TYPE_VOIP, NOTIFICATION_EVENT_NAME);
    }

    /**
     * Remove VoIP token specified for given user
     *
     * @param user  registered user
     * @param token token for specified user
     */
    @Override
    public void removeToken(UserEntity user, VoipNotificationToken token) {
        log.trace("Remove voip token:username=" + user.getUsername() + ",token=" + token);
        List<LanDeviceEntity> devices = lanDeviceDAO.getNotDeletedByUser(user);
        throwIf(devices.isEmpty(), NotificationRecipientException.ErrorCode.NO_DEVICE_FOUND, String.format("Device not found for %s , token: %s", user.toString(), token));
        // Uses the same first-device choice as addToken, so a token is removed from the MAC it was
        // added under only while that device stays first in the list.
        String mac = devices.get(0).getMac();
        // If no VOIP/CALL type exists for the token's platform, removeRecipient only logs a
        // warning and nothing is removed.
        pushNotificationService.removeRecipient(mac, token.getToken(), token.getType().name(), NOTIFICATION_TYPE_VOIP, NOTIFICATION_EVENT_NAME);
    }

}
