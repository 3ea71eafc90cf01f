/*
 * Routes notification messages from registered gateways to delivery engines, and manages the
 * stored recipients those messages go to. send checks the gateway and the message, then looks up
 * every active notification type for the message's type and event. For each type it picks the
 * engine bean named by the type's platform, gathers recipients and server URLs, renders the
 * content and title templates, and hands them to that engine. The recipient methods first check
 * that the current user owns a device with the given MAC. They then create recipient rows with
 * deleted set to 0, or soft-delete rows by raising deleted above the highest value already used.
 */
package pl.solrivo.restserver.service.notify.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.NotifyPlatformEntity;
import pl.solrivo.restserver.db.main.NotifyRecipientEntity;
import pl.solrivo.restserver.db.main.NotifyTypeEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.db.repo.NotifyRecipientRepository;
import pl.solrivo.restserver.db.repo.NotifyTypesRepository;
import pl.solrivo.restserver.db.repo.TemplateRepository;
import pl.solrivo.restserver.rest.notify.NotificationType;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.service.notify.AbstractNotificationService;
import pl.solrivo.restserver.service.notify.NotificationEngine;
import pl.solrivo.restserver.service.notify.NotificationException;
import pl.solrivo.restserver.service.notify.NotificationMessage;
import pl.solrivo.restserver.service.notify.NotificationPlatformRecipients;
import pl.solrivo.restserver.service.notify.NotificationRecipientException;
import pl.solrivo.restserver.service.notify.NotificationService;
import pl.solrivo.restserver.util.StringFormat;

@Service("pushNotificationService")
public class NotificationServiceImpl extends AbstractNotificationService implements NotificationService {

    private static final Logger log = Logger.getLogger(NotificationServiceImpl.class);

    /**
     * Used only to fetch the NotificationEngine bean whose name is stored in the platform entity's
     * component field.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private GatewayClientService gatewayClientService;

    @Autowired
    private NotifyTypesRepository notifyTypesRepository;

    @Autowired
    private NotifyRecipientRepository notifyRecipientRepository;

    @Autowired
    private TemplateRepository templateRepository;

    @Autowired
    private AuthenticationUtils authUtils;

    /**
     * Used by checkUser to confirm that the current user owns a device with the MAC being changed.
     */
    @Autowired
    private LanDeviceDAO lanDeviceDAO;

    /**
     * Renders the content and title templates, with the message params as context variables.
     */
    @Autowired
    private TemplateEngine templateEngine;

    @Override
    public void send(String mac, NotificationMessage message) {
        // Passing a null ip makes the other overload skip the gateway IP match and keep only the
        // registration check.
        send(mac, null, message);
    }

    @Override
    public void send(String mac, String ip, NotificationMessage message) {
        log.debug("send:mac=" + mac + ",ip=" + ip + ",message=" + (message != null ? message.toString() : null));
        // Checks run in order: MAC present, MAC registered, then the IP match, then message
        // fields, so the first failure decides the error code.
        throwIf(StringUtils.isBlank(mac), NotificationException.ErrorCode.INVALID_REQUEST, "Mac param is required");
        throwIf(!gatewayClientService.isRegistered(mac), NotificationException.ErrorCode.NOT_AUTHORIZED, String.format("Mac %s is not registered", mac));
        // The test is isEmpty, not isBlank, so an ip of " " is still checked against the gateway
        // and will normally fail the match.
        if (!StringUtils.isEmpty(ip)) {
            throwIf(!gatewayClientService.isAuthorized(mac, ip), NotificationException.ErrorCode.NOT_AUTHORIZED, String.format("Request IP %s for mac: %s doesn't match gateway IP", ip, mac));
        }
        String notificationType = message.getType();
        String eventName = message.getEvent();
        throwIf(StringUtils.isBlank(notificationType), NotificationException.ErrorCode.INVALID_REQUEST, "Notification type is required");
        throwIf(StringUtils.isBlank(eventName), NotificationException.ErrorCode.INVALID_REQUEST, "Event name type is required");
        List<NotifyTypeEntity> notificationTypesList = notifyTypesRepository.findByTypeAndEventNameAndActive(notificationType, eventName, true);
        // An empty lookup result rejects the whole request; one or more matches are each processed
        // independently below.
        throwIf(notificationTypesList.size() == 0, NotificationException.ErrorCode.INVALID_REQUEST, String.format("No active notifications found: %s / %s", notificationType, eventName));
        // Each type runs in its own try block, so one failing type is only logged and the
        // remaining types are still sent; the stack trace is attached only at debug level.
        notificationTypesList.forEach((notifyTypeEntity) -> {
            try {
                processNotify(mac, message, notifyTypeEntity);
            } catch (Exception e) {
                log.warn(String.format("Exception while processing notification: %s, mac=%s: error=%s:%s", notifyTypeEntity.getId(), mac, e.getClass(), e.getMessage()), log.isDebugEnabled() ? e : null);
            }
        });
    }

    /**
     * Handles one notification type. Explicit recipients in the message override the stored ones.
     * An empty recipient list returns quietly without rendering templates or calling the engine. A
     * false result from the engine is only logged and is not thrown.
     */
    private void processNotify(String mac, NotificationMessage message, NotifyTypeEntity notifyTypeEntity) {

        NotifyPlatformEntity notifyPlatformEntity = notifyTypeEntity.getNotifyPlatformEntity();
        // The component string must name a Spring bean that implements NotificationEngine, or
        // getBean or the cast throws, which send catches and logs.
        NotificationEngine notificationEngine = (NotificationEngine) applicationContext.getBean(notifyPlatformEntity.getComponent());
        String platform = notifyPlatformEntity.getPlatform();
        Collection<NotificationPlatformRecipients> messageRecipients = message.getRecipients();
        // When the message lists recipients, only the groups for this type's platform are used.
        // Otherwise the recipients stored for this MAC and type are loaded.
        List<String> recipients = CollectionUtils.isEmpty(messageRecipients) ? getRecipients(notifyTypeEntity, mac) : filterRecipients(messageRecipients, platform);
        List<String> urls = getUrls(notifyTypeEntity.getRequestUrls());

        if (CollectionUtils.isEmpty(recipients)) {
            log.debug(String.format("Recipients list is empty: mac=%s, message=%s, notifyTypeId=%s", mac, message.toString(), notifyTypeEntity.getId()));
            return;
        }

        String recipientsParameterName = notificationEngine.getRecipientsParameterName();
        // Only the content template receives the recipient list, under the name the engine asks
        // for. The title template sees only the message params.
        String content = processTemplate(notifyTypeEntity.getContentTemplateId(), message, recipientsParameterName, recipients);
        String title = processTemplate(notifyTypeEntity.getTitleTemplateId(), message);
        boolean result = notificationEngine.sendNotification(platform, content, title, recipients, urls);
        if (!result) {
            log.warn(String.format("Notification was not sent:%s, %s", mac, message));
        }
    }

    /**
     * Merges names from every group whose type equals the platform and drops duplicates; order is
     * not kept. Example: groups A:[t1,t2], B:[t3], A:[t2] with platform A give t1 and t2.
     */
    private List<String> filterRecipients(Collection<NotificationPlatformRecipients> recipients, String platform) {
        Set<String> resultSet = new HashSet<>();
        recipients.stream().filter((platformRecipients) -> platform.equals(platformRecipients.getType())).forEach((platformRecipients) -> {
            resultSet.addAll(platformRecipients.getNames());
        });

        return resultSet.stream().collect(Collectors.toList());
    }

    /**
     * Collects the recipient string of each stored row. The HashSet collapses rows that share a
     * recipient, so every recipient is sent once.
     */
    private List<String> getRecipients(NotifyTypeEntity notificationTypeEntity, String mac) {
        Set<String> resultSet = new HashSet<>();
        List<NotifyRecipientEntity> notifyRecipientEntities = notifyRecipientRepository.findNotDeletedWithMacAndNotificationType(mac, notificationTypeEntity);

        notifyRecipientEntities.forEach(r -> resultSet.add(r.getRecipient()));

        return resultSet.stream().collect(Collectors.toList());
    }

    /**
     * Splits a semicolon-separated list, removes duplicates and shuffles the order. Example:
     * "a;b;a" gives a and b in random order. Parts are not trimmed, so "a; b" keeps " b". Null or
     * "" returns null, and RemoteNotificationEngine treats that as a failed send.
     */
    private List<String> getUrls(String urls) {
        if (StringUtils.isEmpty(urls)) {
            return null;
        }

        String[] urlsArray = urls.split(";");
        Set<String> resultSet = Arrays.stream(urlsArray).collect(Collectors.toSet());
        List<String> serverAddresses = resultSet.stream().collect(Collectors.toList());
        // RemoteNotificationEngine posts to the addresses in list order, so shuffling changes
        // which server is tried first on each send.
        Collections.shuffle(serverAddresses);

        return serverAddresses;
    }

    /**
     * A null template id yields null text. Otherwise the template path is read from the repository
     * and processed with the message params as variables.
     */
    private String processTemplate(Long templateId, NotificationMessage message, String recipientsParameterName, Collection<String> recipients) {

        if (templateId == null) {
            return null;
        }
        String templatePath = templateRepository.findPathById(templateId);
        Context context = new Context();
        message.getParams().forEach((k, v) -> context.setVariable(k, v));
        if (recipientsParameterName != null && recipients != null) {
            // Set after the params, so a message param with the same name as the recipients
            // parameter is replaced by the recipient list.
            context.setVariable(recipientsParameterName, recipients);
        }
        String text = templateEngine.process(templatePath, context);
        log.trace("Payload:" + text);

        return text;
    }

    private String processTemplate(Long templateId, NotificationMessage message) {
        return processTemplate(templateId, message, null, null);
    }

    /**
     * Throws NOT_AUTHORIZED when no user is logged in, or when the device lookup for this MAC and
     * that user's id returns nothing.
     */
    private void checkUser(String mac) {
        UserEntity userEntity = authUtils.getCurrentUser();
        throwIf(userEntity == null, NotificationRecipientException.ErrorCode.NOT_AUTHORIZED, String.format("User is not authorized, mac=%s", mac));
        LanDeviceEntity lanDeviceEntity = lanDeviceDAO.findLNotDeletedByMacAndUserId(mac, userEntity.getId());
        throwIf(lanDeviceEntity == null, NotificationRecipientException.ErrorCode.NOT_AUTHORIZED, String.format("User %s is not authorized to modify recipients of device: %s", userEntity.getUsername(), mac));
    }

    /**
     * Uses isEmpty, so unlike the isBlank checks in send, a whitespace-only value passes.
     */
    private void checkStringParameter(String parameter, String parameterName) {
        throwIf(StringUtils.isEmpty(parameter), NotificationException.ErrorCode.INVALID_REQUEST, String.format("Missing parameter: %s", parameterName));
    }

    private void validateNotification(String notificationType, String eventName) {
        checkStringParameter(notificationType, "notificationType");
        checkStringParameter(eventName, "eventName");
    }

    /**
     * Parameters are checked before the user, so a missing mac is reported as INVALID_REQUEST
     * before any user or device lookup.
     */
    private void validateUserAndParams(String mac, String platform, String recipient) {
        checkStringParameter(platform, "platform");
        checkStringParameter(mac, "mac");
        checkStringParameter(recipient, "recipient");
        checkUser(mac);
    }

    @Override
    @Transactional
    public void addRecipient(String mac, String recipient, String platform, String notificationType, String eventName) {
        log.debug(String.format("addRecipient: mac=%s, recipient=%s, platform=%s, notificationType=%s, eventName=%s", mac, recipient, platform, notificationType, eventName));
        validateNotification(notificationType, eventName);
        validateUserAndParams(mac, platform, recipient);
        //TODO: Add USER to Recipient!
        NotifyTypeEntity notifyTypeEntity = notifyTypesRepository.findByTypeAndEventNameAndPlatform(notificationType, eventName, platform);
        throwIf(notifyTypeEntity == null, NotificationRecipientException.ErrorCode.INVALID_REQUEST, String.format("Notification not found: %s / %s / %s", notificationType, eventName, platform));
        NotifyRecipientEntity notifyRecipientEntity = notifyRecipientRepository.findNotDeletedByMacAndPlatformAndRecipientAndNotifyType(mac, platform, recipient, notifyTypeEntity);

        if (notifyRecipientEntity != null) {
            log.debug(
                    StringFormat.concat(
                            "Token already registered: mac=", mac,
                            ", recipient=", recipient,
                            ", platform=", platform,
                            ", notificationType=", notificationType,
                            ", eventName=", eventName));
            throw new NotificationRecipientException(NotificationRecipientException.ErrorCode.ALREADY_EXISTS, "Token already exist:" + notifyRecipientEntity.getId());
        }
        log.debug((String.format("Recipient not found. Creating new NotifyRecipientEntity: %s / %s", mac, recipient)));
        // New rows start with deleted 0. removeRecipientsInternal later moves them to a positive
        // value.
        notifyRecipientEntity = new NotifyRecipientEntity(mac, recipient);
        notifyRecipientEntity.setDeleted(0);
        notifyRecipientEntity.setNotifyTypeEntity(notifyTypeEntity);
        notifyRecipientRepository.save(notifyRecipientEntity);
    }

    @Override
    @Transactional
    public void addRecipients(String mac, String recipient, List<NotificationType> notificationTypes) {
        log.debug(StringFormat.concat("addToken: mac=", mac, ", recipient=", recipient, ", notificationTypes=", notificationTypes));
        throwIf(CollectionUtils.isEmpty(notificationTypes), NotificationRecipientException.ErrorCode.INVALID_REQUEST, StringFormat.concat("NotificationTypes is empty, mac=", mac, ", recipient=", recipient));
        for (NotificationType notificationType : notificationTypes) {
            addRecipient(mac, recipient, notificationType.getPlatform(), notificationType.getNotificationType(), notificationType.getEventName());
        }

    }

    /**
     * Soft-deletes matching rows. With a type, at most one row for that type is affected; with a
     * null type, every matching row for the MAC, platform and recipient is affected. Each row gets
     * deleted set to the current maximum plus one for its key, with a deletion timestamp. Example:
     * if the highest deleted value is 2, the row becomes 3.
     */
    private void removeRecipientsInternal(String mac, String platform, String recipient, NotifyTypeEntity notifyTypeEntity) {
        List<NotifyRecipientEntity> recipients = new ArrayList<NotifyRecipientEntity>();

        if (notifyTypeEntity != null) {
            NotifyRecipientEntity notifyRecipientEntity = notifyRecipientRepository.findNotDeletedByMacAndPlatformAndRecipientAndNotifyType(mac, platform, recipient, notifyTypeEntity);
            if (notifyRecipientEntity != null) {
                recipients.add(notifyRecipientEntity);
            }
        } else {
            recipients = notifyRecipientRepository.findNotDeletedByMacAndPlatformAndRecipient(mac, platform, recipient);
        }

        // Nothing to remove is not an error; it is logged at warn level and the method returns.
        if (CollectionUtils.isEmpty(recipients)) {
            log.warn(StringFormat.concat("Recipients to remove not found:mac=", mac, ", platform=", platform, ", recipient=", recipient, ", notifyTypeEntityId=", notifyTypeEntity != null ? notifyTypeEntity.getId() : null));
            return;
        }

        recipients.forEach((recipientEntity) -> {
            // With no type given, each row's own type is used for the maximum lookup, so the
            // deleted values count per type.
            NotifyTypeEntity recipientNotifyType = notifyTypeEntity != null ? notifyTypeEntity : recipientEntity.getNotifyTypeEntity();
            int lastDeleted = notifyRecipientRepository.findMaxDeleted(mac, platform, recipient, recipientNotifyType);
            recipientEntity.setDeleted(lastDeleted + 1);
            recipientEntity.setDeleteDate(new Timestamp(System.currentTimeMillis()));
            notifyRecipientRepository.save(recipientEntity);
        });
    }

    /**
     * Removes the recipient from every notification type for this MAC and platform.
     */
    private void removeRecipientsInternal(String mac, String platform, String recipient) {
        removeRecipientsInternal(mac, platform, recipient, null);
    }

    @Override
    @Transactional
    public void removeRecipient(String mac, String recipient, String platform, String notificationType, String eventName) {
        validateUserAndParams(mac, platform, recipient);
        NotifyTypeEntity notifyTypeEntity = notifyTypesRepository.findByTypeAndEventNameAndPlatform(notificationType, eventName, platform);
        if (notifyTypeEntity == null) {
            log.warn(String.format("Notification not found: %s / %s / %s", notificationType, eventName, platform));
            return;
        }
        removeRecipientsInternal(mac, platform, recipient, notifyTypeEntity);
    }

    @Override
    @Transactional
    public void removeRecipients(String mac, String recipient, List<NotificationType> notificationTypes) {
        log.debug(StringFormat.concat("removeRecipient: mac=", mac, ", recipient=", recipient, ", notificationTypes=", notificationTypes));
        throwIf(CollectionUtils.isEmpty(notificationTypes), NotificationRecipientException.ErrorCode.INVALID_REQUEST, StringFormat.concat("NotificationTypes is empty, mac=", mac, ", recipient=", recipient));
        for (NotificationType notificationType : notificationTypes) {
            removeRecipient(mac, recipient, notificationType.getPlatform(), notificationType.getNotificationType(), notificationType.getEventName());
        }
    }

    @Override
    @Transactional
    public void cleanRecipients(String mac, String platform, String recipient) {
        log.debug(StringFormat.concat("cleanRecipients:mac=", mac, ",platform=", platform, ",recipient=", recipient));
        validateUserAndParams(mac, platform, recipient);
        removeRecipientsInternal(mac, platform, recipient);
    }

}
