/*
 * Handles the query for the users a LAN device is shared with. It forwards the device id to the
 * LAN device service and reports an invalid session as SESSION_ERROR. Any status other than
 * SUCCESS becomes SHARED_WITH_STATUS_ plus the status name. Otherwise the handler returns the
 * status together with the service's user list.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.DeviceSharedWithResponse;
import pl.solrivo.hm.WebViewer.shared.rpc.SharedWith;
import pl.solrivo.hm.WebViewer.shared.rpc.SharedWithResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class SharedWithHandler implements ActionHandler<SharedWith, SharedWithResult> {

	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public SharedWithResult execute(SharedWith action, ExecutionContext context) throws ActionException {
		Log.info("> SharedWith::Request: lanDeviceId = " + action.getLanDeviceId());
		DeviceSharedWithResponse resp = null;
		try {
			resp = lanDeviceService.getDeviceSharedWith(action.getLanDeviceId());
		} catch(InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}
		Log.info("< SharedWith::Response: " + resp.status.toString());
		// Unlike the share and unshare handlers, no failure status is let through, so a returned
		// result always holds SUCCESS.
		if(resp.status != DeviceSharedWithResponse.DeviceSharedWithStatus.SUCCESS) {
			ServerValidation.exception("SHARED_WITH_STATUS_" + resp.status.toString(), "");
		}
		SharedWithResult result = new SharedWithResult();
		result.setStatus(resp.status);
		// The response's users value is handed to the result as is, and only after the SUCCESS
		// check.
		result.setUsers(resp.users);
		return result;
	}

	/**
	 * Rollback is empty because the query changes nothing that would need undoing here.
	 */
	@Override
	public void rollback(SharedWith action, SharedWithResult result, ExecutionContext context) throws ActionException {
	}

	public Class<SharedWith> getActionType() {
		return SharedWith.class;
	}
}
