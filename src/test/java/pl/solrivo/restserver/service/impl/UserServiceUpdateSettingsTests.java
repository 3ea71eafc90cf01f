/*
 * Unit tests for the two settings-update paths of UserServiceImpl: updateSettings, where logged-in
 * users change their own account, and updateUserSettings, where an admin edits another user. Each
 * test records the collaborator calls it expects on mocks, switches them to replay, calls the
 * service once, compares the returned response by equality, and then verifies that every recorded
 * call was made. The failure tests for updateSettings form a ladder. Each one lets every earlier
 * check pass and fails exactly one more, so the recorded calls spell out the order of validation
 * the service is expected to follow. Success tests build the exact entity that updateUser must
 * receive, which pins down how settings fields are copied, hashed and defaulted.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;
import static pl.solrivo.restserver.service.ParameterService.ParameterCode.REGISTRATION_NO_ADDITIONAL_DATA;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.hm.WebViewer.shared.model.AccountSettings;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse.SaveStatus;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse.UpdateAccountSettingsStatus;
import pl.solrivo.restserver.rest.security.EpicentroUserInfoRequest;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;
import pl.solrivo.restserver.test.rest.Utils;

/**
 * PowerMockRunner runs each test with PowerMock's class loader. The prepared classes can then be
 * changed at load time, which PowerMock needs in order to mock static, final or constructor calls
 * made from them.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({UserServiceImpl.class, EpicentroUserInfoRequest.class})
public class UserServiceUpdateSettingsTests extends UserServiceImplInternal {
    @Test
    public void testUpdateAccountSettingsFailureNullArgumentPass() throws InvalidSessionException {
        // Calling a void method on a mock before replay records it as an expected call. Every test
        // therefore first states the access check the service must perform, here only that a user
        // is logged in.
        authUtils.ensureLoggedIn();
        
        // Record phase ends here. Calls made on the mocks after this point are matched against the
        // expectations recorded above instead of being recorded.
        replayAll();
        
        // A null settings object has to be rejected after the login check but before any validator
        // or DAO call, because none are recorded.
        UpdateAccountSettingsResponse response = userService.updateSettings(null);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.ERROR);
        // Comparison relies on UpdateAccountSettingsResponse equality, so the status must match
        // and no other field may differ from a freshly built response.
        assertEquals(expectedResponse, response);
        
        // verifyAll fails the test if any recorded expectation was not consumed, so a service that
        // skipped the login check would fail here even with the right status.
        verifyAll();
    }

    @Test
    public void testUpdateAccountSettingsFailureInvalidEmail() throws InvalidSessionException {
        // Every updateSettings test builds the same settings fixture field by field. Changing a
        // value here means changing the matching expect arguments, because the mocks match on the
        // exact strings.
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");
        
        authUtils.ensureLoggedIn();
        // Email is the first field checked. With the validator returning false, the test expects
        // FAILED_EMAILINVALID and no lookup of the address in the DAO.
        expect(emailValidator.validate("test2@email.com")).andReturn(false);
        
        replayAll();
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.FAILED_EMAILINVALID);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }   

    @Test
    public void testUpdateAccountSettingsFailureEmailTaken() throws InvalidSessionException {
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");
        
        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        // The address is already owned by the entity with id 123. With the current user reported
        // as 1, the ids differ, so the address belongs to someone else and the expected status is
        // FAILED_EMAILTAKEN.
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(new UserEntity(123));
        // The current user id is only needed here to compare against the owner found by email.
        // When the lookup returns null, as in later tests, this call is instead recorded later,
        // before loading the user.
        expect(authUtils.getCurrentUserId()).andReturn(1);
        
        replayAll();
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.FAILED_EMAILTAKEN);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }   

    @Test
    public void testUpdateAccountSettingsWithInvalidFirstname() throws InvalidSessionException {
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");

        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        // A null result from the email lookup means no account owns the new address, so checks
        // move on to the names without asking for the current user id.
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(null);
        // The first name comes after the email checks. When it fails, no later validator,
        // parameter lookup or DAO load is recorded.
        expect(notEmptyValidator.validate("testFirstname")).andReturn(false);

        replayAll();    
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.FAILED_FIRSTNAMEINVALID);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }   

    @Test
    public void testUpdateAccountSettingsWithInvalidLastname() throws InvalidSessionException {
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");

        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(null);
        expect(notEmptyValidator.validate("testFirstname")).andReturn(true);
        // The last name is only checked once the first name has passed, and it gives its own
        // status, FAILED_LASTNAMEINVALID.
        expect(notEmptyValidator.validate("testLastname")).andReturn(false);

        replayAll();    
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.FAILED_LASTNAMEINVALID);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }       
    
    @Test
    public void testUpdateAccountSettingsWithInvalidAddress() throws InvalidSessionException {
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");

        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(null);
        expect(notEmptyValidator.validate("testFirstname")).andReturn(true);
        expect(notEmptyValidator.validate("testLastname")).andReturn(true);
        // The parameter is read after both names are validated. False here means the extra profile
        // fields (address, town, zip code, country, language) must each be validated as well.
        expect(parameterService.getBoolParameterValue(REGISTRATION_NO_ADDITIONAL_DATA)).andReturn(false);
        // Address is the first of the extra fields. Its failure stops the chain before town.
        expect(notEmptyValidator.validate("testAddress")).andReturn(false);
        replayAll();    
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.FAILED_ADDRESSINVALID);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }   

    @Test
    public void testUpdateAccountSettingsWithInvalidTown() throws InvalidSessionException {
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");

        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(null);
        expect(notEmptyValidator.validate("testFirstname")).andReturn(true);
        expect(notEmptyValidator.validate("testLastname")).andReturn(true);
        expect(parameterService.getBoolParameterValue(REGISTRATION_NO_ADDITIONAL_DATA)).andReturn(false);
        expect(notEmptyValidator.validate("testAddress")).andReturn(true);
        // Town is validated only after address passes, and its failure gives FAILED_TOWNINVALID.
        expect(notEmptyValidator.validate("testTown")).andReturn(false);
        replayAll();    
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.FAILED_TOWNINVALID);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }
    

    @Test
    public void testUpdateAccountSettingsWithInvalidZipCode() throws InvalidSessionException {
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");

        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(null);
        expect(notEmptyValidator.validate("testFirstname")).andReturn(true);
        expect(notEmptyValidator.validate("testLastname")).andReturn(true);
        expect(parameterService.getBoolParameterValue(REGISTRATION_NO_ADDITIONAL_DATA)).andReturn(false);
        expect(notEmptyValidator.validate("testAddress")).andReturn(true);
        expect(notEmptyValidator.validate("testTown")).andReturn(true);
        // Zip code comes after town in the chain, so this test records one more passing check than
        // the town test.
        expect(notEmptyValidator.validate("testZipCode")).andReturn(false);
        replayAll();    
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.FAILED_ZIPCODEINVALID);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }   
    
    @Test
    public void testUpdateAccountSettingsWithInvalidCountry() throws InvalidSessionException {
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");

        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(null);
        expect(notEmptyValidator.validate("testFirstname")).andReturn(true);
        expect(notEmptyValidator.validate("testLastname")).andReturn(true);
        expect(parameterService.getBoolParameterValue(REGISTRATION_NO_ADDITIONAL_DATA)).andReturn(false);
        expect(notEmptyValidator.validate("testAddress")).andReturn(true);
        expect(notEmptyValidator.validate("testTown")).andReturn(true);
        expect(notEmptyValidator.validate("testZipCode")).andReturn(true);
        // Country is checked after zip code, and its failure maps to FAILED_COUNTRYINVALID.
        expect(notEmptyValidator.validate("testCountry")).andReturn(false);
        replayAll();    
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.FAILED_COUNTRYINVALID);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }
    
    @Test
    public void testUpdateAccountSettingsWithInvalidLanguage() throws InvalidSessionException {
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");

        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(null);
        expect(notEmptyValidator.validate("testFirstname")).andReturn(true);
        expect(notEmptyValidator.validate("testLastname")).andReturn(true);
        expect(parameterService.getBoolParameterValue(REGISTRATION_NO_ADDITIONAL_DATA)).andReturn(false);
        expect(notEmptyValidator.validate("testAddress")).andReturn(true);
        expect(notEmptyValidator.validate("testTown")).andReturn(true);
        expect(notEmptyValidator.validate("testZipCode")).andReturn(true);
        expect(notEmptyValidator.validate("testCountry")).andReturn(true);
        // Language is the last profile field validated. Failing it still comes before any user id
        // lookup or DAO load.
        expect(notEmptyValidator.validate("testLanguage")).andReturn(false);
        replayAll();    
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.FAILED_LANGUAGEINVALID);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }
    

    @Test
    public void testUpdateAccountSettingsWithoutPasswordChangeSuccessfuly() throws InvalidSessionException {
        // A single Date is shared by the existing entity and, in later tests, by the expected
        // saved entity, so equality never depends on two clocks.
        Date addedDate = new Date();
        
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");
        // Mailing is set here to give the settings a definite value. Without a password, no
        // hashing collaborator is recorded.
        accountSettings.setMailing(false);
        
        // This entity stands for the stored account returned by the DAO. Its email differs from
        // the new one in the settings, so an update is needed.
        UserEntity user = new UserEntity();
        user.setId(1);
        user.setEmail("test@email.com");
        user.setAddedDate(addedDate);
        
        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(null);
        expect(notEmptyValidator.validate("testFirstname")).andReturn(true);
        expect(notEmptyValidator.validate("testLastname")).andReturn(true);
        expect(parameterService.getBoolParameterValue(REGISTRATION_NO_ADDITIONAL_DATA)).andReturn(false);
        expect(notEmptyValidator.validate("testAddress")).andReturn(true);
        expect(notEmptyValidator.validate("testTown")).andReturn(true);
        expect(notEmptyValidator.validate("testZipCode")).andReturn(true);
        expect(notEmptyValidator.validate("testCountry")).andReturn(true);
        expect(notEmptyValidator.validate("testLanguage")).andReturn(true);
        // After every validation passes, the current user id is fetched once to choose which
        // account to load. The id sent in the settings is not what is looked up.
        expect(authUtils.getCurrentUserId()).andReturn(1);
        // This is the three-argument lookup overload, with both flags false. The admin path below
        // uses the single-argument overload instead.
        expect(userDAO.findUserById(1, false, false)).andReturn(user);
        // The expected argument is the same instance the DAO returned. Whatever fields the service
        // changes on it, the argument still equals itself, so this test checks that the save
        // happens rather than which values were copied.
        expect(userDAO.updateUser(user)).andReturn(user);

        replayAll();    
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.SUCCESS);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }

    @Test
    public void testUpdateAccountSettingsWithPasswordChangeSuccessfuly() throws InvalidSessionException {
        Date addedDate = new Date();
        
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        // A non-empty password in the settings turns on the password branch: validation, salt,
        // hash and a current-date lookup all become expected calls.
        accountSettings.setPassword("test5A");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");
        accountSettings.setMailing(false);
        
        UserEntity foundUser = new UserEntity();
        foundUser.setId(1);
        foundUser.setEmail("test@email.com");
        foundUser.setAddedDate(addedDate);
        
        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(null);
        expect(notEmptyValidator.validate("testFirstname")).andReturn(true);
        expect(notEmptyValidator.validate("testLastname")).andReturn(true);
        expect(parameterService.getBoolParameterValue(REGISTRATION_NO_ADDITIONAL_DATA)).andReturn(false);
        expect(notEmptyValidator.validate("testAddress")).andReturn(true);
        expect(notEmptyValidator.validate("testTown")).andReturn(true);
        expect(notEmptyValidator.validate("testZipCode")).andReturn(true);
        expect(notEmptyValidator.validate("testCountry")).andReturn(true);
        expect(notEmptyValidator.validate("testLanguage")).andReturn(true);
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(userDAO.findUserById(1, false, false)).andReturn(foundUser);
        // Password validation comes after the account is loaded, so a bad password still costs the
        // DAO read.
        expect(passwordValidator.validate("test5A")).andReturn(true);
        // Salt is fetched before hashing, and the hash is expected to use that same salt. Swapping
        // the two calls would leave generate with no salt to use.
        expect(passwordHashGenerator.getSalt()).andReturn("newSalt");
        expect(passwordHashGenerator.generate("test5A", "newSalt")).andReturn("hashedPassword");
        // The mocked clock returns the instance used for addedDate, so the expected entity can be
        // built from one Date object.
        expect(systemSupport.getCurrentDate()).andReturn(addedDate);
        
        // This entity is built separately from foundUser, so updateUser only matches if the
        // service leaves the loaded entity equal to it. That makes it a full check of the copied
        // fields.
        UserEntity savedUser = new UserEntity();
        savedUser.setId(1);
        // The saved email is the new one from the settings, replacing the stored address on the
        // loaded entity.
        savedUser.setEmail("test2@email.com");
        savedUser.setFirstname("testFirstname");
        savedUser.setLastname("testLastname");
        savedUser.setAddress("testAddress");
        savedUser.setTown("testTown");
        savedUser.setZipCode("testZipCode");
        savedUser.setCountry("testCountry");
        savedUser.setLanguage("testLanguage");
        // Settings never set a state here, yet the expected entity holds an empty string, so a
        // missing state is expected to be stored as empty.
        savedUser.setState("");
        savedUser.setAddedDate(addedDate);
        savedUser.setPasswordSalt("newSalt");
        // The stored password is the generated hash with its new salt beside it. The plain
        // password from the settings never reaches the entity.
        savedUser.setPassword("hashedPassword");
        
        // updateUser is the last expected call, made only after hashing. The matching response
        // status is SUCCESS.
        expect(userDAO.updateUser(savedUser)).andReturn(savedUser);

        replayAll();    
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.SUCCESS);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }   
    
    @Test
    public void testUpdateAccountSettingsWithNoAdditionalDataSuccessfuly() throws InvalidSessionException {
        Date addedDate = new Date();
        
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        accountSettings.setPassword("test5A");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");
        accountSettings.setMailing(false);
        
        UserEntity foundUser = new UserEntity();
        foundUser.setId(1);
        foundUser.setEmail("test@email.com");
        foundUser.setAddedDate(addedDate);
        
        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(null);
        expect(notEmptyValidator.validate("testFirstname")).andReturn(true);
        expect(notEmptyValidator.validate("testLastname")).andReturn(true);
        // With the parameter true, the profile fields are not passed to the validator at all.
        // After the names, the flow goes straight to the current user id.
        expect(parameterService.getBoolParameterValue(REGISTRATION_NO_ADDITIONAL_DATA)).andReturn(true);
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(userDAO.findUserById(1, false, false)).andReturn(foundUser);
        expect(passwordValidator.validate("test5A")).andReturn(true);
        expect(passwordHashGenerator.getSalt()).andReturn("newSalt");
        expect(passwordHashGenerator.generate("test5A", "newSalt")).andReturn("hashedPassword");
        expect(systemSupport.getCurrentDate()).andReturn(addedDate);
        
        UserEntity savedUser = new UserEntity();
        savedUser.setId(1);
        savedUser.setEmail("test2@email.com");
        savedUser.setFirstname("testFirstname");
        savedUser.setLastname("testLastname");
        savedUser.setAddress("testAddress");
        savedUser.setTown("testTown");
        savedUser.setZipCode("testZipCode");
        savedUser.setCountry("testCountry");
        savedUser.setLanguage("testLanguage");
        savedUser.setState("");
        // Mailing false from the settings is expected on the saved entity, alongside the other
        // copied fields.
        savedUser.setMailing(false);
        savedUser.setAddedDate(addedDate);
        savedUser.setPasswordSalt("newSalt");
        savedUser.setPassword("hashedPassword");
        
        expect(userDAO.updateUser(savedUser)).andReturn(savedUser);

        replayAll();    
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.SUCCESS);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }   

    @Test
    public void testUpdateAccountSettingsWithNoAdditionalDataNoDataSuccessfuly() throws InvalidSessionException {
        Date addedDate = new Date();
        
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        accountSettings.setPassword("test5A");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        // Profile fields are null here. Because the parameter is true, none of them are validated,
        // so the nulls reach the copy step.
        accountSettings.setAddress(null);
        accountSettings.setTown(null);
        accountSettings.setZipCode(null);
        accountSettings.setCountry(null);
        accountSettings.setLanguage(null);
        accountSettings.setState(null);
        // Mailing is null as well, to check how a missing flag is stored.
        accountSettings.setMailing(null);
        
        UserEntity foundUser = new UserEntity();
        foundUser.setId(1);
        foundUser.setEmail("test@email.com");
        foundUser.setAddedDate(addedDate);
        
        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(null);
        expect(notEmptyValidator.validate("testFirstname")).andReturn(true);
        expect(notEmptyValidator.validate("testLastname")).andReturn(true);
        expect(parameterService.getBoolParameterValue(REGISTRATION_NO_ADDITIONAL_DATA)).andReturn(true);
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(userDAO.findUserById(1, false, false)).andReturn(foundUser);
        expect(passwordValidator.validate("test5A")).andReturn(true);
        expect(passwordHashGenerator.getSalt()).andReturn("newSalt");
        expect(passwordHashGenerator.generate("test5A", "newSalt")).andReturn("hashedPassword");
        expect(systemSupport.getCurrentDate()).andReturn(addedDate);
        
        UserEntity savedUser = new UserEntity();
        savedUser.setId(1);
        savedUser.setEmail("test2@email.com");
        savedUser.setFirstname("testFirstname");
        savedUser.setLastname("testLastname");
        // Each null profile field is expected to be saved as an empty string, for example a null
        // town becomes an empty town on the entity.
        savedUser.setAddress("");
        savedUser.setTown("");
        savedUser.setZipCode("");
        savedUser.setCountry("");
        savedUser.setLanguage("");
        savedUser.setState("");
        // A null mailing flag is expected to be stored as false.
        savedUser.setMailing(false);
        savedUser.setAddedDate(addedDate);
        savedUser.setPasswordSalt("newSalt");
        savedUser.setPassword("hashedPassword");
        
        expect(userDAO.updateUser(savedUser)).andReturn(savedUser);

        replayAll();    
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.SUCCESS);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }       
    
    @Test
    public void testUpdateAccountSettingsWithInvalidPassword() throws InvalidSessionException {
        Date addedDate = new Date();
        
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.setUserId(1);
        accountSettings.setEmail("test2@email.com");
        // A short password is set so that the validator mock can reject it. The mock decides the
        // result, so no real password rule is exercised.
        accountSettings.setPassword("test");
        accountSettings.setFirstname("testFirstname");
        accountSettings.setLastname("testLastname");
        accountSettings.setAddress("testAddress");
        accountSettings.setTown("testTown");
        accountSettings.setZipCode("testZipCode");
        accountSettings.setCountry("testCountry");
        accountSettings.setLanguage("testLanguage");
        
        UserEntity foundUser = new UserEntity();
        foundUser.setId(1);
        foundUser.setEmail("test@email.com");
        foundUser.setAddedDate(addedDate);
        
        authUtils.ensureLoggedIn();
        expect(emailValidator.validate("test2@email.com")).andReturn(true);
        expect(userDAO.findUserByEmailAddress("test2@email.com")).andReturn(null);
        expect(notEmptyValidator.validate("testFirstname")).andReturn(true);
        expect(notEmptyValidator.validate("testLastname")).andReturn(true);
        expect(parameterService.getBoolParameterValue(REGISTRATION_NO_ADDITIONAL_DATA)).andReturn(false);
        expect(notEmptyValidator.validate("testAddress")).andReturn(true);
        expect(notEmptyValidator.validate("testTown")).andReturn(true);
        expect(notEmptyValidator.validate("testZipCode")).andReturn(true);
        expect(notEmptyValidator.validate("testCountry")).andReturn(true);
        expect(notEmptyValidator.validate("testLanguage")).andReturn(true);
        expect(authUtils.getCurrentUserId()).andReturn(1);
        // The account is loaded before the password is validated, which is why this failure test
        // still records the DAO lookup.
        expect(userDAO.findUserById(1, false, false)).andReturn(foundUser);
        // Rejection here gives FAILED_PASSWORDINVALID. No salt, hash, date or updateUser call is
        // recorded, so nothing may be saved.
        expect(passwordValidator.validate("test")).andReturn(false);

        replayAll();    
        
        UpdateAccountSettingsResponse response = userService.updateSettings(accountSettings);
        
        UpdateAccountSettingsResponse expectedResponse = new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.FAILED_PASSWORDINVALID);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }   
    
    @Test
    public void testUpdaeUserSettingsFailureUserNull() throws InvalidSessionException {
        // The admin path needs the ADMIN role rather than a plain login, and the check is recorded
        // before any DAO call.
        authUtils.ensureHasRole(Role.ADMIN);

        replayAll();
        
        SaveResponse expectedResponse = new SaveResponse(SaveStatus.NOTSAVED);
        // A null user gives NOTSAVED with no DAO call recorded.
        SaveResponse response = userService.updateUserSettings(null);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }

    @Test
    public void testUpdaeUserSettingsFailureUserIdNull() throws InvalidSessionException {
        authUtils.ensureHasRole(Role.ADMIN);

        replayAll();
        
        SaveResponse expectedResponse = new SaveResponse(SaveStatus.NOTSAVED);
        User user = new User();        
        // The fixed timestamp from Utils is a filler value. Only the id matters for this failure.
        Date date = Utils.constructDate(2011, 6, 15, 7, 54, 41);
        user.setAddedDate(date);
        user.setDeleted(false);
        user.setDeletedDate(null);
        user.setEmail("test@test.pl");
        // A user without an id has to be rejected before any lookup, since no findUserById call is
        // recorded.
        user.setId(null);
        user.setUsername("test");
        SaveResponse response = userService.updateUserSettings(user);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }

    @Test
    public void testUpdaeUserSettingsFailureUserNotExists() throws InvalidSessionException {
        authUtils.ensureHasRole(Role.ADMIN);
        // The single-argument lookup returns null, so no such user exists, and the expected result
        // is NOTSAVED without an email check or save.
        expect(userDAO.findUserById(1)).andReturn(null);

        replayAll();
                
        SaveResponse expectedResponse = new SaveResponse(SaveStatus.NOTSAVED);
        User user = new User();        
        Date date = Utils.constructDate(2011, 6, 15, 7, 54, 41);
        user.setAddedDate(date);
        user.setDeleted(false);
        user.setDeletedDate(null);
        user.setEmail("test@test.pl");
        user.setId(1);
        user.setUsername("test");
        SaveResponse response = userService.updateUserSettings(user);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }

    @Test
    public void testUpdaeUserSettingsFailureSaving() throws InvalidSessionException {
        authUtils.ensureHasRole(Role.ADMIN);
        
        Date date = Utils.constructDate(2011, 6, 15, 7, 54, 41);
        UserEntity entity = new UserEntity();
        entity.setAddedDate(date);
        // The entity stores deletion as an int while the shared User model uses a boolean. A false
        // flag on the model corresponds to 0 on the entity.
        entity.setDeleted(0);
        entity.setDeletedDate(null);
        entity.setEmail("test@test.pl");
        entity.setId(1);
        entity.setUsername("test");
        expect(userDAO.findUserById(1)).andReturn(entity);
        // A null result means the email is not owned by another account, so the save is attempted.
        expect(userDAO.findUserByEmailAddress("test@test.pl")).andReturn(null);
        // updateUser returning null is treated as a failed save, and the response is NOTSAVED even
        // though every check passed.
        expect(userDAO.updateUser(entity)).andReturn(null);

        replayAll();
                
        SaveResponse expectedResponse = new SaveResponse(SaveStatus.NOTSAVED);
        User user = new User();        
        user.setAddedDate(date);
        user.setDeleted(false);
        user.setDeletedDate(null);
        user.setEmail("test@test.pl");
        user.setId(1);
        user.setUsername("test");
        SaveResponse response = userService.updateUserSettings(user);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }
    
    @Test
    public void testUpdaeUserSettingsSuccesfully() throws InvalidSessionException {
        authUtils.ensureHasRole(Role.ADMIN);
        
        Date date = Utils.constructDate(2011, 6, 15, 7, 54, 41);
        
        UserEntity foundUser = new UserEntity();
        foundUser.setAddedDate(date);
        foundUser.setDeleted(0);
        foundUser.setDeletedDate(null);
        // The stored entity starts with a null email and empty profile fields, so each value in
        // the expected entity has to come from the incoming User.
        foundUser.setEmail(null);
        foundUser.setId(1);
        foundUser.setUsername("test");
        foundUser.setFirstname("");
        foundUser.setLastname("");
        foundUser.setAddress("");
        foundUser.setTown("");
        foundUser.setZipCode("");
        foundUser.setState("");
        foundUser.setCountry("");
        foundUser.setLanguage("");
        
        expect(userDAO.findUserById(1)).andReturn(foundUser);
        // The admin path checks the new email against existing accounts after loading the user,
        // and here finds none.
        expect(userDAO.findUserByEmailAddress("test@test.pl")).andReturn(null);
        
        // The expected entity copies every field of the User below, with deleted as 0. updateUser
        // matches only if the service copied all of them onto the loaded entity.
        UserEntity savedUser = new UserEntity();
        savedUser.setAddedDate(date);
        savedUser.setDeleted(0);
        savedUser.setDeletedDate(null);
        savedUser.setEmail("test@test.pl");
        savedUser.setId(1);
        savedUser.setUsername("test");
        savedUser.setFirstname("firstname");
        savedUser.setLastname("lastname");
        savedUser.setAddress("address");
        savedUser.setTown("town");
        savedUser.setZipCode("zipCode");
        savedUser.setState("state");
        savedUser.setCountry("PL");
        savedUser.setLanguage("en");
        
        // A non-null result from updateUser is what the test expects to turn into SAVED.
        expect(userDAO.updateUser(savedUser)).andReturn(savedUser);

        replayAll();
                
        SaveResponse expectedResponse = new SaveResponse(SaveStatus.SAVED);
        User user = new User();        
        user.setAddedDate(date);
        // Deleted false on the model is expected to end up as 0 on the saved entity, matching the
        // value set on both entities above.
        user.setDeleted(false);
        user.setDeletedDate(null);
        user.setEmail("test@test.pl");
        user.setId(1);
        user.setUsername("test");
        user.setFirstname("firstname");
        user.setLastname("lastname");
        user.setAddress("address");
        user.setTown("town");
        user.setZipCode("zipCode");
        user.setState("state");
        user.setCountry("PL");
        user.setLanguage("en");
        SaveResponse response = userService.updateUserSettings(user);
        assertEquals(expectedResponse, response);
        
        verifyAll();
    }
}
