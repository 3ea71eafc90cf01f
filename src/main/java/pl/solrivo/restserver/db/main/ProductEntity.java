/*
 * Maps the product table and offers lookups over the product's features. getProductFeature scans
 * the features set for a code. getProductFeatureValue builds on it to return that feature's value.
 * toDTO copies the basic columns into the shared DeviceProduct model. The id comes from
 * product_seq on first persist.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;

@Entity
@Table(name = "product")
public class ProductEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "product_seq")
	@SequenceGenerator(name = "product_seq", sequenceName = "product_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "product_id")
	private Integer productId;
	@Basic(optional = false)
	@Column(name = "name")
	private String name;
	@Column(name = "code")
	private String code;
	/**
	 * This is the inverse side: the product field of ProductfeatureEntity owns the foreign key.
	 * Adding an entry to this set alone writes nothing to the database.
	 */
	@OneToMany(mappedBy = "product")
	private Set<ProductfeatureEntity> productfeatures;

	public ProductEntity() {
	}

	public ProductEntity(Integer productId) {
		this.productId = productId;
	}

	public Integer getProductId() {
		return productId;
	}

	public void setProductId(Integer productId) {
		this.productId = productId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Set<ProductfeatureEntity> getProductfeatures() {
		return productfeatures;
	}

	public void setProductfeatures(Set<ProductfeatureEntity> productfeatures) {
		this.productfeatures = productfeatures;
	}

	/**
	 * A linear search that compares code.name() with each feature's feature code string. It
	 * returns the first match, or null when the set is null or holds no match.
	 */
	public ProductfeatureEntity getProductFeature(DeviceFeatureCode code) {
		if (productfeatures == null)
			return null;
		for (ProductfeatureEntity productfeature : productfeatures) {
			if (code.name().equals(productfeature.getFeature().getFeatureCode()))
				return productfeature;
		}
		return null;
	}

	/**
	 * Returns null both when the feature is absent and when its stored value is null, so callers
	 * cannot tell the two cases apart.
	 */
	public String getProductFeatureValue(DeviceFeatureCode code) {
		ProductfeatureEntity productfeature = getProductFeature(code);
		return productfeature == null ? null : productfeature.getFeatureValue();
	}

	/**
	 * Features are not copied; only the id, name and code reach the DTO.
	 */
	public DeviceProduct toDTO() {
		DeviceProduct dto = new DeviceProduct();
		dto.setProductId(productId);
		dto.setName(name);
		dto.setCode(code);
		return dto;
	}


	@Override
	public String toString() {
		return "ProductEntity [productId=" + productId + "]";
	}
}
