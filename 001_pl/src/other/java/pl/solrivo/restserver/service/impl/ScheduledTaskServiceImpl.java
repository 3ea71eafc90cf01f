package pl.solrivo.restserver.service.impl;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.QuotasManagingService;
import pl.solrivo.restserver.service.ScheduledTaskService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.notification.impl.InactiveAppleDeviceService;
import pl.solrivo.restserver.util.MasterInhibitor;

/**
 * {@link ScheduledTaskService} implementation class.
 */
@Service
public class ScheduledTaskServiceImpl implements ScheduledTaskService {
    private static Logger log = Logger.getLogger(ScheduledTaskServiceImpl.class);

    /** {@link LanDeviceService} instance used by this service. */
    private LanDeviceService lanDeviceService;

    /** {@link InactiveAppleDeviceService} instance used by this service. */
    private InactiveAppleDeviceService inactiveAppleDeviceService;

    private QuotasManagingService quotasManagingService;

    /**
     * @param lanDeviceService the lanDeviceService to set
     */
    @Autowired
    @Required
    public void setLanDeviceService(LanDeviceService lanDeviceService) {
        this.lanDeviceService = lanDeviceService;
    }

    /**
     * @param inactiveAppleDeviceService the inactiveAppleDeviceService to set
     */
    @Autowired
    @Required
    public void setInactiveAppleDeviceService(InactiveAppleDeviceService inactiveAppleDeviceService) {
        this.inactiveAppleDeviceService = inactiveAppleDeviceService;
    }

    /**
     * @param quotasManagingService the quotasManagingService to set
     */
    @Autowired
    @Required
    public void setQuotasManagingService(QuotasManagingService quotasManagingService) {
        this.quotasManagingService = quotasManagingService;
    }

    @Override
    public void execute() {
        // prüfen, ob Master-Inhibitor routinemäßige Wartungsarbeiten zulässt.
        if (!MasterInhibitor.canPerformMasterTask()) {
            return;
        }

        try {
            // manage lan device product
            lanDeviceService.manageDevicesProduct();
        } catch (InvalidSessionException ex) {
            log.warn("Failed to manage devices product: " + ex.getMessage());
        }
        // notify about device validity expiry
        lanDeviceService.notifyDeviceValidityExpiryApproach();

        // delete inactive Apple devices
        inactiveAppleDeviceService.deleteInactiveDevices();

        try {
            // manage quatas
            quotasManagingService.manageQuatas();
        } catch (InvalidSessionException ex) {
            log.warn("Failed to manage quotas: " + ex.getMessage());
        }

        // update IP addresses
        lanDeviceService.updateIpAddresses();
    }

}
