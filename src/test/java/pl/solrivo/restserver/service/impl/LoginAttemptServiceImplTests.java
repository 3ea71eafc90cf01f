/*
 * Unit tests for LoginAttemptServiceImpl built on PowerMock and EasyMock mocks of
 * ParameterService, SharedCache, the attempts map and AttemptHandler. Each test records the calls
 * it expects, switches to replay, calls one service method, and then verifies that every expected
 * call happened and no other call did. The map mock is written straight into the private field
 * "attempts" through Whitebox, so the tests skip initialize. Listing AttemptHandler in
 * PrepareForTest lets expectNew intercept the constructor call made inside the service.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.util.SharedCache;

import java.util.concurrent.ConcurrentMap;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.reflect.Whitebox;

import pl.solrivo.restserver.service.ParameterService;

/**
 * {@link LoginAttemptServiceImpl} tests case.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({LoginAttemptServiceImpl.class, AttemptHandler.class})
public class LoginAttemptServiceImplTests {

    /** Service beeing tested. */
    private LoginAttemptServiceImpl service;

    // Mock that supplies the lock period and attempt limit read by record.
    private ParameterService parameterService;

    // Mock cache from which initialize obtains the attempts map.
    private SharedCache sharedCache;

    // A fresh service and fresh mocks per test keep expectations from leaking between tests.
    @Before
    public void setUp() {
        service = new LoginAttemptServiceImpl();

        parameterService = PowerMock.createMock(ParameterService.class);
        service.setParameterService(parameterService);

        sharedCache = PowerMock.createMock(SharedCache.class);
        service.setSharedCache(sharedCache);
    }

    @Test
    public void testInitialize() {
        ConcurrentMap map = PowerMock.createMock(ConcurrentMap.class);
        // initialize is expected to fetch exactly the map named "loginAttempts" from the shared
        // cache.
        EasyMock.expect(sharedCache.getMap("loginAttempts")).andReturn(map);

        PowerMock.replayAll();
        service.initialize();
        PowerMock.verifyAll();
    }

    @Test
    public void testIsLockTrue() {
        ConcurrentMap<String, AttemptHandler> loginAttempts = PowerMock.createMock(ConcurrentMap.class);
        // Whitebox sets the field by its name, so renaming "attempts" in the service breaks these
        // tests at run time.
        Whitebox.setInternalState(service, "attempts", loginAttempts);

        String username = "testUsername";
        AttemptHandler loginAttempt = PowerMock.createMock(AttemptHandler.class);
        // locked should look up the user's handler and return its isLocked result unchanged.
        EasyMock.expect(loginAttempts.get(username)).andReturn(loginAttempt);
        EasyMock.expect(loginAttempt.isLocked()).andReturn(true);

        PowerMock.replayAll();
        Assert.assertEquals(true, service.locked(username));
        PowerMock.verifyAll();
    }

    @Test
    public void testIsLockFalseForNotNull() {
        ConcurrentMap<String, AttemptHandler> loginAttempts = PowerMock.createMock(ConcurrentMap.class);
        Whitebox.setInternalState(service, "attempts", loginAttempts);

        String username = "testUsername";
        AttemptHandler loginAttempt = PowerMock.createMock(AttemptHandler.class);
        EasyMock.expect(loginAttempts.get(username)).andReturn(loginAttempt);
        EasyMock.expect(loginAttempt.isLocked()).andReturn(false);

        PowerMock.replayAll();
        Assert.assertEquals(false, service.locked(username));
        PowerMock.verifyAll();
    }

    @Test
    public void testIsLockFalseForNull() {
        ConcurrentMap<String, AttemptHandler> loginAttempts = PowerMock.createMock(ConcurrentMap.class);
        Whitebox.setInternalState(service, "attempts", loginAttempts);

        String username = "testUsername";
        // With no handler stored, locked must return false without any further mock calls.
        EasyMock.expect(loginAttempts.get(username)).andReturn(null);

        PowerMock.replayAll();
        Assert.assertEquals(false, service.locked(username));
        PowerMock.verifyAll();
    }

    @Test
    public void testRegisterLoginAttemptForNullAttempt() throws Exception {
        ConcurrentMap<String, AttemptHandler> loginAttempts = PowerMock.createMock(ConcurrentMap.class);
        Whitebox.setInternalState(service, "attempts", loginAttempts);

        String username = "testUsername";
        EasyMock.expect(loginAttempts.get(username)).andReturn(null);

        AttemptHandler loginAttempt = PowerMock.createMock(AttemptHandler.class);

        // 3 * 60 * 1000 = 180000 ms. It differs from the default of 900000, so the constructor
        // arguments show that the value returned by the parameter service is used.
        Long lockPeriod = 3 * 60 * 1000l;
        EasyMock.expect(parameterService.getLongParameterValue(ParameterService.ParameterCode.USER_AUTHENTICATION_LOCK_PERIOD, 900000L)).andReturn(lockPeriod);

        Integer maxAttemptCount = 3;
        // The returned limit of 3 differs from the default of 5 for the same reason.
        EasyMock.expect(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5)).andReturn(maxAttemptCount);

        // The constructor must receive the lock period first and the maximum attempt count second.
        PowerMock.expectNew(AttemptHandler.class, new Object[]{lockPeriod, maxAttemptCount}).andReturn(loginAttempt);
        // Calling a void method on the mock in record mode registers the expectation that update
        // is invoked once.
        loginAttempt.update();

        // The new handler is expected to be stored under the username after its update.
        EasyMock.expect(loginAttempts.put(username, loginAttempt)).andReturn(null);

        PowerMock.replayAll();
        service.record(username);
        PowerMock.verifyAll();
    }

    @Test
    public void testRegisterLoginAttemptForNotNullAttempt() throws Exception {
        ConcurrentMap<String, AttemptHandler> loginAttempts = PowerMock.createMock(ConcurrentMap.class);
        Whitebox.setInternalState(service, "attempts", loginAttempts);

        String username = "testUsername";

        AttemptHandler loginAttempt = PowerMock.createMock(AttemptHandler.class);
        EasyMock.expect(loginAttempts.get(username)).andReturn(loginAttempt);
        loginAttempt.update();

        // An existing handler is updated and put back. No parameter lookups are recorded, so
        // reading them here would fail as an unexpected call.
        EasyMock.expect(loginAttempts.put(username, loginAttempt)).andReturn(null);

        PowerMock.replayAll();
        service.record(username);
        PowerMock.verifyAll();
    }

    @Test
    public void testReset() {
        ConcurrentMap<String, AttemptHandler> loginAttempts = PowerMock.createMock(ConcurrentMap.class);
        Whitebox.setInternalState(service, "attempts", loginAttempts);

        String username = "testUsername";
        // reset is expected to remove the user's entry from the map.
        EasyMock.expect(loginAttempts.remove(username)).andReturn(null);

        PowerMock.replayAll();
        service.reset(username);
        PowerMock.verifyAll();
    }
}
