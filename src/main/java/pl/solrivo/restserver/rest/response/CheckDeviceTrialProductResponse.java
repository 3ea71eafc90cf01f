/*
 * JAXB root element reporting the result of a device trial check: a status, trial flags and an
 * optional validity window. Each constructor fills one subset of fields and leaves the rest false
 * or null, so a caller picks the constructor that matches the outcome and sets any other field
 * through the setters. Both dates are marshalled through DateAdapter. equals, hashCode and
 * toString cover all seven fields.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class CheckDeviceTrialProductResponse
{
	private CheckDeviceProductStatus status;
	private boolean possibleTrial;
	private Date trialDateValidFrom;
	private Date trialDateValidTo;
	private boolean trialPassed;
	private boolean automaticTrial;
	private boolean noProductSupport;

	/**
	 * Sets the status only; every flag stays false and both dates stay null.
	 */
	public CheckDeviceTrialProductResponse(CheckDeviceProductStatus status)
	{
		this.status = status;
	}

	/**
	 * Sets the trial flags without dates; trialPassed and noProductSupport stay false.
	 */
	public CheckDeviceTrialProductResponse(CheckDeviceProductStatus status,
			boolean possibleTrial, boolean automaticTrial)
	{
		this.status = status;
		this.possibleTrial = possibleTrial;
		this.automaticTrial = automaticTrial;
	}

	/**
	 * Sets the trial window; automaticTrial, trialPassed and noProductSupport stay false.
	 */
	public CheckDeviceTrialProductResponse(CheckDeviceProductStatus status,
			boolean possibleTrial, Date trialDateValidFrom, Date trialDateValidTo)
	{
		this.status = status;
		this.possibleTrial = possibleTrial;
		this.trialDateValidFrom = trialDateValidFrom;
		this.trialDateValidTo = trialDateValidTo;
	}

	/**
	 * Sets the no-product-support flag; possibleTrial stays false and no dates are set.
	 */
	public CheckDeviceTrialProductResponse(CheckDeviceProductStatus status, boolean noProductSupport)
	{
		this.status = status;
		this.noProductSupport = noProductSupport;
	}

	public enum CheckDeviceProductStatus
	{
		SUCCESS, FAILED_CODEINCORRECT, ERROR
	}

	public CheckDeviceProductStatus getStatus()
	{
		return status;
	}

	public void setStatus(CheckDeviceProductStatus status)
	{
		this.status = status;
	}

	public boolean isPossibleTrial()
	{
		return possibleTrial;
	}

	public void setPossibleTrial(boolean possibleTrial)
	{
		this.possibleTrial = possibleTrial;
	}

	/**
	 * The date is marshalled by DateAdapter instead of JAXB's default Date handling; the same
	 * applies to trialDateValidTo.
	 */
	@XmlJavaTypeAdapter(value = DateAdapter.class, type = Date.class)
	public Date getTrialDateValidFrom()
	{
		return trialDateValidFrom;
	}

	public void setTrialDateValidFrom(Date trialDateValidFrom)
	{
		this.trialDateValidFrom = trialDateValidFrom;
	}

	@XmlJavaTypeAdapter(value = DateAdapter.class, type = Date.class)
	public Date getTrialDateValidTo()
	{
		return trialDateValidTo;
	}

	public void setTrialDateValidTo(Date trialDateValidTo)
	{
		this.trialDateValidTo = trialDateValidTo;
	}

	public boolean isTrialPassed()
	{
		return trialPassed;
	}

	public void setTrialPassed(boolean trialPassed)
	{
		this.trialPassed = trialPassed;
	}

	public boolean isAutomaticTrial()
	{
		return automaticTrial;
	}

	public void setAutomaticTrial(boolean automaticTrial)
	{
		this.automaticTrial = automaticTrial;
	}

	public void setNoProductSupport(boolean noProductSupport)
	{
		this.noProductSupport = noProductSupport;
	}

	public boolean isNoProductSupport()
	{
		return noProductSupport;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Booleans hash to 1231 or 1237, the constants Boolean.hashCode uses. Each field
		// multiplies the running result by 31 before adding, so the order of fields matters, and
		// int overflow simply wraps.
		result = prime * result + (automaticTrial ? 1231 : 1237);
		result = prime * result + (possibleTrial ? 1231 : 1237);
		result = prime * result
				+ ((status == null) ? 0 : status.hashCode());
		result = prime
				* result
				+ ((trialDateValidFrom == null) ? 0 : trialDateValidFrom
						.hashCode());
		result = prime
				* result
				+ ((trialDateValidTo == null) ? 0 : trialDateValidTo.hashCode());
		result = prime * result + (trialPassed ? 1231 : 1237);
		result = prime * result + (noProductSupport ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match rather than instanceof, so a subclass instance never
		// equals this one.
		if (getClass() != obj.getClass())
			return false;
		CheckDeviceTrialProductResponse other = (CheckDeviceTrialProductResponse) obj;

		if (automaticTrial != other.automaticTrial)
			return false;
		if (possibleTrial != other.possibleTrial)
			return false;
		// Enum constants are singletons, so a reference comparison is enough for status.
		if (status != other.status)
			return false;
		// Null-safe comparison: two null dates match, one null and one set do not, and two set
		// dates compare with Date.equals, which compares their millisecond values.
		if (trialDateValidFrom == null)
		{
			if (other.trialDateValidFrom != null)
				return false;
		} else if (!trialDateValidFrom.equals(other.trialDateValidFrom))
			return false;
		if (trialDateValidTo == null)
		{
			if (other.trialDateValidTo != null)
				return false;
		} else if (!trialDateValidTo.equals(other.trialDateValidTo))
			return false;
		if (trialPassed != other.trialPassed)
			return false;
		if (noProductSupport != other.noProductSupport)
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		// Dates appear here through Date.toString, not through DateAdapter's format.
		return "CheckDeviceTrialProductResponse [status=" + status
				+ ", possibleTrial=" + possibleTrial + ", trialDateValidFrom="
				+ trialDateValidFrom + ", trialDateValidTo=" + trialDateValidTo
				+ ", trialPassed=" + trialPassed + ", automaticTrial="
				+ automaticTrial + ", noProductSupport=" + noProductSupport
				+ "]";
	}

}
