/*
 * Gives native code a device id and server IPs. hdid() lazily creates and persists a random id,
 * dnsResolve answers from a cached HttpDnsService result and starts an async refresh, and
 * dnsStoreLoad and dnsStoreFlush keep an IP list in SharedPreferences. init must run first, since
 * it opens the preferences and fetches the service the other methods use.
 */
package com.renvaza._internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaza.Hydra;
import com.yy.gslbsdk.DnsResultInfo;
import com.yy.gslbsdk.HttpDnsService;

import java.util.UUID;

public class GSLBProxy {

    static GSLBProxy instance = new GSLBProxy();

    private SharedPreferences sharedPref;

    public static GSLBProxy getInstance() {
        return instance;
    }

    public byte[] hdid() {
        if (hdid == null) {
            hdid = sharedPref.getString("hdid", "");
            try {
                if (hdid.isEmpty()) {
                    // A UUID with its dashes removed, 32 hex characters, is stored so the same id
                    // survives restarts.
                    hdid = UUID.randomUUID().toString().replace("-", "");
                    storeHdId();
                }
            } catch (Throwable throwable) {
                return hdid.getBytes();
            }

        }
        return hdid.getBytes();
    }

    // 解析到的域名缓存，GSLB异步去拉服务器IP刷域名
    private DnsResultInfo mDnsResult = null;

    public String[] dnsResolve(byte[] host) {
        if (Hydra.lbsServerIP != null) {
            return new String[]{Hydra.lbsServerIP};
        }
        String[] ips = new String[]{};
        // A blocking lookup is used only when the cache has no IPs. The cache starts with the
        // prefetch made in init, which is for the fixed LBS host whatever host is asked for.
        if (mDnsResult == null || mDnsResult.mIps == null || mDnsResult.mIps.length == 0) {
            DnsResultInfo info = mGSLB.getIpsByHost(new String(host), true);
            if (info != null && info.mIps != null)
                ips = info.mIps;
        } else {
            ips = mDnsResult.mIps;
        }

        // Each call starts an async refresh, so a later call returns what this refresh found.
        mDnsResult = mGSLB.getIpsByHostAsync(new String(host));
        return ips;
    }

    // 从本地存储里读取IP列表
    public String[] dnsStoreLoad() {
        if (Hydra.lbsServerIP != null) {
            return new String[]{Hydra.lbsServerIP};
        }
        String lbsips = sharedPref.getString("ipskey", "");
        if (lbsips == null || lbsips.isEmpty()) {
            return new String[]{};

        }
        return lbsips.split("\\|");
    }

    public int dnsStoreFlush(String[] ips) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < ips.length; i++) {
            stringBuilder.append(ips[i]);
            stringBuilder.append("|");
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("ipskey", stringBuilder.toString());
        if (!editor.commit()) {
            return -1;
        }

        return 0;
    }

    private String hdid;

    private void storeHdId() {
        if (hdid == null || hdid.isEmpty())
            return;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("hdid", hdid);
        editor.commit();
    }

    public void init(Context appContext, long appId) {
        // The service is held in a static field, so only the first init that gets a non-null
        // service opens the preferences; a later appId keeps the first file.
        if (mGSLB != null) {
            return;
        }
        sharedPref = appContext.getSharedPreferences(appId + "hydra", Context.MODE_PRIVATE);
        mGSLB = HttpDnsService.getService();
        dnsAsync();
    }

    private void dnsAsync() {
        mDnsResult = mGSLB.getIpsByHostAsync("aplbs.service.example");
    }

    private static HttpDnsService mGSLB = null;
}
