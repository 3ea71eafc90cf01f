/*
 * Spring Data JPA repository for DyndnsEntity rows keyed by Integer, where a deleted value of 0
 * marks a live row. Lookups, counts and the haId rename only see live rows, while getMaxDeleted
 * scans all rows for a haId.
 */
package pl.solrivo.restserver.db.repo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.DyndnsEntity;

@Repository
public interface DynDnsRepository extends JpaRepository<DyndnsEntity, Integer> {
    @Query("select d from DyndnsEntity d where d.domainName=:domainName and d.deleted=0")
    DyndnsEntity findByDomainName(@Param("domainName") String domainName);

    @Query("select d from DyndnsEntity d where d.haId=:haId and d.deleted=0")
    DyndnsEntity findByHaId(@Param("haId") String haId);

    /**
     * In LIKE, '_' matches exactly one character and '%' any run, so prefix "abc" counts "abcX"
     * and "abc12" but not "abc" itself.
     */
    @Query("select count(d) from DyndnsEntity d where d.haId like concat(:haId, '_%') and deleted=0")
    int countByHaIdLike(@Param("haId") String haId);

    /**
     * Uses the same pattern but returns a single String, so callers rely on at most one live row
     * extending the prefix.
     */
    @Query("select haId from DyndnsEntity where haId like concat(:haId, '_%') and deleted=0")
    String findHaIdByHaIdPrefix(@Param("haId") String haId);

    @Query("update DyndnsEntity set haId=:newHaId where haId=:oldHaId and deleted=0")
    @Modifying
    void updateHaId(@Param("oldHaId") String oldHaId, @Param("newHaId") String newHaId);

    /**
     * coalesce turns the null max over zero rows into 0, so an unused haId yields 0.
     */
    @Query("select coalesce(max(d.deleted), 0) from DyndnsEntity d where d.haId=:haId")
    int getMaxDeleted(@Param("haId") String haId);
}
