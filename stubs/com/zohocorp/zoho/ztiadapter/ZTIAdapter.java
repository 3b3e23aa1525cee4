/*
 * Stand-in for the telephony-integration host that loads this adapter: what the adapter reports
 * to (ZohoTeleAdapter.ZOHO). It prints each report as the host would pass it on, and knows its
 * users' extensions from stubs/extensions.properties (or the file named by -Dzti.extensions).
 */
package com.zohocorp.zoho.ztiadapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;

public class ZTIAdapter {

    private static Properties extensions;

    public static synchronized String getUserforExtension(String extension) {
        if (extensions == null) {
            extensions = new Properties();
            try (FileInputStream in = new FileInputStream(System.getProperty("zti.extensions", "stubs/extensions.properties"))) {
                extensions.load(in);
            } catch (IOException e) {
                System.out.println("host: no extension file: " + e.getMessage());
            }
        }
        return extension == null ? null : extensions.getProperty(extension.trim());
    }

    public String generateCallUID(String number, String dateOfCreation) {
        return UUID.nameUUIDFromBytes((number + "|" + dateOfCreation).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public void callReceived(String callRefId, String from, String to, String dateOfCreation, Hashtable attachments) {
        System.out.println("host: callReceived " + callRefId + " from=" + from + " to=" + to + " date=" + dateOfCreation + " attachments=" + attachments);
    }

    public void callConnected(String callRefId, String from, String to, String dateOfCreation, Hashtable attachments) {
        System.out.println("host: callConnected " + callRefId + " from=" + from + " to=" + to + " date=" + dateOfCreation + " attachments=" + attachments);
    }

    public void callEnded(String callRefId, String from, String to, String dateOfCreation, int seconds, Hashtable attachments) {
        System.out.println("host: callEnded " + callRefId + " from=" + from + " to=" + to + " date=" + dateOfCreation + " seconds=" + seconds + " attachments=" + attachments);
    }
}
