/*
 * Declares user account operations: registration and activation codes, authentication and logout,
 * password changes and recovery, account settings, and admin-side work such as listing, searching,
 * removing users, logging in as another user by id, and creating a session for a user name. Six
 * methods declare no InvalidSessionException: registerUser, sendActivationCode, authenticateUser,
 * checkAuthenticationStatus, forgotPassword and changePasswordByCode. Every other method declares
 * it.
 */
package pl.solrivo.restserver.service.ext;

import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.AccountSettings;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.model.RegisterResponse;
import pl.solrivo.hm.WebViewer.shared.model.ResendActivationCodeStatus;
import pl.solrivo.hm.WebViewer.shared.model.SendActivationCodeStatus;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.model.UserDetails;
import pl.solrivo.hm.WebViewer.shared.model.UserNameId;
import pl.solrivo.hm.WebViewer.shared.model.VerifyPasswordStatus;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse;
import pl.solrivo.restserver.rest.response.CreateSessionResponse;
import pl.solrivo.restserver.rest.response.ForgotPasswordResponse;
import pl.solrivo.restserver.rest.response.GetUsersResponse;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.rest.response.RemoveUserResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse;

/**
 * User service extension interface.
 */
public interface UserServiceExt {
    RegisterResponse registerUser(User user, String language);

    SendActivationCodeStatus sendActivationCode(String login);

    AuthenticateResponse authenticateUser(AuthenticationData authenticationData);

    /**
     * Takes no arguments, so the user it acts on is not passed by the caller.
     */
    LogoutResponse logoutUser() throws InvalidSessionException;

    RemoveUserResponse removeUser(Integer id) throws InvalidSessionException;

    AuthenticationStatus checkAuthenticationStatus(String token);

    /**
     * Three password-change paths exist: this one takes the current and new password with no user
     * id, changePasswordAsAdmin takes a target id and a single userInput string, and
     * changePasswordByCode takes a login and a code and declares no session exception.
     */
    ChangePasswordResponse changePassword(String currentPassword, String newPassword) throws InvalidSessionException;

    ChangePasswordResponse changePasswordAsAdmin(Integer id, String userInput) throws InvalidSessionException;

    ForgotPasswordResponse forgotPassword(String login, String appUid);

    AccountSettings getSettings() throws InvalidSessionException;

    UpdateAccountSettingsResponse updateSettings(AccountSettings set) throws InvalidSessionException;

    /**
     * Returns a boolean result, while the matching logoutAsUser returns nothing.
     */
    boolean loginAsUser(Integer userId) throws InvalidSessionException;

    void logoutAsUser() throws InvalidSessionException;

    /**
     * getAllUsers takes no filter, while getUsers takes an onlyActive flag.
     */
    GetUsersResponse getAllUsers() throws InvalidSessionException;

    GetUsersResponse getUsers(boolean onlyActive) throws InvalidSessionException;

    SaveResponse updateUserSettings(User value) throws InvalidSessionException;

    /**
     * The includeFeatures flag selects whether the returned details carry features.
     */
    UserDetails getUserDetailsByUserId(Integer id, boolean includeFeatures) throws InvalidSessionException;

    Boolean isAdmin() throws InvalidSessionException;

    ChangePasswordResponse changePasswordByCode(String login, String code, String newPassword);

    VerifyPasswordStatus verifyPassword(String password) throws InvalidSessionException;

    /**
     * The boolean flags of this method and findAllUsers are named in opposite senses:
     * skipInactiveUsers set to true excludes users, while includeDisabledUsers set to true
     * includes them.
     */
    List<UserNameId> findUsersByName(String name, boolean skipInactiveUsers) throws InvalidSessionException;

    List<UserNameId> findAllUsers(boolean includeDisabledUsers) throws InvalidSessionException;

    ResendActivationCodeStatus resendActivationCode(Integer id) throws InvalidSessionException;

    /**
     * Takes the user name as a String, not an id, and still declares InvalidSessionException.
     */
    CreateSessionResponse createSession(String userName) throws InvalidSessionException;

}
