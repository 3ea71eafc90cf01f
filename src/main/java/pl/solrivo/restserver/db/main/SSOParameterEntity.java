/*
 * Maps the ssoparameter table: one code and value setting that belongs to a single
 * SSOServiceEntity. This side owns the sso_service_id foreign key, which the parameters list of
 * SSOServiceEntity mirrors. The id comes from ssoparameter_seq when the row is first persisted.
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
@Table(name = "ssoparameter")
public class SSOParameterEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "ssoparameter_seq")
	@SequenceGenerator(name = "ssoparameter_seq", sequenceName = "ssoparameter_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "sso_parameter_id")
	private Integer ssoParameterId;
	/**
	 * This is the required owning side of the link. Setting ssoService here is what writes
	 * sso_service_id. Changes made only to the service's parameters list are not stored.
	 */
	@JoinColumn(name = "sso_service_id", referencedColumnName = "sso_service_id")
	@ManyToOne(optional = false)
	private SSOServiceEntity ssoService;
	@Basic(optional = false)
	@Column(name = "code")
	private String code;
	/**
	 * May be null; code is the required key.
	 */
	@Column(name = "value")
	private String value;

	public SSOParameterEntity() {
	}

	public SSOParameterEntity(Integer ssoParameterId) {
		this.ssoParameterId = ssoParameterId;
	}

	public Integer getSsoParameterId() {
		return ssoParameterId;
	}

	public void setSsoParameterId(Integer ssoParameterId) {
		this.ssoParameterId = ssoParameterId;
	}

	public SSOServiceEntity getSsoService() {
		return ssoService;
	}

	public void setSsoService(SSOServiceEntity ssoService) {
		this.ssoService = ssoService;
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
	 * Prints only the id, so the service association is not read.
	 */
	@Override
	public String toString() {
		return "SSOParameterEntity [ssoParameterId=" + ssoParameterId + "]";
	}
}
