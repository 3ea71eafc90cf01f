/*
 * Plain bean that holds a drivercode, appcode and gcid, with setters that store values as given,
 * unlike AddDeviceResponse, which Base64-encodes its codes. NON_NULL inclusion omits unset fields
 * when it is serialized to JSON.
 */
package pl.solrivo.restserver.service;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AddedDevice
{
    private String drivercode;

    private String appcode;

    private Integer gcid;

    public String getDrivercode()
    {
        return drivercode;
    }

    public void setDrivercode(String drivercode)
    {
        this.drivercode = drivercode;
    }

    public String getAppcode()
    {
        return appcode;
    }

    public void setAppcode(String appcode)
    {
        this.appcode = appcode;
    }

    public Integer getGcid()
    {
        return gcid;
    }

    public void setGcid(Integer gcid)
    {
        this.gcid = gcid;
    }

    @Override
    public String toString()
    {
        return "AddedDevice [drivercode=" + drivercode + ", appcode=" + appcode + ", gcid=" + gcid + "]";
    }
}
