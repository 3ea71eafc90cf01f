package pl.solrivo.restserver.db.main;

import java.sql.Timestamp;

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

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.hibernate.annotations.Generated;
import org.hibernate.annotations.GenerationTime;

@Data
@Entity
@Table(name = "notify_recipient")
@NoArgsConstructor
public class NotifyRecipientEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "notify_recipient_seq")
	@SequenceGenerator(name = "notify_recipient_seq", sequenceName = "notify_recipient_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column
	private Long id;

	@Basic(optional = false)
	@Column
	@NonNull
	private String mac;

	@Basic(optional = false)
	@Column
	@NonNull
	private String recipient;

	@Basic
	@Column(name = "create_date")
	@Generated(GenerationTime.INSERT)
	private Timestamp createDate;

	@Basic(optional = false)
	@Column(name = "deleted")
	private Integer deleted;

	@Basic
	@Column(name = "delete_date")
	private Timestamp deleteDate;

	@JoinColumn(name = "notify_type_id", referencedColumnName = "id")
	@ManyToOne(optional = false)
	private NotifyTypeEntity notifyTypeEntity;
	
	public NotifyRecipientEntity(@NonNull String mac, @NonNull String recipient) {
		super();
		this.mac = mac;
		this.recipient = recipient;
	}

}
