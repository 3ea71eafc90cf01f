/*
 * Reads and writes user records through a JPA EntityManager, using named queries, JPQL assembled
 * in StringBuilders, and two native SQL queries that build per-day registration statistics. Most
 * lookups skip rows whose deleted column is nonzero and return null when nothing matches. Failures
 * are logged, and debug logging adds a printed stack trace. Some methods rethrow the exception,
 * while others swallow it and return null, so callers must know which contract they are using.
 * Only createUserWithTransaction drives a transaction itself, through the injected
 * PlatformTransactionManager; the other writes run in whatever transaction the caller has open.
 */
package pl.solrivo.restserver.db.dao;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.Range;

/**
 * Spring registers this as a repository bean, and the class-based scoped proxy means callers hold
 * a generated subclass. Public methods must therefore stay non-final for calls to reach this code.
 */
@Repository
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UserDAO {

    /**
     * One logger is shared by all instances; with debug enabled, every caught exception also has
     * its stack trace printed to standard error.
     */
    private static Logger log = Logger.getLogger(UserDAO.class);

    /**
     * Container-injected EntityManager that every query and write in this class goes through; its
     * persistence context follows the surrounding transaction.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Used only by createUserWithTransaction to open, commit or roll back its own transaction.
     */
    @Autowired
    private PlatformTransactionManager txManager;

    /**
     * Chooses between insert and update by the id: a non-null id goes to merge, which returns a
     * separate managed copy, so callers must use the returned object rather than their argument. A
     * null id is persisted in place, and the same instance is returned. Null input and any runtime
     * failure both give null, so the two cases cannot be told apart. Errors that surface only at
     * flush or commit happen outside this try block.
     */
    public UserEntity store(UserEntity user) {
        log.trace("start store(user=" + user + ")");
        if (user == null) {
            log.error("Store null entity request");
            return null;
        }

        try {
            if (user.getId() != null) {
                return em.merge(user);
            } else {
                em.persist(user);
                return user;
            }
        } catch (RuntimeException ex) {
            log.error(ErrorMessages.STORE_ENTITY_EXCEPTION(user, ex));
            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Persists the given instance unconditionally and returns that same now-managed object; unlike
     * store, failures are logged and rethrown rather than turned into null.
     */
    public UserEntity createUser(UserEntity user) {
        log.debug("start createUser(" + user + ")");
        try {
            em.persist(user);
        } catch (RuntimeException re) {
            log.error("Exception creating user: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
            throw re;
        }
        return user;
    }

    /**
     * PROPAGATION_REQUIRED joins a transaction already open on this thread or starts a new one.
     * When it joins, the commit below leaves the real commit to the outer owner, and a rollback
     * marks the shared transaction rollback-only. Errors raised while committing, such as
     * constraint violations found at flush, propagate to the caller.
     */
    public UserEntity createUserWithTransaction(UserEntity user) {
        log.debug("start createUser(" + user + ")");
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName("createUser transaction");
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        // The transaction must be obtained before createUser runs so that the persist happens
        // inside it.
        TransactionStatus status = txManager.getTransaction(def);
        UserEntity result;
        try {
            result = createUser(user);
        } catch (RuntimeException re) {
            // Rolling back before rethrowing completes the transaction status; without it, the
            // transaction opened above would be left dangling.
            txManager.rollback(status);
            throw re;
        }
        // Commit happens only on the success path, after the try block, so an exception from
        // commit itself is not followed by a rollback call here.
        txManager.commit(status);
        return result;
    }

    /**
     * Rejects null, empty and whitespace-only names up front with IllegalArgumentException. The
     * named query's parameter is called id, but it receives the username. No match gives null; any
     * other failure, including more than one match, is logged and rethrown.
     */
    public UserEntity findUserByUsername(String username) {
        if (StringUtils.isBlank(username)) {
            throw new IllegalArgumentException("username is blank");
        }
        try {
            TypedQuery<UserEntity> query = em.createNamedQuery("UserEntity.FIND_BY_USERNAME", UserEntity.class);
            query.setParameter("id", username);
            return query.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException ex) {
            log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("UserEntity.FIND_BY_USERNAME",
                    "select u from UserEntity u where u.username = :id and u.deleted = 0", ex));
            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }
            throw ex;
        }
    }

    /**
     * Matches the email exactly among non-deleted users. No match gives null, while every other
     * runtime failure, including NonUniqueResultException when two live users share the address,
     * is logged and rethrown.
     */
    public UserEntity findUserByEmailAddress(String emailAddress) throws RuntimeException {
        log.debug("start findUserByEmailAddress(emailAddress=" + emailAddress + ")");
        UserEntity user = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ue from UserEntity ue ");
            inquiry.append("where ue.email = :emailAddress ");
            inquiry.append("and ue.deleted = 0 ");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("emailAddress", emailAddress);
            user = (UserEntity) query.getSingleResult();
        } catch (NoResultException nre) {
            log.debug("Not found user for emailAddress=" + emailAddress);
        } catch (RuntimeException re) {
            log.error("Error finding user by emailAddress=" + emailAddress + ": " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
            throw re;
        }
        return user;
    }

    /**
     * Both username and email must match on the same non-deleted row. Unlike
     * findUserByEmailAddress, every failure here is logged and swallowed, so null can mean no
     * match, several matches or a database error.
     */
    public UserEntity findUserByUsernameAndEmailAddress(String username, String emailAddress) {
        log.debug("start findUserByUsernameAndEmailAddress(username=" + username + ", emailAddress=" + emailAddress + ")");
        UserEntity user = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ue from UserEntity ue ");
            inquiry.append("where ue.username = :username ");
            inquiry.append("and ue.email = :emailAddress ");
            inquiry.append("and ue.deleted = 0 ");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("username", username);
            query.setParameter("emailAddress", emailAddress);
            user = (UserEntity) query.getSingleResult();
        } catch (NoResultException nre) {
            log.debug("Not found user for emailAddress=" + emailAddress);
        } catch (RuntimeException re) {
            log.error("Error finding user by emailAddress=" + emailAddress + ": " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return user;
    }

    /**
     * Looks up a non-deleted user by exact activation code. The log messages leave out the code
     * value, and all failures, including several users holding the same code, return null.
     */
    public UserEntity findUserByActivationCode(String activationCode) {
        log.debug("start findUserByActivationCode()");
        UserEntity user = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ue from UserEntity ue ");
            inquiry.append("where ue.activationCode = :activationCode ");
            inquiry.append("and ue.deleted = 0 ");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("activationCode", activationCode);
            user = (UserEntity) query.getSingleResult();
        } catch (NoResultException nre) {
            log.debug("Not found user for given activationCode");
        } catch (RuntimeException re) {
            log.error("Error finding user by activationCode: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return user;
    }

    /**
     * Same pattern as findUserByActivationCode, keyed on the change-password code; the code value
     * is likewise kept out of the log, and any failure gives null.
     */
    public UserEntity findUserByChangePasswordCode(String changePasswordCode) {
        log.debug("start findUserByChangePasswordCode()");
        UserEntity user = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ue from UserEntity ue ");
            inquiry.append("where ue.changePasswordCode = :changePasswordCode ");
            inquiry.append("and ue.deleted = 0 ");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("changePasswordCode", changePasswordCode);
            user = (UserEntity) query.getSingleResult();
        } catch (NoResultException nre) {
            log.debug("Not found user for given changePasswordCode");
        } catch (RuntimeException re) {
            log.error("Error finding user by changePasswordCode: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return user;
    }

    /**
     * Plain lookup by id with no collections fetch-joined; see the four-argument overload.
     */
    public UserEntity findUserById(Integer id) {
        return findUserById(id, false, false, false);
    }

    /**
     * Keeps the roles collection lazy and delegates to the four-argument overload.
     */
    public UserEntity findUserById(Integer id, boolean fetchLanDevices, boolean fetchGatewayClients) {
        return findUserById(id, fetchLanDevices, fetchGatewayClients, false);
    }

    /**
     * Appends one fetch join per requested collection so they load in the same query. Because
     * collection fetch joins return one row per child, the result is read as a list and only its
     * first element is kept. For example, a user with three LAN devices and fetchLanDevices set
     * yields three references to the same entity, and get(0) returns it. Deleted users are not
     * filtered out, and any failure is logged and gives null.
     */
    @SuppressWarnings("unchecked")
    public UserEntity findUserById(Integer id, boolean fetchLanDevices, boolean fetchGatewayClients, boolean fetchRoles) {
        log.debug("start findUserById(id=" + id + ")");
        try {
            StringBuilder inquiry = new StringBuilder("select ue from UserEntity ue ");
            if (fetchLanDevices) {
                inquiry.append("left outer join fetch ue.lanDevices ");
            }
            if (fetchGatewayClients) {
                inquiry.append("left outer join fetch ue.gatewayClients ");
            }
            if (fetchRoles) {
                inquiry.append("left join fetch ue.roles ");
            }
            inquiry.append("where  ue.id = :id");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("id", id);
            List<UserEntity> users = query.getResultList();
            // An empty list means no user has this id, and it maps to null.
            return (users != null && !users.isEmpty()) ? users.get(0) : null;
        } catch (NoResultException nre) {
            log.debug("Not found user for id " + id);
        } catch (RuntimeException re) {
            log.error("Error finding users by id=" + id + ": " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Merges the given state into the persistence context and returns the managed copy; the
     * argument itself stays detached. A failure is logged and returns null instead of throwing.
     */
    public UserEntity updateUser(UserEntity user) {
        log.debug("start updateUser: " + user);
        UserEntity mergedUser = null;
        try {
            mergedUser = (UserEntity) em.merge(user);
        } catch (RuntimeException re) {
            log.error("Exception updating user: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return mergedUser;
    }

    /**
     * Returns every user, deleted ones included, sorted by username. An empty table gives an empty
     * list, while a query failure gives null.
     */
    public List<UserEntity> findAllUsers() {
        log.debug("start findAllUsers()");
        List<UserEntity> users = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ue from UserEntity ue ");
            inquiry.append("order by ue.username ");
            Query query = em.createQuery(inquiry.toString());
            users = query.getResultList();
        } catch (RuntimeException re) {
            log.error("Exception occured finding users: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        log.debug("findAllUsers result size: " + ((users == null) ? "null" : users.size()));
        return users;
    }

    /**
     * The two flags select rows by their deleted column. Neither flag returns an immutable empty
     * list without touching the database. active alone keeps deleted = 0, deleted alone keeps
     * nonzero values, and both add no where clause, so every user is returned. A query failure
     * gives null.
     */
    public List<UserEntity> findUsers(boolean active, boolean deleted) {
        log.debug("start findUsers(active=" + active + ", deleted=" + deleted + ")");

        if (!active && !deleted) {
            return Collections.emptyList();
        }

        List<UserEntity> users = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ue from UserEntity ue ");
            if (active && !deleted) {
                inquiry.append("where ue.deleted = 0 ");
            } else if (!active && deleted) {
                inquiry.append("where ue.deleted <> 0 ");
            }
            inquiry.append("order by ue.username ");
            Query query = em.createQuery(inquiry.toString());
            users = query.getResultList();
        } catch (RuntimeException re) {
            log.warn("Error occured finding users: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        log.debug("end findUsers(active=" + active + ", deleted=" + deleted + "). Result size: " + ((users == null) ? "null" : users.size()) + ".");
        return users;
    }

    /**
     * Same rows as findUsers(true, false), non-deleted and sorted by username, but a failure is
     * logged at error rather than warn level; it still returns null.
     */
    public List<UserEntity> findUsers() {
        log.debug("start findUsers()");
        List<UserEntity> users = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ue from UserEntity ue ");
            inquiry.append("where ue.deleted = 0 ");
            inquiry.append("order by ue.username ");
            Query query = em.createQuery(inquiry.toString());
            users = query.getResultList();
        } catch (RuntimeException re) {
            log.error("Exception occured finding users: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        log.debug("findUsers result size: " + ((users == null) ? "null" : users.size()));
        return users;
    }

    /**
     * Loads a user together with its LAN devices, its gateway clients and each client's LAN
     * devices in one query, matching the username exactly and without a deleted filter. No match,
     * or any failure including a non-unique result, gives null.
     */
    public UserEntity getUserDetailsByName(String username) {
        log.debug("start getUserDetailsByName(username=" + username + ")");
        UserEntity user = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ue from UserEntity ue ");
            inquiry.append("left join fetch ue.lanDevices as device ");
            inquiry.append("left join fetch ue.gatewayClients as client ");
            inquiry.append("left join fetch client.lanDevices as gcDevice ");
            inquiry.append("where  ue.username = :username ");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("username", username);
            user = (UserEntity) query.getSingleResult();
        } catch (NoResultException nre) {
            log.debug("Not found user for username " + username);
        } catch (RuntimeException re) {
            log.error("Error finding users by username=" + username + ": " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return user;
    }

    /**
     * JPQL count returns a Long; the result counts only users whose deleted value is 0. A failure
     * gives null rather than zero.
     */
    public Long countRegistredUsers() {
        log.debug("start countRegistredUsers()");
        Long result = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select count(ue) from UserEntity ue ");
            inquiry.append("where ue.deleted = 0 ");
            Query query = em.createQuery(inquiry.toString());
            result = (Long) query.getSingleResult();
        } catch (RuntimeException re) {
            log.error("Error occured counting registered users: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        log.debug("exit countRegistredUsers(): " + result);
        return result;

    }

    @SuppressWarnings("unchecked")
    public List<Object[]> getUserRegistrationsPerDay(Date dateFrom, Date dateTo) {
        log.debug("start getUserRegistrationsPerDay(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
        List<Object[]> result = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select date_date, count(id) from user ");
            inquiry.append("right outer join reportingdate on date_date = date(added_date) ");
            inquiry.append("where ");
            if (dateFrom == null) {//registration date of the 1st user
                inquiry.append("date_date >= date((select min(added_date) from user)) ");
            } else {
                inquiry.append("date_date >= :dateFrom ");
            }
            if (dateTo == null) {//today
                inquiry.append(" and date_date <= date(now()) ");
            } else {
                inquiry.append(" and date_date <= :dateTo ");
            }
            // Collapses the joined rows to one row per calendar date.
            inquiry.append("group by date_date ");
            Query query = em.createNativeQuery(inquiry.toString());
            // Parameters are bound only when their placeholder was appended above; setting a name
            // that the query does not contain would fail.
            if (dateFrom != null) {
                query.setParameter("dateFrom", dateFrom);
            }
            if (dateTo != null) {
                query.setParameter("dateTo", dateTo);
            }
            result = (List<Object[]>) query.getResultList();
        } catch (RuntimeException re) {
            log.error("Error occured counting registered users per day: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        log.debug("exit getUserRegistrationsPerDay(): " + ((result == null) ? null : result.size()));
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<Object[]> getCumulatedUserRegistrationsPerDay(Date dateFrom, Date dateTo) {
        log.debug("start getCumulatedUserRegistrationsPerDay(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
        List<Object[]> result = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select d.date_date, count(*) from reportingdate d, user u ");
            inquiry.append("where d.date_date >= date(u.added_date) and d.date_date <= date(now() - interval 1 day) ");
            // The caller's bounds are applied only when both are given; passing just one leaves
            // the query limited by the calendar join and yesterday alone.
            if (dateFrom != null && dateTo != null) {
                inquiry.append("and d.date_date >= date(:dateFrom) and d.date_date <= date(:dateTo) ");
            }
            inquiry.append("group by d.date_date ");

            Query query = em.createNativeQuery(inquiry.toString());
            if (dateFrom != null && dateTo != null) {
                query.setParameter("dateFrom", dateFrom);
                query.setParameter("dateTo", dateTo);
            }

            result = (List<Object[]>) query.getResultList();
        } catch (RuntimeException re) {
            log.error("Error occured counting cumulated registered users per day: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        log.debug("exit getCumulatedUserRegistrationsPerDay(): " + ((result == null) ? null : result.size()));
        return result;
    }

    /**
     * Case-insensitive substring search on username, for example "Jan" becomes the pattern
     * "%jan%". Only the pattern is lowercased, not the column, so matching mixed-case stored names
     * depends on the column collation. Any % or _ typed by the caller also acts as a LIKE
     * wildcard. Failures are logged as warnings and give null.
     */
    public List<UserEntity> findUsersByName(String name, boolean fetchDeleted) {
        log.debug("start findUsersByName(name=" + name + ", fetchDeleted=" + fetchDeleted + ")");
        List<UserEntity> users = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ue from UserEntity ue ");
            inquiry.append("where ue.username like lower(:name) ");
            if (!fetchDeleted) {
                inquiry.append("and ue.deleted = 0 ");
            }
            inquiry.append("order by ue.username ");

            Query query = em.createQuery(inquiry.toString());
            // A null or empty name binds a lone "%", which matches every non-null username.
            if (name != null && !name.isEmpty()) {
                query.setParameter("name", "%" + name.toLowerCase() + "%");
            } else {
                query.setParameter("name", "%");
            }

            users = query.getResultList();
        } catch (RuntimeException re) {
            log.warn("Failed to findUsersByName(name=" + name + ", fetchDeleted=" + fetchDeleted + "): " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        log.debug("end findUsersByName(name=" + name + ", fetchDeleted=" + fetchDeleted + "). Result size: " + ((users == null) ? "null" : users.size()) + ".");
        return users;
    }

    /**
     * With fetchDeleted true, this returns all users; with false, only those whose deleted value
     * is 0. Either way the list is sorted by username, and a failure gives null.
     */
    public List<UserEntity> findUsers(boolean fetchDeleted) {
        log.debug("start findUsers(fetchDeleted=" + fetchDeleted + ")");
        List<UserEntity> users = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ue from UserEntity ue ");
            if (!fetchDeleted) {
                inquiry.append("where ue.deleted = 0 ");
            }
            inquiry.append("order by ue.username ");

            Query query = em.createQuery(inquiry.toString());

            users = query.getResultList();
        } catch (RuntimeException re) {
            log.warn("Failed to findUsers(fetchDeleted=" + fetchDeleted + "): " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        log.debug("end findUsers(fetchDeleted=" + fetchDeleted + "). Result size: " + ((users == null) ? "null" : users.size()) + ".");
        return users;
    }

    /**
     * Takes the largest deleted value among all rows, deleted or not, whose username or email
     * matches either argument; for example, matching rows with values 0 and 2 give 2. An aggregate
     * over no rows yields a single null row, so no match returns null, as does any failure.
     */
    public Integer getMaxDeletedValueByUsernameAndEmail(String username, String email) {
        log.debug("start getMaxDeletedValueByUsernameAndEmail(username=" + username + ",email=" + email + ")");
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select max(ue.deleted) from UserEntity ue ");
            inquiry.append("where ue.username = :username or ue.email = :email ");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("username", username);
            query.setParameter("email", email);
            return (Integer) query.getSingleResult();
        } catch (NoResultException nre) {
            log.debug("Not found max deleted value for username=" + username + " and email=" + email + ": " + nre.getMessage());
        } catch (RuntimeException re) {
            log.error("Error finding max deleted value by username=" + username + " and email=" + email + ": " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Matches only on the external SSO id among non-deleted users. If two live users share that
     * id, for instance under different SSO services, the non-unique result is caught and null is
     * returned.
     */
    public UserEntity findUserBySsoId(String ssoId) {
        log.debug("start findUserBySsoId(ssoId=" + ssoId + ")");
        UserEntity user = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ue from UserEntity ue ");
            inquiry.append("where ue.ssoId = :ssoId ");
            inquiry.append("and ue.deleted = 0");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("ssoId", ssoId);
            user = (UserEntity) query.getSingleResult();
        } catch (NoResultException nre) {
            log.debug("Not found user for ssoId " + ssoId);
        } catch (RuntimeException re) {
            log.error("Error finding users by ssoId=" + ssoId + ": " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return user;
    }

    /**
     * Narrows the SSO lookup by the linked service's name through an implicit path join; no match
     * or any failure gives null, and the outcome is logged at debug level.
     */
    public UserEntity findUserBySsoIdAndSsoServiceName(String ssoId, String ssoName) {
        log.debug("start findUserBySsoIdAndServiceName(ssoId=" + ssoId + ", serviceName=" + ssoName + ")");
        UserEntity user = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ue from UserEntity ue ");
            inquiry.append("where ue.ssoId = :ssoId ");
            inquiry.append("and ue.ssoService.name = :ssoName ");
            inquiry.append("and ue.deleted = 0");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("ssoId", ssoId);
            query.setParameter("ssoName", ssoName);
            user = (UserEntity) query.getSingleResult();
        } catch (NoResultException nre) {
            log.debug("Not found user for ssoId " + ssoId + " and name " + ssoName);
        } catch (RuntimeException re) {
            log.error("Error finding users by ssoId=" + ssoId + " and name=" + ssoName + ": " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        log.debug("finish findUserBySsoIdAndServiceName(ssoId=" + ssoId + ", serviceName=" + ssoName + ") user = " + ((user != null) ? user.toString() : null));
        return user;
    }

    /**
     * Navigates from the LAN device to its owning user, with no deleted filter on the user. No
     * match and every failure alike return null.
     */
    public UserEntity geUserByDeviceId(Integer deviceId) {
        log.trace("start getUserByDeviceId(deviceId=" + deviceId + ")");
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld.user from LanDeviceEntity ld where ld.lanDeviceId = :deviceId");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("deviceId", deviceId);
            return (UserEntity) query.getSingleResult();
        } catch (NoResultException nre) {
            return null;
        } catch (RuntimeException re) {
            log.error("Error finding user for device with lanDeviceId=" + deviceId + ": " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Rejects a null id with NullPointerException before querying. Unlike findUserById, failures
     * other than no match are logged and rethrown rather than turned into null.
     */
    public UserEntity getUserById(Integer id) {

        if (id == null) {
            throw new NullPointerException("id");
        }

        try {
            TypedQuery<UserEntity> query = em.createNamedQuery("UserEntity.FIND_BY_ID", UserEntity.class);
            query.setParameter("id", id);
            return query.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException ex) {
            log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("UserEntity.FIND_BY_ID",
                    "select u from UserEntity u where u.id = :id", ex));
            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }
            throw ex;
        }
    }

    /**
     * Marks the entity for deletion in the caller's transaction; JPA requires it to be managed in
     * the current persistence context, so a detached instance must be merged first.
     */
    public void remove(UserEntity user) {
        em.remove(user);
    }

    @SuppressWarnings({"unchecked"})
    public List<String> getLastnames(String mac, String firstname) {
        try {
            Query query = em.createQuery("select u.lastname from UserEntity u, in(u.lanDevices) l where l.mac = :mac and u.firstname = :firstname");
            query.setParameter("mac", mac);
            query.setParameter("firstname", firstname);
            return query.getResultList();
        } catch (RuntimeException ex) {
            log.error("Failed to get lasntames for mac=" + mac + ", firstname=" + firstname + ": " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Both bounds of the range must be present, or IllegalArgumentException is thrown before any
     * query runs. The named query counts users whose added date falls in the range. Query failures
     * are logged and rethrown.
     */
    public Long countCreatedUsers(Range<Date> range) {
        if (range == null || range.getStartValue() == null || range.getEndValue() == null) {
            throw new IllegalArgumentException("range");
        }
        try {
            TypedQuery<Long> query = em.createNamedQuery("UserEntity.COUNT_CREATED_USERS_IN_RANGE", Long.class);
            query.setParameter("startDate", range.getStartValue());
            query.setParameter("endDate", range.getEndValue());
            return query.getSingleResult();
        } catch (RuntimeException ex) {
            log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("UserEntity.COUNT_CREATED_USERS_IN_RANGE",
                    "select count(u) from UserEntity u where u.addedDate >= :startDate and u.addedDate <= :endDate", ex));
            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }
            throw ex;
        }
    }

    /**
     * Shares countCreatedUsers' argument checks and error handling, but counts through the
     * COUNT_ACTIVE_USERS_IN_RANGE named query, whose definition lives with the entity mapping.
     */
    public Long countActiveUsers(Range<Date> range) {

        if (range == null || range.getStartValue() == null || range.getEndValue() == null) {
            throw new IllegalArgumentException("range");
        }

        try {
            TypedQuery<Long> query = em.createNamedQuery("UserEntity.COUNT_ACTIVE_USERS_IN_RANGE", Long.class);
            query.setParameter("startDate", range.getStartValue());
            query.setParameter("endDate", range.getEndValue());
            return query.getSingleResult();
        } catch (RuntimeException ex) {
            log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("UserEntity.COUNT_ACTIVE_USERS_IN_RANGE",
                    "select count(u) from UserEntity u where u.addedDate >= :startDate and u.addedDate <= :endDate", ex));
            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }
            throw ex;
        }
    }
}
