package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.util.Utils;

@RunWith(PowerMockRunner.class)
@PrepareForTest({
        UserServiceImpl.class,
        Utils.class
})
public class UserServiceImplAssignIndexTests extends UserServiceImplInternal {

    @Test
    public void testAssignIndexNotFoundAnyAccounts() {
        Integer userId = 1;
        String mac = "testMac";

        // Preparing Utils mock.
        expect(Utils.isBlank(mac)).andReturn(false);

        UserEntity user = createMock(UserEntity.class);
        expect(userDAO.findUserById(userId)).andReturn(user);
        expect(user.isDeleted()).andReturn(false);
        String firstname = "testFirstname";
        expect(user.getFirstname()).andReturn(firstname);

        // First account we will access is in firstname collection.
        // Lastnames of the accounts with the same firstname on devices with this mac.
        List<String> lastnames = new ArrayList<>();
        expect(userDAO.getLastnames(mac, firstname)).andReturn(lastnames);

        // Now, preparing execution.
        replayAll();

        userService.assignIndex(userId, mac);

        // Verifying results.
        verifyAll();
    }


    @Test
    public void testAssignIndexFoundOnlyOneAccountForFirstname() {
        Integer userId = 1;
        String mac = "testMac";

        // Preparing Utils mock.
        expect(Utils.isBlank(mac)).andReturn(false);

        // Preparing UserEntity mock. We need to check if user with given ID exists.
        UserEntity user = createMock(UserEntity.class);
        expect(userDAO.findUserById(userId)).andReturn(user);
        expect(user.isDeleted()).andReturn(false);
        String firstname = "testFirstname";
        expect(user.getFirstname()).andReturn(firstname);

        // Lastnames of the accounts with the same firstname on devices with this mac.
        List<String> lastnames = new ArrayList<>();
        expect(userDAO.getLastnames(mac, firstname)).andReturn(lastnames);

        lastnames.add(null);
        expect(Utils.isBlank(null)).andReturn(true);

        // Now, preparing execution.
        replayAll();

        userService.assignIndex(userId, mac);

        // Verifying results.
        verifyAll();
    }


    @Test
    public void testAssignIndex2WithAscendingOrder() {
        Integer userId = 1;
        String mac = "testMac";

        // Preparing Utils mock.
        expect(Utils.isBlank(mac)).andReturn(false);

        // Preparing UserEntity mock. We need to check if user with given ID exists.
        UserEntity user = createMock(UserEntity.class);
        expect(userDAO.findUserById(userId)).andReturn(user);
        expect(user.isDeleted()).andReturn(false);
        String firstname = "testFirstname";
        expect(user.getFirstname()).andReturn(firstname);

        // Lastnames of the accounts with the same firstname on devices with this mac.
        List<String> lastnames = new ArrayList<>();
        expect(userDAO.getLastnames(mac, firstname)).andReturn(lastnames);

        lastnames.add(null);
        expect(Utils.isBlank(null)).andReturn(true);

        lastnames.add(null);
        expect(Utils.isBlank(null)).andReturn(true);

        // Choosing lastname to store.
        user.setLastname("#2");
        expect(user.getLastname()).andReturn("#2");
        expect(userDAO.store(user)).andReturn(user);

        // Now, preparing execution.
        replayAll();

        userService.assignIndex(userId, mac);

        // Verifying results.
        verifyAll();
    }

    @Test
    public void testAssignIndex2DescendingOrder() {
        Integer userId = 1;
        String mac = "testMac";

        // Preparing Utils mock.
        expect(Utils.isBlank(mac)).andReturn(false);

        // Preparing UserEntity mock. We need to check if user with given ID exists.
        UserEntity user = createMock(UserEntity.class);
        expect(userDAO.findUserById(userId)).andReturn(user);
        expect(user.isDeleted()).andReturn(false);
        String firstname = "testFirstname";
        expect(user.getFirstname()).andReturn(firstname);

        // Lastnames of the accounts with the same firstname on devices with this mac.
        List<String> lastnames = new ArrayList<>();
        expect(userDAO.getLastnames(mac, firstname)).andReturn(lastnames);

        lastnames.add(null);
        expect(Utils.isBlank(null)).andReturn(true);

        lastnames.add(null);
        expect(Utils.isBlank(null)).andReturn(true);

        // Choosing lastname to store.
        user.setLastname("#2");
        expect(user.getLastname()).andReturn("#2");
        expect(userDAO.store(user)).andReturn(user);

        // Now, preparing execution.
        replayAll();

        userService.assignIndex(userId, mac);

        // Verifying results.
        verifyAll();
    }

    @Test
    public void testAssignIndex3() {
        Integer userId = 1;
        String mac = "testMac";

        // Preparing Utils mock.
        expect(Utils.isBlank(mac)).andReturn(false);

        // Preparing UserEntity mock. We need to check if user with given ID exists.
        UserEntity user = createMock(UserEntity.class);
        expect(userDAO.findUserById(userId)).andReturn(user);
        expect(user.isDeleted()).andReturn(false);
        String firstname = "testFirstname";
        expect(user.getFirstname()).andReturn(firstname);

        // Lastnames of the accounts with the same firstname on devices with this mac.
        List<String> lastnames = new ArrayList<>();
        expect(userDAO.getLastnames(mac, firstname)).andReturn(lastnames);

        lastnames.add(null);
        expect(Utils.isBlank(null)).andReturn(true);

        lastnames.add("#2");
        expect(Utils.isBlank("#2")).andReturn(false);

        // Choosing lastname to store.
        user.setLastname("#3");
        expect(user.getLastname()).andReturn("#2");
        expect(userDAO.store(user)).andReturn(user);

        // Now, preparing execution.
        replayAll();

        userService.assignIndex(userId, mac);

        // Verifying results.
        verifyAll();
    }

    @Test
    public void testAssignIndexFailedStoreUser() {
        Integer userId = 1;
        String mac = "testMac";

        // Preparing Utils mock.
        expect(Utils.isBlank(mac)).andReturn(false);

        // Preparing UserEntity mock. We need to check if user with given ID exists.
        UserEntity user = createMock(UserEntity.class);
        expect(userDAO.findUserById(userId)).andReturn(user);
        expect(user.isDeleted()).andReturn(false);
        String firstname = "testFirstname";
        expect(user.getFirstname()).andReturn(firstname);

        // Lastnames of the accounts with the same firstname on devices with this mac.
        List<String> lastnames = new ArrayList<>();
        expect(userDAO.getLastnames(mac, firstname)).andReturn(lastnames);

        lastnames.add(null);
        expect(Utils.isBlank(null)).andReturn(true);

        lastnames.add("#2");
        expect(Utils.isBlank("#2")).andReturn(false);

        // Choosing lastname to store.
        user.setLastname("#3");
        expect(user.getLastname()).andReturn("#2").times(2);
        expect(userDAO.store(user)).andReturn(null);

        // Now, preparing execution.
        replayAll();

        userService.assignIndex(userId, mac);

        // Verifying results.
        verifyAll();
    }

    @Test
    public void testAssignIndexUserDeleted() {
        Integer userId = 1;
        String mac = "testMac";

        // Preparing Utils mock.
        expect(Utils.isBlank(mac)).andReturn(false);

        // Preparing UserEntity mock. We need to check if user with given ID exists.
        UserEntity user = createMock(UserEntity.class);
        expect(userDAO.findUserById(userId)).andReturn(user);
        expect(user.isDeleted()).andReturn(true);

        // Now, preparing execution.
        replayAll();

        userService.assignIndex(userId, mac);

        // Verifying results.
        verifyAll();
    }



    @Test
    public void testAssignIndexNotFoundUser() {
        Integer userId = 1;
        String mac = "testMac";

        // Preparing Utils mock.
        expect(Utils.isBlank(mac)).andReturn(false);

        // Preparing UserDAO mock. We need to check if user with given ID exists.
        expect(userDAO.findUserById(userId)).andReturn(null);

        // Now, preparing execution.
        replayAll();

        userService.assignIndex(userId, mac);

        // Verifying results.
        verifyAll();
    }


    @Test(expected = IllegalArgumentException.class)
    public void testAssignIndexBlankMac() {
        Integer userId = 1;
        String mac = "";

        // Preparing Utils mock.
        expect(Utils.isBlank(mac)).andReturn(true);

        // Preparing UserDAO mock. We need to check if user with given ID exists.
        expect(userDAO.findUserById(userId)).andReturn(null);

        // Now, preparing execution.
        replayAll();

        userService.assignIndex(userId, mac);

        // Verifying results.
        verifyAll();
    }

    @Test(expected = NullPointerException.class)
    public void testAssignIndexNullUserId() {
        Integer userId = null;
        String mac = "testMac";

        // Preparing Utils mock.
        expect(Utils.isBlank(mac)).andReturn(false);

        // Preparing UserDAO mock. We need to check if user with given ID exists.
        expect(userDAO.findUserById(userId)).andReturn(null);

        // Now, preparing execution.
        replayAll();

        userService.assignIndex(userId, mac);

        // Verifying results.
        verifyAll();
    }


}
