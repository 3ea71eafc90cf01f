/*
 * Handles the move of devices from old HA-IDs to longer new ones. It detects migrated IDs by their
 * length, rewrites the stored ID across five repositories in one transaction, and looks up the new
 * ID that belongs to an old one. It can also email a warning built from Thymeleaf templates when a
 * device connects with an old ID. init must run after injection to parse the recipients and decide
 * whether warnings are enabled.
 */
package pl.solrivo.restserver.service.impl;

import java.util.Arrays;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.mail.Message;
import javax.persistence.NonUniqueResultException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.GatewayClientSessionDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.MacParamDAO;
import pl.solrivo.restserver.db.repo.DynDnsRepository;
import pl.solrivo.restserver.service.IdMigrationService;
import pl.solrivo.restserver.service.notification.EmailGate;
import pl.solrivo.restserver.service.notification.impl.EmailGateImpl;
import pl.solrivo.restserver.util.StringFormat;

@Service
public class IdMigrationServiceImpl implements IdMigrationService {
    private static Logger log = Logger.getLogger(IdMigrationServiceImpl.class);

    /**
     * An ID of exactly this length counts as old. A longer ID counts as migrated, and its first 36
     * characters are the old ID.
     */
    private static final int OLD_HAID_LENGTH = 36;

    private GatewayClientDAO gatewayClientDAO;
    private GatewayClientSessionDAO gatewayClientSessionDAO;
    private LanDeviceDAO lanDeviceDAO;
    private MacParamDAO macParamDAO;
    private DynDnsRepository dynDnsRepository;
    private TemplateEngine templateEngine;
    private EmailGate emailGate;
    /**
     * Defaults to true, but init turns it off when no recipients are configured.
     */
    @Value("${migration.warningMessage.enabled:#{true}}")
    private boolean warningMessageEnabled;
    @Value("${migration.warningMessage.templatePath:/db/email/oldHaidConnected.txt}")
    private String warningMessageTemplatePath;
    @Value("${migration.warningMessage.titleTemplatePath:/db/email/oldHaidConnectedTitle.txt}")
    private String warningMessageTitleTemplatePath;
    /**
     * A semicolon-separated list. Entries are used as given, without trimming, so "a@x; b@y"
     * yields " b@y".
     */
    @Value("${migration.warningMessage.recipients:}")
    private String warningMessageRecipients;
    private EmailGateImpl.Message warningMessage;
    /**
     * Parsed once in init and shared by every warning message that is sent.
     */
    private EmailGateImpl.Message.Recipients warnRecipients;

    @Autowired
    @Required
    public void setEmailGate(EmailGate emailGate) {
        this.emailGate = emailGate;
    }

    @Autowired
    @Required
    public void setTemplateEngine(TemplateEngine templateEngine) {
        this.templateEngine = templateEngine;
    }

    @Autowired
    @Required
    public void setDynDnsRepository(DynDnsRepository dynDnsRepository) {
        this.dynDnsRepository = dynDnsRepository;
    }

    @Autowired
    @Required
    public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
        this.gatewayClientDAO = gatewayClientDAO;
    }

    @Autowired
    @Required
    public void setGatewayClientSessionDAO(GatewayClientSessionDAO gatewayClientSessionDAO) {
        this.gatewayClientSessionDAO = gatewayClientSessionDAO;
    }

    @Autowired
    @Required
    public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
        this.lanDeviceDAO = lanDeviceDAO;
    }

    @Autowired
    @Required
    public void setMacParamDAO(MacParamDAO macParamDAO) {
        this.macParamDAO = macParamDAO;
    }

    @PostConstruct
    public void init() {
        warningMessage = new EmailGateImpl.Message();
        warnRecipients = new EmailGateImpl.Message.Recipients();

        // The empty default disables warnings, so notifyIfOldHaidConnected never queries the
        // database or builds templates in that case.
        if (warningMessageRecipients.length() == 0) {
            warningMessageEnabled = false;
        } else {
            // For example, "a@x;b@y" adds two TO recipients.
            Arrays.stream(warningMessageRecipients.split(";"))
                    .forEach(recipient -> warnRecipients.addRecipient(Message.RecipientType.TO, recipient));
            warningMessage.setRecipients(warnRecipients);
        }
    }

    /**
     * All five updates run in one transaction, so a runtime exception from a later update rolls
     * back the earlier ones.
     */
    @Override
    @Transactional
    public void updateHaid(String oldHaid, String newHaid) {
        log.info("Updating device ID from " + oldHaid + " to " + newHaid + ".");
        dynDnsRepository.updateHaId(oldHaid, newHaid);
        gatewayClientDAO.updateMac(oldHaid, newHaid);
        gatewayClientSessionDAO.updateMac(oldHaid, newHaid);
        lanDeviceDAO.updateMac(oldHaid, newHaid);
        macParamDAO.updateMac(oldHaid, newHaid);
    }

    @Override
    public String getOldHaidIfUpdated(String mac) {
        // For a 40-character value this returns the first 36 characters. A value of 36 characters
        // or fewer returns null. A null argument throws.
        return mac.length() > OLD_HAID_LENGTH ? mac.substring(0, OLD_HAID_LENGTH) : null;
    }

    @Override
    public boolean alreadyRegisteredWithNewHaid(String oldDeviceId) {
        // Only an ID of exactly the old length can have a migrated successor. Gateway clients are
        // checked first, and dynamic DNS is queried only if they have no match.
        if (oldDeviceId.length() != OLD_HAID_LENGTH) {
            return false;
        }
        return  gatewayClientDAO.countByMacPrefix(oldDeviceId) > 0 ||
                dynDnsRepository.countByHaIdLike(oldDeviceId) > 0;
    }

    @Override
    public String getNewHaidIfUpdated(String oldDeviceId) {
        String newDeviceId = null;
        try {
            // Dynamic DNS is consulted only when no gateway client matches the prefix. Null means
            // either no match or an ambiguous match.
            newDeviceId = gatewayClientDAO.getIdByPrefix(oldDeviceId);
            if (newDeviceId == null) {
                newDeviceId = dynDnsRepository.findHaIdByHaIdPrefix(oldDeviceId);
            }
            return newDeviceId;
        } catch(NonUniqueResultException ex) {
            log.warn("More than one new HA-ID found for migrated HA-ID " + oldDeviceId);
            return null;
        }
    }

    /**
     * Builds the template variables. A missing ID is rendered as the text "null", so the mail is
     * still sent when the new ID can't be resolved.
     */
    private Context getWarningMessageContext(String oldHaid) {
        String newHaid = getNewHaidIfUpdated(oldHaid);

        Context context = new Context();
        context.setVariable("oldHaid", oldHaid != null ? oldHaid : "null");
        context.setVariable("newHaid", newHaid != null ? newHaid : "null");
        context.setVariable("timestamp", new Date());

        return context;
    }

    private void sendWarning(Context context) {
        // The body and the subject are rendered from the same context, so both show the same IDs
        // and timestamp.
        String content = templateEngine.process(warningMessageTemplatePath, context);
        String title = templateEngine.process(warningMessageTitleTemplatePath, context);

        // A fresh message is built for each send. Only the recipient list is shared.
        EmailGateImpl.Message message = new EmailGateImpl.Message();
        message.setRecipients(warnRecipients);
        message.setText(content);
        message.setSubject(title);

        emailGate.send(message);
    }

    @Override
    public void notifyIfOldHaidConnected(String haid) {
        try {
            if (warningMessageEnabled && alreadyRegisteredWithNewHaid(haid)) {
                Context context = getWarningMessageContext(haid);
                sendWarning(context);
            }
        } catch (Exception e) {
            log.warn(StringFormat.concat(
                    "Caught exception while sending old HAID warning message, class=",
                    e.getClass(),
                    ", message=",
                    e.getMessage()));
        }
    }

}
