/*
 * Changes the product assigned to a LAN device owned by the signed-in user and, when a trial
 * product is set successfully, emails a welcome message built from a template the product defines.
 * The private helpers bring a device's settings back within what a product allows. Video quality
 * is capped at the product maximum, and illumination, motion and audio detection, the alarm video
 * clip and the privacy button are set to fixed values when the product's feature value rules the
 * current setting out. Each helper reads one product feature and the matching device param, and
 * returns early if either is missing or no change is needed. Otherwise it pushes the new value
 * through updateLanDeviceParam. On any status other than SUCCESS it writes the value into the
 * entity and saves it through the DAO, so the restore-configuration procedure applies it later.
 */
package pl.solrivo.restserver.service.impl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.VideoQualityLevel;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

    /**
     * One logger for the class; every decision and early return in the helpers is logged, mostly
     * at debug level.
     */
    private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

    /**
     * Finds devices by id and owner, and saves the entity when a live setting update fails and the
     * change has to be deferred.
     */
    private LanDeviceDAO lanDeviceDAO;

    /**
     * Supplies the id of the signed-in user, so device lookups only match devices that user owns.
     */
    private AuthenticationUtils authUtils;

    /**
     * Read only for the welcome email template code, after a trial product is set on a device.
     */
    private ProductManagementService productManagementService;

    /**
     * Sends the trial welcome email to the device owner.
     */
    private EmailNotificationService emailNotificationService;

	/**
	 * Both the product's MAX_VIDEO_QUALITY feature and the device's video_quality param go through
	 * VideoQualityLevel.parse, and a null from either ends the method with no change. The value
	 * written is the enum name of the product maximum, not the raw feature string.
	 */
	private void downgradeVideoQuality(LanDeviceEntity device, ProductEntity product) throws InvalidSessionException {
		log.trace("start downgradeVideoQuality(device with lanDeviceId=" + device.getLanDeviceId()
				+ ", product with productId="
                + product.getProductId() + ")");

		VideoQualityLevel maxVideoQuality = VideoQualityLevel.parse(product.getProductFeatureValue(DeviceFeatureCode.MAX_VIDEO_QUALITY));
		if (maxVideoQuality == null) {
			log.debug("Max video quality for product with productId=" + product.getProductId()
					+ " is not . Video quality for device wth lanDeviceId=" + device.getLanDeviceId()
					+ " will not bee downgraded.");
            return;
        }

		VideoQualityLevel currentVideoQuality = VideoQualityLevel.parse(device.getParamValue("video_quality"));

		if (currentVideoQuality == null) {
			log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + " does not have 'video quality' param, nothing to do.");
			return;
		}

		// The ranking rule, including the special case for ordinal 1, lives in
		// isNeedToDowngradeVideoQaulity.
		if (!isNeedToDowngradeVideoQaulity(currentVideoQuality, maxVideoQuality)) {
			log.debug("There is no need to downgrade video quality for device with lanDeviceId=" + device.getLanDeviceId()
					+ ".");
			return;
		}
		log.debug("Device with lanDeviceId=" + device.getLanDeviceId()
				+ " has video quality with higher rank than product max "
				+ "video quality. Video quality will be downgraded.");
		// The live update is sent on behalf of the device's owner, taken from the entity rather
		// than from the session. Any status other than SUCCESS falls through to the deferred path.
		UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(),"video_quality", maxVideoQuality.name());
		if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
			log.debug("Failed to downgrade video quality for device with lanDeviceId=" + device.getLanDeviceId() + ": "
					+ updateSettingStatus + ".");
			log.debug("Downgrade video quality for device with lanDeviceId=" + device.getLanDeviceId()
					+ " will be done during restore configuration procedure.");
			// device config must be restored on lan devise. set
			// new config value to device for further restoring.
			device.getParam("video_quality").setValue(maxVideoQuality.name());
            // Changing the param in memory is not enough for a later restore, so the entity must
            // be saved. A null return from updateLanDevice counts as a failed save; it is logged
            // as a warning and not thrown, so the caller carries on.
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer downgrade video quality for device with lanDeviceId=" + device.getLanDeviceId()
                        + " to restore configuration procedure.");
            }
        }
    }

	/**
	 * The steps run in a fixed order: video quality, illumination, motion detection, audio
	 * detection, privacy button. Each step works on its own param and ignores the others' results,
	 * but an exception thrown by downgradeVideoQuality stops all the steps after it.
	 */
	private void resetLanDevicePremiumCapabilitiesToDefault(LanDeviceEntity device, ProductEntity product) throws InvalidSessionException {
        downgradeVideoQuality(device, product);
        resetIlluminationToDefault(device, product);
        resetAlarmsToDefault(device, product);
		resetPrivacyButtonToDefault(device, product);
	}

	/**
	 * Motion and audio detection are both gated on the same ALARM feature, so a product with alarm
	 * "OFF" turns both of them off.
	 */
	private void resetAlarmsToDefault(LanDeviceEntity device, ProductEntity product) {
		resetMotionDetectionToDefault(device, product);
		resetAudioDetectionToDefault(device, product);
	}

	private void resetIlluminationToDefault(LanDeviceEntity device, ProductEntity product) {
        log.debug("start resetIlluminationToDefault(device with lanDeviceId=" + device.getLanDeviceId()
                + ", product with productId=" + product.getProductId() + ")");

		// A product with no CAMERALED value leaves illumination untouched, whatever the device has
		// set.
		String illuminationForProduct = product.getProductFeatureValue(DeviceFeatureCode.CAMERALED);

		if (illuminationForProduct == null) {
			log.debug("There is no 'camera led' for product with productId=" + product.getProductId()
					+ ". Illumination for device wth lanDeviceId=" + device.getLanDeviceId()
					+ " will not be reset.");
            return;
        }

		String currentIllumination = device.getParamValue("illumination");

		if (currentIllumination == null) {
			log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + "does not have 'illumination' param, nothing to do.");
            return;
        }

		// The change only happens when CAMERALED is "OFF" and the device has illumination "ON".
		// Any other pairing, such as a feature of "ON" or a device value of "OFF", keeps the
		// current setting.
		if (!isNeedToChangeIllumination(currentIllumination, illuminationForProduct)) {
			log.debug("There is no need to reset illumination for device with lanDeviceId=" + device.getLanDeviceId()
					+ ".");
			return;
		}
		log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has illumination enabled "
				+ "and 'camera led' is disabled in the product. Illumination will be reset.");
		UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(),"illumination",
				"OFF");
		if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
			log.debug("Failed to reset illumination for device with lanDeviceId=" + device.getLanDeviceId() + ": "
					+ updateSettingStatus + ".");
			log.debug("Reset illumination for device with lanDeviceId=" + device.getLanDeviceId()
					+ " will be done during restore configuration procedure.");
			// device config must be restored on lan devise. set
			// new config value to device for further restoring.
			device.getParam("illumination").setValue("OFF");
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer reset illumination for device with lanDeviceId=" + device.getLanDeviceId()
                        + " to restore configuration procedure.");
            }
        }
    }

	private void resetMotionDetectionToDefault(LanDeviceEntity device, ProductEntity product) {
        log.debug("start resetMotionDetectionToDefault(device with lanDeviceId=" + device.getLanDeviceId()
                + ", product with productId=" + product.getProductId() + ")");

		// Motion detection is gated on the ALARM feature, not on a feature of its own.
		String motionDetectionForProduct = product.getProductFeatureValue(DeviceFeatureCode.ALARM);

		if (motionDetectionForProduct == null) {
			log.debug("There is no 'alarm' for product with productId=" + product.getProductId()
					+ ". Motion detection for device wth lanDeviceId=" + device.getLanDeviceId()
					+ " will not be reset.");
            return;
        }

        String currentMotionDetection = device.getParamValue("motion_detection");

		if (currentMotionDetection == null) {
			log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + "does not have 'motion detection' param, nothing to do.");
			return;
		}

		if (!isNeedToChangeMotionDetection(currentMotionDetection, motionDetectionForProduct)) {
			log.debug("There is no need to reset motion detection for device with lanDeviceId="
					+ device.getLanDeviceId() + ".");
            return;
        }

		log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has motion detection enabled "
                + "and 'alarm' is disabled in the product. Motion detection will be reset.");
		// Before motion detection is switched off, alarm_video_clip is also set to OFF when
		// ALARM_VIDEORECORDING is "OFF" and the clip is "ON". That change is made on the entity
		// only. This method sends no live update for it, and the change reaches the DAO only if
		// the motion_detection update fails and the deferred save runs.
		String videoclipForProduct = product.getProductFeatureValue(DeviceFeatureCode.ALARM_VIDEORECORDING);

        if (videoclipForProduct == null) {
            log.debug("There is no 'alarm video clip' for product with productId=" + product.getProductId()
                     + ". Videclip for device wth lanDeviceId=" + device.getLanDeviceId()
                     + " will not be reset.");
        }
        // A null feature value is filtered out here, so isNeedToChangeVideoclip's own null check
        // is never reached from this caller.
        if (videoclipForProduct != null) {
            String currentVideoclip = device.getParamValue("alarm_video_clip");
            if (currentVideoclip != null && isNeedToChangeVideoclip(currentVideoclip, videoclipForProduct)) {
                device.getParam("alarm_video_clip").setValue("OFF");
            }
        }

		// Only motion_detection is sent to the device; the clip change above rides along only on
		// the deferred save.
		UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(),"motion_detection",
                "OFF");
		if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
			log.debug("Failed to reset motion detection for device with lanDeviceId=" + device.getLanDeviceId()
					+ ": " + updateSettingStatus + ".");
			log.debug("Reset motion detection for device with lanDeviceId=" + device.getLanDeviceId()
					+ " will be done during restore configuration procedure.");
			// device config must be restored on lan devise. set
			// new config value to device for further restoring.
			device.getParam("motion_detection").setValue("OFF");
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer reset motion detection for device with lanDeviceId="
                        + device.getLanDeviceId() + " to restore configuration procedure.");
            }
        }
    }

	private void resetAudioDetectionToDefault(LanDeviceEntity device, ProductEntity product) {
        log.debug("start resetAudioDetectionToDefault(device with lanDeviceId=" + device.getLanDeviceId()
                + ", product with productId=" + product.getProductId() + ")");

		// Reads the same ALARM feature as resetMotionDetectionToDefault, so one alarm "OFF" value
		// drives both resets.
		String audioDetectionForProduct = product.getProductFeatureValue(DeviceFeatureCode.ALARM);

		if (audioDetectionForProduct == null) {
			log.debug("There is no 'alarm' for product with productId=" + product.getProductId()
					+ ". Audio detection for device wth lanDeviceId=" + device.getLanDeviceId()
					+ " will not be reset.");
            return;
        }

        String currentAudioDetection = device.getParamValue("audio_detection");

		if (currentAudioDetection == null) {
			log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + "does not have 'audio detection' param, nothing to do.");
            return;
        }

		if (!isNeedToChangeAudioDetection(currentAudioDetection, audioDetectionForProduct)) {
			log.debug("There is no need to reset audio detection for device with lanDeviceId="
					+ device.getLanDeviceId() + ".");
            return;
        }

		log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has audio detection enabled "
                + "and 'alarm' is disabled in the product. Audio detection will be reset.");
		// Repeats the alarm_video_clip check from resetMotionDetectionToDefault, so the clip is
		// switched off even when only audio detection needed a reset.
		String videoclipForProduct = product.getProductFeatureValue(DeviceFeatureCode.ALARM_VIDEORECORDING);

        if (videoclipForProduct == null) {
            log.debug("There is no 'alarm video clip' for product with productId=" + product.getProductId()
                     + ". Videclip for device wth lanDeviceId=" + device.getLanDeviceId()
                     + " will not be reset.");
        }
        if (videoclipForProduct != null) {
            String currentVideoclip = device.getParamValue("alarm_video_clip");
            if (currentVideoclip != null && isNeedToChangeVideoclip(currentVideoclip, videoclipForProduct)) {
                device.getParam("alarm_video_clip").setValue("OFF");
            }
        }

		// As with motion detection, only audio_detection is sent live; the clip value is set on
		// the entity alone.
		UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(),"audio_detection",
				"OFF");
		if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
			log.debug("Failed to reset audio detection for device with lanDeviceId=" + device.getLanDeviceId()
					+ ": " + updateSettingStatus + ".");
			log.debug("Reset audio detection for device with lanDeviceId=" + device.getLanDeviceId()
					+ " will be done during restore configuration procedure.");
			// device config must be restored on lan devise. set
			// new config value to device for further restoring.
			device.getParam("audio_detection").setValue("OFF");
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer reset audio detection for device with lanDeviceId="
                        + device.getLanDeviceId() + " to restore configuration procedure.");
            }
        }
    }

    /**
     * The sense is inverted compared with the other resets. The value written is "ON", and it is
     * chosen when the product's PRIVACYBUTTON feature is "OFF" and the device's button is also
     * "OFF".
     */
    private void resetPrivacyButtonToDefault(LanDeviceEntity device, ProductEntity product) {
        log.debug("start resetPrivacyButtonToDefault(device with lanDeviceId=" + device.getLanDeviceId()
                + ", product with productId=" + product.getProductId() + ")");

        String privacyButtonForProduct = product.getProductFeatureValue(DeviceFeatureCode.PRIVACYBUTTON);
		if (privacyButtonForProduct == null) {
            log.debug("There is no 'privacy button' for product with productId=" + product.getProductId()
                    + ". Privacy button for device wth lanDeviceId=" + device.getLanDeviceId()
                    + " will not be reset.");
			return;
		}

        String currentPrivacyButton = device.getParamValue("privacy_button");

		if (currentPrivacyButton == null) {
            log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + "does not have 'privacy button' param, nothing to do.");
			return;
		}

		if (!isNeedToChangePrivacyButton(currentPrivacyButton, privacyButtonForProduct)) {
            log.debug("There is no need to reset privacy button for device with lanDeviceId=" + device.getLanDeviceId()
                    + ".");
			return;
		}

		log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has privacy button disnabled "
                + "and 'privacy button' is disabled in the product. Privacy button will be reset.");
		// "ON" is the value this reset pushes. On failure it is stored on the entity for the
		// restore procedure, like the other settings.
		UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(),"privacy_button",
                "ON");
		if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
            log.debug("Failed to reset privacy button for device with lanDeviceId=" + device.getLanDeviceId()
                    + ": " + updateSettingStatus + ".");
            log.debug("Reset privacy button for device with lanDeviceId=" + device.getLanDeviceId()
                    + " will be done during restore configuration procedure.");
			// device config must be restored on lan devise. set
			// new config value to device for further restoring.
			device.getParam("privacy_button").setValue("ON");
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer reset privacy button for device with lanDeviceId="
                        + device.getLanDeviceId() + " to restore configuration procedure.");
            }
        }
    }

	/**
	 * Levels are compared by enum ordinal, where a higher ordinal means a higher rank. For
	 * example, current ordinal 3 with maximum ordinal 1 gives 3 - 1 = 2 > 0, so true; current 2
	 * with maximum 2 gives 0, so false. A current level at ordinal 1 returns false before the
	 * comparison, whatever the maximum.
	 */
	private boolean isNeedToDowngradeVideoQaulity(VideoQualityLevel currentQaulity, VideoQualityLevel otherQaulity) {
        log.trace("start isNeedToDowngradeVideoQaulity(currentQaulity=" + currentQaulity + ", otherQaulity="
				+ otherQaulity + ")");

		// ordinal 1 is the lowest quality rank
		if (currentQaulity.ordinal() == 1) {
			log.debug("Current video quality has the lowest rank. There is no need to downgrade video quality.");
			return false;
		}

		// A current level at or below the maximum gives zero or less and is left alone.
		if ((currentQaulity.ordinal() - otherQaulity.ordinal()) > 0) {
			return true;
		}
        return false;
    }

	/*
	 * A change is needed when illuminationon is enabled on a device, but
	 * product that device belongs to does not support illumination (feature
	 * 'camera led' is disabled in the product.
	 */
	private boolean isNeedToChangeIllumination(String currentIllumination, String illuminationAvailable) {
        log.debug("start isNeedToChangeIllumination(currentIllumination=" + currentIllumination
				+ ", illuminationAvailable=" + illuminationAvailable + ")");

		// Both strings are non-null here because the caller returns early on null. Matching
		// ignores case, so "on" or "Off" also count, while values other than ON or OFF never cause
		// a change.
		if (illuminationAvailable.equalsIgnoreCase("OFF")
				&& currentIllumination.equalsIgnoreCase("ON")) {
			return true;
		}

        return false;
    }

	/*
	 * A change is needed when motion detection is enabled on a device, but that
	 * product does not support motion detection (feature 'alarm' is disabled in
	 * the product.
	 */
	private boolean isNeedToChangeMotionDetection(String currentMotionDetection, String motionDetectionAvailable) {
		log.debug("start isNeedToChangeMotionDetection(currentMotionDetection=" + currentMotionDetection
                + ", motionDetectionAvailable=" + motionDetectionAvailable + ")");

		// Same rule as illumination: only a product value of "OFF" paired with a device value of
		// "ON", ignoring case, returns true.
		if (motionDetectionAvailable.equalsIgnoreCase("OFF")
				&& currentMotionDetection.equalsIgnoreCase("ON")) {
			return true;
		}

		return false;
	}

	/*
	 * A change is needed when audio detection is enabled on a device, but that
	 * product does not support audio detection (feature 'alarm' is disabled in
	 * the product.
	 */
	private boolean isNeedToChangeAudioDetection(String currentAudioDetection, String audioDetectionAvailable) {
        log.debug("start isNeedToChangeAudioDetection(currentAudioDetection=" + currentAudioDetection
				+ ", audioDetectionAvailable=" + audioDetectionAvailable + ")");

		// Same ON/OFF test as motion detection, applied to the audio_detection param.
		if (audioDetectionAvailable.equalsIgnoreCase("OFF")
				&& currentAudioDetection.equalsIgnoreCase("ON")) {
			return true;
		}

        return false;
    }

	/*
	 * A change is needed when alarm via videoclip is enabled on a device, but that
	 * product does not support alarm via videoclip (feature 'alarm_videorecording' is disabled in
	 * the product.
	 */
    private boolean isNeedToChangeVideoclip(String currentVideoclip, String alarmVideoRecordingForProduct) {
        log.debug("start alarmVideoRecordingForProduct(currentVideoclip=" + currentVideoclip
                + ", alarmVideoRecordingForProduct=" + alarmVideoRecordingForProduct + ")");

        // A null value or "OFF" in any case counts as unavailable. Any other string, including an
        // unexpected one, counts as available and blocks the change.
        Boolean availableForProduct = ((alarmVideoRecordingForProduct == null) ||
                (alarmVideoRecordingForProduct.equalsIgnoreCase("OFF")))
                ? false : true;

        // The device clip value must be non-null, which both callers check before calling.
        if (!availableForProduct && currentVideoclip.equalsIgnoreCase("ON")) {
			return true;
		}

        return false;
    }


	private boolean isNeedToChangePrivacyButton(String currentPrivacyButton, String privacyButtonAvailable) {
        log.debug("start isNeedToChangeAudioDetection(currentPrivacyButton=" + currentPrivacyButton
                + ", privacyButtonAvailable=" + privacyButtonAvailable + ")");

		// Both values must be "OFF", ignoring case. The caller reacts to true by writing "ON" to
		// the device.
		if (privacyButtonAvailable.equalsIgnoreCase("OFF")
                && currentPrivacyButton.equalsIgnoreCase("OFF")) {
			return true;
		}

        return false;
    }

    @Override
	@Transactional
	public UpdateDeviceProductResponse updateDeviceProduct(Integer lanDeviceId, DeviceProduct.DeviceProductType productType)
			throws InvalidSessionException {
		// A null id is rejected before any lookup, with a status that differs from the one for a
		// missing device.
		if (lanDeviceId == null) {
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_INVALIDDEVICEID);
		}
		// The lookup uses the id together with the current user id, so another user's device is
		// reported as not found. A device flagged as deleted gets the same status.
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId,
				authUtils.getCurrentUserId());
		if (device == null || device.getDeleted()) {
			return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_NOTFOUNDDEVICE);
		}
		// Hands the actual product change to the overload that takes the entity. The email step
		// below reads only that response's status and validTo.
		UpdateDeviceProductResponse response = updateDeviceProduct(device, productType);

		// The welcome email is sent only for a TRIAL product that reports SUCCESS. Other product
		// types and failed changes return the response without any email.
		if (productType == DeviceProduct.DeviceProductType.TRIAL
				&& response.getStatus() == UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS) {
			String templateCode = productManagementService
					.getDeviceFeatureValue(lanDeviceId, DeviceFeatureCode.PRODUCT_WELCOME_EMAIL_TEMPLATE);
			// If the device has no template code, no email is sent and the response is unaffected.
			if (templateCode != null) {
                Map<String, String> placeholders = new HashMap<String, String>();
				placeholders.put("%CAMERANAME%", device.getName());
				// The expiry placeholder is filled from the response's validTo, formatted as
				// yyyy-MM-dd.
				placeholders.put("%EXPIRYDATE%", Utils.formatDate(response.getValidTo(), "yyyy-MM-dd"));
                // Addressed to the device owner's DTO, with the template code and the two
                // placeholders; the last argument is passed as null.
                emailNotificationService.sendEmail(device.getUser().toDTO(), templateCode, placeholders, null);
			}
		}

		// The response is returned unchanged, whether or not an email went out.
		return response;
	}

}
