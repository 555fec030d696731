/*
 * Stand-in for com.yy.gslbsdk.DnsResultInfo, which can't be had here: only the member that
 * renvaza reads.
 */
package com.yy.gslbsdk;

public class DnsResultInfo {
    /** Resolved addresses as text; empty when nothing resolved. */
    public String[] mIps;
}
