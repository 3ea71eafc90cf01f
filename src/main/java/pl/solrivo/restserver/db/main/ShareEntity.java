/*
 * Maps the share table. Each row records that a LAN device is shared, with an email and a name,
 * and is optionally tied to a user. The device link is required and the user link is not. The id
 * comes from share_seq when the row is first persisted.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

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

@Entity
@Table(name = "share")
public class ShareEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "share_seq")
	@SequenceGenerator(name = "share_seq", sequenceName = "share_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "share_id")
	private Integer shareId;
	@Column(name = "email")
	private String email;
	@Column(name = "name")
	private String name;
	/**
	 * Unlike lanDevice, this association has no optional false, so user_id may be null.
	 */
	@JoinColumn(name = "user_id", referencedColumnName = "id")
	@ManyToOne
	private UserEntity user;
	/**
	 * Required; many shares may point to the same device.
	 */
	@JoinColumn(name = "landevice_id", referencedColumnName = "landevice_id")
	@ManyToOne(optional = false)
	private LanDeviceEntity lanDevice;

	public ShareEntity() {
	}

	public ShareEntity(Integer shareId) {
		this.shareId = shareId;
	}

	/**
	 * Sets every column except name, which stays null until setName is called.
	 */
	public ShareEntity(Integer shareId, String email, LanDeviceEntity lanDevice, UserEntity user) {
		this.shareId = shareId;
		this.email = email;
		this.lanDevice = lanDevice;
		this.user = user;
	}

	public Integer getShareId() {
		return shareId;
	}

	public void setShareId(Integer shareId) {
		this.shareId = shareId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public LanDeviceEntity getLanDevice() {
		return lanDevice;
	}

	public void setLanDevice(LanDeviceEntity lanDevice) {
		this.lanDevice = lanDevice;
	}

	/**
	 * Prints only the id, so neither association is read.
	 */
	@Override
	public String toString() {
		return "ShareEntity [shareId=" + shareId + "]";
	}
}
