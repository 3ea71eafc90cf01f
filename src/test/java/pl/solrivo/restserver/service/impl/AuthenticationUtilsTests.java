/*
 * Unit-tests AuthenticationUtils by recording the exact calls each public method must make and
 * then checking them. The recorded calls cover mocked Shiro statics (SecurityUtils,
 * ThreadContext), the current subject and its session, and the injected DAO, attempt, parameter
 * and cache services. Every test runs the same cycle: setUp injects fresh mocks through setters,
 * the test records expectations (often through the private helpers at the bottom, which chain
 * getSubject and getSession), replayAll switches every PowerMock-created mock to playback, the
 * method runs, and verifyAll fails if a recorded call was not made. These are default EasyMock
 * mocks, so call counts are checked but recording order is not, and an unrecorded call on a mock
 * fails the test. The same subject and session mocks answer every getSubject and getSession call,
 * so each repeated call has to be recorded once more.
 */
package pl.solrivo.restserver.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldenor.util.SharedCache;

import java.util.concurrent.ConcurrentMap;

import nl.captcha.Captcha;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.util.ThreadContext;
import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.reflect.Whitebox;
import org.apache.shiro.authc.AuthenticationException;

import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AuthenticateResponse.AuthenticateStatus;
import pl.solrivo.restserver.rest.response.LogoutResponse.LogoutStatus;
import pl.solrivo.restserver.rest.security.RememberMeManager;
import pl.solrivo.restserver.rest.security.SsoToken;
import pl.solrivo.restserver.service.AttemptService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;

/**
 * PowerMockRunner loads the classes listed in PrepareForTest through PowerMock's class loader.
 * AuthenticationUtils must be listed because expectNew only intercepts constructor calls made from
 * a prepared class. SecurityUtils and ThreadContext must be listed so that mockStatic can replace
 * their static methods.
 */
@RunWith( PowerMockRunner.class )
@PrepareForTest( { AuthenticationUtils.class, SecurityUtils.class, Captcha.class, ThreadContext.class, UsernamePasswordToken.class, SsoToken.class } )
public class AuthenticationUtilsTests
{
	
	// The object under test, rebuilt in setUp for every test so that no injected mock or internal
	// state such as activeSessions carries over from one test to the next.
	private AuthenticationUtils authUtils;
	// Returned by every recorded SecurityUtils.getSubject() call; the tests place getPrincipal,
	// checkRole, getSession, login and logout expectations on it.
	private Subject subject;
	// Returned by the recorded subject.getSession() calls; session attributes such as sessionType,
	// sudoUserId and simpleCaptcha are read and written through this mock.
	private Session session;
	// Injected through setSecurityManager in setUp and also returned by getSecurityManager in the
	// remember-me status tests; the old-session and createSession tests shadow it with a local
	// mock of the same type.
	private org.apache.shiro.mgt.SecurityManager securityManager;
	private UserDAO userDAO;
	// Answers locked, reset and record for a login key, which the authenticate tests show is the
	// username for password logins and the SSO id for SSO logins.
	private AttemptService attemptService;
	// Supplies the max-attempt count (asked for with default 5) and the one-session-mode flag
	// (asked for with default false) that authenticate reads.
	private ParameterService parameterService;
	// Consulted only by initialize, which asks it for the map named activeSessions; the
	// one-session tests inject that map directly with Whitebox instead.
	private SharedCache sharedCache;
	
	// Every collaborator is made with PowerMock.createMock rather than plain EasyMock, so that
	// replayAll and verifyAll cover these mocks together with the ones each test creates.
	@Before
	public void setUp() {
		authUtils = new AuthenticationUtils();
		
		securityManager = PowerMock.createMock( org.apache.shiro.mgt.SecurityManager.class );
		authUtils.setSecurityManager( securityManager );
		
		userDAO = PowerMock.createMock( UserDAO.class );
		authUtils.setUserDAO( userDAO );
		
		attemptService = PowerMock.createMock( AttemptService.class );
		authUtils.setAttemptService( attemptService );
		
		parameterService = PowerMock.createMock( ParameterService.class );
		authUtils.setParameterService( parameterService );
		
		sharedCache = PowerMock.createMock( SharedCache.class );
		authUtils.setSharedCache( sharedCache );
		
		subject = PowerMock.createMock( Subject.class );
		session = PowerMock.createMock( Session.class );
	}
	
	// resetAll returns every PowerMock-tracked mock to record mode with no expectations, so
	// leftovers from one test cannot satisfy or break the next.
	@After
	public void tearDown() {
		PowerMock.resetAll();
	}
	
	@Test
	public void testInitialize() {
		// initialize must fetch the activeSessions map from the shared cache exactly once. The
		// returned map mock has no expectations, so any use of it during initialize would fail the
		// test.
		ConcurrentMap activeSessions = PowerMock.createMock( ConcurrentMap.class );
        EasyMock.expect( sharedCache.getMap( "activeSessions" ) ).andReturn( activeSessions );
        
        PowerMock.replayAll();
        
        authUtils.initialize();
        
        PowerMock.verifyAll();
	}
	
	// A non-null principal, here an empty string, is enough for isLoggedIn to return true; the
	// method may make only one getSubject and one getPrincipal call.
	@Test
	public void testIsLoggedInTrue() {
		String principal = "";
		
		getCurrentSubjectTest();
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		PowerMock.replayAll();
		
		assertTrue( authUtils.isLoggedIn() );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testIsLoggedInFalse() {
		// A null principal makes isLoggedIn return false through the same single
		// getSubject/getPrincipal pair.
		String principal = null;
		
		getCurrentSubjectTest();
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		PowerMock.replayAll();
		
		assertFalse( authUtils.isLoggedIn() );
		
		PowerMock.verifyAll();
	}
	
	// ensureLoggedIn returns normally for a non-null principal; it uses the same
	// getSubject/getPrincipal pair as isLoggedIn and nothing more.
	@Test
	public void testEnsureLoggedInTrue() throws InvalidSessionException {
		String principal = "";
		
		getCurrentSubjectTest();
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		PowerMock.replayAll();
		
		authUtils.ensureLoggedIn();
		
		PowerMock.verifyAll();
	}
	
	// With a null principal ensureLoggedIn throws InvalidSessionException, and the expected
	// attribute turns that exception into a pass.
	@Test( expected = InvalidSessionException.class )
	public void testEnsureLoggedInFalse() throws InvalidSessionException {
		String principal = null;
		
		getCurrentSubjectTest();
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		PowerMock.replayAll();
		
		authUtils.ensureLoggedIn();
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testHasRoleFalse() {
		Role role = Role.ADMIN;
		
		getCurrentSubjectTest();
		// hasRole passes the lower-case role name to checkRole. The AuthorizationException thrown
		// here must be caught inside hasRole and turned into false, not propagated.
		subject.checkRole( "admin" );
		EasyMock.expectLastCall().andThrow( new AuthorizationException() );
		
		PowerMock.replayAll();
		
		assertFalse( authUtils.hasRole( role ) );
		
		PowerMock.verifyAll();
	}
	
	// When checkRole returns without throwing, hasRole yields true.
	@Test
	public void testHasRoleTrue() {
		Role role = Role.ADMIN;
		
		getCurrentSubjectTest();
		subject.checkRole( "admin" );
		
		PowerMock.replayAll();
		
		assertTrue( authUtils.hasRole( role ) );
		
		PowerMock.verifyAll();
	}
	
	// Called with no roles, hasAnyRole returns false without touching SecurityUtils or the
	// subject, since nothing at all is recorded here.
	@Test
	public void testHasAnyRoleNoRole() {
		PowerMock.replayAll();
		
		assertFalse( authUtils.hasAnyRole() );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testHasAnyRoleFalse() {
		// A single role whose check fails makes hasAnyRole return false.
		getCurrentSubjectTest();
		subject.checkRole( "admin" );
		EasyMock.expectLastCall().andThrow( new AuthorizationException() );

		PowerMock.replayAll();
		
		assertFalse( authUtils.hasAnyRole( Role.ADMIN ) );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testHasAnyRoleTrue() {
		getCurrentSubjectTest();
		subject.checkRole( "admin" );
		EasyMock.expectLastCall().andThrow( new AuthorizationException() );
		
		// hasAnyRole fetches the subject again for each role it tries, so a second getSubject is
		// recorded. admin fails with AuthorizationException, integration passes, and the result is
		// true.
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		subject.checkRole( "integration" );
		
		PowerMock.replayAll();
		
		assertTrue( authUtils.hasAnyRole( Role.ADMIN, Role.INTEGRATION ) );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testEnsureHasRoleTrue() throws InvalidSessionException {
		String principal = "";
		
		getCurrentSubjectTest();
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		// ensureHasRole runs the login check (getSubject, getPrincipal) and then the role check (a
		// second getSubject, checkRole), which is why two getSubject expectations exist.
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		subject.checkRole( "admin" );
		
		PowerMock.replayAll();
		
		authUtils.ensureHasRole( Role.ADMIN );
		
		PowerMock.verifyAll();
	}
	
	// When not logged in, ensureHasRole throws before any role check; no checkRole is recorded, so
	// reaching it would fail the test.
	@Test( expected = InvalidSessionException.class )
	public void testEnsureHasRoleNotLoggedIn() throws InvalidSessionException {
		String principal = null;
		
		getCurrentSubjectTest();
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		PowerMock.replayAll();
		
		authUtils.ensureHasRole( Role.ADMIN );
		
		PowerMock.verifyAll();
	}
	
	// A logged-in subject that lacks the role gets the same InvalidSessionException type as a
	// subject that is not logged in.
	@Test( expected = InvalidSessionException.class )
	public void testEnsureHasRoleFalse() throws InvalidSessionException {
		String principal = "";
		
		getCurrentSubjectTest();
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		subject.checkRole( "admin" );
		EasyMock.expectLastCall().andThrow( new AuthorizationException() );
		
		PowerMock.replayAll();
		
		authUtils.ensureHasRole( Role.ADMIN );
		
		PowerMock.verifyAll();
	}
	
	// getCurrentSubject returns exactly the subject that SecurityUtils.getSubject gives, with no
	// further calls.
	@Test
	public void testGetCurrentSubject() {
		getCurrentSubjectTest();
		
		PowerMock.replayAll();
		
		assertEquals( subject, authUtils.getCurrentSubject() );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetCurrentUserId() {
		String key = "sudoUserId";
		Integer userId = 11;
		
		// getCurrentUserId first reads the sudoUserId session attribute. When that holds 11 and
		// the subject passes checkRole("admin"), 11 is returned without reading the principal.
		getStoredDataTest( key, userId );
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		subject.checkRole( "admin" );
		
		PowerMock.replayAll();
		
		assertEquals( userId, authUtils.getCurrentUserId() );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetCurrentUserIdNotAdmin() {
		String key = "sudoUserId";
		Integer userId = 11;
		String principal = "11";
		
		getStoredDataTest( key, userId );
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		subject.checkRole( "admin" );
		EasyMock.expectLastCall().andThrow( new AuthorizationException() );
		
		// For a non-admin the stored sudo id is ignored. A further getSubject is recorded, and the
		// result comes from the principal string "11" turned into Integer 11. getPrincipal is
		// expected twice on this path.
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal ).times( 2 );
		
		PowerMock.replayAll();
		
		assertEquals( userId, authUtils.getCurrentUserId() );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetCurrentUserIdNoStoredData() {
		String key = "sudoUserId";
		Integer userId = 11;
		String principal = "11";
		
		getStoredDataTest( key, null );
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		// With no sudoUserId stored, no role check is recorded and the id comes from the principal
		// alone: "11" becomes 11.
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal ).times( 2 );
		
		PowerMock.replayAll();
		
		assertEquals( userId, authUtils.getCurrentUserId() );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetCurrentUserIdNoPrincipal() {
		String key = "sudoUserId";
		String principal = null;
		
		getStoredDataTest( key, null );
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		PowerMock.replayAll();
		
		// A null principal ends the lookup after one getPrincipal call, and the result is null.
		assertNull( authUtils.getCurrentUserId() );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetCurrentUser() {
		String key = "sudoUserId";
		Integer userId = 11;
		
		getStoredDataTest( key, userId );
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		subject.checkRole( "admin" );
		
		UserEntity currentUser = new UserEntity();
		currentUser.setId( userId );
		
		// getCurrentUser resolves the id as getCurrentUserId does (here through the admin sudo
		// path) and loads the entity with findUserById(id, false, false); the DAO's result is what
		// the method returns.
		EasyMock.expect( userDAO.findUserById( userId, false, false ) ).andReturn( currentUser );
		
		PowerMock.replayAll();
		
		assertEquals( currentUser, authUtils.getCurrentUser() );
		
		PowerMock.verifyAll();	}
	
	// When no id can be resolved, getCurrentUser returns null without calling the DAO, because no
	// findUserById is recorded.
	@Test
	public void testGetCurrentUserNoCurrentUser() {
		String key = "sudoUserId";
		String principal = null;
		
		getStoredDataTest( key, null );
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		PowerMock.replayAll();
		
		assertNull( authUtils.getCurrentUser() );
		
		PowerMock.verifyAll();
	}
	
	// Traces a full password login. The lock check comes first, then a token is built and filled
	// through setters and the pre-login session is stopped. After login the session is tagged
	// regular and the attempts are reset. The one-session flag reads false, so activeSessions is
	// never touched.
	@Test
	public void testAuthenticateUserSuccesfulWithRememberMe() throws Exception {
		String username = "test7";
		String password = "test5A";
		String ssoId = null;
		boolean rememberMe = true;
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		// The max-attempt count is asked for with default 5 and answered with 3, but the lock
		// decision is whatever attemptService.locked returns for the username.
		EasyMock.expect( attemptService.locked( username ) ).andReturn( false );
		
		// login
		UsernamePasswordToken token = PowerMock.createMock( UsernamePasswordToken.class );
		// The no-argument expectNew intercepts new UsernamePasswordToken() inside
		// AuthenticationUtils, so the credentials must arrive afterwards through the recorded
		// setters.
		PowerMock.expectNew( UsernamePasswordToken.class ).andReturn( token );
		token.setUsername( username );
		// aryEq is needed because the password reaches the token as a char array, and plain
		// argument matching would compare arrays by identity.
		token.setPassword( EasyMock.aryEq(password.toCharArray()) );
		token.setRememberMe( rememberMe );
		
		PowerMock.mockStatic( SecurityUtils.class );
		// Only one getSubject is recorded, so authenticate must use that one subject for stopping
		// the old session, logging in and tagging the new session.
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );

		// the first session is stopped, so that there will be a new one after succesful logging in
		session.stop();
		
		// login must receive the very token that expectNew returned; any other instance would not
		// match.
		subject.login( token );
		
		// A second getSession is recorded because, after login, the session is fetched again to be
		// tagged; the one fetched before login was stopped.
		EasyMock.expect( subject.getSession() ).andReturn( session );
		// The sessionType attribute written here is what checkAuthenticationStatus later reads
		// back through getStoredData("sessionType").
		session.setAttribute( "sessionType", "regular" );
		
		// reset login attempts
		attemptService.reset( username );

		/*if ONE_SESSION_MODE is enabled, another authentication session is canceled
			but it's turned off*/
		EasyMock.expect( parameterService.getBoolParameterValue( ParameterService.ParameterCode.USER_AUTHENTICATION_ONE_SESSION_MODE, false  ) ).andReturn( false );
		
		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.OK, response );
		
		PowerMock.verifyAll();
	}
	
	// Same flow with rememberMe false; the only difference the mocks see is the value passed to
	// setRememberMe.
	@Test
	public void testAuthenticateUserSuccesfulWithoutRememberMe() throws Exception {
		String username = "test7";
		String password = "test5A";
		String ssoId = null;
		boolean rememberMe = false;
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		EasyMock.expect( attemptService.locked( username ) ).andReturn( false );
		
		// login
		UsernamePasswordToken token = PowerMock.createMock( UsernamePasswordToken.class );
		PowerMock.expectNew( UsernamePasswordToken.class ).andReturn( token );
		token.setUsername( username );
		token.setPassword( EasyMock.aryEq(password.toCharArray()) );
		token.setRememberMe( rememberMe );
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );

		// the first session is stopped, so that there will be a new one after succesful logging in
		session.stop();
		
		subject.login( token );
		
		EasyMock.expect( subject.getSession() ).andReturn( session );
		session.setAttribute( "sessionType", "regular" );
		
		// reset login attempts
		attemptService.reset( username );

		/*if ONE_SESSION_MODE is enabled, another authentication session is canceled
			but it's turned off*/
		EasyMock.expect( parameterService.getBoolParameterValue( ParameterService.ParameterCode.USER_AUTHENTICATION_ONE_SESSION_MODE, false  ) ).andReturn( false );

		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.OK, response );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testAuthenticateUserUnknownAccountException() throws Exception {
		String username = "test7";
		String password = "test5A";
		String ssoId = null;
		boolean rememberMe = false;
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		EasyMock.expect( attemptService.locked( username ) ).andReturn( false );
		
		// login
		UsernamePasswordToken token = PowerMock.createMock( UsernamePasswordToken.class );
		PowerMock.expectNew( UsernamePasswordToken.class ).andReturn( token );
		token.setUsername( username );
		token.setPassword( EasyMock.aryEq(password.toCharArray()) );
		token.setRememberMe( rememberMe );
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );

		// the first session is stopped, so that there will be a new one after succesful logging in
		session.stop();
		
		subject.login( token );
		// UnknownAccountException from login yields FAILED and one recorded failed attempt. No
		// second getSession, sessionType tag or reset is expected after the failure.
		EasyMock.expectLastCall().andThrow( new UnknownAccountException() );
		
		// record login attempts
		attemptService.record( username );

		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.FAILED, response );
		
		PowerMock.verifyAll();
	}
	
	// IncorrectCredentialsException is handled like an unknown account: the attempt is recorded
	// and FAILED is returned.
	@Test
	public void testAuthenticateUserIncorrectCredentialsException() throws Exception {
		String username = "test7";
		String password = "test5A";
		String ssoId = null;
		boolean rememberMe = false;
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		EasyMock.expect( attemptService.locked( username ) ).andReturn( false );
		
		// login
		UsernamePasswordToken token = PowerMock.createMock( UsernamePasswordToken.class );
		PowerMock.expectNew( UsernamePasswordToken.class ).andReturn( token );
		token.setUsername( username );
		token.setPassword( EasyMock.aryEq(password.toCharArray()) );
		token.setRememberMe( rememberMe );
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );
		
		// the first session is stopped, so that there will be a new one after succesful logging in
		session.stop();

		subject.login( token );
		EasyMock.expectLastCall().andThrow( new IncorrectCredentialsException() );
		
		// record login attempts
		attemptService.record( username );

		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.FAILED, response );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testAuthenticateUserLockedAccountException() throws Exception {
		String username = "test7";
		String password = "test5A";
		String ssoId = null;
		boolean rememberMe = false;
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		EasyMock.expect( attemptService.locked( username ) ).andReturn( false );
		
		// login
		UsernamePasswordToken token = PowerMock.createMock( UsernamePasswordToken.class );
		PowerMock.expectNew( UsernamePasswordToken.class ).andReturn( token );
		token.setUsername( username );
		token.setPassword( EasyMock.aryEq(password.toCharArray()) );
		token.setRememberMe( rememberMe );
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );

		// the first session is stopped, so that there will be a new one after succesful logging in
		session.stop();
		
		subject.login( token );
		// LockedAccountException also records an attempt, but it maps to FAILED_NOTACTIVATED
		// instead of FAILED.
		EasyMock.expectLastCall().andThrow( new LockedAccountException() );
		
		// record login attempts
		attemptService.record( username );

		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.FAILED_NOTACTIVATED, response );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testAuthenticateUserOtherException() throws Exception {
		String username = "test7";
		String password = "test5A";
		String ssoId = null;
		boolean rememberMe = false;
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		EasyMock.expect( attemptService.locked( username ) ).andReturn( false );
		
		// login
		UsernamePasswordToken token = PowerMock.createMock( UsernamePasswordToken.class );
		PowerMock.expectNew( UsernamePasswordToken.class ).andReturn( token );
		token.setUsername( username );
		token.setPassword( EasyMock.aryEq(password.toCharArray()) );
		token.setRememberMe( rememberMe );
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );

		// the first session is stopped, so that there will be a new one after succesful logging in
		session.stop();	
		
		subject.login( token );
		// A plain AuthenticationException maps to ERROR. attemptService.record is not recorded
		// here, so this case must not count as a failed attempt.
		EasyMock.expectLastCall().andThrow( new AuthenticationException() );
		

		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.ERROR, response );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testAuthenticateUserForLokedAccount() throws Exception {
		String username = "test7";
		String password = "test5A";
		String ssoId = null;
		boolean rememberMe = false;
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		// When locked returns true, authenticate returns FAILED_EXCESSIVEATTEMPTS. Only the two
		// lookups recorded here may happen, so no token, subject or session call is allowed.
		EasyMock.expect( attemptService.locked( username ) ).andReturn( true );
		
		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.FAILED_EXCESSIVEATTEMPTS, response );
		
		PowerMock.verifyAll();
	}
	
	// For an SSO login, username and password are null and an SSO id is present. The lock key
	// becomes the SSO id and the user is looked up by it. An SsoToken built from user id 11 and
	// the SSO id takes the place of the username token.
	@Test
	public void testAuthenticateUserSuccesfulWithSsoToken() throws Exception {
		String username = null;
		String password = null;
		String ssoId = "sso-id";
		boolean rememberMe = false;
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		EasyMock.expect( attemptService.locked( ssoId ) ).andReturn( false );
		
		// if ssoId is present, get the user based on the ssoId
		Integer userId = 11;
		
		UserEntity user = PowerMock.createMock( UserEntity.class );
		// The user entity is a mock, so the SSO login may ask it only for getId.
		EasyMock.expect( userDAO.findUserBySsoId( ssoId ) ).andReturn( user );
		EasyMock.expect( user.getId() ).andReturn( userId );
		
		// login
		SsoToken token = PowerMock.createMock( SsoToken.class );
		// expectNew matches constructor arguments, so the token must be created with the user's id
		// first and the SSO id second.
		PowerMock.expectNew( SsoToken.class, userId, ssoId ).andReturn( token );
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );

		// the first session is stopped, so that there will be a new one after succesful logging in
		session.stop();	
		
		subject.login( token );

		EasyMock.expect( subject.getSession() ).andReturn( session );
		// SSO logins tag the session sso instead of regular, and the attempts are reset under the
		// SSO id.
		session.setAttribute( "sessionType", "sso" );
		attemptService.reset( ssoId );
		
		/*if ONE_SESSION_MODE is enabled, another authentication session is canceled
			but it's turned off*/
		EasyMock.expect( parameterService.getBoolParameterValue( ParameterService.ParameterCode.USER_AUTHENTICATION_ONE_SESSION_MODE, false  ) ).andReturn( false );
		
		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.OK, response );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testAuthenticateUserWithSsoTokenAndLockedAccount() throws Exception {
		String username = null;
		String password = null;
		String ssoId = "sso-id";
		boolean rememberMe = false;
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		// The lock check on the SSO id comes before the user lookup, so a locked SSO id never
		// reaches userDAO.findUserBySsoId.
		EasyMock.expect( attemptService.locked( ssoId ) ).andReturn( true );
		
		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.FAILED_EXCESSIVEATTEMPTS, response );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testAuthenticateUserSuccesfullyWithOneSessionModeAndNonePreviousSession() throws Exception {
		String username = "test7";
		String password = "test5A";
		String ssoId = null;
		boolean rememberMe = true;
		
        ConcurrentMap activeSessions = PowerMock.createMock( ConcurrentMap.class );
        // initialize normally fills activeSessions from the shared cache. Whitebox sets the
        // private field directly so the test controls the map without calling initialize.
        Whitebox.setInternalState( authUtils, "activeSessions", activeSessions );
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		EasyMock.expect( attemptService.locked( username ) ).andReturn( false );
		
		// login
		UsernamePasswordToken token = PowerMock.createMock( UsernamePasswordToken.class );
		PowerMock.expectNew( UsernamePasswordToken.class ).andReturn( token );
		token.setUsername( username );
		token.setPassword( EasyMock.aryEq(password.toCharArray()) );
		token.setRememberMe( rememberMe );
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );

		// the first session is stopped, so that there will be a new one after succesful logging in
		session.stop();
		
		subject.login( token );
		
		EasyMock.expect( subject.getSession() ).andReturn( session );
		session.setAttribute( "sessionType", "regular" );
		
		// reset login attempts
		attemptService.reset( username );
		

		// if ONE_SESSION_MODE is enabled, another authentication session is canceled
		EasyMock.expect( parameterService.getBoolParameterValue( ParameterService.ParameterCode.USER_AUTHENTICATION_ONE_SESSION_MODE, false  ) ).andReturn( true );
		
        // no active session was found
		String oldSessionId = null;
		// A null old session id means nothing is stopped: no getSecurityManager or
		// DefaultSessionKey is recorded on this path.
		EasyMock.expect( activeSessions.get( username ) ).andReturn( oldSessionId );
		
		// store the current session for next login attempt
		String sessioIdText = "testSessionId";
		// The current session id is stored under the username, so the next login for that username
		// finds it with activeSessions.get.
		EasyMock.expect( session.getId() ).andReturn( sessioIdText );
		EasyMock.expect( activeSessions.put( username, sessioIdText ) ).andReturn( null );

		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.OK, response );
		
		PowerMock.verifyAll();
	}
	
	// With one-session mode on and an id already stored for the username, the old session is
	// looked up through the security manager and stopped before the new id replaces it in the map.
	@Test
	public void testAuthenticateUserSuccesfullyWithOneSessionModeAndWithPreviousSession() throws Exception {
		String username = "test7";
		String password = "test5A";
		String ssoId = null;
		boolean rememberMe = true;
		
        ConcurrentMap activeSessions = PowerMock.createMock( ConcurrentMap.class );
        Whitebox.setInternalState( authUtils, "activeSessions", activeSessions );
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		EasyMock.expect( attemptService.locked( username ) ).andReturn( false );
		
		// login
		UsernamePasswordToken token = PowerMock.createMock( UsernamePasswordToken.class );
		PowerMock.expectNew( UsernamePasswordToken.class ).andReturn( token );
		token.setUsername( username );
		token.setPassword( EasyMock.aryEq(password.toCharArray()) );
		token.setRememberMe( rememberMe );
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );

		// the first session is stopped, so that there will be a new one after succesful logging in
		session.stop();	
		
		subject.login( token );
		EasyMock.expect( subject.getSession() ).andReturn( session );
		session.setAttribute( "sessionType", "regular" );
		
		// reset login attempts
		attemptService.reset( username );

		// if ONE_SESSION_MODE is enabled, another authentication session is canceled
		EasyMock.expect( parameterService.getBoolParameterValue( ParameterService.ParameterCode.USER_AUTHENTICATION_ONE_SESSION_MODE, false  ) ).andReturn( true );
		
		/* an active session was found. 
		 * store it to be terminated 
		 */
		String oldSessionId = "testOldSessionId";
		EasyMock.expect( activeSessions.get( username ) ).andReturn( oldSessionId );
		
		// terminate the old session
		org.apache.shiro.mgt.SecurityManager securityManager = PowerMock.createMock( org.apache.shiro.mgt.SecurityManager.class );
		// The old session is resolved through the security manager returned by
		// SecurityUtils.getSecurityManager(), not through the one injected in setUp.
		EasyMock.expect( SecurityUtils.getSecurityManager() ).andReturn( securityManager );
		DefaultSessionKey oldSessionKey = PowerMock.createMock( DefaultSessionKey.class );
		// The stored id is wrapped in a DefaultSessionKey, and expectNew requires the key to be
		// built from exactly that id.
		PowerMock.expectNew( DefaultSessionKey.class, oldSessionId ).andReturn( oldSessionKey );
		Session oldSession = PowerMock.createMock( Session.class );
		EasyMock.expect( securityManager.getSession( oldSessionKey ) ).andReturn( oldSession );
		oldSession.stop();
		
		// store the current session for next login attempt
		String sessioIdText = "testSessionId";
		EasyMock.expect( session.getId() ).andReturn( sessioIdText );
		EasyMock.expect( activeSessions.put( username, sessioIdText ) ).andReturn( null );

		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.OK, response );
		
		PowerMock.verifyAll();
	}
	
	// For SSO logins the activeSessions map is keyed by the SSO id instead of the username, for
	// both the get and the put.
	@Test
	public void testAuthenticateUserSuccesfullyWithSsoIsAndOneSessionModeEnbledAndNonePreviousSession() throws Exception {
		String username = null;
		String password = null;
		String ssoId = "testSsoId";
		boolean rememberMe = false;
		
        ConcurrentMap activeSessions = PowerMock.createMock( ConcurrentMap.class );
        Whitebox.setInternalState( authUtils, "activeSessions", activeSessions );
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		EasyMock.expect( attemptService.locked( ssoId ) ).andReturn( false );
		
		// if ssoId is present, get the user based on the ssoId
		Integer userId = 11;
		
		UserEntity user = PowerMock.createMock( UserEntity.class );
		EasyMock.expect( userDAO.findUserBySsoId( ssoId ) ).andReturn( user );
		EasyMock.expect( user.getId() ).andReturn( userId );
		
		// login
		SsoToken token = PowerMock.createMock( SsoToken.class );
		PowerMock.expectNew( SsoToken.class, userId, ssoId ).andReturn( token );
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );

		// the first session is stopped, so that there will be a new one after succesful logging in
		session.stop();
		
		subject.login( token );

		EasyMock.expect( subject.getSession() ).andReturn( session );
		session.setAttribute( "sessionType", "sso" );
		
		// reset login attempts
		attemptService.reset( ssoId );

		// if ONE_SESSION_MODE is enabled, another authentication session is canceled
		EasyMock.expect( parameterService.getBoolParameterValue( ParameterService.ParameterCode.USER_AUTHENTICATION_ONE_SESSION_MODE, false  ) ).andReturn( true );
		
        // no active session was found
		String oldSessionId = null;
		// No entry exists under the SSO id, so only the put of the new session id is expected.
		EasyMock.expect( activeSessions.get( ssoId ) ).andReturn( oldSessionId );
		
		// store the current session for next login attempt
		String sessioIdText = "testSessionId";
		EasyMock.expect( session.getId() ).andReturn( sessioIdText );
		EasyMock.expect( activeSessions.put( ssoId, sessioIdText ) ).andReturn( null );

		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.OK, response );
		
		PowerMock.verifyAll();
	}
	
	// An SSO login with an old session already stored under the SSO id: that session is stopped
	// and replaced in the map by the current one.
	@Test
	public void testAuthenticateUserSuccesfullyWithSsoIdAndOneSessionModeEnabledAndWithPreviousSession() throws Exception {
		String username = null;
		String password = null;
		String ssoId = "testSsoId";
		boolean rememberMe = false;
		
        ConcurrentMap activeSessions = PowerMock.createMock( ConcurrentMap.class );
        Whitebox.setInternalState( authUtils, "activeSessions", activeSessions );
		
		/* the first thing that is done in the method is the check
		 * if the user is not locked
		 */
		EasyMock.expect( parameterService.getIntegerParameterValue( ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5 ) ).andReturn( 3 );
		EasyMock.expect( attemptService.locked( ssoId ) ).andReturn( false );
		
		// if ssoId is present, get the user based on the ssoId
		Integer userId = 11;
		
		UserEntity user = PowerMock.createMock( UserEntity.class );
		EasyMock.expect( userDAO.findUserBySsoId( ssoId ) ).andReturn( user );
		EasyMock.expect( user.getId() ).andReturn( userId );
		
		// login
		SsoToken token = PowerMock.createMock( SsoToken.class );
		PowerMock.expectNew( SsoToken.class, userId, ssoId ).andReturn( token );
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );

		// the first session is stopped, so that there will be a new one after succesful logging in
		session.stop();
		
		subject.login( token );

		EasyMock.expect( subject.getSession() ).andReturn( session );
		session.setAttribute( "sessionType", "sso" );
		
		// reset login attempts
		attemptService.reset( ssoId );

		// if ONE_SESSION_MODE is enabled, another authentication session is canceled
		EasyMock.expect( parameterService.getBoolParameterValue( ParameterService.ParameterCode.USER_AUTHENTICATION_ONE_SESSION_MODE, false  ) ).andReturn( true );
		
		/* an active session was found. 
		 * store it to be terminated 
		 */
		String oldSessionId = "testOldSessionId";
		EasyMock.expect( activeSessions.get( ssoId ) ).andReturn( oldSessionId );
		
		// terminate the old session
		org.apache.shiro.mgt.SecurityManager securityManager = PowerMock.createMock( org.apache.shiro.mgt.SecurityManager.class );
		EasyMock.expect( SecurityUtils.getSecurityManager() ).andReturn( securityManager );
		DefaultSessionKey oldSessionKey = PowerMock.createMock( DefaultSessionKey.class );
		PowerMock.expectNew( DefaultSessionKey.class, oldSessionId ).andReturn( oldSessionKey );
		Session oldSession = PowerMock.createMock( Session.class );
		EasyMock.expect( securityManager.getSession( oldSessionKey ) ).andReturn( oldSession );
		oldSession.stop();
		
		// store the current session for next login attempt
		String sessioIdText = "testSessionId";
		EasyMock.expect( session.getId() ).andReturn( sessioIdText );
		EasyMock.expect( activeSessions.put( ssoId, sessioIdText ) ).andReturn( null );

		PowerMock.replayAll();
		
		AuthenticateStatus response = authUtils.authenticate( username, password, ssoId, rememberMe );
		
		assertEquals( AuthenticateStatus.OK, response );
		
		PowerMock.verifyAll();
	}	

	// logoutUser calls logout only when the subject is authenticated, and then reports OK.
	@Test
	public void testLogoutUserOk() {
		getCurrentSubjectTest();
		
		EasyMock.expect( subject.isAuthenticated() ).andReturn( true );
		subject.logout();
		
		PowerMock.replayAll();
		
		assertEquals( LogoutStatus.OK, authUtils.logoutUser() );
		
		PowerMock.verifyAll();
	}
	
	// A subject that is neither authenticated nor remembered is not logged out and gets FAILED;
	// isRemembered is consulted after isAuthenticated returns false.
	@Test
	public void testLogoutUserFailed() {
		getCurrentSubjectTest();
		
		EasyMock.expect( subject.isAuthenticated() ).andReturn( false );
		EasyMock.expect( subject.isRemembered() ).andReturn( false );
		
		PowerMock.replayAll();
		
		assertEquals( LogoutStatus.FAILED, authUtils.logoutUser() );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testIsCaptchaCorrectTrue() {
		String captchaText = "c4p7ch4";
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );
		
		Captcha captcha = PowerMock.createMock( Captcha.class );
		// isCaptchaCorrect reads the Captcha stored under simpleCaptcha in the current session and
		// leaves the comparison to its isCorrect.
		EasyMock.expect( session.getAttribute( "simpleCaptcha" ) ).andReturn( captcha );
		EasyMock.expect( captcha.isCorrect( captchaText ) ).andReturn( true );

		PowerMock.replayAll();
		
		assertTrue( authUtils.isCaptchaCorrect( captchaText ) );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testIsCaptchaCorrectFalse() {
		String captchaText = "c4p7ch4";
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );
		
		Captcha captcha = PowerMock.createMock( Captcha.class );
		EasyMock.expect( session.getAttribute( "simpleCaptcha" ) ).andReturn( captcha );
		EasyMock.expect( captcha.isCorrect( captchaText ) ).andReturn( false );

		PowerMock.replayAll();
		
		assertFalse( authUtils.isCaptchaCorrect( captchaText ) );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testIsCaptchaCorrectNoCaptcha() {
		String captchaText = "c4p7ch4";
		
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );
		
		// With no Captcha in the session the answer is false and isCorrect is never reached, so a
		// missing captcha cannot pass.
		EasyMock.expect( session.getAttribute( "simpleCaptcha" ) ).andReturn( null );

		PowerMock.replayAll();
		
		assertFalse( authUtils.isCaptchaCorrect( captchaText ) );
		
		PowerMock.verifyAll();
	}

	@Test
	public void testGetRememberMeCookie() {
		String rememberMe = "rememberMeCookie";
		
		PowerMock.mockStatic( ThreadContext.class );
		// getRememberMeCookie reads the thread-bound value under
		// RememberMeManager.REMEMBER_ME_KEY, so it sees only a value put earlier on the same
		// thread.
		EasyMock.expect( ThreadContext.get( RememberMeManager.REMEMBER_ME_KEY ) ).andReturn( rememberMe );
		
		PowerMock.replayAll();
		
		assertEquals( rememberMe, authUtils.getRememberMeCookie() );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testStoreRememberMeCookie() {
		String rememberMe = "rememberMeCookie";
		
		PowerMock.mockStatic( ThreadContext.class );
		// Calling the mocked static ThreadContext.put in record mode registers it as an expected
		// void call with these exact arguments.
		ThreadContext.put( RememberMeManager.REMEMBER_ME_KEY, rememberMe );
		
		PowerMock.replayAll();
		
		authUtils.storeRememberMeCookie( rememberMe );
		
		PowerMock.verifyAll();
	}
	
	@Test 
	public void testStoreData() {
		String key = "";
		String value = "";
		
		// storeData must write the value as a session attribute under the key; the helper records
		// the matching setAttribute.
		storeDataTest( key, value );
		
		PowerMock.replayAll();
		
		authUtils.storeData( key, value );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testGetStoredData() {
		String key = "";
		String value = "";
		
		// getStoredData returns whatever the session attribute holds for the key.
		getStoredDataTest( key, value );
		
		PowerMock.replayAll();
		
		assertEquals( value, authUtils.getStoredData( key ) );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testRemoveData() {
		String key = "";
		String value = "";
		
		// removeData must call removeAttribute on the current session; the mock returns a value,
		// but the test does not check what removeData does with it.
		removeDataTest( key, value );
		
		PowerMock.replayAll();
		
		authUtils.removeData( key );
		
		PowerMock.verifyAll();
	}
	
	/*If user is not logged in by remember-me, and principal is null (the user is not logged in),
	 * the basic data about the current session are available 
	 */
	@Test
	public void testCheckAuthenticationStatusNoRememberMePrincipalNull() {
		// Without a cookie, checkAuthenticationStatus reads sessionType, stops a session once, and
		// takes the session id and principal from the current subject. A null principal leaves
		// loggedIn and username unset.
		String rememberMeCookie = null;
		
		String key = "sessionType";
		String value = "regular";
		
		// The helper records the first getSubject/getSession pair and the sessionType read. The
		// lines below add a second pair for session.stop and a third getSubject/getSession for the
		// status fields, three of each in all.
		getStoredDataTest( key, value );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );
		session.stop();
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		
		String sessionId = "session-id";
		Integer principal = null;
		EasyMock.expect( subject.getSession() ).andReturn( session );
		EasyMock.expect( session.getId() ).andReturn( sessionId );
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		PowerMock.replayAll();
		
		// expected
		AuthenticationStatus expectedStatus = new AuthenticationStatus();
		expectedStatus.setSessionType( value );
		expectedStatus.setSessionId( sessionId );
		
		// run the method
		AuthenticationStatus status = authUtils.checkAuthenticationStatus( rememberMeCookie );
		// Fields are compared one by one against a freshly built AuthenticationStatus, so unset
		// fields must equal that class's defaults.
		assertEquals( expectedStatus.getSessionType(), status.getSessionType() );
		assertEquals( expectedStatus.getSessionId(), status.getSessionId() );
		assertEquals( expectedStatus.isLoggedIn(), status.isLoggedIn() );
		assertEquals( expectedStatus.getUsername(), status.getUsername() );
		
		PowerMock.verifyAll();
	}
	
	/*If user is not logged in by remember-me, and principal is null (the user is not logged in),
	 * the basic data about the current session are available 
	 */
	@Test
	public void testCheckAuthenticationStatusWithRememberMePrincipalNull() throws Exception {
		// With a cookie, the cookie is also put into ThreadContext under REMEMBER_ME_KEY. The
		// subject is then rebuilt with Subject.Builder bound to the current session id before the
		// principal is read.
		String rememberMeCookie = "remember-me";
		
		String key = "sessionType";
		String value = "regular";
		
		String sessionId = "session-id";
		Integer principal = null;
		
		getStoredDataTest( key, value );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );
		session.stop();
		
		
		PowerMock.mockStatic( ThreadContext.class );
		ThreadContext.put( RememberMeManager.REMEMBER_ME_KEY, rememberMeCookie );
		
		EasyMock.expect( SecurityUtils.getSecurityManager() ).andReturn( securityManager );
		
		Subject.Builder builder = PowerMock.createMock( Subject.Builder.class );
		// expectNew requires the builder to be constructed with the security manager from
		// getSecurityManager, here the one injected in setUp.
		PowerMock.expectNew( Subject.Builder.class, securityManager ).andReturn( builder );
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( builder.sessionId( sessionId ) ).andReturn( builder );
		EasyMock.expect( builder.buildSubject() ).andReturn( subject );
		
		// getSession and getId are each expected twice on this path, one more time than without a
		// cookie; both return the same id, which serves builder.sessionId and the status.
		EasyMock.expect( subject.getSession() ).andReturn( session ).times(2);
		EasyMock.expect( session.getId() ).andReturn( sessionId ).times(2);
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		PowerMock.replayAll();
		
		// expected
		AuthenticationStatus expectedStatus = new AuthenticationStatus();
		expectedStatus.setSessionType( value );
		expectedStatus.setSessionId( sessionId );
		
		// run the method
		AuthenticationStatus status = authUtils.checkAuthenticationStatus( rememberMeCookie );
		assertEquals( expectedStatus.getSessionType(), status.getSessionType() );
		assertEquals( expectedStatus.getSessionId(), status.getSessionId() );
		assertEquals( expectedStatus.isLoggedIn(), status.isLoggedIn() );
		assertEquals( expectedStatus.getUsername(), status.getUsername() );
		
		PowerMock.verifyAll();
	}
	
	/*
	 * If the user was logged in with remember-me, and principal is not null (the user is logged in) 
	 */
	@Test
	public void testCheckAuthenticationStatusWithRememberMeSubjectRemembered() throws Exception {
		// Principal 11 after the rebuild counts as logged in: the principals are copied into the
		// session, a timeout is set, and the user is loaded to fill the username.
		String rememberMeCookie = "remember-me";
		
		String key = "sessionType";
		String value = "regular";
		
		String sessionId = "session-id";
		Integer principal = 11;
		
		getStoredDataTest( key, value );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );
		session.stop();
		
		PowerMock.mockStatic( ThreadContext.class );
		ThreadContext.put( RememberMeManager.REMEMBER_ME_KEY, rememberMeCookie );
		
		EasyMock.expect( SecurityUtils.getSecurityManager() ).andReturn( securityManager );
		
		Subject.Builder builder = PowerMock.createMock( Subject.Builder.class );
		PowerMock.expectNew( Subject.Builder.class, securityManager ).andReturn( builder );
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( builder.sessionId( sessionId ) ).andReturn( builder );
		EasyMock.expect( builder.buildSubject() ).andReturn( subject );
		
		EasyMock.expect( subject.getSession() ).andReturn( session ).times(2);
		EasyMock.expect( session.getId() ).andReturn( sessionId ).times(2);
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		// store the principal in the subject
		PrincipalCollection principalCollection = PowerMock.createMock( PrincipalCollection.class );
		EasyMock.expect( subject.getPrincipals() ).andReturn( principalCollection );
		// The subject's principals are written under Shiro's PRINCIPALS_SESSION_KEY, the session
		// attribute Shiro reads principals from when it resolves a subject for that session.
		session.setAttribute( DefaultSubjectContext.PRINCIPALS_SESSION_KEY, principalCollection );
	
		// if the user was logged in, keep the session longer (365 days)
		EasyMock.expect( subject.isRemembered() ).andReturn( true );
		// 365 days in milliseconds: 365 × 24 × 60 × 60 × 1000 = 31,536,000,000; setTimeout must
		// receive exactly this long.
		long timeout = 31536000000L;
		session.setTimeout( timeout );
		
		// get current user
		UserEntity user = new UserEntity();
		String username = "username";
		user.setId( principal );
		user.setUsername( username );
		
		// once for the status, once more to update the last login date
		EasyMock.expect( userDAO.findUserById( principal, false, false ) ).andReturn( user ).times(2);
		
		PowerMock.replayAll();
		
		// expected
		AuthenticationStatus expectedStatus = new AuthenticationStatus();
		expectedStatus.setSessionType( value );
		expectedStatus.setSessionId( sessionId );
		expectedStatus.setLoggedIn( true );
		expectedStatus.setUsername( username );
		
		// run the method
		AuthenticationStatus status = authUtils.checkAuthenticationStatus( rememberMeCookie );
		assertEquals( expectedStatus.getSessionType(), status.getSessionType() );
		assertEquals( expectedStatus.getSessionId(), status.getSessionId() );
		assertEquals( expectedStatus.isLoggedIn(), status.isLoggedIn() );
		assertEquals( expectedStatus.getUsername(), status.getUsername() );
		
		PowerMock.verifyAll();
	}
	
	/*
	 * If the user was logged in with remember-me, but not any more, and principal is not null (the user is logged in) 
	 * check what happens if the user was deleted
	 */
	@Test
	public void testCheckAuthenticationStatusWithRememberMeSubjectNotRememberedNoUserFound() throws Exception {
		String rememberMeCookie = "remember-me";
		
		String key = "sessionType";
		String value = "regular";
		
		String sessionId = "session-id";
		Integer principal = 11;
		
		getStoredDataTest( key, value );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );
		session.stop();
		
		PowerMock.mockStatic( ThreadContext.class );
		ThreadContext.put( RememberMeManager.REMEMBER_ME_KEY, rememberMeCookie );
		
		EasyMock.expect( SecurityUtils.getSecurityManager() ).andReturn( securityManager );
		
		Subject.Builder builder = PowerMock.createMock( Subject.Builder.class );
		PowerMock.expectNew( Subject.Builder.class, securityManager ).andReturn( builder );
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( builder.sessionId( sessionId ) ).andReturn( builder );
		EasyMock.expect( builder.buildSubject() ).andReturn( subject );
		
		EasyMock.expect( subject.getSession() ).andReturn( session ).times(2);
		EasyMock.expect( session.getId() ).andReturn( sessionId ).times(2);
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		// store the principal in the subject
		PrincipalCollection principalCollection = PowerMock.createMock( PrincipalCollection.class );
		EasyMock.expect( subject.getPrincipals() ).andReturn( principalCollection );
		session.setAttribute( DefaultSubjectContext.PRINCIPALS_SESSION_KEY, principalCollection );

		// if the user was logged out, put it in the authentication session for 15 minutes
		EasyMock.expect( subject.isRemembered() ).andReturn( false );
		// A subject that is not remembered gets 15 minutes: 15 × 60 × 1000 = 900,000 ms.
		long timeout = 900000L;
		session.setTimeout( timeout );
		
		// get current user
		EasyMock.expect( userDAO.findUserById( principal, false, false ) ).andReturn( null );
		
		PowerMock.replayAll();
		
		// expected
		AuthenticationStatus expectedStatus = new AuthenticationStatus();
		// findUserById returns null, so the status stays not logged in with no username, and the
		// DAO is expected once here against twice when the user exists.
		expectedStatus.setSessionType( value );
		expectedStatus.setSessionId( sessionId );
		
		// run the method
		AuthenticationStatus status = authUtils.checkAuthenticationStatus( rememberMeCookie );
		assertEquals( expectedStatus.getSessionType(), status.getSessionType() );
		assertEquals( expectedStatus.getSessionId(), status.getSessionId() );
		assertEquals( expectedStatus.isLoggedIn(), status.isLoggedIn() );
		assertEquals( expectedStatus.getUsername(), status.getUsername() );
		
		PowerMock.verifyAll();
	}
	
	// Without a cookie and with principal 11, the user is found and the status is logged in with
	// the entity's username. No Subject.Builder, ThreadContext or timeout call is recorded on this
	// path.
	@Test
	public void testCheckAuthenticationStatusNoRememberMe() {
		String rememberMeCookie = null;
		
		String key = "sessionType";
		String value = "regular";
		
		getStoredDataTest( key, value );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );
		session.stop();
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		
		String sessionId = "session-id";
		Integer principal = 11;
		String username = "username";
		
		EasyMock.expect( subject.getSession() ).andReturn( session );
		EasyMock.expect( session.getId() ).andReturn( sessionId );
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		UserEntity user = new UserEntity();
		user.setId( principal );
		user.setUsername( username );
		// once for the status, once more to update the last login date
		EasyMock.expect( userDAO.findUserById( principal, false, false ) ).andReturn( user ).times(2);
		
		PowerMock.replayAll();
		
		// expected
		AuthenticationStatus expectedStatus = new AuthenticationStatus();
		expectedStatus.setSessionType( value );
		expectedStatus.setSessionId( sessionId );
		expectedStatus.setLoggedIn( true );
		expectedStatus.setUsername( username );
		
		// run the method
		AuthenticationStatus status = authUtils.checkAuthenticationStatus( rememberMeCookie );
		assertEquals( expectedStatus.getSessionType(), status.getSessionType() );
		assertEquals( expectedStatus.getSessionId(), status.getSessionId() );
		assertEquals( expectedStatus.isLoggedIn(), status.isLoggedIn() );
		assertEquals( expectedStatus.getUsername(), status.getUsername() );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testCheckAuthenticationStatusNoRememberMeUserDeleted() {
		String rememberMeCookie = null;
		
		String key = "sessionType";
		String value = "regular";
		
		getStoredDataTest( key, value );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );
		session.stop();
		
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		
		String sessionId = "session-id";
		Integer principal = 11;
		String username = "username";
		
		EasyMock.expect( subject.getSession() ).andReturn( session );
		EasyMock.expect( session.getId() ).andReturn( sessionId );
		EasyMock.expect( subject.getPrincipal() ).andReturn( principal );
		
		UserEntity user = new UserEntity();
		user.setId( principal );
		user.setUsername( username );
		// A user marked deleted through setDeleted(1) is reported as not logged in. findUserById
		// is expected only once, so the second load made for live users must not happen.
		user.setDeleted( 1 );
		EasyMock.expect( userDAO.findUserById( principal, false, false ) ).andReturn( user );
		
		PowerMock.replayAll();
		
		// expected
		AuthenticationStatus expectedStatus = new AuthenticationStatus();
		expectedStatus.setSessionType( value );
		expectedStatus.setSessionId( sessionId );
		
		// run the method
		AuthenticationStatus status = authUtils.checkAuthenticationStatus( rememberMeCookie );
		assertEquals( expectedStatus.getSessionType(), status.getSessionType() );
		assertEquals( expectedStatus.getSessionId(), status.getSessionId() );
		assertEquals( expectedStatus.isLoggedIn(), status.isLoggedIn() );
		assertEquals( expectedStatus.getUsername(), status.getUsername() );
		
		PowerMock.verifyAll();
	}
	
	// createSession builds a new subject for the user through Subject.Builder and a principal
	// collection. The new subject's session is fetched twice: the principals are written to it and
	// its id is returned.
	@Test
	public void testCreateSessionSuccessfully() throws Exception {
		UserEntity user = new UserEntity( 1 );
		
		
		// Subject iniciated
		PowerMock.mockStatic( SecurityUtils.class );
		org.apache.shiro.mgt.SecurityManager securityManager = PowerMock.createMock( org.apache.shiro.mgt.SecurityManager.class );
		EasyMock.expect( SecurityUtils.getSecurityManager() ).andReturn( securityManager );
	
		Subject.Builder builder = PowerMock.createMock( Subject.Builder.class );
		PowerMock.expectNew( Subject.Builder.class, securityManager ).andReturn( builder );
		
		SimplePrincipalCollection principalCollection = new SimplePrincipalCollection();
		// builder.principals is matched by equals, so the collection must hold principal 1 under
		// exactly this realm name; any other id or realm name makes the expectation miss.
		principalCollection.add( 1, "pl.solrivo.restserver.rest.security.CustomRealm_0" );
		EasyMock.expect( builder.principals( principalCollection ) ).andReturn( builder );
		
		Subject subject = PowerMock.createMock( Subject.class );
		EasyMock.expect( builder.buildSubject() ).andReturn( subject );
		
		// Subject constructed
		Session session = PowerMock.createMock( Session.class );
		EasyMock.expect( subject.getSession() ).andReturn( session ).times( 2 );
		
		PrincipalCollection principals = PowerMock.createMock( PrincipalCollection.class );
		EasyMock.expect( subject.getPrincipals() ).andReturn( principals );
		session.setAttribute( DefaultSubjectContext.PRINCIPALS_SESSION_KEY, principals );
		
		EasyMock.expect( session.getId() ).andReturn( "sessionId" );
		
		PowerMock.replayAll();
		
		String response = authUtils.createSession( user );
		
		assertEquals( "sessionId", response );
		
		PowerMock.verifyAll();
	}
	
	@Test
	public void testCreateSessionFailureBuildSubject() throws Exception {
		UserEntity user = new UserEntity( 1 );
		
		
		// Subject iniciated
		PowerMock.mockStatic( SecurityUtils.class );
		org.apache.shiro.mgt.SecurityManager securityManager = PowerMock.createMock( org.apache.shiro.mgt.SecurityManager.class );
		EasyMock.expect( SecurityUtils.getSecurityManager() ).andReturn( securityManager );
	
		Subject.Builder builder = PowerMock.createMock( Subject.Builder.class );
		PowerMock.expectNew( Subject.Builder.class, securityManager ).andReturn( builder );
		
		SimplePrincipalCollection principalCollection = new SimplePrincipalCollection();
		principalCollection.add( 1, "pl.solrivo.restserver.rest.security.CustomRealm_0" );
		EasyMock.expect( builder.principals( principalCollection ) ).andReturn( builder );
		
		// If buildSubject yields null, createSession returns null and makes no session call, since
		// none is recorded.
		EasyMock.expect( builder.buildSubject() ).andReturn( null );
		
		PowerMock.replayAll();
		
		String response = authUtils.createSession( user );
		
		assertEquals( null, response );
		
		PowerMock.verifyAll();
	}
	
	// Turns on static mocking of SecurityUtils and records one getSubject returning the shared
	// subject. Later getSubject expectations in the same test rely on this mockStatic having run
	// first.
	private void getCurrentSubjectTest() {
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
	}
	
	// Adds one getSession on the shared subject, returning the shared session mock.
	private void getCurrentSessionTest() {
		PowerMock.mockStatic( SecurityUtils.class );
		EasyMock.expect( SecurityUtils.getSubject() ).andReturn( subject );
		EasyMock.expect( subject.getSession() ).andReturn( session );
	}
	
	// Records one read of the named attribute returning value; passing null makes the attribute
	// appear absent.
	private void getStoredDataTest( String key, Object value ) {
		getCurrentSessionTest();
		EasyMock.expect( session.getAttribute( key ) ).andReturn( value );
	}
	
	// Records the void setAttribute call by making it while in record mode.
	private void storeDataTest( String key, Object value ) {
		getCurrentSessionTest();
		session.setAttribute( key, value );
	}
	
	// Records removeAttribute returning value, matching Session.removeAttribute, which returns the
	// removed object.
	private void removeDataTest( String key, String value ) {
		getCurrentSessionTest();
		EasyMock.expect( session.removeAttribute( key ) ).andReturn( value );
	}
	
}
