/*
 * Fans native connection events out to every registered Hydra.Delegate. Native code calls the
 * DelegateProxy methods with integer states, and each method converts those integers to enum
 * constants by index. The process-wide instance is registered with native code once by Hydra.init,
 * while add and remove guard the shared set with the same lock that dispatch holds.
 */
package com.renvaza._internal;

import com.renvaza.Hydra;

import java.util.HashSet;
import java.util.Iterator;

public class HydraDelegateHolders implements HydraJNIProxy.DelegateProxy {

    @Override
    public void onStateChange(int fromState, int toState) {
        // Callbacks run over a copy of the set, so a delegate may add or remove delegates from
        // inside a callback.
        synchronized (delegates) {
            Iterator<Hydra.Delegate> iterator = new HashSet<>(delegates).iterator();
            while (iterator.hasNext()) {
                Hydra.Delegate delegate = iterator.next();
                // An index outside the enum's range, such as 5 for State, throws
                // ArrayIndexOutOfBoundsException before any further delegate is called. The lock
                // stays held during each callback, so another thread that adds or removes a
                // delegate waits until dispatch ends.
                delegate.onStateChanged(Hydra.State.values()[fromState], Hydra.State.values()[toState]);
            }
        }
    }

    @Override
    public void onConnectionChange(int connState) {
        synchronized (delegates) {
            Iterator<Hydra.Delegate> iterator = new HashSet<>(delegates).iterator();
            while (iterator.hasNext()) {
                Hydra.Delegate delegate = iterator.next();
                // The raw connState is used directly as an index into ConnectionState.values().
                delegate.onConnectionChanged(Hydra.ConnectionState.values()[connState]);
            }
        }
    }

    @Override
    public void onKickoff(int code, String codeInfo) {
        synchronized (delegates) {
            Iterator<Hydra.Delegate> iterator = new HashSet<>(delegates).iterator();
            while (iterator.hasNext()) {
                Hydra.Delegate delegate = iterator.next();
                delegate.onKickoff(code,codeInfo);
            }
        }
    }

    public static HydraDelegateHolders getInstance(){
        // The one shared instance, created when the class loads.
        return instance;
    }

    public void addDelegate(Hydra.Delegate delegate) {
        synchronized (delegates) {
            delegates.add(delegate);
        }
    }
    public void removeDelegate(Hydra.Delegate delegate) {
        synchronized (delegates) {
            delegates.remove(delegate);
        }
    }

    private HydraDelegateHolders() {
    }

    /**
     * A HashSet, so adding the same delegate twice keeps one entry, and removal depends on the
     * delegate's equals and hashCode.
     */
    private HashSet<Hydra.Delegate> delegates = new HashSet<>();

    private static HydraDelegateHolders instance = new HydraDelegateHolders();
}
