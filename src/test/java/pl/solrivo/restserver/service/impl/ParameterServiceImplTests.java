/*
 * Tests ParameterServiceImpl against a mocked ParameterDAO. Each test records expectations,
 * switches to replay, calls one service method, and verifies the calls. Only the DAO is injected,
 * so the login-guarded getters are not exercised here. Entities are built with the (id, code,
 * value) constructor.
 */
package pl.solrivo.restserver.service.impl;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.dao.ParameterDAO;
import pl.solrivo.restserver.db.main.ParameterEntity;
import pl.solrivo.restserver.service.ParameterService;

/**
 * Tests case for {@link ParameterServiceImpl} class.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(ParameterServiceImpl.class)
public class ParameterServiceImplTests {

    /** Tested entity. */
    private ParameterServiceImpl parameterService;

    /** Parameter DAO. */
    private ParameterDAO parameterDAO;

    /**
     * Each test gets a new service and a new DAO mock.
     */
    @Before
    public void setUp() {
        parameterService = new ParameterServiceImpl();

        parameterDAO = PowerMock.createMock(ParameterDAO.class);
        parameterService.setParameterDAO(parameterDAO);
    }

    @Test
    public void testGetParameterValue() {
        ParameterEntity parameter = new ParameterEntity(1, "payment.notificationEmail", "parameterValue");
        // The expectation is keyed by the dotted string returned from getCode().
        EasyMock.expect(parameterDAO.getParameter(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL.getCode())).andReturn(parameter);

        PowerMock.replayAll();
        Assert.assertEquals("parameterValue", parameterService.getParameterValue(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL));
        PowerMock.verifyAll();
    }

    @Test
    public void testGetParameterValueForMissingParameter() {
        EasyMock.expect(parameterDAO.getParameter(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL.getCode())).andReturn(null);

        PowerMock.replayAll();
        Assert.assertEquals(null, parameterService.getParameterValue(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL));
        PowerMock.verifyAll();
    }

    /**
     * No DAO call is recorded, so the test expects a NullPointerException for a null code, and any
     * DAO call would fail as unexpected.
     */
    @Test(expected = NullPointerException.class)
    public void testGetParameterValueForNullParameterCode() {
        PowerMock.replayAll();
        parameterService.getParameterValue(null);
        PowerMock.verifyAll();
    }

    @Test
    public void testAddParameter() {
        // The capture grabs the entity that the service builds, so the test can check the fields
        // it set.
        Capture<ParameterEntity> parameter = EasyMock.newCapture();

        ParameterEntity savedParameter = new ParameterEntity(1, "payment.notificationEmail", "parameterValue");
        EasyMock.expect(parameterDAO.createParameter(EasyMock.capture(parameter))).andReturn(savedParameter);

        PowerMock.replayAll();
        Assert.assertEquals(true, parameterService.addParameter(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL, "parameterValue"));
        // The stored code is the dotted string from the enum, and the value is passed through
        // unchanged.
        Assert.assertEquals("payment.notificationEmail", parameter.getValue().getCode());
        Assert.assertEquals("parameterValue", parameter.getValue().getValue());
        PowerMock.verifyAll();
    }

    @Test
    public void testAddParameterForNullParameterCode() {
        PowerMock.replayAll();
        // A null code must return false with no DAO call.
        Assert.assertEquals(false, parameterService.addParameter(null, "parameterValue"));
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateParameter() {
        ParameterEntity parameter = new ParameterEntity(1, "payment.notificationEmail", "parameterValue");
        // The lookup is expected through findParameterByParameterCode with the string code.
        EasyMock.expect(parameterDAO.findParameterByParameterCode(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL.getCode())).andReturn(parameter);

        // The expected update argument is this same instance, which the service is expected to
        // change to the new value.
        parameter.setValue("newParameterValue");

        ParameterEntity savedParameter = new ParameterEntity(1, "payment.notificationEmail", "newParameterValue");
        EasyMock.expect(parameterDAO.update(parameter)).andReturn(savedParameter);

        PowerMock.replayAll();
        Assert.assertEquals(true, parameterService.updateParameter(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL, "newParameterValue"));
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateParameterValueForMissingParameter() {
        // A missing row must return false and must not reach update.
        EasyMock.expect(parameterDAO.findParameterByParameterCode(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL.getCode())).andReturn(null);

        PowerMock.replayAll();
        Assert.assertEquals(false, parameterService.updateParameter(ParameterService.ParameterCode.PAYMENT_NOTIFICATION_EMAIL, "newParameterValue"));
        PowerMock.verifyAll();
    }

    @Test
    public void testUpdateParameterForNullParameterCode() {
        PowerMock.replayAll();
        // A null code must return false before any DAO lookup.
        Assert.assertEquals(false, parameterService.updateParameter(null, "parameterValue"));
        PowerMock.verifyAll();
    }
}
