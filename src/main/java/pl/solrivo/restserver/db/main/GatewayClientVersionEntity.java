/*
 * Maps a row of gateway_client_version that pairs a required mac prefix string with a required
 * minimum version string, keyed by an id drawn from gateway_client_version_seq. equals and
 * hashCode cover the id and both strings. toString shows only the id, and dump adds the other two
 * values.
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
@Table(name = "gateway_client_version")
public class GatewayClientVersionEntity implements Serializable {
    private static final long serialVersionUID = -112488231199175790L;
    
    /**
     * allocationSize 1 makes each insert take the next sequence value directly. The three-argument
     * constructor can also preset the id.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.AUTO, generator="gateway_client_version_seq")
    @SequenceGenerator(name ="gateway_client_version_seq", sequenceName="gateway_client_version_seq", allocationSize = 1)
    @Basic(optional = false)
    @Column(name = "gateway_client_version_id")
    private Integer gatewayClientVersionId;
    
    @Basic(optional = false)
    @Column(name = "mac_prefix")
    private String macPrefix;
    
    /**
     * minVersion is kept as a plain string, and this class does no version parsing or comparison.
     */
    @Basic(optional = false)
	@Column(name = "min_version")
	private String minVersion;
    
    public GatewayClientVersionEntity() {
	}

	public GatewayClientVersionEntity(Integer gatewayClientVersionId, String macPrefix, String minVersion) {
		this.gatewayClientVersionId = gatewayClientVersionId;
		this.macPrefix = macPrefix;
		this.minVersion = minVersion;
	}

	public Integer getGatewayClientVersionId() {
		return gatewayClientVersionId;
	}

	public void setGatewayClientVersionId(Integer gatewayClientVersionId) {
		this.gatewayClientVersionId = gatewayClientVersionId;
	}

	public String getMacPrefix() {
		return macPrefix;
	}

	public void setMacPrefix(String macPrefix) {
		this.macPrefix = macPrefix;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}

	/**
	 * Hashes the id together with both strings, so a freshly built instance hashes differently
	 * once persist fills in its id.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((gatewayClientVersionId == null) ? 0 : gatewayClientVersionId.hashCode());
		result = prime * result + ((macPrefix == null) ? 0 : macPrefix.hashCode());
		result = prime * result + ((minVersion == null) ? 0 : minVersion.hashCode());
		return result;
	}

	/**
	 * Two entries are equal only when they have the exact same class and equal id, prefix and
	 * version, with nulls matching nulls. Two unsaved rows with the same prefix and version are
	 * equal while both ids are null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GatewayClientVersionEntity other = (GatewayClientVersionEntity) obj;
		if (gatewayClientVersionId == null) {
			if (other.gatewayClientVersionId != null)
				return false;
		} else if (!gatewayClientVersionId.equals(other.gatewayClientVersionId))
			return false;
		if (macPrefix == null) {
			if (other.macPrefix != null)
				return false;
		} else if (!macPrefix.equals(other.macPrefix))
			return false;
		if (minVersion == null) {
			if (other.minVersion != null)
				return false;
		} else if (!minVersion.equals(other.minVersion))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "GatewayClientVersionEntity [gatewayClientVersionId=" + gatewayClientVersionId + "]";
	}

	public String dump() {
		return "GatewayClientVersionEntity [gatewayClientVersionId=" + gatewayClientVersionId + ", macPrefix=" + macPrefix
				+ ", minVersion=" + minVersion + "]";
	}
	
	
	
}
