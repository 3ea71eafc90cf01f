/*
 * Maps the role table, one named role per row, with a named query that fetches a role by its name.
 * The id comes from role_seq on first persist.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "role")
@NamedQueries({
		// Takes a :name parameter and matches it exactly. The name column is required but not
		// declared unique here, so if several rows share a name, a single-result call on this
		// query fails with a non-unique result.
		@NamedQuery(name = "RoleEntity.FIND_BY_NAME",
				query = "select r from RoleEntity r where r.name = :name") })
public class RoleEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "role_seq")
	@SequenceGenerator(name = "role_seq", sequenceName = "role_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "id")
	private Integer id;
	@Basic(optional = false)
	@Column(name = "name")
	private String name;

	public RoleEntity() {
	}

	public RoleEntity(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Prints only the id.
	@Override
	public String toString() {
		return "RoleEntity [id=" + id + "]";
	}
}
