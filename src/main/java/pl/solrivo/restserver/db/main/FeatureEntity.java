/*
 * Maps a row of feature: a generated id, a required feature code and an optional display name.
 * equals and hashCode cover all three fields, so two instances are equal only when id, code and
 * name all match, with null matching null. The id is part of the hash, so an instance put in a
 * HashSet before the id is assigned sits under a different hash once it is set.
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
@Table(name = "feature")
public class FeatureEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "feature_seq")
	@SequenceGenerator(name = "feature_seq", sequenceName = "feature_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "feature_id")
	private Integer featureId;
	@Basic(optional = false)
	@Column(name = "feature_code")
	private String featureCode;
	@Column(name = "name")
	private String name;

	public FeatureEntity() {
	}

	public FeatureEntity(Integer featureId) {
		this.featureId = featureId;
	}

	/**
	 * Setting all three fields at once gives an instance equal to a loaded row with the same id,
	 * code and name.
	 */
	public FeatureEntity(Integer featureId, String featureCode, String name) {
		this.featureId = featureId;
		this.featureCode = featureCode;
		this.name = name;
	}

	public Integer getFeatureId() {
		return featureId;
	}

	public void setFeatureId(Integer featureId) {
		this.featureId = featureId;
	}

	public String getFeatureCode() {
		return featureCode;
	}

	public void setFeatureCode(String featureCode) {
		this.featureCode = featureCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the 31-based fold, and a null field adds 0 before the next multiply. With all three
		// fields null, 1 becomes 31, then 961, then 29791.
		result = prime * result + ((featureCode == null) ? 0 : featureCode.hashCode());
		result = prime * result + ((featureId == null) ? 0 : featureId.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an instance of any subclass is never equal to a plain
		// FeatureEntity, even with the same fields.
		if (getClass() != obj.getClass())
			return false;
		FeatureEntity other = (FeatureEntity) obj;
		if (featureCode == null) {
			if (other.featureCode != null)
				return false;
		} else if (!featureCode.equals(other.featureCode))
			return false;
		if (featureId == null) {
			if (other.featureId != null)
				return false;
		} else if (!featureId.equals(other.featureId))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}


	@Override
	public String toString() {
		return "FeatureEntity [featureId=" + featureId + "]";
	}
}
