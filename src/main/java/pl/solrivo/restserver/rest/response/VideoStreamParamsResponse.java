/*
 * Pairs a lookup status with an optional VideoStreamParams as an XML root element. The
 * one-argument constructor leaves the params null, while the two-argument one sets both fields.
 * Equality and hashing cover both fields.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import pl.solrivo.hm.WebViewer.shared.model.VideoStreamParams;

@XmlRootElement
public class VideoStreamParamsResponse {

	public static enum VideoStreamResponseStatus {
		OK, INVALIDID, DEVICENOTFOUND
	}

	public VideoStreamResponseStatus status;
	public VideoStreamParams videoStreamParams;

	public VideoStreamParamsResponse() {
	}

	public VideoStreamParamsResponse(VideoStreamResponseStatus status) {
		this.status = status;
	}

	public VideoStreamParamsResponse(VideoStreamResponseStatus status, VideoStreamParams videoStreamParams) {
		this.status = status;
		this.videoStreamParams = videoStreamParams;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, videoStreamParams);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		VideoStreamParamsResponse other = (VideoStreamParamsResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(videoStreamParams, other.videoStreamParams);
	}

	@Override
	public String toString() {
		// Uses the params object's own toString, and prints "null" when no params were given.
		return "VideoStreamParamsResponse [status=" + status + ", videoStreamParams=" + videoStreamParams + "]";
	}

}
