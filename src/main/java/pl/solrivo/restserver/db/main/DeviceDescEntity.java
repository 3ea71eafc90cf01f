/*
 * JPA mapping for the devicedesc table, where each row describes a device by class, make, model,
 * driver class and firmware. Entities convert to and from the DeviceDesc DTO. LAN device rows
 * point back to a description through their deviceDesc field and are loaded lazily. equals and
 * hashCode compare the id and the six scalar columns but ignore the LAN device list, and toString
 * is short while dump prints every scalar.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import pl.solrivo.hm.WebViewer.shared.model.DeviceDesc;

@Entity
@Table(name = "devicedesc")
public class DeviceDescEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated from devicedesc_seq one value per insert, so a new entity has a null id until it
     * is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "devicedesc_seq")
    @SequenceGenerator(name = "devicedesc_seq", sequenceName = "devicedesc_seq", allocationSize = 1)
    @Basic(optional = false)
    @Column(name = "devicedesc_id")
    private Integer deviceDescId;

    /**
     * The four optional=false columns must be set before persisting. The firmware columns may stay
     * null.
     */
    @Basic(optional = false)
    @Column(name = "class")
    private String classDevice;

    @Basic(optional = false)
    @Column(name = "make")
    private String make;

    @Basic(optional = false)
    @Column(name = "model")
    private String model;

    @Basic(optional = false)
    @Column(name = "driverclass")
    private String driverclass;

    /**
     * The owning side is LanDeviceEntity.deviceDesc, so changing only this list does not alter any
     * foreign key. The list is loaded when first accessed, not together with the description.
     */
    @OneToMany(mappedBy = "deviceDesc", fetch = FetchType.LAZY)
    private List<LanDeviceEntity> lanDevices;

    @Column(name = "firmware_version")
    private String firmwareVersion;

    @Column(name = "firmware_file")
    private String firmwareFile;

    public DeviceDescEntity() {
    }

    public DeviceDescEntity(Integer deviceDescId) {
        this.deviceDescId = deviceDescId;
    }

    /**
     * Leaves both firmware fields and the LAN device list null.
     */
    public DeviceDescEntity(Integer deviceDescId, String classDevice, String make, String model,
            String driverclass) {
        this.deviceDescId = deviceDescId;
        this.classDevice = classDevice;
        this.make = make;
        this.model = model;
        this.driverclass = driverclass;
    }

    /**
     * Copies every scalar from the DTO, including its id, so the result can stand for an existing
     * row. The LAN device list stays null, and a null DTO throws NullPointerException.
     */
    public DeviceDescEntity(DeviceDesc deviceDesc) {
        this.classDevice = deviceDesc.getClassDevice();
        this.deviceDescId = deviceDesc.getDeviceDescId();
        this.driverclass = deviceDesc.getDriverclass();
        this.make = deviceDesc.getMake();
        this.model = deviceDesc.getModel();
        this.firmwareVersion = deviceDesc.getFirmwareVersion();
        this.firmwareFile = deviceDesc.getFirmwareFile();
    }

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

    public List<LanDeviceEntity> getLanDevices() {
        return lanDevices;
    }

    public void setLanDevices(List<LanDeviceEntity> lanDevices) {
        this.lanDevices = lanDevices;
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
        // Mixes the same seven fields that equals compares, so equal objects hash alike. Worked
        // example with every field null: the value is 1*31^7 = 27512614111, which wraps in int to
        // 1742810335.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((classDevice == null) ? 0 : classDevice.hashCode());
        result = prime * result + ((deviceDescId == null) ? 0 : deviceDescId.hashCode());
        result = prime * result + ((driverclass == null) ? 0 : driverclass.hashCode());
        result = prime * result + ((make == null) ? 0 : make.hashCode());
        result = prime * result + ((model == null) ? 0 : model.hashCode());
        result = prime * result + ((firmwareFile == null) ? 0 : firmwareFile.hashCode());
        result = prime * result + ((firmwareVersion == null) ? 0 : firmwareVersion.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeviceDescEntity other = (DeviceDescEntity) obj;
        if (classDevice == null) {
            if (other.classDevice != null)
                return false;
        } else if (!classDevice.equals(other.classDevice))
            return false;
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
        if (firmwareFile == null) {
            if (other.firmwareFile != null) {
                return false;
            }
        }
        else if (!firmwareFile.equals(other.firmwareFile)) {
            return false;
        }
        if (firmwareVersion == null) {
            if (other.firmwareVersion != null) {
                return false;
            }
        }
        else if (!firmwareVersion.equals(other.firmwareVersion)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "DeviceDesc [deviceDescId=" + deviceDescId + "]";
    }

    /**
     * Lists every scalar column for diagnostics. The LAN device list is left out, so calling dump
     * never triggers its lazy load.
     */
    public String dump() {
        return "DeviceDesc [deviceDescId=" + deviceDescId + ", classDevice=" + classDevice
                + ", make=" + make + ", model=" + model + ", driverclass=" + driverclass
                + ", firmwareVersion=" + firmwareVersion + ", firmwareFile=" + firmwareFile + "]";
    }

    /**
     * Convert this entity to Data Trancefer Object.
     *
     * @return deviceDesc in DTO format.
     */
    public DeviceDesc toDTO() {
        // Copies the seven scalar fields. The LAN devices are not carried into the DTO, so
        // building it never touches the lazy list.
        DeviceDesc dto = new DeviceDesc();
        dto.setClassDevice(classDevice);
        dto.setDeviceDescId(deviceDescId);
        dto.setDriverclass(driverclass);
        dto.setMake(make);
        dto.setModel(model);
        dto.setFirmwareVersion(firmwareVersion);
        dto.setFirmwareFile(firmwareFile);
        return dto;
    }

    /**
     * Convert list of entities to Data Trancefer Objects.
     *
     * @return deviceDescs in DTO format.
     */
    public static List<DeviceDesc> toDTOs(List<DeviceDescEntity> deviceDescs) {
        // Keeps the input order. An empty input gives an empty list, and a null input throws
        // NullPointerException.
        List<DeviceDesc> dtos = new ArrayList<DeviceDesc>();
        for (DeviceDescEntity deviceDesc : deviceDescs) {
            dtos.add(deviceDesc.toDTO());
        }
        return dtos;
    }
}
