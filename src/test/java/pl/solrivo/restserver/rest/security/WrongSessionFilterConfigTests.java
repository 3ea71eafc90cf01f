/*
 * Checks that WrongSessionFilterConfig caches the enabled flag and the untracked URL set read from
 * ParameterService, and reloads each one only after its own expiry has passed.
 * System.currentTimeMillis is stubbed through PowerMock, so every expiry is a fixed number that
 * the tests can compare. Whitebox reads and writes the private fields enabled, enabledExpiry,
 * untrackedUrls and untrackedUrlsExpiry, which lets a test start from a fresh or a stale cache.
 * Each test records its expectations, calls replayAll, runs the method and then calls verifyAll,
 * which fails if any recorded call was not made.
 */
package pl.solrivo.restserver.rest.security;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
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
 * {@link WrongSessionFilterConfig} class tests.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ WrongSessionFilterConfig.class, System.class })
public class WrongSessionFilterConfigTests {

    // This is a real instance, not a mock; its cached state is set up and read back only through
    // Whitebox.
    private WrongSessionFilterConfig config;
    private ParameterService parameterService;

    @Before
    public void setUp() {
        config = new WrongSessionFilterConfig();
        // Calls on this mock that were not recorded fail the test. A reload that should not happen
        // therefore shows up as an error.
        parameterService = PowerMock.createMock(ParameterService.class);
        config.setParameterService(parameterService);
        // Every currentTimeMillis call now returns a recorded value, so each clock read the code
        // makes must be expected below.
        PowerMock.mockStatic(System.class);
    }

    @Test
    public void testInitialize() {
        // given
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.INVALID_SESSION_ENABLED, false))
                .andReturn(true);
        long now = 1398669939504L;            // System.currentTimeMillis()
        // Each cached value takes one clock read. This read and the one further down both return
        // now, so both expiries land on the same instant.
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        String untrakedUrls = "/test1;/test2;/test3";
        EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.INVALID_SESSION_UNTRACKED_URLS))
                .andReturn(untrakedUrls);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        // This flag is read with a default of true, while the enabled flag uses false; no expiry
        // field for it is asserted.
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.INVALID_SESSION_ALLOW_CONSTANT_SESSION_ID, true))
                .andReturn(true);
        // when
        PowerMock.replayAll();
        config.initialize();
        // then
        PowerMock.verifyAll();

        Assert.assertEquals(true, Whitebox.getInternalState(config, "enabled"));
        // 1398670839504 minus 1398669939504 is 900000 ms, which is 1000 * 60 * 15, a cache
        // lifetime of fifteen minutes.
        Assert.assertEquals(Long.valueOf(1398670839504L), Whitebox.getInternalState(config, "enabledExpiry"));

        Set<String> urls = new HashSet<>();
        urls.add("/test1");
        urls.add("/test2");
        urls.add("/test3");
        // isEqualCollection ignores order, so this checks that "/test1;/test2;/test3" became
        // exactly these three entries.
        Assert.assertEquals(true, CollectionUtils.isEqualCollection(getUntrackedUrls(), urls));
        Assert.assertEquals(Long.valueOf(1398670839504L), Whitebox.getInternalState(config, "untrackedUrlsExpiry"));
    }

    private Set<String> getUntrackedUrls() {
        return (Set<String>) Whitebox.getInternalState(config, "untrackedUrls");
    }

    @Test
    public void testIsEnabledValid() {
        // given
        Whitebox.setInternalState(config, "enabled", true);
        long now = 1398669939504L;              // System.currentTimeMillis()
        // An expiry one millisecond after now means the cache is still fresh: one clock read, no
        // ParameterService call, and an unchanged expiry.
        Whitebox.setInternalState(config, "enabledExpiry", now + 1L);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        // when
        PowerMock.replayAll();
        Assert.assertEquals(true, config.isEnabled());
        // then
        Assert.assertEquals(Long.valueOf(now + 1L), Whitebox.getInternalState(config, "enabledExpiry"));
        PowerMock.verifyAll();
    }

    @Test
    public void testIsEnabledExpired() {
        // given
        Whitebox.setInternalState(config, "enabled", true);
        long now = 1398669939504L;              // System.currentTimeMillis()
        // An expiry one millisecond before now makes the cached flag stale and forces a reload.
        Whitebox.setInternalState(config, "enabledExpiry", now - 1L);
        // The stale path is expected to read the clock twice, against once on the fresh path.
        EasyMock.expect(System.currentTimeMillis()).andReturn(now).times(2);
        // The reload returns false, so the cached true must be overwritten and isEnabled must
        // answer false.
        EasyMock.expect(parameterService.getBoolParameterValue(ParameterService.ParameterCode.INVALID_SESSION_ENABLED, false))
                .andReturn(false);
        // when
        PowerMock.replayAll();
        Assert.assertEquals(false, config.isEnabled());
        // then
        Assert.assertEquals(now + 1000L * 60L * 15L, getEnabledExpiry());
        PowerMock.verifyAll();
    }

    private long getEnabledExpiry() {
        return (Long) Whitebox.getInternalState(config, "enabledExpiry");
    }

    @Test
    public void testGetUntracedUrlsValid() {
        // given
        Set<String> urls = new HashSet<>();
        urls.add("/test1");
        urls.add("/test2");
        urls.add("/test3");
        Whitebox.setInternalState(config, "untrackedUrls", urls);
        long now = 1398669939504L;              // System.currentTimeMillis()
        // A fresh expiry means getUntrackedUrls returns the stored set as it is, with no call to
        // getParameterValue.
        Whitebox.setInternalState(config, "untrackedUrlsExpiry", now + 1L);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        // when
        PowerMock.replayAll();
        Assert.assertEquals(true, CollectionUtils.isEqualCollection(urls, config.getUntrackedUrls()));
        // then
        Assert.assertEquals(Long.valueOf(now + 1L), Whitebox.getInternalState(config, "untrackedUrlsExpiry"));
        PowerMock.verifyAll();
    }

    @Test
    public void testGetUntracedUrlsExpired() {
        // given
        Set<String> urls = new HashSet<>();
        urls.add("/test1");
        // The stale set holds only /test1. A result with three entries shows the set was rebuilt
        // from the parameter and not kept.
        Whitebox.setInternalState(config, "untrackedUrls", urls);
        long now = 1398669939504L;              // System.currentTimeMillis()
        Whitebox.setInternalState(config, "untrackedUrlsExpiry", now - 1L);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now).times(2);
        EasyMock.expect(parameterService.getParameterValue(ParameterService.ParameterCode.INVALID_SESSION_UNTRACKED_URLS))
                .andReturn("/test1;/test2;/test3");
        // when
        PowerMock.replayAll();
        Set<String> newUrls = new HashSet<>();
        newUrls.add("/test1");
        newUrls.add("/test2");
        newUrls.add("/test3");
        Assert.assertEquals(true, CollectionUtils.isEqualCollection(newUrls, config.getUntrackedUrls()));
        // then
        Assert.assertEquals(Long.valueOf(now + 1000L * 60L * 15L), Whitebox.getInternalState(config, "untrackedUrlsExpiry"));
        PowerMock.verifyAll();
    }


}
