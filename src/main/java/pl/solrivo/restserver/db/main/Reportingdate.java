/*
 * Maps a row of the reportingdate table holding a single calendar date under an id drawn from the
 * reportingdate_seq sequence. Hashing and equality rest only on dateId.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "reportingdate")
public class Reportingdate implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "reportingdate_seq")
    @SequenceGenerator(name = "reportingdate_seq", sequenceName = "reportingdate_seq", allocationSize = 1)
    @Basic(optional = false)
	@Column(name = "date_id")
	private Integer dateId;

	/**
	 * TemporalType.DATE keeps only the date part, so any time of day carried by the Date is not
	 * stored.
	 */
	@Basic(optional = false)
	@Column(name = "date_date")
	@Temporal(TemporalType.DATE)
	private Date dateDate;

	public Reportingdate() {
	}

	public Reportingdate(Integer dateId) {
		this.dateId = dateId;
	}

	public Reportingdate(Integer dateId, Date dateDate) {
		this.dateId = dateId;
		this.dateDate = dateDate;
	}

	public Integer getDateId() {
		return dateId;
	}

	public void setDateId(Integer dateId) {
		this.dateId = dateId;
	}

	public Date getDateDate() {
		return dateDate;
	}

	public void setDateDate(Date dateDate) {
		this.dateDate = dateDate;
	}

	@Override
	public int hashCode() {
		// The hash is just the id's hash, or 0 when the id is unset, matching equals, which also
		// looks only at dateId.
		int hash = 0;
		hash += (dateId != null ? dateId.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are
		// not set
		if (!(object instanceof Reportingdate)) {
			return false;
		}
		Reportingdate other = (Reportingdate) object;
		// Fails when exactly one id is null or both are set and differ; dateDate is never
		// compared, so two objects with the same id but different dates are equal.
		if ((this.dateId == null && other.dateId != null)
				|| (this.dateId != null && !this.dateId.equals(other.dateId))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "pl.domain.Reportingdate[dateId=" + dateId + "]";
	}
}
