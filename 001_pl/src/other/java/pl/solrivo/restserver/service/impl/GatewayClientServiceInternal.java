/*
 * Shared fixture for tests of GatewayClientServiceImpl. Before each test it builds a real service
 * and creates PowerMock mocks for its DAOs and collaborating services. It injects them through
 * setters and keeps each one in a protected field, where subclasses record expectations on it. It
 * also turns Utils and DigestUtils into static mocks, and after each test resetAll clears every
 * PowerMock mock so no expectations leak into the next test.
 */
package pl.solrivo.restserver.service.impl;

import java.sql.SQLException;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.powermock.api.easymock.PowerMock;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.db.dao.DebuglogDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.GatewayClientSessionDAO;
import pl.solrivo.restserver.db.dao.GatewayClientVersionDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.util.Utils;

/**
 * Carries no runner or PrepareForTest annotation, so a subclass has to supply PowerMockRunner and
 * prepare Utils and DigestUtils for the static mocks in setUp to take effect.
 */
public class GatewayClientServiceInternal {
	protected GatewayClientDAO gatewayClientDAO;
	protected GatewayClientVersionDAO gatewayClientVersionDAO;
	/**
	 * The object under test; subclasses call its methods after PowerMock.replayAll.
	 */
	protected GatewayClientServiceImpl gatewayClientService;
	protected AuthenticationUtils authUtils; 
	protected GatewayDeviceConnectionService gatewayDeviceConnection;
	protected EventlogService eventlogService;
	protected ActivationCodeHandler activationCodeHandler;
	protected JsonDebuglogMapper jsonDebuglogMapper;
	protected DebuglogDAO debuglogDAO;
	protected ContainerserverServiceFactory containerserverServiceFactory;
	protected LanDeviceDAO lanDeviceDAO;
	protected SystemSupport systemSupport; 
	protected ParameterService parameterService;
	protected Connector connector;
	protected HTTPClientService httpClientService;
	protected DomainService domainService;
	protected GatewayClientSessionDAO gatewayClientSessionDAO;
	
	/**
	 * JUnit runs this before any Before method of a subclass. A subclass method also named setUp
	 * would override it and skip this wiring unless it calls super.setUp().
	 */
	@Before
	public void setUp() throws ClassNotFoundException, SQLException {
		gatewayClientDAO = PowerMock.createMock(GatewayClientDAO.class);
		gatewayClientVersionDAO = PowerMock.createMock(GatewayClientVersionDAO.class);
		authUtils = PowerMock.createMock(AuthenticationUtils.class);
		// Created with new rather than mocked, so its own logic runs against the mocks injected
		// below.
		gatewayClientService = new GatewayClientServiceImpl();
		gatewayDeviceConnection = PowerMock.createMock(GatewayDeviceConnectionService.class);
		
		gatewayClientService.setAuthUtils(authUtils);
		gatewayClientService.setGatewayClientDAO(gatewayClientDAO);
		gatewayClientService.setGatewayClientVersionDAO(gatewayClientVersionDAO);
		gatewayClientService.setGatewayDeviceConnection(gatewayDeviceConnection);
		
		eventlogService = PowerMock.createMock(EventlogService.class);
		gatewayClientService.setEventlogService(eventlogService);
		
		activationCodeHandler = PowerMock.createMock(ActivationCodeHandler.class);
		gatewayClientService.setActivationCodeHandler(activationCodeHandler);
		
		jsonDebuglogMapper = PowerMock.createMock(JsonDebuglogMapper.class);
		
		debuglogDAO = PowerMock.createMock(DebuglogDAO.class);
		gatewayClientService.setDebuglogDAO(debuglogDAO);
		
		containerserverServiceFactory = PowerMock.createMock(ContainerserverServiceFactory.class);
		gatewayClientService.setContainerserverServiceFactory(containerserverServiceFactory);
		
		lanDeviceDAO = PowerMock.createMock(LanDeviceDAO.class);
		gatewayClientService.setLanDeviceDAO(lanDeviceDAO);
		
		systemSupport = PowerMock.createMock(SystemSupport.class);
		gatewayClientService.setSystemSupport(systemSupport);
		
		parameterService = PowerMock.createMock(ParameterService.class);
		gatewayClientService.setParameterService(parameterService);
		
		connector = PowerMock.createMock(Connector.class);
		gatewayClientService.setConnector(connector);
		
		domainService = PowerMock.createMock(DomainService.class);
		gatewayClientService.setDomainService(domainService);

		gatewayClientSessionDAO = PowerMock.createMock(GatewayClientSessionDAO.class);
		gatewayClientService.setGatewayClientSessionDAO(gatewayClientSessionDAO);
		
		// Static methods of both classes answer only recorded expectations once replayed;
		// PowerMock.replayAll replays these static mocks along with the instance mocks.
		PowerMock.mockStatic(Utils.class);
		PowerMock.mockStatic(DigestUtils.class);
	}
	
	@After
	public void tearDown() {
		// Resets every mock and static mock created through PowerMock, so the next setUp starts
		// from a clean record state.
		PowerMock.resetAll();
	}
}
