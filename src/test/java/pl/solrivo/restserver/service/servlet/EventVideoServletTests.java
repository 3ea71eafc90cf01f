/*
 * Unit tests for EventVideoServlet.handleRequest that mirror the image servlet tests but expect
 * downloadVideo with .mp4 names. Every collaborator, including the request and response, is a
 * PowerMock/EasyMock mock passed in through setters. Each test records its expected calls,
 * replays, runs handleRequest once and verifies. The checks cover 401 for a user who is not logged
 * in, 404 for a missing eventId, an unknown event or a denied device, and otherwise a single video
 * download call. Any call the servlet makes that a test did not record makes that test fail.
 */
package pl.solrivo.restserver.service.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.service.impl.AwsS3Controller;
import pl.solrivo.restserver.servlet.EventVideoServlet;
import pl.solrivo.restserver.test.rest.TestDataUtils;

/**
 * The runner loads the test through PowerMock, which prepares the video servlet class named here.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(EventVideoServlet.class)
public class EventVideoServletTests {

    /**
     * The servlet under test is recreated in setUp, and the remaining fields hold the mocks
     * injected into it or passed to handleRequest.
     */
    private EventVideoServlet eventVideoServlet;
    private EventDAO eventDAO;
    private AuthenticationUtils authUtils;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private EventsFilesController eventsFilesController;
    private LanDeviceService lanDeviceService;

    @Before
    public void setUp() {
        eventVideoServlet = new EventVideoServlet();

        eventDAO = PowerMock.createMock(EventDAO.class);
        eventVideoServlet.setEventDAO(eventDAO);
        authUtils = PowerMock.createMock(AuthenticationUtils.class);
        eventVideoServlet.setAuthUtils(authUtils);
        request = PowerMock.createMock(HttpServletRequest.class);
        response = PowerMock.createMock(HttpServletResponse.class);
        // The concrete AwsS3Controller is mocked and stored under the EventsFilesController
        // interface type that the servlet setter takes.
        eventsFilesController = PowerMock.createMock(AwsS3Controller.class);
        eventVideoServlet.setEventsFilesController(eventsFilesController);
        lanDeviceService = PowerMock.createMock(LanDeviceService.class);
        eventVideoServlet.setLanDeviceService(lanDeviceService);
    }

    @Test
    public void testCallByNotLoggedUser() throws ServletException, IOException {
        // expectations
        EasyMock.expect(authUtils.isLoggedIn()).andReturn(false);
        // This records a single expected 401; because only isLoggedIn and setStatus are recorded,
        // the servlet must stop before reading eventId.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

        // run test
        PowerMock.replayAll();
        // The mocks are in replay mode, so each call the servlet makes is checked against the
        // recording, and verifyAll confirms nothing recorded was skipped.
        eventVideoServlet.handleRequest(request, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testEventIdLack() throws ServletException, IOException {
        // expectations
        EasyMock.expect(authUtils.isLoggedIn()).andReturn(true);
        // A missing parameter must lead to 404 with no DAO call, since none is recorded.
        EasyMock.expect(request.getParameter("eventId")).andReturn(null);
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);

        // run test
        PowerMock.replayAll();
        eventVideoServlet.handleRequest(request, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testNotFoundEvent() throws ServletException, IOException {
        int eventId = 1;
        // expectations
        EasyMock.expect(authUtils.isLoggedIn()).andReturn(true);
        EasyMock.expect(request.getParameter("eventId")).andReturn("" + eventId);
        // A null event must produce 404 before the device service is consulted.
        EasyMock.expect(eventDAO.findEventById(eventId)).andReturn(null);
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);

        // run test
        PowerMock.replayAll();
        eventVideoServlet.handleRequest(request, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testSuccessfulCall() throws ServletException, IOException, InvalidSessionException {
        int eventId = 1;
        // expectations
        EasyMock.expect(authUtils.isLoggedIn()).andReturn(true);
        EasyMock.expect(request.getParameter("eventId")).andReturn("" + eventId);
        // The successful path must ask for the user id once; the denied-access test leaves this
        // call out.
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EventEntity event = TestDataUtils.prepareEventEntity();
        EasyMock.expect(eventDAO.findEventById(eventId)).andReturn(event);
        // The returned device is not passed to downloadVideo; being non-null is what lets the
        // request continue.
        LanDeviceEntity dev = new LanDeviceEntity(1);
        EasyMock.expect(lanDeviceService.getLanDeviceByIdWithAccessVerification(1))
                .andReturn(dev);
        // The stored name and the download name "hm_<device name>_<digits>.mp4" must equal these
        // strings exactly for the expectation to match.
        eventsFilesController.downloadVideo(request, response, event, "20110411143000_1.mp4",
                "hm_TC5633-TCSW-0100h_20110411143000.mp4");

        // run test
        PowerMock.replayAll();
        eventVideoServlet.handleRequest(request, response);
        PowerMock.verifyAll();
    }

    @Test
    public void testSuccessfulCallUTF8Name() throws ServletException, IOException, InvalidSessionException {
        int eventId = 1;
        // expectations
        EasyMock.expect(authUtils.isLoggedIn()).andReturn(true);
        EasyMock.expect(request.getParameter("eventId")).andReturn("" + eventId);
        EasyMock.expect(authUtils.getCurrentUserId()).andReturn(1);
        EventEntity event = TestDataUtils.prepareEventEntity();
        EasyMock.expect(eventDAO.findEventById(eventId)).andReturn(event);
        LanDeviceEntity dev = new LanDeviceEntity(1);
        // The event is shared with the DAO mock's return value, so this rename after recording is
        // what the servlet reads.
        event.getLanDevice().setName("Camera Łóżko");
        EasyMock.expect(lanDeviceService.getLanDeviceByIdWithAccessVerification(1))
                .andReturn(dev);
        // Non-ASCII characters and the space must be kept unchanged in the download name.
        eventsFilesController.downloadVideo(request, response, event, "20110411143000_1.mp4",
                "hm_Camera Łóżko_20110411143000.mp4");

        // run test
        PowerMock.replayAll();
        eventVideoServlet.handleRequest(request, response);
        PowerMock.verifyAll();
    }


    @Test
    public void testSuccessfulCallUserWithNoAccess() throws ServletException, IOException, InvalidSessionException {
        int eventId = 1;
        // expectations
        EasyMock.expect(authUtils.isLoggedIn()).andReturn(true);
        EasyMock.expect(request.getParameter("eventId")).andReturn("" + eventId);
        EventEntity event = TestDataUtils.prepareEventEntity();
        EasyMock.expect(eventDAO.findEventById(eventId)).andReturn(event);
        // Returning null here stands for a user without access, which must yield 404 with no
        // user-id read and no download.
        EasyMock.expect(lanDeviceService.getLanDeviceByIdWithAccessVerification(1))
                .andReturn(null);
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);

        // run test
        PowerMock.replayAll();
        eventVideoServlet.handleRequest(request, response);
        PowerMock.verifyAll();
    }

    @After
    public void tearDown() {
        // Drops the servlet and two mocks; fresh ones are created by setUp before every test.
        eventVideoServlet = null;
        eventDAO = null;
        authUtils = null;
    }

}
