/*
 * Handles sharing a LAN device with an email address. It forwards the device id and email to the
 * LAN device service and maps the returned status. SUCCESS and FAILED_EMAILPROBLEM both return a
 * result holding that status. Every other status becomes a validation error keyed
 * SHARE_DEVICE_STATUS_ plus the status name, and an invalid session becomes SESSION_ERROR.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.ShareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.rpc.ShareDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.ShareDeviceResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class ShareDeviceHandler implements ActionHandler<ShareDevice, ShareDeviceResult> {

	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public ShareDeviceResult execute(ShareDevice action, ExecutionContext context) throws ActionException {
		Log.info("> ShareDevice::Request: lanDeviceId = " + action.getLanDeviceId() + ", email = " + action.getEmail());
		ShareDeviceResponse resp = null;
		try {
			resp = lanDeviceService.shareLanDevice(action.getLanDeviceId(), action.getEmail());
		} catch(InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}
		Log.info("< ShareDevice::Response: " + resp.status.toString());
		// FAILED_EMAILPROBLEM returns normally rather than as an error. Any other non-SUCCESS
		// status, with name X, produces the key SHARE_DEVICE_STATUS_X.
		if(resp.status != ShareDeviceResponse.ShareDeviceStatus.SUCCESS && resp.status != ShareDeviceResponse.ShareDeviceStatus.FAILED_EMAILPROBLEM) {
			ServerValidation.exception("SHARE_DEVICE_STATUS_" + resp.status.toString(), "", new Object[0]);
		}
		ShareDeviceResult result = new ShareDeviceResult();
		// The result passes on the raw status, the only way the client can tell SUCCESS from
		// FAILED_EMAILPROBLEM.
		result.setStatus(resp.status);
		return result;
	}

	@Override
	public void rollback(ShareDevice action, ShareDeviceResult result, ExecutionContext context) throws ActionException {
	}

	/**
	 * Dispatch uses this class to route ShareDevice actions to this handler.
	 */
	public Class<ShareDevice> getActionType() {
		return ShareDevice.class;
	}
}
