/*
 * Connection and streaming stages of a camera; not marked IsSerializable.
 */
package pl.solrivo.hm.WebViewer.shared.model;

public enum CameraState {
	ESTABLISHING_CONNECTIVITY,
	CONNECTIVITY_ESTABLISHED,
	NO_CONNECTIVITY,
	VIDEO_STREAMING
}
