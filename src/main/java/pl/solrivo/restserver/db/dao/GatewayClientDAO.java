/*
 * Reads and writes gateway client rows through an injected JPA EntityManager. It uses JPQL built
 * from strings, named queries defined on GatewayClientEntity, and native SQL for per-day
 * activation reports. Most lookups skip soft-deleted rows by testing deleted = 0. Failure handling
 * varies by method: many log the exception and return null, false or an empty list, while the
 * blank-mac guards and several named-query methods throw to the caller. Writes run in the caller's
 * transaction, except in the two WithTransaction methods, which get one with PROPAGATION_REQUIRED
 * from the injected transaction manager and delegate to updateGatewayClient or saveGatewayClient.
 */
package pl.solrivo.restserver.db.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.hm.WebViewer.shared.model.GcMacId;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.ExceptionsTrigger;

@Repository
public class GatewayClientDAO {

	/**
	 * When debug logging is enabled, the failure handlers below also print the stack trace to
	 * standard error.
	 */
	private static Logger log = Logger.getLogger(GatewayClientDAO.class);
	
	/**
	 * Every query and write in this class goes through this injected persistence context.
	 */
	@PersistenceContext
	private EntityManager em;
	
	/**
	 * Used only by updateGatewayClientWithTransaction and saveGatewayClientWithTransaction to open
	 * and finish their own transaction.
	 */
	@Autowired
	private PlatformTransactionManager txManager;

	/**
	 * Stores client in DB and returns the object with updated fields
	 *
	 * @param client - entity to store in db
	 * @return Entity with updated auto-generated ID or null on failure
	 */
	public GatewayClientEntity store(GatewayClientEntity client) {

		// A null argument is logged and answered with null without touching the persistence
		// context.
		if (client == null) {
			log.error("Store null entity request");
			return null;
		}

		try {
			// merge returns a managed copy rather than the argument, so callers must keep the
			// returned object; persist makes the argument itself managed.
			if (client.getGatewayClientId() != null) {
				// an entity that already has an id is merged instead of persisted
				return em.merge(client);
			} else {
				// With persist, a generated id is only guaranteed to be set once the persistence
				// context is flushed, which may happen at commit.
				em.persist(client);
				return client;
			}
		} catch (RuntimeException ex) {
			// Any runtime failure of merge or persist ends here and the method falls through to
			// return null.
			log.error(ErrorMessages.STORE_ENTITY_EXCEPTION(client, ex));
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public List<GatewayClientEntity> findGatewayClientsByUserId(final Integer userId) {
		log.debug("start findGatewayClientsByUserId(userId=" + userId + ")");
		// Delegates with fetchLanDevices false, so the devices collection is not joined in.
		return findGatewayClientsByUserId(userId, false);
	}

	/**
	 * Builds JPQL that keeps only the user's non-deleted clients. With fetchLanDevices the devices
	 * are loaded in the same query. Returns null, not an empty list, when the query throws, and an
	 * empty list when the user simply has no clients.
	 */
	public List<GatewayClientEntity> findGatewayClientsByUserId(final Integer userId, boolean fetchLanDevices) {
		log.debug("start findGatewayClientsByUserId(userId=" + userId + ", fetchLanDevices=" + fetchLanDevices + ")");
		List<GatewayClientEntity> gatewayClients = null;

		try {
			StringBuilder inquiry = new StringBuilder();
			// distinct collapses the repeated client rows that the fetch join produces, one per
			// device; without it a client with three devices would appear three times.
			inquiry.append("select distinct gc from GatewayClientEntity gc ");
			if (fetchLanDevices) {
				// A left join keeps clients that have no devices; an inner fetch join would drop
				// them.
				inquiry.append("left join fetch gc.lanDevices ");
			}
			inquiry.append("where gc.user.id = :userId ");
			// Soft-deleted clients carry a nonzero deleted value and are left out.
			inquiry.append("and gc.deleted = 0 ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);

			gatewayClients = (List<GatewayClientEntity>) query.getResultList();
		} catch (RuntimeException re) {
			log.error("Exception occured finding gateway clients for user with id = " + userId + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}

		return gatewayClients;
	}

	/**
	 * Looks up by id regardless of the deleted flag, unlike the other id lookups here. Returns
	 * null when nothing matches or more than one row matches. Of the other failures only
	 * IllegalStateException is caught; any other runtime exception from the query reaches the
	 * caller.
	 */
	public GatewayClientEntity findGatewayClientById(Integer gatewayClientId, boolean fetchLanDevices) {
		log.debug("start findGatewayClientById(gatewayClientId=" + gatewayClientId + ")");
		GatewayClientEntity gatewayClient = null;

		try {
			StringBuilder inquiry = new StringBuilder("select gc from GatewayClientEntity gc ");
			if (fetchLanDevices) {
				inquiry.append("left join fetch gc.lanDevices ");
			}
			inquiry.append("where gc.gatewayClientId = :gatewayClientId");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("gatewayClientId", gatewayClientId);

			gatewayClient = (GatewayClientEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one gateway client for id " + gatewayClientId);
		} catch (NoResultException nre) {
			log.info("No found gateway client for id " + gatewayClientId);
		} catch (IllegalStateException ise) {
			log.error("Exception occured finding gateway client for id " + gatewayClientId);
			if (log.isDebugEnabled()) {
				ise.printStackTrace();
			}
		}

		return gatewayClient;
	}

	/**
	 * Like findGatewayClientById, but the client must also be non-deleted and owned by userId. A
	 * client owned by someone else therefore yields null, the same as a missing one.
	 */
	public GatewayClientEntity findGatewayClientByIdAndUserId(Integer gatewayClientId, Integer userId, boolean fetchLanDevices) {
		log.debug("start findGatewayClientByIdAndUserId(gatewayClientId=" + gatewayClientId + ", userId=" + userId + ")");
		GatewayClientEntity gatewayClient = null;

		try {
			StringBuilder inquiry = new StringBuilder("select gc from GatewayClientEntity gc ");
			if (fetchLanDevices) {
				inquiry.append("left join fetch gc.lanDevices ");
			}
			inquiry.append("where gc.gatewayClientId = :gatewayClientId and gc.deleted = 0 ");
			inquiry.append("and gc.user.id = :userId");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("gatewayClientId", gatewayClientId);
			query.setParameter("userId", userId);

			gatewayClient = (GatewayClientEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one gateway client for id " + gatewayClientId + " and userId " + userId + ".");
		} catch (NoResultException nre) {
			log.info("No found gateway client for id " + gatewayClientId + " and userId " + userId + ".");
		} catch (IllegalStateException ise) {
			log.error("Exception occured finding gateway client for id " + gatewayClientId + " and userId " + userId + ".");
			if (log.isDebugEnabled()) {
				ise.printStackTrace();
			}
		}

		return gatewayClient;
	}

	/**
	 *
	 * select gc from GatewayClientEntity gc, in(gc.lanDevices) lanDevice, in(lanDevice.shares) share where gc.gatewayClientId = ? and gc.deleted = 0 and (share.user.id = ?)
	 */
	public GatewayClientEntity findGatewayClientByIdSharedWithUserId(Integer gatewayClientId, Integer userId) {
		log.debug("start findGatewayClientByIdSharedWithUserId(gatewayClientId=" + gatewayClientId + ", userId=" + userId + ")");
		GatewayClientEntity gatewayClient = null;

		try {
			// The two in() clauses are inner joins through the client's devices and their shares.
			// A client with no shared device never matches, and without distinct the query yields
			// one row for each matching share.
			StringBuilder inquiry = new StringBuilder("select gc from GatewayClientEntity gc, in(gc.lanDevices) lanDevice, in(lanDevice.shares) share ");
			inquiry.append("where gc.gatewayClientId = :gatewayClientId ");
			inquiry.append("and gc.deleted = 0 ");
			inquiry.append("and (share.user.id = :userId)");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("gatewayClientId", gatewayClientId);
			query.setParameter("userId", userId);

			gatewayClient = (GatewayClientEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one gateway client for id " + gatewayClientId + " and userId " + userId + ".");
		} catch (NoResultException nre) {
			log.info("No found gateway client for id " + gatewayClientId + " and userId " + userId + ".");
		} catch (IllegalStateException ise) {
			log.error("Exception occured finding gateway client for id " + gatewayClientId + " and userId " + userId + ".");
			if (log.isDebugEnabled()) {
				ise.printStackTrace();
			}
		}

		return gatewayClient;
	}

	/**
	 * Matches on the id and the deleted flag only; no user id is taken or checked. It returns null
	 * for a missing or soft-deleted client.
	 */
	public GatewayClientEntity findNotDeletedGatewayClientByIdAndUserId(Integer gatewayClientId) {
		log.debug("start findNotDeletedGatewayClientByIdAndUserId(gatewayClientId=" + gatewayClientId + ")");
		GatewayClientEntity gatewayClient = null;

		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gc from GatewayClientEntity gc ");
			inquiry.append("where gc.gatewayClientId = :gatewayClientId ");
			inquiry.append("and gc.deleted = 0 ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("gatewayClientId", gatewayClientId);

			gatewayClient = (GatewayClientEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one gateway client for id " + gatewayClientId + ".");
		} catch (NoResultException nre) {
			log.info("No found gateway client for id " + gatewayClientId + ".");
		} catch (IllegalStateException ise) {
			log.error("Exception occured finding gateway client for id " + gatewayClientId + ": " + ise.getMessage());
			if (log.isDebugEnabled()) {
				ise.printStackTrace();
			}
		}

		return gatewayClient;

	}

	/**
	 * A blank mac throws IllegalArgumentException before any query runs. An empty list is returned
	 * when no active client has this mac. Other query failures are logged and rethrown, not turned
	 * into null.
	 */
	public List<GatewayClientEntity> findGatewayClientsByMacAddress(String mac) {
		ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));
		
		try {
			TypedQuery<GatewayClientEntity> query =
					em.createNamedQuery("GatewayClientEntity.FIND_NOT_DELETED_BY_MAC", GatewayClientEntity.class);
			query.setParameter("mac", mac);
			
			return query.getResultList();
		} catch (NoResultException ex) {
			return new ArrayList<GatewayClientEntity>();
		} catch (RuntimeException ex) {
			log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("GatewayClientEntity.FIND_NOT_DELETED_BY_MAC",
					"select g from GatewayClientEntity g where g.mac = :mac and g.deleted = 0", ex));
			throw ex;
		}
	}
	
	/**
	 * Requires a non-blank mac and a non-null userId. Returns null when no active client of that
	 * user has the mac. Every other failure is logged and rethrown, including
	 * NonUniqueResultException when the same mac is active twice for the user.
	 */
	public GatewayClientEntity findGatewayClientByMacAndUserId(String mac, Integer userId) {
		log.trace("start findGatewayClientByMacAndUserId(mac=" + mac + ", userId=" + userId + ")");
		ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));
		ExceptionsTrigger.throwIfNull(userId, new NullPointerException("null userId"));
		
		try {
			TypedQuery<GatewayClientEntity> query =
					em.createNamedQuery("GatewayClientEntity.FIND_NOT_DELETED_BY_SERIAL_NUMBER_AND_USER_ID", GatewayClientEntity.class);
			query.setParameter("mac", mac);
			query.setParameter("userId", userId);
			
			return query.getSingleResult();
		} catch (NoResultException ex) {
			return null;
		} catch (RuntimeException ex) {
			log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("GatewayClientEntity.FIND_NOT_DELETED_BY_SERIAL_NUMBER_AND_USER_ID",
					"select g from GatewayClientEntity g where g.mac = :mac and g.user.id = :userId and g.deleted = 0", ex));
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			throw ex;
		}
	}
	
	/**
	 * Always persists, even an entity that already has an id, which is where it differs from
	 * store, since store merges such entities. A persist failure yields null, which
	 * saveGatewayClientWithTransaction uses to decide on rollback.
	 */
	public GatewayClientEntity saveGatewayClient(GatewayClientEntity gatewayClient) {
		log.debug("start saveGatewayClient");

		try {
			em.persist(gatewayClient);
		} catch (RuntimeException re) {
			log.error("Exception saveing gateway client: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
			return null;
		}
		return gatewayClient;
	}

	/**
	 * Removes the row itself instead of setting the deleted flag. The result is false both when no
	 * entity has this id and when the removal throws, so callers cannot tell the two apart.
	 */
	public boolean removeGatewayClient(int id) {
		log.debug("start removeGatewayClient(" + id + ")");
		boolean result = true;

		try {
			GatewayClientEntity client = em.find(GatewayClientEntity.class, id);

			if (client == null) {
				result = false;
			} else {
				em.remove(client);
			}
		} catch (RuntimeException re) {
			log.error("Exception removing gateway client for id " + id + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
			result = false;
		}

		return result;

	}

	/**
	 * Merges the given state into the persistence context and returns the managed copy. Returns
	 * null if the merge throws, in which case the argument stays detached.
	 */
	public GatewayClientEntity updateGatewayClient(GatewayClientEntity gatewayClient) {
		log.debug("start updateGatewayClient(gatewayClient=" + gatewayClient + ")");
		GatewayClientEntity mergedLanDevice = null;
		try {
			mergedLanDevice = em.merge(gatewayClient);
		} catch (RuntimeException re) {
			log.error("Error updating gateway client: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return mergedLanDevice;

	}

	/**
	 * Gets a transaction, runs updateGatewayClient and commits. Because updateGatewayClient
	 * reports failure only as a null result, the commit runs whether or not the merge succeeded.
	 * When the caller already has an active transaction, REQUIRED joins it and the real commit is
	 * left to that caller. Exceptions thrown by the commit itself reach the caller.
	 */
	public GatewayClientEntity updateGatewayClientWithTransaction(GatewayClientEntity gatewayClient) {
		log.debug("start updateGatewayClientWithTransaction(gatewayClient=" + gatewayClient + ".");

		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setName("updateGatewayClient transaction");
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		TransactionStatus status = txManager.getTransaction(def);
		GatewayClientEntity result = updateGatewayClient(gatewayClient);
		txManager.commit(status);

		return result;
	}

	/**
	 * Counts the user's non-deleted clients. A query failure returns null rather than 0, so
	 * callers must check for null before unboxing.
	 */
	public Long countGatewayClientsForUserId(Integer userId) {
		log.debug("start countGagewayClientsForUserId(userId=" + userId + ")");
		try {
			String inquiry = "select count(gc) from GatewayClientEntity gc where gc.user.id = :userId and gc.deleted = 0";
			Query query = em.createQuery(inquiry);
			query.setParameter("userId", userId);

			// JPQL count always produces a Long, which makes this cast valid.
			return (Long) query.getSingleResult();
		} catch (RuntimeException re) {
			log.error("Error counting gateway clients for user with id = " + userId);
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Counts non-deleted clients across all users. The result is null only when the query throws.
	 */
	public Long countActivatedGatewayClients() {
		log.debug("start countActivatedGatewayClients()");
		Long result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(gc) from GatewayClientEntity gc ");
			inquiry.append("where gc.deleted = 0 ");

			Query query = em.createQuery(inquiry.toString());
			result = (Long) query.getSingleResult();
		} catch (RuntimeException re) {
			log.error("Error occured counting activated gateway clinets: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit countActivatedGatewayClients(): " + result);

		return result;
	}

	/**
	 * Native SQL over the gatewayclient and reportingdate tables. The right outer join keeps every
	 * date in the range, and count of a column skips the nulls the join leaves, so days without
	 * activations show 0. Example: a range of days 1 to 3 with two activations on day 1 and one on
	 * day 3 gives rows (1, 2), (2, 0), (3, 1). A null dateFrom starts at the day of the earliest
	 * activation, and a null dateTo ends today. Each row is an Object array of date and count
	 * whose Java types come from the JDBC driver.
	 */
	public List<Object[]> getActivatedGatewayClientsPerDay(Date dateFrom, Date dateTo) {
		log.debug("start getActivatedGatewayClientsPerDay(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		List<Object[]> result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select date_date, count(gateway_client_id) from gatewayclient ");
			inquiry.append("right outer join reportingdate on date_date = date(activation_date) ");
			inquiry.append("where ");

			if (dateFrom == null) {
				inquiry.append("date_date >= date((select min(activation_date) from gatewayclient)) ");
			} else {
				inquiry.append("date_date >= :dateFrom ");
			}

			if (dateTo == null) {
				inquiry.append(" and date_date <= date(now()) ");
			} else {
				inquiry.append(" and date_date <= :dateTo ");
			}

			inquiry.append("group by date_date ");

			Query query = em.createNativeQuery(inquiry.toString());

			// Parameters are bound only when their placeholder was appended above. Binding a name
			// the query does not contain makes JPA throw IllegalArgumentException.
			if (dateFrom != null) {
				query.setParameter("dateFrom", dateFrom);
			}
			if (dateTo != null) {
				query.setParameter("dateTo", dateTo);
			}

			result = (List<Object[]>) query.getResultList();

		} catch (RuntimeException re) {
			log.error("Error occured counting activated gateway clients per day: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}

		log.debug("exit getActivatedGatewayClientsPerDay(): " + (result == null ? null : result.size()));
		return result;
	}

	/**
	 * Cross-joins dates with clients, keeping for each date every client activated on or before
	 * it, so count(*) is the running total. Example: activations on day 1 and day 3 give 1, 1, 2
	 * for days 1 to 3. No deleted filter is applied, so soft-deleted clients are counted. Dates
	 * stop at yesterday, and days before the first activation produce no row. The range bounds
	 * apply only when both dates are given; a single non-null bound is ignored.
	 */
	public List<Object[]> getCumulatedActivatedGatewayClientsPerDay(Date dateFrom, Date dateTo) {
		log.debug("start getCumulatedActivatedGatewayClientsPerDay(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		List<Object[]> result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select d.date_date, count(*) from reportingdate d, gatewayclient g ");
			inquiry.append("where d.date_date >= date(g.activation_date) and d.date_date <= date(now() - interval 1 day) ");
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
			log.error("Error occured counting activated gateway clients per day: " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}

		log.debug("exit getActivatedGatewayClientsPerDay(): " + (result == null ? null : result.size()));
		return result;
	}

	/**
	 * Joins each client with its devices and keeps only clients with at least one non-deleted
	 * device whose configurationStatus is 'OK'. distinct removes the extra copies when several
	 * devices qualify. Returns null on failure.
	 */
	public List<GatewayClientEntity> findGatewayClientsWithCorrectDevicesByUserId(Integer userId) {
		log.debug("start findGatewayClientsWithCorrectDevicesByUserId(userId=" + userId + ")");
		List<GatewayClientEntity> result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select distinct gc from GatewayClientEntity gc, in(gc.lanDevices) as ld ");
			inquiry.append("where gc.deleted = 0 ");
			inquiry.append("and gc.user.id = :userId ");
			inquiry.append("and ld.deleted = 0 ");
			inquiry.append("and ld.configurationStatus = 'OK' ");
			log.debug("created query: " + inquiry.toString());

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);

			result = (List<GatewayClientEntity>) query.getResultList();

		} catch (RuntimeException re) {
			log.error("Failed to find gateway clients with correct devices for userId=" + userId + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit findGatewayClientsWithCorrectDevicesByUserId(): " + (result == null ? null : result.size()));
		return result;
	}

	/**
	 * With fetchDeleted true, soft-deleted clients are included. Results are ordered by
	 * activationDate, ascending by default. Returns null on failure and an empty list when the
	 * user has no clients.
	 */
	public List<GatewayClientEntity> findGatewayClients(Integer userId, boolean fetchDeleted) {
		log.debug("start findGatewayClients(userId=" + userId + ", fetchDeleted=" + fetchDeleted + ")");
		List<GatewayClientEntity> clients = null;

		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gc from GatewayClientEntity gc ");
			inquiry.append("where gc.user.id = :userId ");

			if (!fetchDeleted) {
				inquiry.append("and gc.deleted = 0 ");
			}
			inquiry.append("order by gc.activationDate ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			clients = query.getResultList();
		} catch (RuntimeException re) {
			log.warn("Error occured finding gaeway clients for userId=" + userId + ": " + re.getMessage() + ".");
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}

		log.debug("end findGatewayClients(userId=" + userId + ", fetchDeleted=" + fetchDeleted + "). Result size: " + (clients == null ? null : clients.size()) + ".");
		return clients;
	}

	/**
	 * Groups non-deleted clients by version and build number, keyed as version followed by the
	 * build in parentheses. getGatewayClientsForVersion parses that key back. Counts are narrowed
	 * from Long to int. Returns null if the query or a cast fails.
	 */
	public Map<String, Integer> countGatewayClientsForEachVersion() {
		log.debug("start countGatewayClientsForEachVersion()");
		try {
			String inquiry = "select gc.version, gc.buildNo, count(gc) from GatewayClientEntity gc where gc.deleted=0 group by gc.version, gc.buildNo";
			Query query = em.createQuery(inquiry);

			Map<String, Integer> resultMap = new HashMap<String, Integer>();
			List<Object[]> results = query.getResultList();
			for (Object[] res : results) {
				// String concatenation turns a null version or build into the text null. Example:
				// version 1.2 with build 34 gives the key 1.2(34), and clients with neither set
				// give null(null).
				resultMap.put(((String) res[0]) + "(" + ((Integer) res[1]) + ")", new Integer(((Long) res[2]).intValue()));
			}
			return resultMap;
		} catch (RuntimeException re) {
			log.error("Error counting gateway clients for each version");
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Takes a key in the form built by countGatewayClientsForEachVersion. Example: 1.2(34) selects
	 * version 1.2 with build 34. A key without parentheses throws StringIndexOutOfBoundsException
	 * before the try block, and so does a null key throw NullPointerException. A non-numeric build
	 * makes Integer.parseInt throw NumberFormatException inside the try, which the catch turns
	 * into a null result.
	 */
	public List<GcMacId> getGatewayClientsForVersion(String version) {
		log.debug("start getGatewayClientsForVersion(version=" + version + ")");
		// The key is split at its first opening and first closing parenthesis.
		String ver = version.substring(0, version.indexOf("("));
		String buildNo = version.substring(version.indexOf("(") + 1, version.indexOf(")"));
		try {
			String inquiry = "select gc.gatewayClientId, gc.mac from GatewayClientEntity gc where gc.deleted=0 and ";
			// The literal text null stands for a missing value and becomes an is-null test,
			// because binding null to an equality parameter would match no rows.
			if (ver.equals("null")) {
				inquiry += "gc.version is null ";
			} else {
				inquiry += "gc.version=:ver ";
			}
			if (buildNo.equals("null")) {
				inquiry += "and gc.buildNo is null";
			} else {
				inquiry += "and gc.buildNo=:buildNo";
			}

			log.debug(inquiry);
			Query query = em.createQuery(inquiry);

			if (!ver.equals("null")) {
				query.setParameter("ver", ver);
			}
			if (!buildNo.equals("null")) {
				query.setParameter("buildNo", Integer.parseInt(buildNo));
			}

			List<GcMacId> resultList = new ArrayList<GcMacId>();
			List<Object[]> results = query.getResultList();
			// Each row holds the client id and mac, copied into a lightweight GcMacId.
			for (Object[] res : results) {
				GcMacId gc = new GcMacId();
				gc.setId((Integer) res[0]);
				gc.setMac((String) res[1]);
				resultList.add(gc);
			}
			log.debug("end getGatewayClientsForVersion(result = " + resultList.toString() + ")");
			return resultList;
		} catch (RuntimeException re) {
			log.error("Error counting gateway clients for given version");
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * A null version or buildNo selects clients whose column is null, not clients with any value.
	 * Returns null on failure.
	 */
	public List<GatewayClientEntity> getGatewayClients(String version, Integer buildNo, Integer count) {
		log.debug("start getGatewayClientsByVersion(version=" + version + ", buildNo=" + buildNo + ", count=" + count + ")");
		List<GatewayClientEntity> clients = null;

		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select gc from GatewayClientEntity gc ");
			inquiry.append("where gc.deleted = 0 ");

			if (version == null) {
				inquiry.append("and gc.version is null ");
			} else {
				inquiry.append("and gc.version = :version ");
			}

			if (buildNo == null) {
				inquiry.append("and gc.buildNo is null ");
			} else {
				inquiry.append("and gc.buildNo = :buildNo ");
			}

			Query query = em.createQuery(inquiry.toString());
			if (version != null) {
				query.setParameter("version", version);
			}
			if (buildNo != null) {
				query.setParameter("buildNo", buildNo);
			}
			// The limit applies only for a positive count; null or zero returns every match. The
			// query has no order by, so the database decides which clients fall inside the limit.
			if (count != null && count > 0) {
				query.setMaxResults(count);
			}

			clients = query.getResultList();
			log.debug("end getGatewayClientsByVersion(version=" + version + ", buildNo=" + buildNo + ", count=" + count + "): result size: " + (clients == null ? "null" : clients.size()) + ".");
			return clients;
		} catch (RuntimeException re) {
			log.error("Error getting gateway clients for version=" + version + " and buildNo=" + buildNo + ": " + re.getMessage() + ".");
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Unlike the update variant, this rolls back when saveGatewayClient reports failure with null,
	 * so a failed persist is not committed. If a caller's transaction was joined, the rollback
	 * marks that transaction rollback-only.
	 */
	public GatewayClientEntity saveGatewayClientWithTransaction(GatewayClientEntity gatewayClient) {
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setName("saveGatewayClient transaction");
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		TransactionStatus status = txManager.getTransaction(def);
		GatewayClientEntity result = saveGatewayClient(gatewayClient);
		if (result == null) {
			txManager.rollback(status);
		} else {
			txManager.commit(status);
		}

		return result;
	}

	/**
	 * Returns the highest deleted value stored for this mac, counting soft-deleted rows too. A
	 * blank mac throws, while any query failure is logged and answered with 0.
	 */
	public Integer getMaxDeletedByMac(String mac) {
		log.trace("start getMaxDeletedByMac(mac=" + mac + ")");
		ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));
		
		try {
			TypedQuery<Integer> query = em.createNamedQuery("GatewayClientEntity.FIND_MAX_DELETED_BY_MAC", Integer.class);
			query.setParameter("mac", mac);
			
			return query.getSingleResult();
		} catch (RuntimeException ex) {
			log.warn(ErrorMessages.DB_QUERY_EXECUTION_FAIL("GatewayClientEntity.FIND_MAX_DELETED_BY_MAC",
					"select max(g.deleted) from GatewayClientEntity g where g.mac = :mac", ex));
		}
		
		return 0;
	}
	
	/**
	 * A null userId throws NullPointerException up front. A query failure returns an empty list,
	 * the same as finding no clients, so callers cannot tell the two apart.
	 */
	public List<GatewayClientEntity> getNotDeletedByUserId(Integer userId) {
		log.trace("start getNotDeletedByUserId(userId=" + userId + ")");
		ExceptionsTrigger.throwIfNull(userId, new NullPointerException("userId"));
		
		try {
			TypedQuery<GatewayClientEntity> query = em.createNamedQuery("GatewayClientEntity.FIND_NOT_DELETED_BY_USER_ID",
					GatewayClientEntity.class);
			query.setParameter("userId", userId);
			
			return query.getResultList();
		} catch (RuntimeException ex) {
			log.warn(ErrorMessages.DB_QUERY_EXECUTION_FAIL("GatewayClientEntity.FIND_NOT_DELETED_BY_USER_ID",
					"select g from GatewayClientEntity g where g.user.id = :userId and g.deleted = 0", ex));
		}
		
		return new ArrayList<GatewayClientEntity>();
	}
	
	/**
	 * Counts non-deleted clients with this mac; query failures are logged and rethrown.
	 */
	public Long countNotDeletedByMac(String mac) {
		ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));
		
		try {
			TypedQuery<Long> query = em.createNamedQuery("GatewayClientEntity.COUNT_NOT_DELETED_BY_MAC", Long.class);
			query.setParameter("mac", mac);
			
			return query.getSingleResult();
		} catch (RuntimeException ex) {
			log.warn(ErrorMessages.DB_QUERY_EXECUTION_FAIL("GatewayClientEntity.COUNT_NOT_DELETED_BY_MAC",
					"select count(g) from GatewayClientEntity g where g.mac = :mac and g.deleted = 0", ex));
			throw ex;
		}
	}

	/**
	 * Limiting the query to one row keeps getSingleResult from failing when several active clients
	 * share the mac. Which one is returned depends on the ordering of the named query. No match
	 * and any other failure both return null.
	 */
	public GatewayClientEntity getFirstNotDeletedByMac(String mac) {
		ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));
		
		try {
			TypedQuery<GatewayClientEntity> query = em.createNamedQuery("GatewayClientEntity.FIND_NOT_DELETED_BY_MAC", 
					GatewayClientEntity.class);
			query.setParameter("mac", mac);
			query.setFirstResult(0);
			query.setMaxResults(1);
			
			return query.getSingleResult();
		} catch (NoResultException e) {
			log.debug(ErrorMessages.DB_QUERY_EXECUTION_FAIL("GatewayClientEntity.FIND_NOT_DELETED_BY_MAC",
					"select g from GatewayClientEntity g where g.mac = :mac and g.deleted = 0", e));
			return null;
		} catch (RuntimeException ex) {
			log.warn(ErrorMessages.DB_QUERY_EXECUTION_FAIL("GatewayClientEntity.FIND_NOT_DELETED_BY_MAC",
					"select g from GatewayClientEntity g where g.mac = :mac and g.deleted = 0", ex));
			return null;
		}
	}
	
	/**
	 * Bulk update through a named query on non-deleted clients with this mac. It bypasses the
	 * persistence context, so entities already loaded keep their old field values. The count of
	 * changed rows is discarded, and a failure, such as a missing transaction, is only logged.
	 */
	public void updateByMac(String mac, Integer buildNo, String version, Date connectedDate) {
		ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));
		
		try {
			Query query = em.createNamedQuery("GatewayClientEntity.UPDATE_NOT_DELETED_BY_MAC_WITH_BUILDNO_VESTION_CONNECTEDDATE");
			query.setParameter("mac", mac);
			query.setParameter("buildNo", buildNo);
			query.setParameter("connectedDate", connectedDate);
			query.setParameter("version", version);
			
			query.executeUpdate();
		} catch (RuntimeException ex) {
			log.warn("Failed to update gatewayclient " + mac + "with buildNo=" + buildNo + ", version=" + version
					+ ", connectedDate=" + connectedDate + ": " + ex.getMessage());
		}
	}

	/**
	 * Bulk-sets the disconnected date on non-deleted clients with this mac. Failures are only
	 * logged, and already loaded entities are not refreshed.
	 */
	public void updateDisconnectedDateByMac(String mac, Date disconnectedDate) {
		ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));
		
		try {
			Query query = em.createNamedQuery("GatewayClientEntity.UPDATE_NOT_DELETED_BY_MAC_WITH_DISCONNECTEDDATE");
			query.setParameter("disconnectedDate", disconnectedDate);
			query.setParameter("mac", mac);
			
			query.executeUpdate();
		} catch (RuntimeException ex) {
			log.warn("Failed to update gatewayclient " + mac + " with disconnectedDate=" + disconnectedDate + ": " + ex.getMessage());
			
		}
	}

	/**
	 * Bulk-writes the four upnp values on non-deleted clients with this mac. Null arguments are
	 * bound as given and will overwrite stored values; failures are only logged.
	 */
	public void updateUpnpByMac(String mac, String upnpAddress, Integer domainRecordId, Integer upnpPort,
			String upnpReason) {
		ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));
		
		try {
			Query query = em.createNamedQuery("GatewayClientEntity.UPDATE_NOT_DELETED_BY_MAC_WITH_UPNP");
			query.setParameter("address", upnpAddress);
			query.setParameter("recordId", domainRecordId);
			query.setParameter("port", upnpPort);
			query.setParameter("reason", upnpReason);
			query.setParameter("mac", mac);
			
			query.executeUpdate();
		} catch (RuntimeException ex) {
			log.warn("Failed to update gatewayclient " + mac + " with upnpAddress=" + upnpAddress + ", domainRecordId=" + domainRecordId
					+ ", upnpPort=" + upnpPort + ", upnpReason=" + upnpReason + ": " + ex.getMessage());
			
		}
	}

	/**
	 * Bulk-writes the local address and its record id on non-deleted clients with this mac.
	 * Failures are only logged and the caller gets no sign of them.
	 */
	public void updateLocalDomainByMac(String mac, String localAddressDns, Integer localDomainRecordId) {
		ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));
		
		try {
			Query query = em.createNamedQuery("GatewayClientEntity.UPDATE_NOT_DELETED_BY_MAC_WITH_LOCALDOMAIN");
			query.setParameter("address", localAddressDns);
			query.setParameter("recordId", localDomainRecordId);
			query.setParameter("mac", mac);
			
			query.executeUpdate();
		} catch (RuntimeException ex) {
			log.warn("Failed to update gatewayclient " + mac + " with localAddressDns=" + localAddressDns
					+ ", localDomainRecordId=" + localDomainRecordId + ": " + ex.getMessage());
			
		}
	}

	/**
	 * Renames a mac through a bulk update. Unlike the other update methods, a failure here is
	 * logged and rethrown to the caller.
	 */
	public void updateMac(String oldMac, String newMac) {
		ExceptionsTrigger.throwIfBlank(oldMac, new IllegalArgumentException("blank oldMac"));
		ExceptionsTrigger.throwIfBlank(newMac, new IllegalArgumentException("blank newMac"));

		try {
			Query query = em.createNamedQuery("GatewayClientEntity.UPDATE_MAC");
			query.setParameter("oldMac", oldMac);
			query.setParameter("newMac", newMac);
			
			query.executeUpdate();
		} catch (RuntimeException ex) {
			log.warn("Failed to update gatewayclient mac from " + oldMac + " to " + newMac + ": " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Appends _% to the prefix for a LIKE match, and _ itself matches any single character.
	 * Example: prefix abc counts abc_1 and abcd, but not abc alone. Soft-deleted rows are counted
	 * as well, and failures are rethrown.
	 */
	public Long countByMacPrefix(String prefix) {
		ExceptionsTrigger.throwIfBlank(prefix, new IllegalArgumentException("blank ID prefix"));

		try {
			TypedQuery<Long> query = em.createNamedQuery("GatewayClientEntity.COUNT_BY_ID_PREFIX", Long.class);
			query.setParameter("mac", prefix + "_%");
			
			return query.getSingleResult();
		} catch (RuntimeException ex) {
			log.warn(ErrorMessages.DB_QUERY_EXECUTION_FAIL("GatewayClientEntity.COUNT_BY_ID_PREFIX",
					"select count(g) from GatewayClientEntity g where g.mac like :mac", ex));
			throw ex;
		}
	}

	/**
	 * Uses the same _% pattern as countByMacPrefix and returns the single distinct mac that
	 * matches. No match returns null. When more than one distinct mac matches, the resulting
	 * NonUniqueResultException is logged and rethrown.
	 */
	public String getIdByPrefix(String oldDeviceId) {
		ExceptionsTrigger.throwIfBlank(oldDeviceId, new IllegalArgumentException("blank ID prefix"));

		try {
			TypedQuery<String> query = em.createNamedQuery("GatewayClientEntity.FIND_ID_BY_ID_PREFIX", String.class);
			query.setParameter("mac", oldDeviceId + "_%");
			
			return query.getSingleResult();
		} catch (NoResultException ex) {
			return null;
		} catch (RuntimeException ex) {
			log.warn(ErrorMessages.DB_QUERY_EXECUTION_FAIL("GatewayClientEntity.FIND_ID_BY_ID_PREFIX",
					"select distinct g.mac from GatewayClientEntity g where g.mac like :mac", ex));
			throw ex;
		}
	}
}
