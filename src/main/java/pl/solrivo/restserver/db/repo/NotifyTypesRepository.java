/*
 * Spring Data repository for notify types keyed by Long, looked up by type and event name together
 * with either an active flag or a platform name.
 */
package pl.solrivo.restserver.db.repo;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.NotifyTypeEntity;

@Repository
public interface NotifyTypesRepository extends CrudRepository<NotifyTypeEntity, Long> {
    /**
     * Spring Data derives this query from the method name.
     */
    List<NotifyTypeEntity> findByTypeAndEventNameAndActive(String type, String eventName, boolean active);

    /**
     * join fetch loads the platform in the same query, so reading it after the session closes
     * needs no further load.
     */
    @Query("select n from NotifyTypeEntity n join fetch n.notifyPlatformEntity p where n.type=:type and n.eventName=:eventName and p.platform=:platform")
    NotifyTypeEntity findByTypeAndEventNameAndPlatform(@Param("type") String type, @Param("eventName") String eventName, @Param("platform") String platform);
}
