/*
 * Maps a row of the productfeature table that links one product to one feature and holds that
 * feature's value for the product. The id comes from the productfeature_seq database sequence,
 * while both links are required many-to-one references. Equality and hashing use the id, the value
 * and the feature but not the product, so the two stay consistent with each other.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "productfeature")
public class ProductfeatureEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With allocationSize 1, each insert draws one value from the sequence rather than taking it
	 * from a preallocated block.
	 */
	@Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "productfeature_seq")
    @SequenceGenerator(name = "productfeature_seq", sequenceName = "productfeature_seq", allocationSize = 1)
    @Basic(optional = false)
	@Column(name = "productfeature_id")
	private Integer productfeatureId;

	@Basic(optional = false)
	@Column(name = "feature_value")
	private String featureValue;

	@JoinColumn(name = "product_id", referencedColumnName = "product_id")
	@ManyToOne(optional = false)
	private ProductEntity product;

	@JoinColumn(name = "feature_id", referencedColumnName = "feature_id")
	@ManyToOne(optional = false)
	private FeatureEntity feature;

	/**
	 * No-argument constructor that JPA needs to instantiate rows loaded from the database.
	 */
	public ProductfeatureEntity() {
	}

	public ProductfeatureEntity(Integer productfeatureId) {
		this.productfeatureId = productfeatureId;
	}

	/**
	 * Leaves product and feature null, so both must be set before persisting because their columns
	 * are mandatory.
	 */
	public ProductfeatureEntity(Integer productfeatureId, String featureValue) {
		this.productfeatureId = productfeatureId;
		this.featureValue = featureValue;
	}

	public Integer getProductfeatureId() {
		return productfeatureId;
	}

	public void setProductfeatureId(Integer productfeatureId) {
		this.productfeatureId = productfeatureId;
	}

	public String getFeatureValue() {
		return featureValue;
	}

	public void setFeatureValue(String featureValue) {
		this.featureValue = featureValue;
	}

	public ProductEntity getProduct() {
		return product;
	}

	public void setProduct(ProductEntity product) {
		this.product = product;
	}

	public FeatureEntity getFeature() {
		return feature;
	}

	public void setFeature(FeatureEntity feature) {
		this.feature = feature;
	}

	@Override
	public int hashCode() {
		// Combines the three fields with the multiply-by-31 scheme, a null field counting as 0;
		// with feature and value null and id 5 the result is 31*(31*(31*1+0)+0)+5 = 29796.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((feature == null) ? 0 : feature.hashCode());
		result = prime * result + ((featureValue == null) ? 0 : featureValue.hashCode());
		result = prime * result + ((productfeatureId == null) ? 0 : productfeatureId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProductfeatureEntity other = (ProductfeatureEntity) obj;
		// Each field is compared null-safely: two nulls match, a single null fails, otherwise the
		// field's equals decides.
		if (feature == null) {
			if (other.feature != null)
				return false;
		} else if (!feature.equals(other.feature))
			return false;
		if (featureValue == null) {
			if (other.featureValue != null)
				return false;
		} else if (!featureValue.equals(other.featureValue))
			return false;
		if (productfeatureId == null) {
			if (other.productfeatureId != null)
				return false;
		} else if (!productfeatureId.equals(other.productfeatureId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints only the product's name rather than the whole product, and prints null when no
		// product is set.
		return "ProductfeatureEntity [productfeatureId=" + productfeatureId + ", featureValue=" + featureValue + ", productName="
				+ (product == null ? null : product.getName()) + ", feature=" + feature + "]";
	}
}
