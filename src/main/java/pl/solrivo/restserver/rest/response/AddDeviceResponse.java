/*
 * Builds the JSON answer to an add-device request. A success carries Base64-encoded driver and app
 * codes with a gcid, and a failure carries only an AddDeviceException error code. NON_NULL
 * inclusion drops null fields, so each outcome serializes only its own fields.
 */
package pl.solrivo.restserver.rest.response;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.service.impl.AddDeviceException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AddDeviceResponse extends Response
{
    private AddDeviceException.ErrorCode errorCode;

    private String drivercode;

    private String appcode;

    private Integer gcid;

    public AddDeviceResponse(String drivercode, String appcode, Integer gcid)
    {
        super(Response.Status.SUCCESS);

        if (drivercode != null)
        {
            // getBytes() uses the platform default charset before encoding, so drivercode "ab"
            // becomes "YWI=". A null code stays null and is left out of the JSON.
            this.drivercode = new String(Base64.encodeBase64(drivercode.getBytes()));
        }

        if (appcode != null)
        {
            this.appcode = new String(Base64.encodeBase64(appcode.getBytes()));
        }

        this.gcid = gcid;
    }

    public AddDeviceResponse(AddDeviceException.ErrorCode errorCode)
    {
        super(Response.Status.FAILURE);
        this.errorCode = errorCode;
    }

    public AddDeviceException.ErrorCode getErrorCode()
    {
        return errorCode;
    }

    public String getDrivercode()
    {
        return drivercode;
    }

    public String getAppcode()
    {
        return appcode;
    }

    public Integer getGcid()
    {
        return gcid;
    }

    @Override
    public String toString()
    {
        return "AddDeviceResponse [errorCode=" + errorCode + ", drivercode=" + drivercode + ", appcode=" + appcode
                        + ", gcid=" + gcid + "]";
    }
}
