/*
 * Maps one row of the event table to a JPA entity whose id comes from the event_seq database
 * sequence and which must point at a LanDeviceEntity through the landevice_id join column. Besides
 * the timestamp and size columns it keeps two boolean flags, deleted and deletedVideo, with
 * deletedVideoDate alongside. equals and hashCode compare every column field plus the device.
 * toString prints just the id, and dump prints the scalar fields. toDTO copies the state into the
 * shared Event model, reducing the device to its id and name, so the device must be set before it
 * is called.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.solrivo.hm.WebViewer.shared.model.Event;

@Entity
@Table(name = "event")
public class EventEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * With allocationSize 1 each insert takes one event_seq value directly. On instances built
     * with the no-arg constructor the field stays null until persist assigns it.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.AUTO, generator="event_seq")
    @SequenceGenerator(name="event_seq", sequenceName="event_seq", allocationSize=1)
    @Basic(optional = false)
    @Column(name = "event_id")
    private Integer eventId;
    /**
     * optional=false marks dateEvent, eventtrigger, deletedVideo and deleted as required. The
     * four-argument constructor fills exactly these plus the id.
     */
    @Basic(optional = false)
    @Column(name = "date_event")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateEvent;
    /**
     * The four request, start and stop timestamps are nullable, and toDTO copies each one
     * unchanged, null included.
     */
    @Column(name = "date_start_requested")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateStartRequested;
    @Column(name = "date_started")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateStarted;
    @Column(name = "date_stopped")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateStopped;
    @Column(name = "date_stop_requested")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateStopRequested;
    @Basic(optional = false)
    @Column(name = "eventtrigger")
    private String eventtrigger;
    /**
     * Wrapped Integer sizes let the columns hold null. toDTO passes imageFileSize on but does not
     * copy videoFileSize.
     */
    @Column(name = "video_file_size")
    private Integer videoFileSize;
    @Basic(optional = false)
    @Column(name = "deleted_video")
    private boolean deletedVideo;
    @Basic(optional = false)
    @Column(name = "deleted")
    private boolean deleted;
    /**
     * optional=false makes the device link required, and toDTO reads the device's id and name
     * through it. An entity whose lanDevice is still null throws NullPointerException there.
     */
    @JoinColumn(name = "landevice_id", referencedColumnName = "landevice_id")
    @ManyToOne(optional = false)
    private LanDeviceEntity lanDevice;
    @Column(name = "image_file_size")
    private Integer imageFileSize;
    @Column(name = "deleted_video_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date deletedVideoDate;

    /**
     * No-arg constructor used by JPA when loading rows; every field starts as null or false.
     */
    public EventEntity() {
    }

    /**
     * Sets only the id and leaves every column marked optional=false unset.
     */
    public EventEntity(Integer eventId) {
        this.eventId = eventId;
    }

    /**
     * Fills the id and the four required scalar columns. The device and all nullable fields stay
     * null and must be set separately before toDTO is called.
     */
    public EventEntity(Integer eventId, Date dateEvent, String eventtrigger, boolean deletedVideo, boolean deleted) {
        this.eventId = eventId;
        this.dateEvent = dateEvent;
        this.eventtrigger = eventtrigger;
        this.deletedVideo = deletedVideo;
        this.deleted = deleted;
    }

    public Integer getEventId() {
        return eventId;
    }

    public void setEventId(Integer eventId) {
        this.eventId = eventId;
    }

    public Date getDateEvent() {
        return dateEvent;
    }

    public void setDateEvent(Date dateEvent) {
        this.dateEvent = dateEvent;
    }

    public Date getDateStartRequested() {
        return dateStartRequested;
    }

    public void setDateStartRequested(Date dateStartRequested) {
        this.dateStartRequested = dateStartRequested;
    }

    public Date getDateStarted() {
        return dateStarted;
    }

    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    public Date getDateStopped() {
        return dateStopped;
    }

    public void setDateStopped(Date dateStopped) {
        this.dateStopped = dateStopped;
    }

    public Date getDateStopRequested() {
        return dateStopRequested;
    }

    public void setDateStopRequested(Date dateStopRequested) {
        this.dateStopRequested = dateStopRequested;
    }

    public String getEventtrigger() {
        return eventtrigger;
    }

    public void setEventtrigger(String eventtrigger) {
        this.eventtrigger = eventtrigger;
    }

    public Integer getVideoFileSize() {
        return videoFileSize;
    }

    public void setVideoFileSize(Integer videoFileSize) {
        this.videoFileSize = videoFileSize;
    }

    public boolean getDeletedVideo() {
        return deletedVideo;
    }

    public void setDeletedVideo(boolean deletedVideo) {
        this.deletedVideo = deletedVideo;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public LanDeviceEntity getLanDevice() {
        return lanDevice;
    }

    public void setLanDevice(LanDeviceEntity lanDevice) {
        this.lanDevice = lanDevice;
    }

    public Integer getImageFileSize() {
        return imageFileSize;
    }

    public void setImageFileSize(Integer imageFileSize) {
        this.imageFileSize = imageFileSize;
    }

    public Date getDeletedVideoDate() {
        return deletedVideoDate;
    }

    public void setDeletedVideoDate(Date deletedVideoDate) {
        this.deletedVideoDate = deletedVideoDate;
    }

    /**
     * Folds every column field and the device into a 31-based polynomial, with each boolean
     * contributing 1231 or 1237, the values Boolean.hashCode uses. Because mutable fields and the
     * generated id all feed it, the hash changes when the entity is persisted or edited. An
     * instance must therefore not stay in a hash-based collection across such changes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dateEvent == null) ? 0 : dateEvent.hashCode());
        result = prime * result + ((dateStartRequested == null) ? 0 : dateStartRequested.hashCode());
        result = prime * result + ((dateStarted == null) ? 0 : dateStarted.hashCode());
        result = prime * result + ((dateStopRequested == null) ? 0 : dateStopRequested.hashCode());
        result = prime * result + ((dateStopped == null) ? 0 : dateStopped.hashCode());
        result = prime * result + (deleted ? 1231 : 1237);
        result = prime * result + (deletedVideo ? 1231 : 1237);
        result = prime * result + ((eventId == null) ? 0 : eventId.hashCode());
        result = prime * result + ((eventtrigger == null) ? 0 : eventtrigger.hashCode());
        result = prime * result + ((imageFileSize == null) ? 0 : imageFileSize.hashCode());
        // Calls lanDevice.hashCode, so hashing an event also hashes its device.
        result = prime * result + ((lanDevice == null) ? 0 : lanDevice.hashCode());
        result = prime * result + ((videoFileSize == null) ? 0 : videoFileSize.hashCode());
        result = prime * result + ((deletedVideoDate == null) ? 0 : deletedVideoDate.hashCode());
        return result;
    }

    /**
     * Two events are equal only when they have exactly the same class and every column field and
     * the device match, with two nulls counting as a match. It checks the same fields hashCode
     * hashes, which keeps equal objects at equal hashes. For example, two unsaved events with
     * equal fields and null ids compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The getClass comparison means an instance of any subclass never equals an instance of
        // this exact class.
        if (getClass() != obj.getClass())
            return false;
        EventEntity other = (EventEntity) obj;
        if (dateEvent == null) {
            if (other.dateEvent != null)
                return false;
        } else if (!dateEvent.equals(other.dateEvent))
            return false;
        if (dateStartRequested == null) {
            if (other.dateStartRequested != null)
                return false;
        } else if (!dateStartRequested.equals(other.dateStartRequested))
            return false;
        if (dateStarted == null) {
            if (other.dateStarted != null)
                return false;
        } else if (!dateStarted.equals(other.dateStarted))
            return false;
        if (dateStopRequested == null) {
            if (other.dateStopRequested != null)
                return false;
        } else if (!dateStopRequested.equals(other.dateStopRequested))
            return false;
        if (dateStopped == null) {
            if (other.dateStopped != null)
                return false;
        } else if (!dateStopped.equals(other.dateStopped))
            return false;
        if (deleted != other.deleted)
            return false;
        if (deletedVideo != other.deletedVideo)
            return false;
        if (eventId == null) {
            if (other.eventId != null)
                return false;
        } else if (!eventId.equals(other.eventId))
            return false;
        if (eventtrigger == null) {
            if (other.eventtrigger != null)
                return false;
        } else if (!eventtrigger.equals(other.eventtrigger))
            return false;
        if (imageFileSize == null) {
            if (other.imageFileSize != null)
                return false;
        } else if (!imageFileSize.equals(other.imageFileSize))
            return false;
        // Delegates to LanDeviceEntity.equals, so the result depends on how devices compare.
        if (lanDevice == null) {
            if (other.lanDevice != null)
                return false;
        } else if (!lanDevice.equals(other.lanDevice))
            return false;
        if (videoFileSize == null) {
            if (other.videoFileSize != null)
                return false;
        } else if (!videoFileSize.equals(other.videoFileSize))
            return false;
        if (deletedVideoDate == null) {
            if (other.deletedVideoDate != null)
                return false;
        } else if (!deletedVideoDate.equals(other.deletedVideoDate))
            return false;
        return true;
    }

    /**
     * Short form with the id only; dump() lists all fields.
     */
    @Override
    public String toString() {
        return "EventEntity [eventId=" + eventId + "]";
    }
    
    /**
     * Lists the scalar fields but not lanDevice, so building the string never reads the related
     * entity. Date fields print through Date.toString.
     */
    public String dump() {
        return "EventEntity [eventId=" + eventId + ", dateEvent=" + dateEvent + ", dateStartRequested="
                + dateStartRequested + ", dateStarted=" + dateStarted + ", dateStopped=" + dateStopped
                + ", dateStopRequested=" + dateStopRequested + ", eventtrigger=" + eventtrigger + ", videoFileSize="
                + videoFileSize + ", deletedVideo=" + deletedVideo + ", deleted=" + deleted + ", imageFileSize="
                + imageFileSize + ", deletedVideoDate=" + deletedVideoDate + "]";
    }

    /**
     * Builds a fresh Event from the current field values, and the device contributes only its id
     * and its name as the camera name. All other copied fields pass through as they are, nulls
     * included.
     */
    public Event toDTO() {
        Event event = new Event();
        
        event.setEventId(eventId);
        // Dereferences lanDevice, so it must be non-null at this point.
        event.setLanDeviceId(lanDevice.getLanDeviceId());
        event.setCameraName(lanDevice.getName());
        event.setDateEvent(dateEvent);
        event.setImageFileSize(imageFileSize);
        event.setEventTrigger(eventtrigger);
        event.setDateStartRequested(dateStartRequested);
        event.setDateStarted(dateStarted);
        event.setDateStopRequested(dateStopRequested);
        event.setDateStopped(dateStopped);
        event.setDeletedVideo(deletedVideo);
        event.setDeletedVideoDate(deletedVideoDate);
        event.setDeleted(deleted);
        
        return event;
    }
}
