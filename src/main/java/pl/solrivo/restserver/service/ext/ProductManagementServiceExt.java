/*
 * Declares product bookkeeping and feature lookups: logging user and device product ids, reading
 * user or device feature values, and reading or updating the account. Only the getUserFeatureValue
 * overload taking just a code, getDeviceFeatureValue, getAccount and updateAccount declare
 * InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.rest.response.GetAccountResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountStatus;

public interface ProductManagementServiceExt {
    void logUserproduct(Integer userProductId, Integer productId);

    void logDeviceproduct(Integer deviceProductId, Integer lanDeviceProductId);

    String getUserFeatureValue(UserFeatureCode definitionCode)
            throws InvalidSessionException;

    String getUserFeatureValue(Integer userProdId, UserFeatureCode definitionCode);

    String getDeviceFeatureValue(Integer lanDeviceId, DeviceFeatureCode definitionCode)
            throws InvalidSessionException;

    /**
     * Both overloads take an Integer first, so the enum type, DeviceFeatureCode or
     * UserFeatureCode, decides which one runs.
     */
    String getFeatureValue(Integer lanDeviceId, DeviceFeatureCode definitionCode);

    String getFeatureValue(Integer userId, UserFeatureCode definitionCode);
    
    GetAccountResponse getAccount() throws InvalidSessionException;
    
    UpdateAccountStatus updateAccount(Integer userProdId, Integer productId)  throws InvalidSessionException;

	DeviceProduct.DeviceProductType getDeviceProductType(Integer productId);
}
