/*
 * Spring repository that reads, counts, stores and edits LanDeviceEntity rows through a JPA
 * EntityManager, mostly with JPQL assembled at call time, plus some native SQL and named queries.
 * Nearly every query tests the deleted column, where 0 marks a live row and a value above 0 a
 * deleted one. Each returned entity passes through materialize(), and save and update pass the
 * entity through dematerialize() before persist or merge. Spring must call setConnectionProperties
 * before initDatabaseType, because the MySQL or Oracle type read from the JDBC URL picks the SQL
 * written by findMaxCameraIndex. Writes join the caller's transaction except in the two
 * *WithTransaction methods, which drive txManager themselves.
 */
package pl.solrivo.restserver.db.dao;

import com.amazonaws.services.cloudfront.model.InvalidArgumentException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.config.AppConfig;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.ExceptionsTrigger;
import pl.solrivo.restserver.util.Range;
import pl.solrivo.restserver.util.Utils;

/**
 * Spring repository bean holding one shared EntityManager and a transaction manager. Its list and
 * count methods mostly log failures and return null. Its single-row lookups return null when
 * nothing matches and rethrow any other failure, so callers must handle both a null result and an
 * exception.
 */
@Repository
public class LanDeviceDAO {

    /**
     * Besides logging, the debug level also switches on printStackTrace in most catch blocks, so
     * stack traces reach standard error only while debug is enabled.
     */
    private static Logger log = Logger.getLogger(LanDeviceDAO.class);

    /**
     * Container-managed EntityManager. persist, merge, remove, lock modes and executeUpdate
     * through it need an active transaction, which comes from the caller or from the
     * *WithTransaction methods.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Read only by saveLanDeviceWithTransaction and updateLanDeviceWithTransaction, which begin,
     * commit or roll back programmatic transactions with it.
     */
    @Autowired
    private PlatformTransactionManager txManager;

    /**
     * Kept as injected; the only thing this class reads from it is the database URL.
     */
    private AppConfig.ConnectionProperties connectionProperties;

    /**
     * JDBC URL copied from connectionProperties at injection time; initDatabaseType derives
     * databaseType from it and does nothing else with it.
     */
    private String databaseUrl;

    /**
     * The two SQL dialects this class can write. A URL naming any other database stops
     * initDatabaseType with an exception.
     */
    private enum DatabaseType {
        MYSQL, ORACLE
    }

    /**
     * Set once at startup. findMaxCameraIndex and getFindMaxDeviceIndexInquiry test only for
     * MYSQL, so every other value takes the Oracle branch.
     */
    private DatabaseType databaseType;

    @Autowired
    public void setConnectionProperties(AppConfig.ConnectionProperties connectionProperties) {
        this.connectionProperties = connectionProperties;
        this.databaseUrl = connectionProperties.getDatabaseUrl();
    }

    /**
     * Runs once after injection. A blank URL or an unknown database throws
     * IllegalArgumentException, which makes bean creation fail instead of leaving databaseType
     * null.
     */
    @PostConstruct
    public void initDatabaseType() {
        if (Utils.isBlank(this.databaseUrl))
            throw new IllegalArgumentException("databaseUrl is blank");

        // The URL is lowercased first, so "JDBC:MySQL:..." still matches. The pattern needs
        // "jdbc:", then anything, then "mysql:". For example "jdbc:oracle:thin:@db" fails the
        // MySQL test and passes the Oracle one, giving ORACLE.
        if (this.databaseUrl.toLowerCase().matches("jdbc:.*mysql:.*"))
            this.databaseType = DatabaseType.MYSQL;
        else if (this.databaseUrl.toLowerCase().matches("jdbc:.*oracle:.*"))
            this.databaseType = DatabaseType.ORACLE;
        else
            throw new IllegalArgumentException("unsupported database type");
    }

    /**
     * Detaches the entity from the persistence context, so later changes to it are not written at
     * flush. updateLanDevice can merge it back later.
     */
    public void detach(LanDeviceEntity lanDevice) {
        em.detach(lanDevice);
    }

    /**
     * Get all active LanDeviceEntity objects for a user specified by id.
     *
     * @param userId       the user id to find LanDeviceEntity for
     * @param fetchEvents  should dependent events be fetched as well
     * @return             the list of found associated LanDeviceEntities
     */
    public List<LanDeviceEntity> findLanDevicesByUserId(Integer userId, boolean fetchEvents) {
        // Delegates with deviceClass null, which leaves the device-class condition out of the
        // query.
        return findLanDevicesByUserId(userId, fetchEvents, null);
    }

    /**
     * Builds the JPQL step by step. "distinct" keeps a device with several fetched events to one
     * entry instead of one entry per event row. Results are ordered by name. For example,
     * fetchEvents true and deviceClass "camera" add both the join fetch and the classDevice clause
     * and bind both parameters. A query failure is logged and leaves the result null, so callers
     * must handle null as well as an empty list.
     */
    public List<LanDeviceEntity> findLanDevicesByUserId(Integer userId, boolean fetchEvents, String deviceClass) {
        log.debug("start findLanDevicesByUserId(userId=" + userId + ", fetchEvents=" + fetchEvents + ", deviceClass=" + deviceClass + ")");
        List<LanDeviceEntity> lanDevices = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select distinct ld from LanDeviceEntity ld ");
            // A left join keeps devices that have no events. An inner join would drop them from
            // the list.
            if (fetchEvents) {
                inquiry.append("left join fetch ld.events ");
            }
            inquiry.append("where ld.user.id = :userId ");
            inquiry.append("and ld.deleted = 0 ");
            // This clause and the matching setParameter below must stay paired. Setting a
            // parameter the query does not declare, or leaving a declared one unbound, makes the
            // query fail.
            if (deviceClass != null)
                inquiry.append("and ld.deviceDesc.classDevice = :deviceClass ");
            inquiry.append("order by ld.name ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("userId", userId);
            if (deviceClass != null)
                query.setParameter("deviceClass", deviceClass);

            // getResultList gives an empty list when nothing matches. Each entity is materialized
            // before the list is returned.
            lanDevices = query.getResultList();
            for (LanDeviceEntity device : lanDevices)
                device.materialize();

            log.debug("exit findLanDevicesByUserId(userId=" + userId + ", fetchEvents=" + fetchEvents + ", deviceClass=" + deviceClass + "): " + lanDevices.size());
        } catch (NoResultException nre) {
            return new ArrayList<>();
        } catch (RuntimeException re) {
            log.error("Exception occured finding lan devices: " + re.getMessage() + ".");
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        return lanDevices;
    }

    /**
     * Get all active LanDeviceEntity objects of other users shared with the user specified by id.
     *
     * @param userId       the user id to find LanDeviceEntity for
     * @return             the list of found associated LanDeviceEntities
     */
    public List<LanDeviceEntity> findLanDevicesSharedWithUser(Integer userId, String deviceClass) {
        log.debug("start findLanDevicesSharedWithUser(userId=" + userId + ", deviceClass=" + deviceClass + ")");
        List<LanDeviceEntity> lanDevices = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld, in(ld.shares) share ");
            inquiry.append("where ld.user.id <> :userId ");
            inquiry.append("and share.user.id = :userId ");
            inquiry.append("and ld.deleted = 0 ");
            if (deviceClass != null)
                inquiry.append("and ld.deviceDesc.classDevice = :deviceClass ");
            inquiry.append("order by ld.name ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("userId", userId);
            if (deviceClass != null)
                query.setParameter("deviceClass", deviceClass);

            lanDevices = query.getResultList();
            for (LanDeviceEntity device : lanDevices)
                device.materialize();

            log.debug("exit findLanDevicesByUserId(userId=" + userId + "): " + lanDevices.size());
        } catch (NoResultException nre) {
            return new ArrayList<>();
        } catch (RuntimeException re) {
            log.error("Exception occured finding lan devices.");
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        return lanDevices;
    }

    /**
     * Get all LanDeviceEntity objects for a gateway client Id and user id.
     *
     * @param gcId             the gateway client id to find LanDeviceEntity for
     * @param userId           the id of the user owning both the gateway client and the devices
     * @return                 the list of found associated LanDeviceEntities.
     */
    public List<LanDeviceEntity> findLanDevicesByGatewayClientIdAndUserId(Integer gcId, Integer userId) {
        // Both the gateway client's owner and the device's owner must equal userId, and only live
        // devices count. No order is set. A failure is logged and returns null, not an empty list.
        log.debug("start findLanDevicesByGatewayClientIdAndUserId(gcId=" + gcId + ", userId=" + userId + ")");
        List<LanDeviceEntity> cameras = null;

        try {
            String inquiry = "select ld from LanDeviceEntity ld where ld.gatewayClient.gatewayClientId = :gcId and ld.gatewayClient.user.id = :userId and ld.user.id = :userId and ld.deleted = 0";

            Query query = em.createQuery(inquiry);
            query.setParameter("gcId", gcId);
            query.setParameter("userId", userId);

            cameras = query.getResultList();
            for (LanDeviceEntity device : cameras)
                device.materialize();
        } catch (RuntimeException re) {
            log.error("Exception occured finding lan devices for gateway client id " + gcId + " and user id " + userId + ".");
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        return cameras;
    }

    /**
     * Get all LanDeviceEntity objects for a gateway client Id.
     *
     * @param gcId             the gateway client id to find LanDeviceEntity for
     * @return                 the list of devices controlled by gcId gateway client.
     */
    public List<LanDeviceEntity> findLanDevicesByGatewayClientId(Integer gcId) {
        // Returns the live devices of one gateway client whatever their owner, in no set order. A
        // query failure is logged and returns null.
        log.debug("start findLanDevicesByGatewayClientId(gcId=" + gcId + ")");
        List<LanDeviceEntity> devices = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("where ld.gatewayClient.gatewayClientId = :gcId ");
            inquiry.append("and ld.deleted = 0");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("gcId", gcId);
            devices = query.getResultList();

            for (LanDeviceEntity device : devices)
                device.materialize();
        } catch (NoResultException nre) {
            return new ArrayList<LanDeviceEntity>();
        } catch (RuntimeException re) {
            log.error("Exception occured finding lan devices for gateway client id " + gcId + ".");
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        return devices;
    }

    /**
     * Persist a new LanDeviceEntity.
     *
     * @param lanDevice the LanDeviceEntity to persist
     * @return          the persisted LanDeviceEntity, or null on failure
     */
    public LanDeviceEntity saveLanDevice(LanDeviceEntity lanDevice) {
        // The log line calls toString before the try, so a null argument throws
        // NullPointerException to the caller. Inside the try, any exception from dematerialize or
        // persist is logged and null is returned. persist only schedules the insert, so database
        // constraint errors can appear later at flush or commit, outside this method.
        log.debug("start saveLanDevice(lanDevice=" + lanDevice.toString() + ")");

        try {
            lanDevice.dematerialize();
            em.persist(lanDevice);
        } catch(Exception re) {
            log.error("Exception saving lan device client: " + re.getMessage());
            if (log.isDebugEnabled())
                re.printStackTrace();

            lanDevice = null;
        }

        return lanDevice;
    }

    /**
     * Get GatewayClientEntity object identified by the unique identifier.
     *
     * @param gatewayClientId    the unique identifier for the GatewayClientEntity
     * @return                   the found GatewayClientEntity, or null if none
     */
    private GatewayClientEntity findGatewayClientById(Integer gatewayClientId) {
        // Returns the stored gateway client with that id, or null when there is none. Other
        // failures are warned about and rethrown. Its only caller is saveLanDeviceWithTransaction.
        log.debug("start findGatewayClientById(gatewayClientId=" + gatewayClientId + ")");

        try {
            StringBuilder inquiry = new StringBuilder("select gc from GatewayClientEntity gc ");
            inquiry.append("where gc.gatewayClientId = :gatewayClientId");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("gatewayClientId", gatewayClientId);

            return (GatewayClientEntity)query.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        } catch(RuntimeException re) {
            log.warn("Failed to find gateway client for gatewayClientId=" + gatewayClientId + ": " + re.getMessage());
            throw re;
        }
    }

    /**
     * Persist a new LanDeviceEntity in its own transaction, copying the gateway client data
     * onto the stored gateway client first.
     *
     * @param lanDevice the LanDeviceEntity to persist
     */
    public LanDeviceEntity saveLanDeviceWithTransaction(LanDeviceEntity lanDevice) {
        // PROPAGATION_REQUIRED joins the caller's transaction if one exists and otherwise starts a
        // new one. When it joins, the commit below does not end the outer transaction. When it is
        // new, the commit flushes and writes the insert.
        log.debug("start saveLanDeviceWithTransaction(lanDevice=" + lanDevice + ".");

        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName("saveLanDevice transaction");
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        TransactionStatus status = txManager.getTransaction(def);

        LanDeviceEntity result;
        try {
        // When the device names a gateway client id, the managed client with that id is loaded,
        // the fields below are copied onto it from the passed client, and the device is pointed at
        // the managed instance. The copied values are then written at flush. If no client has that
        // id, gc is null and the first setter throws NullPointerException, which rolls back and is
        // rethrown. A null getGatewayClient() fails the same way.
        if (lanDevice.getGatewayClient().getGatewayClientId()!= null) {
            GatewayClientEntity gce = lanDevice.getGatewayClient();
            GatewayClientEntity gc = findGatewayClientById(lanDevice.getGatewayClient().getGatewayClientId());
            // Only the fields listed here are copied. A field added to GatewayClientEntity keeps
            // its stored value unless a line is added for it.
            gc.setActivationDate(gce.getActivationDate());
            gc.setBuildNo(gce.getBuildNo());
            gc.setConnectedDate(gce.getConnectedDate());
            gc.setDeleted(gce.getDeleted());
            gc.setDeviceType(gce.getDeviceType());
            gc.setDisconnectedDate(gce.getDisconnectedDate());
            gc.setDomainRecordId(gce.getDomainRecordId());
            gc.setLocalAddressDns(gce.getLocalAddressDns());
            gc.setLocalDomainRecordId(gce.getLocalDomainRecordId());
            gc.setLogConf(gce.getLogConf());
            gc.setMac(gce.getMac());
            gc.setModificationDate(gce.getModificationDate());
            gc.setName(gce.getName());
            gc.setSerialNumber(gce.getSerialNumber());
            gc.setUpnpAddress(gce.getUpnpAddress());
            gc.setUpnpPort(gce.getUpnpPort());
            gc.setUpnpReason(gce.getUpnpReason());
            gc.setUser(gce.getUser());
            gc.setVersion(gce.getVersion());
            lanDevice.setGatewayClient(gc);
        }

            // saveLanDevice catches its own exceptions and returns null. A persist failure
            // therefore reaches the commit below with result null instead of taking the rollback
            // path.
            result = saveLanDevice(lanDevice);
        } catch (RuntimeException ex) {
            // Rolls back the transaction that getTransaction opened or joined, then rethrows so
            // the caller sees the original error.
            txManager.rollback(status);
            throw ex;
        }

        // Commit sits outside the try, so an error raised while flushing at commit goes straight
        // to the caller without the explicit rollback above.
        txManager.commit(status);

        return result;
    }

    /**
     * Update LanDeviceEntity object with the same unique identifier.
     *
     * @param lanDevice the LanDeviceEntity to merge
     */
    public LanDeviceEntity updateLanDevice(LanDeviceEntity lanDevice) {
        // merge returns a managed copy and leaves the argument unmanaged, so callers must use the
        // returned entity. The argument is dematerialized before the merge, and the managed copy
        // is materialized after it. A runtime failure is logged and null is returned.
        log.debug("start updateLanDevice: " + lanDevice);

        LanDeviceEntity mergedLanDevice = null;
        try {
            lanDevice.dematerialize();
            mergedLanDevice = em.merge(lanDevice);
            mergedLanDevice.materialize();

        } catch (RuntimeException re) {
            log.error("Exception updating lan device: " + re.getMessage());
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        return mergedLanDevice;
    }

    /**
     * Update LanDeviceEntity object with the same unique identifier in its own transaction.
     *
     * @param lanDevice the LanDeviceEntity to merge
     */
    public LanDeviceEntity updateLanDeviceWithTransaction(LanDeviceEntity lanDevice) {
        // Same propagation as saveLanDeviceWithTransaction, but with no rollback branch.
        // updateLanDevice already catches runtime failures and returns null, so commit is always
        // attempted, and a null result is the only sign that the update failed.
        log.debug("start updateLanDeviceWithTransaction(lanDevice=" + lanDevice + ".");

        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName("updateLanDevice transaction");
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        TransactionStatus status = txManager.getTransaction(def);

        LanDeviceEntity result = updateLanDevice(lanDevice);

        txManager.commit(status);

        return result;
    }

    /**
     * Get LanDeviceEntity object identified by the unique lanDeviceId identifier.
     *
     * @param lanDeviceId        the unique identifier for the LanDeviceEntity
     * @return                   the found LanDeviceEntity, or null if none
     */
    public LanDeviceEntity findLanDeviceById(Integer lanDeviceId) {
        // Looks up a live device and fetches its owner. It resolves to the five-argument form with
        // fetchUser true, no gateway client or description fetch, and deleted false.
        return findLanDeviceById(lanDeviceId, false, false, false);
    }

    /**
     * With deleted true the query looks only among rows whose deleted value is above 0, so a live
     * row with the same id is not returned.
     */
    public LanDeviceEntity findLanDeviceById(Integer lanDeviceId, boolean deleted) {
        return findLanDeviceById(lanDeviceId, false, false, deleted);
    }

    /**
     * Fetches the gateway client and/or description as asked, always fetches the user, and
     * searches live rows only.
     */
    public LanDeviceEntity findLanDeviceById(Integer lanDeviceId, boolean fetchGatewayClient, boolean fetchDeviceDesc) {
        return findLanDeviceById(lanDeviceId, fetchGatewayClient, fetchDeviceDesc, false);
    }

    /**
     * Fixes fetchUser to true, so every overload except the five-argument one also loads the
     * owner.
     */
    public LanDeviceEntity findLanDeviceById(Integer lanDeviceId, boolean fetchGatewayClient, boolean fetchDeviceDesc, boolean deleted) {
        return findLanDeviceById(lanDeviceId, fetchGatewayClient, fetchDeviceDesc, true, deleted);
    }

    /**
     * Join fetch is an inner join, so a requested gateway client, description or user that is
     * missing makes the device disappear, and null is returned. For example findLanDeviceById(7,
     * true) becomes "select distinct ld from LanDeviceEntity ld join fetch ld.user as us where
     * ld.lanDeviceId = :lanDeviceId and ld.deleted > 0". If more than one row matches,
     * getSingleResult throws, and the error is warned about and rethrown.
     */
    public LanDeviceEntity findLanDeviceById(Integer lanDeviceId, boolean fetchGatewayClient, boolean fetchDeviceDesc, boolean fetchUser, boolean deleted) {
        log.debug("start findLanDeviceById(" + lanDeviceId + ")");

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select distinct ld from LanDeviceEntity ld ");
            if (fetchGatewayClient)
                inquiry.append("join fetch ld.gatewayClient as gc ");
            if (fetchDeviceDesc)
                inquiry.append("join fetch ld.deviceDesc as dd ");
            if (fetchUser)
                inquiry.append("join fetch ld.user as us ");
            inquiry.append("where ld.lanDeviceId = :lanDeviceId ");
            // Flips between live rows (deleted = 0) and deleted rows (deleted > 0). No call of
            // this method returns both kinds.
            if (!deleted)
                inquiry.append("and ld.deleted = 0");
            else
                inquiry.append("and ld.deleted > 0");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("lanDeviceId", lanDeviceId);

            LanDeviceEntity lanDevice = (LanDeviceEntity) query.getSingleResult();
            lanDevice.materialize();

            return lanDevice;

        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException re) {
            log.warn("Failed to find lan device for lanDeviceId=" + lanDeviceId + ": " + re.getMessage());
            throw re;
        }
    }

    /**
     * Get not deleted LanDeviceEntity object identified by lanDeviceId and owned by the given user.
     *
     * @param lanDeviceId        the unique identifier for the LanDeviceEntity
     * @return                   the found LanDeviceEntity, or null if none
     */
    @Transactional(readOnly = true)
    public LanDeviceEntity findLanDeviceByIdAndUserId(Integer lanDeviceId, Integer userId) {
        // Runs in a read-only transaction. A device is returned only when userId owns it and it is
        // live. Devices merely shared with that user are found by findLanDeviceByIdSharedWithUser.
        log.debug("start findLanDeviceByIdAndUserId(lanDeviceId=" + lanDeviceId + ", userId=" + userId + ")");

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("where ld.lanDeviceId = :lanDeviceId ");
            inquiry.append("and ld.deleted = 0 ");
            inquiry.append("and ld.user.id = :userId ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("lanDeviceId", lanDeviceId);
            query.setParameter("userId", userId);

            LanDeviceEntity lanDevice = (LanDeviceEntity) query.getSingleResult();
            lanDevice.materialize();

            return lanDevice;

        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException re) {
            log.warn("Failed to find lan device for lanDeviceId=" + lanDeviceId + ": " + re.getMessage());
            throw re;
        }
    }

    /**
     * Remove a LanDeviceEntity from the persistent database.
     *
     * @param lanDeviceId   the unique identifier value for the LanDeviceEntity to delete
     * @return              true if the device was found and removed, false otherwise
     */
    public boolean removeLanDevice(int lanDeviceId) {
        // Deletes the row itself with em.remove, not by setting the deleted flag used elsewhere.
        // It returns false when em.find finds nothing or when a runtime failure is logged. The
        // delete is written at flush, so a database refusal can still surface later at commit.
        log.debug("start removeLanDevice(" + lanDeviceId + ")");

        boolean result = true;
        try {
            LanDeviceEntity device = (LanDeviceEntity) em.find(LanDeviceEntity.class, lanDeviceId);
            if (device == null)
                result = false;
            else
                em.remove(device);
        } catch (RuntimeException re) {
            log.error("Exception removing lan device for id " + lanDeviceId + ": " + re.getMessage());
            if (log.isDebugEnabled())
                re.printStackTrace();

            result = false;
        }

        return result;
    }

    /**
     * Ignores the deleted flag and orders by addedDate newest first. setMaxResults(1) lets
     * getSingleResult succeed when several rows share the mac. A blank mac throws
     * InvalidArgumentException before any query runs, unlike findLatestLanDeviceByMac, which
     * returns null in that case.
     */
    public LanDeviceEntity getLatestLanDeviceByMac(String mac) {
        log.debug("start getLastLanDeviceByMac(mac=" + mac + ")");
        ExceptionsTrigger.throwIf(StringUtils.isBlank(mac), new InvalidArgumentException("blank mac") );

        try {
            String sql = "select ld from LanDeviceEntity ld where ld.mac = :mac order by ld.addedDate desc";
            Query query = em.createQuery(sql);
            query.setParameter("mac", mac);
            query.setMaxResults(1);
            LanDeviceEntity device = (LanDeviceEntity) query.getSingleResult();
            if (device != null)
                device.materialize();
            return device;
        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException ex) {
            log.error("Failed to get latest device with mac=" + mac + ":" + ex.getMessage());
            if (log.isDebugEnabled())
                ex.printStackTrace();

            throw ex;
        }
    }

    /**
     * Includes deleted devices. A null firstResult or maxResult leaves that part of paging unset.
     * For example, firstResult 20 and maxResult 10 return rows 21 to 30. The query has no order
     * by, so which rows land on a page depends on the database. A failure returns null.
     */
    public List<LanDeviceEntity> findAllLanDevices(Integer firstResult, Integer maxResult) {
        log.debug("start findAllLanDevices(firstResult=" + firstResult + ", maxResult=" + maxResult + ")");
        List<LanDeviceEntity> lanDevices = null;

        try {
            String inquiry = "select ld from LanDeviceEntity ld ";

            Query query = em.createQuery(inquiry);
            if (firstResult != null)
                query.setFirstResult(firstResult);
            if (maxResult != null)
                query.setMaxResults(maxResult);

            lanDevices = query.getResultList();
            for (LanDeviceEntity device : lanDevices)
                device.materialize();

        } catch (RuntimeException re) {
            log.error("Exception occured finding all lan devices: " + re.getMessage());
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        return lanDevices;
    }

    /**
     * Same paging as findAllLanDevices, but limited to live devices and still unordered. A failure
     * is logged and returns null.
     */
    public List<LanDeviceEntity> findNotDeletedLanDevices(Integer firstResult, Integer maxResult) {
        log.debug("start findNotDeletedLanDevices(firstResult=" + firstResult + ", maxResult=" + maxResult + ")");
        List<LanDeviceEntity> lanDevices = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("where ld.deleted = 0 ");

            Query query = em.createQuery(inquiry.toString());
            if (firstResult != null)
                query.setFirstResult(firstResult);
            if (maxResult != null)
                query.setMaxResults(maxResult);

            lanDevices = query.getResultList();
            for (LanDeviceEntity device : lanDevices)
                device.materialize();

        } catch (RuntimeException re) {
            log.error("Exception occured finding not deleted lan devices: " + re.getMessage());
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        return lanDevices;
    }

    /**
     * A null or blank mac returns null without a query. Deleted rows also match. If more than one
     * row has the mac, getSingleResult throws, and the error is warned about and rethrown.
     */
    @Deprecated
    public LanDeviceEntity findLanDeviceByMac(String mac) {
        log.debug("start findLanDeviceByMac(mac=" + mac + ")");
        if (mac == null || mac.trim().length() == 0)
            return null;

        try {
            String inquiry = "select ld from LanDeviceEntity ld where ld.mac = :mac";

            Query query = em.createQuery(inquiry);
            query.setParameter("mac", mac);

            LanDeviceEntity lanDevice = (LanDeviceEntity) query.getSingleResult();
            lanDevice.materialize();

            return lanDevice;
        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException re) {
            log.warn("Failed to find lan device for mac=" + mac + ": " + re.getMessage());
            throw re;
        }
    }

    /**
     * Matches on id and owner without a deleted filter, so a deleted device of that user is still
     * returned. A null id or userId returns null without a query.
     */
    public LanDeviceEntity findLanDevice(Integer lanDeviceId, Integer userId) {
        log.debug("start findLanDevice(lanDeviceId=" + lanDeviceId + ", userId=" + userId + ")");
        if (lanDeviceId == null)
            return null;

        if (userId == null)
            return null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("where ld.lanDeviceId = :lanDeviceId ");
            inquiry.append("and ld.user.id = :userId ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("lanDeviceId", lanDeviceId);
            query.setParameter("userId", userId);

            LanDeviceEntity lanDevice = (LanDeviceEntity) query.getSingleResult();
            lanDevice.materialize();

            return lanDevice;
        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException re) {
            log.warn("Failed to find lan device for lanDeviceId=" + lanDeviceId + ": " + re.getMessage());
            throw re;
        }
    }

    /**
     * A blank mac throws IllegalArgumentException. The owner is loaded in the same query. If two
     * live rows share the mac, the lookup throws, and the error is rethrown, not turned into null.
     * findNotDeletedLanDevicesByMac and getFirstNotDeletedByMac handle that case.
     */
    public LanDeviceEntity findNotDeletedLanDeviceByMac(String mac) {
        log.debug("start findNotDeletedLanDeviceByMac(mac=" + mac + ")");
        ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));

        try {

            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("left join fetch ld.user ");
            inquiry.append("where ld.mac = :mac ");
            inquiry.append("and ld.deleted = 0 ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("mac", mac);

            LanDeviceEntity device = (LanDeviceEntity) query.getSingleResult();
            device.materialize();

            return device;

        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException re) {
            log.warn("Failed to find not deleted device for mac=" + mac + ": " + re.getMessage());
            throw re;
        }
     }

    /**
     * List form of findNotDeletedLanDeviceByMac. It returns an empty list when nothing matches and
     * rethrows failures, so callers never get null from it.
     */
    public List<LanDeviceEntity> findNotDeletedLanDevicesByMac(String mac) {
        log.debug("start findNotDeletedLanDevicesByMac(mac=" + mac + ")");
        ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));

        try {

            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("left join fetch ld.user ");
            inquiry.append("where ld.mac = :mac ");
            inquiry.append("and ld.deleted = 0 ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("mac", mac);

            List<LanDeviceEntity> devices = query.getResultList();
            for (LanDeviceEntity device : devices)
                device.materialize();

            return devices;

        } catch (RuntimeException ex) {
            log.warn("Failed to find not deleted device for mac=" + mac + ": " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Limiting the named query to one row from offset 0 avoids the non-unique error when several
     * live rows share the mac. Which row comes first is set by the named query's own text.
     */
    public LanDeviceEntity getFirstNotDeletedByMac(String mac) {
        log.debug("start getFirstNotDeletedByMac(mac=" + mac + ")");
        ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));

        try {
            TypedQuery<LanDeviceEntity> query = em.createNamedQuery("LanDeviceEntity.FIND_NOT_DELETED_BY_MAC", LanDeviceEntity.class);
            query.setParameter("mac", mac);
            query.setFirstResult(0);
            query.setMaxResults(1);
            LanDeviceEntity device = query.getSingleResult();
            if (device != null)
                device.materialize();

            return device;
        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException ex) {
            log.warn("Failed to get first not deleted device for mac=" + mac + ": " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Native SQL that returns one Object[] of email, first name and last name per matching row.
     * Both the device and the user must be live, and users holding the role named 'webaccount' are
     * excluded. The inner join yields one row per device, so a user with two live devices on the
     * mac appears twice.
     */
    public List<Object[]> getAccounts(String mac) {
        log.debug("start getAccounts(mac=" + mac + ")");
        ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));

        try {
            String inquiry = "select user_.email, user_.firstname, user_.lastname from user user_ " +
                    "inner join landevice on landevice.user_id = user_.id " +
                    "where landevice.mac = :mac " +
                    "and landevice.deleted = 0 " +
                    "and user_.deleted = 0 " +
                    "and user_.id not in (select user_id from userrole inner join role on userrole.role_id = role.id where role.name = 'webaccount') ";

            Query query = em.createNativeQuery(inquiry);
            query.setParameter("mac", mac);

            return query.getResultList();
        } catch (RuntimeException ex) {
            log.warn("Failed to find not deleted device for mac=" + mac + ": " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * A null id returns null without a query. Only live rows match, and a missing row also gives
     * null.
     */
    public LanDeviceEntity findNotDeletedLanDeviceById(Integer lanDeviceId) {
        log.debug("start findNotDeletedLanDeviceById(lanDeviceId=" + lanDeviceId + ")");
        if (lanDeviceId == null)
            return null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("where ld.lanDeviceId = :lanDeviceId ");
            inquiry.append("and ld.deleted = 0 ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("lanDeviceId", lanDeviceId);

            LanDeviceEntity lanDevice = (LanDeviceEntity) query.getSingleResult();
            lanDevice.materialize();

            return lanDevice;
        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException re) {
            log.warn("Failed to find not deleted device for lanDeviceId=" + lanDeviceId + ": " + re.getMessage());
            throw re;
        }
    }

    /**
     * A blank mac throws IllegalArgumentException and a null userId throws NullPointerException,
     * both before the named query runs. It returns null when nothing matches and logs, then
     * rethrows, any other failure.
     */
    public LanDeviceEntity findLNotDeletedByMacAndUserId(String mac, Integer userId) {
        log.trace("start findLNotDeletedByMacAndUserId(mac=" + mac + ", userId=" + userId + ")");
        ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));
        ExceptionsTrigger.throwIfNull(userId, new NullPointerException("null userId"));

        try {
            TypedQuery<LanDeviceEntity> query = em.createNamedQuery("LanDeviceEntity.FIND_NOT_DELETED_BY_MAC_AND_USER_ID", LanDeviceEntity.class);
            query.setParameter("mac", mac);
            query.setParameter("userId", userId);
            LanDeviceEntity device = query.getSingleResult();
            if (device != null)
                device.materialize();

            return device;
        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException ex) {
            // The JPQL quoted here is only log text. It needs updating by hand if the named query
            // changes, or the logs will show the wrong statement.
            log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("LanDeviceEntity.FIND_NOT_DELETED_BY_MAC_AND_USER_ID", "select l from LanDeviceEntity l where l.mac = :mac and l.user.id = :userId and l.deleted = 0", ex));
            throw ex;
        }
    }

    /**
     * Runs the same named query as getFirstNotDeletedByMac without the one-row limit. It returns
     * every match, or an empty list.
     */
    public List<LanDeviceEntity> getNotDeletedByMac(String mac) {
        log.trace("start getNotDeletedByMac(mac=" + mac + ")");
        ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));

        try {
            TypedQuery<LanDeviceEntity> query = em.createNamedQuery("LanDeviceEntity.FIND_NOT_DELETED_BY_MAC", LanDeviceEntity.class);
            query.setParameter("mac", mac);
            List<LanDeviceEntity> devices = query.getResultList();
            for (LanDeviceEntity device : devices)
                device.materialize();

            return devices;
        } catch (RuntimeException ex) {
            log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("LanDeviceEntity.FIND_NOT_DELETED_BY_MAC",
                    "select l from LanDeviceEntity l where l.mac = :mac and l.deleted = 0", ex));
            throw ex;
        }
    }

    /**
     * Get all active LanDeviceEntity objects with active events for a user specified by id.
     *
     * @param userId       the user id to find LanDeviceEntity for
     * @return             the list of found associated LanDeviceEntities
     */
    public List<LanDeviceEntity> findLanDevicesByUserIdWithActiveEvents(Integer userId) {
        log.debug("start findLanDevicesByUserIdWithActiveEvents(" + userId + ")");
        List<LanDeviceEntity> lanDevices = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select distinct ld from LanDeviceEntity ld, in(ld.events) as event ");
            inquiry.append("where ld.user.id = :userId ");
            inquiry.append("and ld.deleted = 0 ");
            inquiry.append("and event.deleted = false ");
            inquiry.append("and event.dateStopRequested is not null ");
            inquiry.append("and event.dateStopRequested > :now ");
            inquiry.append("order by ld.name ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("userId", userId);
            query.setParameter("now", new Date());
            lanDevices = query.getResultList();
            if (lanDevices != null) {
                for (LanDeviceEntity device : lanDevices)
                    device.materialize();
            }
        } catch (RuntimeException re) {
            log.error("Exception occured finding lan devices.");
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        return lanDevices;
    }

    /**
     * Counts every live device whose configurationStatus equals the given value, with no
     * device-class filter. A failure is logged and returns null.
     */
    public Long countConfiguredCameras(LanDevice.LanDeviceConfigurationStatus configurationStatus) {
        log.debug("start countConfiguredCameras(configurationStatus=" + configurationStatus + ")");
        Long result = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select count(ld) from LanDeviceEntity ld ");
            inquiry.append("where ld.deleted = 0 ");
            inquiry.append("and ld.configurationStatus = :status ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("status", configurationStatus);

            result = (Long) query.getSingleResult();

        } catch (RuntimeException re) {
            log.error("Error occured counting configured cameras: " + re.getMessage());
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        log.debug("exit countConfiguredCameras(configurationStatus=" + configurationStatus +"): " + result);
        return result;
    }

    /**
     * Native SQL that returns Object[] pairs of a date and the number of devices added that day.
     * The right outer join keeps every reportingdate day in range, and count(landevice_id) counts
     * only matched rows. For example, two devices added on day A and none on day B give (A, 2) and
     * (B, 0). added_date is cut to its date, so the time of day is ignored. A failure returns
     * null.
     */
    public List<Object[]> getCameraConfigurationsPerDay(Date dateFrom, Date dateTo) {
        log.debug("start getCameraConfigurationsPerDay(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
        List<Object[]> result = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select date_date, count(landevice_id) from landevice ");
            inquiry.append("right outer join reportingdate on date_date = date(added_date) ");
            inquiry.append("where ");
            // A null dateFrom starts at the earliest added_date in the table. A null dateTo ends
            // at today. Each parameter is bound only when its clause was added.
            if (dateFrom == null)
                inquiry.append("date_date >= date((select min(added_date) from landevice)) ");
            else
                inquiry.append("date_date >= :dateFrom ");
            if (dateTo == null)
                inquiry.append(" and date_date <= date(now()) ");
            else
                inquiry.append(" and date_date <= :dateTo ");
            inquiry.append("group by date_date ");

            Query query = em.createNativeQuery(inquiry.toString());
            if (dateFrom != null)
                query.setParameter("dateFrom", dateFrom);
            if (dateTo != null)
                query.setParameter("dateTo", dateTo);

            result = query.getResultList();

        } catch (RuntimeException re) {
            log.error("Error occured counting camera configurations per day: " + re.getMessage());
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        log.debug("exit getCameraConfigurationsPerDay(): " + (result == null ? null : result.size()));
        return result;
    }

        /**
         * Joins every reportingdate day to every device and keeps pairs whose day is on or after
         * the device's added date. Each day therefore counts all devices added up to it, deleted
         * ones included, through yesterday. For example, devices added on day 1 and day 3 give day
         * 1 = 1, day 2 = 1, day 3 = 2. Days before the first device produce no row at all, not a
         * zero. A failure returns null.
         */
        public List<Object[]> getCumulatedCameraConfigurationsPerDay(Date dateFrom, Date dateTo) {
        log.debug("start getCumulatedCameraConfigurationsPerDay(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
        List<Object[]> result = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select d.date_date, count(*) from reportingdate d, landevice l ");
            inquiry.append("where d.date_date >= date(l.added_date) and d.date_date <= date(now() - interval 1 day) ");
            // The range applies only when both dates are given. With just one of them, neither
            // bound is used and the whole history up to yesterday is returned.
            if (dateFrom != null && dateTo != null)
                inquiry.append("and d.date_date >= date(:dateFrom) and d.date_date <= date(:dateTo) ");
            inquiry.append("group by d.date_date ");

            log.debug("created sql: " + inquiry.toString());
            Query query = em.createNativeQuery(inquiry.toString());
            if (dateFrom != null && dateTo != null) {
                query.setParameter("dateFrom", dateFrom);
                query.setParameter("dateTo", dateTo);
            }
            result = query.getResultList();

        } catch (RuntimeException re) {
            log.error("Error occured counting cumulated camera configurations per day: " + re.getMessage());
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        log.debug("exit getCumulatedCameraConfigurationsPerDay(): " + (result == null ? null : result.size()));
        return result;
    }

    /**
     * Counts all devices of the user, deleted ones included. A failure is logged and returns null.
     */
    public Long countAllLanDeviceByUserId(Integer userId) {
        log.debug("start countAllLanDeviceByUserId(userId=" + userId + ")");
        Long result = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select count(ld) from LanDeviceEntity ld ");
            inquiry.append("where ld.user.id = :userId ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("userId", userId);

            result = (Long) query.getSingleResult();
        } catch (RuntimeException re) {
            log.error("Error occured counting all lan device for user id=" + userId + ": " + re.getMessage());
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        log.debug("exit countAllLanDeviceByUserId(userId=" + userId + "): " + result);
        return result;
    }

	/**
	 * Delegates with classDevice null, so devices of every class are counted.
	 */
	public Long countNotDeletedLanDeviceByUserId(Integer userId) {
		return countNotDeletedLanDeviceByUserId(userId, null);
	}

	/**
	 * Counts the user's live devices, optionally only those of one device class. Any failure is
	 * logged and returns null.
	 */
	public Long countNotDeletedLanDeviceByUserId(Integer userId, String classDevice) {
		log.debug("start countNotDeletedLanDeviceByUserId(userId=" + userId + ")");
		Long result = null;

		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select count(ld) from LanDeviceEntity ld ");
			inquiry.append("where ld.user.id = :userId ");
			inquiry.append("and ld.deleted = 0 ");
			if (classDevice != null)
				inquiry.append("and ld.deviceDesc.classDevice = :classDevice ");
			log.debug("created query: " + inquiry.toString());
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			if (classDevice != null)
				query.setParameter("classDevice", classDevice);

			result = (Long) query.getSingleResult();
		} catch (RuntimeException re) {
			log.error("Error occured counting all lan device for user id=" + userId + ": " + re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
		}

		log.debug("exit countNotDeletedLanDeviceByUserId(userId=" + userId + "): " + result);
		return result;
	}

    /**
     * Counts the user's live devices attached to one gateway client. A failure is logged and
     * returns null.
     */
    public Long countNotDeletedLanDeviceByUserIdAndGatewayClientId(Integer userId, Integer gatewayClientId) {
        log.debug("start countNotDeletedLanDeviceByUserIdAndGatewayClientId(userId=" + userId + ", gatewayClientId=" + gatewayClientId + ")");
        Long result = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select count(ld) from LanDeviceEntity ld ");
            inquiry.append("where ld.user.id = :userId ");
            inquiry.append("and ld.deleted = 0 ");
            inquiry.append("and ld.gatewayClient.gatewayClientId = :gatewayClientId ");

            log.debug("created query: " + inquiry.toString());
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("userId", userId);
            query.setParameter("gatewayClientId", gatewayClientId);

            result = (Long) query.getSingleResult();
        } catch (RuntimeException re) {
            log.error("Error occured counting lan device for user id=" + userId + " and GC " + gatewayClientId + ": " + re.getMessage());
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        log.debug("exit countNotDeletedLanDeviceByUserIdAndGatewayClientId(userId=" + userId + ", gatewayClientId=" + gatewayClientId + "): " + result);
        return result;
    }

    /**
     * Counts all live devices across users. A failure is logged and returns null.
     */
    public Long countNotDeletedLanDevices() {
        log.debug("start countNotDeletedLanDevices()");
        Long result = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select count(ld) from LanDeviceEntity ld ");
            inquiry.append("where ld.deleted = 0 ");

            Query query = em.createQuery(inquiry.toString());
            result = (Long) query.getSingleResult();
        } catch (RuntimeException re) {
            log.error("Error occured counting not deleted devices: " + re.getMessage());
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        log.debug("exit countNotDeletedLanDevices(): " + result);
        return result;
    }

    /**
     * Returns the highest number found after the name prefix among the user's live devices of that
     * class, or 0 when none match, because of ifnull and nvl. Any class other than "camera",
     * compared without case, uses the NAS prefix. A null deviceClass throws NullPointerException
     * while the SQL is being built, and the catch below turns it into null.
     */
    public Double findMaxCameraIndex(Integer userId, String classDevice) {
        log.debug("start findMaxCameraIndex(userId=" + userId + ")");
        try {
            String inquiry = getFindMaxDeviceIndexInquiry(userId, classDevice);

            log.trace("created sql: " + inquiry.toString());
            Query query = em.createNativeQuery(inquiry);
            // The code expects a Double from MySQL and a BigDecimal from Oracle. Any other result
            // type throws ClassCastException, which the catch turns into a null return.
            Object result = query.getSingleResult();
            if (result == null)
                return null;
            else if (this.databaseType == DatabaseType.MYSQL) {
                return (Double) result;
            }
            else {
                BigDecimal oracleResult = (BigDecimal) result;
                return oracleResult.doubleValue();
            }
        } catch (RuntimeException re) {
            log.error("Failed to find max camera index for userId=" + userId + " and classDevice=" + classDevice + ": " + re.getMessage());
            if (log.isDebugEnabled())
                re.printStackTrace();
            return null;
        }
    }

    /**
     * Example: "Camera #12" has an 8-character prefix, so substring from position 9 gives "12",
     * and 0+ turns it into the number 12. "NAS #3" has a 5-character prefix, so substring from
     * position 6 gives 3. Names that do not start with the prefix, and deleted rows, are left out.
     */
    private String getFindMaxDeviceIndexInquiry(Integer userId, String deviceClass) {
        StringBuilder inquiry = new StringBuilder();
        // the numeric suffix follows the "Camera #" / "NAS #" name prefix
        if (this.databaseType == DatabaseType.MYSQL) {
            if (deviceClass.equalsIgnoreCase("camera"))
                inquiry.append("select ifnull(max(0+substring(name,9)),0) from landevice where deleted = 0 and name like 'Camera #%' ");
            else
                inquiry.append("select ifnull(max(0+substring(name,6)),0) from landevice where deleted = 0 and name like 'NAS #%' ");
        }
        else {
            if (deviceClass.equalsIgnoreCase("camera"))
                inquiry.append("select nvl(max(0+substr(name,9)),0) from landevice where deleted = 0 and name like 'Camera #%' ");
            else
                inquiry.append("select nvl(max(0+substr(name,6)),0) from landevice where deleted = 0 and name like 'NAS #%' ");
        }
        // userId is joined into the SQL text rather than bound as a parameter. A null userId
        // becomes "user_id = null", which matches no row, so the result is 0.
        inquiry.append("and user_id = ").append(userId);

        return inquiry.toString();
    }

    /**
     * Get LanDeviceEntity object identified by the unique alarmUser.
     *
     * @param alamrUser        the alamr_user property value for the LanDeviceEntity to find
     * @return                   the LanDeviceEntity with the found alamr_user property value
     */
    public LanDeviceEntity findLanDeviceByAlarmUser(String alamrUser) {
        log.debug("start findLanDeviceByAlarmUser(alamrUser=" + alamrUser + ")");

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld, in(ld.lanDeviceParams) ldp ");
            inquiry.append("where ldp.name = 'alarm_user' ");
            inquiry.append("and ldp.value = :alarmUser ");
            inquiry.append("and ld.deleted = 0 ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("alarmUser", alamrUser);

            LanDeviceEntity lanDevice = (LanDeviceEntity) query.getSingleResult();
            lanDevice.materialize();

            return lanDevice;

        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException re) {
            log.warn("Failed to find lan device for alamrUser=" + alamrUser + ": " + re.getMessage());
            throw re;
        }
    }

    /**
     * Get LanDeviceEntity object identified by mac address and with highest added date.
     *
     * @param macAddress        the mac address for the LanDeviceEntity
     * @return                   the LanDeviceEntity with the specified MAC
     */
    public LanDeviceEntity findLatestLanDeviceByMac(String macAddress) {
        // A null or blank mac returns null. The subquery finds the newest addedDate among all rows
        // with the mac, deleted ones included, and the outer query returns that row with its user.
        // For example, a deleted row added at t1 and a live row added at t2 later than t1 give the
        // t2 row. Two rows sharing the newest addedDate make getSingleResult throw.
        log.debug("start findLatestLanDeviceByMac(macAddress=" + macAddress + ")");
        if (macAddress == null || macAddress.trim().length() == 0)
            return null;

        try {
            StringBuilder inquiry = new StringBuilder(100);
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("left join fetch ld.user ");
            inquiry.append("where ld.mac = :macAddress ");
            inquiry.append("and ld.addedDate = ");
            inquiry.append("(select max(l.addedDate) from LanDeviceEntity l where l.mac = :macAddress)");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("macAddress", macAddress);

            LanDeviceEntity lanDevice = (LanDeviceEntity) query.getSingleResult();
            lanDevice.materialize();

            return lanDevice;

        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException re) {
            log.warn("Failed to find latest lan device for mac=" + macAddress + ": " + re.getMessage());
            throw re;
        }
    }

    /**
     * Get LanDeviceEntity object identified by mac address and with highest added date for a user.
     *
     * @param mac the mac address for the LanDeviceEntity
     * @param userId - user id to filter
     * @return the LanDeviceEntity with the specified MAC
     */
    public LanDeviceEntity findLatestLanDeviceByMacAndUserId(String mac, Integer userId) {
        // Both the outer query and the subquery are limited to the user, so this gives the user's
        // newest row for the mac, deleted or not. A blank mac throws IllegalArgumentException and
        // a null userId throws NullPointerException.
        log.debug("start findLatestLanDeviceByMacAndUserId(mac=" + mac + ", userId=" + userId + ")");
        ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("mac is blank"));
        ExceptionsTrigger.throwIfNull(userId, new NullPointerException("userId"));

        try {
            StringBuilder inquiry = new StringBuilder(100);
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("where ld.mac = :mac ");
            inquiry.append("and ld.user.id = :userId ");
            inquiry.append("and ld.addedDate = ");
            inquiry.append("(select max(l.addedDate) from LanDeviceEntity l where l.mac = :mac and l.user.id = :userId)");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("mac", mac);
            query.setParameter("userId", userId);

            LanDeviceEntity device = (LanDeviceEntity) query.getSingleResult();
            device.materialize();

            return device;

        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    /**
     * A null eventId returns null without a query. The device must be live and own an event with
     * that id. Failures other than no match are rethrown without being logged.
     */
    public LanDeviceEntity findLanDeviceByEventId(Integer eventId) {
        log.debug("start findLanDeviceByEventId(eventId=" + eventId + ")");
        if (eventId == null)
            return null;

        LanDeviceEntity lanDevice = null;
        try {
            StringBuilder inquiry = new StringBuilder(100);
            inquiry.append("select ld from LanDeviceEntity ld, in(ld.events) e ");
            inquiry.append("where ld.deleted = 0 ");
            inquiry.append("and e.eventId = :eventId ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("eventId", eventId);

            lanDevice = (LanDeviceEntity) query.getSingleResult();
            lanDevice.materialize();
        } catch (NoResultException nre) {
            return null;
        } catch (RuntimeException ex) {
            throw ex;
        }

        return lanDevice;
    }

    /**
     * TemporalType.DATE binds only the date part of validTo, so devices are matched by calendar
     * day regardless of time of day. A failure is logged and returns null.
     */
    public List<LanDeviceEntity> findLanDevicesByValidTo(Date validTo) {
        log.debug("start findLanDevicesByValidityTo(validTo=" + validTo + ")");
        List<LanDeviceEntity> lanDevices = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("where ld.validTo = :validTo ");
            inquiry.append("and ld.deleted = 0 ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("validTo", validTo, TemporalType.DATE);

            lanDevices = query.getResultList();
            for (LanDeviceEntity device : lanDevices)
                device.materialize();

            log.debug("exit findLanDevicesByValidityTo(validTo=" + validTo + "): " + lanDevices.size());
        } catch (RuntimeException re) {
            log.warn("Exception occured finding lan devices by validTo=" + validTo + ".");
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        return lanDevices;
    }

    /**
     * Looks up by primary key and applies the given lock mode. A pessimistic lock mode needs an
     * active transaction and holds the row lock until that transaction ends. It returns null when
     * no entity has the id.
     */
    public LanDeviceEntity findLanDeviceByIdAndLock(Integer lanDeviceId, LockModeType lockModeType) {
        log.debug("start findLanDeviceByIdAndLock(lanDeviceId=" + lanDeviceId + ", lockModeType=" + lockModeType + ")");
        LanDeviceEntity lanDevice = null;
        try {
            lanDevice = em.find(LanDeviceEntity.class, lanDeviceId, lockModeType);
            if (lanDevice != null)
                lanDevice.materialize();
            return lanDevice;
        } catch (NoResultException nre) {
            return null;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }

    /**
     * fetchDeleted true drops the deleted filter and returns every device of the user. Results are
     * ordered by name either way. A failure is logged and returns null.
     */
    public List<LanDeviceEntity> findLanDevices(Integer userId, boolean fetchDeleted) {
        log.debug("start findLanDevices(userId=" + userId + ", fetchDeleted=" + fetchDeleted + ")");
        List<LanDeviceEntity> devices = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("where ld.user.id = :userId ");
            if (!fetchDeleted)
                inquiry.append("and ld.deleted = 0 ");
            inquiry.append("order by ld.name ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("userId", userId);
            devices = query.getResultList();
            for (LanDeviceEntity device : devices)
                device.materialize();
        } catch (RuntimeException re) {
            log.warn("Error occured findLanDevices(userId=" + userId + ", fetchDeleted=" + fetchDeleted + "): " + re.getMessage() + ".");
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        log.debug("end findLanDevices(userId=" + userId + ", fetchDeleted=" + fetchDeleted + "). Result size: " + (devices == null ? null : devices.size()) + ".");
        return devices;
    }

    /**
     * Lists the gateway client's devices, with deleted ones included only when fetchDeleted is
     * true, in no set order. A failure is logged and returns null.
     */
    public List<LanDeviceEntity> findLanDevicesByGatewacClientId(Integer gatewayClientId, boolean fetchDeleted) {
        log.debug("start findLanDevicesByGatewacClientId(gatewayClientId=" + gatewayClientId + ", fetchDeleted=" + fetchDeleted + ")");
        List<LanDeviceEntity> devices = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld ");
            inquiry.append("where ld.gatewayClient.gatewayClientId = :gatewayClientId ");
            if (!fetchDeleted)
                inquiry.append("and ld.deleted = 0 ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("gatewayClientId", gatewayClientId);
            devices = query.getResultList();
            for (LanDeviceEntity device : devices)
                device.materialize();
        } catch (NoResultException nre) {
            return new ArrayList<LanDeviceEntity>();
        } catch (RuntimeException re) {
            log.warn("Failed to findLanDevicesByGatewacClientId(gatewayClientId=" + gatewayClientId + ", fetchDeleted=" + fetchDeleted + "): " + re.getMessage() + ".");
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        log.debug("end findLanDevicesByGatewacClientId(gatewayClientId=" + gatewayClientId + ", fetchDeleted=" + fetchDeleted + "). Result size: " + (devices == null ? null : devices.size()) + ".");
        return devices;
    }

    /**
     * Unlike findLanDevicesSharedWithUser, the owner is not excluded, so a share row naming the
     * owner also matches. If more than one row results, for example from two share rows for the
     * same user, getSingleResult throws and the error is rethrown.
     */
    public LanDeviceEntity findLanDeviceByIdSharedWithUser(Integer lanDeviceId, Integer userId) {
        log.debug("start findLanDeviceByIdSharedWithUser(lanDeviceId=" + lanDeviceId + ", userId=" + userId + ")");
        LanDeviceEntity lanDevice = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select ld from LanDeviceEntity ld, in(ld.shares) share ");
            inquiry.append("where ld.lanDeviceId = :lanDeviceId ");
            inquiry.append("and ld.deleted = 0 ");
            inquiry.append("and share.user.id = :userId ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("lanDeviceId", lanDeviceId);
            query.setParameter("userId", userId);

            lanDevice = (LanDeviceEntity) query.getSingleResult();
            lanDevice.materialize();
        } catch (NoResultException nre) {
            return null;
        } catch (RuntimeException ex) {
            throw ex;
        }

        return lanDevice;
    }

    /**
     * Joins shares and events together and keeps devices of other owners that are shared with
     * userId and have an active event. "distinct" merges the cross product, so one share with two
     * active events gives two joined rows but one result. A failure is logged and returns null.
     */
    public List<LanDeviceEntity> findLanDevicesSharedWithUserWithActiveEvents(Integer userId, String deviceClass) {
        log.debug("start findLanDevicesSharedWithUser(userId=" + userId + ", deviceClass=" + deviceClass + ")");
        List<LanDeviceEntity> lanDevices = null;

        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select distinct ld from LanDeviceEntity ld, in(ld.shares) share, in(ld.events) as event ");
            inquiry.append("where ld.user.id <> :userId ");
            inquiry.append("and share.user.id = :userId ");
            inquiry.append("and ld.deleted = 0 ");
            inquiry.append("and event.deleted = false ");
            inquiry.append("and event.dateStopRequested is not null ");
            inquiry.append("and event.dateStopRequested > :now ");
            if (deviceClass != null)
                inquiry.append("and ld.deviceDesc.classDevice = :deviceClass ");
            inquiry.append("order by ld.name ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("userId", userId);
            query.setParameter("now", new Date());
            if (deviceClass != null)
                query.setParameter("deviceClass", deviceClass);

            lanDevices = query.getResultList();
            for (LanDeviceEntity device : lanDevices)
                device.materialize();
        } catch (RuntimeException re) {
            log.error("Exception occured finding lan devices.");
            if (log.isDebugEnabled())
                re.printStackTrace();
        }

        return lanDevices;
    }

    /**
     * Returns the named query's single Integer result as is. A blank mac throws
     * IllegalArgumentException, and failures are logged and rethrown.
     */
    public Integer getMaxDeletedByMac(String mac) {
        log.trace("start getMaxDeletedByMac(mac=" + mac + ")");
        ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));

        try {
            TypedQuery<Integer> query = em.createNamedQuery("LanDeviceEntity.FIND_MAX_DELETED_BY_MAC", Integer.class);
            query.setParameter("mac", mac);
            return query.getSingleResult();
        } catch (RuntimeException ex) {
            log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("LanDeviceEntity.FIND_MAX_DELETED_BY_MAC", "select max(l.deleted) from LanDeviceEntity l where l.mac = :mac", ex));
            throw ex;
        }
    }

    /**
     * A bulk update through executeUpdate needs an active transaction. It bypasses the persistence
     * context, so entities already loaded keep the old mac until they are reloaded. Which rows
     * change is set by the named query, and the count of changed rows is dropped.
     */
    public void updateMac(String oldMac, String newMac) {
        ExceptionsTrigger.throwIfBlank(oldMac, new IllegalArgumentException("blank oldMac"));
        ExceptionsTrigger.throwIfBlank(newMac, new IllegalArgumentException("blank newMac"));

        try {
            Query query = em.createNamedQuery("LanDeviceEntity.UPDATE_MAC_FOR_NOT_DELETED");
            query.setParameter("oldMac", oldMac);
            query.setParameter("newMac", newMac);
            query.executeUpdate();
        } catch (RuntimeException ex) {
            log.warn("Failed to update landevice mac from " + oldMac + " to " + newMac + ": " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Needs a range with both ends set. Otherwise it throws IllegalArgumentException before
     * querying. The query quoted in the error log treats both bounds as inclusive on deletedDate.
     */
    public Long countDeletedDevices(Range<Date> range) {
        if (range==null || range.getStartValue()==null || range.getEndValue()==null)
            throw new IllegalArgumentException("range");

        try {
            TypedQuery<Long> query = em.createNamedQuery("LanDeviceEntity.COUNT_DELETED_IN_RANGE", Long.class);
            query.setParameter("startDate", range.getStartValue());
            query.setParameter("endDate", range.getEndValue());
            return query.getSingleResult();
        } catch (RuntimeException ex){
            log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("LanDeviceEntity.COUNT_DELETED_IN_RANGE",
                    "select count(d) from LanDeviceEntity d where d.deletedDate >= :startDate and d.deletedDate <= :endDate", ex));
            if (log.isDebugEnabled())
                ex.printStackTrace();

            throw ex;
        }
    }

    /**
     * Runs in a read-only transaction. A null user throws NullPointerException through
     * ExceptionsTrigger before the query. Only the user's id is bound, and every live device of
     * that user is returned, or an empty list.
     */
    @Transactional(readOnly = true)
    public List<LanDeviceEntity> getNotDeletedByUser(UserEntity user) {
        log.debug("start getNotDeletedByUser(user=" + user + ")");
        ExceptionsTrigger.throwIf(user == null, NullPointerException.class, "user");

        try {
            TypedQuery<LanDeviceEntity> query = em.createNamedQuery("LanDeviceEntity.FIND_NOT_DELETED_BY_USER_ID", LanDeviceEntity.class);
            query.setParameter("userId", user.getId());
            List<LanDeviceEntity> devices = query.getResultList();
            for (LanDeviceEntity device : devices)
                device.materialize();

            return devices;

        } catch (RuntimeException ex) {
            log.warn("Failed to get devices for user=" + user + ": " + ex.getMessage());
            throw ex;
        }
    }
}
