/*
 * Assembles a ProductEntity whose product features start as an empty HashSet. Each
 * setDeviceFeature call adds one ProductfeatureEntity that links a new FeatureEntity, the given
 * value and a back-reference to the product. getProduct hands out the same instance the builder
 * keeps changing, so features added later still appear in it.
 */
package pl.solrivo.restserver.service.impl;

import java.util.HashSet;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.restserver.db.main.FeatureEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ProductfeatureEntity;

/**
 * Builds a ProductEntity with device features for the service tests.
 */
public class ProductBuilder {

	private final ProductEntity product = new ProductEntity();

	public ProductBuilder() {
		product.setProductfeatures(new HashSet<ProductfeatureEntity>());
	}

	public ProductBuilder(Integer productId, String name, String code) {
		this();
		product.setProductId(productId);
		product.setName(name);
		product.setCode(code);
	}

	public void setDeviceFeature(DeviceFeatureCode code, String value) {
		ProductfeatureEntity productfeature = new ProductfeatureEntity();
		// The enum constant's name is passed as both string arguments, with null as the first
		// argument.
		productfeature.setFeature(new FeatureEntity(null, code.name(), code.name()));
		productfeature.setFeatureValue(value);
		productfeature.setProduct(product);
		product.getProductfeatures().add(productfeature);
	}

	public ProductEntity getProduct() {
		return product;
	}
}
