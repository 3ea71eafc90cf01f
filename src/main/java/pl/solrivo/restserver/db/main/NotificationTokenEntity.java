/*
 * Maps the notificationtoken table. Each row stores a notification token string for one user, with
 * an optional recipient and the NotificationType it is used for. The named query lets callers find
 * the row for a given token. The id comes from notificationtoken_seq when the row is first
 * persisted.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import pl.solrivo.restserver.service.NotificationService.NotificationType;

@Entity
@Table(name = "notificationtoken")
@NamedQueries({
		// The query registered under this name returns NotificationTokenEntity rows whose token
		// equals the :token parameter. Callers must look it up by this exact name.
		@NamedQuery(name = "ApplicationEntity.FIND_BY_TOKEN",
				query = "select n from NotificationTokenEntity n where n.token =:token") })
public class NotificationTokenEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "notificationtoken_seq")
	@SequenceGenerator(name = "notificationtoken_seq", sequenceName = "notificationtoken_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "notificationtoken_id")
	private Integer notificationTokenId;
	@Basic(optional = false)
	@Column(name = "token")
	private String token;
	@Column(name = "recipient")
	private String recipient;
	// The column stores the name of the enum constant. Renaming a NotificationType constant
	// therefore leaves existing rows that hold the old name unreadable as that type.
	@Column(name = "type")
	@Enumerated(EnumType.STRING)
	private NotificationType type;
	// A required link to the owning user through user_id, which references the id column of the
	// user entity's table.
	@JoinColumn(name = "user_id", referencedColumnName = "id")
	@ManyToOne(optional = false)
	private UserEntity user;

	public NotificationTokenEntity() {
	}

	public NotificationTokenEntity(Integer notificationTokenId) {
		this.notificationTokenId = notificationTokenId;
	}

	public Integer getNotificationTokenId() {
		return notificationTokenId;
	}

	public void setNotificationTokenId(Integer notificationTokenId) {
		this.notificationTokenId = notificationTokenId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public NotificationType getType() {
		return type;
	}

	public void setType(NotificationType type) {
		this.type = type;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	@Override
	public String toString() {
		return "NotificationTokenEntity [notificationTokenId=" + notificationTokenId + "]";
	}
}
