/*
 * Exercises EventServiceImpl.recordingControl, which starts or stops video recording on a user's
 * LAN device. Each test records the calls it expects on the collaborator mocks, switches them to
 * replay, invokes the method, then verifies that every recorded call happened and compares the
 * returned status. The start path runs as follows: a login check and the current user id, a timing
 * check against lastRecordingOrderDates, and a device lookup. Then come a transaction with a
 * locked re-read, a maximum-duration parameter, an active-event check, event creation, commit or
 * rollback, and finally a hand-off to the video recorder. The tests cover success for several
 * encodings, a throttled repeat, a missing device, a failed save, a disabled feature, and
 * stopping.
 */
package pl.solrivo.restserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.junit.Assert.assertEquals;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;
import static pl.solrivo.restserver.rest.response.RecordingControlResponse.RecordingControlStatus.ERROR;
import static pl.solrivo.restserver.rest.response.RecordingControlResponse.RecordingControlStatus.FAILED_NODEVICEFOUND;
import static pl.solrivo.restserver.rest.response.RecordingControlResponse.RecordingControlStatus.FAILED_NOTSUPPORTED;
import static pl.solrivo.restserver.rest.response.RecordingControlResponse.RecordingControlStatus.SUCCESS;
import static pl.solrivo.restserver.service.ParameterService.ParameterCode.LANDEVICE_EVENT_MAX_DUARATION;

import java.util.Date;

import javax.persistence.LockModeType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.transaction.TransactionStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.impl.EventServiceImpl.EventTrigger;
import pl.solrivo.restserver.test.rest.TestDataUtils;
import pl.solrivo.restserver.util.Utils;

/**
 * EventServiceImpl must be prepared so that PowerMock can intercept the `new Date(...)` it
 * constructs, which is what expectNew relies on in the start tests.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ EventServiceImpl.class, Utils.class, FileUtils.class, StringUtils.class })
public class EventServiceTests {
    // Object under test. Its lastRecordingOrderDates map is written directly in the throttle test,
    // so that field must stay visible to this package.
    private EventServiceImpl eventService;
    // On the start path this is queried twice: once to find the device owned by the current user,
    // and once inside the transaction to re-read it under a pessimistic read lock.
    private LanDeviceDAO lanDeviceDAO;
    // Supplies the active event for the device and persists new or updated events. A null from
    // createEvent is how the failure test forces a rollback.
    private EventDAO eventDAO;
    private AuthenticationUtils authUtils;
    private VideoRecorderServiceImpl videoRecorderService;
    private SystemSupport systemSupport;
    // Opens the transaction named "Manage event transaction" with argument 3. The returned status
    // must be passed back to exactly one of commitTransaction or rollbackTransaction.
    private TransactionUtility transactionUtility;
    // Supplies LANDEVICE_EVENT_MAX_DUARATION. The value 60 becomes 60000 ms in the Date that
    // expectNew intercepts, so the service multiplies it by 1000 before adding it to the start
    // time.
    private ParameterService parameterService;

    @Test
    public void testStartVideoRecordingForNullVideoEncodingSuccessfuly() throws Exception {
        // Calling a void method on a mock in record mode records it as an expected call rather
        // than executing anything.
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        // This timestamp is compared with the per-device entry in lastRecordingOrderDates. There
        // is no entry for device 1 here, so the request is not treated as a repeat.
        expect(systemSupport.currentTimeMillis()).andReturn(123l);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        // With a null encoding, the recorder is still expected to receive "MJPEG" on port 80, as
        // the startRecording expectation below shows.
        foundDevice.setVideoEncoding(null);
        foundDevice.setParam("viewer_user", "viewerUser");
        foundDevice.setParam("viewer_pass", "viewerPass");
        foundDevice.setParam("path", "video2.mjpg");
        foundDevice.setParam("resolution", "640x480");
        // Device id 1 comes from the recordingControl argument, and user id 1 comes from
        // getCurrentUserId. A different pair would not match this expectation.
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        // A plain mock is used only as an opaque token that must flow from startTransaction to
        // commitTransaction.
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(foundDevice);
        expect(parameterService.getIntegerParameterValue(LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        // Expected exactly twice. The built event carries this same Date as both dateEvent and
        // dateStartRequested.
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        // A null result means no event is running for device 1, so the service goes on to create
        // one.
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 40);
        // Worked value: 60 × 1000 = 60000 ms after 10:30:40 gives 10:31:40. Without this
        // interception the service would build its own end Date, and createEvent would not match.
        expectNew(Date.class, currentDate.getTime() + 60000L).andReturn(endDateEvent);
        EventEntity notSavedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        // The unsaved event has a null id, so it equals what the service builds before persisting.
        // EasyMock matches the createEvent argument by equals.
        notSavedEvent.setEventId(null);
        // Carries id 1, standing for the persisted row. This instance, not the unsaved one, must
        // reach startRecording.
        EventEntity savedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        expect(eventDAO.createEvent(notSavedEvent)).andReturn(savedEvent);
        // Recorded as an expectation, so verifyAll fails if the service does not commit on the
        // success path.
        transactionUtility.commitTransaction(transactionStatus);
        // The host comes from the test device, port 80 is used when no rtsp_port parameter is set,
        // and user, password, path and resolution are read from the device parameters set above.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MJPEG", true, false);
        // Switches every mock created through PowerMock from record to replay, so calls made from
        // here on are checked against the expectations.
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(SUCCESS);
        // Fails if any recorded expectation was not consumed by recordingControl.
        verifyAll();
        // The response is compared by equals, so only its status needs to match.
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingForMjpegVideoEncodingSuccessfuly() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(systemSupport.currentTimeMillis()).andReturn(123l);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        foundDevice.setVideoEncoding("MJPEG");
        foundDevice.setParam("viewer_user", "viewerUser");
        foundDevice.setParam("viewer_pass", "viewerPass");
        foundDevice.setParam("path", "video2.mjpg");
        foundDevice.setParam("resolution", "640x480");
        // Gives the device a product with VIDEORECORDING set to ON, the same setup under which the
        // disabled test expects FAILED_NOTSUPPORTED for OFF.
        ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.VIDEORECORDING, "ON");
        foundDevice.setProduct(productBuilder.getProduct());
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(foundDevice);
        // With the product present, the maximum-duration parameter is expected to be read twice
        // instead of once.
        expect(parameterService.getIntegerParameterValue(LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60).times(2);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 40);
        expectNew(Date.class, currentDate.getTime() + 60000L).andReturn(endDateEvent);
        EventEntity notSavedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        notSavedEvent.setEventId(null);
        EventEntity savedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        expect(eventDAO.createEvent(notSavedEvent)).andReturn(savedEvent);
        transactionUtility.commitTransaction(transactionStatus);
        // An explicit "MJPEG" encoding yields the same recorder call as the null case, including
        // port 80.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 80, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MJPEG", true, false);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(SUCCESS);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingForMpeg4VideoEncodingSuccessfuly() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(systemSupport.currentTimeMillis()).andReturn(123l);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        foundDevice.setVideoEncoding("MPEG4");
        foundDevice.setParam("viewer_user", "viewerUser");
        foundDevice.setParam("viewer_pass", "viewerPass");
        foundDevice.setParam("path", "video2.mjpg");
        foundDevice.setParam("resolution", "640x480");
        // The rtsp_port parameter is what changes the expected recorder port from 80 to 554 for
        // this encoding.
        foundDevice.setParam("rtsp_port", "554");
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(foundDevice);
        expect(parameterService.getIntegerParameterValue(LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 40);
        expectNew(Date.class, currentDate.getTime() + 60000L).andReturn(endDateEvent);
        EventEntity notSavedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        notSavedEvent.setEventId(null);
        EventEntity savedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        expect(eventDAO.createEvent(notSavedEvent)).andReturn(savedEvent);
        transactionUtility.commitTransaction(transactionStatus);
        // For MPEG4, the recorder receives the rtsp_port value 554 and the encoding string
        // unchanged.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "MPEG4", true, false);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(SUCCESS);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingForH264VideoEncodingSuccessfuly() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        expect(systemSupport.currentTimeMillis()).andReturn(123l);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, false, false);
        foundDevice.setVideoEncoding("H264");
        foundDevice.setParam("viewer_user", "viewerUser");
        foundDevice.setParam("viewer_pass", "viewerPass");
        foundDevice.setParam("path", "video2.mjpg");
        foundDevice.setParam("resolution", "640x480");
        // H264 also takes its port from rtsp_port, just like MPEG4.
        foundDevice.setParam("rtsp_port", "554");
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(foundDevice);
        expect(parameterService.getIntegerParameterValue(LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 40);
        expectNew(Date.class, currentDate.getTime() + 60000L).andReturn(endDateEvent);
        EventEntity notSavedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        notSavedEvent.setEventId(null);
        EventEntity savedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        expect(eventDAO.createEvent(notSavedEvent)).andReturn(savedEvent);
        transactionUtility.commitTransaction(transactionStatus);
        // Identical to the MPEG4 expectation apart from the encoding string.
        videoRecorderService.startRecording(savedEvent, "192.168.21.138", 554, "viewerUser", "viewerPass", "video2.mjpg", "640x480", "H264", true, false);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(SUCCESS);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingTooQuicklyFromPreviousRequest() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.VIDEORECORDING, "ON");
        foundDevice.setProduct(productBuilder.getProduct());
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        // Seeds a previous order at time 10 for device 1, so that the current time 123 gives a gap
        // of only 113 ms.
        eventService.lastRecordingOrderDates.put(1, 10L);
        // This is the only call expected after the lookup. No transaction, event or recorder call
        // may follow when the gap is this short.
        expect(systemSupport.currentTimeMillis()).andReturn(123l);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        // A throttled repeat still reports SUCCESS rather than an error.
        RecordingControlResponse expectedResponse = new RecordingControlResponse(SUCCESS);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingDeviceNotFound() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        // A null lookup must end the call with FAILED_NODEVICEFOUND. No timing, transaction or
        // event expectations are recorded, so any such call would fail the test.
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(null);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(FAILED_NODEVICEFOUND);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingFailure() throws Exception {
        authUtils.ensureLoggedIn();
        expect(systemSupport.currentTimeMillis()).andReturn(123l);
        expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.VIDEORECORDING, "ON");
        foundDevice.setProduct(productBuilder.getProduct());
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        TransactionStatus transactionStatus = createMock(TransactionStatus.class);
        expect(transactionUtility.startTransaction("Manage event transaction", 3)).andReturn(transactionStatus);
        expect(lanDeviceDAO.findLanDeviceByIdAndLock(1, LockModeType.PESSIMISTIC_READ)).andReturn(foundDevice);
        expect(parameterService.getIntegerParameterValue(LANDEVICE_EVENT_MAX_DUARATION)).andReturn(60).times(2);
        Date currentDate = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 30, 40);
        expect(systemSupport.getCurrentDate()).andReturn(currentDate).times(2);
        expect(eventDAO.getActiveEvent(1)).andReturn(null);
        Date endDateEvent = pl.solrivo.restserver.test.rest.Utils.constructDate(2011, 10, 24, 10, 31, 40);
        expectNew(Date.class, currentDate.getTime() + 60000L).andReturn(endDateEvent);
        EventEntity notSavedEvent = prepareIncompleteEvent(foundDevice, currentDate, endDateEvent);
        notSavedEvent.setEventId(null);
        // A null from createEvent is the failure signal for this test. It must lead to a rollback,
        // an ERROR status and no startRecording call.
        expect(eventDAO.createEvent(notSavedEvent)).andReturn(null);
        // Rollback takes the same status token that a commit would have taken, and commit is not
        // expected here.
        transactionUtility.rollbackTransaction(transactionStatus);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(ERROR);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStartVideoRecordingDisabled() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(true, true, false);
        ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
        // With VIDEORECORDING set to OFF, the service must return before reading the clock or
        // opening a transaction, since none of those calls is expected.
        productBuilder.setDeviceFeature(DeviceFeatureCode.VIDEORECORDING, "OFF");
        foundDevice.setProduct(productBuilder.getProduct());
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, true);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(FAILED_NOTSUPPORTED);
        verifyAll();
        assertEquals(expectedResponse, response);
    }

    @Test
    public void testStopVideoReording() throws Exception {
        authUtils.ensureLoggedIn();
        expect(authUtils.getCurrentUserId()).andReturn(1);
        // The device flags differ from the start tests. The stop path expects neither a timing
        // read nor a transaction.
        LanDeviceEntity foundDevice = TestDataUtils.prepareLanDeviceEntity(false, false, false);
        ProductBuilder productBuilder = new ProductBuilder(Integer.valueOf(1), "productName", "productCode");
        productBuilder.setDeviceFeature(DeviceFeatureCode.VIDEORECORDING, "ON");
        foundDevice.setProduct(productBuilder.getProduct());
        expect(lanDeviceDAO.findLanDeviceByIdAndUserId(1, 1)).andReturn(foundDevice);
        EventEntity event = prepareIncompleteEvent(foundDevice);
        // Stopping acts on the currently active event for device 1, which the service then
        // updates.
        expect(eventDAO.getActiveEvent(1)).andReturn(event);
        // The same instance is returned, and the match is by equals, so the service may modify the
        // event before updating it.
        expect(eventDAO.updateEvent(event)).andReturn(event);
        // The recorder is told to stop with argument 1. A void call recorded here must occur
        // during replay.
        videoRecorderService.stopRecording(1);
        replayAll();
        RecordingControlResponse response = eventService.recordingControl(1, false);
        RecordingControlResponse expectedResponse = new RecordingControlResponse(SUCCESS);
        // Here the assertion runs before verifyAll, which only changes which failure is reported
        // first.
        assertEquals(expectedResponse, response);
        verifyAll();
    }

    // Builds the event the start path is expected to create: id 1, trigger MANUAL, dateEvent and
    // dateStartRequested both set to startDate, and dateStopRequested set to endDate. Callers
    // clear the id to get the unsaved form.
    private EventEntity prepareIncompleteEvent(LanDeviceEntity device, Date startDate, Date endDate) {
        EventEntity event = new EventEntity();
        event.setEventId(1);
        event.setLanDevice(device);
        event.setDateEvent(startDate);
        event.setDateStartRequested(startDate);
        event.setDateStopRequested(endDate);
        event.setEventtrigger(EventTrigger.MANUAL);
        return event;
    }

    // Variant for the stop test that uses the real clock. That is harmless because the DAO
    // expectations return this same instance, so its dates never have to match service-computed
    // values.
    private EventEntity prepareIncompleteEvent(LanDeviceEntity device) {
        EventEntity event = new EventEntity();
        event.setEventId(1);
        event.setLanDevice(device);
        Date startDate = new Date();
        // 60 * 1000 = 60000 ms, which mirrors the one-minute duration used in the start tests.
        Date endDate = new Date(startDate.getTime() + (60 * 1000));
        event.setDateEvent(startDate);
        event.setDateStartRequested(startDate);
        event.setDateStopRequested(endDate);
        event.setEventtrigger(EventTrigger.MANUAL);
        return event;
    }
}
