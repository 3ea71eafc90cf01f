/*
 * Holds the settings needed to reach one video stream and carries them as a GWT-serializable,
 * JAXB-bindable model: the address and ports, credentials, main and "Low" stream paths and
 * resolutions, snapshot paths, RTSP-over-HTTP paths, and nested ICE and control parameters. All
 * state is in public mutable fields. Callers fill these fields directly, and nothing in the class
 * checks them. hashCode and equals are built over the same 22 fields, so two instances are
 * interchangeable as map keys or set members only when every field matches.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VideoStreamParams implements IsSerializable {
	private static final long serialVersionUID = -5774077495269151992L;
	
	/**
	 * Both constants pass through GWT RPC because the enum also implements IsSerializable; equals
	 * compares them by identity.
	 */
	public static enum VideoStreamParamType implements IsSerializable{
		HTTP_TCP(), HTTP_ICE();
	}
	
	/**
	 * Every field is a wrapper or reference type, so null is a legal "not set" value, and
	 * hashCode, equals and toString all handle it.
	 */
	public Integer lanDeviceId;
	public Integer gcId;
	public VideoStreamParamType type;
	public String address;
	public Integer port;
	public String user;
	public String pass;
	public String path;
	public String resolution;
	/**
	 * Each "Low" field pairs with the same field without the suffix, but nothing in this class
	 * enforces that both are set together.
	 */
	public String pathLow;
	public String resolutionLow;
	public String snapshotPath;
	public String snapshotPathLow;
	public String pathRTSPOverHTTPGET;
	public String pathLowRTSPOverHTTPGET;
	public String pathRTSPOverHTTPPOST;
	public String pathLowRTSPOverHTTPPOST;
	/**
	 * A Boolean rather than a boolean, so it has three states: null, true and false.
	 */
	public Boolean hasNativeRtspOverHttp;
	public Integer rtspPort;
	public Integer rtspOverHttpPort;
	/**
	 * iceParams and controlParams are bound as nested XML elements, and their own equals and
	 * hashCode are used by the methods below.
	 */
	@XmlElement
	public ICEParams iceParams;
	@XmlElement
	public ControlParams controlParams;
	
	/**
	 * Folds the fields with the usual 31-multiplier scheme, with null counted as 0. A field that
	 * is added here must also be added to equals, or equal objects could hash differently. As a
	 * worked example, the first step with address "a" gives 31 * 1 + 97 = 128. Int overflow in
	 * later steps simply wraps. Because the fields are public and mutable, changing one after the
	 * object is stored in a hash-based collection changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result
				+ ((controlParams == null) ? 0 : controlParams.hashCode());
		result = prime * result + ((gcId == null) ? 0 : gcId.hashCode());
		result = prime * result
				+ ((iceParams == null) ? 0 : iceParams.hashCode());
		result = prime * result
				+ ((lanDeviceId == null) ? 0 : lanDeviceId.hashCode());
		result = prime * result + ((pass == null) ? 0 : pass.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((pathLow == null) ? 0 : pathLow.hashCode());
		result = prime
				* result
				+ ((pathLowRTSPOverHTTPGET == null) ? 0
						: pathLowRTSPOverHTTPGET.hashCode());
		result = prime
				* result
				+ ((pathLowRTSPOverHTTPPOST == null) ? 0
						: pathLowRTSPOverHTTPPOST.hashCode());
		result = prime
				* result
				+ ((pathRTSPOverHTTPGET == null) ? 0 : pathRTSPOverHTTPGET
						.hashCode());
		result = prime
				* result
				+ ((pathRTSPOverHTTPPOST == null) ? 0 : pathRTSPOverHTTPPOST
						.hashCode());
		result = prime * result + ((port == null) ? 0 : port.hashCode());
		result = prime * result
				+ ((resolution == null) ? 0 : resolution.hashCode());
		result = prime * result
				+ ((resolutionLow == null) ? 0 : resolutionLow.hashCode());
		result = prime * result
				+ ((snapshotPath == null) ? 0 : snapshotPath.hashCode());
		result = prime * result
				+ ((snapshotPathLow == null) ? 0 : snapshotPathLow.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		result = prime * result + ((rtspPort == null) ? 0 : rtspPort.hashCode());
		result = prime * result + ((rtspOverHttpPort == null) ? 0 : rtspOverHttpPort.hashCode());
		result = prime * result + ((hasNativeRtspOverHttp == null) ? 0 : hasNativeRtspOverHttp.hashCode());
		return result;
	}
	
	/**
	 * Walks the same 22 fields as hashCode and returns false at the first mismatch. Two nulls
	 * count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is compared rather than instanceof, so a subclass instance never equals a plain
		// VideoStreamParams.
		if (getClass() != obj.getClass())
			return false;
		VideoStreamParams other = (VideoStreamParams) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (controlParams == null) {
			if (other.controlParams != null)
				return false;
		} else if (!controlParams.equals(other.controlParams))
			return false;
		if (gcId == null) {
			if (other.gcId != null)
				return false;
		} else if (!gcId.equals(other.gcId))
			return false;
		if (iceParams == null) {
			if (other.iceParams != null)
				return false;
		} else if (!iceParams.equals(other.iceParams))
			return false;
		if (lanDeviceId == null) {
			if (other.lanDeviceId != null)
				return false;
		} else if (!lanDeviceId.equals(other.lanDeviceId))
			return false;
		if (pass == null) {
			if (other.pass != null)
				return false;
		} else if (!pass.equals(other.pass))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (pathLow == null) {
			if (other.pathLow != null)
				return false;
		} else if (!pathLow.equals(other.pathLow))
			return false;
		if (pathLowRTSPOverHTTPGET == null) {
			if (other.pathLowRTSPOverHTTPGET != null)
				return false;
		} else if (!pathLowRTSPOverHTTPGET.equals(other.pathLowRTSPOverHTTPGET))
			return false;
		if (pathLowRTSPOverHTTPPOST == null) {
			if (other.pathLowRTSPOverHTTPPOST != null)
				return false;
		} else if (!pathLowRTSPOverHTTPPOST
				.equals(other.pathLowRTSPOverHTTPPOST))
			return false;
		if (pathRTSPOverHTTPGET == null) {
			if (other.pathRTSPOverHTTPGET != null)
				return false;
		} else if (!pathRTSPOverHTTPGET.equals(other.pathRTSPOverHTTPGET))
			return false;
		if (pathRTSPOverHTTPPOST == null) {
			if (other.pathRTSPOverHTTPPOST != null)
				return false;
		} else if (!pathRTSPOverHTTPPOST.equals(other.pathRTSPOverHTTPPOST))
			return false;
		if (port == null) {
			if (other.port != null)
				return false;
		} else if (!port.equals(other.port))
			return false;
		if (resolution == null) {
			if (other.resolution != null)
				return false;
		} else if (!resolution.equals(other.resolution))
			return false;
		if (resolutionLow == null) {
			if (other.resolutionLow != null)
				return false;
		} else if (!resolutionLow.equals(other.resolutionLow))
			return false;
		if (snapshotPath == null) {
			if (other.snapshotPath != null)
				return false;
		} else if (!snapshotPath.equals(other.snapshotPath))
			return false;
		if (snapshotPathLow == null) {
			if (other.snapshotPathLow != null)
				return false;
		} else if (!snapshotPathLow.equals(other.snapshotPathLow))
			return false;
		// != is enough here because enum constants are singletons, and it also treats two nulls as
		// equal.
		if (type != other.type)
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		if (rtspPort == null) {
			if (other.rtspPort != null)
				return false;
		} else if (!rtspPort.equals(other.rtspPort))
			return false;
		if (rtspOverHttpPort == null) {
			if (other.rtspOverHttpPort != null)
				return false;
		} else if (!rtspOverHttpPort.equals(other.rtspOverHttpPort))
			return false;
		if (hasNativeRtspOverHttp == null) {
			if (other.hasNativeRtspOverHttp != null)
				return false;
		} else if (!hasNativeRtspOverHttp.equals(other.hasNativeRtspOverHttp))
			return false;
		return true;
	}

	/**
	 * Lists every field except pass, so the password never appears in log output built from this
	 * string.
	 */
	@Override
	public String toString() {
		return "VideoStreamParams [lanDeviceId=" + lanDeviceId + ", gcId="
				+ gcId + ", type=" + type + ", address=" + address + ", port="
				+ port + ", user=" + user + ", path=" + path + ", resolution="
				+ resolution + ", pathLow=" + pathLow + ", resolutionLow="
				+ resolutionLow + ", snapshotPath=" + snapshotPath
				+ ", snapshotPathLow=" + snapshotPathLow
				+ ", pathRTSPOverHTTPGET=" + pathRTSPOverHTTPGET
				+ ", pathLowRTSPOverHTTPGET=" + pathLowRTSPOverHTTPGET
				+ ", pathRTSPOverHTTPPOST=" + pathRTSPOverHTTPPOST
				+ ", pathLowRTSPOverHTTPPOST=" + pathLowRTSPOverHTTPPOST
				+ ", iceParams=" + iceParams + ", controlParams="
				+ controlParams + ", rtspPort=" + rtspPort
				+ ", rtspOverHttpPort=" + rtspOverHttpPort
				+ ", hasNativeRtspOverHttp=" + hasNativeRtspOverHttp + "]";
	}
}
