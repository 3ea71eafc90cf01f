/*
 * Holds one string per pan and zoom command of a camera, carried over GWT RPC and mapped by JAXB
 * through its getter and setter pairs. Any command may be null, and equals, hashCode and toString
 * treat null as a value of its own. Two instances match only when every command string is equal or
 * null on both sides.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ControlParams implements IsSerializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The seven command fields have no defaults; a fresh instance has all of them null.
	 */
	private String panLeft;
	private String panRight;
	private String panUp;
	private String panDown;
	private String panCenter;
	private String zoomIn;
	private String zoomOut;
	
	public String getPanLeft() {
		return panLeft;
	}
	public void setPanLeft(String panLeft) {
		this.panLeft = panLeft;
	}
	public String getPanRight() {
		return panRight;
	}
	public void setPanRight(String panRight) {
		this.panRight = panRight;
	}
	public String getPanUp() {
		return panUp;
	}
	public void setPanUp(String panUp) {
		this.panUp = panUp;
	}
	public String getPanDown() {
		return panDown;
	}
	public void setPanDown(String panDown) {
		this.panDown = panDown;
	}
	public String getPanCenter() {
		return panCenter;
	}
	public void setPanCenter(String panCenter) {
		this.panCenter = panCenter;
	}
	public String getZoomIn() {
		return zoomIn;
	}
	public void setZoomIn(String zoomIn) {
		this.zoomIn = zoomIn;
	}
	public String getZoomOut() {
		return zoomOut;
	}
	public void setZoomOut(String zoomOut) {
		this.zoomOut = zoomOut;
	}
	
	/**
	 * Overrides Object.hashCode without the annotation, folding the seven fields in a fixed order
	 * as 31*result plus the field hash, with null counting as 0. With every field null the result
	 * is 31^7, which wraps in int arithmetic to 1742810335.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((panCenter == null) ? 0 : panCenter.hashCode());
		result = prime * result
				+ ((panDown == null) ? 0 : panDown.hashCode());
		result = prime * result
				+ ((panLeft == null) ? 0 : panLeft.hashCode());
		result = prime * result
				+ ((panRight == null) ? 0 : panRight.hashCode());
		result = prime * result + ((panUp == null) ? 0 : panUp.hashCode());
		result = prime * result + ((zoomIn == null) ? 0 : zoomIn.hashCode());
		result = prime * result
				+ ((zoomOut == null) ? 0 : zoomOut.hashCode());
		return result;
	}
	/**
	 * Checks the same seven fields as hashCode, keeping the two consistent; the getClass
	 * comparison means a subclass instance never equals a plain ControlParams.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ControlParams other = (ControlParams) obj;
		if (panCenter == null) {
			if (other.panCenter != null)
				return false;
		} else if (!panCenter.equals(other.panCenter))
			return false;
		if (panDown == null) {
			if (other.panDown != null)
				return false;
		} else if (!panDown.equals(other.panDown))
			return false;
		if (panLeft == null) {
			if (other.panLeft != null)
				return false;
		} else if (!panLeft.equals(other.panLeft))
			return false;
		if (panRight == null) {
			if (other.panRight != null)
				return false;
		} else if (!panRight.equals(other.panRight))
			return false;
		if (panUp == null) {
			if (other.panUp != null)
				return false;
		} else if (!panUp.equals(other.panUp))
			return false;
		if (zoomIn == null) {
			if (other.zoomIn != null)
				return false;
		} else if (!zoomIn.equals(other.zoomIn))
			return false;
		if (zoomOut == null) {
			if (other.zoomOut != null)
				return false;
		} else if (!zoomOut.equals(other.zoomOut))
			return false;
		return true;
	}
	
	public String toString() {
		return "ControlParams [panLeft=" + panLeft + ", panRight=" + panRight
				+ ", panUp=" + panUp + ", panDown=" + panDown + ", panCenter="
				+ panCenter + ", zoomIn=" + zoomIn + ", zoomOut=" + zoomOut
				+ "]";
	}
}
