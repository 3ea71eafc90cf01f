package pl.solrivo.restserver.service.notify;

public enum RemoteNotificationPlatformType {
	APNS, // iOS platform
	GCM; // Android platform
}
