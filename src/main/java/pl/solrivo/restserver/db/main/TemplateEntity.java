/*
 * Maps the template table of path and content pairs, and Lombok @Data generates the accessors. The
 * id is not generated, so callers assign it before persisting.
 */
package pl.solrivo.restserver.db.main;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "template")
public class TemplateEntity {

	@Id
	@Basic(optional = false)
	@Column
	private Long id;

	@Basic(optional = false)
	@Column
	private String path;

	@Basic
	@Column
	private String content;

}
