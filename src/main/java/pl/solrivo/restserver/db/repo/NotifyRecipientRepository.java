/*
 * Spring Data repository for notification recipients keyed by Long. Its JPQL queries join each
 * recipient to its notify type and, through that, to the type's platform. Every query except
 * findMaxDeleted keeps only rows with deleted=0, and the queries differ in which of mac,
 * recipient, platform and type they filter on.
 */
package pl.solrivo.restserver.db.repo;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.NotifyRecipientEntity;
import pl.solrivo.restserver.db.main.NotifyTypeEntity;

@Repository
public interface NotifyRecipientRepository extends CrudRepository<NotifyRecipientEntity, Long> {
    /**
     * The type is compared as an entity, by identity, and the platform by its name through the
     * join. The single-entity return type means callers expect at most one live row for this
     * combination.
     */
    @Query("select r from NotifyRecipientEntity r join r.notifyTypeEntity t join t.notifyPlatformEntity p where r.deleted=0 and r.mac=:mac and r.recipient=:recipient and p.platform=:platform and t=:notifyType")
    NotifyRecipientEntity findNotDeletedByMacAndPlatformAndRecipientAndNotifyType(@Param("mac") String mac,
                                                               @Param("platform") String platform,
                                                               @Param("recipient") String recipient,
                                                               @Param("notifyType") NotifyTypeEntity notifyTypeEntity);

    /**
     * Drops the type filter, so one mac, recipient and platform may yield several live rows, one
     * per notify type.
     */
    @Query("select r from NotifyRecipientEntity r join r.notifyTypeEntity t join t.notifyPlatformEntity p where r.deleted=0 and r.mac=:mac and r.recipient=:recipient and p.platform=:platform")
    List<NotifyRecipientEntity> findNotDeletedByMacAndPlatformAndRecipient(
            @Param("mac") String mac, @Param("platform") String platform,
            @Param("recipient") String recipient);

    /**
     * Filters only on mac and type, so recipients on every platform tied to that type are
     * returned.
     */
    @Query("select r from NotifyRecipientEntity r join r.notifyTypeEntity t where r.mac=:mac and r.deleted=0 and t=:notifyTypeEntity")
    List<NotifyRecipientEntity> findNotDeletedWithMacAndNotificationType(@Param("mac") String mac,
                                                                         @Param("notifyTypeEntity") NotifyTypeEntity notifyTypeEntity);

    /**
     * Has no deleted=0 filter, so soft-deleted rows count too. JPQL max over no rows gives null,
     * hence the Integer return; there is no coalesce here, unlike getMaxDeleted in the dyndns
     * repository.
     */
    @Query("select max(r.deleted) from NotifyRecipientEntity r join r.notifyTypeEntity t join t.notifyPlatformEntity p where r.mac=:mac and p.platform=:platform and r.recipient=:recipient and t=:notifyTypeEntity")
    Integer findMaxDeleted(@Param("mac") String mac, @Param("platform") String platform,
                           @Param("recipient") String recipient, @Param("notifyTypeEntity") NotifyTypeEntity notifyTypeEntity);

    /**
     * Matches the type by its type string instead of by entity and skips the platform join, so
     * types sharing that string on different platforms are all counted.
     */
    @Query("select count(r) from NotifyRecipientEntity r join r.notifyTypeEntity t where r.deleted=0 and r.mac=:mac and r.recipient=:recipient and t.type=:notifyType")
    Long countNotDeletedByMacAndRecipientAndNotifyType(@Param("mac") String mac,
                                                       @Param("recipient") String recipient,
                                                       @Param("notifyType") String notifyType);
}
