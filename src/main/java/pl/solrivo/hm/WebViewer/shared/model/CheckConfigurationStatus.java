/*
 * GWT-serializable outcomes of a configuration check: CORRECT or INCORRECT when it completed,
 * otherwise why it could not.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum CheckConfigurationStatus implements IsSerializable {
	CORRECT, INCORRECT, FAILED_DEVICENOTFOUND, FAILED_DRIVERNOTFOUND, FAILED_DEVICENOTCONNECTED, FAILED_NOACCESS, FAILED_NOANSWER, ERROR
}
