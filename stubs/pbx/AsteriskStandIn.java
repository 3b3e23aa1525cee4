/*
 * Stand-in for an Asterisk 1.4 PBX's manager interface (AMI), on 127.0.0.1:5038. It answers what
 * asterisk-java sends (Challenge, Login, Logoff, Ping, the version commands, Status, Agents,
 * QueueStatus, Setvar, Getvar, Originate), keeps its channels and their variables, and plays calls
 * with Asterisk 1.4 events: incoming ones typed on its standard input as
 * "call <callerNumber> <extension> <talkSeconds>", and the ones that Originate asks for.
 * Usage: AsteriskStandIn <managerUsername> <secret> [talkSecondsOfOriginatedCalls]
 */
package pbx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AsteriskStandIn {

    public static final int PORT = 5038;
    static final int RING_SECONDS_UNANSWERED = 3;

    private final String username;
    private final String secret;
    private final int originatedTalkSeconds;
    private final ServerSocket serverSocket;
    private final List<Session> loggedIn = new CopyOnWriteArrayList<>();
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    /** Every line printed, in order. */
    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    static class Channel {
        String name, uniqueId, cidNum, cidName, state;
        long created = System.currentTimeMillis(), answered;
        final Map<String, String> variables = new ConcurrentHashMap<>();
    }

    public AsteriskStandIn(String username, String secret, int originatedTalkSeconds) throws IOException {
        this.username = username;
        this.secret = secret;
        this.originatedTalkSeconds = originatedTalkSeconds;
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "pbx-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        print("Asterisk 1.4 stand-in listening on 127.0.0.1:" + PORT);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: AsteriskStandIn <managerUsername> <secret> [talkSecondsOfOriginatedCalls]");
            System.exit(2);
        }
        AsteriskStandIn pbx = new AsteriskStandIn(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 5);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] p = line.trim().split("\\s+");
            if (p.length == 4 && "call".equals(p[0])) {
                new Thread(() -> pbx.playIncomingCall(p[1], p[2], Integer.parseInt(p[3]))).start();
            } else if (!line.isBlank()) {
                System.out.println("usage: call <callerNumber> <extension> <talkSeconds>");
            }
        }
        Thread.currentThread().join();
    }

    public void close() throws IOException {
        serverSocket.close();
        for (Session s : loggedIn) {
            s.socket.close();
        }
    }

    void print(String line) {
        seen.add(line);
        System.out.println("pbx: " + line);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Session s = new Session(serverSocket.accept());
                Thread t = new Thread(s::run, "pbx-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One manager connection. */
    class Session {
        final Socket socket;
        Writer out;
        String challenge;
        boolean authenticated;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                write("Asterisk Call Manager/1.0\r\n");
                Map<String, String> message = new LinkedHashMap<>();
                String line;
                while ((line = in.readLine()) != null) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        message.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    } else if (line.isEmpty() && !message.isEmpty()) {
                        if (!handle(message)) {
                            return;
                        }
                        message = new LinkedHashMap<>();
                    }
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                loggedIn.remove(this);
            }
        }

        synchronized void write(String text) throws IOException {
            out.write(text);
            out.flush();
        }

        void send(String actionId, String... lines) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (String l : lines) {
                sb.append(l).append("\r\n");
            }
            if (actionId != null) {
                sb.append("ActionID: ").append(actionId).append("\r\n");
            }
            write(sb.append("\r\n").toString());
        }

        /** Answers one action; false ends the connection. */
        boolean handle(Map<String, String> m) throws IOException {
            String action = m.getOrDefault("action", "");
            String id = m.get("actionid");
            Map<String, String> shown = new LinkedHashMap<>(m);
            shown.remove("key");
            shown.remove("secret");
            shown.remove("actionid");
            print("action " + shown);
            switch (action.toLowerCase()) {
                case "challenge":
                    // The AuthType header is ignored and a challenge is always given; Asterisk
                    // answers with an error unless AuthType is MD5.
                    challenge = String.valueOf(100000000 + new Random().nextInt(900000000));
                    send(id, "Response: Success", "Challenge: " + challenge);
                    return true;
                case "login":
                    authenticated = username.equals(m.get("username"))
                            && (secret.equals(m.get("secret")) || (challenge != null && md5(challenge + secret).equals(m.get("key"))));
                    if (!authenticated) {
                        print("Login refused for " + m.get("username"));
                        send(id, "Response: Error", "Message: Authentication failed");
                        return false;
                    }
                    print("Login accepted for " + username);
                    send(id, "Response: Success", "Message: Authentication accepted");
                    loggedIn.add(this);
                    return true;
                case "logoff":
                    send(id, "Response: Goodbye", "Message: Thanks for all the fish.");
                    return false;
                default:
            }
            if (!authenticated) {
                send(id, "Response: Error", "Message: Authentication Required");
                return true;
            }
            switch (action.toLowerCase()) {
                case "ping":
                    send(id, "Response: Pong");
                    break;
                case "command":
                    // Only the two version commands give output, and any other command gets the No
                    // such command text; Asterisk would run it as a CLI command.
                    send(id, "Response: Follows", "Privilege: Command", commandOutput(m.getOrDefault("command", "")) + "--END COMMAND--");
                    break;
                case "status":
                    // Any Channel header is ignored and every channel is listed; Asterisk then
                    // reports only the channel named.
                    send(id, "Response: Success", "Message: Channel status will follow");
                    int items = 0;
                    for (Channel c : channels.values()) {
                        items++;
                        send(id, "Event: Status", "Privilege: Call", "Channel: " + c.name, "CallerIDNum: " + c.cidNum,
                                "CallerIDName: " + c.cidName, "Account: ", "State: " + c.state,
                                "Seconds: " + (System.currentTimeMillis() - c.created) / 1000, "Uniqueid: " + c.uniqueId);
                    }
                    send(id, "Event: StatusComplete", "Items: " + items);
                    break;
                case "agents":
                    // Agents and QueueStatus always list nothing, as if none were configured;
                    // Asterisk lists the agents and queues it has.
                    send(id, "Response: Success", "Message: Agents will follow");
                    send(id, "Event: AgentsComplete");
                    break;
                case "queuestatus":
                    send(id, "Response: Success", "Message: Queue status will follow");
                    send(id, "Event: QueueStatusComplete");
                    break;
                case "setvar":
                case "getvar":
                    Channel c = m.get("channel") == null ? null : channels.get(m.get("channel"));
                    if (c == null) {
                        send(id, "Response: Error", "Message: No such channel");
                    } else if ("setvar".equalsIgnoreCase(action)) {
                        c.variables.put(m.get("variable"), m.getOrDefault("value", ""));
                        send(id, "Response: Success", "Message: Variable Set");
                    } else {
                        send(id, "Response: Success", "Variable: " + m.get("variable"),
                                "Value: " + c.variables.getOrDefault(m.get("variable"), ""));
                    }
                    break;
                case "originate":
                    // Every Originate is accepted and later played as an answered call, whatever
                    // its channel. Async and Timeout are ignored, whereas Asterisk waits for the
                    // call's outcome before replying unless Async is true.
                    send(id, "Response: Success", "Message: Originate successfully queued");
                    new Thread(() -> playOriginatedCall(m, id)).start();
                    break;
                default:
                    send(id, "Response: Error", "Message: Invalid/unknown command");
            }
            return true;
        }
    }

    static String commandOutput(String command) {
        if (command.equals("show version")) {
            return "Asterisk 1.4.44 built by stand-in\n";
        }
        if (command.startsWith("show version files")) {
            return "File                 Revision\n-------------------- --------\npbx.c                Revision: 1.4.44\n1 files listed.\n";
        }
        return "No such command '" + command + "' (type 'help' for help)\n";
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each event goes to every logged-in session, ignoring the Events header of Login and the read
     * permissions that Asterisk applies.
     */
    void event(String... lines) {
        for (Session s : loggedIn) {
            try {
                s.send(null, lines);
            } catch (IOException e) {
                loggedIn.remove(s);
            }
        }
    }

    Channel newChannel(String prefix, String cidNum, String cidName) {
        int n = counter.incrementAndGet();
        Channel c = new Channel();
        c.name = prefix + "-" + String.format("%08x", n);
        c.uniqueId = (System.currentTimeMillis() / 1000) + "." + n;
        c.cidNum = cidNum;
        c.cidName = cidName;
        c.state = "Down";
        channels.put(c.name, c);
        print("new channel " + c.name + " (caller id " + cidNum + ")");
        event("Event: Newchannel", "Privilege: call,all", "Channel: " + c.name, "State: Down", "CallerIDNum: " + cidNum,
                "CallerIDName: " + cidName, "Uniqueid: " + c.uniqueId);
        return c;
    }

    void state(Channel c, String state) {
        c.state = state;
        if ("Up".equals(state)) {
            c.answered = System.currentTimeMillis();
        }
        print(c.name + " " + state);
        event("Event: Newstate", "Privilege: call,all", "Channel: " + c.name, "State: " + state, "CallerID: " + c.cidNum,
                "CallerIDName: " + c.cidName, "Uniqueid: " + c.uniqueId);
    }

    void step(Channel c, String context, String exten, String application, String appData) {
        print(c.name + " runs " + application + "(" + appData + ") in " + context + "," + exten);
        event("Event: Newexten", "Privilege: call,all", "Channel: " + c.name, "Context: " + context, "Extension: " + exten,
                "Priority: 1", "Application: " + application, "AppData: " + appData, "Uniqueid: " + c.uniqueId);
    }

    void hangup(Channel c) {
        channels.remove(c.name);
        print(c.name + " hung up");
        event("Event: Hangup", "Privilege: call,all", "Channel: " + c.name, "Uniqueid: " + c.uniqueId, "Cause: 16",
                "Cause-txt: Normal Clearing");
    }

    static void sleep(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The caller's channel records the call, dials number on SIP, and the call runs its course. */
    void recordAndDial(Channel caller, String context, String number, int talkSeconds) {
        String when = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        step(caller, context, number, "MixMonitor", "/var/www/html/recordings/" + when + "-" + caller.cidNum + "-" + number + "-"
                + caller.uniqueId + ".wav,b");
        step(caller, context, number, "Dial", "SIP/" + number + "|30");
        Channel callee = newChannel("SIP/" + number, number, number);
        print(caller.name + " dials " + callee.name);
        event("Event: Dial", "Privilege: call,all", "Source: " + caller.name, "Destination: " + callee.name,
                "CallerID: " + caller.cidNum, "CallerIDName: " + caller.cidName, "SrcUniqueID: " + caller.uniqueId,
                "DestUniqueID: " + callee.uniqueId);
        state(callee, "Ringing");
        if (talkSeconds > 0) {
            sleep(1);
            state(callee, "Up");
            if (!"Up".equals(caller.state)) {
                state(caller, "Up");
            }
            print(caller.name + " talks to " + callee.name + " for " + talkSeconds + " s");
            event(bridge("Link", caller, callee));
            sleep(talkSeconds);
            event(bridge("Unlink", caller, callee));
            hangup(callee);
        } else {
            sleep(RING_SECONDS_UNANSWERED);
            hangup(callee);
        }
        // As in Asterisk 1.4's ast_hangup, the caller's CDR is posted just before its Hangup event.
        long end = System.currentTimeMillis();
        long answered = callee.answered;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long duration = (end - caller.created) / 1000, billable = answered == 0 ? 0 : (end - answered) / 1000;
        print("CDR of " + caller.name + ": " + duration + " s, billable " + billable + " s");
        event("Event: Cdr", "Privilege: call,all", "AccountCode: ", "Source: " + caller.cidNum, "Destination: " + number,
                "DestinationContext: " + context, "CallerID: \"" + caller.cidName + "\" <" + caller.cidNum + ">",
                "Channel: " + caller.name, "DestinationChannel: " + callee.name, "LastApplication: Dial",
                "LastData: SIP/" + number + "|30", "StartTime: " + f.format(new Date(caller.created)),
                "AnswerTime: " + (answered == 0 ? "" : f.format(new Date(answered))), "EndTime: " + f.format(new Date(end)),
                "Duration: " + duration, "BillableSeconds: " + billable,
                "Disposition: " + (answered == 0 ? "NO ANSWER" : "ANSWERED"), "AMAFlags: DOCUMENTATION",
                "UniqueID: " + caller.uniqueId, "UserField: ");
        hangup(caller);
    }

    static String[] bridge(String kind, Channel a, Channel b) {
        return new String[]{"Event: " + kind, "Privilege: call,all", "Channel1: " + a.name, "Channel2: " + b.name,
                "Uniqueid1: " + a.uniqueId, "Uniqueid2: " + b.uniqueId, "CallerID1: " + a.cidNum, "CallerID2: " + b.cidNum};
    }

    public void playIncomingCall(String callerNumber, String extension, int talkSeconds) {
        Channel caller = newChannel("SIP/trunk", callerNumber, callerNumber);
        state(caller, "Ring");
        recordAndDial(caller, "from-trunk", extension, talkSeconds);
    }

    void playOriginatedCall(Map<String, String> originate, String actionId) {
        String callerId = originate.getOrDefault("callerid", "");
        int lt = callerId.indexOf('<');
        String cidNum = lt < 0 ? callerId : callerId.substring(lt + 1, callerId.indexOf('>', lt));
        String cidName = lt < 0 ? callerId : callerId.substring(0, lt).replace("\"", "").trim();
        Channel first = newChannel(originate.get("channel"), cidNum, cidName);
        state(first, "Ringing");
        sleep(1);
        state(first, "Up");
        event("Event: OriginateResponse", "Privilege: call,all", "ActionID: " + actionId, "Response: Success",
                "Channel: " + first.name, "Context: " + originate.get("context"), "Exten: " + originate.get("exten"),
                "Reason: 4", "Uniqueid: " + first.uniqueId, "CallerIDNum: " + cidNum, "CallerIDName: " + cidName);
        recordAndDial(first, originate.get("context"), originate.get("exten"), originatedTalkSeconds);
    }
}
