/*
 * Starts AsteriskStandIn on its fixed manager port, logs one ZTIAsterisk14Impl in to it, and
 * checks the call reports the adapter sends to ZohoTeleAdapter.ZOHO. Class setup swaps ZOHO for a
 * recorder that stores each report as an array: kind, call id, from, to, seconds and recording
 * URL. reportsUntilEnded waits for a call's ended report, then returns and clears everything
 * gathered so far. The PBX, the adapter and ConfManager's settings are shared by every test, so a
 * test that changes settings restores them, and tests that play calls drain their reports.
 */
package asterisk14.com.zohocorp.zoho.ztiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zohocorp.zoho.ztiadapter.ZTIAdapter;
import com.zohocorp.zoho.ztiadapter.ZohoTeleAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pbx.AsteriskStandIn;

/** Runs the adapter through asterisk-java against the stand-in Asterisk, as the host starts it. */
public class ZTIAsterisk14ImplTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String SETTINGS = "asterisk.server=localhost\nasterisk.manager.username=admin\nasterisk.manager.password=s3cret\n"
            + "outgoingcallcontext=from-internal\noutboundcallchannel=SIP\ncallrecording.domainname=rec.example.com\n"
            + "callrecording.folderstructure=Calls/Monitor\n";

    static final List<String[]> reports = new ArrayList<>();
    static AsteriskStandIn pbx;
    static ZTIAsterisk14Impl adapter;
    static File home;

    @BeforeClass
    public static void start() throws Exception {
        // Replaces the report target before any adapter starts, so every report from every call
        // lands in reports; the call-received and call-connected reports leave seconds and URL
        // empty.
        ZohoTeleAdapter.ZOHO = new ZTIAdapter() {
            @Override
            public void callReceived(String id, String from, String to, String date, Hashtable attachments) {
                report("received", id, from, to, "", "");
            }

            @Override
            public void callConnected(String id, String from, String to, String date, Hashtable attachments) {
                report("connected", id, from, to, "", "");
            }

            @Override
            public void callEnded(String id, String from, String to, String date, int seconds, Hashtable attachments) {
                // The URL is read from the callRecordingURL attachment; when it is absent, string
                // concatenation turns the null into the text null.
                report("ended", id, from, to, "" + seconds, "" + attachments.get("callRecordingURL"));
            }
        };
        pbx = new AsteriskStandIn("admin", "s3cret", 1);
        // a refused login gives false; first, as each init takes over the one connection
        assertFalse(new ZTIAsterisk14Impl(ConfManagerTest.home(tmp, SETTINGS.replace("s3cret", "wrong")).getPath(), 1).init());
        // Recording is switched on for the shared adapter, so the answered-call test expects a
        // URL.
        home = ConfManagerTest.home(tmp, SETTINGS + "callrecording=true\n");
        adapter = new ZTIAsterisk14Impl(home.getPath(), 1);
        assertTrue(adapter.init());
    }

    @AfterClass
    public static void stop() throws Exception {
        pbx.close();
    }

    /**
     * notifyAll wakes reportsUntilEnded, which waits on the same list.
     */
    static void report(String... r) {
        synchronized (reports) {
            reports.add(r);
            reports.notifyAll();
        }
    }

    /** The reports up to the callEnded from that number, waiting up to 10 s for it. */
    static List<String[]> reportsUntilEnded(String from) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        synchronized (reports) {
            // Stops when an ended report from that number is present or 10 s have passed. On
            // timeout the reports gathered so far are still returned, so the size assertions are
            // what fail. The 200 ms wait bounds how long a missed notify can delay the check.
            while (reports.stream().noneMatch(r -> r[0].equals("ended") && r[2].equals(from)) && System.currentTimeMillis() < until) {
                reports.wait(200);
            }
            List<String[]> call = new ArrayList<>(reports);
            reports.clear();
            return call;
        }
    }

    /**
     * Counts the Originate action lines the PBX printed that contain every part. The copy is taken
     * because PBX threads keep appending to seen, and streaming the live list could throw
     * ConcurrentModificationException.
     */
    static long originates(String... parts) {
        return new ArrayList<>(pbx.seen).stream()
                .filter(l -> l.contains("action=Originate") && List.of(parts).stream().allMatch(l::contains)).count();
    }

    @Test
    public void initLogsInAndMissingSettingsGiveFalse() throws Exception {
        assertTrue(pbx.seen.contains("Login accepted for admin"));
        assertFalse(new ZTIAsterisk14Impl(tmp.newFolder().getPath(), 1).init());
    }

    @Test
    public void callTimesTurnToGmtWhereTheZoneNameIsNoZoneId() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney")); // "AEDT" in December
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date local = format.parse("2026-12-17 10:00:00");
            // Sydney in December is 11 hours ahead of GMT, so 10:00 on the 17th becomes 23:00 on
            // the 16th when the shifted Date is shown in the default zone again.
            assertEquals("2026-12-16 23:00:00", format.format(ZTIAsterisk14Impl.AsteriskEvents.convertToGMT(local, "yyyy-MM-dd hh:mm:ss a")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void answeredIncomingCallIsReportedWithOneIdAndTheRecordingUrl() throws Exception {
        // Blocks for about 2 s: 1 s of ringing, then the 1 s of talk asked for. The events still
        // reach the adapter over the socket afterwards, hence the wait below.
        pbx.playIncomingCall("9876543210", "201", 1);
        List<String[]> call = reportsUntilEnded("9876543210");
        assertEquals(3, call.size());
        String id = call.get(0)[1];
        String[] kinds = {"received", "connected", "ended"};
        for (int i = 0; i < 3; i++) {
            assertEquals(kinds[i], call.get(i)[0]);
            assertEquals(id, call.get(i)[1]);
            assertEquals("9876543210", call.get(i)[2]);
            assertEquals("201", call.get(i)[3]);
        }
        // The reported seconds equal the 1 s of talk, not the whole call including ringing.
        assertEquals("1", call.get(2)[4]);
        // The URL joins the configured domain, the folder structure Calls/Monitor in lower case,
        // recordings, and the MixMonitor file name: date-time, caller, extension, channel unique
        // id, then .wav.
        assertTrue(call.get(2)[5], call.get(2)[5].matches("https://rec\\.example\\.com/calls/monitor/recordings/\\d{8}-\\d{6}-9876543210-201-[0-9.]+\\.wav"));
    }

    @Test
    public void unansweredCallEndsWithNoTalkTimeAndNoUrlWhenRecordingIsOff() throws Exception {
        // ConfManager is static, so this changes recording for the running adapter too; the
        // finally block reloads the shared home and switches it back on for other tests.
        assertTrue(ConfManager.initialize(ConfManagerTest.home(tmp, SETTINGS + "callrecording=false\n").getPath()));
        try {
            // With 0 talk seconds the callee rings for 3 s and hangs up without ever being
            // answered.
            pbx.playIncomingCall("9876500000", "202", 0);
            List<String[]> call = reportsUntilEnded("9876500000");
            // An unanswered call gives no connected report, only received and ended, both with one
            // id.
            assertEquals(2, call.size());
            assertEquals("received", call.get(0)[0]);
            assertEquals(call.get(0)[1], call.get(1)[1]);
            assertEquals("0", call.get(1)[4]);
            assertEquals("", call.get(1)[5]);
        } finally {
            ConfManager.initialize(home.getPath());
        }
    }

    @Test
    public void clickToCallOriginatesOncePerRequestIdAndReportsTheCall() throws Exception {
        Hashtable<String, String> attachments = new Hashtable<>();
        attachments.put("fromuser", "201");
        attachments.put("dialCode", "0");
        attachments.put("httpReqId", "req-1");
        assertTrue(adapter.makeCall("201", "9876543210", attachments));
        // The second request reuses httpReqId req-1; it still returns true but must not originate
        // again.
        assertTrue(adapter.makeCall("201", "9876543210", attachments));
        // The PBX prints action headers as a map with lowercase keys, which is what these parts
        // match. Trailing commas stop a longer value such as SIP/2010 from matching. Dial code 0
        // is prefixed, giving exten 09876543210, and the caller ID shows 201 as both name and
        // number.
        assertEquals(1, originates("channel=SIP/201,", "context=from-internal", "exten=09876543210,", "\"201\" <201>"));
        // For click-to-call the from number is the calling extension 201, so the wait keys on it.
        List<String[]> call = reportsUntilEnded("201");
        assertEquals(3, call.size());
        // The to number in the reports includes the dial code.
        assertEquals("09876543210", call.get(2)[3]);

        attachments.remove("dialCode");
        attachments.remove("httpReqId");
        // Without a dial code the number is dialed as given. Without a request id, the earlier
        // req-1 cannot block it.
        adapter.makeCall("201", "5551234", attachments);
        assertEquals(1, originates("channel=SIP/201,", "exten=5551234,"));
        // Drains this call's reports so none leak into a later test.
        reportsUntilEnded("201");
    }
}
