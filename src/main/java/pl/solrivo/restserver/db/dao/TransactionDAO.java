/*
 * Reads and writes transaction entities through a container-injected JPA EntityManager. New
 * entities are stored with persist and changed ones with merge. Single lookups run JPQL queries by
 * id, or by id plus timestamp, and expect exactly one row. Two list queries build their where
 * clause only from the criteria that are non-null, then bind the same parameters in a matching
 * second pass. Failures are logged and turned into a null return instead of reaching the caller,
 * so every result must be null-checked.
 */
package pl.solrivo.restserver.db.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.TransactionEntity;
import pl.solrivo.restserver.util.Utils;

@Repository
public class TransactionDAO {
    /**
     * One logger is shared by all instances; debug level also decides whether stack traces are
     * printed.
     */
    private static Logger log = Logger.getLogger(TransactionDAO.class);

    /**
     * Injected by the container; every query and write in this class goes through this one
     * persistence context.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Creates persistent transaction object in the database.
     * 
     * @param transaction
     *            {@link TransactionEntity} object that is to be persisted
     * @return persisted {@link TransactionEntity} object
     */
    public TransactionEntity createTransaction(TransactionEntity transaction) {
        // On success the same instance is returned, now managed by the context; on any
        // RuntimeException the caller gets null.
        log.debug("start createTransaction(transaction=" + transaction + ")");
        try {
            em.persist(transaction);
        } catch (RuntimeException re) {
            log.error("Exception creating transaction: " + re.getMessage());
            if (log.isDebugEnabled()) {
                // printStackTrace writes to standard error, not to the log4j appenders, and only
                // runs when debug logging is on.
                re.printStackTrace();
            }
            return null;
        }
        return transaction;
    }

    /**
     * Updates transaction in the database.
     * 
     * @param transaction
     *            {@link TransactionEntity} object that is to be updated
     * @return merged {@link TransactionEntity} object
     */
    public TransactionEntity updateTransaction(TransactionEntity transaction) {
        log.debug("start updateTransaction(transaction=" + transaction + ")");
        try {
            // merge copies the state onto a managed instance and returns that instance; the
            // argument itself is not made managed, so callers must keep using the returned object.
            return em.merge(transaction);
        } catch (RuntimeException re) {
            log.error("Exception updating transaction: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Finds transaction for transactionId.
     * 
     * @param transactionId
     *            {@link Integer<code>transactionId</code>}
     * @return {@link TransactionEntity} object found
     */
    public TransactionEntity findTransactionById(Integer transactionId) {
        log.debug("start findTransactionById(findTransactionById=" + transactionId + ")");
        // Stays null when no row or several rows match, or when the EntityManager throws
        // IllegalStateException.
        TransactionEntity transaction = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select t from TransactionEntity t ");
            inquiry.append("where t.transactionId = :transactionId ");

            // create query
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("transactionId", transactionId);
            // getSingleResult throws NoResultException for zero rows and NonUniqueResultException
            // for more than one; both are caught below. Other runtime exceptions, such as
            // IllegalArgumentException, are not caught and reach the caller.
            transaction = (TransactionEntity) query.getSingleResult();
        } catch (NonUniqueResultException nure) {
            log.error("Found more than one transaction for transactionId=" + transactionId);
        } catch (NoResultException nre) {
            log.info("No transaction found for transactionId=" + transactionId);
        } catch (IllegalStateException ise) {
            log.error("Exception occured finding transaction for transactionId=" + transactionId);
            if (log.isDebugEnabled()) {
                ise.printStackTrace();
            }
        }
        log.debug("exit findTransactionById(findTransactionById=" + transactionId + "): " + transaction + ".");
        return transaction;
    }

    /**
     * Finds transaction for transactionId and timestamp.
     * 
     * @param transactionId
     *            {@link Integer<code>transactionId</code>}
     * @param timestamp
     *            {@link Date} timestamp of the transaction
     * @return {@link TransactionEntity} object found
     */
    public TransactionEntity findTransactionByIdAndTimestamp(Integer transactionId, Date timestamp) {
        log.debug("start findTransactionByIdAndTimestamp(transactionId=" + transactionId + ", timestamp=" + timestamp + ")");
        TransactionEntity transaction = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select t from TransactionEntity t ");
            inquiry.append("where t.transactionId = :transactionId ");
            // The timestamp must match exactly, including the time part, so a date that differs
            // only in its time of day finds nothing.
            inquiry.append("and t.timestamp = :timestamp ");

            // create query
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("transactionId", transactionId);
            query.setParameter("timestamp", timestamp);
            transaction = (TransactionEntity) query.getSingleResult();
        } catch (NonUniqueResultException nure) {
            log.error("Found more than one transaction for transactionId=" + transactionId + " and timestamp=" + timestamp + ".");
        } catch (NoResultException nre) {
            log.info("No transaction found for transactionId=" + transactionId + " and timestamp=" + timestamp + ".");
        } catch (IllegalStateException ise) {
            log.error("Exception occured finding transaction for transactionId=" + transactionId + " and timestamp=" + timestamp + ".");
            if (log.isDebugEnabled()) {
                ise.printStackTrace();
            }
        }
        log.debug("exit findTransactionByIdAndTimestamp(transactionId=" + transactionId + ", timestamp=" + timestamp + "): " + transaction + ".");
        return transaction;
    }

    /**
     * Returns list of transactions specified by parameters.
     * 
     * @param userId
     *            Integer primary key of the {@link UserEntity} object
     * @param dateFrom
     *            starting {@link Date} in the time period
     * @param dateTo
     *            ending {@link Date} in the time period
     * @param status
     *            string representing status
     * @return {@link List<TransactionEntity>} transactions that match criteria
     */
    public List<TransactionEntity> findTransactions(Integer userId, Date dateFrom, Date dateTo, String status) {
        log.debug("start findTransactions(userId=" + userId + ", dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", status=" + status + ")");
        // Null here means the query failed; a query that matches nothing returns an empty list
        // instead.
        List<TransactionEntity> transactions = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select t from TransactionEntity t ");
            // Each active criterion adds one fragment, so the joining loop below needs no special
            // cases for missing ones.
            List<String> whereElements = new ArrayList<String>();
            if (userId != null) {
                whereElements.add("t.user.id = :userId ");
            }
            if (dateFrom != null) {
                whereElements.add("t.timestamp >= :dateFrom ");
            }
            if (dateTo != null) {
                whereElements.add("t.timestamp <= :dateTo ");
            }
            if (status != null) {
                // lower() applies only to the bound pattern, not to the stored column. For status
                // "Done" the bound "%Done%" becomes "%done%" inside the query.
                whereElements.add("t.status like lower(:status) ");
            }
            // With no criteria at all, the where keyword is skipped and every transaction is
            // returned. Example: userId and status set gives "where t.user.id = :userId and
            // t.status like lower(:status) ".
            if (!whereElements.isEmpty()) {
                inquiry.append("where ");
                boolean firstWhere = true;
                for (String whereElement : whereElements) {
                    if (firstWhere) {
                        inquiry.append(whereElement);
                        firstWhere = false;
                    } else {
                        inquiry.append("and ").append(whereElement);
                    }
                }
            }
            // Newest transactions come first.
            inquiry.append("order by t.timestamp desc ");

            // create query
            Query query = em.createQuery(inquiry.toString());
            // The binding conditions must mirror the fragment conditions exactly. Binding a name
            // that is absent from the query makes JPA throw IllegalArgumentException, and leaving
            // one unbound fails at execution.
            if (userId != null) {
                query.setParameter("userId", userId);
            }
            if (dateFrom != null) {
                // Both bounds go through Utils.adjustTime, with 0,0,0,0 for the start and
                // 23,59,59,999 for the end. They are bound as TIMESTAMP so the time part takes
                // part in the inclusive >= and <= comparisons.
                query.setParameter("dateFrom", Utils.adjustTime(dateFrom, 0, 0, 0, 0), TemporalType.TIMESTAMP);
            }
            if (dateTo != null) {
                query.setParameter("dateTo", Utils.adjustTime(dateTo, 23, 59, 59, 999), TemporalType.TIMESTAMP);
            }
            if (status != null) {
                // The % wildcards on both sides turn the value into a substring match.
                query.setParameter("status", "%" + status + "%");
            }
            // getResultList returns a raw List, so the assignment relies on the query selecting
            // only TransactionEntity.
            transactions = query.getResultList();
        } catch (RuntimeException re) {
            log.error("Error getting transaction for userId=" + userId + ", dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", status=" + status + ": " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        // Logging "null" separately from a size of zero tells a failure apart from an empty match.
        log.debug("end findTransactions(userId=" + userId + ", dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", status=" + status + "): result size: "
                + (transactions == null ? "null" : transactions.size()));
        return transactions;
    }

    /**
     * Returns list of transactions specified by parameters.
     * 
     * @param dateFrom
     *            starting {@link Date} in the time period
     * @param dateTo
     *            ending {@link Date} in the time period
     * @param username
     *            part of the username of the transaction's user
     * @param status
     *            string representing status
     * @return {@link List<TransactionEntity>} transactions that match criteria
     */
    public List<TransactionEntity> findTransactions(Date dateFrom, Date dateTo, String username, String status) {
        // Works like the userId overload but matches a substring of the related user's username,
        // reached through the t.user path instead of the user id.
        log.debug("start findTransactions(, dateFrom=" + dateFrom + ", dateTo=" + dateTo + "username=" + username + ", status=" + status + ")");
        List<TransactionEntity> transactions = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select t from TransactionEntity t ");
            List<String> whereElements = new ArrayList<String>();
            if (dateFrom != null) {
                whereElements.add("t.timestamp >= :dateFrom ");
            }
            if (dateTo != null) {
                whereElements.add("t.timestamp <= :dateTo ");
            }
            if (username != null) {
                // As with status, only the bound username pattern is lowercased before it is
                // compared with the stored username.
                whereElements.add("t.user.username like lower(:username) ");
            }
            if (status != null) {
                whereElements.add("t.status like lower(:status) ");
            }
            if (!whereElements.isEmpty()) {
                inquiry.append("where ");
                boolean firstWhere = true;
                for (String whereElement : whereElements) {
                    if (firstWhere) {
                        inquiry.append(whereElement);
                        firstWhere = false;
                    } else {
                        inquiry.append("and ").append(whereElement);
                    }
                }
            }
            inquiry.append("order by t.timestamp desc ");

            // create query
            Query query = em.createQuery(inquiry.toString());
            if (dateFrom != null) {
                query.setParameter("dateFrom", Utils.adjustTime(dateFrom, 0, 0, 0, 0), TemporalType.TIMESTAMP);
            }
            if (dateTo != null) {
                query.setParameter("dateTo", Utils.adjustTime(dateTo, 23, 59, 59, 999), TemporalType.TIMESTAMP);
            }
            if (username != null) {
                // Username "ann" is bound as "%ann%", so any username containing that text
                // matches.
                query.setParameter("username", "%" + username + "%");
            }
            if (status != null) {
                query.setParameter("status", "%" + status + "%");
            }
            // The result order and the null-on-failure contract are the same as in the userId
            // overload.
            transactions = query.getResultList();
        } catch (RuntimeException re) {
            log.error("Error getting transaction for username=" + username + ", dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", status=" + status + ": " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        log.debug("end findTransactions(username=" + username + ", dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", status=" + status + "): result size: "
                + (transactions == null ? "null" : transactions.size()));
        return transactions;
    }

}
