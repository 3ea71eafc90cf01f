/*
 * Declares user account operations. The throws clause splits them into two groups. registerUser,
 * sendActivationCode, authenticateUser, checkAuthenticationStatus, forgotPassword and
 * changePasswordByCode declare no InvalidSessionException, while every other method declares it.
 * Methods such as removeUser, changePasswordAsAdmin, loginAsUser, resendActivationCode and
 * getUserDetailsByUserId name their target by Integer userId. changePassword, getSettings,
 * updateSettings, verifyPassword and isAdmin take no user id, so the user they act on is not a
 * parameter. Most results are dedicated response or status types rather than plain booleans.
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

public interface UserServiceExt {

        RegisterResponse registerUser(User user, String solriVoUserId);

        SendActivationCodeStatus sendActivationCode(String login);

        RemoveUserResponse removeUser(Integer userId) throws InvalidSessionException;

        /**
         * The caller's IP address travels with the credentials, separately from
         * AuthenticationData.
         */
        AuthenticateResponse authenticateUser(AuthenticationData authenticationData, String ipAddress);

        AuthenticationStatus checkAuthenticationStatus(String login, String password);

        LogoutResponse logoutUser() throws InvalidSessionException;

        /**
         * Takes the new password twice, as password and confirmation. The admin variant below
         * takes one password plus the target user id.
         */
        ChangePasswordResponse changePassword(String password, String passwordConfirmation) throws InvalidSessionException;

        ChangePasswordResponse changePasswordAsAdmin(Integer userId, String password) throws InvalidSessionException;

        /**
         * Both password-recovery entry points carry a captcha id and value.
         */
        ForgotPasswordResponse forgotPassword(String captchaId, String captchaValue);

        AccountSettings getSettings() throws InvalidSessionException;

        UpdateAccountSettingsResponse updateSettings(AccountSettings accountSettings) throws InvalidSessionException;

        /**
         * loginAsUser reports its outcome as a boolean, while logoutAsUser returns nothing. The
         * two are a pair for acting on behalf of another user.
         */
        boolean loginAsUser(Integer userId) throws InvalidSessionException;

        void logoutAsUser() throws InvalidSessionException;

        GetUsersResponse getAllUsers() throws InvalidSessionException;

        /**
         * getAllUsers takes no flag, while this variant chooses whether gateway clients are
         * included.
         */
        GetUsersResponse getUsers(boolean includeGatewayClients) throws InvalidSessionException;

        SaveResponse updateUserSettings(User user) throws InvalidSessionException;

        UserDetails getUserDetailsByUserId(Integer userId, boolean includeOwnerDetails) throws InvalidSessionException;

        Boolean isAdmin() throws InvalidSessionException;

        ChangePasswordResponse changePasswordByCode(String changePasswordCode, String captchaId, String captchaValue);

        VerifyPasswordStatus verifyPassword(String password) throws InvalidSessionException;

        /**
         * activeOnly narrows both the name search and the full listing, which return UserNameId
         * pairs rather than full User objects.
         */
        List<UserNameId> findUsersByName(String name, boolean activeOnly) throws InvalidSessionException;

        List<UserNameId> findAllUsers(boolean activeOnly) throws InvalidSessionException;

        ResendActivationCodeStatus resendActivationCode(Integer userId) throws InvalidSessionException;

        /**
         * Starts a session from a login alone, yet still declares InvalidSessionException.
         */
        CreateSessionResponse createSession(String login) throws InvalidSessionException;

}
