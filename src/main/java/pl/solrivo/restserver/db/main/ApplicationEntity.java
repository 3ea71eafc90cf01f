/*
 * JPA mapping for the application table: a generated id, a code, a name and a device type. The
 * named query FIND_BY_DEVICE_TYPE selects applications by deviceType, so its parameter must be a
 * DeviceType value.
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import pl.solrivo.restserver.service.DeviceType;

@Entity
@Table(name = "application")
@NamedQueries({
		// Bound as :deviceType; several applications may share a type.
		@NamedQuery(name = "ApplicationEntity.FIND_BY_DEVICE_TYPE",
				query = "select a from ApplicationEntity a where a.deviceType =:deviceType") })
public class ApplicationEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	// allocationSize 1 makes each insert draw exactly one value from application_seq, with no
	// block reserved in memory.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "application_seq")
	@SequenceGenerator(name = "application_seq", sequenceName = "application_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "application_id")
	private Integer applicationId;
	@Column(name = "code")
	private String code;
	@Column(name = "name")
	private String name;
	// Stored as the constant's name, so reordering DeviceType constants is harmless but renaming
	// one leaves existing rows unreadable.
	@Column(name = "device_type")
	@Enumerated(EnumType.STRING)
	private DeviceType deviceType;

	// No-argument constructor needed by JPA to build instances from rows.
	public ApplicationEntity() {
	}

	public ApplicationEntity(Integer applicationId) {
		this.applicationId = applicationId;
	}

	public Integer getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(Integer applicationId) {
		this.applicationId = applicationId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	@Override
	public String toString() {
		// Prints only the id and leaves the other columns out.
		return "ApplicationEntity [applicationId=" + applicationId + "]";
	}
}
