/*
 * Describes a device type by class, make and model, together with its driver class and the
 * firmware version and file tied to it, for transfer over GWT RPC and JAXB. It is a plain value
 * holder: every field has a getter and setter. equals, hashCode and toString all cover the full
 * set of seven fields, including the numeric id.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;

import com.google.gwt.user.client.rpc.IsSerializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeviceDesc implements IsSerializable, Serializable {

	private static final long serialVersionUID = -7224337287405573519L;

	/**
	 * Integer rather than int, so the id may be null; equals and hashCode both handle that case.
	 */
	private Integer deviceDescId;
	private String classDevice;
	private String make;
	private String model;
	/**
	 * Holds a class name as a plain string; nothing here loads or checks it.
	 */
	private String driverclass;
	private String firmwareVersion;
	private String firmwareFile;
	
	public Integer getDeviceDescId() {
		return deviceDescId;
	}

	public void setDeviceDescId(Integer deviceDescId) {
		this.deviceDescId = deviceDescId;
	}

	public String getClassDevice() {
		return classDevice;
	}

	public void setClassDevice(String classDevice) {
		this.classDevice = classDevice;
	}

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getDriverclass() {
		return driverclass;
	}

	public void setDriverclass(String driverclass) {
		this.driverclass = driverclass;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getFirmwareFile() {
		return firmwareFile;
	}

	public void setFirmwareFile(String firmwareFile) {
		this.firmwareFile = firmwareFile;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each field is folded in as 31*result plus its hash, with null as 0, so seven null fields
		// give 31^7, which wraps to 1742810335 in int arithmetic.
		result = prime * result + ((classDevice == null) ? 0 : classDevice.hashCode());
		result = prime * result + ((deviceDescId == null) ? 0 : deviceDescId.hashCode());
		result = prime * result + ((driverclass == null) ? 0 : driverclass.hashCode());
		result = prime * result + ((make == null) ? 0 : make.hashCode());
		result = prime * result + ((model == null) ? 0 : model.hashCode());
		result = prime * result + ((firmwareVersion == null) ? 0 : firmwareVersion.hashCode());
		result = prime * result + ((firmwareFile == null) ? 0 : firmwareFile.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof, so a subclass instance is never equal to a plain
		// DeviceDesc.
		if (getClass() != obj.getClass())
			return false;
		DeviceDesc other = (DeviceDesc) obj;
		if (classDevice == null) {
			if (other.classDevice != null)
				return false;
		} else if (!classDevice.equals(other.classDevice))
			return false;
		// The id takes part in equality, so two descriptions with identical make, model, driver
		// and firmware but different ids are not equal.
		if (deviceDescId == null) {
			if (other.deviceDescId != null)
				return false;
		} else if (!deviceDescId.equals(other.deviceDescId))
			return false;
		if (driverclass == null) {
			if (other.driverclass != null)
				return false;
		} else if (!driverclass.equals(other.driverclass))
			return false;
		if (make == null) {
			if (other.make != null)
				return false;
		} else if (!make.equals(other.make))
			return false;
		if (model == null) {
			if (other.model != null)
				return false;
		} else if (!model.equals(other.model))
			return false;
		if (firmwareVersion == null) {
			if (other.firmwareVersion != null)
				return false;
		} else if (!firmwareVersion.equals(other.firmwareVersion))
			return false;
		if (firmwareFile == null) {
			if (other.firmwareFile != null)
				return false;
		} else if (!firmwareFile.equals(other.firmwareFile))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints all seven fields; a null field appears as the word null.
		return "DeviceDesc [deviceDescId=" + deviceDescId + ", classDevice=" + classDevice + ", make=" + make + ", model=" + model + ", driverclass="
				+ driverclass + ", firmwareVersion=" + firmwareVersion + ", firmwareFile=" + firmwareFile + "]";
	}
	
}
