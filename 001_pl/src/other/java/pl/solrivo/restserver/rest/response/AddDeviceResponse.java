/*
 * Carries the JSON outcome of adding a device. The success constructor Base64-encodes the driver
 * and app codes and stores gcid and token, while the failure constructor records only an error
 * code; NON_NULL drops whichever fields stay null.
 */
package pl.solrivo.restserver.rest.response;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.service.impl.AddDeviceException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AddDeviceResponse extends Response {

	private AddDeviceException.ErrorCode errorCode;
	private String drivercode;
	private String appcode;
	private Integer gcid;
	private String token;
	
	/**
	 * Encodes with getBytes, which uses the platform default charset; for example drivercode "ab"
	 * becomes "YWI=". A null code is left null and so is omitted from the JSON.
	 */
	public AddDeviceResponse(String drivercode, String appcode, Integer gcid, String token) {
		super(Status.SUCCESS);
		
		if (drivercode != null) {
			this.drivercode = new String(Base64.encodeBase64(drivercode.getBytes()));
		}
		if (appcode != null) {
			this.appcode = new String(Base64.encodeBase64(appcode.getBytes()));
		}
		this.gcid = gcid;
		this.token = token;
	}
	
	public AddDeviceResponse(AddDeviceException.ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public AddDeviceException.ErrorCode getErrorCode() {
		return errorCode;
	}
	
	public String getDrivercode() {
		return drivercode;
	}

	public String getAppcode() {
		return appcode;
	}
	
	public Integer getGcid() {
		return gcid;
	}

	public String getToken() {
		return token;
	}
	
	/**
	 * The only setter, so token can be replaced after construction.
	 */
	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return "AddDeviceResponse [errorCode=" + errorCode + ", drivercode="
				+ drivercode + ", appcode=" + appcode + ", gcid=" + gcid
				+ ", token=" + token + "]";
	}
}
