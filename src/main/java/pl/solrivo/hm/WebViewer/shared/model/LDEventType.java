/*
 * A fixed set of nine constants, declared without IsSerializable.
 */
package pl.solrivo.hm.WebViewer.shared.model;

public enum LDEventType {

	CONFIGURE, LANIPCHANGE, DELETE, VIDEORECORDING, FIRMWAREUPGRADE, HAEBACKUP, HAERESTORE, LUAUPGRADE, DYNDNS

}
