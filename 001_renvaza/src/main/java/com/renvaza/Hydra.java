/*
 * A static facade that connects app code to a native messaging library through HydraJNIProxy.
 * loadLib must load the "hydra" library before any other call, and init must run before login, rpc
 * or subscriptions. On the first init the shared delegate holder is registered with native code
 * before jniInit and the shared listener holder after it, so later calls only rerun jniInit.
 * Connection events go to Delegate objects and pushed messages go to Listener objects, each
 * through one process-wide holder. Request-scoped callbacks are wrapped in proxy objects that turn
 * native integer codes into Code values.
 */
package com.renvaza;

import android.content.Context;
import android.util.Log;

import com.renvaza._internal.HydraDelegateHolders;
import com.renvaza._internal.HydraJNIProxy;
import com.renvaza._internal.HydraListenerHolders;
import com.renvaza._internal.LoadLibraryUtils;

import java.util.List;

public class Hydra {

    private static final String TAG = "Hydra";

    /**
     * A load failure is only logged and nothing is thrown, so the caller gets no signal from this
     * method that the library is missing.
     */
    public static synchronized void loadLib(Context appContext) {
        if (!LoadLibraryUtils.loadLibrary(appContext, "hydra")) {
            Log.e(TAG, "load hydra failed");
        }
    }

    /**
     * This method is not synchronized, so the firstInit check depends on the first call not racing
     * another call. The value jniInit returns is passed back unchanged.
     */
    public static int init(Context appContext,long appId, String appVersion) {
        if (firstInit) {
            HydraJNIProxy.jniAddDelegate(HydraDelegateHolders.getInstance());
        }
        int ret = HydraJNIProxy.jniInit(appId,appVersion);
        if (firstInit) {
            HydraJNIProxy.addHydraListener(HydraListenerHolders.getInstance());
        }
        // The flag is cleared whatever jniInit returned, so a retry after a failed init does not
        // register either holder a second time.
        firstInit = false;
        return ret;
    }

    public static int deInit() {
        return HydraJNIProxy.jniDeinit();
    }

    public static void addDelegate(Hydra.Delegate delegate) {
        HydraDelegateHolders.getInstance().addDelegate(delegate);
    }

    public static void removeDelegate(Hydra.Delegate delegate) {
        HydraDelegateHolders.getInstance().removeDelegate(delegate);
    }

    public static void login(long uid, Token.Provider tokenProvider, Completion completion) {
        // The proxy reports success only for native code 200; any other code reaches onFailed as a
        // Code built from that code and its text.
        HydraJNIProxy.jniLogin(uid,tokenProvider, new HydraJNIProxy.CompletionProxy(completion));
    }

    public static void logout() {HydraJNIProxy.jniLogout();}

    public static State getState() {
        // Reads the public static field in HydraJNIProxy, which starts as Unavailable.
        return HydraJNIProxy.state;
    }

    public static void setLogger(Logger l) {
        HydraJNIProxy.setLogger(l);
    }

    public static long syncedCurrentTimestamp() {
        return HydraJNIProxy.getSyncedTimestamp();
    }

    public static long getLastServerAcceptTs() {
        return HydraJNIProxy.getLastServerAcceptTs();
    }

    public static void setLBSServerIP(String argLbsServerIP) {
        // Only stores the value in the public static field below; this class passes it to nothing
        // else.
        lbsServerIP = argLbsServerIP;
    }


    public static String lbsServerIP = null;

    /**
     * The order is significant because HydraDelegateHolders converts native integers with
     * values()[index]; for example 4 maps to LogedIn, so reordering or inserting a constant shifts
     * every mapping.
     */
    public enum State {
        Unavailable,
        Connecting,
        Anonymous,
        LoggingIn,
        LogedIn
    }

    /**
     * The same index mapping applies here: 0 is Disconnected and 2 is Connected.
     */
    public enum ConnectionState {
        Disconnected,
        Connecting,
        Connected
    }

    public static Hydra hydra() {
        return hydra;
    }

    /**
     * Returns the request id from native code, and the completion later receives that same id. The
     * request message is kept so that onFailed can hand it back.
     */
    public long rpc(ServiceId serviceId, Message message, RPCCompletion completion) {
        return HydraJNIProxy.jniRPC(serviceId,message,new HydraJNIProxy.RPCCompletionProxy(serviceId,message,completion));
    }

    public void subscribeStrGroups(List<String> groups) {
        HydraJNIProxy.jniSubscribe(groups);
    }

    public void subscribeDigitGroups(List<DigitGroup> groups) {
        HydraJNIProxy.jniSubscribeDGroups(groups);
    }

    public void unsubscribeStrGroups(List<String> groups) {
        HydraJNIProxy.jniUnsubscribe(groups);
    }

    public void unsubscribeDigitGroups(List<DigitGroup> groups) {
        HydraJNIProxy.jniUnsubscribeDGroups(groups);
    }

    public void addListener(Listener listener) {
        // The listener is added to the shared holder, which gets messages from native code only
        // after the first init has registered it.
        HydraListenerHolders.getInstance().addListener(listener);
    }

    public void removeListener(Listener listener) {
        HydraListenerHolders.getInstance().removeListener(listener);
    }


    public interface Delegate {
        void onStateChanged(State fromState, State toState);
        void onConnectionChanged(ConnectionState connState);
        void onKickoff(int code, String codeInfo);
    }

    public interface Listener {
        void onRecv(ServiceId serviceId, Message message);
        void onRecv(ServiceId serviceId, String group, Message message);
        void onRecv(ServiceId serviceId, DigitGroup group, Message message);
    }

    public interface RPCCompletion {
        void onSuccess(long requestId, ServiceId serviceId, Message message);
        void onFailed(long requestId, ServiceId serviceId, Code code, Message message);
    }

    public interface Completion {
        void onSuccess();
        void onFailed(Code code);
    }

    public interface Logger {
        void log(int level, String msg);
    }

    private Hydra() {
    }

    /**
     * A single eagerly created instance, reached through hydra(), because the constructor is
     * private.
     */
    private static Hydra hydra = new Hydra();
    private static boolean firstInit = true;
}
