/*
 * Maps the parameter table of code and value pairs, both kept as strings, so any typing is up to
 * the reader. The id comes from parameter_seq when a row without one is first persisted.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "parameter")
public class ParameterEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "parameter_seq")
	@SequenceGenerator(name = "parameter_seq", sequenceName = "parameter_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "parameter_id")
	private Integer parameterId;
	/**
	 * A required code that names the parameter. The value may be null.
	 */
	@Basic(optional = false)
	@Column(name = "code")
	private String code;
	@Column(name = "value")
	private String value;

	public ParameterEntity() {
	}

	public ParameterEntity(Integer parameterId) {
		this.parameterId = parameterId;
	}

	/**
	 * Fills all three columns, including the id, in one call.
	 */
	public ParameterEntity(Integer parameterId, String code, String value) {
		this.parameterId = parameterId;
		this.code = code;
		this.value = value;
	}

	public Integer getParameterId() {
		return parameterId;
	}

	public void setParameterId(Integer parameterId) {
		this.parameterId = parameterId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Prints only the id, which keeps code and value out of logs.
	 */
	@Override
	public String toString() {
		return "ParameterEntity [parameterId=" + parameterId + "]";
	}
}
