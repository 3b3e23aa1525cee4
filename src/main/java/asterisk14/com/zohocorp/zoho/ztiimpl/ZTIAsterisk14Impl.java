/*
 * Connects to an Asterisk server through the asterisk-java live API. It turns channel state
 * changes into call-received, call-connected and call-ended notifications on the inherited ZOHO
 * object, and turns makeCall requests into Asterisk originate actions. init must run first: it
 * loads settings through ConfManager, builds the static AsteriskEvents listener and creates the
 * cache that makeCall uses to drop repeated requests. Each later property change on a watched
 * channel reaches propertyChange. That method reads the channel's state and its related channels,
 * normalises numbers, derives a call ID from a number and a GMT creation time, updates
 * CTICallsHandler2 and then notifies. A MixMonitor recording path seen in an event is stored as a
 * channel variable and read back at hang-up to build the recording URL.
 */
package asterisk14.com.zohocorp.zoho.ztiimpl;

import asterisk14.com.zohocorp.zoho.ztiimpl.handlers.CTICallsHandler2;
import asterisk14.com.zohocorp.zoho.ztiimpl.utils.LRUCache2;

import com.zohocorp.zoho.ztiadapter.ZohoTeleAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.asteriskjava.live.AsteriskAgent;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.AsteriskQueue;
import org.asteriskjava.live.AsteriskQueueEntry;
import org.asteriskjava.live.AsteriskServer;
import org.asteriskjava.live.AsteriskServerListener;
import org.asteriskjava.live.CallDetailRecord;
import org.asteriskjava.live.CallerId;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.MeetMeRoom;
import org.asteriskjava.live.MeetMeUser;
import org.asteriskjava.live.internal.AsteriskAgentImpl;

public class ZTIAsterisk14Impl extends ZohoTeleAdapter {

    private static Logger logger = Logger.getLogger(ZTIAsterisk14Impl.class.getName());

    /**
     * Size bound handed to the LRUCache2 that remembers request IDs seen by makeCall.
     */
    private static final int LRUCACHE2SIZE = 500;
    /**
     * Static, so every adapter instance shares one listener and one server connection; each
     * successful ConfManager.initialize in init replaces it.
     */
    private static AsteriskEvents asteriskevents = null;
    /**
     * Maps a request ID to how many times makeCall has seen it; it is null until init gets past
     * ConfManager.initialize.
     */
    private LRUCache2<String, Integer> httpReqIdVsCount;

    public ZTIAsterisk14Impl(String baseZTIDir, Integer apiVersion) {
        super(baseZTIDir,apiVersion);
    }

    @Override
    public boolean init(int serverIdx) {
        logger.log(Level.INFO, "ZTIAsterisk14Impl init serverIdx {0}", serverIdx);
        return init();
    }

    @Override
    public boolean init() {

        logger.log(Level.INFO, "ZTIAsterisk14Impl init started {0}", getHome());
        if (ConfManager.initialize(getHome())) {
            asteriskevents = new AsteriskEvents();
            boolean connected = asteriskevents.run();
            httpReqIdVsCount = new LRUCache2<String, Integer>(LRUCACHE2SIZE);
            return connected;
        }
        return false;
    }

    protected boolean isLive() {
        return true;
    }

    @Override
    public boolean makeCall(String fromNumber, String toNumber, Hashtable attachments) {
        logger.log(Level.INFO, "Make Call : fromNumber = {0}, toNumber = {1}, attachments : {2}", new Object[]{fromNumber, toNumber, attachments});
        try {
            // Without an httpReqId attachment the current time in milliseconds becomes the key, so
            // such requests are normally treated as new.
            String httpReqId = attachments.containsKey("httpReqId") ? (attachments.get("httpReqId") + "") : (System.currentTimeMillis() + "");
            Integer wmsNotifiedCount = httpReqIdVsCount.containsKey(httpReqId) ? httpReqIdVsCount.get(httpReqId) : 0;
            logger.log(Level.INFO, "Make Call wmsNotifiedCount : {0}", wmsNotifiedCount);
            httpReqIdVsCount.put(httpReqId, wmsNotifiedCount + 1);
            // Only the first sighting of an ID dials. For example, ID "a1" seen first reads 0,
            // stores 1 and dials; the same ID again reads 1, stores 2 and does not dial. Missing
            // fromuser or dialCode attachments arrive as the string "null", which
            // AsteriskEvents.makeCall checks for dialCode.
            if (wmsNotifiedCount < 1) {
                asteriskevents.makeCall(fromNumber, ("" + attachments.get("fromuser")), toNumber, "" + attachments.get("dialCode"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in makeCall", e);
            return false;
        }
        // A repeat reports success too; a failure inside is logged and reported as false.
        return true;
    }

    @Override
    public boolean endCall(String extn, Hashtable attachments) {
        return true;
    }

    @Override
    public boolean transferCall(String transferFrom, String transferTo, Hashtable attachments) {
        return true;
    }

    @Override
    public boolean holdCall(String extn, Hashtable attachments) {
        return true;
    }

    /**
     * Listens to the server for new channels, MeetMe users, queue entries and agents, and to each
     * channel for property changes. It also carries out originate requests.
     */
    static class AsteriskEvents implements AsteriskServerListener, PropertyChangeListener {

        /**
         * Keeps per-call state keyed by call ID; each notification path updates it before calling
         * ZOHO, and the hang-up path asks it for a duration.
         */
        private CTICallsHandler2 callsHandler = new CTICallsHandler2();
        private AsteriskServer asteriskServer;
        private static Pattern pDomainNameOnly = Pattern.compile(AsteriskEvents.DOMAIN_NAME_PATTERN);
        /**
         * Anchored at both ends, so a match means the whole string is dot-separated labels of 1 to
         * 63 letters, digits or hyphens, each not starting or ending with a hyphen, followed by a
         * 2 to 6 letter ending.
         */
        private static final String DOMAIN_NAME_PATTERN = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$";

        public AsteriskEvents() {
            // The password is masked in the log line while the real value goes to the server
            // object.
            logger.log(Level.INFO, "Asterisk 1.4 - ASTERISK SERVER==> {0}, USERNAME==> {1}, password==> {2}", new Object[]{ConfManager.getServerName(), ConfManager.getManagerUserName(), "******"});
            asteriskServer = new DefaultAsteriskServer(ConfManager.getServerName(), ConfManager.getManagerUserName(), ConfManager.getManagerPasswd());
        }

        /**
         * Registers on the server before visiting existing channels, so channels created after
         * this point are picked up through onNewAsteriskChannel. Any exception from the listing
         * calls, including connection or login failure, is reported as false.
         */
        public boolean run() {
            logger.log(Level.INFO, "AsteriskEvents run .....");
            try {
                asteriskServer.addAsteriskServerListener(this);
                logger.log(Level.INFO, "Channels {0}", asteriskServer.getChannels());
                for (AsteriskChannel asteriskChannel : asteriskServer.getChannels()) {
                    logger.log(Level.INFO, "asteriskChannel :--> {0}", asteriskChannel);
                    asteriskChannel.addPropertyChangeListener(this);
                }

                // loop through all known queues
                for (AsteriskQueue asteriskQueue : asteriskServer.getQueues()) {
                    logger.log(Level.INFO, "asteriskQueue :--> {0}", asteriskQueue);
                }

                for (MeetMeRoom meetMeRoom : asteriskServer.getMeetMeRooms()) {
                    logger.log(Level.INFO, "meetMeRoom :--> {0}", meetMeRoom);
                    for (MeetMeUser user : meetMeRoom.getUsers()) {
                        user.addPropertyChangeListener(this);
                    }

                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error in addAsteriskServerListener or ... ", e);
                return false;
            }
            return true;
        }

        @Override
        public void onNewAsteriskChannel(AsteriskChannel channel) {
            logger.log(Level.INFO, "onNewAsteriskChannel :--> {0}", channel);
            channel.addPropertyChangeListener(this);
        }

        @Override
        public void onNewMeetMeUser(MeetMeUser user) {
            logger.log(Level.INFO, "onNewMeetMeUser :--> {0}", user);
            user.addPropertyChangeListener(this);
        }

        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            AsteriskChannel chn;
            Hashtable attachments = new Hashtable();
            logger.log(Level.INFO, "propertyChangeEvent :--> {0}", propertyChangeEvent);
            // Done before the state checks so that a recording path carried by any event is saved
            // on the channel for the later HUNGUP handling.
            setCallRecordingPathToChnVariable(propertyChangeEvent);
            chn = (AsteriskChannel) propertyChangeEvent.getSource();
            String chStat = chn.getState().toString();
            AsteriskChannel dialedchn = chn.getDialedChannel();
            AsteriskChannel dialingchn = chn.getDialingChannel();

            logger.log(Level.INFO, "Source Channel= {0}, Dialing Channel= {1}, Dialed Channel= {2}", new Object[]{chn, dialingchn, dialedchn});
            CallerId callerId = chn.getCallerId();
            String extNumber = callerId.getNumber();
            logger.log(Level.INFO, " extNumber : {0} chStat : {1} <--", new Object[]{extNumber, chStat});

            // Replaces the caller ID number with the channel-name ID when getIDFromName prefers
            // it.
            extNumber = getIDFromName(chn, extNumber);

            // In RINGING the source channel is the ringing leg and the dialing channel is the
            // caller. The call ID therefore uses the caller's number and the later of the two
            // channels' creation times, converted to GMT.
            if ("RINGING".equals(chStat)) {
                if (dialingchn != null) {
                    String dateOfCreation = getUniqueDateOfCreation(chn.getDateOfCreation(), dialingchn.getDateOfCreation());
                    callerId = dialingchn.getCallerId();
                    String fromNumber = callerId.getNumber();
                    fromNumber = getIDFromName(dialingchn, fromNumber);
                    extNumber = getIDFromName(chn, extNumber);
                    String callRefId = ZOHO.generateCallUID(fromNumber, dateOfCreation);
                    logger.log(Level.INFO, "attachments === > {0}", attachments);
                    logger.log(Level.INFO, "ZOHO.callReceived({0}, {1}, {2}, {3}, {4})", new Object[]{callRefId, fromNumber.trim(), extNumber.trim(), dateOfCreation, attachments});
                    callsHandler.updateFromToNumbers(callRefId, fromNumber, extNumber).handleCallStateChange(callRefId, "callreceived");
                    ZOHO.callReceived(callRefId, fromNumber.trim(), extNumber.trim(), dateOfCreation, attachments);
                } else {
                    logger.log(Level.INFO, "dialing channel is null. call initiated from code");
                }
            } else if ("UP".equals(chStat)) {
                AsteriskChannel linkedChannel = chn.getLinkedChannel();
                logger.log(Level.INFO, "LINKED CHANNEL ==> {0}", linkedChannel);
                if (linkedChannel != null) {
                    callerId = linkedChannel.getCallerId();
                    if (dialedchn != null) {
                        String dateOfCreation = getUniqueDateOfCreation(chn.getDateOfCreation(), dialedchn.getDateOfCreation());
                        String toNumber = callerId.getNumber();
                        toNumber = getIDFromName(linkedChannel, toNumber);
                        String callRefId = ZOHO.generateCallUID(extNumber.trim(), dateOfCreation);
                        logger.log(Level.INFO, "attachments === > {0}", attachments);
                        logger.log(Level.INFO, "ZOHO.callConnected({0}, {1}, {2}, {3}, {4})", new Object[]{callRefId, extNumber.trim(), toNumber.trim(), dateOfCreation, attachments});
                        callsHandler.updateFromToNumbers(callRefId, extNumber, toNumber).handleCallStateChange(callRefId, "callconnected");
                        ZOHO.callConnected(callRefId, extNumber.trim(), toNumber.trim(), dateOfCreation, attachments);
                    }
                }
            } else if ("HUNGUP".equals(chStat)) {

                // The caller ID comes from the dialing channel when there is one, else from the
                // dialed channel. Only events with a dialed channel are reported; the ID check
                // still runs against the dialed channel's name.
                if (dialingchn != null | dialedchn != null) {
                    callerId = dialingchn != null ? dialingchn.getCallerId() : dialedchn.getCallerId();
                    if (dialedchn != null) {
                        String toNumber = callerId.getNumber();
                        toNumber = getIDFromName(dialedchn, toNumber);

                        Date validDOC = getValidDateOfCreation(chn.getDateOfCreation(), dialedchn.getDateOfCreation());
                        String dateOfCreation = getUniqueDateOfCreation(validDOC);
                        String callRefId = ZOHO.generateCallUID(extNumber.trim(), dateOfCreation);
                        callsHandler.updateFromToNumbers(callRefId, extNumber.trim(), toNumber).handleCallStateChange(callRefId, "callended");
                        CallDetailRecord cdr = chn.getCallDetailRecord();
                        logger.log(Level.INFO, "Call Detail Record to get billablesec/callduration = {0}", cdr);
                        // -1 marks "not known yet". Billable seconds fall back to the record's
                        // total duration, then to the handler's own duration. For example, a
                        // record giving billable -1 and duration 42 reports 42; no record at all
                        // asks callsHandler.
                        int billablesec = -1, callduration = -1;
                        logger.log(Level.INFO, "Call Detail Record => {0}", cdr);
                        if (cdr != null) {
                            try {
                                billablesec = cdr.getBillableSeconds();
                                callduration = cdr.getDuration();
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Error in getting Billable Second & Call Duration. ", e);
                            }
                            logger.log(Level.INFO, "billablesec = {0} , callduration = {1}", new Object[]{billablesec, callduration});
                            if (billablesec == -1 && callduration != -1) {
                                billablesec = callduration;
                            }
                        }
                        if (billablesec == -1) {
                            billablesec = callsHandler.getCallDuration(callRefId);
                            logger.log(Level.INFO, "callduration from handler = {0} ", billablesec);
                        }
                        // With recording disabled the URL attachment is an empty string; otherwise
                        // it is built from the path saved earlier by
                        // setCallRecordingPathToChnVariable.
                        String callRecordingURL = ConfManager.isCallRecordingEnabled() ? getCallRecordingURL(getCallRecordingPathFromChnVariable(chn)) : "";
                        attachments.put("callRecordingURL", callRecordingURL);
                        logger.log(Level.INFO, "attachments === > {0}", attachments);
                        logger.log(Level.INFO, "ZOHO.callEnded({0}, {1}, {2}, {3}, {4}, {5}) ", new Object[]{callRefId, extNumber.trim(), toNumber.trim(), dateOfCreation, billablesec, attachments});

                        ZOHO.callEnded(callRefId, extNumber.trim(), toNumber.trim(), dateOfCreation, billablesec, attachments);
                    }
                } else {
                    logger.log(Level.INFO, "dialing & dialed channels are null. Hungup for call originated from code by the owner before the receiver accepts");
                }
            } else if ("BUSY".equals(chStat)) {
                logger.log(Level.INFO, " BUSYYYYYYYYYYYYYYYYYY ########");
            } else {
                logger.log(Level.INFO, "{0} - USELESS STATE ... Simply omit ...", chStat);
            }
            logger.log(Level.INFO, "====================================================================================== Process Done.");

        }

        /**
         * Requests an originate from the SIP-style channel "<outbound channel>/<fromUser>" to
         * toNumber in the configured context at priority 1, waiting up to 30000 ms. For example,
         * dialCode "0" and toNumber "5551234" dial "05551234". The "null" check matches the string
         * that missing attachments become.
         */
        public void makeCall(String fromNumber, String fromUser, String toNumber, String dialCode) throws Exception {
            String outgoingCallContext = ConfManager.getOutGoingCallContext();
            String outboundCallChannel = ConfManager.getOutboundcallchannel();
            if (!"null".equals(dialCode)) {
                toNumber = dialCode + toNumber;
            }
            CallerId fromId = new CallerId(fromUser, fromNumber);
            logger.log(Level.INFO, " Inform Asterisk to Make Call ================= toNumber= {0}, fromNumber= {1}, from User= {2}, fromId= {3}, OutgoingCallContext= {4}, dialCode= {5}.", new Object[]{toNumber, fromNumber, fromUser, fromId, outgoingCallContext, dialCode});
            asteriskServer.originateToExtension(outboundCallChannel + "/" + fromUser, outgoingCallContext, toNumber, 1, 30000, fromId, null);
        }

        @Override
        public void onNewQueueEntry(AsteriskQueueEntry entry) {
            logger.log(Level.INFO, " onNewQueueEntry : {0}", entry);
        }

        public void onNewAgent(AsteriskAgentImpl entry) {
            logger.log(Level.INFO, " onNewAgent : {0}", entry);
        }

        /**
         * Returns the creation time as GMT wall-clock text in 12-hour form with an AM/PM marker,
         * dropping sub-second parts. Returns null when conversion fails, and that null then
         * becomes part of the call ID.
         */
        public String convertDateFormatAndToGMT(Date dateOfCreation) {
            String destFormat = "yyyy-MM-dd hh:mm:ss a";
            try {
                dateOfCreation = convertToGMT(dateOfCreation, destFormat);
                return new SimpleDateFormat(destFormat).format(dateOfCreation);
            } catch (Exception e) {
                logger.log(Level.INFO, "Error in converting TimeZone to GMT & date format. Error=", e);
            }
            return null;
        }

        /**
         * Shifts a date so its wall-clock fields in the default zone equal the GMT wall clock. The
         * instant is formatted in GMT, then parsed back as if local. For example, with a default
         * zone of +05:30, 10:00:00 AM local comes back as a date that reads 04:30:00 AM locally.
         */
        public static Date convertToGMT(Date fromDate, String stdDateTimeFormat) throws Exception {
            TimeZone fromTZObj = TimeZone.getDefault();
            TimeZone toTZObj = TimeZone.getTimeZone("GMT");
            
            Calendar cal = Calendar.getInstance();
            cal.setTime(fromDate);

            Calendar fromCal = new GregorianCalendar(fromTZObj);
            fromCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

            Calendar toCal = new GregorianCalendar(toTZObj);
            toCal.setTimeInMillis(fromCal.getTimeInMillis());
            SimpleDateFormat format = new SimpleDateFormat(stdDateTimeFormat, Locale.US);
            format.setTimeZone(toTZObj);
            String gmtDateTime = format.format(toCal.getTime());

            SimpleDateFormat formatter = new SimpleDateFormat(stdDateTimeFormat, Locale.US);
            return new Timestamp(formatter.parse(gmtDateTime).getTime());
        }

        /**
         * Takes the ID between "/" and the first "-" of the channel name, after removing
         * "from-queue"; for example, a name "SIP/205-00a1" gives "205". That ID wins if a user is
         * mapped to it. It also wins if the caller ID number is set, has no user and contains a
         * non-digit while the ID is all digits. A name without "/" throws inside the try and
         * leaves the caller ID number unchanged.
         */
        private String getIDFromName(AsteriskChannel chn, String extNumber) {
            logger.log(Level.INFO, "Ext No= {0}, Channel= {1}", new Object[]{extNumber, chn});
            try {
                String chnName = chn.getName().replaceAll("from-queue", "");
                String[] nameParts = chnName.split("-");
                String[] techAndId = nameParts[0].split("/");
                if (!techAndId[1].equals(extNumber)) {
                    if (ZohoTeleAdapter.ZOHO.getUserforExtension(techAndId[1]) != null) {
                        extNumber = techAndId[1];
                        logger.log(Level.INFO, "changed Ext No= {0}", extNumber);
                    } else if (extNumber != null && ZohoTeleAdapter.ZOHO.getUserforExtension(extNumber) == null && Pattern.matches("[0-9]*", techAndId[1]) && !Pattern.matches("[0-9]*", extNumber)) {
                        extNumber = techAndId[1];
                        logger.log(Level.INFO, "callerid has alphabets but name is numerical so changed Ext No= {0}", extNumber);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Could not get id from name");
            }
            return extNumber;
        }

        private Date getValidDateOfCreation(Date dateOfCreation1, Date dateOfCreation2) {
            // Picks the later of the two dates and keeps the first one on a tie; both must be
            // non-null.
            return ((dateOfCreation1.compareTo(dateOfCreation2)) < 0) ? dateOfCreation2 : dateOfCreation1;
        }

        private String getUniqueDateOfCreation(Date dateOfCreation) {
            logger.log(Level.INFO, "Selected Date Of Creation = {0}", dateOfCreation);
            String doc = convertDateFormatAndToGMT(dateOfCreation);
            logger.log(Level.INFO, "Converted Date Of Creation  = {0}", doc);
            return doc;
        }

        /**
         * Same choice of the later date as getValidDateOfCreation, followed by the GMT text
         * conversion.
         */
        private String getUniqueDateOfCreation(Date dateOfCreation1, Date dateOfCreation2) {
            String doc = "";
            if ((dateOfCreation1.compareTo(dateOfCreation2)) < 0) {
                doc = convertDateFormatAndToGMT(dateOfCreation2);
            } else {
                doc = convertDateFormatAndToGMT(dateOfCreation1);
            }
            logger.log(Level.INFO, "Selected Date Of Creation = {0}", doc);
            return doc;
        }

        @Override
        public void onNewAgent(AsteriskAgent agent) {
            logger.log(Level.INFO, "onNewAgent = {0}", agent);
        }

        private String getCallRecordingURL(String path) {
            logger.log(Level.INFO, "isDevelopement {0} ", ConfManager.isDevelopement());
            String callRecordingURL = "1";
            logger.log(Level.INFO, "CallRecordingPath = {0}", path);
            String domain = ConfManager.getCallRecordingDomain();
            if (domain != null && path != null && !"".equals(domain)) {
                callRecordingURL = (((!domain.contains("http://") && !domain.contains("https://")) ? "https://" + domain : domain) + getFolderStructure() + "/" + path);
            }
            return callRecordingURL;
        }

        /**
         * Since the pattern is anchored, find succeeds only when the whole string matches it.
         */
        private static boolean isValidDomainName(String domainName) {
            return pDomainNameOnly.matcher(domainName).find();
        }

        /**
         * Returns "" when no folder is configured; otherwise a leading slash plus the folder in
         * lower case, so "Daily" becomes "/daily".
         */
        private static String getFolderStructure() {
            String folderStructure = ConfManager.getCallRecordingFolderStructure();
            return (folderStructure != null && !"".equals(folderStructure)) ? ("/" + folderStructure.toLowerCase()) : "";
        }

        /**
         * Acts only when the new value's text contains application='MixMonitor'. It keeps the text
         * after "appData=/var/www/html/" up to the first ".wav" and re-adds the extension. For
         * example, "...appData=/var/www/html/rec/a1.wav,b" yields "rec/a1.wav", which is stored as
         * the channel variable callRecordingPath. Errors are logged and never stop propertyChange.
         */
        private void setCallRecordingPathToChnVariable(PropertyChangeEvent propertyChangeEvent) {
            logger.log(Level.INFO, "setCallRecordingPathToChnVariable ------> {0}", propertyChangeEvent.toString());
            try {
                String newVal = (propertyChangeEvent.getNewValue() + "");
                if (newVal != null && newVal.indexOf("application='MixMonitor'") != -1) {
                    logger.log(Level.INFO, "setCallRecordingPathToChnVariable newVal ------> {0} ", newVal);
                    String[] tempArr = newVal.split("appData=/var/www/html/");
                    String callRecordingPath = (tempArr.length > 1) ? (tempArr[1].split(".wav")[0] + ".wav") : null;
                    if (callRecordingPath != null) {
                        AsteriskChannel chn = (AsteriskChannel) propertyChangeEvent.getSource();
                        chn.setVariable("callRecordingPath", callRecordingPath);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, propertyChangeEvent.toString(), e);
            }
        }

        /**
         * Returns null for a null channel, an unset variable or a failed lookup;
         * getCallRecordingURL then returns "1" rather than a URL.
         */
        private String getCallRecordingPathFromChnVariable(AsteriskChannel chn) {
            logger.log(Level.INFO, "getCallRecordingPathFromChnVariable ------> {0}", chn);
            String callRecordingPath = null;
            try {
                if (chn != null) {
                    callRecordingPath = chn.getVariable("callRecordingPath");
                    logger.log(Level.INFO, "getCallRecordingPathFromChnVariable callRecordingPath------> {0}", callRecordingPath);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error {0}", e);
            }
            return callRecordingPath;
        }

    }

}
