/*
 * Extends the video stream contract with a setter that injects the LanDeviceService.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.service.ext.VideoStreamServiceExt;

public interface VideoStreamService extends VideoStreamServiceExt {
	void setLanDeviceService(LanDeviceService lanDeviceService);
}
