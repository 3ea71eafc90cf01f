/*
 * Spring repository over JPA that stores and updates event rows and answers lookups, counts and
 * file-size totals for them, keyed by event id, by device (lanDevice.lanDeviceId) or by owning
 * user (lanDevice.user.id). Most reads skip rows whose deleted flag is set, so soft deletion
 * through setEventsAsDeleted hides events from them. The methods are independent and share only
 * the injected EntityManager; createEvent, updateEvent and setEventsAsDeleted are transactional,
 * while reads use whatever transaction the caller has. Query failures are caught and logged, and
 * all methods except setEventsAsDeleted then return null (countRecordedVideoContentSize returns 0)
 * instead of propagating.
 */
package pl.solrivo.restserver.db.dao;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.restserver.db.main.EventEntity;

@Repository
public class EventDAOImpl implements EventDAO {
	/**
	 * Shared by all methods; when debug is enabled it also decides whether caught exceptions get
	 * their stack traces printed.
	 */
	private static Logger log = Logger.getLogger(EventDAOImpl.class);
	/**
	 * Injected by the container and used by every method to build and run JPQL queries.
	 */
	@PersistenceContext
	private EntityManager em;
	@Autowired
	private PlatformTransactionManager txManager;
	
	@Override
	@Transactional
	public EventEntity createEvent(EventEntity event){
			// Returns the same instance it was given, now managed by the persistence context, or
			// null if persist threw.
			log.debug("start createEvent("+event+")");			
			try {
				em.persist(event);
			}
			catch(RuntimeException re){
				log.error("Exception creating event: "+re.getMessage());
				if(log.isDebugEnabled())
					re.printStackTrace();
				return null;
			}
		return event;
	}

	
	@Override
	public EventEntity findEventById(Integer eventId){
		log.debug("start findEventById(id="+eventId+")");
		EventEntity event=null;
		try {
				StringBuilder inquiry=new StringBuilder("select ee from EventEntity ee ");
				inquiry.append("where ee.eventId = :eventId ");
				inquiry.append("and ee.deleted = false");
				Query query = em.createQuery(inquiry.toString());	
				query.setParameter("eventId", eventId);			
				// If more than one row matched, getSingleResult throws NonUniqueResultException,
				// which falls into the generic branch below and also gives null.
				event=(EventEntity)query.getSingleResult(); 

		}
		catch(NoResultException nre){
			log.debug("Not found event for id "+eventId);
		}
		catch(RuntimeException re){
			log.error("Error finding event by id="+eventId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return event;	
	}
	
	@Override
	public EventEntity findEventByIdAndUserId(Integer eventId, Integer userId){
		log.debug("start findEventByIdAndUserId(eventId="+eventId+", userId="+userId+")");
		EventEntity event=null;
		try {
				StringBuilder inquiry=new StringBuilder("select ee from EventEntity ee ");
                inquiry.append("where ee.eventId = :eventId ");
				inquiry.append("and ee.lanDevice.user.id = :userId");
				Query query = em.createQuery(inquiry.toString());	
				query.setParameter("eventId", eventId);	
				query.setParameter("userId", userId);	
				event=(EventEntity)query.getSingleResult(); 

		}
		catch(NoResultException nre){
			log.debug("Not found event for id "+eventId+" and user id "+userId);
		}
		catch(RuntimeException re){
			log.error("Error finding event by id="+eventId+" and user id="+userId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return event;	
	}
	
	@Override
	@Transactional
	public EventEntity updateEvent(EventEntity event){
		log.debug("start updateEvent: "+event);
		EventEntity mergedEvent=null;
		try {
				mergedEvent=em.merge(event);
		}
		catch(RuntimeException re){
			log.error("Exception updating event: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}
		return mergedEvent;
	}
	
	@Override
	public List<EventEntity> findEventsByUserId(Integer userId){
		log.debug("start findEventsByUserId("+userId+")");
		List<EventEntity> events=null;
		try {
				StringBuilder inquiry=new StringBuilder();
				inquiry.append("select ee from EventEntity ee ");
				inquiry.append("where ee.lanDevice.user.id = :userId ");
				inquiry.append("and ee.lanDevice.deleted = 0 ");
				// The scalar subquery must yield at most one featureValue per product; a product
				// without that feature row fails the comparison and its events are excluded.
				inquiry.append("and 'ON'=(select featureValue from ProductfeatureEntity pfe where pfe.product.id = ee.lanDevice.product.id and feature.featureCode='PLAYBACK')");
				inquiry.append("and ee.deleted = false ");
				inquiry.append("order by ee.dateEvent ");
				Query query = em.createQuery(inquiry.toString());				
				query.setParameter("userId", userId);				
				events=query.getResultList();

		}
		catch(RuntimeException re){
			log.error("Exception occured finding events for user id "+userId+".");
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}							
		}
		return events;	
	}

	@Override
	public List<EventEntity> findEvents(Integer userId, Integer lanDeviceId, Date startRange, Date endRage){
		log.debug("start findEvents(userId="+userId+", lanDeviceId="+lanDeviceId+", startRange="+startRange+", endRage="+endRage+")");
		List<EventEntity> events=null;
		try {
				StringBuilder inquiry=new StringBuilder();
				inquiry.append("select ee from EventEntity ee ");
				inquiry.append("where ee.lanDevice.user.id = :userId ");
				inquiry.append("and ee.lanDevice.deleted = 0 ");
				inquiry.append("and ee.deleted = false ");
				// Naming a device replaces the PLAYBACK check, so one device's events are returned
				// even if its product lacks that feature, while a user-wide search keeps only
				// playback-enabled products.
				if(lanDeviceId!=null)
					inquiry.append("and ee.lanDevice.lanDeviceId = :lanDeviceId ");
				else
					inquiry.append("and 'ON'=(select featureValue from ProductfeatureEntity pfe where pfe.product.id = ee.lanDevice.product.id and feature.featureCode='PLAYBACK')");
				// Both date bounds are inclusive; for example startRange set and endRage null
				// gives every event from startRange onward.
				if(startRange!=null)
					inquiry.append("and ee.dateEvent >= :startRange ");
				if(endRage!=null)
					inquiry.append("and ee.dateEvent <= :endRage ");
				inquiry.append("order by ee.dateEvent ");
				Query query = em.createQuery(inquiry.toString());				
				query.setParameter("userId", userId);
				// Parameters are bound under the same null tests used when appending clauses,
				// because binding a name that is not in the query string is rejected by JPA.
				if(lanDeviceId!=null)
					query.setParameter("lanDeviceId", lanDeviceId);
				if(startRange!=null)
					query.setParameter("startRange", startRange);
				if(endRage!=null)
					query.setParameter("endRage", endRage);
				events=query.getResultList();

		}
		catch(RuntimeException re){
			log.error("Exception occured finding events for user id "+userId+".");
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}			
		}
		return events;	
	}

	@Override
	public Long countCurrentlyStoredEvents(){
		log.debug("start countCurrentlyStoredEvents()");
		Long result=null;
		try {
			StringBuilder inquiry=new StringBuilder();
			inquiry.append("select count(ee) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			Query query = em.createQuery(inquiry.toString());	
			result=(Long)query.getSingleResult();	
		}
		catch(RuntimeException re){
			log.error("Error occured counting currently sored events: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}	
		log.debug("exit countCurrentlyStoredEvents(): "+result);
		return result;
	}

	@Override
	public Long countRecordedImageContentSize() {
		log.debug("start countRecordedImageContentSize()");
		Long result=null;
		try {
			StringBuilder inquiry=new StringBuilder();
			// SUM over an integral attribute yields Long in JPQL, which the cast relies on.
			inquiry.append("select sum(ee.imageFileSize) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			Query query = em.createQuery(inquiry.toString());	
			result=(Long)query.getSingleResult();
			// SUM returns null when no rows match, so an empty table reports 0 here; null is left
			// only for a failed query.
			result=((result==null)?0:result);
		}
		catch(RuntimeException re){
			log.error("Error occured counting recorded image consent size: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}	
		log.debug("exit countRecordedImageContentSize(): "+result);
		return result;
	}

	@Override
	public Long countRecordedVideoContentSize() {
		log.debug("start countRecordedVideoContentSize()");
		// Starting at 0L means a failed query also reports 0, since the assignment below never
		// happens when getSingleResult throws.
		Long result=0L;
		try {
			StringBuilder inquiry=new StringBuilder();
			inquiry.append("select sum(ee.videoFileSize) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			Query query = em.createQuery(inquiry.toString());	
			result=(Long)query.getSingleResult();
			result=((result==null)?0:result);
		}
		catch(RuntimeException re){
			log.error("Error occured counting recorded video consent size: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}	
		log.debug("exit countRecordedVideoContentSize(): "+result);
		return result;
	}

	@Override
	public Integer getMaximumSizeOfStoredVideo() {
		log.debug("start getMaximumSizeOfStoredVideo()");
		Integer result=null;
		try {
			StringBuilder inquiry=new StringBuilder();
			inquiry.append("select max(ee.videoFileSize) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			inquiry.append("and ee.deletedVideo = false ");
			Query query = em.createQuery(inquiry.toString());	
			result=(Integer)query.getSingleResult();
			result=((result==null)?0:result);
		}
		catch(RuntimeException re){
			log.error("Error occured retrieving maximum size of stored video: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}	
		log.debug("exit getMaximumSizeOfStoredVideo(): "+result);
		return result;
	}

	@Override
	public Double getAverageSizeOfStoredVideo() {
		log.debug("start getAverageSizeOfStoredVideo()");
		Double result=null;
		try {
			StringBuilder inquiry=new StringBuilder();
			inquiry.append("select avg(ee.videoFileSize) from EventEntity ee ");
			inquiry.append("where ee.deleted = false ");
			inquiry.append("and ee.deletedVideo = false ");
			Query query = em.createQuery(inquiry.toString());	
			result=(Double)query.getSingleResult();
			result=((result==null)?0:result);
		}
		catch(RuntimeException re){
			log.error("Error occured retrieving average size odf stored video: "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}	
		log.debug("exit getAverageSizeOfStoredVideo(): "+result);
		return result;
	}
	
	@Override
	public EventEntity findLastEventByLanDeviceId(Integer lanDeviceId){
		log.debug("start findLastEventByLanDeviceId(lanDeviceId="+lanDeviceId+")");
		List<EventEntity> events=null;
		try {
				StringBuilder inquiry=new StringBuilder();
				inquiry.append("select ee from EventEntity ee ");
				inquiry.append("where ee.lanDevice.lanDeviceId = :lanDeviceId ");
				inquiry.append("order by ee.dateEvent desc ");
				Query query = em.createQuery(inquiry.toString());				
				query.setParameter("lanDeviceId", lanDeviceId);
				query.setFirstResult(0);
				query.setMaxResults(1);
				events=query.getResultList();

		}
		catch(NoResultException nre){
			log.debug("Not found las event by lanDeviceId="+lanDeviceId+".");
		}		
		catch(RuntimeException re){
			log.error("Error finding last event by lanDeviceId="+lanDeviceId+": "+re.getMessage());
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}							
		}
		// getResultList gives an empty list rather than throwing when nothing matches, so this
		// test is what turns "no events" into null.
		return (events==null || events.isEmpty())?null:events.get(0);	
	}
	
	@Override
	public Long sumUserVideoFileSize(Integer userId){
		log.debug("start sumUserVideoFileSize(userId="+userId+")");
		Long size=null;
		try {
				StringBuilder inquiry=new StringBuilder();
				inquiry.append("select sum(ee.videoFileSize) from EventEntity ee ");
				inquiry.append("where ee.deleted = false ");
				inquiry.append("and ee.deletedVideo = false ");
				inquiry.append("and ee.lanDevice.user.id = :userId ");
				Query query = em.createQuery(inquiry.toString());				
				query.setParameter("userId", userId);
				size=(Long)query.getSingleResult();
				log.debug("exit sumUserVideoFileSize(userId="+userId+"): "+size);
				// Returning inside the try separates the outcomes: 0 when the user has no matching
				// events, null only after an exception.
				return ((size==null)?0L:size);
		}
		catch(RuntimeException re){
			log.error("Error suming size of video files for userId="+userId+": "+re.getMessage());
			if(log.isDebugEnabled())
				re.printStackTrace();							
		}
		return null;	
	}

	@Override
	public Long sumDeviceVideoFileSize(Integer lanDeviceId) {
		log.debug("start sumDeviceVideoFileSize(lanDeviceId="+lanDeviceId+")");
		Long size=null;
		try {
				StringBuilder inquiry=new StringBuilder();
				inquiry.append("select sum(ee.videoFileSize) from EventEntity ee ");
				inquiry.append("where ee.deleted = false ");
				inquiry.append("and ee.deletedVideo = false ");
				inquiry.append("and ee.lanDevice.lanDeviceId = :lanDeviceId ");
				Query query = em.createQuery(inquiry.toString());				
				query.setParameter("lanDeviceId", lanDeviceId);
				size=(Long)query.getSingleResult();
				log.debug("exit sumDeviceVideoFileSize(lanDeviceId="+lanDeviceId+"): "+size);
				return ((size==null)?0L:size);
		}
		catch(RuntimeException re){
			log.error("Error suming size of video files for lanDeviceId="+lanDeviceId+": "+re.getMessage());
			if(log.isDebugEnabled())
				re.printStackTrace();							
		}
		return null;	
	}

	@Override
	public Long countUserEvents(Integer userId) {
		log.debug("start countUserEvents(userId="+userId+")");
		Long count=null;
		try {
				StringBuilder inquiry=new StringBuilder();
				inquiry.append("select count(ee) from EventEntity ee ");
				inquiry.append("where ee.deleted = false ");
				inquiry.append("and ee.lanDevice.user.id = :userId ");
				Query query = em.createQuery(inquiry.toString());				
				query.setParameter("userId", userId);
				count=(Long)query.getSingleResult();
				log.debug("exit countEvents(userId="+userId+"): "+count);
				return ((count==null)?0L:count);
		}
		catch(RuntimeException re){
			log.error("Error counting events for userId="+userId+": "+re.getMessage());
			if(log.isDebugEnabled())
				re.printStackTrace();							
		}
		return null;	
	}

	@Override
	public Long countDeviceEvents(Integer lanDeviceId) {
		log.debug("start countDeviceEvents(lanDeviceId="+lanDeviceId+")");
		Long count=null;
		try {
				StringBuilder inquiry=new StringBuilder();
				inquiry.append("select count(ee) from EventEntity ee ");
				inquiry.append("where ee.deleted = false ");
				inquiry.append("and ee.lanDevice.lanDeviceId = :lanDeviceId ");
				Query query = em.createQuery(inquiry.toString());				
				query.setParameter("lanDeviceId", lanDeviceId);
				count=(Long)query.getSingleResult();
				log.debug("exit countDeviceEvents(lanDeviceId="+lanDeviceId+"): "+count);
				return ((count==null)?0L:count);
		}
		catch(RuntimeException re){
			log.error("Error counting events for lanDeviceId="+lanDeviceId+": "+re.getMessage());
			if(log.isDebugEnabled())
				re.printStackTrace();							
		}
		return null;	
	}

	@Override
	public List<EventEntity> findUserEventsWithVideo(Integer userId) {
		log.debug("start findUserEventsWithVideo(userId="+userId+")");
		List<EventEntity> events=null;
		try {
				StringBuilder inquiry=new StringBuilder();
				inquiry.append("select ee from EventEntity ee ");
				inquiry.append("where ee.lanDevice.user.id = :userId ");
				inquiry.append("and ee.videoFileSize <> NULL ");
				inquiry.append("and ee.videoFileSize > 0 ");
				inquiry.append("and ee.deletedVideo = false ");
				inquiry.append("and ee.deleted = false ");
				inquiry.append("order by ee.dateEvent asc ");
				Query query = em.createQuery(inquiry.toString());				
				query.setParameter("userId", userId);
				events=query.getResultList();
				// An empty list is returned when nothing matches; null is reserved for a query
				// error.
				return events;
		}
		catch(NoResultException nre){
			log.debug("Not found any events with video by userId="+userId+".");
		}
		catch(RuntimeException re){
			log.error("Error finding events with video by userId="+userId+": "+re.getMessage());
			if(log.isDebugEnabled())
				re.printStackTrace();							
		}
		return null;	
	}

	@Override
	public List<EventEntity> findDeviceEventsWithVideo(Integer lanDeviceId) {
		log.debug("start findDeviceEventsWithVideo(lanDeviceId="+lanDeviceId+")");
		List<EventEntity> events=null;
		try {
				StringBuilder inquiry=new StringBuilder();
				inquiry.append("select ee from EventEntity ee ");
				inquiry.append("where ee.lanDevice.lanDeviceId = :lanDeviceId ");
				inquiry.append("and ee.videoFileSize <> NULL ");
				inquiry.append("and ee.videoFileSize > 0 ");
				inquiry.append("and ee.deletedVideo = false ");
				inquiry.append("and ee.deleted = false ");
				inquiry.append("order by ee.dateEvent asc ");
				Query query = em.createQuery(inquiry.toString());				
				query.setParameter("lanDeviceId", lanDeviceId);
				events=query.getResultList();
				return events;
		}
		catch(NoResultException nre){
			log.debug("Not found any events with video by lanDeviceId="+lanDeviceId+".");
		}
		catch(RuntimeException re){
			log.error("Error finding events with video by lanDeviceId="+lanDeviceId+": "+re.getMessage());
			if(log.isDebugEnabled())
				re.printStackTrace();							
		}
		return null;	
	}

	@Override
	public List<EventEntity> findDeviceDeletedEventsWithVideo(Integer lanDeviceId) {
		log.debug("start findDeviceEventsWithVideo(lanDeviceId="+lanDeviceId+")");
		List<EventEntity> events=null;
		try {
				StringBuilder inquiry=new StringBuilder();
				inquiry.append("select ee from EventEntity ee ");
				inquiry.append("where ee.lanDevice.lanDeviceId = :lanDeviceId ");
				inquiry.append("and ee.videoFileSize <> NULL ");
				inquiry.append("and ee.videoFileSize > 0 ");
				inquiry.append("and ee.deletedVideo = false ");
				inquiry.append("and ee.deleted = true ");
				inquiry.append("order by ee.dateEvent asc ");
				Query query = em.createQuery(inquiry.toString());				
				query.setParameter("lanDeviceId", lanDeviceId);
				events=query.getResultList();
				return events;
		}
		catch(NoResultException nre){
			log.debug("Not found any events with video by lanDeviceId="+lanDeviceId+".");
		}
		catch(RuntimeException re){
			log.error("Error finding events with video by lanDeviceId="+lanDeviceId+": "+re.getMessage());
			if(log.isDebugEnabled())
				re.printStackTrace();							
		}
		return null;	
	}


	@Override
	public List<EventEntity> findUserEvents(Integer userId, Integer limit){
		log.debug("start findEvents(userId="+userId+", limit="+limit+")");
		List<EventEntity> events=null;
		try {
				StringBuilder inquiry=new StringBuilder();
				inquiry.append("select ee from EventEntity ee ");
				inquiry.append("where ee.lanDevice.user.id = :userId ");
				inquiry.append("and ee.deleted = false ");
				inquiry.append("order by ee.dateEvent asc ");
				Query query = em.createQuery(inquiry.toString());				
				query.setParameter("userId", userId);
				query.setFirstResult(0);
				// A null limit fails when unboxed to int and a negative one is rejected by
				// setMaxResults; both land in the generic catch and return null.
				query.setMaxResults(limit);
				events=query.getResultList();
				return events;
		}
		catch(NoResultException nre){
			log.debug("Not found any events for userId="+userId+".");
		}
		catch(RuntimeException re){
			log.error("Error finding events for userId="+userId+": "+re.getMessage());
			if(log.isDebugEnabled())
				re.printStackTrace();							
		}
		return null;	
	}


	@Override
	public List<EventEntity> findDeviceEvents(Integer lanDeviceId, Integer limit) {
		log.debug("start findDeviceEvents(lanDeviceId="+lanDeviceId+", limit="+limit+")");
		List<EventEntity> events=null;
		try {
				StringBuilder inquiry=new StringBuilder();
				inquiry.append("select ee from EventEntity ee ");
				inquiry.append("where ee.lanDevice.lanDeviceId = :lanDeviceId ");
				inquiry.append("and ee.deleted = false ");
				inquiry.append("order by ee.dateEvent asc ");
				Query query = em.createQuery(inquiry.toString());				
				query.setParameter("lanDeviceId", lanDeviceId);
				query.setFirstResult(0);
				query.setMaxResults(limit);
				events=query.getResultList();
				return events;
		}
		catch(NoResultException nre){
			log.debug("Not found any events for lanDeviceId="+lanDeviceId+".");
		}
		catch(RuntimeException re){
			log.error("Error finding events for lanDeviceId="+lanDeviceId+": "+re.getMessage());
			if(log.isDebugEnabled())
				re.printStackTrace();							
		}
		return null;	
	}

	@Override
	public EventEntity getActiveEvent(Integer lanDeviceId) {
		log.info("start getActiveEvent(lanDeviceId="+lanDeviceId+")");
		EventEntity event=null;
        try {
            StringBuilder inquiry=new StringBuilder();
            inquiry.append("select e from EventEntity e ");
            inquiry.append("where e.lanDevice.lanDeviceId = :lanDeviceId ");
			inquiry.append("and e.deleted = false ");
			inquiry.append("and e.dateStopRequested is not null ");
			inquiry.append("and e.dateStopRequested > :now ");
			inquiry.append("and e.dateStopped is null ");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("lanDeviceId", lanDeviceId);
			// "Now" is taken from this server's clock at call time, so an event stops being active
			// as soon as dateStopRequested passes.
			query.setParameter("now", new Date());

            // Two active events for one device make getSingleResult throw
            // NonUniqueResultException, which is logged as an error and yields null.
            event = (EventEntity)query.getSingleResult();
        }
        catch (NoResultException e) {
			log.debug("No active event found for device with lanDeviceId="+lanDeviceId+".");
        }
        catch(RuntimeException re){
            log.error("Error getting active event for lan device wit laDeviceId="+lanDeviceId+": "+re.getMessage()+".");
			if(log.isDebugEnabled()){
				re.printStackTrace();
			}
		}

		log.info("end getActiveEvent(lanDeviceId="+lanDeviceId+"): "+event+".");
		return event;
	}

	@Override
	@Transactional
	public int setEventsAsDeleted(List<Integer> eventIds) {
		// A null list throws here, before the try block, so that exception is neither caught nor
		// logged.
		log.info("start setEventsAsDeleted(eventIds="+eventIds.toString()+")");
		int updated=0;
		try {
			StringBuilder inquiry=new StringBuilder();
			inquiry.append("update EventEntity e ");
			inquiry.append("set e.deleted = true ");
			inquiry.append("where e.eventId in ( :eventIds ) ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("eventIds",eventIds);
			// A bulk update bypasses the persistence context, so EventEntity instances already
			// loaded in it keep their old deleted value until refreshed.
			updated = query.executeUpdate();
		}
		catch(RuntimeException re){
			log.error("Error setting events as deleted");
			if(log.isDebugEnabled())
				re.printStackTrace();
			// This is the one method that rethrows; with the exception leaving a @Transactional
			// method, Spring rolls the transaction back by default.
			throw re;
		}
		log.info("end setEventsAsDeleted(eventIds="+eventIds.toString()+")");
		return updated;
	}
}
