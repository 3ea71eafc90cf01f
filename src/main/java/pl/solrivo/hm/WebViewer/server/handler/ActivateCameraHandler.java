/*
 * Handles the camera-activation action. It passes the activation code, the trial flag, the camera
 * device type and the caller's IP address to the LAN device service. The returned status then
 * becomes either a validation error or a result holding the camera activation status. An invalid
 * session is reported under the key SESSION_ERROR.
 */
package pl.solrivo.hm.WebViewer.server.handler;

import com.allen_sauer.gwt.log.client.Log;

import eu.maydu.gwt.validation.client.server.ServerValidation;

import net.customware.gwt.dispatch.server.ActionHandler;
import net.customware.gwt.dispatch.server.ExecutionContext;
import net.customware.gwt.dispatch.shared.ActionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import pl.solrivo.hm.WebViewer.server.support.ActionHandlerBean;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.rpc.ActivateCamera;
import pl.solrivo.hm.WebViewer.shared.rpc.ActivateCameraResult;
import pl.solrivo.hm.WebViewer.shared.validation.ValidationPropertyEnum;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@ActionHandlerBean
public class ActivateCameraHandler implements ActionHandler<ActivateCamera, ActivateCameraResult> {

	/**
	 * Spring injects this service; it is the only collaborator the handler calls.
	 */
	@Autowired
	private LanDeviceServiceExt lanDeviceService;

	@Override
	public ActivateCameraResult execute(ActivateCamera action, ExecutionContext context) throws ActionException {
		Log.info("> ActivateCamera::Request: " + action.getActivationCode());
		pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse resp = null;
		try {
			// The remote address comes from the Spring request bound to the current thread, so
			// execute must run while a servlet request is in progress.
			resp = lanDeviceService.activateCamera(action.getActivationCode(), action.getTrial(), LanDeviceServiceExt.DeviceType.Camera,
					((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getRemoteAddr());
        } catch(InvalidSessionException e) {
            ServerValidation.exception("SESSION_ERROR", "");
        }
		Log.info("< ActivateCamera::Response: " + resp.status.toString() + " " + (resp.lanDevice == null ? "null" : resp.lanDevice.toString()));

		// Further checks apply only to a non-SUCCESS status; on SUCCESS the result is built
		// directly from the response.
		if(resp.status != ActivateCameraResponse.ActivateStatus.SUCCESS) {
			// During plugin setup, NOTCONNECTED_TRYINSTALL raises no error, and the result carries
			// that status back to the client.
			if(resp.cameraActivationStatus == ActivateCameraResponse.CameraActivationStatus.NOTCONNECTED_TRYINSTALL) {
				if(!(action.isSetupByPlugin()))
					ServerValidation.exception("ACTIVATE_STATUS_FAILED_NOTCONNECTED", ValidationPropertyEnum.ACTIVATION_CODE.toString());
			} else {
				// The error key is ACTIVATE_STATUS_ followed by the status name, attached to the
				// activation-code property.
				ServerValidation.exception("ACTIVATE_STATUS_" + resp.status.toString(), ValidationPropertyEnum.ACTIVATION_CODE.toString());
			}
		}
		ActivateCameraResult result = new ActivateCameraResult();
		// The client receives the camera activation status, not the overall status that was
		// checked above.
		result.setStatus(resp.cameraActivationStatus);
		return result;
	}

	@Override
	public void rollback(ActivateCamera action, ActivateCameraResult result, ExecutionContext context) throws ActionException {
	}

	public Class<ActivateCamera> getActionType() {
		return ActivateCamera.class;
	}
}
