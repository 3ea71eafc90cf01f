/*
 * Maps one row of the notify_type table to a JPA entity, with Lombok's @Data generating getters,
 * setters, equals, hashCode and toString from all the fields below, including the linked platform.
 */
package pl.solrivo.restserver.db.main;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "notify_type")
public class NotifyTypeEntity {

	@Id
	@Basic(optional = false)
	@Column
	private Long id;

	@Basic(optional = false)
	@Column
	private String type;

	@Basic(optional = false)
	@Column(name = "event_name")
	private String eventName;

	@Basic(optional = false)
	@Column
	private boolean active;

	@Basic
	@Column(name = "request_urls")
	private String requestUrls;

	@Basic
	@Column(name = "content_template_id")
	private Long contentTemplateId;

	@Basic
	@Column(name = "title_template_id")
	private Long titleTemplateId;

	/**
	 * Each type must point to one platform: the join column is declared non-null, so a type cannot
	 * be stored without it.
	 */
	@ManyToOne
	@JoinColumn(name = "platform_id", referencedColumnName = "id", nullable = false)
	private NotifyPlatformEntity notifyPlatformEntity;

}
