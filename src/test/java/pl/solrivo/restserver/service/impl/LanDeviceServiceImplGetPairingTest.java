/*
 * Verifies how getPairing turns the not-deleted LAN devices sharing a MAC address into a sorted
 * list of accounts. PowerMock intercepts the constructors of ArrayList, Account and
 * AccountNameComparator inside LanDeviceServiceImpl, and the static Collections.sort, so the test
 * can hand out mocks and check each step. For every device, in list order, the service must read
 * its user, create an account, set a display name built from first and last name, copy the email
 * and add the account to the list. The list is then sorted with a new comparator and returned.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.mockStatic;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.rest.response.Account;

@RunWith(PowerMockRunner.class)
@PrepareForTest({LanDeviceServiceImpl.class, Account.class, ArrayList.class, Collections.class, Comparator.class})
public class LanDeviceServiceImplGetPairingTest extends LanDeviceServiceInternal {
	
	@Test
	public void testGetPairing() throws Exception {
		// With Collections mocked, the sort call further down records an expectation instead of
		// sorting, so only the arguments passed to it are checked.
		mockStatic(Collections.class);
		
		String mac = "testMac";
		// one row per paired account: email, firstname, lastname
		List<Object[]> rows = new ArrayList<Object[]>();
		
		// Only rows returned by this query become accounts; the eight rows therefore give
		// exactly one account each.
		expect(lanDeviceDAO.getAccounts(mac)).andReturn(rows);
		
		// The service's own new ArrayList is replaced by this mock, so every add below is an
		// expected call and the returned list is this same instance.
		ArrayList<Account> accounts = createMock(ArrayList.class);
		PowerMock.expectNew(ArrayList.class).andReturn(accounts);
		
		// The eight users cover null, blank and filled first and last names. A null or
		// single-space part contributes nothing and the parts are joined with one space: null and
		// null give " ", null and "lastname" give " lastname", and " " with " " still give " ".
		rows.add(new Object[] { "email1", null, null });
		Account account1 = createMock(Account.class);
		expectNew(Account.class).andReturn(account1);
		account1.setName(" ");
		account1.setEmail("email1");
		expect(accounts.add(account1)).andReturn(true);
		
		rows.add(new Object[] { "email2", null, "lastname" });
		Account account2 = createMock(Account.class);
		expectNew(Account.class).andReturn(account2);
		account2.setName(" lastname");
		account2.setEmail("email2");
		expect(accounts.add(account2)).andReturn(true);
		
		rows.add(new Object[] { "email3", "firstname", null });
		Account account3 = createMock(Account.class);
		expectNew(Account.class).andReturn(account3);
		account3.setName("firstname ");
		account3.setEmail("email3");
		expect(accounts.add(account3)).andReturn(true);
		
		rows.add(new Object[] { "email4", "firstname", "lastname" });
		Account account4 = createMock(Account.class);
		expectNew(Account.class).andReturn(account4);
		account4.setName("firstname lastname");
		account4.setEmail("email4");
		expect(accounts.add(account4)).andReturn(true);
		
		rows.add(new Object[] { "email5", " ", " " });
		Account account5 = createMock(Account.class);
		expectNew(Account.class).andReturn(account5);
		account5.setName(" ");
		account5.setEmail("email5");
		expect(accounts.add(account5)).andReturn(true);
		
		rows.add(new Object[] { "email6", " ", "lastname" });
		Account account6 = createMock(Account.class);
		expectNew(Account.class).andReturn(account6);
		account6.setName(" lastname");
		account6.setEmail("email6");
		expect(accounts.add(account6)).andReturn(true);
		
		rows.add(new Object[] { "email7", "firstname", " " });
		Account account7 = createMock(Account.class);
		expectNew(Account.class).andReturn(account7);
		account7.setName("firstname ");
		account7.setEmail("email7");
		expect(accounts.add(account7)).andReturn(true);
		
		rows.add(new Object[] { "email8", "firstname", "lastname" });
		Account account8 = createMock(Account.class);
		expectNew(Account.class).andReturn(account8);
		account8.setName("firstname lastname");
		account8.setEmail("email8");
		expect(accounts.add(account8)).andReturn(true);
		
		// The comparator is a mock too, so its ordering logic does not run here; the test only
		// checks that sort receives the accounts list and this instance.
		AccountNameComparator comparator = createMock(AccountNameComparator.class);
		PowerMock.expectNew(AccountNameComparator.class).andReturn(comparator);
		
		Collections.sort(accounts, comparator);
		
		replayAll();
		List<Account> actual = lanDeviceService.getPairing(mac);
		// Equality holds because getPairing returns the list it built, which is the accounts mock
		// itself.
		assertEquals(accounts, actual);
		verifyAll();
	}
}
