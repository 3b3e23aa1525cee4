/*
 * Stand-in for the telephony-integration host's start: loads the adapter as the host does
 * (new ZTIAsterisk14Impl(home, apiVersion), then init()), prints the result, and hands it one
 * click-to-call request per line of standard input:
 * "<fromNumber> <fromUser> <toNumber> [dialCode] [httpReqId]" ("-" for no dialCode).
 * Usage: HostStart [home], the directory holding conf/asterisk.properties (default ".").
 */
package com.zohocorp.zoho.ztiadapter;

import asterisk14.com.zohocorp.zoho.ztiimpl.ZTIAsterisk14Impl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class HostStart {

    public static void main(String[] args) throws Exception {
        ZohoTeleAdapter adapter = new ZTIAsterisk14Impl(args.length > 0 ? args[0] : ".", 1);
        boolean started = adapter.init();
        System.out.println("host: init() = " + started);
        if (!started) {
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] p = line.trim().split("\\s+");
            if (p.length < 3) {
                System.out.println("usage: <fromNumber> <fromUser> <toNumber> [dialCode] [httpReqId]");
                continue;
            }
            Hashtable<String, String> attachments = new Hashtable<>();
            attachments.put("fromuser", p[1]);
            if (p.length > 3 && !"-".equals(p[3])) {
                attachments.put("dialCode", p[3]);
            }
            if (p.length > 4) {
                attachments.put("httpReqId", p[4]);
            }
            System.out.println("host: makeCall(" + p[0] + ", " + p[2] + ", " + attachments + ") = " + adapter.makeCall(p[0], p[2], attachments));
        }
        // The host keeps running so the adapter keeps reporting.
        Thread.currentThread().join();
    }
}
