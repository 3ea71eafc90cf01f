/*
 * Reports how an incoming event was handled: a status from the nested enum and, where one is
 * given, the resulting Event, both public fields bound by JAXB.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.Event;

@XmlRootElement
public class ProcessEventResponse {

	public static enum ProcessEventStatus {
		SUCCESS, ERROR, FAILED_ALARMOUTSIDEPERIOD, FAILED_AUDIODETECTIONDISABLED, FAILED_EXCEEDEDALARMLIMIT, FAILED_EXCEEDEDEXPIRYDATED, FAILED_INVALIDDEVICEID, FAILED_INVALIDMEDIATYPE, FAILED_INVALIDTRIGGERTYPE, FAILED_MOTIONDETECTIONDISABLED, FAILED_NODEVICEFOUND, FAILED_PERIODEXCEEDED, FAILED_PRODUCTWITHOUTALARMSUPPORT
	}

	public ProcessEventStatus status;
	public Event event;

	public ProcessEventResponse() {
	}

	/**
	 * Leaves event null.
	 */
	public ProcessEventResponse(ProcessEventStatus status) {
		this.status = status;
	}

	public ProcessEventResponse(ProcessEventStatus status, Event event) {
		this.status = status;
		this.event = event;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, event);
	}

	/**
	 * Compares status and event with Objects.equals. A subclass instance never equals this class,
	 * because getClass must match exactly.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ProcessEventResponse other = (ProcessEventResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(event, other.event);
	}

	@Override
	public String toString() {
		return "ProcessEventResponse [status=" + status + ", event=" + event + "]";
	}

}
