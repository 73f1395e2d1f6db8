// Stand-in for the server: SIP over WebSocket, a registrar and a proxy that adds nothing but routing.
package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * REGISTER binds the user of its To URI (userid, login, extension or number) to its channel.
 * A request goes to the other channel of its call (Call-ID) when it belongs to one, else to the
 * channel registered for the user of its Request-URI (404 unknown user, 480 not registered).
 * A response goes back to the channel its request came from (Call-ID + CSeq).
 * A call between two users that ends (BYE), is refused or cancelled, or finds the called user
 * not registered, leaves its call record with the JSON API.
 * A call to the id or dialog id of a group session reaches the conference focus of that session:
 * it answers (Contact ;isfocus), dials parties in and drops them on the JSON API's request, and
 * tells each member who joined and left by NOTIFY (Event: conference, body "joined <userid>",
 * "left <userid>" or "ended").
 */
class Sip {

    /** A member's dialog with the focus. */
    static class Leg {
        String conf, userid, callid, local, remote, target;
        Conn conn;
        long cseq;
        boolean joined;
    }

    private final Store store;
    private final List<Conn> conns = new ArrayList<Conn>();
    /** userid -> registered channel */
    private final Map<String, Conn> bindings = new HashMap<String, Conn>();
    /** user part of a registered Contact -> userid */
    private final Map<String, String> aliases = new HashMap<String, String>();
    /** Call-ID + " " + CSeq -> channel the request came from */
    private final Map<String, Conn> origins = new HashMap<String, Conn>();
    /** Call-ID -> {caller channel, callee channel} */
    private final Map<String, Conn[]> calls = new HashMap<String, Conn[]>();
    /** Call-ID -> server time the call was answered */
    private final Map<String, Long> answered = new HashMap<String, Long>();
    private final List<Leg> legs = new ArrayList<Leg>();
    /** Set by Api; its lock is taken before this one. */
    Api api;

    Sip(Store store) {
        this.store = store;
    }

    void run(Conn c) {
        synchronized (this) {
            conns.add(c);
        }
        try {
            String text;
            while ((text = c.read()) != null) {
                if (text.trim().length() > 0) {
                    synchronized (api) {
                        handle(c, text);
                    }
                }
            }
        }
        catch (IOException e) {
        }
        finally {
            c.close();
            synchronized (api) {
                synchronized (this) {
                    for (Leg l : new ArrayList<Leg>(legs)) {
                        if (l.conn == c) {
                            left(l);
                        }
                    }
                }
            }
            synchronized (this) {
                conns.remove(c);
                bindings.values().removeIf(x -> x == c);
                origins.values().removeIf(x -> x == c);
                for (Iterator<Conn[]> it = calls.values().iterator(); it.hasNext();) {
                    Conn[] call = it.next();
                    if (call[0] == c || call[1] == c) {
                        it.remove();
                    }
                }
            }
        }
    }

    synchronized void closeAll() {
        for (Conn c : new ArrayList<Conn>(conns)) {
            c.close();
        }
    }

    synchronized boolean isRegistered(String userid) {
        return bindings.containsKey(userid);
    }

    /** The users on the other side of userid's calls. */
    synchronized List<String> peersOf(String userid) {
        List<String> list = new ArrayList<String>();
        for (Conn[] call : calls.values()) {
            for (int i = 0; i < 2; i++) {
                if (userid.equals(call[i].userid) && call[1 - i].userid != null) {
                    list.add(call[1 - i].userid);
                }
            }
        }
        return list;
    }

    private synchronized void handle(Conn c, String text) {
        int end = text.indexOf("\r\n\r\n");
        String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
        String callid = header(lines, "call-id", "i");
        String cseq = header(lines, "cseq", null);
        String[] first = lines[0].split(" ");
        if (first[0].startsWith("SIP/")) {
            int code = Integer.parseInt(first[1]);
            Conn origin = code >= 200 ? origins.remove(callid + " " + cseq) : origins.get(callid + " " + cseq);
            if (origin != null) {
                origin.send(text);
            }
            Leg leg = origin == null ? leg(callid) : null;
            if (leg != null && cseq.endsWith("INVITE") && code >= 200) {
                if (code >= 300) {
                    legs.remove(leg);
                    return;
                }
                leg.remote = header(lines, "to", "t");
                leg.target = uri(header(lines, "contact", "m"));
                send(leg, "ACK", leg.cseq, "", "");
                joined(leg);
            }
            if (cseq != null && cseq.endsWith("INVITE") && code >= 200 && code < 300 && calls.containsKey(callid)) {
                answered.putIfAbsent(callid, store.now());
            }
            if (cseq != null && cseq.endsWith("INVITE") && code >= 300) {
                ended(calls.remove(callid), callid, code);
            }
            return;
        }
        String method = first[0];
        if (method.equals("REGISTER")) {
            register(c, lines);
            return;
        }
        Leg leg = leg(callid);
        if (leg != null) {
            reply(c, lines, "200 OK", "");
            if (method.equals("BYE")) {
                left(leg);
            }
            return;
        }
        Conn[] call = calls.get(callid);
        Conn target = call == null ? null : call[0] == c ? call[1] : call[0];
        if (target == null) {
            // no pickup service here: a pickup code "PICKUP*<user>" is put through to that user
            String user = userPart(first[1]).replaceFirst("^PICKUP\\*", "");
            Map u = store.findUser(user);
            String userid = u != null ? (String) u.get("userid") : aliases.get(user);
            String conf = userid == null && method.equals("INVITE") && c.userid != null ? api.conferenceOf(user, c.userid) : null;
            if (conf != null) {
                Leg l = new Leg();
                l.conf = conf;
                l.userid = c.userid;
                l.callid = callid;
                l.conn = c;
                l.remote = header(lines, "from", "f");
                l.target = uri(header(lines, "contact", "m"));
                for (int i = 1; i < lines.length; i++) {
                    if (name(lines[i]).equals("to") || name(lines[i]).equals("t")) {
                        lines[i] += ";tag=" + Store.newId().substring(0, 10);
                        l.local = lines[i].substring(lines[i].indexOf(':') + 1).trim();
                    }
                }
                legs.add(l);
                reply(c, lines, "200 OK", "Contact: <sip:" + user + "@focus.invalid>;isfocus\r\n");
                joined(l);
                return;
            }
            if (userid == null) {
                reply(c, lines, "404 Not Found", "");
                return;
            }
            target = bindings.get(userid);
            if (target == null) {
                if (method.equals("INVITE") && c.userid != null) {
                    api.callEnded(c.userid, userid, 0, 18);
                }
                reply(c, lines, "480 Temporarily Unavailable", "");
                return;
            }
            if (method.equals("INVITE")) {
                calls.put(callid, new Conn[] {c, target});
            }
        }
        if (!method.equals("ACK")) {
            origins.put(callid + " " + cseq, c);
        }
        if (method.equals("BYE")) {
            ended(calls.remove(callid), callid, 0);
        }
        target.send(text);
    }

    /** A call ended by BYE (code 0) or by the final answer code that refused it: the server keeps its record. */
    private void ended(Conn[] call, String callid, int code) {
        Long start = answered.remove(callid);
        if (call != null && call[0].userid != null && call[1].userid != null) {
            // Q.850 causes: 16 normal clearing (also a caller giving up), 17 busy, 18 no user responding, 21 rejected
            int cause = code == 0 || code == 487 ? 16 : code == 486 || code == 600 ? 17 : code == 480 ? 18 : code == 603 ? 21 : 31;
            api.callEnded(call[0].userid, call[1].userid, start != null ? (store.now() - start + 999) / 1000 : 0, cause);
        }
    }

    private void register(Conn c, String[] lines) {
        String user = userPart(header(lines, "to", "t"));
        Map u = store.findUser(user);
        // a device login (termid) registers for its user
        Map d = store.devices.get(user);
        if (u == null && d != null) {
            u = store.findUser((String) d.get("userid"));
        }
        if (u == null) {
            reply(c, lines, "404 Not Found", "");
            return;
        }
        String userid = (String) u.get("userid");
        String contact = header(lines, "contact", "m");
        String expires = header(lines, "expires", null);
        if (contact != null && contact.contains("expires=")) {
            expires = contact.substring(contact.indexOf("expires=") + 8).split("[;,>\\s]")[0];
        }
        if ("0".equals(expires != null ? expires.trim() : null)) {
            bindings.remove(userid, c);
        }
        else {
            bindings.put(userid, c);
            c.userid = userid;
            if (contact != null && userPart(contact).length() > 0) {
                aliases.put(userPart(contact), userid);
            }
        }
        reply(c, lines, "200 OK", (contact != null ? "Contact: " + contact + "\r\n" : "") + "Expires: " + (expires != null ? expires.trim() : "3600") + "\r\n");
    }

    private Leg leg(String callid) {
        for (Leg l : legs) {
            if (l.callid.equals(callid)) {
                return l;
            }
        }
        return null;
    }

    /** The focus calls userid into the conference. */
    synchronized void dialOut(String conf, String userid) {
        Conn target = bindings.get(userid);
        if (target == null) {
            return;
        }
        Leg l = new Leg();
        l.conf = conf;
        l.userid = userid;
        l.callid = Store.newId();
        l.conn = target;
        l.local = "<sip:" + conf + "@focus.invalid>;tag=" + Store.newId().substring(0, 10);
        l.remote = "<sip:" + userid + "@focus.invalid>";
        l.target = "sip:" + userid + "@focus.invalid";
        legs.add(l);
        send(l, "INVITE", ++l.cseq, "Contact: <sip:" + conf + "@focus.invalid>;isfocus\r\n", "");
    }

    /** The focus hangs up on userid, or on every member with "ended" first when userid is null. */
    synchronized void drop(String conf, String userid) {
        for (Leg l : new ArrayList<Leg>(legs)) {
            if (l.conf.equals(conf) && l.joined && (userid == null || userid.equals(l.userid))) {
                if (userid == null) {
                    notify(l, "ended");
                }
                send(l, "BYE", ++l.cseq, "", "");
                left(l);
            }
        }
    }

    private void joined(Leg l) {
        boolean first = true;
        for (Leg x : legs) {
            if (x != l && x.joined && x.conf.equals(l.conf)) {
                notify(x, "joined " + l.userid);
                notify(l, "joined " + x.userid);
                first = false;
            }
        }
        l.joined = true;
        if (first) {
            api.conferenceStarted(l.conf, l.userid);
        }
    }

    private void left(Leg l) {
        legs.remove(l);
        boolean last = true;
        for (Leg x : legs) {
            if (x.joined && x.conf.equals(l.conf)) {
                notify(x, "left " + l.userid);
                last = false;
            }
        }
        if (last && l.joined) {
            api.conferenceEnded(l.conf);
        }
    }

    private void notify(Leg l, String body) {
        send(l, "NOTIFY", ++l.cseq, "Event: conference\r\nContent-Type: text/plain\r\n", body);
    }

    /** A request of the focus in the leg's dialog. */
    private static void send(Leg l, String method, long cseq, String headers, String body) {
        l.conn.send(method + " " + l.target + " SIP/2.0\r\nVia: SIP/2.0/WS focus.invalid;branch=z9hG4bK" + Store.newId() + "\r\nMax-Forwards: 70\r\nFrom: "
                + l.local + "\r\nTo: " + l.remote + "\r\nCall-ID: " + l.callid + "\r\nCSeq: " + cseq + " " + method + "\r\n" + headers
                + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    }

    private static String uri(String value) {
        int lt = value != null ? value.indexOf('<') : -1;
        return lt >= 0 ? value.substring(lt + 1, value.indexOf('>', lt)) : value;
    }

    /** Answers a request: its Via, From, To (tagged), Call-ID and CSeq copied. */
    private static void reply(Conn c, String[] lines, String status, String extra) {
        if (lines[0].startsWith("ACK ")) {
            return;
        }
        StringBuilder sb = new StringBuilder("SIP/2.0 " + status + "\r\n");
        for (String line : lines) {
            String name = name(line);
            if (name.equals("via") || name.equals("v") || name.equals("from") || name.equals("f") || name.equals("call-id") || name.equals("i")
                    || name.equals("cseq")) {
                sb.append(line).append("\r\n");
            }
            else if (name.equals("to") || name.equals("t")) {
                sb.append(line).append(line.contains(";tag=") ? "" : ";tag=" + Store.newId().substring(0, 10)).append("\r\n");
            }
        }
        c.send(sb.append(extra).append("Content-Length: 0\r\n\r\n").toString());
    }

    private static String name(String line) {
        int i = line.indexOf(':');
        return i > 0 ? line.substring(0, i).trim().toLowerCase() : "";
    }

    private static String header(String[] lines, String name, String compact) {
        for (int i = 1; i < lines.length; i++) {
            String n = name(lines[i]);
            if (n.equals(name) || n.equals(compact)) {
                return lines[i].substring(lines[i].indexOf(':') + 1).trim();
            }
        }
        return null;
    }

    /** "alice" from "Alice <sip:alice@host;transport=ws>;tag=1", "sip:alice@host" or "alice". */
    private static String userPart(String uri) {
        if (uri == null) {
            return "";
        }
        int lt = uri.indexOf('<');
        if (lt >= 0) {
            uri = uri.substring(lt + 1, uri.indexOf('>', lt) > 0 ? uri.indexOf('>', lt) : uri.length());
        }
        int colon = uri.indexOf(':');
        if (colon >= 0 && uri.substring(0, colon).matches("sips?|tel")) {
            uri = uri.substring(colon + 1);
        }
        int at = uri.indexOf('@');
        if (at < 0 && uri.contains(".")) {
            return "";
        }
        return (at >= 0 ? uri.substring(0, at) : uri).split("[;>]")[0];
    }
}
