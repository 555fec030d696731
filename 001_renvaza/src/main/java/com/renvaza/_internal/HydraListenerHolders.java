/*
 * Delivers messages pushed by native code to every registered Hydra.Listener. Each of the three
 * onRecv overloads rebuilds the raw fields into a ServiceId, a Data and a Message, plus a
 * DigitGroup in the numeric-group case, and calls the listener method of matching shape. The
 * instance is registered with native code once by Hydra.init, and it shares one lock between
 * dispatch and listener changes.
 */
package com.renvaza._internal;

import com.renvaza.Data;
import com.renvaza.DigitGroup;
import com.renvaza.Hydra;
import com.renvaza.Message;
import com.renvaza.ServiceId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class HydraListenerHolders implements HydraJNIProxy.HydraListenerProxy {

    @Override
    public void onRecv(String serviceName, String functionName, String context, HashMap<String, String> headers, String proto, byte[] data) {
        // Listeners run over a copy of the set, so one may add or remove listeners from inside onRecv.
        synchronized (listeners) {
            // The lock is held while listeners run, so another thread's addListener or
            // removeListener blocks until delivery finishes.
            Iterator<Hydra.Listener> iterator = new HashSet<>(listeners).iterator();
            while (iterator.hasNext()) {
                Hydra.Listener listener = iterator.next();
                // New wrapper objects are made for each listener, but every listener receives the
                // same headers map and data array, so a change one listener makes is seen by those
                // called after it.
                ServiceId serviceId = new ServiceId(serviceName, functionName);
                Data body = new Data(proto, data);
                Message message = new Message(context,headers,body);
                listener.onRecv(serviceId,message);
            }
        }
    }

    @Override
    public void onRecv(String serviceName, String functionName, String group, String context, HashMap<String, String> headers, String proto, byte[] data) {
        synchronized (listeners) {
            Iterator<Hydra.Listener> iterator = new HashSet<>(listeners).iterator();
            while (iterator.hasNext()) {
                Hydra.Listener listener = iterator.next();
                ServiceId serviceId = new ServiceId(serviceName, functionName);
                Data body = new Data(proto, data);
                Message message = new Message(context,headers,body);
                // The string group is passed through unchanged with the message.
                listener.onRecv(serviceId,group,message);
            }
        }
    }

    @Override
    public void onRecv(String serviceName, String functionName, long groupType, long groupId, String context, HashMap<String, String> headers, String proto, byte[] data) {
        synchronized (listeners) {
            Iterator<Hydra.Listener> iterator = new HashSet<>(listeners).iterator();
            while (iterator.hasNext()) {
                Hydra.Listener listener = iterator.next();
                ServiceId serviceId = new ServiceId(serviceName, functionName);
                Data body = new Data(proto, data);
                Message message = new Message(context,headers,body);
                // The two longs from native code are combined into one DigitGroup for listeners
                // that subscribed by number.
                DigitGroup group = new DigitGroup(groupType,groupId);
                listener.onRecv(serviceId,group,message);
            }
        }
    }

    public static HydraListenerHolders getInstance(){
        // The one shared instance, created when the class loads.
        return instance;
    }

    public void addListener(Hydra.Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    public void removeListener(Hydra.Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private HydraListenerHolders() {
    }

    /**
     * Set semantics mean a listener added twice is called once per message.
     */
    private HashSet<Hydra.Listener> listeners = new HashSet<>();

    private static HydraListenerHolders instance = new HydraListenerHolders();
}
