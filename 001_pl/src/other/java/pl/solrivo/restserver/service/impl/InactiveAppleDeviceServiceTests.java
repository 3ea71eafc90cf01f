/*
 * Checks that deleting inactive Apple devices takes an APNS service from the factory, starts it,
 * reads its map of inactive device tokens, stops it, and hands exactly those tokens to the DAO for
 * removal. Each test gets a fresh service with a mocked factory and DAO injected through setters.
 * Expectations are recorded on the mocks, replayAll switches them to replay, the call runs, and
 * verifyAll fails if any recorded call did not happen.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.notnoop.apns.ApnsService;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.dao.EventNotificationDAO;
import pl.solrivo.restserver.service.notification.impl.ApnsServiceFactory;
import pl.solrivo.restserver.service.notification.impl.InactiveAppleDeviceServiceImpl;

@RunWith(PowerMockRunner.class)
@PrepareForTest(InactiveAppleDeviceServiceImpl.class)
public class InactiveAppleDeviceServiceTests {

	private InactiveAppleDeviceServiceImpl appleDeviceService;
	private ApnsServiceFactory apnsServiceFactory;
	private EventNotificationDAO eventNotificationDAO;

	@Before
	public void setUp() {
		appleDeviceService = new InactiveAppleDeviceServiceImpl();
		
		apnsServiceFactory = createMock(ApnsServiceFactory.class);
		appleDeviceService.setApnsServiceFactory(apnsServiceFactory);
		
		eventNotificationDAO = createMock(EventNotificationDAO.class);
		appleDeviceService.setEventNotificationDAO(eventNotificationDAO);
	}
	
	@After
	public void tearDown() {
		eventNotificationDAO = null;
		apnsServiceFactory = null;
		appleDeviceService = null;
	}

	@Test
	public void testDeleteInactiveDevices() {
		ApnsService apnsService = createMock(ApnsService.class);
		
		expect(apnsServiceFactory.getInstance()).andReturn(apnsService);
		
		// Void calls made on a mock before replayAll are recorded as expected calls, so both start
		// and stop must happen during deleteInactiveDevices.
		apnsService.start();
		Map<String, Date> inactiveDevices = new HashMap<String, Date>();
		Date date = new Date();
		inactiveDevices.put("1", date);
		inactiveDevices.put("2", date);
		inactiveDevices.put("3", date);
		expect(apnsService.getInactiveDevices()).andReturn(inactiveDevices);
		apnsService.stop();
		
		// The DAO expectation matches by equals, so the service must pass a set holding exactly
		// the keys "1", "2" and "3" of the inactive map; the dates play no part in the match.
		Set<String> tokens = new HashSet<String>();
		tokens.add("1");
		tokens.add("2");
		tokens.add("3");
		expect(eventNotificationDAO.removeEventNotifications(tokens)).andReturn(3);
		
		replayAll();
		appleDeviceService.deleteInactiveDevices();
		verifyAll();
	}

}
