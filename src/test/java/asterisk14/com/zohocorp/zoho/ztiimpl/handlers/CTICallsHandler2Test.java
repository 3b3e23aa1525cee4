/*
 * Drives CTICallsHandler2 with call-state names per call id and checks what it keeps. A new state
 * replaces only one of lower rank, a duration is known once the call has ended, and no more calls
 * are held than ConfManager's cache size. handleCallStateChange returns the handler, so calls can
 * be chained.
 */
package asterisk14.com.zohocorp.zoho.ztiimpl.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import asterisk14.com.zohocorp.zoho.ztiimpl.ConfManager;

import org.junit.Test;

public class CTICallsHandler2Test {

    private final CTICallsHandler2 handler = new CTICallsHandler2();

    @Test
    public void dropsStatesThatDoNotRankAboveTheLastOne() {
        // callconnected outranks ringing, so the later ringing is dropped. Likewise callhungup
        // after callended is dropped, even though c4 below treats the two as the same stage.
        handler.handleCallStateChange("c1", "callconnected").handleCallStateChange("c1", "ringing");
        assertEquals("callconnected", handler.getCallState("c1"));
        handler.handleCallStateChange("c1", "callended").handleCallStateChange("c1", "callhungup");
        assertEquals("callended", handler.getCallState("c1"));
    }

    @Test
    public void durationIsKnownAfterCallEndedInWholeSeconds() throws Exception {
        handler.handleCallStateChange("c2", "callreceived").handleCallStateChange("c2", "callconnected");
        // the same stages under their other names
        handler.handleCallStateChange("c4", "callanswered");
        // Before the call ends, the duration is -1.
        assertEquals(-1, handler.getCallDuration("c2"));
        Thread.sleep(1100);
        handler.handleCallStateChange("c2", "callended");
        handler.handleCallStateChange("c4", "callhungup");
        // About 1.1 s pass between connect and end, and the duration is counted in whole seconds,
        // giving 1. c4 shows callanswered and callhungup act as connect and end.
        assertEquals(1, handler.getCallDuration("c2"));
        assertEquals(1, handler.getCallDuration("c4"));
        // never answered: no talk time
        handler.handleCallStateChange("c3", "callreceived").handleCallStateChange("c3", "callended");
        assertEquals(0, handler.getCallDuration("c3"));
    }

    @Test
    public void holdsNoMoreCallsThanTheCacheSize() {
        // The loop runs size plus one times, for example 101 calls for a size of 100, so only the
        // least recently used call, call0, is dropped.
        for (int i = 0; i <= ConfManager.getLRUCacheSize(); i++) {
            handler.handleCallStateChange("call" + i, "callreceived");
        }
        assertEquals("callreceived", handler.getCallState("call1"));
        assertNull(handler.getCallState("call0"));
    }
}
