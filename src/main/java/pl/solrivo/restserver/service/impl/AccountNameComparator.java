/*
 * Orders accounts by name using String.compareTo, which is case-sensitive. A null name sorts
 * before any non-null name, and two null names compare as equal.
 */
package pl.solrivo.restserver.service.impl;

import java.util.Comparator;

import pl.solrivo.restserver.rest.response.Account;

public class AccountNameComparator implements Comparator<Account> {

	@Override
	public int compare(Account account1, Account account2) {
		if (account1.getName() == null)
			return account2.getName() == null ? 0 : -1;
		if (account2.getName() == null)
			return 1;
		return account1.getName().compareTo(account2.getName());
	}
}
