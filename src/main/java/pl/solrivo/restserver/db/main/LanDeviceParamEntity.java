/*
 * Maps one row of the landeviceparam table: a named parameter with a local value and an optional
 * remote value. The id comes from the landeviceparam_seq sequence when the row is first persisted.
 * The two- and three-argument constructors leave the id null so the provider can assign it, and
 * the rest is plain field access for the persistence provider.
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
@Table(name = "landeviceparam")
public class LanDeviceParamEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * With allocationSize 1 the provider draws one sequence value for each new row instead of
	 * reserving a block of values in memory.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "landeviceparam_seq")
	@SequenceGenerator(name = "landeviceparam_seq", sequenceName = "landeviceparam_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "landeviceparam_id")
	private Integer landeviceparamId;
	@Basic(optional = false)
	@Column(name = "name")
	private String name;
	@Column(name = "value")
	private String value;
	/**
	 * A nullable column. The two-argument constructor leaves it null, so only the three-argument
	 * form or setRemoteValue fills it.
	 */
	@Column(name = "remote_value")
	private String remoteValue;

	public LanDeviceParamEntity() {
	}

	public LanDeviceParamEntity(Integer landeviceparamId) {
		this.landeviceparamId = landeviceparamId;
	}

	public LanDeviceParamEntity(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public LanDeviceParamEntity(String name, String value, String remoteValue) {
		this.name = name;
		this.value = value;
		this.remoteValue = remoteValue;
	}

	public Integer getLandeviceparamId() {
		return landeviceparamId;
	}

	public void setLandeviceparamId(Integer landeviceparamId) {
		this.landeviceparamId = landeviceparamId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRemoteValue() {
		return remoteValue;
	}

	public void setRemoteValue(String remoteValue) {
		this.remoteValue = remoteValue;
	}

	/**
	 * Prints only the id, so logging never reads name, value or remoteValue.
	 */
	@Override
	public String toString() {
		return "LanDeviceParamEntity [landeviceparamId=" + landeviceparamId + "]";
	}
}
