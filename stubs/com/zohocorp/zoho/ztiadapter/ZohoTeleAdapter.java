/*
 * Stand-in for the telephony-integration host that loads this adapter: the base class the host
 * expects a plug-in to extend. Only the members the adapter uses.
 */
package com.zohocorp.zoho.ztiadapter;

import java.util.Hashtable;

public abstract class ZohoTeleAdapter {

    /** Where the adapter reports calls to the host. */
    public static ZTIAdapter ZOHO = new ZTIAdapter();

    private final String home;

    public ZohoTeleAdapter(String baseZTIDir, Integer apiVersion) {
        this.home = baseZTIDir;
    }

    public String getHome() {
        return home;
    }

    public abstract boolean init(int serverIdx);

    public abstract boolean init();

    public abstract boolean makeCall(String fromNumber, String toNumber, Hashtable attachments);

    public abstract boolean endCall(String extn, Hashtable attachments);

    public abstract boolean transferCall(String transferFrom, String transferTo, Hashtable attachments);

    public abstract boolean holdCall(String extn, Hashtable attachments);
}
