/*
 * Tracks details of each call, keyed by call id, in a Hashtable indexed by the IDX_ constants,
 * held inside an LRUCache2 sized from ConfManager. Every update method, and handleCallStateChange,
 * gets the call's table through getCallDetails. That method creates and stores an entry on each
 * lookup, so even getCallState adds an empty entry for an unknown id. handleCallStateChange ranks
 * state names through ZTI_CALLSTATE and passes only rank increases to updateCallState, which
 * records timestamps and the duration in seconds.
 */
package asterisk14.com.zohocorp.zoho.ztiimpl.handlers;

import asterisk14.com.zohocorp.zoho.ztiimpl.ConfManager;
import asterisk14.com.zohocorp.zoho.ztiimpl.utils.LRUCache2;
import asterisk14.com.zohocorp.zoho.ztiimpl.utils.ZTICallUtil;

import com.zohocorp.zoho.ztiadapter.ZTIAdapter;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CTICallsHandler2 {

    private static Logger logger = Logger.getLogger(CTICallsHandler2.class.getName());

    /**
     * Ranks state names so that handleCallStateChange can reject backward steps. Names that share
     * a rank count as the same step, so "ringing" after "callreceived" (both rank 1) is ignored.
     */
    private static final HashMap<String, Integer> ZTI_CALLSTATE = new HashMap<>();

    static {
        ZTI_CALLSTATE.put("callreceived", 1);
        ZTI_CALLSTATE.put("ringing", 1);
        ZTI_CALLSTATE.put("callinitiated", 2);
        ZTI_CALLSTATE.put("calldialed", 2);
        ZTI_CALLSTATE.put("callanswered", 3);
        ZTI_CALLSTATE.put("callconnected", 3);
        ZTI_CALLSTATE.put("callended", 4);
        ZTI_CALLSTATE.put("callhungup", 4);
        ZTI_CALLSTATE.put("completed", 4);
        ZTI_CALLSTATE.put("callmissed", 5);
    }

    /**
     * These are keys into each call's Hashtable. Every value is stored as a string: times as epoch
     * milliseconds and the duration as whole seconds.
     */
    private static final int IDX_CALLREFID = 0;
    private static final int IDX_FROMNUMBER = 1;
    private static final int IDX_TONUMBER = 2;
    private static final int IDX_CALLSTATE = 3;
    private static final int IDX_CALLTYPE = 4;
    private static final int IDX_RINGINGSTARTEDTIME = 5;
    private static final int IDX_ANSWEREDTIME = 6;
    private static final int IDX_HUNGUPTIME = 7;
    private static final int IDX_CALLDURATION = 8;
    private static final int IDX_OLD_AES_CALLIDS = 9;
    private static final int IDX_UUI = 10;

    private static final int LRUCACHE_SIZE = ConfManager.getLRUCacheSize();

    /**
     * Maps each call id to that call's details. getCallDetails is the only place where entries are
     * added.
     */
    private LRUCache2<String, Hashtable<Integer, String>> aes_CallIdVsCallDetails = new LRUCache2<>(LRUCACHE_SIZE);

    public String getCallState(String aesCallId) {
        return getCallDetails(aesCallId).get(IDX_CALLSTATE);
    }

    public int getCallDuration(String aesCallId) {
        String callDuration = getCallDetails(aesCallId).get(IDX_CALLDURATION);
        // Returns -1 when no duration has been recorded, that is, before updateCallState has seen
        // a rank-4 state, or when the stored value is negative.
        return (callDuration != null && Integer.valueOf(callDuration) >= 0) ? Integer.valueOf(callDuration) : -1;
    }

    public CTICallsHandler2 updateCallDetails(String aesCallId, String fromNumber, String toNumber, String callState) {
        // TODO : define call categories as enum or objs etc.

        if (!ZTICallUtil.checkNotNull(fromNumber) || !ZTICallUtil.checkNotNull(toNumber) || fromNumber.equals(toNumber)) {
            return this;
        }

        String fromZuid = ZTIAdapter.getUserforExtension(fromNumber);
        String toZuid = ZTIAdapter.getUserforExtension(toNumber);

        //if fromZuid is null, then incoming, and to will be available in zoho ZTI.
        //if fromZuid && toZuid are available, then invalid call.
        //if fromZuid is available, then outgoing, and from will be available in zoho ZTI.
        if ((fromZuid != null || toZuid != null) && (fromZuid == null || toZuid == null)) {
            Hashtable<Integer, String> callDetails = getCallDetails(aesCallId);
            callDetails.put(IDX_CALLREFID, aesCallId);
            callDetails.put(IDX_FROMNUMBER, fromNumber);
            callDetails.put(IDX_TONUMBER, toNumber);
            callDetails.put(IDX_CALLSTATE, callState);
            callDetails.put(IDX_CALLTYPE, (fromZuid == null ? "incoming" : "outgoing"));
        }

        return this;
    }

    /**
     * Filters the same way as updateCallDetails but leaves the stored state alone, so the numbers
     * can change without affecting the state ranking.
     */
    public CTICallsHandler2 updateFromToNumbers(String aesCallId, String fromNumber, String toNumber) {
        // TODO : define call categories as enum or objs etc.

        if (!ZTICallUtil.checkNotNull(fromNumber) || !ZTICallUtil.checkNotNull(toNumber) || fromNumber.equals(toNumber)) {
            return this;
        }

        String fromZuid = ZTIAdapter.getUserforExtension(fromNumber);
        String toZuid = ZTIAdapter.getUserforExtension(toNumber);

        //if fromZuid is null, then incoming, and to will be available in zoho ZTI.
        //if fromZuid && toZuid are available, then invalid call.
        //if fromZuid is available, then outgoing, and from will be available in zoho ZTI.
        if ((fromZuid != null || toZuid != null) && (fromZuid == null || toZuid == null)) {
            Hashtable<Integer, String> callDetails = getCallDetails(aesCallId);
            callDetails.put(IDX_CALLREFID, aesCallId);
            callDetails.put(IDX_FROMNUMBER, fromNumber);
            callDetails.put(IDX_TONUMBER, toNumber);
            callDetails.put(IDX_CALLTYPE, (fromZuid == null ? "incoming" : "outgoing"));
        }

        return this;
    }

    public void updateFromNumber(String aesCallId, String fromNumber) {

        // A number is stored only if it maps to a user extension. An empty, "null" or unmapped
        // number keeps the previous value.
        if (!ZTICallUtil.checkNotNull(fromNumber) || ZTIAdapter.getUserforExtension(fromNumber) == null) {
            return;
        }

        Hashtable<Integer, String> callDetails = getCallDetails(aesCallId);
        callDetails.put(IDX_FROMNUMBER, fromNumber);
    }

    public void updateToNumber(String aesCallId, String toNumber) {

        if (!ZTICallUtil.checkNotNull(toNumber) || ZTIAdapter.getUserforExtension(toNumber) == null) {
            return;
        }

        Hashtable<Integer, String> callDetails = getCallDetails(aesCallId);
        callDetails.put(IDX_TONUMBER, toNumber);
    }

    public void updateCallState(String aesCallId, String callState) {
        Hashtable<Integer, String> callDetails = getCallDetails(aesCallId);
        long currentTime = System.currentTimeMillis();
        
        // Names that share a rank set the same time. For example, "callanswered" sets the
        // answered time as "callconnected" does.
        if ("callreceived".equals(callState) || "ringing".equals(callState)){
            callDetails.put(IDX_RINGINGSTARTEDTIME, currentTime + "");
        } else if ("callconnected".equals(callState) || "callanswered".equals(callState)){
            callDetails.put(IDX_ANSWEREDTIME, currentTime + "");
        } else if ("callended".equals(callState) || "callhungup".equals(callState) || "completed".equals(callState)){
            // Duration runs from answer, not from ringing: answered at 10,000 ms and ended at
            // 75,500 ms gives 65,500 / 1000 = 65 seconds, truncated. An unanswered call falls back
            // to the current time and gets 0.
            String callAnsweredTime = callDetails.get(IDX_ANSWEREDTIME);
            Long answeredTime = (callAnsweredTime != null ? Long.valueOf(callAnsweredTime) : currentTime);
            long callDuration = (currentTime - answeredTime) / 1000;
            callDetails.put(IDX_HUNGUPTIME, currentTime + "");
            callDetails.put(IDX_CALLDURATION, callDuration + "");
        }

        // The state is written for any name, including "callmissed", which sets no timestamp.
        callDetails.put(IDX_CALLSTATE, callState);
        logger.log(Level.INFO, "Handler callDetails ---> {0}", callDetails);
    }

    public void updateCallType(String aesCallId, String callType) {
        Hashtable<Integer, String> callDetails = getCallDetails(aesCallId);
        callDetails.put(IDX_CALLTYPE, callType);
    }

    public void deleteCallDetails(String aesCallId) {
        removeCallDetails(aesCallId);
    }

    public CTICallsHandler2 handleCallStateChange(String aesCallId, String callState) {
        String preCallState = getCallState(aesCallId);

        // With no stored state the previous rank is 0, so any ranked state is accepted as the
        // first one.
        int previousStateInNumber = ((preCallState != null) ? ZTI_CALLSTATE.get(preCallState) : 0);
        int currentStateInNumber = ZTI_CALLSTATE.get(callState);

        // Only a strictly higher rank is applied. "callended" after "callhungup" (both rank 4) is
        // ignored, which keeps the first hung-up time and duration, while "callmissed" (rank 5)
        // can still follow an ended call.
        if (currentStateInNumber > previousStateInNumber) {
            // Update call state
            updateCallState(aesCallId, callState);
        } else {
            logger.log(Level.INFO, "previousStateInNumber - {0} & currentStateInNumber - {1} ", new Object[]{previousStateInNumber, currentStateInNumber});
        }

        return this;
    }

    private Hashtable<Integer, String> getCallDetails(String aesCallId) {
        Hashtable<Integer, String> callDetails = null;

        // The entry is put back even when it already exists. An unseen id gets a new empty table
        // that callers write into directly.
        if (aes_CallIdVsCallDetails.containsKey(aesCallId)) {
            callDetails = aes_CallIdVsCallDetails.get(aesCallId);
        } else {
            callDetails = new Hashtable<>();
        }
        aes_CallIdVsCallDetails.put(aesCallId, callDetails);
        
        return callDetails;
    }

    private void removeCallDetails(String aesCallId) {
        if (aes_CallIdVsCallDetails.containsKey(aesCallId)) {
            // The table is read before removal so its contents can still be logged afterwards.
            Hashtable<Integer, String> removedCallDetails = aes_CallIdVsCallDetails.get(aesCallId);
            aes_CallIdVsCallDetails.remove(aesCallId);
            logger.log(Level.INFO, "aes_CallIdVsCallDetails & size ---> {0} &", new Object[]{aes_CallIdVsCallDetails.size()});
            logger.log(Level.INFO, "removedCallDetails ---> {0}", removedCallDetails);
        }
    }
}
