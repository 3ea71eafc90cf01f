/*
 * Dispatch result that reports three counts, ok, manual and failed, as plain ints set through
 * setters. A count that is never set reads as zero, because the fields are primitives and the
 * constructor assigns nothing.
 */
package pl.solrivo.hm.WebViewer.shared.rpc;

import net.customware.gwt.dispatch.shared.Result;

public class ConfigureFoundLanDevicesResult implements Result {

	private static final long serialVersionUID = 1L;

	private int ok;
	private int manual;
	private int failed;

	public ConfigureFoundLanDevicesResult() {
	}

	public int getOk() {
		return ok;
	}

	public void setOk(int ok) {
		this.ok = ok;
	}

	public int getManual() {
		return manual;
	}

	public void setManual(int manual) {
		this.manual = manual;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	@Override
	public String toString() {
		return "ConfigureFoundLanDevicesResult [ok=" + ok + ", manual=" + manual + ", failed=" + failed + "]";
	}

}
