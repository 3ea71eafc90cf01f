/*
 * Mutable data holder for an added device that exposes drivercode, appcode, gcid and token through
 * plain getters and setters.
 */
package pl.solrivo.restserver.service;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * With Jackson's NON_NULL inclusion, a field left null is left out of the JSON rather than written
 * as null.
 */
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class AddedDevice {

	private String drivercode;
	private String appcode;
	private Integer gcid;
	private String token;
	
	public String getDrivercode() {
		return drivercode;
	}
	public void setDrivercode(String drivercode) {
		this.drivercode = drivercode;
	}
	public String getAppcode() {
		return appcode;
	}
	public void setAppcode(String appcode) {
		this.appcode = appcode;
	}
	
	public Integer getGcid() {
		return gcid;
	}
	public void setGcid(Integer gcid) {
		this.gcid = gcid;
	}
	
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}	
	
	/**
	 * Prints all four fields and shows null for any that are unset.
	 */
	@Override
	public String toString() {
		return "AddedDevice [drivercode=" + drivercode + ", appcode="
				+ appcode + ", gcid=" + gcid + ", token=" + token + "]";
	}
	
}
