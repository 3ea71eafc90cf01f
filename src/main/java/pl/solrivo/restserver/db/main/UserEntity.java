/*
 * Maps one row of the user table to a JPA entity, with named queries that find a user by username
 * or id and count users added or logged in within a date range. Soft deletion is kept in the
 * integer deleted column rather than by removing rows, and isDeleted turns that column into a
 * boolean. toDTO copies the profile fields into the shared User model and leaves out password,
 * salt, ssoId, password and login dates, product, SSO service, devices and roles. Equality and
 * hashing go by id alone.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;

@Entity
@Table(name = "user")
@NamedQueries({
		// FIND_BY_USERNAME only matches rows with deleted = 0, so a soft-deleted user cannot be
		// found by username, while FIND_BY_ID still returns it. Both count queries include the
		// start and end dates, and a user whose lastLoginDate is null is never counted as active.
		@NamedQuery(name = "UserEntity.FIND_BY_USERNAME",
				query = "select u from UserEntity u where u.username = :id and u.deleted = 0"),
		@NamedQuery(name = "UserEntity.FIND_BY_ID",
				query = "select u from UserEntity u where u.id = :id"),
		@NamedQuery(name = "UserEntity.COUNT_CREATED_USERS_IN_RANGE",
				query = "select count(u) from UserEntity u where u.addedDate >= :startDate and u.addedDate <= :endDate"),
		@NamedQuery(name = "UserEntity.COUNT_ACTIVE_USERS_IN_RANGE",
				query = "select count(u) from UserEntity u where u.lastLoginDate >= :startDate and u.lastLoginDate <= :endDate") })
public class UserEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	// With allocationSize 1, each insert takes the next user_seq value from the database. id stays
	// null until the entity is persisted, unless it is set by hand.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "user_seq")
	@SequenceGenerator(name = "user_seq", sequenceName = "user_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "id")
	private Integer id;
	@Basic(optional = false)
	@Column(name = "username")
	private String username;
	@Column(name = "password")
	private String password;
	@Column(name = "password_salt")
	private String passwordSalt;
	@Column(name = "email")
	private String email;
	@Column(name = "firstname")
	private String firstname;
	@Column(name = "lastname")
	private String lastname;
	@Column(name = "address")
	private String address;
	@Column(name = "town")
	private String town;
	@Column(name = "zip_code")
	private String zipCode;
	@Column(name = "state")
	private String state;
	@Column(name = "country")
	private String country;
	@Column(name = "language")
	private String language;
	@Column(name = "log_conf")
	private String logConf;
	@Column(name = "activation_code")
	private String activationCode;
	@Column(name = "change_password_code")
	private String changePasswordCode;
	@Column(name = "sso_id")
	private String ssoId;
	@Basic(optional = false)
	@Column(name = "mailing")
	private boolean mailing;
	@Basic(optional = false)
	@Column(name = "added_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date addedDate;
	@Column(name = "password_creation_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date passwordCreationDate;
	@Column(name = "last_login_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastLoginDate;
	@Column(name = "deleted_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date deletedDate;
	// Zero means a live user. isDeleted treats null as not deleted and any other value as deleted,
	// but the username query excludes every row whose value is not exactly 0.
	@Basic(optional = false)
	@Column(name = "deleted")
	private Integer deleted;
	@JoinColumn(name = "product_id", referencedColumnName = "product_id")
	@ManyToOne
	private ProductEntity product;
	@JoinColumn(name = "sso_service_id", referencedColumnName = "sso_service_id")
	@ManyToOne
	private SSOServiceEntity ssoService;
	// These sets are the inverse side, mapped by the user field of LanDeviceEntity and
	// GatewayClientEntity. Changing only these sets does not change the user link stored on the
	// device rows.
	@OneToMany(mappedBy = "user")
	private Set<LanDeviceEntity> lanDevices;
	@OneToMany(mappedBy = "user")
	private Set<GatewayClientEntity> gatewayClients;
	// This side owns the userrole join table. user_id points at this entity's id and role_id
	// points at RoleEntity's id, so changes to roles are written to userrole.
	@ManyToMany
	@JoinTable(name = "userrole", joinColumns = @JoinColumn(name = "user_id", referencedColumnName = "id"),
			inverseJoinColumns = @JoinColumn(name = "role_id", referencedColumnName = "id"))
	private Set<RoleEntity> roles;

	public UserEntity() {
	}

	public UserEntity(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	// Sets only the password column and leaves passwordSalt as it was. Use the two-argument
	// overload when the salt changes as well.
	public void setPassword(String password) {
		this.password = password;
	}

	public String getPasswordSalt() {
		return passwordSalt;
	}

	public void setPasswordSalt(String passwordSalt) {
		this.passwordSalt = passwordSalt;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLogConf() {
		return logConf;
	}

	public void setLogConf(String logConf) {
		this.logConf = logConf;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public String getChangePasswordCode() {
		return changePasswordCode;
	}

	public void setChangePasswordCode(String changePasswordCode) {
		this.changePasswordCode = changePasswordCode;
	}

	public String getSsoId() {
		return ssoId;
	}

	public void setSsoId(String ssoId) {
		this.ssoId = ssoId;
	}

	public Date getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(Date addedDate) {
		this.addedDate = addedDate;
	}

	public Date getPasswordCreationDate() {
		return passwordCreationDate;
	}

	public void setPasswordCreationDate(Date passwordCreationDate) {
		this.passwordCreationDate = passwordCreationDate;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public Date getDeletedDate() {
		return deletedDate;
	}

	public void setDeletedDate(Date deletedDate) {
		this.deletedDate = deletedDate;
	}

	public ProductEntity getProduct() {
		return product;
	}

	public void setProduct(ProductEntity product) {
		this.product = product;
	}

	public SSOServiceEntity getSsoService() {
		return ssoService;
	}

	public void setSsoService(SSOServiceEntity ssoService) {
		this.ssoService = ssoService;
	}

	public Set<LanDeviceEntity> getLanDevices() {
		return lanDevices;
	}

	public void setLanDevices(Set<LanDeviceEntity> lanDevices) {
		this.lanDevices = lanDevices;
	}

	public Set<GatewayClientEntity> getGatewayClients() {
		return gatewayClients;
	}

	public void setGatewayClients(Set<GatewayClientEntity> gatewayClients) {
		this.gatewayClients = gatewayClients;
	}

	public Set<RoleEntity> getRoles() {
		return roles;
	}

	public void setRoles(Set<RoleEntity> roles) {
		this.roles = roles;
	}

	public boolean isMailing() {
		return mailing;
	}

	public void setMailing(boolean mailing) {
		this.mailing = mailing;
	}

	// Returns the raw column value, which may be null or any integer. Callers that only need a yes
	// or no should use isDeleted.
	public Integer getDeleted() {
		return deleted;
	}

	// For example, null and 0 give false, while 1 or 2 give true.
	public boolean isDeleted() {
		return deleted != null && !deleted.equals(0);
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	/**
	 * Stores a password hash together with the salt it was made with.
	 */
	public void setPassword(String password, String passwordSalt) {
		this.password = password;
		this.passwordSalt = passwordSalt;
	}

	// Compares the role's code with each RoleEntity name, one by one. A null roles set, or one
	// with no matching name, gives false.
	public boolean hasRole(AuthenticationUtils.Role role) {
		if (roles == null)
			return false;
		for (RoleEntity r : roles) {
			if (role.getCode().equals(r.getName()))
				return true;
		}
		return false;
	}

	// Creates the set on first use, so a new entity with no roles can take one. Whether a role
	// already in the set is added again depends on RoleEntity's equals and hashCode.
	public void addRole(RoleEntity role) {
		if (roles == null)
			roles = new HashSet<RoleEntity>();
		roles.add(role);
	}

	// The boolean deleted flag comes from isDeleted, not from the raw Integer. The activation and
	// change-password codes are copied into the DTO as they are.
	public User toDTO() {
		User dto = new User();
		dto.setId(id);
		dto.setUsername(username);
		dto.setEmail(email);
		dto.setFirstname(firstname);
		dto.setLastname(lastname);
		dto.setAddress(address);
		dto.setTown(town);
		dto.setZipCode(zipCode);
		dto.setState(state);
		dto.setCountry(country);
		dto.setLanguage(language);
		dto.setLogConf(logConf);
		dto.setActivationCode(activationCode);
		dto.setChangePasswordCode(changePasswordCode);
		dto.setMailing(mailing);
		dto.setAddedDate(addedDate);
		dto.setDeletedDate(deletedDate);
		dto.setDeleted(isDeleted());
		return dto;
	}

	// Keeps the order of the input list, and an empty list gives an empty list. A null list throws
	// NullPointerException when the loop starts.
	public static List<User> toDTOs(List<UserEntity> users) {
		List<User> dtos = new ArrayList<User>();
		for (UserEntity user : users) {
			dtos.add(user.toDTO());
		}
		return dtos;
	}

	// Gives a longer description than toString, with profile and deletion fields. It does not
	// include the password or salt.
	public String dump() {
		return "UserEntity [id=" + id + ", username=" + username + ", email=" + email + ", firstname=" + firstname + ", lastname="
				+ lastname + ", language=" + language + ", addedDate=" + addedDate + ", deleted=" + deleted + ", deletedDate="
				+ deletedDate + "]";
	}


	// Two unsaved entities with null id both hash to 0. Once an id is assigned, the hash changes
	// to the id's hash.
	@Override
	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}

	// Both objects must be of exactly the same class. An entity with a null id equals only itself,
	// and otherwise equality is decided by comparing ids.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		UserEntity other = (UserEntity) obj;
		return id != null && id.equals(other.id);
	}

	@Override
	public String toString() {
		return "UserEntity [id=" + id + "]";
	}
}
