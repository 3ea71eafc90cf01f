package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.RoleEntity;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.ExceptionsTrigger;

@Repository
public class RoleDAO {

	private static final Logger log = Logger.getLogger(RoleDAO.class);

	@PersistenceContext
	private EntityManager em;

	/**
	 * 
	 * @param role the role to search
	 * @return the found role
	 * @throws NullPointerException if the role param is null
	 */
	public RoleEntity getRole(AuthenticationUtils.Role role) {
		ExceptionsTrigger.throwIfNull(role, new NullPointerException("role"));
		return this.getRoleByName(role.getCode());
	}
	/**
	 * Gets bean from DB with given role name
	 * @param name of role
	 * @return bean with given name or null if such bean not exist
	 * @throws NullPointerException if the name is null
	 */
	public RoleEntity getRoleByName(String name) {
		ExceptionsTrigger.throwIfNull(name, new NullPointerException("name"));
		try {
			TypedQuery<RoleEntity> query;
			query = em.createNamedQuery("RoleEntity.FIND_BY_NAME",
					RoleEntity.class);
			query.setParameter("name", name);
			return query.getSingleResult();
		} catch (NoResultException ex) {
			return null;
		} catch (RuntimeException ex) {
			String sql = "select r from RoleEntity r where r.name = :name";
			log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("RoleEntity.FIND_BY_NAME", sql, ex));
			throw ex;
		}
	}
}
