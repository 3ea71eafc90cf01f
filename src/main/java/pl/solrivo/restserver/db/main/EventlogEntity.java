/*
 * Maps a row of eventlog: one logged event with a timestamp, source, type, source MAC and IP, a
 * status and a description. Two queries aggregate over an inclusive time window. A JPQL query
 * counts user LOGIN and CHECK events. A native SQL query averages the status strings of
 * CONNECTED_DEVICES_COUNT rows as numbers and returns a BigDecimal through a result set mapping.
 * toDTO copies every field into the shared Eventlog model, and toDTOs does the same for a list,
 * keeping its order.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.solrivo.hm.WebViewer.shared.model.Eventlog;

@Entity
@Table(name = "eventlog")
@NamedQueries({
		// Both bounds are inclusive, so an event stamped exactly at :endDate is counted. The
		// parentheses keep the OR inside the source = 'USER' condition: events from other sources
		// are never counted, whatever their type.
		@NamedQuery(name = "EventlogEntity.COUNT_REQUESTS_FROM_APP_IN_RANGE",
				query = "select count(e) from EventlogEntity e where e.source = 'USER' and (e.eventType = 'LOGIN' or e.eventType = 'CHECK') and e.timestamp >= :startDate and e.timestamp <= :endDate") })
@NamedNativeQuery(name = "EventlogEntity.COUNT_CONNECTED_DEVICES_IN_RANGE",
		query = "select avg(cast(status as unsigned)) as connected_devices from eventlog where event_type = 'CONNECTED_DEVICES_COUNT' "
				+ "and timestamp >= :startDate and timestamp <= :endDate",
		resultSetMapping = "EventlogEntity.CONNECTED_DEVICES")
@SqlResultSetMapping(name = "EventlogEntity.CONNECTED_DEVICES",
		columns = @ColumnResult(name = "connected_devices", type = BigDecimal.class))
public class EventlogEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "eventlog_seq")
	@SequenceGenerator(name = "eventlog_seq", sequenceName = "eventlog_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "event_id")
	private Integer eventlogId;
	@Basic(optional = false)
	@Column(name = "timestamp")
	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;
	@Column(name = "source")
	private String source;
	@Column(name = "event_type")
	private String eventType;
	@Column(name = "source_mac")
	private String sourceMac;
	@Column(name = "source_ip")
	private String sourceIp;
	@Column(name = "status")
	private String status;
	@Column(name = "description")
	private String description;

	public EventlogEntity() {
	}

	public EventlogEntity(Integer eventlogId) {
		this.eventlogId = eventlogId;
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

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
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

	// Lists every field for logging, while toString gives only the id.
	public String dump() {
		return "EventlogEntity [eventlogId=" + eventlogId + ", timestamp=" + timestamp + ", source=" + source + ", eventType="
				+ eventType + ", sourceMac=" + sourceMac + ", sourceIp=" + sourceIp + ", status=" + status + ", description="
				+ description + "]";
	}

	// Field-by-field copy with no conversion; the Date object is passed as the same reference.
	public Eventlog toDTO() {
		Eventlog dto = new Eventlog();
		dto.setEventlogId(eventlogId);
		dto.setTimestamp(timestamp);
		dto.setSource(source);
		dto.setEventType(eventType);
		dto.setSourceMac(sourceMac);
		dto.setSourceIp(sourceIp);
		dto.setStatus(status);
		dto.setDescription(description);
		return dto;
	}

	// Builds a new list in input order, and an empty input gives an empty list. A null input
	// throws NullPointerException at the loop.
	public static List<Eventlog> toDTOs(List<EventlogEntity> eventlogs) {
		List<Eventlog> dtos = new ArrayList<Eventlog>();
		for (EventlogEntity eventlog : eventlogs) {
			dtos.add(eventlog.toDTO());
		}
		return dtos;
	}


	@Override
	public String toString() {
		return "EventlogEntity [eventlogId=" + eventlogId + "]";
	}
}
