/*
 * Handles removing a LAN device share for an email address. It sends the device id and email to
 * the LAN device service's unshare call and maps the returned status the same way the share
 * handler does. SUCCESS and FAILED_EMAILPROBLEM return a result holding the status; other statuses
 * become UNSHARE_DEVICE_STATUS_ plus the status name, and an invalid session becomes
 * SESSION_ERROR.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.UnshareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.rpc.UnshareDevice;
import pl.solrivo.hm.WebViewer.shared.rpc.UnshareDeviceResult;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class UnshareDeviceHandler implements ActionHandler<UnshareDevice, UnshareDeviceResult> {

	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public UnshareDeviceResult execute(UnshareDevice action, ExecutionContext context) throws ActionException {
		Log.info("> UnshareDevice::Request: lanDeviceId = " + action.getLanDeviceId() + ", email = " + action.getEmail());
		UnshareDeviceResponse resp = null;
		try {
			resp = lanDeviceService.unshareLanDevice(action.getLanDeviceId(), action.getEmail());
		} catch(InvalidSessionException e) {
			ServerValidation.exception("SESSION_ERROR", "");
		}
		Log.info("< UnshareDevice::Response: " + resp.status.toString());
		// Two statuses pass here: SUCCESS and FAILED_EMAILPROBLEM. A status named X outside those
		// two yields the key UNSHARE_DEVICE_STATUS_X, with an empty property and no message
		// arguments.
		if(resp.status != UnshareDeviceResponse.UnshareDeviceStatus.SUCCESS && resp.status != UnshareDeviceResponse.UnshareDeviceStatus.FAILED_EMAILPROBLEM) {
			ServerValidation.exception("UNSHARE_DEVICE_STATUS_" + resp.status.toString(), "", new Object[0]);
		}
		UnshareDeviceResult result = new UnshareDeviceResult();
		// The status is returned unchanged so the client can tell a completed unshare from one
		// reported with FAILED_EMAILPROBLEM.
		result.setStatus(resp.status);
		return result;
	}

	@Override
	public void rollback(UnshareDevice action, UnshareDeviceResult result, ExecutionContext context) throws ActionException {
	}

	/**
	 * Dispatch uses this class to route UnshareDevice actions to this handler.
	 */
	public Class<UnshareDevice> getActionType() {
		return UnshareDevice.class;
	}
}
