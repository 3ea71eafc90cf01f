/*
 * Maps the ssoservice table: a named SSO service with an optional beanclass string and the list of
 * its SSOParameterEntity settings. toDTO exposes only the id and name to the shared SSOService
 * model. The id comes from ssoservice_seq when the row is first persisted.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import pl.solrivo.hm.WebViewer.shared.model.SSOService;

@Entity
@Table(name = "ssoservice")
public class SSOServiceEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "ssoservice_seq")
	@SequenceGenerator(name = "ssoservice_seq", sequenceName = "ssoservice_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "sso_service_id")
	private Integer ssoServiceId;
	@Basic(optional = false)
	@Column(name = "name")
	private String name;
	/**
	 * Stored as a plain string. Nothing in this class loads or checks the class it names.
	 */
	@Column(name = "beanclass")
	private String beanclass;
	/**
	 * The inverse side, mapped by SSOParameterEntity.ssoService. It is filled when the entity is
	 * loaded and stays null on a newly constructed entity until setParameters is called.
	 */
	@OneToMany(mappedBy = "ssoService")
	private List<SSOParameterEntity> parameters;

	public SSOServiceEntity() {
	}

	public SSOServiceEntity(Integer ssoServiceId) {
		this.ssoServiceId = ssoServiceId;
	}

	public SSOServiceEntity(Integer ssoServiceId, String name) {
		this.ssoServiceId = ssoServiceId;
		this.name = name;
	}

	public Integer getSsoServiceId() {
		return ssoServiceId;
	}

	public void setSsoServiceId(Integer ssoServiceId) {
		this.ssoServiceId = ssoServiceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBeanclass() {
		return beanclass;
	}

	public void setBeanclass(String beanclass) {
		this.beanclass = beanclass;
	}

	public List<SSOParameterEntity> getParameters() {
		return parameters;
	}

	public void setParameters(List<SSOParameterEntity> parameters) {
		this.parameters = parameters;
	}

	/**
	 * beanclass and parameters are left out of the DTO.
	 */
	public SSOService toDTO() {
		SSOService dto = new SSOService();
		dto.setSsoServiceId(ssoServiceId);
		dto.setName(name);
		return dto;
	}


	/**
	 * Prints only the id, so the parameters list is not read.
	 */
	@Override
	public String toString() {
		return "SSOServiceEntity [ssoServiceId=" + ssoServiceId + "]";
	}
}
