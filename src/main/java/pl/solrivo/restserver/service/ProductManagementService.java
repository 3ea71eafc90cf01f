/*
 * Adds product lookups to the inherited contract: a default product, a LAN device's product type
 * (chosen with a deleted flag) and a user's product for a given type.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.service.ext.ProductManagementServiceExt;

public interface ProductManagementService extends ProductManagementServiceExt {
	ProductEntity getDefaultProduct();

	DeviceProductType getDeviceProductType(Integer lanDeviceId, boolean deleted);

	ProductEntity getProduct(Integer userId, DeviceProductType deviceProduct);
}
