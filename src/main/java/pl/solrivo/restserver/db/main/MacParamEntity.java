/*
 * Maps macparam rows, each holding a params string under a composite key of a mac and one
 * MacParamKey value. One mac can therefore carry one params entry per key. Two named JPQL queries
 * fetch the entry for a given mac and key, or move all entries from one mac to another.
 */
package pl.solrivo.restserver.db.main;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@IdClass(MacParamId.class)
@Table(name = "macparam")
@NamedQueries({
    @NamedQuery(name = MacParamEntity.FIND_BY_MAC_AND_KEY.NAME, query = MacParamEntity.FIND_BY_MAC_AND_KEY.QUERY),
    @NamedQuery(name = MacParamEntity.UPDATE_MAC.NAME, query = MacParamEntity.UPDATE_MAC.QUERY)
})
public class MacParamEntity {

	// The two @Id fields together form the key described by MacParamId. JPA matches the id class
	// to these fields by name and type.
	@Id    
    @Column(name = "mac")
    private String mac;

	// EnumType.STRING stores the constant's name in key_. Renaming a MacParamKey constant would
	// leave existing rows holding a name that no longer maps.
	@Id
    @Column(name = "key_", nullable = false)
	@Enumerated(EnumType.STRING)
    private MacParamKey key;
    
    @Column(name = "params")
    private String params;
    
    public enum MacParamKey {
        MYSTROM, HAENGINE
    }

    public interface UPDATE_MAC {
        static final String NAME = "MacParamEntity.UPDATE_MAC";
        public static final String P_OLD_MAC = "oldMac";
        public static final String P_NEW_MAC = "newMac";
        /**
         * Rewrites the mac part of the composite key for every key stored under the old mac in one
         * statement.
         */
        public static final String QUERY = "update MacParamEntity m set m.mac = :newMac where m.mac = :oldMac";
    }

    public interface FIND_BY_MAC_AND_KEY {
        static final String NAME = "MacParamEntity.FIND_BY_MAC_AND_KEY";
        public static final String P_MAC = "mac";
        public static final String P_KEY = "key";
        /**
         * JPQL refers to the field name key, not the column name key_.
         */
        public static final String QUERY = "select d from MacParamEntity d where d.mac = :mac and d.key = :key";
    }

	
	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public MacParamKey getKey() {
		return key;
	}

	public void setKey(MacParamKey key) {
		this.key = key;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}
	
}
