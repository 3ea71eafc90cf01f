/*
 * Declares login-keyed account operations: create, list by login and email, change password and
 * delete; each changing call takes a reason string.
 */
package pl.solrivo.restserver.service;

import java.util.Set;

public interface WebAccountService {

    void createAccount(String login, String password, String reason, String comment);

    Set<String> getAccounts(String login, String email);

    void changePassword(String login, String password, String email, String reason);

    void deleteAccount(String login, String email, String reason);
}
