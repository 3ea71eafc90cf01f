/*
 * Unit test for the debug-log intake path of GatewayClientServiceImpl, built from EasyMock
 * expectations driven through PowerMock. For thirteen mocked Debuglog inputs it records every call
 * the service must make: getter reads, static Utils calls, DebuglogEntity constructions, setter
 * calls and DAO saves. It then replays all mocks, runs processLogs once and verifies that every
 * recorded call happened. The thirteen cases differ only in log level, so together they fix the
 * table from numeric level to level name, including the result for null and for a value that falls
 * between table entries.
 */
package pl.solrivo.restserver.service.impl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.easymock.EasyMock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.util.Utils;

/**
 * PowerMockRunner loads the listed classes through its own class loader so that their constructors
 * and static methods can be intercepted. GatewayClientServiceImpl must be listed because expectNew
 * only catches a `new DebuglogEntity()` made inside a prepared class. Utils must be listed so that
 * its static calls can be stubbed, and DebuglogEntity so that it can be mocked and its constructor
 * replaced.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ GatewayClientServiceImpl.class, Date.class, DigestUtils.class, HashMap.class, GetCommServerUrlResponse.class, Utils.class, GatewayClientSessionEntity.class, GatewayClientResponse.class, VerifyGcResponse.class, URL.class, DebuglogEntity.class })
public class GatewayClientServiceTests extends GatewayClientServiceInternal {

	/*
	 * Feeds a batch of debug log entries through the service and checks that each one
	 * is stored with its numeric log level mapped to the matching level name.
	 */
	@Test
	public void testReceivedLogsSuccessfly() throws Exception {
		// The MAC string is both the key used to look up the gateway client and the value every
		// stored entry is expected to receive through setMac.
		String mac = "00:00:5E:00:53:01";
		// Thirteen mocks go into this list in a fixed order. The order matters because the
		// constructed entities are handed out in the same sequence, as the expectNew calls below
		// show.
		List<Debuglog> debuglogs = new ArrayList<Debuglog>();
		// Every Debuglog mock returns these shared values, so the log level is the only input that
		// changes from case to case.
		final String loggerName  = "loggerName";
		final String ndc  = "ndc";
		final String message  = "message";
		final String thread  = "thread";
		// The test never converts seconds and microseconds itself. They only have to reach
		// Utils.buildDate as the pair (1, 2), and the Date stubbed for that call is then expected
		// on setTimestamp.
		final Integer timestampSec  = 1;
		final Integer timestampUSec  = 2;
		final String file  = "file";
		final Integer line  = 3;
		// PowerMock.createMock gives default mocks, not nice ones: any call that was not recorded
		// below fails at once, and replayAll and verifyAll later act on all of them together.
		Debuglog debuglog1 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog1);
		Debuglog debuglog2 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog2);
		Debuglog debuglog3 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog3);
		Debuglog debuglog4 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog4);
		Debuglog debuglog5 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog5);
		Debuglog debuglog6 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog6);
		Debuglog debuglog7 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog7);
		Debuglog debuglog8 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog8);
		Debuglog debuglog9 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog9);
		Debuglog debuglog10 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog10);
		Debuglog debuglog11 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog11);
		Debuglog debuglog12 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog12);
		Debuglog debuglog13 = PowerMock.createMock(Debuglog.class);
		debuglogs.add(debuglog13);
		// Each of these static expectations is recorded only once, so the service must call
		// getSize on this list and isBlank on the MAC exactly one time each. The false result from
		// isBlank is what the rest of the recorded flow assumes.
		EasyMock.expect(Utils.getSize(debuglogs)).andReturn(2);
		EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
		// The lookup returns a one-element list. Its single client supplies the MAC, and through
		// its user the username, that is stored on every entry.
		List<GatewayClientEntity> clients  = new ArrayList<GatewayClientEntity>();
		GatewayClientEntity client = PowerMock.createMock(GatewayClientEntity.class);
		UserEntity user = PowerMock.createMock(UserEntity.class);

		clients.add(client);
		EasyMock.expect(gatewayClientDAO.findGatewayClientsByMacAddress(mac)).andReturn(clients);
		DebuglogEntity entity1 = PowerMock.createMock(DebuglogEntity.class);
		// Each expectNew queues one return value for the no-argument DebuglogEntity constructor,
		// and EasyMock hands them out in recording order. The first construction yields entity1,
		// the second entity2, and so on, so debuglogN has to be processed Nth for its getters and
		// the entity's setters to line up.
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity1);
		EasyMock.expect(debuglog1.getLoggerName()).andReturn(loggerName);
		// Level 0 is the first entry of the table; through setLogLevel below it must be stored as
		// FATAL.
		EasyMock.expect(debuglog1.getLogLevel()).andReturn(0);
		EasyMock.expect(debuglog1.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog1.getMessage()).andReturn(message);
		EasyMock.expect(debuglog1.getThread()).andReturn(thread);
		EasyMock.expect(debuglog1.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog1.getTimestampUSec()).andReturn(timestampUSec);
		// One Date instance is reused for all thirteen cases. setTimestamp is matched by equality,
		// so whatever buildDate returns has to be passed straight through to the entity.
		Date timestamp = new Date();
		// This expectation is recorded thirteen times in total, always with the arguments (1, 2),
		// so the service must call buildDate exactly once per log.
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog1.getFile()).andReturn(file);
		EasyMock.expect(debuglog1.getLine()).andReturn(line);
		// These three calls are recorded again for every log, and on unordered mocks the counts
		// add up. client.getMac, client.getUser and user.getUsername must therefore each be called
		// exactly thirteen times, once per entry; reading them once and reusing the values would
		// leave expectations unmet.
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		// Setter calls on a mock in record state are expectations, not actions. verifyAll fails if
		// the service skips any of them or passes a different value, for example a level name
		// other than FATAL for level 0.
		entity1.setLoggerName(loggerName);
		entity1.setLogLevel("FATAL");
		entity1.setNdc(ndc);
		entity1.setMessage(message);
		entity1.setThread(thread);
		entity1.setTimestamp(timestamp);
		entity1.setFile(file);
		entity1.setLine(line);
		entity1.setMac(mac);
		entity1.setUsername("username");
		// The DAO must receive the very entity the constructor returned. Mocks compare by
		// identity, so saving any other DebuglogEntity instance would not match this expectation.
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity1)).andReturn(entity1);
		
		DebuglogEntity entity2 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity2);
		EasyMock.expect(debuglog2.getLoggerName()).andReturn(loggerName);
		// Level 100 maps to the next name, ALERT. The table goes on in steps of 100: 200 CRIT, 300
		// ERROR, 400 WARN, 500 NOTICE, 600 INFO, 700 DEBUG, 800 TRACE.
		EasyMock.expect(debuglog2.getLogLevel()).andReturn(100);
		EasyMock.expect(debuglog2.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog2.getMessage()).andReturn(message);
		EasyMock.expect(debuglog2.getThread()).andReturn(thread);
		EasyMock.expect(debuglog2.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog2.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog2.getFile()).andReturn(file);
		EasyMock.expect(debuglog2.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity2.setLoggerName(loggerName);
		entity2.setLogLevel("ALERT");
		entity2.setNdc(ndc);
		entity2.setMessage(message);
		entity2.setThread(thread);
		entity2.setTimestamp(timestamp);
		entity2.setFile(file);
		entity2.setLine(line);
		entity2.setMac(mac);
		entity2.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity2)).andReturn(entity2);
		
		DebuglogEntity entity3 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity3);
		EasyMock.expect(debuglog3.getLoggerName()).andReturn(loggerName);
		// Level 200 is expected to be stored as CRIT.
		EasyMock.expect(debuglog3.getLogLevel()).andReturn(200);
		EasyMock.expect(debuglog3.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog3.getMessage()).andReturn(message);
		EasyMock.expect(debuglog3.getThread()).andReturn(thread);
		EasyMock.expect(debuglog3.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog3.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog3.getFile()).andReturn(file);
		EasyMock.expect(debuglog3.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity3.setLoggerName(loggerName);
		entity3.setLogLevel("CRIT");
		entity3.setNdc(ndc);
		entity3.setMessage(message);
		entity3.setThread(thread);
		entity3.setTimestamp(timestamp);
		entity3.setFile(file);
		entity3.setLine(line);
		entity3.setMac(mac);
		entity3.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity3)).andReturn(entity3);
		
		DebuglogEntity entity4 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity4);
		EasyMock.expect(debuglog4.getLoggerName()).andReturn(loggerName);
		// Level 300 is expected to be stored as ERROR.
		EasyMock.expect(debuglog4.getLogLevel()).andReturn(300);
		EasyMock.expect(debuglog4.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog4.getMessage()).andReturn(message);
		EasyMock.expect(debuglog4.getThread()).andReturn(thread);
		EasyMock.expect(debuglog4.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog4.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog4.getFile()).andReturn(file);
		EasyMock.expect(debuglog4.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity4.setLoggerName(loggerName);
		entity4.setLogLevel("ERROR");
		entity4.setNdc(ndc);
		entity4.setMessage(message);
		entity4.setThread(thread);
		entity4.setTimestamp(timestamp);
		entity4.setFile(file);
		entity4.setLine(line);
		entity4.setMac(mac);
		entity4.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity4)).andReturn(entity4);
		
		DebuglogEntity entity5 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity5);
		EasyMock.expect(debuglog5.getLoggerName()).andReturn(loggerName);
		// Level 400 is expected to be stored as WARN.
		EasyMock.expect(debuglog5.getLogLevel()).andReturn(400);
		EasyMock.expect(debuglog5.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog5.getMessage()).andReturn(message);
		EasyMock.expect(debuglog5.getThread()).andReturn(thread);
		EasyMock.expect(debuglog5.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog5.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog5.getFile()).andReturn(file);
		EasyMock.expect(debuglog5.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity5.setLoggerName(loggerName);
		entity5.setLogLevel("WARN");
		entity5.setNdc(ndc);
		entity5.setMessage(message);
		entity5.setThread(thread);
		entity5.setTimestamp(timestamp);
		entity5.setFile(file);
		entity5.setLine(line);
		entity5.setMac(mac);
		entity5.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity5)).andReturn(entity5);
		
		DebuglogEntity entity6 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity6);
		EasyMock.expect(debuglog6.getLoggerName()).andReturn(loggerName);
		// Level 500 is expected to be stored as NOTICE.
		EasyMock.expect(debuglog6.getLogLevel()).andReturn(500);
		EasyMock.expect(debuglog6.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog6.getMessage()).andReturn(message);
		EasyMock.expect(debuglog6.getThread()).andReturn(thread);
		EasyMock.expect(debuglog6.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog6.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog6.getFile()).andReturn(file);
		EasyMock.expect(debuglog6.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity6.setLoggerName(loggerName);
		entity6.setLogLevel("NOTICE");
		entity6.setNdc(ndc);
		entity6.setMessage(message);
		entity6.setThread(thread);
		entity6.setTimestamp(timestamp);
		entity6.setFile(file);
		entity6.setLine(line);
		entity6.setMac(mac);
		entity6.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity6)).andReturn(entity6);
		
		DebuglogEntity entity7 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity7);
		EasyMock.expect(debuglog7.getLoggerName()).andReturn(loggerName);
		// Level 600 is expected to be stored as INFO.
		EasyMock.expect(debuglog7.getLogLevel()).andReturn(600);
		EasyMock.expect(debuglog7.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog7.getMessage()).andReturn(message);
		EasyMock.expect(debuglog7.getThread()).andReturn(thread);
		EasyMock.expect(debuglog7.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog7.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog7.getFile()).andReturn(file);
		EasyMock.expect(debuglog7.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity7.setLoggerName(loggerName);
		entity7.setLogLevel("INFO");
		entity7.setNdc(ndc);
		entity7.setMessage(message);
		entity7.setThread(thread);
		entity7.setTimestamp(timestamp);
		entity7.setFile(file);
		entity7.setLine(line);
		entity7.setMac(mac);
		entity7.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity7)).andReturn(entity7);
		
		DebuglogEntity entity8 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity8);
		EasyMock.expect(debuglog8.getLoggerName()).andReturn(loggerName);
		// Level 700 is expected to be stored as DEBUG.
		EasyMock.expect(debuglog8.getLogLevel()).andReturn(700);
		EasyMock.expect(debuglog8.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog8.getMessage()).andReturn(message);
		EasyMock.expect(debuglog8.getThread()).andReturn(thread);
		EasyMock.expect(debuglog8.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog8.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog8.getFile()).andReturn(file);
		EasyMock.expect(debuglog8.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity8.setLoggerName(loggerName);
		entity8.setLogLevel("DEBUG");
		entity8.setNdc(ndc);
		entity8.setMessage(message);
		entity8.setThread(thread);
		entity8.setTimestamp(timestamp);
		entity8.setFile(file);
		entity8.setLine(line);
		entity8.setMac(mac);
		entity8.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity8)).andReturn(entity8);
		
		DebuglogEntity entity9 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity9);
		EasyMock.expect(debuglog9.getLoggerName()).andReturn(loggerName);
		// Level 800 is expected to be stored as TRACE.
		EasyMock.expect(debuglog9.getLogLevel()).andReturn(800);
		EasyMock.expect(debuglog9.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog9.getMessage()).andReturn(message);
		EasyMock.expect(debuglog9.getThread()).andReturn(thread);
		EasyMock.expect(debuglog9.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog9.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog9.getFile()).andReturn(file);
		EasyMock.expect(debuglog9.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity9.setLoggerName(loggerName);
		entity9.setLogLevel("TRACE");
		entity9.setNdc(ndc);
		entity9.setMessage(message);
		entity9.setThread(thread);
		entity9.setTimestamp(timestamp);
		entity9.setFile(file);
		entity9.setLine(line);
		entity9.setMac(mac);
		entity9.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity9)).andReturn(entity9);
		
		DebuglogEntity entity10 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity10);
		EasyMock.expect(debuglog10.getLoggerName()).andReturn(loggerName);
		// Level 900 is expected to be stored as NOTSET.
		EasyMock.expect(debuglog10.getLogLevel()).andReturn(900);
		EasyMock.expect(debuglog10.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog10.getMessage()).andReturn(message);
		EasyMock.expect(debuglog10.getThread()).andReturn(thread);
		EasyMock.expect(debuglog10.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog10.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog10.getFile()).andReturn(file);
		EasyMock.expect(debuglog10.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity10.setLoggerName(loggerName);
		entity10.setLogLevel("NOTSET");
		entity10.setNdc(ndc);
		entity10.setMessage(message);
		entity10.setThread(thread);
		entity10.setTimestamp(timestamp);
		entity10.setFile(file);
		entity10.setLine(line);
		entity10.setMac(mac);
		entity10.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity10)).andReturn(entity10);
		
		DebuglogEntity entity11 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity11);
		EasyMock.expect(debuglog11.getLoggerName()).andReturn(loggerName);
		// Level 1000, the last entry of the table, is expected to be stored as UNKNOWN.
		EasyMock.expect(debuglog11.getLogLevel()).andReturn(1000);
		EasyMock.expect(debuglog11.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog11.getMessage()).andReturn(message);
		EasyMock.expect(debuglog11.getThread()).andReturn(thread);
		EasyMock.expect(debuglog11.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog11.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog11.getFile()).andReturn(file);
		EasyMock.expect(debuglog11.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity11.setLoggerName(loggerName);
		entity11.setLogLevel("UNKNOWN");
		entity11.setNdc(ndc);
		entity11.setMessage(message);
		entity11.setThread(thread);
		entity11.setTimestamp(timestamp);
		entity11.setFile(file);
		entity11.setLine(line);
		entity11.setMac(mac);
		entity11.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity11)).andReturn(entity11);
		
		DebuglogEntity entity12 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity12);
		EasyMock.expect(debuglog12.getLoggerName()).andReturn(loggerName);
		// A null level must not stop processing. The entry is still built and saved with all its
		// other fields, and its stored level is expected to be null rather than any name.
		EasyMock.expect(debuglog12.getLogLevel()).andReturn(null);
		EasyMock.expect(debuglog12.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog12.getMessage()).andReturn(message);
		EasyMock.expect(debuglog12.getThread()).andReturn(thread);
		EasyMock.expect(debuglog12.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog12.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog12.getFile()).andReturn(file);
		EasyMock.expect(debuglog12.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity12.setLoggerName(loggerName);
		// Setting null is itself an expectation: the service has to call setLogLevel(null) and not
		// skip the setter, or verifyAll reports the call as missing.
		entity12.setLogLevel(null);
		entity12.setNdc(ndc);
		entity12.setMessage(message);
		entity12.setThread(thread);
		entity12.setTimestamp(timestamp);
		entity12.setFile(file);
		entity12.setLine(line);
		entity12.setMac(mac);
		entity12.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity12)).andReturn(entity12);
		
		DebuglogEntity entity13 = PowerMock.createMock(DebuglogEntity.class);
		PowerMock.expectNew(DebuglogEntity.class).andReturn(entity13);
		EasyMock.expect(debuglog13.getLoggerName()).andReturn(loggerName);
		// Level 1 lies between the table entries 0 and 100. Because the stored level is expected
		// to be null, only the exact values listed above have names, and a level in between is not
		// rounded down to FATAL.
		EasyMock.expect(debuglog13.getLogLevel()).andReturn(1);
		EasyMock.expect(debuglog13.getNdc()).andReturn(ndc);
		EasyMock.expect(debuglog13.getMessage()).andReturn(message);
		EasyMock.expect(debuglog13.getThread()).andReturn(thread);
		EasyMock.expect(debuglog13.getTimestampSec()).andReturn(timestampSec);
		EasyMock.expect(debuglog13.getTimestampUSec()).andReturn(timestampUSec);
		EasyMock.expect(Utils.buildDate(timestampSec, timestampUSec)).andReturn(timestamp);
		EasyMock.expect(debuglog13.getFile()).andReturn(file);
		EasyMock.expect(debuglog13.getLine()).andReturn(line);
		EasyMock.expect(client.getMac()).andReturn(mac);
		EasyMock.expect(client.getUser()).andReturn(user);
		EasyMock.expect(user.getUsername()).andReturn("username");
		entity13.setLoggerName(loggerName);
		// As with the null input, the setter must still be called, here with null, for this case
		// to pass.
		entity13.setLogLevel(null);
		entity13.setNdc(ndc);
		entity13.setMessage(message);
		entity13.setThread(thread);
		entity13.setTimestamp(timestamp);
		entity13.setFile(file);
		entity13.setLine(line);
		entity13.setMac(mac);
		entity13.setUsername("username");
		EasyMock.expect(debuglogDAO.createDebuglogWithTransaction(entity13)).andReturn(entity13);
		
		// Switches every PowerMock-created mock, the queued constructor results and the static
		// Utils expectations from record state to replay state. Anything recorded after this point
		// would not be checked.
		PowerMock.replayAll(); 
		// The only call under test. It must read all thirteen logs in list order, build and save
		// thirteen entities, and make no call that was not recorded above.
		gatewayClientService.processLogs(mac, debuglogs);
		// Fails if any recorded call was made fewer times than recorded, for example if only
		// twelve entities were saved. Extra or unrecorded calls would already have failed inside
		// processLogs.
		PowerMock.verifyAll();
		
	}
}
