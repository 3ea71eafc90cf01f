/*
 * Reports the result of a product update for a device: an UpdateDeviceProductStatus, the
 * prevoiusProductType and productType values, a productName and a validTo date. The one-argument
 * constructor sets only status and leaves the other four fields null. The five-argument
 * constructor fills every field. Unlike the status-only responses, the fields here are private
 * with getter and setter pairs, and equals, hashCode and toString cover all five.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct.DeviceProductType;

@XmlRootElement
public class UpdateDeviceProductResponse implements IsSerializable {

	/**
	 * Six constants, marked IsSerializable so GWT RPC can carry them.
	 */
	public static enum UpdateDeviceProductStatus implements IsSerializable {
		SUCCESS, FAILED_INVALIDDEVICEID, FAILED_INVALIDPRODUCTTYPE, FAILED_NOTFOUNDDEVICE, FAILED_NOTFOUNDPRODUCT, ERROR
	}

	private UpdateDeviceProductStatus status;
	private DeviceProductType prevoiusProductType;
	private DeviceProductType productType;
	private String productName;
	private Date validTo;

	public UpdateDeviceProductResponse() {
	}

	/**
	 * A response built this way has null types, productName and validTo, and equals treats those
	 * nulls as values.
	 */
	public UpdateDeviceProductResponse(UpdateDeviceProductStatus status) {
		this.status = status;
	}

	/**
	 * Both type arguments share one type, so the compiler will not catch them passed in swapped
	 * order. Each argument is stored in the field of the same name.
	 */
	public UpdateDeviceProductResponse(UpdateDeviceProductStatus status, DeviceProductType prevoiusProductType, DeviceProductType productType, String productName, Date validTo) {
		this.status = status;
		this.prevoiusProductType = prevoiusProductType;
		this.productType = productType;
		this.productName = productName;
		this.validTo = validTo;
	}

	public UpdateDeviceProductStatus getStatus() {
		return status;
	}

	public void setStatus(UpdateDeviceProductStatus status) {
		this.status = status;
	}

	public DeviceProductType getPrevoiusProductType() {
		return prevoiusProductType;
	}

	public void setPrevoiusProductType(DeviceProductType prevoiusProductType) {
		this.prevoiusProductType = prevoiusProductType;
	}

	public DeviceProductType getProductType() {
		return productType;
	}

	public void setProductType(DeviceProductType productType) {
		this.productType = productType;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	@Override
	public int hashCode() {
		// Folds the five values as 31 * result + hash, starting at 1, with null adding 0. A
		// response with everything null hashes to 31 to the power of 5, which is 28629151.
		return Objects.hash(status, prevoiusProductType, productType, productName, validTo);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		UpdateDeviceProductResponse other = (UpdateDeviceProductResponse) obj;
		// validTo is compared with Date.equals, which matches on the millisecond value, so two
		// dates that differ only in milliseconds are unequal.
		return Objects.equals(status, other.status)
				&& Objects.equals(prevoiusProductType, other.prevoiusProductType)
				&& Objects.equals(productType, other.productType)
				&& Objects.equals(productName, other.productName)
				&& Objects.equals(validTo, other.validTo);
	}

	@Override
	public String toString() {
		return "UpdateDeviceProductResponse [status=" + status + ", prevoiusProductType=" + prevoiusProductType + ", productType=" + productType + ", productName=" + productName + ", validTo=" + validTo + "]";
	}

}
