/*
 * Describes a product that can apply to a device: an id, a name, a code, a TRIAL, BASIC or PREMIUM
 * type, and a map from feature codes to string values. It is serializable for GWT RPC and JAXB.
 * All five fields decide equals and hashCode, and toString prints all of them, the map included.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class DeviceProduct implements IsSerializable {

	public static enum DeviceProductType implements IsSerializable {
		TRIAL, BASIC, PREMIUM
	}

	private Integer productId;
	private String name;
	private String code;
	private DeviceProductType type;
	/**
	 * Null until set. The setter stores the caller's map and the getter hands back that same map,
	 * so edits made through either one affect this product and its hash.
	 */
	private Map<DeviceFeatureCode, String> features;

	public DeviceProduct() {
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

	public DeviceProductType getType() {
		return type;
	}

	public void setType(DeviceProductType type) {
		this.type = type;
	}

	public Map<DeviceFeatureCode, String> getFeatures() {
		return features;
	}

	public void setFeatures(Map<DeviceFeatureCode, String> features) {
		this.features = features;
	}

	@Override
	public int hashCode() {
		return Objects.hash(productId, name, code, type, features);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DeviceProduct other = (DeviceProduct) obj;
		// Two products whose maps hold the same entries are equal even if the map classes differ,
		// because Map.equals compares only the entries.
		return Objects.equals(productId, other.productId)
				&& Objects.equals(name, other.name)
				&& Objects.equals(code, other.code)
				&& Objects.equals(type, other.type)
				&& Objects.equals(features, other.features);
	}

	@Override
	public String toString() {
		return "DeviceProduct [productId=" + productId + ", name=" + name + ", code=" + code + ", type=" + type + ", features=" + features + "]";
	}

}
