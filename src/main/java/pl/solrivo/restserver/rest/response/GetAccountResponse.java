/*
 * Returns the result of an account lookup: a status and, where one is given, the DeviceProduct, as
 * public fields that JAXB binds.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;

@XmlRootElement
public class GetAccountResponse {

	public static enum GetAccountStatus {
		SUCCESS, FAILED_USERNOTFOUND, FAILED_NONEPRODUCTASSIGNED
	}

	public GetAccountStatus status;
	public DeviceProduct product;

	public GetAccountResponse() {
	}

	/**
	 * The status-only constructor leaves product null.
	 */
	public GetAccountResponse(GetAccountStatus status) {
		this.status = status;
	}

	public GetAccountResponse(GetAccountStatus status, DeviceProduct product) {
		this.status = status;
		this.product = product;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, product);
	}

	/**
	 * Compares status and product with Objects.equals, so two responses with no product are equal
	 * whenever their statuses match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		GetAccountResponse other = (GetAccountResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(product, other.product);
	}

	@Override
	public String toString() {
		return "GetAccountResponse [status=" + status + ", product=" + product + "]";
	}

}
