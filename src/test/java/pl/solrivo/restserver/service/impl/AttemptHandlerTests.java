/*
 * Checks AttemptHandler's counting and lock window against a controlled clock. PowerMock mocks the
 * static System.currentTimeMillis so each test fixes the time it returns. Whitebox presets and
 * reads the private fields lastAttemptTimestamp and attemptCount. Each test records at most one
 * clock reading, replays, calls update or isLocked once, and then verifyAll confirms the expected
 * reading happened.
 */
package pl.solrivo.restserver.service.impl;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.reflect.Whitebox;

@RunWith(PowerMockRunner.class)
@PrepareForTest({ AttemptHandler.class, System.class })
public class AttemptHandlerTests {

	// 180,000 ms, i.e. three minutes. The cases probe the boundaries of this window.
	int lockPeriod = 3 * 60 * 1000;
	int maxAttempts = 3;
	long now = 1395920888751L;

	AttemptHandler attemptHandler;

	@Before
	public void setUp() {
		PowerMock.mockStatic(System.class);
		attemptHandler = new AttemptHandler(lockPeriod, maxAttempts);
	}

	// A new handler has timestamp 0, so update first sets it to now. The gap is then 0, which is
	// not above the period, so the count goes from 0 to 1.
	@Test
	public void testUpdateForNewObject() {
		EasyMock.expect(System.currentTimeMillis()).andReturn(now);

		PowerMock.replayAll();

		attemptHandler.update();

		PowerMock.verifyAll();

		Assert.assertEquals(Long.valueOf(now),
				Whitebox.getInternalState(attemptHandler, "lastAttemptTimestamp"));
		Assert.assertEquals(Integer.valueOf(1),
				Whitebox.getInternalState(attemptHandler, "attemptCount"));
	}

	// A gap of 179,999 ms stays inside the window, so the count rises from 2 to maxAttempts, 3.
	@Test
	public void testUpdateJustBeforeLock() {
		Whitebox.setInternalState(attemptHandler, "lastAttemptTimestamp", now);
		Whitebox.setInternalState(attemptHandler, "attemptCount", maxAttempts - 1);
		EasyMock.expect(System.currentTimeMillis()).andReturn(
				now + lockPeriod - 1);

		PowerMock.replayAll();

		attemptHandler.update();

		PowerMock.verifyAll();

		Assert.assertEquals(Long.valueOf(now + lockPeriod - 1),
				Whitebox.getInternalState(attemptHandler, "lastAttemptTimestamp"));
		Assert.assertEquals(Integer.valueOf(maxAttempts),
				Whitebox.getInternalState(attemptHandler, "attemptCount"));
	}

	// A gap of 180,001 ms exceeds the window, so the count restarts at 1 instead of reaching 3.
	@Test
	public void testUpdateJustAfterLock() {
		Whitebox.setInternalState(attemptHandler, "lastAttemptTimestamp", now);
		Whitebox.setInternalState(attemptHandler, "attemptCount", maxAttempts - 1);
		EasyMock.expect(System.currentTimeMillis()).andReturn(
				now + lockPeriod + 1);

		PowerMock.replayAll();

		attemptHandler.update();

		PowerMock.verifyAll();

		Assert.assertEquals(Long.valueOf(now + lockPeriod + 1),
				Whitebox.getInternalState(attemptHandler, "lastAttemptTimestamp"));
		Assert.assertEquals(Integer.valueOf(1),
				Whitebox.getInternalState(attemptHandler, "attemptCount"));
	}

	// A gap of exactly 180,000 ms still locks, since isLocked compares with <=.
	@Test
	public void testIsLockTrue() {
		Whitebox.setInternalState(attemptHandler, "lastAttemptTimestamp", now);
		Whitebox.setInternalState(attemptHandler, "attemptCount", maxAttempts);
		EasyMock.expect(System.currentTimeMillis()).andReturn(
				now + lockPeriod);

		PowerMock.replayAll();

		Assert.assertEquals(Boolean.valueOf(true),
				Boolean.valueOf(attemptHandler.isLocked()));

		PowerMock.verifyAll();
	}

	// One millisecond past the window unlocks, even with 3 attempts.
	@Test
	public void testIsLockFalseCauseOfTimestamp() {
		Whitebox.setInternalState(attemptHandler, "lastAttemptTimestamp", now);
		Whitebox.setInternalState(attemptHandler, "attemptCount", maxAttempts);
		EasyMock.expect(System.currentTimeMillis()).andReturn(
				now + lockPeriod + 1);

		PowerMock.replayAll();

		Assert.assertEquals(Boolean.valueOf(false),
				Boolean.valueOf(attemptHandler.isLocked()));

		PowerMock.verifyAll();
	}

	// With 2 attempts, isLocked returns false before reading the clock. No reading is recorded, so
	// a call would fail the strict static mock.
	@Test
	public void testIsLockFalseCauseOfAttemptsCount() {
		Whitebox.setInternalState(attemptHandler, "lastAttemptTimestamp", now);
		Whitebox.setInternalState(attemptHandler, "attemptCount", maxAttempts - 1);

		PowerMock.replayAll();

		Assert.assertEquals(Boolean.valueOf(false),
				Boolean.valueOf(attemptHandler.isLocked()));

		PowerMock.verifyAll();
	}

}
