package pl.solrivo.restserver.service.impl;

/**
 * Possible event notification types. For APNS and GCM mobile notifications are sent to mobile devices.
 * 
 */
public enum EventNotificationType {
	
	/** Apple Push Notification Service. */
	APNS,
	
	/** Google Cloud Messaging. */
	GCM,
	
	/** Android Cloud to Device Messaging. */
	C2DM;
	
}
