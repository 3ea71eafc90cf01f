/*
 * Codes naming features and settings that can be attached to a device, sent over GWT RPC. They
 * range from alarm and recording through quotas and email templates to camera controls.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum DeviceFeatureCode implements IsSerializable {
	ALARM,
	VIDEORECORDING,
	ALARM_VIDEORECORDING,	
	LANDEVICE_VALIDITY,
	LANDEVICE_VALIDITY_END_ACTION,
	AMOUNT,
	STORAGE_QUOTA_SIZE,
	STORAGE_QUOTA_COUNT,
	VALIDITY_EXPIRY_SOON_EMAIL_TEMPLATE,
	VALIDITY_EXPIRED_EMAIL_TEMPLATE,
	PRODUCT_WELCOME_EMAIL_TEMPLATE,
	PAYMENT_CONFIRMATION_NEW_EMAIL_TEMPLATE,
	PAYMENT_CONFIRMATION_CONT_EMAIL_TEMPLATE,
	MAX_VIDEO_QUALITY,
	PANTILT,
	CAMERALED,
	PRIVACYBUTTON,
	PLAYBACK,
	MUTE_AUDIO,
	LAN_ONLY_ACTIVATION; 
}
