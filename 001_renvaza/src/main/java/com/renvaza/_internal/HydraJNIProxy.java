/*
 * The JNI boundary for the library, made up of native method declarations plus small adapter
 * classes that native code calls back into. LoggerProxy maps native log levels to android.util.Log
 * levels. CompletionProxy and RPCCompletionProxy turn native result codes into Hydra callbacks,
 * and the two proxy interfaces define the callback shapes that the holder classes implement. The
 * public static state field is the value that Hydra.getState returns.
 */
package com.renvaza._internal;

import android.util.Log;

import com.renvaza.Code;
import com.renvaza.Data;
import com.renvaza.DigitGroup;
import com.renvaza.Hydra;
import com.renvaza.Message;
import com.renvaza.ServiceId;
import com.renvaza.Token;

import java.util.HashMap;
import java.util.List;

public class HydraJNIProxy {

    public static class LoggerProxy {

        public LoggerProxy(Hydra.Logger logger) {
            this.logger = logger;
        }

        public void log(int level, String msg) {
            // INFO is the default for any level outside 0 to 4. For example, level 3 becomes
            // Log.WARN, while levels 7 and -1 both become Log.INFO.
            int logLevel = Log.INFO;
            if (level == 0) {
                logLevel = Log.VERBOSE;
            } else if (level == 1) {
                logLevel = Log.DEBUG;
            } else if (level == 2) {
                logLevel = Log.INFO;
            } else if (level == 3) {
                logLevel = Log.WARN;
            } else if (level == 4) {
                logLevel = Log.ERROR;
            }
            logger.log(logLevel, msg);
        }

        Hydra.Logger logger;
    }

    public interface HydraListenerProxy {
        void onRecv(String serviceName, String functionName, String context, HashMap<String, String> headers, String proto, byte[] data);
        void onRecv(String serviceName, String functionName, String group, String context, HashMap<String, String> headers, String proto, byte[] data);
        void onRecv(String serviceName, String functionName, long groupType, long groupId, String context, HashMap<String, String> headers, String proto, byte[] data);
    }

    public interface DelegateProxy {

        void onStateChange(int fromState, int toState);

        void onConnectionChange(int connState);

        void onKickoff(int code, String codeInfo);

    }

    public static class CompletionProxy {
        private Hydra.Completion completion;

        public CompletionProxy(Hydra.Completion completion) {
            this.completion = completion;
        }

        void onComplete(int code, String desc) {
            // Only 200 counts as success; every other code, including other 2xx values, goes to
            // onFailed.
            if (code == 200) {
                this.completion.onSuccess();
            } else {
                this.completion.onFailed(new Code(code,desc));
            }
        }
    }

    public static class RPCCompletionProxy {

        public RPCCompletionProxy(ServiceId serviceId, Message requestMessage, Hydra.RPCCompletion completion) {
            this.serviceId = serviceId;
            this.requestMessage = requestMessage;
            this.completion = completion;
        }

        /**
         * On 200 with null byteData, onSuccess receives a null message. On failure the original
         * request message is returned, not a response.
         */
        public void onRPCComplete(long requestId, int code, String codeInfo, String context, HashMap<String, String> headers, String proto, byte[] byteData) {
            if (code == 200) {
                // The response is built from the context, headers, proto and bytes returned by
                // native code.
                Message message = null;
                if (byteData != null) {
                    message = new Message(context,headers,new Data(proto,byteData));
                }
                this.completion.onSuccess(requestId,this.serviceId,message);
            } else {
                this.completion.onFailed(requestId,this.serviceId,new Code(code, codeInfo),this.requestMessage);
            }
        }

        private ServiceId serviceId;
        private Message requestMessage;
        private Hydra.RPCCompletion completion;
    }

    public static void setLogger(Hydra.Logger logger) {
        // Wraps the public logger so that native code always calls LoggerProxy.log with its own
        // level numbers.
        setLogger(new LoggerProxy(logger));
    }

    public static native int jniInit(long id, String version);

    public static native int jniDeinit();

    /**
     * Takes an Object so that native code can accept the DelegateProxy implementation that
     * Hydra.init passes in.
     */
    public static native void jniAddDelegate(Object delegate);

    public static native void jniRemoveDelegate(Object delegate);

    public static native void jniLogin(long uid, Token.Provider tokenProvider, CompletionProxy completion);

    public static native void jniLogout();

    public static native void jniSetupGSLB(Object gslb);

    /**
     * The returned id is the requestId that the completion proxy later receives.
     */
    public static native long jniRPC(ServiceId serviceId, Message message, RPCCompletionProxy completionProxy);

    public static native void jniSubscribe(List<String> groups);

    public static native void jniUnsubscribe(List<String> groups);

    public static native void jniSubscribeDGroups(List<DigitGroup> groups);

    public static native void jniUnsubscribeDGroups(List<DigitGroup> groups);

    /**
     * Registers the object that receives the three onRecv shapes: plain, string group and digit
     * group.
     */
    public static native void addHydraListener(HydraListenerProxy listenerProxy);

    public static native void removeHydraListener(HydraListenerProxy listenerProxy);

    public static native void setLogger(LoggerProxy loggerProxy);

    public static native long getLastServerAcceptTs();

    public static native long getSyncedTimestamp();

    /**
     * Starts as Unavailable and is read by Hydra.getState; this class only declares it.
     */
    public static Hydra.State state = Hydra.State.Unavailable;
}
