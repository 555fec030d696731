/*
 * Runs the whole public API once, in the order an app would: load the library, register one
 * Callbacks object in every role, set the LBS address, init, log in, send an rpc, subscribe to a
 * string group and a digit group, send again, log out and deInit. Each result is printed along the
 * way. Callbacks turns every callback into one text line, kept in order and optionally printed,
 * and that record is what the tests compare.
 */
package com.renvaza.example;

import android.content.Context;

import com.renvaza.Code;
import com.renvaza.Data;
import com.renvaza.DigitGroup;
import com.renvaza.Hydra;
import com.renvaza.Message;
import com.renvaza.ServiceId;
import com.renvaza.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the library as an app would and prints every callback and result. Robolectric is only
 * the host that hands over the application Context; nothing is asserted. The same source runs
 * against both parts (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class HydraExample {

    @Test
    public void run() {
        Context appContext = RuntimeEnvironment.getApplication();
        // Echo is on, so each line is also printed to standard output.
        Callbacks callbacks = new Callbacks(true);

        Hydra.loadLib(appContext);
        Hydra.setLogger(callbacks);
        // Registered before init, so the connection and state lines that init causes are printed
        // too.
        Hydra.addDelegate(callbacks);
        Hydra.hydra().addListener(callbacks);
        // Set before init, which puts it in init's log line.
        Hydra.setLBSServerIP("127.0.0.1");
        // init gives 0 on success and -1 for a refused app id such as 0.
        callbacks.print("init -> " + Hydra.init(appContext, 1001, "1.0"));
        Hydra.login(42, callbacks, callbacks);

        ServiceId echo = new ServiceId("echo", "say");
        // rpc returns the request id, and the completion later prints the same id.
        callbacks.print("rpc id " + Hydra.hydra().rpc(echo, Callbacks.text("hello"), callbacks));
        Hydra.hydra().subscribeStrGroups(Collections.singletonList("room"));
        Hydra.hydra().subscribeDigitGroups(Collections.singletonList(new DigitGroup(1, 2)));
        // Sent after the subscriptions, so listeners also get it as a string-group and a
        // digit-group delivery.
        callbacks.print("rpc id " + Hydra.hydra().rpc(echo, Callbacks.text("to the groups"), callbacks));

        Hydra.logout();
        callbacks.print("state " + Hydra.getState());
        callbacks.print("deInit -> " + Hydra.deInit());
    }

    /** Every callback that the library offers, printed and kept in lines. */
    public static class Callbacks implements Hydra.Delegate, Hydra.Listener, Hydra.Logger, Hydra.Completion,
            Hydra.RPCCompletion, Token.Provider {

        /**
         * Public so that tests can read, filter and clear the record between steps.
         */
        public final List<String> lines = new ArrayList<>();
        /**
         * Non-empty by default; tests swap in an empty or null token to make verification fail
         * with 401.
         */
        public Token token = new Token(Token.Type.Domestic, "secret".getBytes(StandardCharsets.UTF_8));
        private final boolean echo;

        public Callbacks(boolean echo) {
            this.echo = echo;
        }

        public static Message text(String text) {
            return new Message(new Data("text", text.getBytes(StandardCharsets.UTF_8)));
        }

        private static String show(ServiceId serviceId, Message message) {
            // "-" stands for a missing message or body; otherwise the payload is decoded as UTF-8,
            // giving for example "echo.say hello".
            String body = message == null || message.getBody() == null ? "-"
                    : new String(message.getBody().getData(), StandardCharsets.UTF_8);
            return serviceId.getServiceName() + "." + serviceId.getFunctionName() + " " + body;
        }

        public void print(String line) {
            lines.add(line);
            if (echo) {
                System.out.println(line);
            }
        }

        @Override
        public void onStateChanged(Hydra.State fromState, Hydra.State toState) {
            print("state " + fromState + " -> " + toState);
        }

        @Override
        public void onConnectionChanged(Hydra.ConnectionState connState) {
            print("connection " + connState);
        }

        @Override
        public void onKickoff(int code, String codeInfo) {
            print("kickoff " + code + " " + codeInfo);
        }

        @Override
        public void onRecv(ServiceId serviceId, Message message) {
            print("recv " + show(serviceId, message));
        }

        @Override
        public void onRecv(ServiceId serviceId, String group, Message message) {
            print("recv group " + group + " " + show(serviceId, message));
        }

        @Override
        public void onRecv(ServiceId serviceId, DigitGroup group, Message message) {
            print("recv digit group " + group.getType() + "/" + group.getId() + " " + show(serviceId, message));
        }

        @Override
        public void log(int level, String msg) {
            // level is the Android priority that the logger proxy mapped, for example 4 for INFO.
            print("log " + level + " " + msg);
        }

        /**
         * onSuccess() and onFailed(Code) belong to login's Completion; the overloads below that
         * take a request id belong to RPCCompletion.
         */
        @Override
        public void onSuccess() {
            print("login ok");
        }

        @Override
        public void onFailed(Code code) {
            print("login failed " + code.getCode() + " " + code.getDesc());
        }

        @Override
        public void onSuccess(long requestId, ServiceId serviceId, Message message) {
            print("rpc " + requestId + " ok " + show(serviceId, message));
        }

        @Override
        public void onFailed(long requestId, ServiceId serviceId, Code code, Message message) {
            print("rpc " + requestId + " failed " + code.getCode() + " " + code.getDesc() + " " + show(serviceId, message));
        }

        @Override
        public Token getToken(long uid) {
            print("token for " + uid);
            // Returns whatever token holds at call time, which may be null.
            return token;
        }

        @Override
        public void onTokenVerifyComplete(long uid, Code code) {
            print("token verified " + uid + " " + code.getCode() + " " + code.getDesc());
        }
    }
}
