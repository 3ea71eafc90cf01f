package pl.solrivo.restserver.db.dao;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.restserver.db.main.EventEntity;

public interface EventDAO {
    
    /**
     * Save/create the specified event in the database. Event should not be already stored in database (it should not have id
     * specified).
     */
    @Transactional
    public EventEntity createEvent(EventEntity event);
    
    /**
     * Find event in db with specifed id.
     * @param eventId
     * @return entity if exists, null otherwise
     */
    public EventEntity findEventById(Integer eventId);
    
    /**
     * Find event in db with specifed userId and eventId.
     */
    public EventEntity findEventByIdAndUserId(Integer eventId, Integer userId);
    
    /**
     * Updates the specified event in db. If entity with matching id already exists in db, 
     * its field are updated with matching entity, otherwise new entry is created in db. 
     *  
     */
    @Transactional
    public EventEntity updateEvent(EventEntity event);
    
    /**
     * Return list of events for a given userId
     */
    public List<EventEntity> findEventsByUserId(Integer userId);	
    
    /**
     * Return list of events which match params:
     * - userId
     * - deviceId
     * - date between startDate and endDate
     */
    public List<EventEntity> findEvents(Integer userId, Integer deviceId, Date startDate, Date endDate);
    
	public Long countCurrentlyStoredEvents();
	public Long countRecordedImageContentSize();
	public Long countRecordedVideoContentSize();

	public Integer getMaximumSizeOfStoredVideo();
	public Double getAverageSizeOfStoredVideo();
	
	public EventEntity findLastEventByLanDeviceId(Integer lanDeviceId);
	
	public Long sumUserVideoFileSize(Integer userId);
	public Long sumDeviceVideoFileSize(Integer deviceId);
	
	public Long countUserEvents(Integer userId);
	public Long countDeviceEvents(Integer deviceId);
	
	public List<EventEntity> findUserEventsWithVideo(Integer userId);
	public List<EventEntity> findDeviceEventsWithVideo(Integer deviceId);
	
	public List<EventEntity> findDeviceDeletedEventsWithVideo(Integer deviceId);
	
	public List<EventEntity> findUserEvents(Integer userId, Integer size);
	public List<EventEntity> findDeviceEvents(Integer deviceId, Integer size);

	/**
	 * Returns currently opened event for the device
	 */
	public EventEntity getActiveEvent(Integer deviceId);

	/**
	 * Marks the events with eventIds as deleted
	 *
	 * @param eventIds
	 * List of event ids
	 */
	@Transactional
	public int setEventsAsDeleted(List<Integer> eventIds);
}
