/*
 * Selectable time spans, from all data down to the last seven days.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum Period implements IsSerializable {

	ALL,
	LAST_YEAR,
	LAST_MONTH,
	LAST_7_DAYS
}
