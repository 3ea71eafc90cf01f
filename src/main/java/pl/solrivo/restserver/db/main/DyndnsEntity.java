/*
 * JPA entity for table dyndns, tying a domain name and an IP to a ha_id together with an enabled
 * switch, creation time and a deleted flag with its date. Lombok generates the no-argument
 * constructor, accessors, equals, hashCode and toString; the hand-written getDomainName takes the
 * place of the generated getter so that readers get an empty string instead of null.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * DynDns entity
 */
@lombok.Data
@lombok.NoArgsConstructor
@Entity
@Table(name = "dyndns")
public class DyndnsEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys come from sequence dyndns_seq, fetched one value per insert because allocationSize is
     * 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "dyndns_seq")
    @SequenceGenerator(name = "dyndns_seq", sequenceName = "dyndns_seq", allocationSize = 1)
    @Column(name = "dyndns_id")
    private Integer dyndnsId;

    @Column(name = "domain_name")
    private String domainName;

    @Column(name = "enabled")
    private boolean enabled;

    @Column(name = "ha_id")
    private String haId;

    @Column(name = "ip")
    private String ip;

    @Column(name = "created_date")
    private Timestamp createdDate;

    /**
     * The five-argument constructor sets this to 0, while the no-argument constructor leaves it
     * null.
     */
    @Column(name = "deleted")
    private Integer deleted;

    @Column(name = "deleted_date")
    private Timestamp deletedDate;

    /**
     * Creates an entity with the {@link #deleted} flag cleared.
     */
    public DyndnsEntity(String domainName, String haId, boolean enabled, String ip,
            Timestamp createdDate) {
        this.domainName = domainName;
        this.haId = haId;
        this.enabled = enabled;
        this.ip = ip;
        this.createdDate = createdDate;
        this.deleted = 0;
    }

    public String getDomainName() {
        // The field itself can still hold null; only reads through this getter see the empty
        // string.
        if (domainName == null) {
            return "";
        }
        return domainName;
    }

}
