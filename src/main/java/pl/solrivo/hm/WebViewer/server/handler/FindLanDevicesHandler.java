/*
 * Answers the FindLanDevices dispatch action: execute logs the request, asks the injected LAN
 * device service for the devices it finds and wraps the answer in a FindLanDevicesResult. The
 * handler holds no state besides that injected service.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.FoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.rpc.FindLanDevices;
import pl.solrivo.hm.WebViewer.shared.rpc.FindLanDevicesResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

/**
 * The annotation carries Spring's Component, so the context creates this handler and fills its
 * autowired field.
 */
@ActionHandlerBean
public class FindLanDevicesHandler implements ActionHandler<FindLanDevices, FindLanDevicesResult> {

	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public FindLanDevicesResult execute(FindLanDevices action, ExecutionContext context) throws ActionException {
		Log.debug("> FindLanDevices::Request: " + action.toString());
		FoundLanDevices resp = null;
		try {
			resp = lanDeviceService.findLanDevices();
		} catch(InvalidSessionException e) {
			// A session failure from the service is handed to ServerValidation under the key
			// SESSION_ERROR, with an empty second argument.
			ServerValidation.exception("SESSION_ERROR", "");
		}
		Log.debug("< FindLanDevices::Response: " + resp.toString());

		FindLanDevicesResult result = new FindLanDevicesResult();
		result.setFoundLanDevices(resp);
		return result;
	}

	/**
	 * Empty, so a rollback request from the dispatcher has no effect for this action.
	 */
	@Override
	public void rollback(FindLanDevices action, FindLanDevicesResult result, ExecutionContext context) throws ActionException {
	}

	public Class<FindLanDevices> getActionType() {
		return FindLanDevices.class;
	}
}
