/*
 * Maps one row of gatewayclientsession, keyed by the device mac string rather than a generated id.
 * Each row holds the public IP, an optional version and build number, connection and last-alive
 * timestamps, the encryption flag and a server URL. Instances are built either field by field or
 * from a GatewayDevice response plus a server URL. Three named JPQL queries, registered from the
 * nested constant interfaces, look a session up by mac, list all sessions, and rewrite a mac in
 * place. Callers bind parameters through the P_ constants.
 */
package pl.solrivo.restserver.db.main;

import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "gatewayclientsession")
@NamedQueries({
    // Annotation values must be compile-time constants, which the NAME and QUERY fields of the
    // nested interfaces are. Callers reuse the same NAME to create the query and the P_ names to
    // bind its parameters.
    @NamedQuery(name = GatewayClientSessionEntity.FIND_BY_MAC.NAME, query = GatewayClientSessionEntity.FIND_BY_MAC.QUERY),
    @NamedQuery(name = GatewayClientSessionEntity.FIND_ALL.NAME, query = GatewayClientSessionEntity.FIND_ALL.QUERY),
    @NamedQuery(name = GatewayClientSessionEntity.UPDATE_MAC.NAME, query = GatewayClientSessionEntity.UPDATE_MAC.QUERY)
})
public class GatewayClientSessionEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // The mac has no generator, so the caller must set it before persist. Two sessions with the
    // same mac map to the same row.
    @Id
    @Basic(optional = false)
    @Column(name = "mac")
    private String mac;

    @Basic(optional = false)
    @Column(name = "public_ip")
    private String publicIp;

    @Basic(optional = true)
    @Column(name = "version")
    private String version;

    @Basic(optional = true)
    @Column(name = "build_no")
    private Integer buildNo;

    @Basic(optional = false)
    @Column(name = "connected_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date connectedDate;

    @Basic(optional = false)
    @Column(name = "last_alive")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastAlive;

    @Basic(optional = false)
    @Column(name = "encrypted")
    private boolean encrypted;

    // serverUrl, like version and buildNo, may be null.
    @Column(name = "server_url")
    private String serverUrl;

    public GatewayClientSessionEntity() {
    }

    // Assigns all eight columns directly without any checks; the mac comes first among the
    // parameters.
    public GatewayClientSessionEntity(String mac, String publicIp, String version, Integer buildNo, Date connectedDate,
            Date lastAlive, boolean encrypted, String serverUrl) {
        this.publicIp = publicIp;
        this.mac = mac;
        this.version = version;
        this.buildNo = buildNo;
        this.connectedDate = connectedDate;
        this.lastAlive = lastAlive;
        this.encrypted = encrypted;
        this.serverUrl = serverUrl;
    }

    // Copies the GatewayDevice fields across, taking connectedDate as returned while wrapping
    // gd.getLastAlive() in a new Date. A null gd throws NullPointerException before any field is
    // set.
    public GatewayClientSessionEntity(GatewayDevice gd, String serverUrl) {
        this(gd.getMac(), gd.getPublicIpAddress(), gd.getVersion(), gd.getBuildNo(), gd.getConnectedDate(),
                new Date(gd.getLastAlive()), gd.isEncryptedControlConnection(), serverUrl);
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getBuildNo() {
        return buildNo;
    }

    public void setBuildNo(Integer buildNo) {
        this.buildNo = buildNo;
    }

    public Date getConnectedDate() {
        return connectedDate;
    }

    public void setConnectedDate(Date connectedDate) {
        this.connectedDate = connectedDate;
    }

    public Date getLastAlive() {
        return lastAlive;
    }

    public void setLastAlive(Date lastAlive) {
        this.lastAlive = lastAlive;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    // Combines all eight fields, not just the mac key, and uses 1231 or 1237 for the boolean.
    // Updating lastAlive or any other field therefore changes the hash of an existing instance.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((buildNo == null) ? 0 : buildNo.hashCode());
        result = prime * result + ((connectedDate == null) ? 0 : connectedDate.hashCode());
        result = prime * result + (encrypted ? 1231 : 1237);
        result = prime * result + ((lastAlive == null) ? 0 : lastAlive.hashCode());
        result = prime * result + ((mac == null) ? 0 : mac.hashCode());
        result = prime * result + ((publicIp == null) ? 0 : publicIp.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        result = prime * result + ((serverUrl == null) ? 0 : serverUrl.hashCode());
        return result;
    }

    // Two sessions are equal only when they have the exact same class and matching values in all
    // eight fields, with nulls matching nulls. Two sessions for the same mac with different
    // lastAlive values are unequal.
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GatewayClientSessionEntity other = (GatewayClientSessionEntity) obj;
        if (buildNo == null) {
            if (other.buildNo != null)
                return false;
        } else if (!buildNo.equals(other.buildNo))
            return false;
        if (connectedDate == null) {
            if (other.connectedDate != null)
                return false;
        } else if (!connectedDate.equals(other.connectedDate))
            return false;
        if (encrypted != other.encrypted)
            return false;
        if (lastAlive == null) {
            if (other.lastAlive != null)
                return false;
        } else if (!lastAlive.equals(other.lastAlive))
            return false;
        if (mac == null) {
            if (other.mac != null)
                return false;
        } else if (!mac.equals(other.mac))
            return false;
        if (publicIp == null) {
            if (other.publicIp != null)
                return false;
        } else if (!publicIp.equals(other.publicIp))
            return false;
        if (version == null) {
            if (other.version != null)
                return false;
        } else if (!version.equals(other.version))
            return false;
        if (serverUrl == null) {
            if (other.serverUrl != null) {
                return false;
            }
        } else if (!serverUrl.equals(other.serverUrl)) {
            return false;
        }
        return true;
    }

    /**
     * Short form with the mac only; dump() lists all fields.
     */
    @Override
    public String toString() {
        return "GatewayClientSessionEntity [mac=" + mac + "]";
    }

    // Prints every field, whereas toString shows only the mac.
    public String dump() {
        return "GatewayClientSessionEntity [mac=" + mac + ", publicIp=" + publicIp + ", version=" + version + ", buildNo="
                + buildNo + ", connectedDate=" + connectedDate + ", lastAlive=" + lastAlive + ", encrypted=" + encrypted
                + ", serverUrl=" + serverUrl + "]";
    }

    // A JPQL bulk update that changes the primary key of matching rows directly in the database.
    // As with any bulk update, entities already loaded in the persistence context keep the old
    // mac, and it runs through executeUpdate inside a transaction. Interface fields without
    // modifiers are implicitly public static final.
    public interface UPDATE_MAC {
        static final String NAME = "GatewayClientSessionEntity.UPDATE_MAC";
        public static final String P_OLD_MAC = "oldMac";
        public static final String P_NEW_MAC = "newMac";
        public static final String QUERY = "update GatewayClientSessionEntity g set g.mac = :newMac where g.mac = :oldMac";
    }

    // Takes no parameters and returns every session row.
    public interface FIND_ALL {
        static final String NAME = "GatewayClientSessionEntity.FIND_ALL";
        static final String QUERY = "select g from GatewayClientSessionEntity g";
    }

    // Binds P_MAC; since mac is the id, the query yields at most one row.
    public interface FIND_BY_MAC {
        static final String NAME = "GatewayClientSessionEntity.FIND_BY_MAC";
        public static final String P_MAC = "mac";
        static final String QUERY = "select g from GatewayClientSessionEntity g where g.mac = :mac";
    }
}
