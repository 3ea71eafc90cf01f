/*
 * GWT-dispatch action asking the server to activate a camera with an activation code, answered by
 * ActivateCameraResult. Its three values are set only through the three-argument constructor and
 * have no setters. The empty constructor exists for serialization.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Action;

public class ActivateCamera implements Action<ActivateCameraResult> {

	private static final long serialVersionUID = 1L;

	private String activationCode;
	private boolean trial;
	private boolean setupByPlugin;

	public ActivateCamera() {
	}

	public ActivateCamera(String activationCode, boolean trial, boolean setupByPlugin) {
		this.activationCode = activationCode;
		this.trial = trial;
		this.setupByPlugin = setupByPlugin;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public boolean getTrial() {
		return trial;
	}

	public boolean isSetupByPlugin() {
		return setupByPlugin;
	}

	@Override
	public String toString() {
		return "ActivateCamera [activationCode=" + activationCode + ", trial=" + trial + ", setupByPlugin=" + setupByPlugin + "]";
	}

}
