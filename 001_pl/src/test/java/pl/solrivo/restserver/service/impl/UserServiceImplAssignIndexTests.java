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

import pl.solrivo.restserver.db.main.LanDeviceEntity;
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
        List<LanDeviceEntity> devices = new ArrayList<>();
        LanDeviceEntity device1 = createMock(LanDeviceEntity.class);
        devices.add(device1);


        expect(lanDeviceDAO.findNotDeletedLanDevicesByMac(mac)).andReturn(devices);

        // This account is assigned to a different user.
        UserEntity user1 = createMock(UserEntity.class);
        expect(device1.getUser()).andReturn(user1);
        expect(user1.getFirstname()).andReturn("firstname1");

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

        // List of devices to be returned found by mac.
        List<LanDeviceEntity> devices = new ArrayList<>();

        // First account we will access is in firstname collection.
        LanDeviceEntity device1 = createMock(LanDeviceEntity.class);
        devices.add(device1);

        LanDeviceEntity device2 = createMock(LanDeviceEntity.class);
        devices.add(device2);

        // Returning device list.
        expect(lanDeviceDAO.findNotDeletedLanDevicesByMac(mac)).andReturn(devices);

        // The first device belongs to a user with a different firstname.
        UserEntity user1 = createMock(UserEntity.class);
        expect(device1.getUser()).andReturn(user1);
        expect(user1.getFirstname()).andReturn("firstname1");

        // Now the second.
        UserEntity user2 = createMock(UserEntity.class);
        expect(device2.getUser()).andReturn(user2).times(2);
        expect(user2.getFirstname()).andReturn(firstname);
        expect(user2.getLastname()).andReturn(null);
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

        // List of devices to be returned found by mac.
        List<LanDeviceEntity> devices = new ArrayList<>();

        // First account we will access is in firstname collection.
        LanDeviceEntity device1 = createMock(LanDeviceEntity.class);
        devices.add(device1);

        LanDeviceEntity device2 = createMock(LanDeviceEntity.class);
        devices.add(device2);

        LanDeviceEntity device3 = createMock(LanDeviceEntity.class);
        devices.add(device3);


        // Returning device list.
        expect(lanDeviceDAO.findNotDeletedLanDevicesByMac(mac)).andReturn(devices);

        // The first device belongs to a user with a different firstname.
        UserEntity user1 = createMock(UserEntity.class);
        expect(device1.getUser()).andReturn(user1);
        expect(user1.getFirstname()).andReturn("firstname1");

        // Now the second.
        UserEntity user2 = createMock(UserEntity.class);
        expect(device2.getUser()).andReturn(user2).times(2);
        expect(user2.getFirstname()).andReturn(firstname);
        expect(user2.getLastname()).andReturn(null);
        expect(Utils.isBlank(null)).andReturn(true);

        UserEntity user3 = createMock(UserEntity.class);
        expect(device3.getUser()).andReturn(user3).times(2);
        expect(user3.getFirstname()).andReturn(firstname);
        expect(user3.getLastname()).andReturn(null);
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

        // List of devices to be returned found by mac.
        List<LanDeviceEntity> devices = new ArrayList<>();

        // First account we will access is in firstname collection.
        LanDeviceEntity device1 = createMock(LanDeviceEntity.class);
        devices.add(device1);

        LanDeviceEntity device2 = createMock(LanDeviceEntity.class);
        devices.add(device2);

        LanDeviceEntity device3 = createMock(LanDeviceEntity.class);
        devices.add(device3);


        // Returning device list.
        expect(lanDeviceDAO.findNotDeletedLanDevicesByMac(mac)).andReturn(devices);

        // The first device belongs to a user with a different firstname.
        UserEntity user1 = createMock(UserEntity.class);
        expect(device1.getUser()).andReturn(user1);
        expect(user1.getFirstname()).andReturn("firstname1");

        // Now the second (in order) - will be 3 device.
        UserEntity user3 = createMock(UserEntity.class);
        expect(device3.getUser()).andReturn(user3).times(2);
        expect(user3.getFirstname()).andReturn(firstname);
        expect(user3.getLastname()).andReturn(null);
        expect(Utils.isBlank(null)).andReturn(true);

        // Last in order - 2.
        UserEntity user2 = createMock(UserEntity.class);
        expect(device2.getUser()).andReturn(user2).times(2);
        expect(user2.getFirstname()).andReturn(firstname);
        expect(user2.getLastname()).andReturn(null);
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

        // List of devices to be returned found by mac.
        List<LanDeviceEntity> devices = new ArrayList<>();

        // First account we will access is in firstname collection.
        LanDeviceEntity device1 = createMock(LanDeviceEntity.class);
        devices.add(device1);

        LanDeviceEntity device2 = createMock(LanDeviceEntity.class);
        devices.add(device2);

        LanDeviceEntity device3 = createMock(LanDeviceEntity.class);
        devices.add(device3);


        // Returning device list.
        expect(lanDeviceDAO.findNotDeletedLanDevicesByMac(mac)).andReturn(devices);

        // The first device belongs to a user with a different firstname.
        UserEntity user1 = createMock(UserEntity.class);
        expect(device1.getUser()).andReturn(user1);
        expect(user1.getFirstname()).andReturn("firstname1");

        // Now the second.
        UserEntity user2 = createMock(UserEntity.class);
        expect(device2.getUser()).andReturn(user2).times(2);
        expect(user2.getFirstname()).andReturn(firstname);
        expect(user2.getLastname()).andReturn(null);
        expect(Utils.isBlank(null)).andReturn(true);

        UserEntity user3 = createMock(UserEntity.class);
        expect(device3.getUser()).andReturn(user3).times(2);
        expect(user3.getFirstname()).andReturn(firstname);
        expect(user3.getLastname()).andReturn("#2");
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

        // List of devices to be returned found by mac.
        List<LanDeviceEntity> devices = new ArrayList<>();

        // First account we will access is in firstname collection.
        LanDeviceEntity device1 = createMock(LanDeviceEntity.class);
        devices.add(device1);

        LanDeviceEntity device2 = createMock(LanDeviceEntity.class);
        devices.add(device2);

        LanDeviceEntity device3 = createMock(LanDeviceEntity.class);
        devices.add(device3);


        // Returning device list.
        expect(lanDeviceDAO.findNotDeletedLanDevicesByMac(mac)).andReturn(devices);

        // The first device belongs to a user with a different firstname.
        UserEntity user1 = createMock(UserEntity.class);
        expect(device1.getUser()).andReturn(user1);
        expect(user1.getFirstname()).andReturn("firstname1");

        // Now the second.
        UserEntity user2 = createMock(UserEntity.class);
        expect(device2.getUser()).andReturn(user2).times(2);
        expect(user2.getFirstname()).andReturn(firstname);
        expect(user2.getLastname()).andReturn(null);
        expect(Utils.isBlank(null)).andReturn(true);

        UserEntity user3 = createMock(UserEntity.class);
        expect(device3.getUser()).andReturn(user3).times(2);
        expect(user3.getFirstname()).andReturn(firstname);
        expect(user3.getLastname()).andReturn("#2");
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
