/*
 * Manages web accounts tied to a gateway device identified by haId: creating them, listing them,
 * changing their passwords and soft-deleting them. Every public operation first checks its
 * arguments, then calls authorize. Authorize passes only while the device is connected and its
 * public IP equals the caller's IP. A user belongs to a device when an undeleted gateway client
 * with that haId points at an undeleted user holding the WEBACCOUNT role. getUsers builds that
 * set, and it drives the account limit, the listing and the ownership checks. Each operation
 * reports failures through its own exception type, picked by the matching throwIf overload.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.RoleDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.security.PasswordHashGenerator;
import pl.solrivo.restserver.rest.validator.PasswordValidator;
import pl.solrivo.restserver.rest.validator.UsernameValidator;
import pl.solrivo.restserver.service.ChangeWebAccountPasswordException;
import pl.solrivo.restserver.service.GetWebAccountsException;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.WebAccountService;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

@Service
public class WebAccountServiceImpl implements WebAccountService {
	
	private static Logger log = Logger.getLogger(WebAccountServiceImpl.class);
	
	private PasswordHashGenerator passwordHashGenerator;
	
	private UserDAO userDAO;
	
	private GatewayDeviceConnectionService gatewayDeviceConnection;
	
	private ProductManagementService productManagementService;
	
	private GatewayClientDAO gatewayClientDAO;
	
	private UsernameValidator usernameValidator;
	
	private PasswordValidator passwordValidator;
	
	private SystemSupport systemSupport;
	
	private ParameterService parameterService;
	
	private LanDeviceService lanDeviceService;
	
	private RoleDAO roleDAO;

	
	
	@Autowired
	@Required
	public void setPasswordHashGenerator(PasswordHashGenerator passwordHashGenerator) {
		this.passwordHashGenerator = passwordHashGenerator;
	}

	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	@Autowired
	@Required
	public void setGatewayDeviceConnection(GatewayDeviceConnectionService gatewayDeviceConnection) {
		this.gatewayDeviceConnection = gatewayDeviceConnection;
	}	
	
	@Autowired
	@Required
	public void setProductManagementService(ProductManagementService productManagementService) {
		this.productManagementService = productManagementService;
	}

	@Autowired
	@Required
	public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
		this.gatewayClientDAO = gatewayClientDAO;
	}

	@Autowired
	@Required
	public void setUsernameValidator(UsernameValidator usernameValidator) {
		this.usernameValidator = usernameValidator;
	}

	@Autowired
	@Required
	public void setPasswordValidator(PasswordValidator passwordValidator) {
		this.passwordValidator = passwordValidator;
	}
	
	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}
	
	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Autowired
	@Required
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}

	@Autowired
	@Required
	public void setRoleDAO(RoleDAO roleDAO) {
		this.roleDAO = roleDAO;
	}

	/**
	 * The checks run in a fixed order and the first one that fails decides the error code. For
	 * example, a blank username and a blank password together give NO_USERNAME. The username-taken
	 * check runs before authorize, so a taken name is reported before the device is looked at.
	 * After the user is stored, the product is logged and the device is activated for the new
	 * user; an ERROR status throws after the user was stored.
	 */
	@Override
	@Transactional
	public void createAccount(String username, String password, String haId, String requestIp) {
		log.trace("start createWebAccount(username="+username+", haId="+haId+", "
				+ "requestIp="+requestIp+")");
		
		throwIf(StringUtils.isBlank(username), CreateWebAccountException.ErrorCode.NO_USERNAME);
		throwIf(StringUtils.isBlank(password), CreateWebAccountException.ErrorCode.NO_PASSWORD);
		throwIf(StringUtils.isBlank(haId), CreateWebAccountException.ErrorCode.NO_HAID);
		throwIf(StringUtils.isBlank(requestIp), CreateWebAccountException.ErrorCode.NO_REQUEST_IP);
		throwIf(!usernameValidator.validate(username), CreateWebAccountException.ErrorCode.INVALID_USERNAME);
		throwIf(isUsernameTaken(username), CreateWebAccountException.ErrorCode.USERNAME_TAKEN);
		throwIf(!passwordValidator.validate(password), CreateWebAccountException.ErrorCode.INVALID_PASSWORD);
		throwIf(!authorize(haId, requestIp), CreateWebAccountException.ErrorCode.UNAUTHORIZED);
		throwIf(isWebAccountLimitReached(haId), CreateWebAccountException.ErrorCode.LIMIT_REACHED);

		UserEntity user = new UserEntity();
		user.setUsername(username);
		
		// random unique id, used as the email local part and as the first name
		String uniqueId = systemSupport.randomUUID();
		user.setEmail(getEmail(uniqueId));
		
		
		user.setFirstname(uniqueId);
		
		// A deleted value of 0 marks the row as active; getUsers and isAssignToWebAccount count
		// only users whose value is 0, and deleteAccount later replaces it with a positive
		// counter.
		user.setDeleted(0);
		user.setAddedDate(systemSupport.getCurrentDate());
		// The hash and salt are set before store, so the stored row already carries the
		// credentials.
		setPassword(user, password);

		
		ProductEntity defaultProduct = productManagementService.getDefaultProduct();
		user.setProduct(defaultProduct);
		
		// This role is what getUsers, changePassword and deleteAccount check to treat the user as
		// a web account.
		user.addRole(roleDAO.getRole(AuthenticationUtils.Role.WEBACCOUNT));
		
		UserEntity savedUser = userDAO.store(user);
		
		// A null result from store is treated as a failed insert and ends the call with the
		// generic ERROR code.
		if(savedUser == null){
			log.warn("Failed to store new web account with username="+username+" and haId="+haId+" in database");
			throw new CreateWebAccountException(CreateWebAccountException.ErrorCode.ERROR);
		}
		
		// The id is read from the stored entity returned by store rather than from the new
		// UserEntity built above.
		productManagementService.logUserproduct(savedUser.getId(), defaultProduct.getProductId());
		
		// Registers haId as a NAS device owned by the new user, passing along the caller's IP.
		ActivateCameraResponse response = lanDeviceService.activateCamera(haId, false, LanDeviceServiceExt.DeviceType.NAS
				, savedUser, requestIp);
		
		if(response.getStatus() == ActivateCameraResponse.ActivateStatus.ERROR){
			log.warn("Failed to register device "+haId+": "+response.getCameraActivationStatus());
			throw new CreateWebAccountException(CreateWebAccountException.ErrorCode.ERROR);
		}
		
		log.info("Web account with username="+username+" and haId="+haId+" has been registered.");
	}
	
	/**
	 * The throwIf overloads differ only by error-code type, so each public method keeps one-line
	 * checks while raising its own exception class.
	 */
	private void throwIf(boolean condition, CreateWebAccountException.ErrorCode errorCode){
		if(condition){
			throw new CreateWebAccountException(errorCode);
		}
	}
	
	/**
	 * A null result from the lookup means the name is free.
	 */
	private boolean isUsernameTaken(String username){
		return userDAO.findUserByUsername(username) != null;
	}
	
	/**
	 * Example: with a limit of 10, a device that already has 10 active web accounts is refused,
	 * while one with 9 may add a tenth.
	 */
	private boolean isWebAccountLimitReached(String haId){
		return countWebAccounts(haId) >= getWebAccountLimit();
	}

	private int getWebAccountLimit() {
		// 10 is the fallback value handed to the parameter service for WEBACCOUNT_LIMIT.
		return parameterService.getIntegerParameterValue(ParameterService.ParameterCode.WEBACCOUNT_LIMIT, 10);
	}
	
	private int countWebAccounts(String haId){
		return getUsers(haId).size();
	}

	/**
	 * Looks up gateway clients whose MAC address equals haId, skips clients whose deleted value is
	 * not 0, and keeps the user of each remaining client that passes isAssignToWebAccount. Each
	 * matching client adds its user, so one user linked through two active clients appears twice.
	 * countWebAccounts counts both entries, while getAccounts collapses them in a Set. No matching
	 * clients gives an empty list.
	 */
	private List<UserEntity> getUsers(String haId) {
		List<UserEntity> users = new ArrayList<>();
		List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(haId);
		for(GatewayClientEntity client : clients){
			if(client.getDeleted().equals(0)){
				// check whether assign to web account
				if(isAssignToWebAccount(client)){
					users.add(client.getUser());
				}
			}
		}

		return users;
	}

	private boolean isAssignToWebAccount(GatewayClientEntity client) {
		// Both the role and the user's own deleted value must match; a deleted user stays
		// invisible even if its client row is still active.
		return client.getUser().hasRole(AuthenticationUtils.Role.WEBACCOUNT) && client.getUser().getDeleted().equals(0);
	}

	/**
	 * Compares ids with Objects.equals instead of entity identity, so a user loaded by username
	 * still matches the instance reached through a gateway client.
	 */
	private boolean isAssignedToDevice(UserEntity user, String haId) {
		for(UserEntity assigned : getUsers(haId)){
			if(Objects.equals(assigned.getId(), user.getId())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Example: an id u1 and a suffix host give u1@host.
	 */
	private String getEmail(String name){
		return name+"@"+getWebaccountSuffix();
	}
	
	private String getWebaccountSuffix(){
		return parameterService.getParameterValue(ParameterService.ParameterCode.WEBACCOUNT_SUFFIX, "customer.example");
	}
	
	/**
	 * Both the hash and the salt are passed to the entity in one setter; changePassword reuses
	 * this same path.
	 */
	private void setPassword(UserEntity user, String password) {
		String salt = passwordHashGenerator.getSalt();
		user.setPassword(passwordHashGenerator.generate(password, salt), salt);		
	}

	/**
	 * Read-only. After the same blank and authorize checks as the other operations, it returns the
	 * usernames of the device's web accounts. The result is a Set, so duplicates collapse, and a
	 * device without accounts yields an empty set.
	 */
	@Override
	@Transactional(readOnly = true)
	public Set<String> getAccounts(String haId, String requestIp) {
		log.trace("start getAccounts(haId="+haId+", requestIp="+requestIp+")");
		throwIf(StringUtils.isBlank(haId), GetWebAccountsException.ErrorCode.NO_HAID);
		throwIf(StringUtils.isBlank(requestIp), GetWebAccountsException.ErrorCode.NO_REQUEST_IP);
		throwIf(!authorize(haId, requestIp), GetWebAccountsException.ErrorCode.UNAUTHORIZED);
		
		Set<String> accounts = new HashSet<>();
		for(UserEntity user : getUsers(haId)){
			accounts.add(user.getUsername());
		}
		
		return accounts;
	}
	
	private void throwIf(boolean condition, pl.solrivo.restserver.service.GetWebAccountsException.ErrorCode errorCode){
		if(condition){
			throw new GetWebAccountsException(errorCode);
		}
	}
	
	/**
	 * Returns false, and logs at info level, when the device is not found through the connection
	 * service or when its public IP differs from requestIp. The IP check is an exact string
	 * comparison, so two different spellings of the same address do not match.
	 */
	private boolean authorize(String haId, String requestIp){
		GatewayDevice device = gatewayDeviceConnection.findById(haId);
		if(device == null){
			log.info("Device with haId="+haId+" is not connected while authentication of web account.");
			return false;
		}
		
		if(!device.getPublicIpAddress().equals(requestIp)){
			log.info("Request IP "+requestIp+" and device public IP "+device.getPublicIpAddress()+" do not match"
					+ " while authentication of web account.");
			return false;
		}
		
		return true;
	}

	/**
	 * Authorization runs before the user lookup, so a caller whose device fails authorize gets
	 * UNAUTHORIZED even for an unknown username. A user without the WEBACCOUNT role, or one
	 * assigned to another device, also gets UNAUTHORIZED rather than USER_NOT_FOUND. No store call
	 * follows; the new hash is set on the entity returned by findUserByUsername.
	 */
	@Override
	@Transactional
	public void changePassword(String username, String newPassword, String haId, String requestIp) {
		throwIf(StringUtils.isBlank(username), ChangeWebAccountPasswordException.ErrorCode.NO_USERNAME);
		throwIf(StringUtils.isBlank(newPassword), ChangeWebAccountPasswordException.ErrorCode.NO_NEW_PASSWORD);
		throwIf(StringUtils.isBlank(haId), ChangeWebAccountPasswordException.ErrorCode.NO_HAID);
		throwIf(StringUtils.isBlank(requestIp), ChangeWebAccountPasswordException.ErrorCode.NO_REQUEST_IP);
		throwIf(!passwordValidator.validate(newPassword), ChangeWebAccountPasswordException.ErrorCode.INVALID_PASSWORD);
		throwIf(!authorize(haId, requestIp), ChangeWebAccountPasswordException.ErrorCode.UNAUTHORIZED);
		
		UserEntity user = userDAO.findUserByUsername(username);
		throwIf(user == null, ChangeWebAccountPasswordException.ErrorCode.USER_NOT_FOUND);
		throwIf(!user.hasRole(AuthenticationUtils.Role.WEBACCOUNT), ChangeWebAccountPasswordException.ErrorCode.UNAUTHORIZED);
		throwIf(!isAssignedToDevice(user, haId), ChangeWebAccountPasswordException.ErrorCode.UNAUTHORIZED);
		
		setPassword(user, newPassword);
		
		log.info("Password for web account with username="+username+" has been changed.");
	}
	
	private void throwIf(boolean condition, pl.solrivo.restserver.service.ChangeWebAccountPasswordException.ErrorCode errorCode){
		if(condition){
			throw new ChangeWebAccountPasswordException(errorCode);
		}
	}

	/**
	 * Uses the same argument, authorization and ownership checks as changePassword, then removes
	 * the account's devices and marks the user as deleted. The first device that fails to be
	 * removed stops the loop with the ERROR code, before the user is marked.
	 */
	@Override
	@Transactional
	public void deleteAccount(String username, String haId, String requestIp) {
		throwIf(StringUtils.isBlank(username), DeleteWebAccountException.ErrorCode.NO_USERNAME);
		throwIf(StringUtils.isBlank(haId), DeleteWebAccountException.ErrorCode.NO_HAID);
		throwIf(StringUtils.isBlank(requestIp), DeleteWebAccountException.ErrorCode.NO_REQUEST_IP);
		throwIf(!authorize(haId, requestIp), DeleteWebAccountException.ErrorCode.UNAUTHORIZED);
		
		UserEntity user = userDAO.findUserByUsername(username);
		throwIf(user == null, DeleteWebAccountException.ErrorCode.USER_NOT_FOUND);
		throwIf(!user.hasRole(AuthenticationUtils.Role.WEBACCOUNT), DeleteWebAccountException.ErrorCode.UNAUTHORIZED);
		throwIf(!isAssignedToDevice(user, haId), DeleteWebAccountException.ErrorCode.UNAUTHORIZED);
		
		
		// remove all active devices assigned to this account
		for(LanDeviceEntity device : user.getLanDevices()){
			if(device.getDeleted().equals(0)){
				if(!lanDeviceService.removeLanDevice(device)){
					log.warn("Failed to remove device "+device.getMac()+" while removing web account with"
							+ " username="+username+" and haId="+haId);
					throw new DeleteWebAccountException(DeleteWebAccountException.ErrorCode.ERROR);
				}
			}
		}
		
		
		// The username is passed as both the username and the email argument. The user then gets
		// the largest existing deleted value plus one. Example: if the highest value found is 2,
		// this user is stored with 3, so each deleted row under that name carries its own number.
		Integer maxDeletedValue = userDAO.getMaxDeletedValueByUsernameAndEmail(username, username);
		
		user.setDeleted(++maxDeletedValue);
		
		user.setDeletedDate(systemSupport.getCurrentDate());
		
		log.info("Web account with username="+username+" has been removed");
	}
	
	private void throwIf(boolean condition, DeleteWebAccountException.ErrorCode errorCode){
		if(condition){
			throw new DeleteWebAccountException(errorCode);
		}
	}

}
