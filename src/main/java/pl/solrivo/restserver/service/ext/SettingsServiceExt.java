/*
 * Declares reading and updating LAN device settings. Overloads add a username on read or a device
 * password on update, and there is also an admin update variant, a status lookup and a shared
 * device name update. Every method declares InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SettingsResponse;

public interface SettingsServiceExt {
    SettingsResponse getLanDeviceSettings(Integer lanDeviceId) throws InvalidSessionException;
    SettingsResponse getLanDeviceSettings(Integer lanDeviceId, String username) throws InvalidSessionException;
    SaveResponse updateLanDeviceSettings(Integer lanDeviceId, LanDevice lanDevice, String devicePassword) throws InvalidSessionException;

    SaveResponse updateLanDeviceSettings(Integer id, LanDevice lanDevice) throws InvalidSessionException;

    SaveResponse updateLanDeviceSettingsAsAdmin(Integer id, LanDevice lanDevice) throws InvalidSessionException;

    LanDevice.LanDeviceStatus getLanDeviceStatus(Integer lanDeviceId) throws InvalidSessionException;

    SaveResponse updateSharedLanDeviceName(Integer id, String sharedDeviceName) throws InvalidSessionException;
}
