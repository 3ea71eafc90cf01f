/*
 * Carries one event record as a plain bean of nullable wrapper and Date fields with nothing
 * computed, so every value is exactly what a caller or a deserializer set. It implements
 * IsSerializable so GWT RPC can pass it between client and server, and XmlRootElement lets JAXB
 * marshal it as a root element through its getter and setter pairs. The five Date properties whose
 * getters carry DatetimeAdapter are converted by that adapter instead of JAXB's default Date form.
 * equals, hashCode and toString all cover the same seventeen fields, so two instances match only
 * when every field matches.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import pl.solrivo.restserver.rest.response.DatetimeAdapter;

/**
 * JAXB and GWT RPC both build instances through the implicit no-argument constructor, so adding a
 * constructor with parameters also requires declaring an explicit no-argument one.
 */
@XmlRootElement
public class Event implements IsSerializable {

	/**
	 * Every field is a wrapper type rather than a primitive, so null can stand for a value that
	 * was never set; a missing number stays null instead of reading as 0.
	 */
	private Integer eventId;
	private Integer lanDeviceId;
	private String cameraName;
	private Date dateEvent;
	private Integer imageFileSize;
	private String eventTrigger;
	private Integer duration;
	private Date dateStartRequested;
	private Date dateStarted;
	private Date dateStopRequested;
	private Date dateStopped;
	private Integer videoFileSize;
	/**
	 * snapshotExist, videoExist, deletedVideo and deleted are Boolean, so a caller unboxing one of
	 * them into a boolean while it is still null gets a NullPointerException.
	 */
	private Boolean snapshotExist;
	private Boolean videoExist;
	private Boolean deletedVideo;
	private Date deletedVideoDate;
	private Boolean deleted;

	public Integer getEventId() {
		return eventId;
	}

	public void setEventId(Integer eventId) {
		this.eventId = eventId;
	}

	public Integer getLanDeviceId() {
		return lanDeviceId;
	}

	public void setLanDeviceId(Integer lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
	}

	public String getCameraName() {
		return cameraName;
	}

	public void setCameraName(String cameraName) {
		this.cameraName = cameraName;
	}

	/**
	 * The adapter sits on the getter because JAXB's default access binds this class through its
	 * public getter and setter pairs; when unmarshalling, the matching setter receives the Date
	 * the adapter produced.
	 */
	@XmlJavaTypeAdapter(value = DatetimeAdapter.class, type = java.util.Date.class)
	public Date getDateEvent() {
		return dateEvent;
	}

	public void setDateEvent(Date dateEvent) {
		this.dateEvent = dateEvent;
	}

	public Integer getImageFileSize() {
		return imageFileSize;
	}

	public void setImageFileSize(Integer imageFileSize) {
		this.imageFileSize = imageFileSize;
	}

	public String getEventTrigger() {
		return eventTrigger;
	}

	public void setEventTrigger(String eventTrigger) {
		this.eventTrigger = eventTrigger;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	@XmlJavaTypeAdapter(value = DatetimeAdapter.class, type = java.util.Date.class)
	public Date getDateStartRequested() {
		return dateStartRequested;
	}

	public void setDateStartRequested(Date dateStartRequested) {
		this.dateStartRequested = dateStartRequested;
	}

	@XmlJavaTypeAdapter(value = DatetimeAdapter.class, type = java.util.Date.class)
	public Date getDateStarted() {
		return dateStarted;
	}

	public void setDateStarted(Date dateStarted) {
		this.dateStarted = dateStarted;
	}

	@XmlJavaTypeAdapter(value = DatetimeAdapter.class, type = java.util.Date.class)
	public Date getDateStopRequested() {
		return dateStopRequested;
	}

	public void setDateStopRequested(Date dateStopRequested) {
		this.dateStopRequested = dateStopRequested;
	}

	@XmlJavaTypeAdapter(value = DatetimeAdapter.class, type = java.util.Date.class)
	public Date getDateStopped() {
		return dateStopped;
	}

	public void setDateStopped(Date dateStopped) {
		this.dateStopped = dateStopped;
	}

	public Integer getVideoFileSize() {
		return videoFileSize;
	}

	public void setVideoFileSize(Integer videoFileSize) {
		this.videoFileSize = videoFileSize;
	}

	public Boolean getSnapshotExist() {
		return snapshotExist;
	}

	public void setSnapshotExist(Boolean snapshotExist) {
		this.snapshotExist = snapshotExist;
	}

	public Boolean getVideoExist() {
		return videoExist;
	}

	public void setVideoExist(Boolean videoExist) {
		this.videoExist = videoExist;
	}

	public Boolean getDeletedVideo() {
		return deletedVideo;
	}

	public void setDeletedVideo(Boolean deletedVideo) {
		this.deletedVideo = deletedVideo;
	}

	public Date getDeletedVideoDate() {
		return deletedVideoDate;
	}

	public void setDeletedVideoDate(Date deletedVideoDate) {
		this.deletedVideoDate = deletedVideoDate;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Folds each field's hash into result as result = 31 * result + h, using 0 for null, in the
	 * fixed order below; int arithmetic wraps on overflow, which only scrambles the value and does
	 * not matter for a hash. It uses the same seventeen fields as equals, so equal events always
	 * hash equally, and a field added to one method must be added to the other. Every field is
	 * mutable and feeds the hash, so an instance must not be changed while it is a key in a
	 * hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cameraName == null) ? 0 : cameraName.hashCode());
		result = prime * result + ((dateEvent == null) ? 0 : dateEvent.hashCode());
		result = prime * result + ((dateStartRequested == null) ? 0 : dateStartRequested.hashCode());
		result = prime * result + ((dateStarted == null) ? 0 : dateStarted.hashCode());
		result = prime * result + ((dateStopRequested == null) ? 0 : dateStopRequested.hashCode());
		result = prime * result + ((dateStopped == null) ? 0 : dateStopped.hashCode());
		result = prime * result + ((duration == null) ? 0 : duration.hashCode());
		result = prime * result + ((eventId == null) ? 0 : eventId.hashCode());
		result = prime * result + ((eventTrigger == null) ? 0 : eventTrigger.hashCode());
		result = prime * result + ((imageFileSize == null) ? 0 : imageFileSize.hashCode());
		result = prime * result + ((lanDeviceId == null) ? 0 : lanDeviceId.hashCode());
		result = prime * result + ((videoFileSize == null) ? 0 : videoFileSize.hashCode());
		result = prime * result + ((snapshotExist == null) ? 0 : snapshotExist.hashCode());
		result = prime * result + ((videoExist == null) ? 0 : videoExist.hashCode());
		result = prime * result + ((deletedVideo == null) ? 0 : deletedVideo.hashCode());
		result = prime * result + ((deletedVideoDate == null) ? 0 : deletedVideoDate.hashCode());
		result = prime * result + ((deleted == null) ? 0 : deleted.hashCode());
		return result;
	}

	/**
	 * Compares the same fields as hashCode with a null-safe pattern: two nulls match, null never
	 * matches a value, and otherwise the field's own equals decides, so two Dates match when their
	 * millisecond times are equal. It returns false at the first field that differs.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes rather than using instanceof means a subclass instance never
		// equals a plain Event, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		Event other = (Event) obj;
		if (cameraName == null) {
			if (other.cameraName != null)
				return false;
		} else if (!cameraName.equals(other.cameraName))
			return false;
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
		if (duration == null) {
			if (other.duration != null)
				return false;
		} else if (!duration.equals(other.duration))
			return false;
		if (eventId == null) {
			if (other.eventId != null)
				return false;
		} else if (!eventId.equals(other.eventId))
			return false;
		if (eventTrigger == null) {
			if (other.eventTrigger != null)
				return false;
		} else if (!eventTrigger.equals(other.eventTrigger))
			return false;
		if (imageFileSize == null) {
			if (other.imageFileSize != null)
				return false;
		} else if (!imageFileSize.equals(other.imageFileSize))
			return false;
		if (lanDeviceId == null) {
			if (other.lanDeviceId != null)
				return false;
		} else if (!lanDeviceId.equals(other.lanDeviceId))
			return false;
		if (videoFileSize == null) {
			if (other.videoFileSize != null)
				return false;
		} else if (!videoFileSize.equals(other.videoFileSize))
			return false;
		if (snapshotExist == null) {
			if (other.snapshotExist != null)
				return false;
		} else if (!snapshotExist.equals(other.snapshotExist))
			return false;
		if (videoExist == null) {
			if (other.videoExist != null)
				return false;
		} else if (!videoExist.equals(other.videoExist))
			return false;
		if (deletedVideo == null) {
			if (other.deletedVideo != null)
				return false;
		} else if (!deletedVideo.equals(other.deletedVideo))
			return false;
		if (deletedVideoDate == null) {
			if (other.deletedVideoDate != null)
				return false;
		} else if (!deletedVideoDate.equals(other.deletedVideoDate))
			return false;
		if (deleted == null) {
			if (other.deleted != null)
				return false;
		} else if (!deleted.equals(other.deleted))
			return false;
		return true;
	}

	/**
	 * Lists every field in declaration order on one line, with Dates printed through Date.toString
	 * and null fields printed as the word null.
	 */
	@Override
	public String toString() {
		return "Event [eventId=" + eventId + ", lanDeviceId=" + lanDeviceId + ", cameraName=" + cameraName + ", dateEvent=" + dateEvent + ", imageFileSize=" + imageFileSize + ", eventTrigger="
				+ eventTrigger + ", duration=" + duration + ", dateStartRequested=" + dateStartRequested + ", dateStarted=" + dateStarted + ", dateStopRequested=" + dateStopRequested
				+ ", dateStopped=" + dateStopped + ", videoFileSize=" + videoFileSize + ", snapshotExist=" + snapshotExist + ", videoExist=" + videoExist + ", deletedVideo=" + deletedVideo
				+ ", deletedVideoDate=" + deletedVideoDate + ", deleted=" + deleted + "]";
	}

}
