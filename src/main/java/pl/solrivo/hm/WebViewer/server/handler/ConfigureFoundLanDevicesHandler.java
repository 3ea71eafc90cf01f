/*
 * Handles the action that configures found LAN devices. It asks the LAN device service to
 * configure them and copies the service's ok, manual and failed values into the result. An invalid
 * session is reported as the SESSION_ERROR validation key. No status check follows, so whatever
 * the service reports in those three values reaches the client.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.rpc.ConfigureFoundLanDevicesResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class ConfigureFoundLanDevicesHandler implements ActionHandler<ConfigureFoundLanDevices, ConfigureFoundLanDevicesResult> {

	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public ConfigureFoundLanDevicesResult execute(ConfigureFoundLanDevices action, ExecutionContext context) throws ActionException {
		// The action is only logged here, because the service call below takes no arguments from
		// it.
		Log.debug("> ConfigureFoundLanDevices::Request: " + action.toString());
		pl.solrivo.hm.WebViewer.shared.model.ConfigureFoundLanDevices resp = null;
		try {
			resp = lanDeviceService.configureFoundLanDevices();
		} catch(InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}
		Log.debug("< ConfigureFoundLanDevices::Response: " + resp.toString());

		// Each of the three values is copied one to one; a response made up only of failures still
		// returns normally.
		ConfigureFoundLanDevicesResult result = new ConfigureFoundLanDevicesResult();
		result.setOk(resp.getOk());
		result.setManual(resp.getManual());
		result.setFailed(resp.getFailed());
		return result;
	}

	/**
	 * Rollback does nothing, so dispatch has nothing to undo for this action.
	 */
	@Override
	public void rollback(ConfigureFoundLanDevices action, ConfigureFoundLanDevicesResult result, ExecutionContext context) throws ActionException {
	}

	/**
	 * Dispatch uses this class to route ConfigureFoundLanDevices actions to this handler.
	 */
	public Class<ConfigureFoundLanDevices> getActionType() {
		return ConfigureFoundLanDevices.class;
	}
}
