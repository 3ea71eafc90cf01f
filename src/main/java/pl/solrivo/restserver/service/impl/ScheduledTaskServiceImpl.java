/*
 * Runs one round of automatic device maintenance, but only when the AUTO_DEVICE_MANAGEMENT_ENABLED
 * parameter is true (defaulting to false) and MasterInhibitor permits master tasks. It then
 * manages device products, sends validity-expiry notices, enforces storage quotas and updates IP
 * addresses, in that order.
 */
package pl.solrivo.restserver.service.impl;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.QuotasManagingService;
import pl.solrivo.restserver.service.ScheduledTaskService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.MasterInhibitor;

@Service
public class ScheduledTaskServiceImpl implements ScheduledTaskService {
	private static Logger log = Logger.getLogger(ScheduledTaskServiceImpl.class);
	
	private ParameterService parameterService;
	private LanDeviceService lanDeviceService;
	private QuotasManagingService quotasManagingService;
	
	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	@Autowired
	@Required
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}
	
	@Autowired
	@Required
	public void setQuotasManagingService(QuotasManagingService quotasManagingService) {
		this.quotasManagingService = quotasManagingService;
	}

	@Override
	public void execute() {
		if ( ! isEnabled()) {
			return;
		}
		
		// check master-slave inhibitors
		if ( ! MasterInhibitor.canPerformMasterTask()) {
			return;
		}
		
		// manage devices product
		try {
			// An InvalidSessionException from this step or from the quota step is logged and the
			// remaining steps still run. Any other exception from any step ends the round.
			lanDeviceService.manageDevicesProduct();
		} catch (InvalidSessionException ex) {
			log.warn("Failed to manage devices product: " + ex.getMessage());
		}
		
		// notify about device validity approach
		lanDeviceService.notifyDeviceValidityExpiryApproach();
		
		// manage devices quotas
		try {
			quotasManagingService.manageQuatas();
		} catch (InvalidSessionException ex) {
			log.warn("Failed to manage quotas: " + ex.getMessage());
		}
		
		// update ip addresses
		lanDeviceService.updateIpAddresses();
	}
	
	private boolean isEnabled() {
		return parameterService.getBoolParameterValue(ParameterService.ParameterCode.AUTO_DEVICE_MANAGEMENT_ENABLED, false);
	}
}
