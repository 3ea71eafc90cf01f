/*
 * Spring Data repository for templates keyed by Long, looked up by path or reading only the path
 * of a given id.
 */
package pl.solrivo.restserver.db.repo;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.TemplateEntity;

@Repository
public interface TemplateRepository extends CrudRepository<TemplateEntity, Long> {
    /**
     * Spring Data derives the lookup from the method name.
     */
    TemplateEntity findByPath(@Param("path") String path);

    /**
     * Selects only the path column and returns null when no row has this id.
     */
    @Query("select t.path from TemplateEntity t where t.id=:id")
    String findPathById(@Param("id") Long id);
}
