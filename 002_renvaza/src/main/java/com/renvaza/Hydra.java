/*
 * Exposes a static facade over the native Hydra client. Callers load the library, then call init,
 * which wires up GSLB DNS and on its first call registers the shared delegate and listener holders
 * with HydraJNIProxy. After that they log in, send RPCs and subscribe to groups through the
 * singleton returned by hydra(). Each public method forwards to HydraJNIProxy, and callbacks reach
 * user objects through the two holders. firstInit and lbsServerIP are static state shared across
 * calls, and GSLBProxy reads lbsServerIP during DNS lookups.
 */
package com.renvaza;

import android.content.Context;
import android.util.Log;

import com.renvaza._internal.GSLBProxy;
import com.renvaza._internal.HydraDelegateHolders;
import com.renvaza._internal.HydraJNIProxy;
import com.renvaza._internal.HydraListenerHolders;
import com.renvaza._internal.LoadLibraryUtils;
import com.yy.gslbsdk.HttpDnsService;

import java.util.List;

public class Hydra {

    private static final String TAG = "Hydra";

    /**
     * 加载hydra.so动态库
     */
    public static synchronized void loadLib(Context appContext) {
        // LoadLibraryUtils reports failure by returning false rather than throwing, so a failed
        // load is only logged here.
        if (!LoadLibraryUtils.loadLibrary(appContext, "hydra")) {
            Log.e(TAG, "load hydra failed");
        }
    }

    public static int init(Context appContext, long appId, String appVersion) {
        // GSLB is set up on every call and before jniInit; GSLBProxy.init ignores repeats once its
        // HttpDnsService is set.
        setupGSLB(appContext, appId);
        if (firstInit) {
            // The delegate holder is added before jniInit and the listener holder after it, both
            // only on the first call. firstInit is cleared below and deInit does not reset it, so
            // the holders stay registered across deInit and init cycles.
            HydraJNIProxy.jniAddDelegate(HydraDelegateHolders.getInstance());
        }
        int ret = HydraJNIProxy.jniInit(appId, appVersion);
        if (firstInit) {
            HydraJNIProxy.addHydraListener(HydraListenerHolders.getInstance());
        }
        firstInit = false;
        return ret;
    }

    public static int deInit() {
        return HydraJNIProxy.jniDeinit();
    }

    public static void addDelegate(Delegate delegate) {
        // Delegates go into the shared holder rather than straight to native code, so they can be
        // added before or after init.
        HydraDelegateHolders.getInstance().addDelegate(delegate);
    }

    public static void removeDelegate(Delegate delegate) {
        HydraDelegateHolders.getInstance().removeDelegate(delegate);
    }

    public static void login(long uid, Token.Provider tokenProvider, Completion completion) {
        // The completion is wrapped in CompletionProxy before crossing into native code, while the
        // token provider is passed as is.
        HydraJNIProxy.jniLogin(uid, tokenProvider, new HydraJNIProxy.CompletionProxy(completion));
    }

    public static void logout() {
        HydraJNIProxy.jniLogout();
    }

    public static State getState() {
        // Reads the state field kept by HydraJNIProxy rather than calling into native code.
        return HydraJNIProxy.state;
    }

    public static void setupGSLB(Context appContext, long appId) {

        // 如果业务方未初始化HttpDNS，Hydra库为方便接入方调用，将创建一个基本HttpDNS模块
        if (HttpDnsService.getService() == null) {
            // A basic service named "servicesdk" is created only when none exists yet, so a
            // service the app set up earlier is reused.
            HttpDnsService.getService(appContext, "servicesdk", null, "", "");
        }

        GSLBProxy gslbProxy = GSLBProxy.getInstance();
        gslbProxy.init(appContext, appId);
        // The same GSLBProxy singleton is handed to native code on every call, and its methods are
        // then available to the native side.
        HydraJNIProxy.jniSetupGSLB(gslbProxy);
    }

    public static void setLogger(Logger logger) {
        HydraJNIProxy.setLogger(logger);
    }

    public static long syncedCurrentTimestamp() {
        return HydraJNIProxy.getSyncedTimestamp();
    }

    public static long getLastServerAcceptTs() {
        return HydraJNIProxy.getLastServerAcceptTs();
    }

    public static void setLBSServerIP(String argLbsServerIP) {
        // While set, GSLBProxy's dnsResolve and dnsStoreLoad return only this address; setting it
        // back to null restores normal lookup.
        lbsServerIP = argLbsServerIP;
    }

    public static String lbsServerIP = null;
    // ------------------自定义消息功能--------------

    // for Singleton
    public static Hydra hydra() {
        // Returns the eagerly created instance, through which the RPC, group and listener methods
        // are reached.
        return hydra;
    }

    public long rpc(ServiceId serviceId, Message message,
                    RPCCompletion completion) {
        // The proxy keeps serviceId and message along with the completion so both can be passed
        // back to onSuccess and onFailed; the value returned is whatever jniRPC returns.
        return HydraJNIProxy.jniRPC(serviceId, message, new HydraJNIProxy.RPCCompletionProxy(serviceId, message, completion));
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
        HydraListenerHolders.getInstance().addListener(listener);
    }

    public void removeListener(Listener listener) {
        HydraListenerHolders.getInstance().removeListener(listener);
    }

    // ============================= 数据结构 ==============================

    /* 状态 */
    public enum State {
        /* 未可用态 */
        Unavailable,
        /* 连接中 */
        Connecting,
        /* 匿名状态，此状态下可发送匿名消息，收匿名消息回复 */
        Anonymous,
        /* 登入中 */
        LoggingIn,
        /* 正常工作状态 */
        LogedIn
    }

    /* 通道状态 */
    public enum ConnectionState {
        /* 通道未连接/断开 */
        Disconnected,
        /* 通道连接中 */
        Connecting,
        /* 通道已连接 */
        Connected
    }

    /* 单独操作完成回调 */
    public interface Completion {
        /*
         * @param code: 返回错误码
         */
        void onFailed(Code code);

        void onSuccess();
    }

    /*
     * 当有消息抵达时收到回调, 消息类型分为群组回调和单播回调 监听器添加顺序与消息回调顺序无关，但是应该在消息产生之前便设定好，否则可能收不到回调
     */
    public interface Listener {

        /**
         * 接收到单聊信息回调
         *
         * @param meta
         * @param message
         */
        void onRecv(ServiceId meta, Message message);

        /**
         * 接收到 数字组分组信息回调
         *
         * @param meta
         * @param group
         * @param message
         */
        void onRecv(ServiceId meta, DigitGroup group, Message message);

        /**
         * 接收到 字符串组分组信息回调
         *
         * @param meta
         * @param group
         * @param message
         */
        void onRecv(ServiceId meta, String group, Message message);
    }

    public interface RPCCompletion {
        /**
         * 成功回调
         *
         * @param requestId: 请求ID
         * @param serviceId： 服务ID信息
         * @param message:   填入的私有数据
         */
        void onSuccess(long requestId, ServiceId serviceId, Message message);

        /**
         * 异常回调, 可使用code判断状态
         *
         * @param requestId: 请求ID
         * @param serviceId： 服务ID信息
         * @param code:      失败原因
         * @param req:       填入的私有数据
         */
        void onFailed(long requestId, ServiceId serviceId, Code code, Message req);
    }

    /**
     * 传入log参数，可通过使用info, verbose等日志级别来分类
     */
    public interface Logger {
        /*
         * @param level: 严重级级, 使用google系列, info, warning, error
         * @param event: 打印的事件
         */
        void log(int level, String event);
    }

    /* 代理协议，可以统一处理连接层、状态层的转变 */
    public interface Delegate {
        /* 状态改变 */
        void onStateChanged(State oldState, State newState);

        /* 连接状态改变 */
        void onConnectionChanged(ConnectionState state);

        /**
         * 被踢下线
         *
         * @param code:   踢需线原因ID
         * @param reason: 踢出原因描述
         */
        void onKickoff(int code, String reason);
    }

    // ============================= 私有函数 ==============================

    // private私有构造函数
    private Hydra() {
    }

    // ============================= 私有成员 ==============================
    // 单例模式
    private static Hydra hydra = new Hydra();

    /**
     * Set to false by the first init and never set back to true, so holder registration happens
     * once per loaded class.
     */
    private static boolean firstInit = true;

}
