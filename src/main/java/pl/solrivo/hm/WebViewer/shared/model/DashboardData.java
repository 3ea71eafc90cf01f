/*
 * Represents one dashboard statistic as a name taken from DashboadDataId and a value kept as text;
 * both fields decide equality and the hash.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class DashboardData implements IsSerializable {

	/**
	 * Serializable for GWT RPC so that these identifiers can reach the client; the set mixes
	 * counts with content sizes.
	 */
	public static enum DashboadDataId implements IsSerializable {
		REGISTERED_USERS_COUNT, ACTIVATED_GCS_COUNT, CONFIGURED_CAMERAS_COUNT, MANUAL_CONFIGURATION_CAMERAS_COUNT, CURRENTLY_STORED_EVENTS_COUNT, RECORDED_VIDEO_CONTENT_SIZE, RECORDED_IMAGE_CONTENT_SIZE, MAXIMUM_SIZE_OF_STORED_VIDEO, AVERAGE_SIZE_OF_STORED_VIDEO, CURRENTLY_CONNECTED_GCS_COUNT
	}

	private DashboadDataId name;
	/**
	 * Kept as text rather than a number, so this one field can serve every identifier whatever its
	 * unit; any parsing is up to the reader.
	 */
	private String value;

	public DashboardData() {
	}

	public DashboadDataId getName() {
		return name;
	}

	public void setName(DashboadDataId name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DashboardData other = (DashboardData) obj;
		return Objects.equals(name, other.name)
				&& Objects.equals(value, other.value);
	}

	@Override
	public String toString() {
		return "DashboardData [name=" + name + ", value=" + value + "]";
	}

}
