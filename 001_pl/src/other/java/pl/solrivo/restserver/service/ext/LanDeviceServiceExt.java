/*
 * Declares the operations of a LAN device service: listing and discovering devices per gateway
 * client, verifying and adding discovered devices, removing, reconfiguring and upgrading them,
 * updating their parameters and IP addresses, activating cameras, and sharing devices with other
 * users by username. Most methods declare InvalidSessionException, but updateLanDeviceParam, both
 * updateIpAddresses overloads and updateLanDeviceAfterConnect do not, so callers need no session
 * handling for those four. The nested DeviceType enum is the parameter type of activateCamera.
 */
package pl.solrivo.restserver.service.ext;

import java.util.List;
import java.util.Map;

import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ConfigureFoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.DeviceSharedWithResponse;
import pl.solrivo.hm.WebViewer.shared.model.FoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.model.ShareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.UnshareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoints;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;

/**
 * LAN device service extension interface.
 */
public interface LanDeviceServiceExt {

    GetLanDevicesResponse getLanDevices(String deviceUid, String appUid) throws InvalidSessionException;

    List<LanDevice> getLanDevicesForGc(Integer gcId) throws InvalidSessionException;

    /**
     * Overloaded with the no-argument findLanDevices below: this one is scoped by a gateway client
     * id and returns a list, while the other returns a FoundLanDevices result.
     */
    List<LanDevice> findLanDevices(Integer gcId) throws InvalidSessionException;

    DeviceVerificationResponse verifyDiscoveredLanDevice(Integer gcId, String macAddress, String username,
            Integer port) throws InvalidSessionException;

    SaveResponse addLanDevice(LanDevice lanDevice) throws InvalidSessionException;

    RemoveResponse removeLanDevice(Integer id) throws InvalidSessionException;

    /**
     * This method and the two after it take no device or gateway id, so the devices they cover are
     * not identified by any argument.
     */
    FoundLanDevices findLanDevices() throws InvalidSessionException;

    ConfigureFoundLanDevices configureFoundLanDevices() throws InvalidSessionException;

    List<LanDevice> finalizeConfiguration(boolean isConfigurationSuccessfull) throws InvalidSessionException;

    /**
     * Two overloads: this one takes no scope, and the next takes a gcId as a String, unlike the
     * Integer gcId of getLanDevicesForGc and findLanDevices.
     */
    void updateIpAddresses();

    void updateIpAddresses(String gcId);

    ActivateCameraResponse activateCamera(String uniqueId, boolean newStatus,
            DeviceType deviceType) throws InvalidSessionException;

    WlanAccessPoints getWlanAccessPoints(Integer id) throws InvalidSessionException;

    /**
     * Takes a param_id and credentials and declares no InvalidSessionException; the WithAuth
     * variant below takes no param_id and does declare it.
     */
    UpdateSettingStatus updateLanDeviceParam(Integer id, Integer param_id, String username, String password);

    UpdateSettingStatus updateLanDeviceParamWithAuth(Integer id, String username, String password) throws InvalidSessionException;

    String getLanDeviceMACById(Integer id) throws InvalidSessionException;

    String getLanDeviceIpAndPortById(Integer id) throws InvalidSessionException;

    CheckConfigurationStatus checkLanDeviceConfigurationAsAdmin(Integer id) throws InvalidSessionException;

    ReconfigurationDeviceStatus reconfigureLanDeviceAsAdmin(Integer id) throws InvalidSessionException;

    /**
     * Takes the browser IP as a String alongside the device id.
     */
    LanDevice getLanDevice(Integer id, String browserIp) throws InvalidSessionException;

    /**
     * Returns statuses keyed by Integer.
     */
    Map<Integer, LanDeviceStatus> getStatus() throws InvalidSessionException;

    Rssi checkRssi(Integer id) throws InvalidSessionException;

    void updateLanDeviceAfterConnect(String ipDev);

    UpgradeFirmwareStatus upgradeFirmware(Integer id) throws InvalidSessionException;

    CheckDeviceTrialProductResponse checkDeviceTrialProduct(String description) throws InvalidSessionException;

    void manageDevicesProduct() throws InvalidSessionException;

    /**
     * The product type is the nested DeviceProduct.DeviceProductType.
     */
    UpdateDeviceProductResponse updateDeviceProduct(Integer deviceId,
            DeviceProduct.DeviceProductType productType) throws InvalidSessionException;

    /**
     * Sharing, unsharing and the shared-with lookup all identify the device by objId, and the
     * first two name the other user by username.
     */
    ShareDeviceResponse shareLanDevice(Integer objId, String username) throws InvalidSessionException;

    UnshareDeviceResponse unshareLanDevice(Integer objId, String username) throws InvalidSessionException;

    DeviceSharedWithResponse getDeviceSharedWith(Integer objId) throws InvalidSessionException;

    /**
     * A nested enum in an interface is implicitly public and static. Its constant names are mixed
     * case, so name() and valueOf use exactly Camera and NAS.
     */
    public enum DeviceType {
        Camera,
        NAS
    }

}
