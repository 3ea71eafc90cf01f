/*
 * Maps a row of eventnotification, which ties one LAN device to a notification type and a token.
 * The link to the device is a required many-to-one join on landevice_id, so every row must point
 * at an existing device before it is persisted. The type and token are plain strings, and the
 * entity does not check their values.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "eventnotification")
public class EventNotificationEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "eventnotification_seq")
	@SequenceGenerator(name = "eventnotification_seq", sequenceName = "eventnotification_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "eventnotification_id")
	private Integer eventnotificationId;
	/**
	 * optional=false marks the device as required, so lanDevice must be set before the entity is
	 * persisted.
	 */
	@JoinColumn(name = "landevice_id", referencedColumnName = "landevice_id")
	@ManyToOne(optional = false)
	private LanDeviceEntity lanDevice;
	@Basic(optional = false)
	@Column(name = "notification_type")
	private String notificationType;
	/**
	 * The token is required as well; the mapping does not check its format.
	 */
	@Basic(optional = false)
	@Column(name = "token")
	private String token;

	public EventNotificationEntity() {
	}

	public EventNotificationEntity(Integer eventnotificationId) {
		this.eventnotificationId = eventnotificationId;
	}

	public Integer getEventnotificationId() {
		return eventnotificationId;
	}

	public void setEventnotificationId(Integer eventnotificationId) {
		this.eventnotificationId = eventnotificationId;
	}

	public LanDeviceEntity getLanDevice() {
		return lanDevice;
	}

	public void setLanDevice(LanDeviceEntity lanDevice) {
		this.lanDevice = lanDevice;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		// Prints only the id, so toString never touches lanDevice and works without the
		// association loaded.
		return "EventNotificationEntity [eventnotificationId=" + eventnotificationId + "]";
	}
}
