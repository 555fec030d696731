/*
 * Drives Hydra's static API end to end and checks the exact sequence of callback lines it
 * produces. setUp registers one Callbacks object as logger, delegate and listener, and the tests
 * also pass that object as completion and token provider. Every event therefore lands in
 * callbacks.lines in arrival order. tearDown undoes this and calls deInit, so each test starts
 * disconnected, and tests compare slices of the record taken with lines(prefix).
 */
package com.renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvaza._internal.HydraJNIProxy;
import com.renvaza.example.HydraExample.Callbacks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Each feature through Hydra as an app calls it, against the native stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class HydraTest {

    /**
     * The lines a successful init yields through the delegate: connecting, state Unavailable to
     * Connecting, connected, then Connecting to Anonymous.
     */
    private static final List<String> CONNECT = Arrays.asList("connection Connecting",
            "state Unavailable -> Connecting", "connection Connected", "state Connecting -> Anonymous");
    private static final List<String> DISCONNECT = Arrays.asList("state Anonymous -> Unavailable",
            "connection Disconnected");

    private final ServiceId echo = new ServiceId("echo", "say");
    private final Callbacks callbacks = new Callbacks(false);
    private Context appContext;

    @Before
    public void setUp() {
        appContext = RuntimeEnvironment.getApplication();
        Hydra.loadLib(appContext);
        Hydra.setLogger(callbacks);
        Hydra.addDelegate(callbacks);
        Hydra.hydra().addListener(callbacks);
    }

    @After
    public void tearDown() {
        Hydra.removeDelegate(callbacks);
        Hydra.hydra().removeListener(callbacks);
        // Clears the address that lbsServerIpIsTheAddressUsed sets; deInit's result is ignored
        // because it is -1 when a test never called init.
        Hydra.setLBSServerIP(null);
        Hydra.deInit();
    }

    /** The lines that start with prefix; "" gives every line but the logger's. */
    private List<String> lines(String prefix) {
        List<String> found = new ArrayList<>();
        for (String line : callbacks.lines) {
            // A prefix of "log" also matches "login ..." lines, so loggerProxyMapsNativeLevels
            // depends on no login happening in it; "login" catches both "login ok" and "login
            // failed".
            if (line.startsWith(prefix) && (!prefix.isEmpty() || !line.startsWith("log "))) {
                found.add(line);
            }
        }
        return found;
    }

    private void connectAndLogin() {
        assertEquals(0, Hydra.init(appContext, 7, "1.0"));
        Hydra.login(42, callbacks, callbacks);
        callbacks.lines.clear();
    }

    @Test
    public void loadLibBindsTheNativeLibrary() {
        // setUp's loadLib left nothing under the "Hydra" log tag, and deInit before any init
        // reports -1.
        assertTrue(ShadowLog.getLogsForTag("Hydra").isEmpty());
        assertEquals(-1, Hydra.deInit());
    }

    @Test
    public void initAndDeInitReportStatesToDelegates() {
        assertEquals(0, Hydra.init(appContext, 7, "1.0"));
        assertEquals(Hydra.State.Anonymous, Hydra.getState());
        assertEquals(0, Hydra.deInit());
        assertEquals(Hydra.State.Unavailable, Hydra.getState());
        List<String> expected = new ArrayList<>(CONNECT);
        expected.addAll(DISCONNECT);
        // lines("") leaves out logger lines, so exactly the six delegate lines must appear:
        // CONNECT, then DISCONNECT.
        assertEquals(expected, lines(""));
    }

    @Test
    public void loginVerifiesTheTokenAndLogoutReturnsToAnonymous() {
        Hydra.init(appContext, 7, "1.0");
        callbacks.lines.clear();
        Hydra.login(42, callbacks, callbacks);
        assertEquals(Hydra.State.LogedIn, Hydra.getState());
        // The order is: state enters LoggingIn, getToken is asked for uid 42, verification reports
        // 200 OK, state reaches LogedIn, and only then onSuccess runs.
        assertEquals(Arrays.asList("state Anonymous -> LoggingIn", "token for 42", "token verified 42 200 OK",
                "state LoggingIn -> LogedIn", "login ok"), lines(""));
        Hydra.logout();
        assertEquals(Hydra.State.Anonymous, Hydra.getState());
    }

    @Test
    public void secondLoginKicksOffTheFirst() {
        connectAndLogin();
        Hydra.login(43, callbacks, callbacks);
        // Only the first two lines are checked: the first session is kicked with 409 and drops to
        // Anonymous before the new login's own lines.
        assertEquals(Arrays.asList("kickoff 409 logged in again", "state LogedIn -> Anonymous"), lines("").subList(0, 2));
        assertEquals(Hydra.State.LogedIn, Hydra.getState());
    }

    @Test
    public void rpcRepliesThroughTheCompletion() {
        Hydra.init(appContext, 7, "1.0");
        // The id that rpc returns is the one the completion gets back, and the echo reply carries
        // the request body.
        long id = Hydra.hydra().rpc(echo, Callbacks.text("hello"), callbacks);
        assertEquals(Collections.singletonList("rpc " + id + " ok echo.say hello"), lines("rpc"));
    }

    @Test
    public void groupAndUnicastMessagesReachListeners() {
        connectAndLogin();
        Hydra.hydra().subscribeStrGroups(Arrays.asList("room", "room"));
        Hydra.hydra().subscribeDigitGroups(Collections.singletonList(new DigitGroup(1, 2)));
        Hydra.hydra().rpc(echo, Callbacks.text("hi"), callbacks);
        // Subscribing "room" twice still gives one group delivery: one rpc yields exactly three
        // recv lines, unicast first, then string group, then digit group.
        assertEquals(Arrays.asList("recv echo.say hi", "recv group room echo.say hi",
                "recv digit group 1/2 echo.say hi"), lines("recv"));
    }

    @Test
    public void loggerGetsNativeLinesAtMappedLevels() {
        Hydra.init(appContext, 7, "1.0");
        // Log.INFO is 4, so a native info-level line reaches the logger at Android's INFO
        // priority.
        assertEquals(1, lines("log " + android.util.Log.INFO + " init appId 7 version 1.0").size());
    }

    @Test
    public void timestampsFollowTheClockAndTheLastAcceptedRpc() {
        long before = System.currentTimeMillis();
        Hydra.init(appContext, 7, "1.0");
        Hydra.hydra().rpc(echo, Callbacks.text("hi"), callbacks);
        long accepted = Hydra.getLastServerAcceptTs();
        long synced = Hydra.syncedCurrentTimestamp();
        // All values are epoch milliseconds; both timestamps must fall between the clock before
        // init and now, with the accept time not after the synced one.
        assertTrue(before <= accepted && accepted <= synced && synced <= System.currentTimeMillis());
    }

    @Test
    public void lbsServerIpIsTheAddressUsed() {
        Hydra.setLBSServerIP("127.0.0.1");
        Hydra.init(appContext, 7, "1.0");
        assertEquals(1, lines("log 4 init appId 7 version 1.0 lbs [127.0.0.1]").size());
    }

    @Test
    public void loginCompletionSucceedsOnlyOn200() {
        // Before init, login fails with 503 and, given the count of two below, never reaches token
        // verification.
        Hydra.login(42, callbacks, callbacks);
        Hydra.init(appContext, 7, "1.0");
        callbacks.token = new Token(Token.Type.Domestic, new byte[0]);
        Hydra.login(42, callbacks, callbacks);
        // A null token is reported like an empty one, as 401 "empty token", and the state stays
        // Anonymous.
        callbacks.token = null;
        Hydra.login(42, callbacks, callbacks);
        assertEquals(Arrays.asList("login failed 503 not connected", "login failed 401 empty token",
                "login failed 401 empty token"), lines("login"));
        assertEquals(2, lines("token verified 42 401").size());
        assertEquals(Hydra.State.Anonymous, Hydra.getState());
    }

    @Test
    public void rpcFailureHandsBackTheRequestAndEmptyReplyIsNull() {
        // When the rpc fails before init, the completion gets the request message back; after
        // init, a Message with a null body succeeds and shows as "-".
        long failed = Hydra.hydra().rpc(echo, Callbacks.text("hello"), callbacks);
        Hydra.init(appContext, 7, "1.0");
        long empty = Hydra.hydra().rpc(echo, new Message(null), callbacks);
        assertEquals(Arrays.asList("rpc " + failed + " failed 503 not connected echo.say hello",
                "rpc " + empty + " ok echo.say -"), lines("rpc"));
    }

    @Test
    public void unsubscribeRemoveListenerAndRemoveDelegateStopDelivery() {
        connectAndLogin();
        Hydra.hydra().subscribeStrGroups(Collections.singletonList("room"));
        Hydra.hydra().subscribeDigitGroups(Collections.singletonList(new DigitGroup(1, 2)));
        Hydra.hydra().unsubscribeStrGroups(Collections.singletonList("room"));
        Hydra.hydra().unsubscribeDigitGroups(Collections.singletonList(new DigitGroup(1, 2)));
        Hydra.hydra().rpc(echo, Callbacks.text("hi"), callbacks);
        assertEquals(Collections.singletonList("recv echo.say hi"), lines("recv"));
        Hydra.hydra().removeListener(callbacks);
        Hydra.hydra().rpc(echo, Callbacks.text("hi"), callbacks);
        assertEquals(1, lines("recv").size());
        Hydra.removeDelegate(callbacks);
        Hydra.logout();
        // With the delegate removed, logout adds no state line to the record cleared by
        // connectAndLogin.
        assertTrue(lines("state").isEmpty());
    }

    @Test
    public void listenersAndDelegatesMayRemoveThemselvesWhileCalled() {
        // Two listeners and two delegates each remove themselves on their first call, and they
        // print to the shared callbacks. The rpc calls both listeners, and the first re-login
        // kicks off the session and calls both delegates, for four "once" lines; the second
        // re-login finds them gone. Fewer than four would mean a removal during dispatch skipped
        // the next one.
        for (int i = 0; i < 2; i++) {
            Hydra.hydra().addListener(new Callbacks(false) {
                @Override
                public void onRecv(ServiceId serviceId, Message message) {
                    callbacks.print("once");
                    Hydra.hydra().removeListener(this);
                }
            });
            Hydra.addDelegate(new Callbacks(false) {
                @Override
                public void onKickoff(int code, String codeInfo) {
                    callbacks.print("once");
                    Hydra.removeDelegate(this);
                }
            });
        }
        connectAndLogin();
        Hydra.hydra().rpc(echo, Callbacks.text("hi"), callbacks);
        Hydra.login(43, callbacks, callbacks);
        Hydra.login(44, callbacks, callbacks);
        assertEquals(4, lines("once").size());
        assertEquals(2, lines("kickoff").size());
    }

    @Test
    public void initRegistersHoldersOnceAndRefusesBadOrRepeatedCalls() {
        // App id 0 is refused with -1. A second init while connected returns 0 with no second
        // CONNECT, and init after deInit connects again, giving CONNECT, DISCONNECT, CONNECT.
        assertEquals(-1, Hydra.init(appContext, 0, "1.0"));
        assertEquals(0, Hydra.init(appContext, 7, "1.0"));
        assertEquals(0, Hydra.init(appContext, 7, "1.0"));
        assertEquals(0, Hydra.deInit());
        assertEquals(0, Hydra.init(appContext, 7, "1.0"));
        List<String> expected = new ArrayList<>(CONNECT);
        expected.addAll(DISCONNECT);
        expected.addAll(CONNECT);
        assertEquals(expected, lines(""));
    }

    @Test
    public void loggerProxyMapsNativeLevels() {
        HydraJNIProxy.LoggerProxy proxy = new HydraJNIProxy.LoggerProxy(callbacks);
        for (int level = -1; level <= 5; level++) {
            proxy.log(level, "at " + level);
        }
        // Native levels 0 to 4 map to Android VERBOSE 2, DEBUG 3, INFO 4, WARN 5 and ERROR 6; the
        // out-of-range levels -1 and 5 fall back to INFO 4.
        assertEquals(Arrays.asList("log 4 at -1", "log 2 at 0", "log 3 at 1", "log 4 at 2", "log 5 at 3",
                "log 6 at 4", "log 4 at 5"), lines("log"));
    }
}
