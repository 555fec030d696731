/*
 * Checks how Hydra's init uses GSLB and the rules of GSLBProxy's store, resolver and hdid. setUp
 * calls setupGSLB with app id 7 before every test and takes the GSLBProxy singleton, whose prefs
 * file stays "7hydra" for the whole run. tearDown clears the LBS override and calls deInit.
 */
package com.renvaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaza._internal.GSLBProxy;
import com.renvaza.example.HydraExample.Callbacks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Part 002: init with GSLB and the rules of GSLBProxy, through this part's Hydra. */
@RunWith(RobolectricTestRunner.class)
public class GslbTest {

    /** GSLBProxy keeps the prefs that it opened first, in the app of the first test. */
    private static Context appContext;
    private final Callbacks callbacks = new Callbacks(false);
    private GSLBProxy proxy;

    @Before
    public void setUp() {
        // Only the first test's application is kept, so assertions read prefs through the same
        // Context the proxy writes to.
        if (appContext == null) {
            appContext = RuntimeEnvironment.getApplication();
        }
        Hydra.loadLib(appContext);
        Hydra.setLogger(callbacks);
        Hydra.setupGSLB(appContext, 7);
        proxy = GSLBProxy.getInstance();
    }

    @After
    public void tearDown() {
        Hydra.setLBSServerIP(null);
        Hydra.deInit();
    }

    @Test
    public void initUsesTheGslbProxyForTheLbsAddressAndHdid() {
        Hydra.setLBSServerIP("127.0.0.1");
        assertEquals(0, Hydra.init(appContext, 7, "1.0"));
        assertEquals(Hydra.State.Anonymous, Hydra.getState());
        String hdid = new String(proxy.hdid());
        // No delegate is registered, so the single logger line is the whole record; it ends with
        // the stored hdid.
        assertEquals(Arrays.asList("log 4 init appId 7 version 1.0 lbs [127.0.0.1] hdid " + hdid), callbacks.lines);
    }

    @Test
    public void storeFlushesToThePrefsOfTheFirstAppIdAndLoadsBack() {
        // A later setupGSLB with 8 does not move the store: the flush still lands in "7hydra".
        Hydra.setupGSLB(appContext, 8);
        String[] ips = {"127.0.0.2", "127.0.0.3"};
        assertEquals(0, proxy.dnsStoreFlush(ips));
        SharedPreferences prefs = appContext.getSharedPreferences("7hydra", Context.MODE_PRIVATE);
        assertEquals("127.0.0.2|127.0.0.3|", prefs.getString("ipskey", null));
        assertArrayEquals(ips, proxy.dnsStoreLoad());
        assertEquals(0, proxy.dnsStoreFlush(new String[0]));
        assertArrayEquals(new String[0], proxy.dnsStoreLoad());
    }

    @Test
    public void lbsServerIpTakesThePlaceOfResolvedAndStoredAddresses() {
        proxy.dnsStoreFlush(new String[]{"127.0.0.2"});
        assertTrue(Arrays.asList(proxy.dnsResolve("localhost".getBytes())).contains("127.0.0.1"));
        Hydra.setLBSServerIP("127.0.0.9");
        // Once the override is set, it replaces both the resolved and the stored addresses,
        // whatever was flushed before.
        assertArrayEquals(new String[]{"127.0.0.9"}, proxy.dnsResolve("localhost".getBytes()));
        assertArrayEquals(new String[]{"127.0.0.9"}, proxy.dnsStoreLoad());
    }

    @Test
    public void hdidIsStoredAndStaysTheSame() {
        String hdid = new String(proxy.hdid());
        // The hdid is 32 lowercase hex characters, the same on each call, and persisted under
        // "hdid".
        assertTrue(hdid.matches("[0-9a-f]{32}"));
        assertEquals(hdid, new String(proxy.hdid()));
        assertEquals(hdid, appContext.getSharedPreferences("7hydra", Context.MODE_PRIVATE).getString("hdid", null));
    }
}
