/*
 * Tests UserServiceImpl.changePassword(username, oldPassword, newPassword) against mocked
 * collaborators from UserServiceImplInternal, with one test per outcome. Each test records the
 * calls it expects, switches the mocks to replay with replayAll, calls the service, keeps the
 * error code of any ChangePasswordException, and then verifyAll checks that every expected call
 * was made. Together the tests fix the flow. Null arguments are rejected before any collaborator
 * is called. Next the new password is validated, and the user is looked up by username or, when
 * username is null, by the current user id from authUtils. Missing or deleted users are rejected,
 * then the old password's hash is compared, and finally the password is re-hashed with a fresh
 * salt and the user is stored.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.replayAll;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.NewChangePasswordReponse;
import pl.solrivo.restserver.rest.security.EpicentroUserInfoRequest;
import pl.solrivo.restserver.service.ChangePasswordException;

/**
 * PowerMockRunner is needed so the classes listed in PrepareForTest can be prepared for PowerMock
 * mocking, including the static mocking set up in the base class.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({UserServiceImpl.class, EpicentroUserInfoRequest.class})
public class UserServiceChangePasswordTests extends UserServiceImplInternal {

    // The username route succeeds: the user is found, the old password matches, and store returns
    // the user.
    @Test
    public void testChangePaswordForUsernameSuccessfully() {
        String username = "testUsername";
        String oldPassword = "oldPassword";
        String newPassword = "newPassword";

        // Returning true lets the flow pass the PASSWORD_INVALID check.
        expect(passwordValidator.validate(newPassword)).andReturn(true);

        // The user is a mock, so its getters return recorded values and its setter calls are
        // checked by verifyAll.
        UserEntity user = PowerMock.createMock(UserEntity.class);
        expect(userDAO.findUserByUsername(username)).andReturn(user);
        // With false, the found user is not treated as missing.
        expect(user.isDeleted()).andReturn(false);

        expect(user.getPassword()).andReturn(oldPassword);
        String oldPasswordSalt = "oldPasswordSalt";
        expect(user.getPasswordSalt()).andReturn(oldPasswordSalt);
        // The hash of the supplied old password with the stored salt is "oldPassword", which
        // equals what getPassword returns, so the comparison passes.
        expect(passwordHashGenerator.generate(oldPassword, oldPasswordSalt)).andReturn(oldPassword);

        String newPasswordSalt = "newPasswordSalt";
        // The service takes a fresh salt from the generator and hashes the new password with it,
        // instead of reusing the old salt.
        expect(passwordHashGenerator.getSalt()).andReturn(newPasswordSalt);
        String newPasswordHash = "newPasswrdHash";
        expect(passwordHashGenerator.generate(newPassword, newPasswordSalt)).andReturn(newPasswordHash);
        // Calling void setters before replayAll records them as expectations with these exact
        // arguments, so the test fails unless the service sets exactly the new hash and the new
        // salt.
        user.setPassword(newPasswordHash);
        user.setPasswordSalt(newPasswordSalt);
        // A mock Date lets the test check that the instance from getCurrentDate is the one passed
        // to setPasswordCreationDate.
        Date now = PowerMock.createMock(Date.class);
        expect(systemSupport.getCurrentDate()).andReturn(now);
        user.setPasswordCreationDate(now);
        // A non-null result from store is the success case.
        expect(userDAO.store(user)).andReturn(user);
        // Mocks from createMock do not check call order, so getId only has to be called once
        // somewhere during changePassword.
        expect(user.getId()).andReturn(1);

        // Before this call the mocks only record. After it they answer with the recorded values
        // and reject any call that was not recorded.
        replayAll();
        // It stays null unless ChangePasswordException is thrown. Any other exception, including a
        // mock's rejection of an unrecorded call, escapes and fails the test.
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword(username, oldPassword, newPassword);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        // Null means changePassword finished without throwing ChangePasswordException.
        Assert.assertEquals(null, errorCode);

        // Each expectation defaults to exactly one call, so a skipped step fails here.
        PowerMock.verifyAll();

    }

    // This matches the success case except that store returns null.
    @Test
    public void testChangePaswordForUsernameFailureToUpdateUser() {
        String username = "testUsername";
        String oldPassword = "oldPassword";
        String newPassword = "newPassword";

        expect(passwordValidator.validate(newPassword)).andReturn(true);

        UserEntity user = PowerMock.createMock(UserEntity.class);
        expect(userDAO.findUserByUsername(username)).andReturn(user);
        expect(user.isDeleted()).andReturn(false);

        expect(user.getPassword()).andReturn(oldPassword);
        String oldPasswordSalt = "oldPasswordSalt";
        expect(user.getPasswordSalt()).andReturn(oldPasswordSalt);
        expect(passwordHashGenerator.generate(oldPassword, oldPasswordSalt)).andReturn(oldPassword);

        String newPasswordSalt = "newPasswordSalt";
        expect(passwordHashGenerator.getSalt()).andReturn(newPasswordSalt);
        String newPasswordHash = "newPasswrdHash";
        expect(passwordHashGenerator.generate(newPassword, newPasswordSalt)).andReturn(newPasswordHash);
        user.setPassword(newPasswordHash);
        user.setPasswordSalt(newPasswordSalt);
        Date now = PowerMock.createMock(Date.class);
        expect(systemSupport.getCurrentDate()).andReturn(now);
        user.setPasswordCreationDate(now);
        // A null result from store makes the service report ERROR.
        expect(userDAO.store(user)).andReturn(null);
        // getId is still expected, so the service calls it once even after store returned null.
        expect(user.getId()).andReturn(1);

        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword(username, oldPassword, newPassword);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(NewChangePasswordReponse.ErrorCode.ERROR, errorCode);

        PowerMock.verifyAll();

    }

    // The old password does not match on the username route.
    @Test
    public void testChangePaswordForUsernamePasswordIncorrect() {
        String username = "testUsername";
        String oldPassword = "oldPassword";
        String newPassword = "newPassword";

        expect(passwordValidator.validate(newPassword)).andReturn(true);

        UserEntity user = PowerMock.createMock(UserEntity.class);
        expect(userDAO.findUserByUsername(username)).andReturn(user);
        expect(user.isDeleted()).andReturn(false);

        expect(user.getPassword()).andReturn(oldPassword);
        String oldPasswordSalt = "oldPasswordSalt";
        expect(user.getPasswordSalt()).andReturn(oldPasswordSalt);
        // "123" differs from the stored "oldPassword", so the service throws PASSWORD_INCORRECT.
        // No salt, hash or store calls are recorded, so the service must stop here.
        expect(passwordHashGenerator.generate(oldPassword, oldPasswordSalt)).andReturn("123");

        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword(username, oldPassword, newPassword);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(NewChangePasswordReponse.ErrorCode.PASSWORD_INCORRECT, errorCode);

        PowerMock.verifyAll();

    }

    // A deleted user gets the same USER_NOT_FOUND code as an absent one.
    @Test
    public void testChangePaswordForUsernameUserDeleted() {
        String username = "testUsername";
        String oldPassword = "oldPassword";
        String newPassword = "newPassword";

        expect(passwordValidator.validate(newPassword)).andReturn(true);

        UserEntity user = PowerMock.createMock(UserEntity.class);
        expect(userDAO.findUserByUsername(username)).andReturn(user);
        // No password getters are recorded after this, so the service must reject a deleted user
        // before it reads any credentials.
        expect(user.isDeleted()).andReturn(true);

        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword(username, oldPassword, newPassword);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(NewChangePasswordReponse.ErrorCode.USER_NOT_FOUND, errorCode);

        PowerMock.verifyAll();

    }

    // The username lookup returns no user.
    @Test
    public void testChangePaswordForUsernameUserNotFound() {
        String username = "testUsername";
        String oldPassword = "oldPassword";
        String newPassword = "newPassword";

        expect(passwordValidator.validate(newPassword)).andReturn(true);
        // With a null user, no isDeleted expectation exists, so the service must check for null
        // before asking whether the user is deleted.
        expect(userDAO.findUserByUsername(username)).andReturn(null);

        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword(username, oldPassword, newPassword);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(NewChangePasswordReponse.ErrorCode.USER_NOT_FOUND, errorCode);

        PowerMock.verifyAll();

    }

    // With a null username and authUtils reporting a login, the user is loaded by the current user
    // id. This runs through to a successful store.
    @Test
    public void testChangePaswordForNotLoggedInUserSuccessfully() {
        String username = null;
        String oldPassword = "oldPassword";
        String newPassword = "newPassword";

        expect(passwordValidator.validate(newPassword)).andReturn(true);

        UserEntity user = PowerMock.createMock(UserEntity.class);
        Integer userId = 1;
        // isLoggedIn is true, so the service asks for the current id (1) and loads that user with
        // getUserById(1). findUserByUsername is not recorded and must not be called on this route.
        expect(authUtils.isLoggedIn()).andReturn(true);
        expect(authUtils.getCurrentUserId()).andReturn(userId);
        expect(userDAO.getUserById(userId)).andReturn(user);
        expect(user.isDeleted()).andReturn(false);

        expect(user.getPassword()).andReturn(oldPassword);
        String oldPasswordSalt = "oldPasswordSalt";
        expect(user.getPasswordSalt()).andReturn(oldPasswordSalt);
        expect(passwordHashGenerator.generate(oldPassword, oldPasswordSalt)).andReturn(oldPassword);

        String newPasswordSalt = "newPasswordSalt";
        expect(passwordHashGenerator.getSalt()).andReturn(newPasswordSalt);
        String newPasswordHash = "newPasswrdHash";
        expect(passwordHashGenerator.generate(newPassword, newPasswordSalt)).andReturn(newPasswordHash);
        user.setPassword(newPasswordHash);
        user.setPasswordSalt(newPasswordSalt);
        Date now = PowerMock.createMock(Date.class);
        expect(systemSupport.getCurrentDate()).andReturn(now);
        user.setPasswordCreationDate(now);
        expect(userDAO.store(user)).andReturn(user);
        expect(user.getId()).andReturn(1);

        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword(username, oldPassword, newPassword);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(null, errorCode);

        PowerMock.verifyAll();

    }

    // On the route through authUtils, a null result from store gives ERROR, and getId is still
    // expected once.
    @Test
    public void testChangePaswordForLoggedInFailureToUpdateUser() {
        String username = null;
        String oldPassword = "oldPassword";
        String newPassword = "newPassword";

        expect(passwordValidator.validate(newPassword)).andReturn(true);

        UserEntity user = PowerMock.createMock(UserEntity.class);
        Integer userId = 1;
        expect(authUtils.isLoggedIn()).andReturn(true);
        expect(authUtils.getCurrentUserId()).andReturn(userId);
        expect(userDAO.getUserById(userId)).andReturn(user);
        expect(user.isDeleted()).andReturn(false);

        expect(user.getPassword()).andReturn(oldPassword);
        String oldPasswordSalt = "oldPasswordSalt";
        expect(user.getPasswordSalt()).andReturn(oldPasswordSalt);
        expect(passwordHashGenerator.generate(oldPassword, oldPasswordSalt)).andReturn(oldPassword);

        String newPasswordSalt = "newPasswordSalt";
        expect(passwordHashGenerator.getSalt()).andReturn(newPasswordSalt);
        String newPasswordHash = "newPasswrdHash";
        expect(passwordHashGenerator.generate(newPassword, newPasswordSalt)).andReturn(newPasswordHash);
        user.setPassword(newPasswordHash);
        user.setPasswordSalt(newPasswordSalt);
        Date now = PowerMock.createMock(Date.class);
        expect(systemSupport.getCurrentDate()).andReturn(now);
        user.setPasswordCreationDate(now);
        expect(userDAO.store(user)).andReturn(null);
        expect(user.getId()).andReturn(1);

        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword(username, oldPassword, newPassword);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(NewChangePasswordReponse.ErrorCode.ERROR, errorCode);

        PowerMock.verifyAll();
    }

    // On the route through authUtils, a hash of "123" against a stored "oldPassword" gives
    // PASSWORD_INCORRECT, and nothing is stored.
    @Test
    public void testChangePaswordForLoggedInPasswordIncorrect() {
        String username = null;
        String oldPassword = "oldPassword";
        String newPassword = "newPassword";

        expect(passwordValidator.validate(newPassword)).andReturn(true);

        UserEntity user = PowerMock.createMock(UserEntity.class);
        Integer userId = 1;
        expect(authUtils.isLoggedIn()).andReturn(true);
        expect(authUtils.getCurrentUserId()).andReturn(userId);
        expect(userDAO.getUserById(userId)).andReturn(user);
        expect(user.isDeleted()).andReturn(false);

        expect(user.getPassword()).andReturn(oldPassword);
        String oldPasswordSalt = "oldPasswordSalt";
        expect(user.getPasswordSalt()).andReturn(oldPasswordSalt);
        expect(passwordHashGenerator.generate(oldPassword, oldPasswordSalt)).andReturn("123");

        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword(username, oldPassword, newPassword);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(NewChangePasswordReponse.ErrorCode.PASSWORD_INCORRECT, errorCode);

        PowerMock.verifyAll();
    }

    // A deleted user found by id gives USER_NOT_FOUND before any password is read.
    @Test
    public void testChangePaswordForLoggedInUserDeleted() {
        String username = null;
        String oldPassword = "oldPassword";
        String newPassword = "newPassword";

        expect(passwordValidator.validate(newPassword)).andReturn(true);

        UserEntity user = PowerMock.createMock(UserEntity.class);
        Integer userId = 1;
        expect(authUtils.isLoggedIn()).andReturn(true);
        expect(authUtils.getCurrentUserId()).andReturn(userId);
        expect(userDAO.getUserById(userId)).andReturn(user);
        expect(user.isDeleted()).andReturn(true);

        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword(username, oldPassword, newPassword);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(NewChangePasswordReponse.ErrorCode.USER_NOT_FOUND, errorCode);

        PowerMock.verifyAll();
    }

    // getUserById returning null gives USER_NOT_FOUND.
    @Test
    public void testChangePaswordForLoggedInUserNotFound() {
        String username = null;
        String oldPassword = "oldPassword";
        String newPassword = "newPassword";

        expect(passwordValidator.validate(newPassword)).andReturn(true);

        Integer userId = 1;
        expect(authUtils.isLoggedIn()).andReturn(true);
        expect(authUtils.getCurrentUserId()).andReturn(userId);
        expect(userDAO.getUserById(userId)).andReturn(null);

        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword(username, oldPassword, newPassword);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(NewChangePasswordReponse.ErrorCode.USER_NOT_FOUND, errorCode);

        PowerMock.verifyAll();
    }

    // A null username with no logged-in user gives USER_NOT_FOUND. getCurrentUserId and the DAO
    // are not recorded, so neither may be called.
    @Test
    public void testChangePaswordForNotLoggedInAndNullUsername() {
        String username = null;
        String oldPassword = "oldPassword";
        String newPassword = "newPassword";

        expect(passwordValidator.validate(newPassword)).andReturn(true);
        expect(authUtils.isLoggedIn()).andReturn(false);

        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword(username, oldPassword, newPassword);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(NewChangePasswordReponse.ErrorCode.USER_NOT_FOUND, errorCode);

        PowerMock.verifyAll();
    }

    // Only the validator is recorded, so a rejected new password stops the service with
    // PASSWORD_INVALID before any user lookup.
    @Test
    public void testChangePaswordNewPasswordInvalid() {
        String username = null;
        String oldPassword = "oldPassword";
        String newPassword = "newPassword";

        expect(passwordValidator.validate(newPassword)).andReturn(false);

        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword(username, oldPassword, newPassword);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(NewChangePasswordReponse.ErrorCode.PASSWORD_INVALID, errorCode);

        PowerMock.verifyAll();
    }

    // No expectations are recorded, so a null new password must give NO_NEW_PASSWORD before any
    // collaborator, even the validator, is called.
    @Test
    public void testChangePaswordNoNewPassword() {
        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword("testUsername", "oldPassword", null);
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(NewChangePasswordReponse.ErrorCode.NO_NEW_PASSWORD, errorCode);

        PowerMock.verifyAll();
    }

    // A null old password gives NO_OLD_PASSWORD, also before any collaborator call.
    @Test
    public void testChangePaswordNoOldPassword() {
        replayAll();
        NewChangePasswordReponse.ErrorCode errorCode = null;
        try {
          userService.changePassword("testUsernanem", null, "newPassword");
        } catch (ChangePasswordException ex) {
          errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(NewChangePasswordReponse.ErrorCode.NO_OLD_PASSWORD, errorCode);

        PowerMock.verifyAll();
    }

}
