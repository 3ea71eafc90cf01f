/*
 * Maps one row of the dyndns_forbidden_name table to a JPA entity holding a generated id and a
 * name. Its named query compares lower(name) with the :name parameter, and the parameter itself is
 * not lowered. A caller must therefore pass the candidate already in lower case for the match to
 * ignore case.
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
@Table(name = "dyndns_forbidden_name")
@NamedQueries({
		// Only the stored column is lowered, so a parameter such as "Test" never matches a stored
		// "test" or "Test".
		@NamedQuery(name = "DyndnsForbiddenNameEntity.FIND_BY_NAME",
				query = "select d from DyndnsForbiddenNameEntity d where lower(d.name) = :name") })
public class DyndnsForbiddenNameEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "dyndns_forbidden_name_seq")
	@SequenceGenerator(name = "dyndns_forbidden_name_seq", sequenceName = "dyndns_forbidden_name_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "id")
	private Integer id;
	@Basic(optional = false)
	@Column(name = "name")
	private String name;

	public DyndnsForbiddenNameEntity() {
	}

	public DyndnsForbiddenNameEntity(Integer id) {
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

	@Override
	public String toString() {
		// Prints only the id, so logging an instance does not show the name.
		return "DyndnsForbiddenNameEntity [id=" + id + "]";
	}
}
