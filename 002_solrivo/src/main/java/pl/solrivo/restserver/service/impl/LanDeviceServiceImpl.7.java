package pl.solrivo.restserver.service.impl;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.VideoQualityLevel;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.rest.response.ErrorReportResponse;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class LanDeviceServiceImpl implements LanDeviceService {

    private static Logger log = Logger.getLogger(LanDeviceServiceImpl.class);

    private DeviceDriverFactory deviceDriverFactory;
    private LanDeviceDAO lanDeviceDAO;
    private EmailNotificationService emailNotificationService;
    private SystemSupport systemSupport;
    private GatewayDeviceConnectionService gatewayDeviceConnection;
    private ProductManagementService productManagementService;
    private VideoStreamService videoStreamService;
    private AuthenticationUtils authUtils;

    private void resetLanDevicePremiumCapabilitiesToDefault(LanDeviceEntity device, ProductEntity product) throws InvalidSessionException {
        downgradeVideoQuality(device, product);
        resetIlluminationToDefault(device, product);
        resetAlarmsToDefault(device, product);
        resetPrivacyButtonToDefault(device, product);
    }

    private void resetAlarmsToDefault(LanDeviceEntity device, ProductEntity product) {
        resetMotionDetectionToDefault(device, product);
        resetAudioDetectionToDefault(device, product);
    }

    private void resetIlluminationToDefault(LanDeviceEntity device, ProductEntity product) {
        log.debug("start resetIlluminationToDefault(device with lanDeviceId=" + device.getLanDeviceId() + ", product with productId=" + product.getProductId() + ")");

        String illuminationForProduct = product.getProductFeatureValue(DeviceFeatureCode.CAMERALED);
        if (illuminationForProduct == null) {
            log.debug("There is no 'camera led' for product with productId=" + product.getProductId() + ". Illumination for device wth lanDeviceId=" + device.getLanDeviceId() + " will not be reset.");
            return;
        }

        String currentIllumination = device.getParamValue("illumination");
        if (currentIllumination == null) {
            log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + "does not have 'illumination' param, nothing to do.");
            return;
        }

        if (!isNeedToChangeIllumination(currentIllumination, illuminationForProduct)) {
            log.debug("There is no need to reset illumination for device with lanDeviceId=" + device.getLanDeviceId() + ".");
            return;
        }

        log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has illumination enabled and 'camera led' is disabled in the product. Illumination will be reset.");

        UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(), "illumination", "OFF");

        if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
            log.debug("Failed to reset illumination for device with lanDeviceId=" + device.getLanDeviceId() + ": " + updateSettingStatus + ".");
            log.debug("Reset illumination for device with lanDeviceId=" + device.getLanDeviceId() + " will be done during restore configuration procedure.");
            device.getParam("illumination").setValue("OFF");
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer reset illumination for device with lanDeviceId=" + device.getLanDeviceId() + " to restore configuration procedure.");
            }
        }
    }

    private void resetMotionDetectionToDefault(LanDeviceEntity device, ProductEntity product) {
        log.debug("start resetMotionDetectionToDefault(device with lanDeviceId=" + device.getLanDeviceId() + ", product with productId=" + product.getProductId() + ")");

        String motionDetectionForProduct = product.getProductFeatureValue(DeviceFeatureCode.ALARM);
        if (motionDetectionForProduct == null) {
            log.debug("There is no 'alarm' for product with productId=" + product.getProductId() + ". Motion detection for device wth lanDeviceId=" + device.getLanDeviceId() + " will not be reset.");
            return;
        }
        String currentMotionDetection = device.getParamValue("motion_detection");
        if (currentMotionDetection == null) {
            log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + "does not have 'motion detection' param, nothing to do.");
            return;
        }

        if (!isNeedToChangeMotionDetection(currentMotionDetection, motionDetectionForProduct)) {
            log.debug("There is no need to reset motion detection for device with lanDeviceId=" + device.getLanDeviceId() + ".");
            return;
        }

        log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has motion detection enabled and 'alarm' is disabled in the product. Motion detection will be reset.");

        String videoclipForProduct = product.getProductFeatureValue(DeviceFeatureCode.ALARM_VIDEORECORDING);
        if (videoclipForProduct == null) {
            log.debug("There is no 'alarm video clip' for product with productId=" + product.getProductId() + ". Videclip for device wth lanDeviceId=" + device.getLanDeviceId() + " will not be reset.");
        }

        if (videoclipForProduct != null) {
            String currentVideoclip = device.getParamValue("alarm_video_clip");
            if (currentVideoclip != null && isNeedToChangeVideoclip(currentVideoclip, videoclipForProduct)) {
                device.getParam("alarm_video_clip").setValue("OFF");
            }
        }

        UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(), "motion_detection", "OFF");
        if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
            log.debug("Failed to reset motion detection for device with lanDeviceId=" + device.getLanDeviceId() + ": " + updateSettingStatus + ".");
            log.debug("Reset motion detection for device with lanDeviceId=" + device.getLanDeviceId() + " will be done during restore configuration procedure.");
            device.getParam("motion_detection").setValue("OFF");
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer reset motion detection for device with lanDeviceId=" + device.getLanDeviceId() + " to restore configuration procedure.");
            }
        }
    }

    private void resetAudioDetectionToDefault(LanDeviceEntity device, ProductEntity product) {
        log.debug("start resetAudioDetectionToDefault(device with lanDeviceId=" + device.getLanDeviceId() + ", product with productId=" + product.getProductId() + ")");

        String audioDetectionForProduct = product.getProductFeatureValue(DeviceFeatureCode.ALARM);
        if (audioDetectionForProduct == null) {
            log.debug("There is no 'alarm' for product with productId=" + product.getProductId() + ". Audio detection for device wth lanDeviceId=" + device.getLanDeviceId() + " will not be reset.");
            return;
        }

        String currentAudioDetection = device.getParamValue("audio_detection");
        if (currentAudioDetection == null) {
            log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + "does not have 'audio detection' param, nothing to do.");
            return;
        }

        if (!isNeedToChangeAudioDetection(currentAudioDetection, audioDetectionForProduct)) {
            log.debug("There is no need to reset audio detection for device with lanDeviceId=" + device.getLanDeviceId() + ".");
            return;
        }

        log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has audio detection enabled and 'alarm' is disabled in the product. Audio detection will be reset.");

        String videoclipForProduct = product.getProductFeatureValue(DeviceFeatureCode.ALARM_VIDEORECORDING);
        if (videoclipForProduct == null) {
            log.debug("There is no 'alarm video clip' for product with productId=" + product.getProductId() + ". Videclip for device wth lanDeviceId=" + device.getLanDeviceId() + " will not be reset.");
        }

        if (videoclipForProduct != null) {
            String currentVideoclip = device.getParamValue("alarm_video_clip");
            if (currentVideoclip != null && isNeedToChangeVideoclip(currentVideoclip, videoclipForProduct)) {
                device.getParam("alarm_video_clip").setValue("OFF");
            }
        }

        UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(), "audio_detection", "OFF");
        if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
            log.debug("Failed to reset audio detection for device with lanDeviceId=" + device.getLanDeviceId() + ": " + updateSettingStatus + ".");
            log.debug("Reset audio detection for device with lanDeviceId=" + device.getLanDeviceId() + " will be done during restore configuration procedure.");
            device.getParam("audio_detection").setValue("OFF");
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer reset audio detection for device with lanDeviceId=" + device.getLanDeviceId() + " to restore configuration procedure.");
            }
        }
    }

    private void resetPrivacyButtonToDefault(LanDeviceEntity device, ProductEntity product) {
        log.debug("start resetPrivacyButtonToDefault(device with lanDeviceId=" + device.getLanDeviceId() + ", product with productId=" + product.getProductId() + ")");

        String privacyButtonForProduct = product.getProductFeatureValue(DeviceFeatureCode.PRIVACYBUTTON);
        if (privacyButtonForProduct == null) {
            log.debug("There is no 'privacy button' for product with productId=" + product.getProductId() + ". Privacy button for device wth lanDeviceId=" + device.getLanDeviceId() + " will not be reset.");
            return;
        }

        String currentPrivacyButton = device.getParamValue("privacy_button");
        if (currentPrivacyButton == null) {
            log.debug("Lan device with lanDeviceId=" + device.getLanDeviceId() + "does not have 'privacy button' param, nothing to do.");
            return;
        }

        if (!isNeedToChangePrivacyButton(currentPrivacyButton, privacyButtonForProduct)) {
            log.debug("There is no need to reset privacy button for device with lanDeviceId=" + device.getLanDeviceId() + ".");
            return;
        }

        log.debug("Device with lanDeviceId=" + device.getLanDeviceId() + " has privacy button disnabled and 'privacy button' is disabled in the product. Privacy button will be reset.");

        UpdateSettingStatus updateSettingStatus = updateLanDeviceParam(device.getLanDeviceId(), device.getUser().getId(), "privacy_button", "ON");

        if (updateSettingStatus != UpdateSettingStatus.SUCCESS) {
            log.debug("Failed to reset privacy button for device with lanDeviceId=" + device.getLanDeviceId() + ": " + updateSettingStatus + ".");
            log.debug("Reset privacy button for device with lanDeviceId=" + device.getLanDeviceId() + " will be done during restore configuration procedure.");
            device.getParam("privacy_button").setValue("ON");
            if (lanDeviceDAO.updateLanDevice(device) == null) {
                log.warn("Failed to defer reset privacy button for device with lanDeviceId=" + device.getLanDeviceId() + " to restore configuration procedure.");
            }
        }
    }

    private boolean isNeedToDowngradeVideoQaulity(VideoQualityLevel currentQaulity, VideoQualityLevel otherQaulity) {

        log.trace("start isNeedToDowngradeVideoQaulity(currentQaulity=" + currentQaulity + ", otherQaulity=" + otherQaulity + ")");

        if (currentQaulity.ordinal() == 1) {
            log.debug("Current video quality has the lowest rank. There is no need to downgrade video quality.");
            return false;
        }

        return currentQaulity.ordinal() - otherQaulity.ordinal() > 0;
    }

    private boolean isNeedToChangeIllumination(String currentIllumination, String illuminationAvailable) {
        log.debug("start isNeedToChangeIllumination(currentIllumination=" + currentIllumination + ", illuminationAvailable=" + illuminationAvailable + ")");
        return illuminationAvailable.equalsIgnoreCase("OFF") && currentIllumination.equalsIgnoreCase("ON");
    }

    private boolean isNeedToChangeMotionDetection(String currentMotionDetection, String motionDetectionAvailable) {
        log.debug("start isNeedToChangeMotionDetection(currentMotionDetection=" + currentMotionDetection + ", motionDetectionAvailable=" + motionDetectionAvailable + ")");
        return motionDetectionAvailable.equalsIgnoreCase("OFF") && currentMotionDetection.equalsIgnoreCase("ON");
    }

    private boolean isNeedToChangeAudioDetection(String currentAudioDetection, String audioDetectionAvailable) {
        log.debug("start isNeedToChangeAudioDetection(currentAudioDetection=" + currentAudioDetection + ", audioDetectionAvailable=" + audioDetectionAvailable + ")");
        return audioDetectionAvailable.equalsIgnoreCase("OFF") && currentAudioDetection.equalsIgnoreCase("ON");
    }

    private boolean isNeedToChangeVideoclip(String currentVideoclip, String alarmVideoRecordingForProduct) {
        log.debug("start alarmVideoRecordingForProduct(currentVideoclip=" + currentVideoclip + ", alarmVideoRecordingForProduct=" + alarmVideoRecordingForProduct + ")");
        Boolean availableForProduct = alarmVideoRecordingForProduct != null && !alarmVideoRecordingForProduct.equalsIgnoreCase("OFF");
        return !availableForProduct && currentVideoclip.equalsIgnoreCase("ON");
    }

    private boolean isNeedToChangePrivacyButton(String currentPrivacyButton, String privacyButtonAvailable) {
        log.debug("start isNeedToChangeAudioDetection(currentPrivacyButton=" + currentPrivacyButton + ", privacyButtonAvailable=" + privacyButtonAvailable + ")");
        return privacyButtonAvailable.equalsIgnoreCase("OFF") && currentPrivacyButton.equalsIgnoreCase("OFF");
    }

    @Override
    @Transactional
    public UpdateDeviceProductResponse updateDeviceProduct(Integer lanDeviceId, DeviceProduct.DeviceProductType productType) throws InvalidSessionException {
        if (lanDeviceId == null) {
            return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_INVALIDDEVICEID);
        }

        LanDeviceEntity device = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, authUtils.getCurrentUserId());
        if (device == null || device.isDeleted()) {
            return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_NOTFOUNDDEVICE);
        }

        UpdateDeviceProductResponse response = updateDeviceProduct(device, productType);

        // send welcome email for trial product
        if (productType == DeviceProduct.DeviceProductType.TRIAL && response.getStatus() == UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS) {
            String templateCode = productManagementService
                    .getDeviceFeatureValue(lanDeviceId, DeviceFeatureCode.PRODUCT_WELCOME_EMAIL_TEMPLATE);
            if (templateCode != null) {
                Map<String, String> placeholders = new HashMap<String, String>();
                placeholders.put("%CAMERANAME%", device.getName());
                placeholders.put("%EXPIRYDATE%", Utils.formatDate(response.getValidTo(), "yyyy-MM-dd"));
                emailNotificationService.sendEmail(device.getUser(), templateCode, placeholders, null);
            }
        }

        return response;
    }

    @Override
    @Transactional
    public UpdateDeviceProductResponse updateDeviceProduct(LanDeviceEntity device, DeviceProduct.DeviceProductType productType) throws InvalidSessionException {

        log.trace("start updateDeviceProduct(device with lanDeviceId=" + device.getLanDeviceId() + ", productType=" + productType + ")");

        if (productType == null) {
            return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_INVALIDPRODUCTTYPE);
        }

        ProductEntity product = productManagementService.getProduct(device.getUser().getId(), productType);
        if (product == null) {
            return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.FAILED_NOTFOUNDPRODUCT);
        }

        DeviceProduct.DeviceProductType previousProductType = productManagementService.getDeviceProductType(device.getLanDeviceId());

        Date currentDate = systemSupport.getCurrentDate();

        if (productType == DeviceProduct.DeviceProductType.TRIAL) {
            Date trialValidTo = constructTrialValidTo(product.getProductId());
            if (trialValidTo == null) {
                log.warn("Calculated trial valid to date for device with lanDeviceId=" + device.getLanDeviceId() + " is null.");
                return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
            }

            device.setTrialProductDate(currentDate);
            device.setValidTo(trialValidTo);
        } else if (productType == DeviceProduct.DeviceProductType.PREMIUM) {
            Date premiumValidTo = constructPremiumValidTo(device);
            if (premiumValidTo == null) {
                log.warn("Calculated premium valid to date for device with lanDeviceId=" + device.getLanDeviceId() + " is null.");
                return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
            }

            device.setValidTo(premiumValidTo);

            if (device.getTrialProductDate() == null) {
                device.setTrialProductDate(currentDate);
            }
        }

        device.setProduct(product);
        device.setProductDate(currentDate);

        if (lanDeviceDAO.updateLanDevice(device) == null) {
            return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.ERROR);
        }

        productManagementService.logDeviceproduct(device.getLanDeviceId(), product.getProductId());

        return new UpdateDeviceProductResponse(UpdateDeviceProductResponse.UpdateDeviceProductStatus.SUCCESS, previousProductType, productType, product.getName(), device.getValidTo());
    }

    @Override
    @Transactional
    public ErrorReportResponse checkLanDeviceAfterErrorReport(Integer lanDeviceId, String remoteAddress) throws InvalidSessionException {
        log.trace("checkLanDeviceAfterErrorReport");
        authUtils.ensureLoggedIn();

        LanDeviceEntity device = getLanDeviceByIdWithAccessVerification(lanDeviceId);
        if (device == null) {
            log.warn("cannot find LD with id " + lanDeviceId);
            return new ErrorReportResponse(ErrorReportResponse.Status.FAILED);
        }

        String gatewayClientMacAddress = device.getGatewayClient().getMac();
        GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(gatewayClientMacAddress);
        if (gatewayDevice == null) {
            log.debug("GC " + gatewayClientMacAddress + " not connected, ignoring error report");
        } else if (gatewayDevice.isEmbedded()) {
            log.debug("GC " + gatewayClientMacAddress + " is embedded, ignoring error report");
        } else {
            // forced IP address update
            updateIpAddress(device, false, true);
        }

        // reload the device, it may have been changed by the update above
        device = lanDeviceDAO.findLanDeviceById(device.getLanDeviceId(), true, true);

        LanDevice lanDevice = device.toDTO(gatewayDeviceConnection, deviceDriverFactory, true, true, true, videoStreamService,
                productManagementService, authUtils.getCurrentUserId());
        detectAndSetLocalIpAddress(remoteAddress, lanDevice);

        return new ErrorReportResponse(lanDevice);
    }

}
