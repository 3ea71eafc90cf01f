/*
 * Wraps an UpdateSettingStatus value from the shared model package in an XML root element so it
 * can be returned from a REST method. The empty constructor serves the binding framework, and
 * equality depends only on the wrapped status.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;

@XmlRootElement
public class UpdateSettingStatusResponse {

	public UpdateSettingStatus status;

	public UpdateSettingStatusResponse() {
	}

	public UpdateSettingStatusResponse(UpdateSettingStatus status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		UpdateSettingStatusResponse other = (UpdateSettingStatusResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "UpdateSettingStatusResponse [status=" + status + "]";
	}

}
