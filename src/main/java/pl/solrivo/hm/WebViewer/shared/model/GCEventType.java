/*
 * A fixed set of eight constants; unlike EventlogSource, it is not marked IsSerializable.
 */
package pl.solrivo.hm.WebViewer.shared.model;

public enum GCEventType {
	CONNECT, DISCONNECT, ACTIVATE, ICESETUP, CLIENTICE, VIDEOSTREAM, UPNPSETUP, EXTHAID
}
