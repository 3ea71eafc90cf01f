/*
 * Maps the landeviceproductlog table, which records that a LAN device was linked to a product at a
 * given time. Each row holds required references to one LanDeviceEntity and one ProductEntity,
 * plus the timestamp when it was added. Its id comes from the landeviceproductlog_seq sequence on
 * first persist, and the one-argument constructor exists only to build a reference by id.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.Date;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "landeviceproductlog")
public class LanDeviceProductlogEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "landeviceproductlog_seq")
	@SequenceGenerator(name = "landeviceproductlog_seq", sequenceName = "landeviceproductlog_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "landeviceproductlog_id")
	private Integer landeviceProductlogId;
	/**
	 * Many log rows may point to the same device. optional false marks the association as
	 * required, so setLandevice must be called before the row is persisted.
	 */
	@JoinColumn(name = "landevice_id", referencedColumnName = "landevice_id")
	@ManyToOne(optional = false)
	private LanDeviceEntity landevice;
	@JoinColumn(name = "product_id", referencedColumnName = "product_id")
	@ManyToOne(optional = false)
	private ProductEntity product;
	/**
	 * TemporalType.TIMESTAMP keeps both the date and the time of day. No constructor sets this
	 * field, so callers must call setDateAdded before persisting.
	 */
	@Basic(optional = false)
	@Column(name = "date_added")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateAdded;

	public LanDeviceProductlogEntity() {
	}

	public LanDeviceProductlogEntity(Integer landeviceProductlogId) {
		this.landeviceProductlogId = landeviceProductlogId;
	}

	public Integer getLandeviceProductlogId() {
		return landeviceProductlogId;
	}

	public void setLandeviceProductlogId(Integer landeviceProductlogId) {
		this.landeviceProductlogId = landeviceProductlogId;
	}

	public LanDeviceEntity getLandevice() {
		return landevice;
	}

	public void setLandevice(LanDeviceEntity landevice) {
		this.landevice = landevice;
	}

	public ProductEntity getProduct() {
		return product;
	}

	public void setProduct(ProductEntity product) {
		this.product = product;
	}

	public Date getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(Date dateAdded) {
		this.dateAdded = dateAdded;
	}

	/**
	 * Prints only the id, so the two associations are not read.
	 */
	@Override
	public String toString() {
		return "LanDeviceProductlogEntity [landeviceProductlogId=" + landeviceProductlogId + "]";
	}
}
