/*
 * Carries one event log entry: an id, a timestamp, the source with its MAC and IP address, an
 * event type, a status and a description. All eight fields are nullable and travel over GWT RPC
 * and JAXB. equals and hashCode use all eight fields, and toString prints them all. The event type
 * and status are free strings rather than enums, so any value can be held.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class Eventlog implements IsSerializable {

	/**
	 * Boxed id, null until set; two entries with equal ids but different text still differ under
	 * equals, because every field counts.
	 */
	private Integer eventlogId;
	/**
	 * The stored Date object is shared with the caller on both set and get, so changing it changes
	 * this entry and its hash.
	 */
	private Date timestamp;
	private String source;
	private String sourceMac;
	private String sourceIp;
	private String eventType;
	private String status;
	private String description;

	public Eventlog() {
	}

	public Integer getEventlogId() {
		return eventlogId;
	}

	public void setEventlogId(Integer eventlogId) {
		this.eventlogId = eventlogId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceMac() {
		return sourceMac;
	}

	public void setSourceMac(String sourceMac) {
		this.sourceMac = sourceMac;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public int hashCode() {
		return Objects.hash(eventlogId, timestamp, source, sourceMac, sourceIp, eventType, status, description);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The getClass comparison means only exact Eventlog instances can be equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Eventlog other = (Eventlog) obj;
		return Objects.equals(eventlogId, other.eventlogId)
				&& Objects.equals(timestamp, other.timestamp)
				&& Objects.equals(source, other.source)
				&& Objects.equals(sourceMac, other.sourceMac)
				&& Objects.equals(sourceIp, other.sourceIp)
				&& Objects.equals(eventType, other.eventType)
				&& Objects.equals(status, other.status)
				&& Objects.equals(description, other.description);
	}

	@Override
	public String toString() {
		return "Eventlog [eventlogId=" + eventlogId + ", timestamp=" + timestamp + ", source=" + source + ", sourceMac=" + sourceMac + ", sourceIp=" + sourceIp + ", eventType=" + eventType + ", status=" + status + ", description=" + description + "]";
	}

}
