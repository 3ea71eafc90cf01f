/*
 * Maps a row of firmware, pairing a device model with a firmware version; both are required
 * columns. The only named query loads every row and applies no filter or order.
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
@Table(name = "firmware")
@NamedQueries({
		// Without an ORDER BY, the database decides the order of the returned rows.
		@NamedQuery(name = "FirmwareEntity.FIND_ALL",
				query = "select f from FirmwareEntity f") })
public class FirmwareEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "firmware_seq")
	@SequenceGenerator(name = "firmware_seq", sequenceName = "firmware_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "firmware_id")
	private Integer firmwareId;
	@Basic(optional = false)
	@Column(name = "model")
	private String model;
	// Stored as a plain string, so any ordering of versions by this column is textual, not
	// numeric.
	@Basic(optional = false)
	@Column(name = "version")
	private String version;

	public FirmwareEntity() {
	}

	public FirmwareEntity(Integer firmwareId) {
		this.firmwareId = firmwareId;
	}

	public Integer getFirmwareId() {
		return firmwareId;
	}

	public void setFirmwareId(Integer firmwareId) {
		this.firmwareId = firmwareId;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		// Prints only the id.
		return "FirmwareEntity [firmwareId=" + firmwareId + "]";
	}
}
