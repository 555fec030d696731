/*
 * Stand-in for com.yy.gslbsdk.HttpDnsService, which can't be had here: a small working
 * replacement, with only the members that renvaza calls, that resolves through the system
 * resolver.
 */
package com.yy.gslbsdk;

import android.content.Context;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsService {

    private static HttpDnsService service;

    private final Map<String, DnsResultInfo> cache = new ConcurrentHashMap<>();

    /** The service made by the five-argument getService, or null before that. */
    public static synchronized HttpDnsService getService() {
        return service;
    }

    /** Makes the service once and returns it; the other arguments are not used here. */
    public static synchronized HttpDnsService getService(Context context, String appId, Object options,
                                                         String accountId, String region) {
        if (service == null) {
            service = new HttpDnsService();
        }
        return service;
    }

    /** Resolves the host now, whatever the flag. */
    public DnsResultInfo getIpsByHost(String host, boolean flag) {
        DnsResultInfo info = new DnsResultInfo();
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            info.mIps = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                info.mIps[i] = addresses[i].getHostAddress();
            }
        } catch (Exception e) {
            info.mIps = new String[0];
        }
        return info;
    }

    /** Returns the result cached for the host (null before there is one) and refreshes it in the background. */
    public DnsResultInfo getIpsByHostAsync(final String host) {
        Thread lookup = new Thread(() -> cache.put(host, getIpsByHost(host, true)), "gslb-lookup");
        lookup.setDaemon(true);
        lookup.start();
        return cache.get(host);
    }
}
