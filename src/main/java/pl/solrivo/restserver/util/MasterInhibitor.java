package pl.solrivo.restserver.util;

/**
 * Master-slave inhibitor for cluster-wide tasks: a node performs them unless it is started
 * as a slave with the system property -DmasterInhibitor.slave=true.
 */
public class MasterInhibitor {

	public static boolean canPerformMasterTask() {
		return !Boolean.getBoolean("masterInhibitor.slave");
	}
}
