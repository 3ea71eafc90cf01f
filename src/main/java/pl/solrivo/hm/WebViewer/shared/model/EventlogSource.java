/*
 * A fixed set of three constants, GC, LD and VIEWER, carried by GWT RPC.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum EventlogSource implements IsSerializable {
	GC, LD, VIEWER
}
