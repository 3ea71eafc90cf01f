package pl.solrivo.restserver.service;

import pl.solrivo.restserver.service.ext.EventServiceExt;
import pl.solrivo.restserver.service.impl.EventServiceImpl;

public interface EventService extends EventServiceExt {

	/**
	 * Process snapshot event, do required actions such as starting video
	 * recording.
	 * 
	 * @param cameraId
	 * @param snapshot
	 */
	void processEventSnapshot(Integer cameraId, byte [] snapshot);
	
	/**
	 * Store snapshot identified by id into user storage.
	 * 
	 * @param id
	 * @param snapshot
	 */
	void handleSnapshot(String id, byte [] snapshot);
	
	/**
	 * Notify user about event. 
	 * 
	 * @param gatewayClientMac
	 * @param eventType
	 * @param cameraId
	 */
	void createEvent(String gatewayClientMac, String eventType, Integer cameraId);

	/**
	 * 
	 * @param deviceId
	 * @param snapshot
	 */
	void createSnapshotEvent(String deviceId, byte[] snapshot);
	
	/**
	 * 
	 * @param gatewayClientMac
	 * @param eventType
	 * @param cameraId
	 */
	void createEvent(String gatewayClientMac, EventServiceImpl.EventType eventType, Integer cameraId);
	
	/**
	 * Stop video recording associated with given cameraId
	 * @param cameraId
	 */
	void stopVideoRecording(String cameraId);
}
