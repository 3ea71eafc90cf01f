/*
 * JPA entity for table dailyreport, holding one row of Long counters per report date. Two named
 * queries read these rows in ascending date order, either all of them or those between two
 * inclusive dates. Each query's name, JPQL text and parameter names live as constants in a nested
 * interface, so the annotation and the callers that bind parameters share one definition.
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * DailyReport entity.
 */
@Entity
@Table(name = "dailyreport")
@NamedQueries({
        // The annotations take their names and JPQL from the nested interfaces, so changing a
        // constant changes both the registered query and the lookup key callers use.
        @NamedQuery(name = DailyReportEntity.FIND_ALL.NAME, query = DailyReportEntity.FIND_ALL.QUERY),
        @NamedQuery(name = DailyReportEntity.FIND_ALL_IN_RANGE.NAME, query = DailyReportEntity.FIND_ALL_IN_RANGE.QUERY) })
public class DailyReportEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    // Keys come from sequence dailyreport_seq with allocationSize 1, so each insert takes the next
    // sequence value rather than one from a cached block.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "dailyreport_seq")
    @SequenceGenerator(name = "dailyreport_seq", sequenceName = "dailyreport_seq", allocationSize = 1)
    @Basic(optional = true)
    @Column(name = "dailyreport_id")
    private Integer dailyreportId;

    // Mapped as non-null, like every counter column below, so each must be set before the entity
    // is persisted.
    @Column(name = "report_date", nullable = false)
    private Date date;

    @Column(name = "connected_devices", nullable = false)
    private Long connectedDevices;

    @Column(name = "reqeusts", nullable = false)
    private Long reqeusts;

    @Column(name = "created_accounts", nullable = false)
    private Long createdAccounts;

    @Column(name = "active_accounts", nullable = false)
    private Long activeAccounts;

    @Column(name = "unpairings", nullable = false)
    private Long unpairings;

    // JPA instantiates entities through this no-argument constructor before filling fields from a
    // row.
    public DailyReportEntity() {
    }

    public Integer getDailyreportId() {
		return dailyreportId;
	}

	public void setDailyreportId(Integer dailyreportId) {
		this.dailyreportId = dailyreportId;
	}

	public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

	public Long getConnectedDevices() {
		return connectedDevices;
	}

	public void setConnectedDevices(Long connectedDevices) {
		this.connectedDevices = connectedDevices;
	}

	public Long getReqeusts() {
		return reqeusts;
	}

	public void setReqeusts(Long reqeusts) {
		this.reqeusts = reqeusts;
	}

	public Long getCreatedAccounts() {
		return createdAccounts;
	}

	public void setCreatedAccounts(Long createdAccounts) {
		this.createdAccounts = createdAccounts;
	}

	public Long getActiveAccounts() {
		return activeAccounts;
	}

	public void setActiveAccounts(Long activeAccounts) {
		this.activeAccounts = activeAccounts;
	}

	public Long getUnpairings() {
		return unpairings;
	}

	public void setUnpairings(Long unpairings) {
		this.unpairings = unpairings;
	}

	// Both bounds are inclusive: passing the same value as startDate and endDate returns only rows
	// whose date equals it.
	public interface FIND_ALL_IN_RANGE {
        public final static String NAME = "DailyReportEntity.FIND_ALL_IN_RANGE";
        public final static String P_START_DATE = "startDate";
        public final static String P_END_DATE = "endDate";
        public final static String QUERY = "select r from DailyReportEntity r where r.date >= :"
                + P_START_DATE + " and r.date <= :" + P_END_DATE + "  order by r.date asc";
    }

    // Takes no parameters and returns every row, oldest date first.
    public interface FIND_ALL {
        public final static String NAME = "DailyReportEntity.FIND_ALL";
        public final static String P_MAC = "mac";
        public final static String QUERY = "select r from DailyReportEntity r order by r.date asc";
    }

}
