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

import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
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
		List<LanDeviceEntity> devices = new ArrayList<LanDeviceEntity>();
		LanDeviceEntity device1 = createMock(LanDeviceEntity.class);
		devices.add(device1);
		
		LanDeviceEntity device2 = createMock(LanDeviceEntity.class);
		devices.add(device2);
		
		LanDeviceEntity device3 = createMock(LanDeviceEntity.class);
		devices.add(device3);
		
		LanDeviceEntity device4 = createMock(LanDeviceEntity.class);
		devices.add(device4);
		
		LanDeviceEntity device5 = createMock(LanDeviceEntity.class);
		devices.add(device5);
		
		LanDeviceEntity device6 = createMock(LanDeviceEntity.class);
		devices.add(device6);
		
		LanDeviceEntity device7 = createMock(LanDeviceEntity.class);
		devices.add(device7);
		
		LanDeviceEntity device8 = createMock(LanDeviceEntity.class);
		devices.add(device8);
		
		// Only devices returned by this query become accounts; the eight mocks therefore expect
		// exactly one account each.
		expect(lanDeviceDAO.findNotDeletedLanDevicesByMac(mac)).andReturn(devices);
		
		// The service's own new ArrayList is replaced by this mock, so every add below is an
		// expected call and the returned list is this same instance.
		ArrayList<Account> accounts = createMock(ArrayList.class);
		PowerMock.expectNew(ArrayList.class).andReturn(accounts);
		
		// The eight users cover null, blank and filled first and last names. A null or
		// single-space part contributes nothing and the parts are joined with one space: null and
		// null give " ", null and "lastname" give " lastname", and " " with " " still give " ".
		UserEntity user1 = createMock(UserEntity.class);
		expect(device1.getUser()).andReturn(user1);
		Account account1 = createMock(Account.class);
		expectNew(Account.class).andReturn(account1);
		expect(user1.getFirstname()).andReturn(null);
		expect(user1.getLastname()).andReturn(null);
		account1.setName(" ");
		expect(user1.getEmail()).andReturn("email1");
		account1.setEmail("email1");
		expect(accounts.add(account1)).andReturn(true);
		
		UserEntity user2 = createMock(UserEntity.class);
		expect(device2.getUser()).andReturn(user2);
		Account account2 = createMock(Account.class);
		expectNew(Account.class).andReturn(account2);
		expect(user2.getFirstname()).andReturn(null);
		expect(user2.getLastname()).andReturn("lastname");
		account2.setName(" lastname");
		expect(user2.getEmail()).andReturn("email2");
		account2.setEmail("email2");
		expect(accounts.add(account2)).andReturn(true);
		
		UserEntity user3 = createMock(UserEntity.class);
		expect(device3.getUser()).andReturn(user3);
		Account account3 = createMock(Account.class);
		expectNew(Account.class).andReturn(account3);
		expect(user3.getFirstname()).andReturn("firstname");
		expect(user3.getLastname()).andReturn(null);
		account3.setName("firstname ");
		expect(user3.getEmail()).andReturn("email3");
		account3.setEmail("email3");
		expect(accounts.add(account3)).andReturn(true);
		
		UserEntity user4 = createMock(UserEntity.class);
		expect(device4.getUser()).andReturn(user4);
		Account account4 = createMock(Account.class);
		expectNew(Account.class).andReturn(account4);
		expect(user4.getFirstname()).andReturn("firstname");
		expect(user4.getLastname()).andReturn("lastname");
		account4.setName("firstname lastname");
		expect(user4.getEmail()).andReturn("email4");
		account4.setEmail("email4");
		expect(accounts.add(account4)).andReturn(true);
		
		UserEntity user5 = createMock(UserEntity.class);
		expect(device5.getUser()).andReturn(user5);
		Account account5 = createMock(Account.class);
		expectNew(Account.class).andReturn(account5);
		expect(user5.getFirstname()).andReturn(" ");
		expect(user5.getLastname()).andReturn(" ");
		account5.setName(" ");
		expect(user5.getEmail()).andReturn("email5");
		account5.setEmail("email5");
		expect(accounts.add(account5)).andReturn(true);
		
		UserEntity user6 = createMock(UserEntity.class);
		expect(device6.getUser()).andReturn(user6);
		Account account6 = createMock(Account.class);
		expectNew(Account.class).andReturn(account6);
		expect(user6.getFirstname()).andReturn(" ");
		expect(user6.getLastname()).andReturn("lastname");
		account6.setName(" lastname");
		expect(user6.getEmail()).andReturn("email6");
		account6.setEmail("email6");
		expect(accounts.add(account6)).andReturn(true);
		
		UserEntity user7 = createMock(UserEntity.class);
		expect(device7.getUser()).andReturn(user7);
		Account account7 = createMock(Account.class);
		expectNew(Account.class).andReturn(account7);
		expect(user7.getFirstname()).andReturn("firstname");
		expect(user7.getLastname()).andReturn(" ");
		account7.setName("firstname ");
		expect(user7.getEmail()).andReturn("email7");
		account7.setEmail("email7");
		expect(accounts.add(account7)).andReturn(true);
		
		UserEntity user8 = createMock(UserEntity.class);
		expect(device8.getUser()).andReturn(user8);
		Account account8 = createMock(Account.class);
		expectNew(Account.class).andReturn(account8);
		expect(user8.getFirstname()).andReturn("firstname");
		expect(user8.getLastname()).andReturn("lastname");
		account8.setName("firstname lastname");
		expect(user8.getEmail()).andReturn("email8");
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
