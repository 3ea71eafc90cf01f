/*
 * Maps a row of the userproductlog table that links one user to one product, together with the
 * time the link was added. Both references are mapped as non-optional, and dateAdded is a required
 * timestamp. No equals or hashCode is defined, so two instances are equal only if they are the
 * same object.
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
@Table(name = "userproductlog")
public class UserproductlogEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * With allocationSize 1, each insert takes the next userproductlog_seq value from the
	 * database.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "userproductlog_seq")
	@SequenceGenerator(name = "userproductlog_seq", sequenceName = "userproductlog_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "userproductlog_id")
	private Integer userproductlogId;
	/**
	 * user_id refers to UserEntity's id column, while product_id refers to ProductEntity's
	 * product_id column, not to an id column.
	 */
	@JoinColumn(name = "user_id", referencedColumnName = "id")
	@ManyToOne(optional = false)
	private UserEntity user;
	@JoinColumn(name = "product_id", referencedColumnName = "product_id")
	@ManyToOne(optional = false)
	private ProductEntity product;
	@Basic(optional = false)
	@Column(name = "date_added")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateAdded;

	public UserproductlogEntity() {
	}

	public UserproductlogEntity(Integer userproductlogId) {
		this.userproductlogId = userproductlogId;
	}

	public Integer getUserproductlogId() {
		return userproductlogId;
	}

	public void setUserproductlogId(Integer userproductlogId) {
		this.userproductlogId = userproductlogId;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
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
	 * Prints only the id, so the user and product are not loaded just to build the string.
	 */
	@Override
	public String toString() {
		return "UserproductlogEntity [userproductlogId=" + userproductlogId + "]";
	}
}
