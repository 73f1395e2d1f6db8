// Stand-in for the server: the WebSocket JSON API (commands, indications and the pushes others must see), in memory.
package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Api {

    private static final String[] PUBLIC = {"userid", "name", "extension", "number", "country", "info", "settings", "location", "tags", "gender"};

    private final Store store;
    private final Sip sip;
    private final List<Conn> conns = new ArrayList<Conn>();
    /** owner -> contact id -> contact {id, userid?, name, status, updated, deleted?, ...}. */
    private final Map<String, Map<String, Map>> contacts = new HashMap<String, Map<String, Map>>();
    private final Map<String, Map<String, Map>> groups = new HashMap<String, Map<String, Map>>();
    private final Map<String, Map<String, Map>> trunks = new HashMap<String, Map<String, Map>>();
    private final Map<String, Map<String, Map>> channels = new HashMap<String, Map<String, Map>>();
    private final Map<String, Map<String, Map>> owned = new HashMap<String, Map<String, Map>>();
    private final Map<String, Sess> sessions = new LinkedHashMap<String, Sess>();
    private final Map<String, Msg> messages = new LinkedHashMap<String, Msg>();
    private final Map<String, Map> confs = new HashMap<String, Map>();
    private final Map<String, Map> activities = new LinkedHashMap<String, Map>();

    static class Sess {
        String id = Store.newId(), dialogid = Store.newId(), createdby;
        int status, type;
        long created, updated;
        boolean deleted;
        List<String> parties = new ArrayList<String>(), admins = new ArrayList<String>();
        /** name, description, subject, properties, imgfile, imgdate, messagettl */
        Map props = new LinkedHashMap();
        /** userid -> 5 (closed) or 10 (deleted) for that user */
        Map<String, Integer> closed = new HashMap<String, Integer>();
    }

    static class Msg {
        Map m;
        String orig, sid, assigned;
        /** a chat request: the id of the public group (channel) whose members it was queued to */
        String queue;
        long updated;
        boolean deleted;
        List<String> to;
        Set<String> read = new HashSet<String>(), hidden = new HashSet<String>();
        Map<String, Long> delivered = new LinkedHashMap<String, Long>();
    }

    Api(Store store, Sip sip) {
        this.store = store;
        this.sip = sip;
        sip.api = this;
    }

    static Map map(Object... kv) {
        Map m = new LinkedHashMap();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put(kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    void run(Conn c) {
        synchronized (this) {
            boolean first = !online(c.userid);
            conns.add(c);
            if (first) {
                presenceChanged(c.userid);
            }
        }
        try {
            String text;
            while ((text = c.read()) != null) {
                frame(c, text);
            }
        }
        catch (IOException e) {
        }
        finally {
            c.close();
            synchronized (this) {
                conns.remove(c);
                if (!online(c.userid)) {
                    presenceChanged(c.userid);
                }
                if (c.termid != null) {
                    push(c.userid, "state", map("userid", c.userid, "termid", c.termid, "state", 0, "devinfo", c.devinfo), null);
                }
            }
        }
    }

    synchronized void closeAll() {
        for (Conn c : new ArrayList<Conn>(conns)) {
            c.close();
        }
    }

    private void frame(Conn c, String text) {
        Object id = null;
        Map reply;
        try {
            Map f = Store.JSON.readValue(text, Map.class);
            id = f.get("id");
            Map p = f.get("params") instanceof Map ? (Map) f.get("params") : new LinkedHashMap();
            Object result;
            synchronized (this) {
                result = call(c, (String) f.get("method"), p);
            }
            reply = map("id", id, "result", result != null ? result : true);
        }
        catch (Exception e) {
            if (id == null) {
                System.out.println("stand-in server: " + e + " on " + text);
            }
            reply = map("id", id, "error", map("message", e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        if (id != null) {
            try {
                c.send(Store.JSON.writeValueAsString(reply));
            }
            catch (Exception e) {
                c.close();
            }
        }
    }

    // ---- pushes, presence and views

    private boolean online(String userid) {
        for (Conn c : conns) {
            if (c.userid.equals(userid)) {
                return true;
            }
        }
        return false;
    }

    /** Sends {"method","params"} to every JSON API connection of userid but except. */
    private void push(String userid, String method, Map params, Conn except) {
        String text;
        try {
            text = Store.JSON.writeValueAsString(map("method", method, "params", params));
        }
        catch (Exception e) {
            return;
        }
        for (Conn c : new ArrayList<Conn>(conns)) {
            if (c.userid.equals(userid) && c != except) {
                c.send(text);
            }
        }
    }

    private Map user(String userid) {
        return store.users.get(userid);
    }

    private Map<String, Map> book(Map<String, Map<String, Map>> all, String owner) {
        Map<String, Map> b = all.get(owner);
        if (b == null) {
            all.put(owner, b = new LinkedHashMap<String, Map>());
        }
        return b;
    }

    private int presence(String userid) {
        Map u = user(userid);
        Integer state = u != null ? (Integer) u.get("state") : null;
        return !online(userid) ? 0 : state == null || state == 0 ? 1 : state;
    }

    /** The users who have userid as a contact. */
    private List<String> watchers(String userid) {
        List<String> list = new ArrayList<String>();
        for (Map.Entry<String, Map<String, Map>> e : contacts.entrySet()) {
            if (!e.getKey().equals(userid) && contactFor(e.getKey(), userid) != null) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    private void presenceChanged(String userid) {
        Map u = user(userid);
        if (u == null) {
            return;
        }
        u.put("stime", store.now());
        Map state = map("userid", userid, "state", presence(userid), "note", u.get("note"), "stime", u.get("stime"), "imgdate", u.get("imgdate"));
        for (String w : watchers(userid)) {
            push(w, "state", state, null);
        }
    }

    /** A user's avatar was stored or deleted: a new imgdate, and imageChanged to the user's watchers and devices. */
    synchronized void avatarChanged(String userid) {
        Map u = user(userid);
        if (u != null) {
            u.put("imgdate", store.now());
            for (String w : watchers(userid)) {
                push(w, "imageChanged", map("userid", userid), null);
            }
            push(userid, "imageChanged", map("userid", userid), null);
        }
    }

    /** A customer's consent was uploaded: its basis goes on the uploader's contact for the customer. */
    synchronized void consentGiven(String owner, String customerid, String basis) {
        Map c = customerid != null ? contactFor(owner, customerid) : null;
        if (c != null && basis != null) {
            c.put("consent", Integer.valueOf(basis));
            c.put("updated", store.now());
        }
    }

    private Map contactFor(String owner, String userid) {
        Map<String, Map> b = contacts.get(owner);
        if (b != null) {
            for (Map c : b.values()) {
                if (userid.equals(c.get("userid")) && c.get("deleted") == null) {
                    return c;
                }
            }
        }
        return null;
    }

    private Map contactView(Map c) {
        Map v = new LinkedHashMap(c);
        v.remove("updated");
        if (v.remove("deleted") != null) {
            v.put("status", 3);
        }
        Map u = c.get("userid") != null ? user((String) c.get("userid")) : null;
        if (u != null) {
            for (String k : PUBLIC) {
                if (!v.containsKey(k) && u.get(k) != null) {
                    v.put(k, u.get(k));
                }
            }
            v.put("state", presence((String) c.get("userid")));
            v.putAll(map("note", u.get("note"), "stime", u.get("stime"), "imgdate", u.get("imgdate")));
        }
        return v;
    }

    /** userid as viewer sees it: viewer's contact entry for it, or the user's public keys with status -1. */
    private Map userView(String viewer, String userid) {
        Map c = contactFor(viewer, userid);
        return contactView(c != null ? c : map("userid", userid, "status", -1));
    }

    private Map profileView(String userid) {
        Map p = store.profile(userid);
        p.put("state", presence(userid));
        return p;
    }

    private List<Map> devices(String userid) {
        List<Map> list = new ArrayList<Map>();
        Set<String> seen = new HashSet<String>();
        for (Conn c : conns) {
            if (c.userid.equals(userid) && c.termid != null && seen.add(c.termid)) {
                list.add(map("id", c.termid, "ua", c.devinfo, "state", 1));
            }
        }
        for (Map d : store.devices.values()) {
            if (userid.equals(d.get("userid")) && seen.add((String) d.get("termid"))) {
                list.add(map("id", d.get("termid"), "ua", d.get("devinfo"), "state", 0));
            }
        }
        for (Map x : list) {
            // what the device told: its push token and device info
            Map d = store.devices.get(x.get("id"));
            if (d != null) {
                x.putAll(map("push", d.get("setDeviceToken"), "deviceinfo", d.get("deviceInfo")));
            }
        }
        return list;
    }

    private Map sessView(String viewer, Sess s) {
        Map v = new LinkedHashMap(s.props);
        List<String> parties = new ArrayList<String>(s.parties);
        parties.remove(viewer);
        if (parties.isEmpty() && s.parties.contains(viewer)) {
            parties.add(viewer);
        }
        Integer status = s.deleted ? Integer.valueOf(10) : s.closed.get(viewer);
        if (status == null) {
            boolean admin = s.admins.contains(viewer);
            status = !s.parties.contains(viewer) && s.type != 2 ? 4 : s.type == 2 ? (admin ? 3 : 2) : s.status == 1 || s.status == 2 ? (admin ? 1 : 2) : s.status;
        }
        int tm = 0, nm = 0;
        Msg top = null;
        for (Msg g : messages.values()) {
            if (g.sid.equals(s.id) && visible(viewer, g) && !g.deleted) {
                tm++;
                nm += g.orig.equals(viewer) || g.read.contains(viewer) ? 0 : 1;
                top = g;
            }
        }
        v.putAll(map("id", s.id, "dialogid", s.dialogid, "status", status, "type", s.type, "parties", parties, "admins", s.admins,
                "created", s.created, "createdby", s.createdby, "updated", s.updated, "tm", tm, "nm", nm, "mc", 0,
                "top", top != null ? msgView(viewer, top) : null));
        return v;
    }

    private boolean visible(String viewer, Msg g) {
        Sess s = sessions.get(g.sid);
        return !g.hidden.contains(viewer) && (g.orig.equals(viewer) || g.to.contains(viewer) || (s != null && s.type == 2 && s.parties.contains(viewer)));
    }

    private Map msgView(String viewer, Msg g) {
        Map v = new LinkedHashMap(g.m);
        Integer sent = (Integer) g.m.get("status");
        int type = ((Number) g.m.get("type")).intValue();
        // a call record (status 5) is the caller's own call (0)
        int status = g.deleted ? 8 : g.orig.equals(viewer) || type == 8
                ? (sent == null || sent < 0 || sent == 1 || sent == 5 && g.orig.equals(viewer) ? 0 : sent)
                : g.read.contains(viewer) ? 2 : 1;
        v.put("status", status);
        v.remove("event");
        if (g.queue != null && !sessions.get(g.sid).parties.contains(viewer)) {
            v.put("sessionid", queue(viewer, g.queue).id);
        }
        if (g.orig.equals(viewer) && !g.delivered.isEmpty()) {
            v.put("delivery", g.delivered.values().iterator().next());
        }
        return v;
    }

    private Sess sess(Map p, String key) throws Exception {
        Object id = p.get(key);
        Sess s = sessions.get(id);
        for (Iterator<Sess> it = sessions.values().iterator(); s == null && it.hasNext();) {
            Sess x = it.next();
            s = x.dialogid.equals(id) ? x : null;
        }
        if (s == null || s.deleted) {
            throw new Exception("InvalidSession");
        }
        return s;
    }

    private Sess newSess(String creator, int status, int type) {
        Sess s = new Sess();
        s.status = status;
        s.type = type;
        s.createdby = creator;
        s.created = s.updated = store.now();
        s.parties.add(creator);
        if (status == 1 || status == 3 || type == 2) {
            s.admins.add(creator);
        }
        sessions.put(s.id, s);
        return s;
    }

    /** The public group that a "CHANNEL<id>" party names, or null. */
    private Sess channel(String party) {
        Sess s = party.startsWith("CHANNEL") ? sessions.get(party.substring(7)) : null;
        return s != null && s.type == 2 && !s.deleted ? s : null;
    }

    private static Map channelView(Sess s) {
        return map("userid", "CHANNEL" + s.id, "name", s.props.get("name"), "description", s.props.get("description"), "status", 10);
    }

    /** A member's session with the channel, where the channel's chat requests queue for the member. */
    private Sess queue(String member, String channelid) {
        for (Sess s : sessions.values()) {
            if (!s.deleted && s.parties.size() == 2 && s.parties.contains(member) && s.parties.contains("CHANNEL" + channelid)) {
                return s;
            }
        }
        Sess s = newSess(member, 0, 0);
        s.parties.add("CHANNEL" + channelid);
        return s;
    }

    private Sess oneToOne(String a, String b) {
        for (Sess s : sessions.values()) {
            if (!s.deleted && s.status == 0 && s.type == 0 && s.parties.size() == 2 && s.parties.contains(a) && s.parties.contains(b)) {
                return s;
            }
        }
        Sess s = newSess(a, 0, 0);
        s.parties.add(b);
        return s;
    }

    /** Stores a message from orig in session s, pushes `message` to its recipients and orig's other devices. */
    private Msg post(Conn from, String orig, Sess s, Map m, List dest) {
        Msg g = new Msg();
        g.m = m;
        g.orig = orig;
        g.sid = s.id;
        g.to = new ArrayList<String>(dest != null ? dest : s.parties);
        g.to.remove(orig);
        for (String x : new ArrayList<String>(g.to)) {
            Sess ch = channel(x);
            if (ch != null) {
                g.to.remove(x);
                g.queue = ch.id;
                m.put("code", 32);
                for (String a : ch.parties) {
                    if (!a.equals(orig) && !g.to.contains(a)) {
                        g.to.add(a);
                    }
                }
            }
        }
        if (m.get("id") == null) {
            m.put("id", Store.newId());
        }
        if (!(m.get("type") instanceof Number)) {
            m.put("type", 1);
        }
        m.put("sessionid", s.id);
        m.put("orig", orig);
        if (!(m.get("time") instanceof Long)) {
            m.put("time", store.now());
        }
        if (!(m.get("content") instanceof String) && m.get("content") != null) {
            try {
                m.put("content", Store.JSON.writeValueAsString(m.get("content")));
            }
            catch (Exception e) {
                m.put("content", String.valueOf(m.get("content")));
            }
        }
        g.updated = s.updated = store.now();
        messages.put((String) m.get("id"), g);
        for (String u : g.to) {
            s.closed.remove(u);
            push(u, "message", msgView(u, g), null);
        }
        push(orig, "message", msgView(orig, g), from);
        return g;
    }

    /** Adds and removes parties; a system message (3 added, 4 removed, 12 both) goes to everybody concerned. */
    private void changeParties(Conn from, String actor, Sess s, Collection<String> add, Collection<String> remove) {
        List<String> added = new ArrayList<String>(), removed = new ArrayList<String>();
        for (String u : add) {
            if (!s.parties.contains(u) && user(u) != null) {
                s.parties.add(u);
                s.closed.remove(u);
                added.add(u);
            }
        }
        for (String u : remove) {
            if (s.parties.remove(u)) {
                s.admins.remove(u);
                removed.add(u);
            }
        }
        if (added.isEmpty() && removed.isEmpty()) {
            return;
        }
        String a = String.join(",", added), r = String.join(",", removed);
        int type = removed.isEmpty() ? 3 : added.isEmpty() ? 4 : 12;
        List<String> to = new ArrayList<String>(s.parties);
        to.addAll(removed);
        post(from, actor, s, map("type", type, "status", 0, "content", type == 3 ? a : type == 4 ? r : "added:" + a + " removed:" + r), to);
    }

    private void sessionUpdated(Conn from, Sess s, Collection<String> also) {
        s.updated = store.now();
        Set<String> to = new HashSet<String>(s.parties);
        to.addAll(also);
        for (String u : to) {
            push(u, "sessionUpdated", sessView(u, s), from);
        }
    }

    private static List<String> strings(Object o) {
        List<String> l = new ArrayList<String>();
        if (o instanceof Collection) {
            for (Object x : (Collection) o) {
                l.add(String.valueOf(x));
            }
        }
        else if (o != null) {
            l.add(String.valueOf(o));
        }
        return l;
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    private static boolean contains(Object v, String text) {
        return v != null && String.valueOf(v).toLowerCase().contains(text.toLowerCase());
    }

    /** The user matching one of the values of the details maps (number, extension, login), or null. */
    private String matchUser(Object... details) {
        for (Object d : details) {
            if (d instanceof Map) {
                for (Object v : ((Map) d).values()) {
                    for (Object x : v instanceof Collection ? (Collection) v : strings(v)) {
                        Map u = x instanceof String ? store.findUser((String) x) : null;
                        if (u != null) {
                            return (String) u.get("userid");
                        }
                    }
                }
            }
        }
        return null;
    }

    private Map putContact(Conn from, String owner, Map c, String method) {
        c.put("updated", store.now());
        book(contacts, owner).put((String) c.get("id"), c);
        // a created contact goes to the creating device too: its client keeps it (by global id) only from this push
        push(owner, method, method.equals("contactDeleted") ? map("id", c.get("id")) : contactView(c), method.equals("contactCreated") ? null : from);
        return c;
    }

    private Map ensureContact(String owner, String userid, Object name) {
        Map c = contactFor(owner, userid);
        if (c == null) {
            c = map("id", Store.newId(), "userid", userid, "name", name != null ? name : user(userid).get("name"), "status", 0);
            book(contacts, owner).put((String) c.get("id"), c);
        }
        c.put("updated", store.now());
        return c;
    }

    private Map conf(Map p) throws Exception {
        Map c = confs.get(p.get("id") != null ? p.get("id") : p.get("confid"));
        if (c == null) {
            throw new Exception("InvalidConference");
        }
        return c;
    }

    /** The conference (dialog id) of a group session, named by its id or dialog id, that userid may call into; or null. */
    synchronized String conferenceOf(String id, String userid) {
        for (Sess s : sessions.values()) {
            if (!s.deleted && (s.id.equals(id) || s.dialogid.equals(id)) && s.parties.contains(userid) && (s.status != 0 || s.type == 2)) {
                return s.dialogid;
            }
        }
        return null;
    }

    /** A call between two users ended: its record (type 8; unanswered: duration 0) in their chat, from the caller, to both. */
    synchronized void callEnded(String caller, String called, long duration, int cause) {
        if (user(caller) != null && user(called) != null && !caller.equals(called)) {
            Map content = map("caller", numberOf(caller), "called", numberOf(called), "duration", duration, "channel", "SIP", "cause", cause);
            post(null, caller, oneToOne(caller, called), map("type", 8, "status", 5, "content", content), null);
        }
    }

    /** The number a user is called by, as the client dials it: the user's number, else the userid. */
    private String numberOf(String userid) {
        return user(userid).get("number") != null ? (String) user(userid).get("number") : userid;
    }

    /** The focus's first member joined: the conference is kept under the dialog id, and the session's parties hear conferenceStart. */
    synchronized void conferenceStarted(String dialogid, String owner) {
        Sess s = sessByDialog(dialogid);
        if (s != null && !confs.containsKey(dialogid)) {
            confs.put(dialogid, map("id", dialogid, "owner", owner, "parties", strings(owner), "media", 0));
            for (String x : s.parties) {
                push(x, "conferenceStart", map("id", dialogid, "video", false), null);
            }
        }
    }

    /** The focus's last member left. */
    synchronized void conferenceEnded(String dialogid) {
        Sess s = sessByDialog(dialogid);
        confs.remove(dialogid);
        if (s != null) {
            for (String x : s.parties) {
                push(x, "conferenceStop", map("id", dialogid), null);
            }
        }
    }

    private Sess sessByDialog(String dialogid) {
        for (Sess s : sessions.values()) {
            if (s.dialogid.equals(dialogid)) {
                return s;
            }
        }
        return null;
    }

    private void pushConf(Map c, String me, String method, Map params) {
        for (String u : strings(c.get("parties"))) {
            if (!u.equals(me)) {
                push(u, method, params, null);
            }
        }
    }

    // ---- the methods

    private Object call(Conn c, String method, Map p) throws Exception {
        String me = c.userid;
        Map u = user(me);
        long now = store.now();
        switch (method) {
        case "loadObjects": {
            Map profile = profileView(me);
            String termid = (String) p.get("termid");
            if (termid != null) {
                c.devinfo = (String) p.get("devinfo");
                if (c.termid == null) {
                    profile.put("termpass", store.newDevice(me, termid, c.devinfo));
                }
                c.termid = termid;
                push(me, "state", map("userid", me, "termid", termid, "state", 1, "devinfo", c.devinfo), c);
            }
            Map r = events(me, 0);
            for (Map x : book(contacts, me).values()) {
                // a contact deleted since the device's last save goes as status 3, which the client removes
                if (x.get("deleted") != null && num(p.get("since")) > 0 && num(x.get("updated")) > num(p.get("since"))) {
                    ((List) r.get("contacts")).add(contactView(x));
                }
            }
            for (Object x : (List) r.get("sessions")) {
                // a top newer than since comes next with getMessages, where the client must still take it as new
                if (((Map) x).get("top") != null && num(((Map) ((Map) x).get("top")).get("time")) > num(p.get("since"))) {
                    ((Map) x).remove("top");
                }
            }
            r.put("profile", profile);
            r.put("service", map("mod", 128, "localcopy", true));
            r.put("providers", new ArrayList<String>(java.util.Arrays.asList("standin-numbers")));
            r.remove("states");
            r.remove("state");
            return r;
        }
        case "getEvents":
            return events(me, num(p.get("since")));
        case "getProfile":
            return profileView(me);
        case "setProfile":
        case "setUserInfo":
        case "setUserProperties": {
            for (Object k : p.keySet()) {
                if (method.equals("setUserInfo") && !java.util.Arrays.asList("name", "info", "settings").contains(k)) {
                    // a user detail, kept in info as the client keeps it
                    Map info = u.get("info") instanceof Map ? (Map) u.get("info") : new LinkedHashMap();
                    info.put(k, p.get(k));
                    u.put("info", info);
                }
                else if (!java.util.Arrays.asList("userid", "login", "password", "disabled", "state", "imgdate").contains(k)) {
                    u.put(k, p.get(k));
                }
            }
            if (method.equals("setUserInfo")) {
                for (String w : watchers(me)) {
                    push(w, "contactUpdated", contactView(contactFor(w, me)), null);
                }
            }
            return true;
        }
        case "getUserInfo": {
            Map v = userView(me, (String) p.get("userid"));
            if (user((String) p.get("userid")) == null) {
                throw new Exception("UserNotFound");
            }
            return v;
        }
        case "getDevices":
            return devices(me);
        case "setUserPassword":
            if (!String.valueOf(p.get("oldpass")).equals(u.get("password")) || p.get("password") == null) {
                throw new Exception("InvalidPassword");
            }
            u.put("password", p.get("password"));
            return true;
        case "deleteUser": {
            String termid = (String) p.get("termid");
            if (termid != null) {
                store.devices.remove(termid);
                push(me, "terminate", map("termid", termid), null);
            }
            else {
                store.users.remove(me);
                store.devices.values().removeIf(d -> me.equals(d.get("userid")));
                push(me, "terminate", map(), c);
            }
            return true;
        }
        case "setState": {
            u.put("state", p.get("state"));
            u.put("note", p.get("note"));
            presenceChanged(me);
            push(me, "state", map("userid", me, "termid", p.get("termid") != null ? p.get("termid") : c.termid, "state", p.get("state"),
                    "note", p.get("note"), "devinfo", c.devinfo), c);
            if (p.get("termid") == null) {
                // the sender learns its own new state
                c.send(Store.JSON.writeValueAsString(map("method", "state", "params", map("userid", me, "state", p.get("state"), "note", p.get("note")))));
            }
            return true;
        }
        case "setTerminalType":
        case "setDeviceToken":
        case "deviceInfo": {
            Map d = store.devices.get(p.get("termid") != null ? p.get("termid") : c.termid);
            if (d != null) {
                d.put(method, p);
            }
            return true;
        }
        case "setLocation":
            u.put("location", p.get("latitude") != null ? map("latitude", p.get("latitude"), "longitude", p.get("longitude")) : null);
            return true;
        case "customExtension": {
            Map x = (Map) u.get("custom");
            if (x == null) {
                u.put("custom", x = new LinkedHashMap());
            }
            x.putAll(p);
            return new LinkedHashMap(x);
        }
        case "billingExtension":
        case "getOffer":
        case "getPackagesList":
        case "getPhoneNumbers":
        case "getPhoneNumber":
        case "connectPhoneNumber":
        case "getPhoneNumberBalance":
            throw new Exception("PaymentRequired");
        case "checkUpdates":
            return store.listUpdates("updates/" + (p.get("version") != null ? p.get("version") + "/" : ""), (String) p.get("os"));
        case "getFiles":
            return store.listFiles("*".equals(p.get("userid")) ? null : (String) (p.get("userid") != null ? p.get("userid") : me),
                    strings(p.get("filters")));
        case "deleteFile": {
            String id = (String) p.get("id");
            if (!id.startsWith(me + "-") && !id.contains("/")) {
                id = me + "-" + id;
            }
            if (store.deleteFile(id) && id.equals(me + "-$AVATAR$")) {
                u.remove("imgdate");
                for (String w : watchers(me)) {
                    push(w, "imageChanged", map("userid", me), null);
                }
                push(me, "imageChanged", map("userid", me), c);
            }
            return true;
        }
        case "deleteFiles":
            for (Map f : store.listFiles(me, null)) {
                store.deleteFile((String) f.get("id"));
            }
            return true;

        // ---- contacts
        case "findContact":
        case "findContacts":
        case "findUsers": {
            List<Map> list = new ArrayList<Map>();
            String text = (String) p.get("user");
            List<String> tags = strings(p.get("tags"));
            for (Map x : store.users.values()) {
                String id = (String) x.get("userid");
                boolean match = !id.equals(me) && !Boolean.TRUE.equals(x.get("disabled"));
                if (method.equals("findContact")) {
                    match &= text != null && (contains(x.get("login"), text) || contains(x.get("name"), text) || contains(x.get("extension"), text)
                            || contains(x.get("number"), text) || id.equals(text));
                }
                else if (method.equals("findUsers")) {
                    match &= x.get("location") != null && (p.get("gender") == null || p.get("gender").equals(x.get("gender")));
                }
                else if (!tags.isEmpty()) {
                    match &= !java.util.Collections.disjoint(tags, strings(x.get("tags")));
                }
                else {
                    for (Object k : p.keySet()) {
                        match &= k.equals("skip") || k.equals("limit") || contains(x.get(k), String.valueOf(p.get(k)));
                    }
                }
                if (match) {
                    list.add(userView(me, id));
                }
            }
            if (method.equals("findUsers") && p.get("latitude") != null) {
                final double lat = ((Number) p.get("latitude")).doubleValue(), lon = ((Number) p.get("longitude")).doubleValue();
                list.sort((a, b) -> Double.compare(dist((Map) a.get("location"), lat, lon), dist((Map) b.get("location"), lat, lon)));
            }
            int skip = (int) num(p.get("skip")), limit = p.get("limit") != null ? (int) num(p.get("limit")) : Integer.MAX_VALUE;
            return new ArrayList<Map>(list.subList(Math.min(skip, list.size()), (int) Math.min(list.size(), (long) skip + limit)));
        }
        case "getTags": {
            Set<String> tags = new java.util.TreeSet<String>();
            for (Map x : store.users.values()) {
                tags.addAll(strings(x.get("tags")));
            }
            return new ArrayList<String>(tags);
        }
        case "getContact": {
            String userid = (String) p.get("userid");
            if (userid == null && p.get("id") == null) {
                userid = matchUser(p.get("usinfo"));
            }
            if (userid != null) {
                return user(userid) != null ? userView(me, userid) : contactFor(me, userid) != null ? contactView(contactFor(me, userid))
                        : channel(userid) != null ? channelView(channel(userid)) : map();
            }
            Map x = book(contacts, p.get("owner") != null ? (String) p.get("owner") : me).get(p.get("id"));
            return x != null && x.get("deleted") == null ? contactView(x) : map();
        }
        case "createContact": {
            Map x = new LinkedHashMap(p);
            x.put("id", p.get("id") != null ? p.get("id") : Store.newId());
            x.remove("country");
            putContact(c, me, x, "contactCreated");
            return x.get("id");
        }
        case "updateContact":
        case "updateContacts":
        case "deleteContact":
        case "deleteContacts":
        case "removeContacts": {
            Map<String, Map> b = book(contacts, me);
            List<String> ids = strings(p.get(method.equals("updateContacts") ? "ids" : "id"));
            if (method.equals("removeContacts")) {
                for (Map x : b.values()) {
                    if (x.get("extid") != null) {
                        ids.add((String) x.get("id"));
                    }
                }
            }
            else if (ids.isEmpty() && p.get("userid") != null && contactFor(me, (String) p.get("userid")) != null) {
                ids.add((String) contactFor(me, (String) p.get("userid")).get("id"));
            }
            for (String id : ids) {
                Map x = b.get(id);
                if (x != null) {
                    if (method.startsWith("update")) {
                        for (Object k : p.keySet()) {
                            if (p.get(k) != null && !k.equals("ids")) {
                                x.put(k, p.get(k));
                            }
                        }
                        x.put("id", id);
                        putContact(c, me, x, "contactUpdated");
                    }
                    else {
                        x.put("deleted", true);
                        putContact(c, me, x, "contactDeleted");
                    }
                }
            }
            return true;
        }
        case "exportContacts": {
            List<Map> result = new ArrayList<Map>();
            Map<String, Map> b = book(contacts, me);
            for (Object o : (List) p.get("list")) {
                Map e = (Map) o;
                Map x = b.get(e.get("id"));
                String matched = matchUser(e.get("usinfo"), e.get("info"));
                for (Iterator<Map> it = b.values().iterator(); x == null && e.get("extid") != null && it.hasNext();) {
                    Map y = it.next();
                    x = e.get("extid").equals(y.get("extid")) && y.get("deleted") == null ? y : null;
                }
                if (x == null && matched != null) {
                    // a user who is already a contact keeps that contact, and its status
                    x = contactFor(me, matched);
                }
                if (x == null) {
                    x = map("id", Store.newId(), "status", -1);
                }
                for (Object k : e.keySet()) {
                    if (e.get(k) != null && !k.equals("id")) {
                        x.put(k, e.get(k));
                    }
                }
                if (x.get("userid") == null && matched != null) {
                    x.put("userid", matched);
                }
                putContact(c, me, x, "contactUpdated");
                result.add(contactView(x));
            }
            return result;
        }
        case "mergeContacts": {
            Map x = contactFor(me, String.valueOf(p.get("cid2")));
            if (x != null && contactFor(me, String.valueOf(p.get("cid1"))) != null) {
                x.put("deleted", true);
                // the calling device too: its client drops the merged-away contact only on this push
                putContact(null, me, x, "contactDeleted");
            }
            return map("userid", p.get("cid1"));
        }
        case "inviteContact": {
            String to = (String) p.get("userid");
            if (user(to) == null || to.equals(me)) {
                throw new Exception("UserNotFound");
            }
            Map mine = ensureContact(me, to, p.get("destname"));
            if (((Number) mine.get("status")).intValue() != 4) {
                mine.put("status", 2);
            }
            Map theirs = ensureContact(to, me, p.get("origname"));
            if (((Number) theirs.get("status")).intValue() != 4 && ((Number) theirs.get("status")).intValue() != 3) {
                theirs.put("status", 1);
            }
            Sess s = oneToOne(me, to);
            String text = p.get("message") != null ? (String) p.get("message") : "";
            Msg g = post(c, me, s, map("type", 1, "status", 3, "content", text), new ArrayList());
            g.to.add(to);
            Map req = contactView(map("userid", me, "name", p.get("origname") != null ? p.get("origname") : u.get("name")));
            req.putAll(map("messageid", g.m.get("id"), "message", text, "time", g.m.get("time"), "sessionid", s.id, "dialogid", s.dialogid));
            push(to, "contactRequested", req, null);
            Map r = userView(me, to);
            r.putAll(map("contactid", mine.get("id"), "sessionid", s.id, "messageid", g.m.get("id"), "message", text, "created", g.m.get("time")));
            return r;
        }
        case "contactAccept": {
            String from = (String) p.get("userid");
            if (user(from) == null) {
                throw new Exception("UserNotFound");
            }
            ensureContact(me, from, null).put("status", 4);
            Map theirs = ensureContact(from, me, null);
            theirs.put("status", 4);
            Sess s = oneToOne(me, from);
            s.closed.remove(me);
            Msg g = post(c, me, s, map("type", 1, "status", 3, "content", p.get("message") != null ? p.get("message") : ""), null);
            push(from, "contactAccepted", map("userid", me, "state", presence(me), "contactid", theirs.get("id"), "sessionid", s.id), null);
            Map r = userView(me, from);
            r.putAll(map("sessionid", s.id, "messageid", g.m.get("id"), "message", g.m.get("content")));
            return r;
        }
        case "contactReject": {
            String from = (String) p.get("userid");
            if (user(from) == null) {
                throw new Exception("UserNotFound");
            }
            ensureContact(me, from, null).put("status", 3);
            Map theirs = contactFor(from, me);
            if (theirs != null) {
                theirs.put("status", -1);
                theirs.put("updated", now);
            }
            push(from, "contactRejected", map("userid", me), null);
            return true;
        }
        case "createContactGroup":
        case "updateContactGroup":
        case "deleteContactGroup": {
            Map x = map("id", p.get("id") != null ? p.get("id") : Store.newId(), "name", p.get("name"), "members", p.get("members"));
            if (method.startsWith("delete")) {
                book(groups, me).remove(x.get("id"));
                push(me, "contactGroupDeleted", map("id", x.get("id")), c);
            }
            else {
                book(groups, me).put((String) x.get("id"), x);
                push(me, method.startsWith("create") ? "contactGroupCreated" : "contactGroupUpdated", x, c);
            }
            return x.get("id");
        }
        case "addUserContact":
        case "updateUserContact":
        case "removeUserContact": {
            String id = p.get("id") != null ? (String) p.get("id") : Store.newId();
            if (method.startsWith("add") && book(owned, me).containsKey(id)) {
                return map("code", 1, "message", "AlreadyExists");
            }
            if (method.startsWith("remove")) {
                book(owned, me).remove(id);
            }
            else {
                Map x = book(owned, me).get(id);
                if (x == null) {
                    book(owned, me).put(id, x = map("id", id));
                }
                x.putAll(p);
            }
            return map("code", 0, "message", "OK", "id", id);
        }
        case "getServiceContacts":
            return new ArrayList<Map>(book(owned, me + "/" + p.get("serviceid")).values());
        case "setServiceContact":
            book(owned, me + "/" + p.get("serviceid")).put(String.valueOf(p.get("id")), p);
            return map();
        case "deleteServiceContact":
            book(owned, me + "/" + p.get("serviceid")).remove(String.valueOf(p.get("id")));
            return map();

        // ---- sessions
        case "createSession": {
            List<String> parties = strings(p.get("parties"));
            parties.remove(me);
            int status = p.get("status") != null ? ((Number) p.get("status")).intValue() : parties.size() > 1 ? 3 : 0;
            Sess s;
            if (status == 0 && parties.size() == 1 && user(parties.get(0)) != null) {
                s = oneToOne(me, parties.get(0));
                s.closed.remove(me);
            }
            else {
                s = newSess(me, status, 0);
                for (String x : parties) {
                    if (user(x) != null || channel(x) != null) {
                        s.parties.add(x);
                    }
                }
                if (p.get("name") != null) {
                    s.props.put("name", p.get("name"));
                }
            }
            return sessView(me, s);
        }
        case "getSession":
            try {
                // no top: the client adds it as known, so the pushed message that made it ask would not count as new
                Map v = sessView(me, sess(p, p.get("sessionid") != null ? "sessionid" : p.get("groupid") != null ? "groupid" : "dialogid"));
                v.remove("top");
                return v;
            }
            catch (Exception e) {
                return map();
            }
        case "openSession": {
            Sess s = sess(p, "sessionid");
            s.closed.remove(me);
            s.updated = now;
            return true;
        }
        case "updateSession": {
            Sess s = sess(p, "sessionid");
            for (String k : new String[] {"name", "description", "subject", "messagettl"}) {
                if (p.get(k) != null) {
                    s.props.put(k, p.get(k));
                }
            }
            if (p.get("properties") instanceof Map) {
                s.props.put("properties", p.get("properties"));
            }
            if (p.get("image") != null) {
                s.props.put("imgfile", p.get("image"));
                s.props.put("imgdate", now);
            }
            if (p.get("admins") != null) {
                s.admins = strings(p.get("admins"));
            }
            List<String> add = strings(p.get("add")), remove = strings(p.get("remove")), before = new ArrayList<String>(s.parties);
            if (p.get("parties") != null) {
                int event = p.get("event") != null ? ((Number) p.get("event")).intValue() : 0;
                List<String> list = strings(p.get("parties"));
                if (event == 0) {
                    add.addAll(list);
                    for (String x : s.parties) {
                        if (!list.contains(x) && !x.equals(me)) {
                            remove.add(x);
                        }
                    }
                }
                else {
                    (event == 1 ? add : remove).addAll(list);
                }
            }
            changeParties(c, me, s, add, remove);
            before.removeAll(s.parties);
            sessionUpdated(c, s, before);
            return true;
        }
        case "closeSession":
        case "transferSession": {
            Sess s = sess(p, "sessionid");
            boolean delete = Boolean.TRUE.equals(p.get("delete"));
            if (method.equals("transferSession") || (s.status != 0 && s.type != 2)) {
                changeParties(c, me, s, strings(p.get("userid")), strings(me));
                sessionUpdated(c, s, new ArrayList<String>());
            }
            if (method.equals("closeSession")) {
                s.closed.put(me, delete ? 10 : 5);
                s.updated = now;
                push(me, delete ? "sessionDeleted" : "sessionUpdated", delete ? map("id", s.id) : sessView(me, s), c);
            }
            return true;
        }
        case "createPublic": {
            Sess s = newSess(me, 3, 2);
            s.props.putAll(map("name", p.get("name"), "description", p.get("description"), "imgfile", p.get("image"),
                    "imgdate", p.get("image") != null ? now : null));
            for (String x : strings(p.get("members"))) {
                if (user(x) != null && !s.parties.contains(x)) {
                    s.parties.add(x);
                }
            }
            sessionUpdated(c, s, new ArrayList<String>());
            Map v = sessView(me, s);
            v.put("sessionid", s.id);
            return v;
        }
        case "getPublicSessions": {
            List<Map> list = new ArrayList<Map>();
            for (Sess s : sessions.values()) {
                if (s.type == 2 && !s.deleted) {
                    list.add(sessView(me, s));
                }
            }
            return list;
        }
        case "setPublicStatus": {
            Sess s = sess(p, "id");
            s.parties.remove(me);
            if (Boolean.TRUE.equals(p.get("signed"))) {
                s.parties.add(me);
            }
            s.updated = now;
            return true;
        }
        case "deletePublic": {
            Sess s = sess(p, "dialogid");
            if (!s.admins.contains(me)) {
                throw new Exception("InsufficientPermissions");
            }
            s.deleted = true;
            s.updated = now;
            for (String x : s.parties) {
                push(x, "sessionDeleted", map("id", s.id), c);
            }
            return true;
        }
        case "getPublicMembers":
            return new ArrayList<String>(sess(p, "dialogid").parties);
        case "getChannels": {
            List<Map> list = new ArrayList<Map>();
            if ("Email".equals(p.get("type"))) {
                list.addAll(book(channels, me).values());
                return list;
            }
            for (Sess s : sessions.values()) {
                if (s.type == 2 && !s.deleted) {
                    list.add(channelView(s));
                }
            }
            int skip = (int) num(p.get("skip")), limit = p.get("limit") != null ? (int) num(p.get("limit")) : Integer.MAX_VALUE;
            return new ArrayList<Map>(list.subList(Math.min(skip, list.size()), (int) Math.min(list.size(), (long) skip + limit)));
        }
        case "setChannel": {
            String oid = null;
            for (Map x : book(channels, me).values()) {
                oid = x.get("profileid") != null && x.get("profileid").equals(p.get("profileid")) ? (String) x.get("oid") : oid;
            }
            Map x = new LinkedHashMap(p);
            x.put("oid", oid != null ? oid : Store.newId());
            book(channels, me).put((String) x.get("oid"), x);
            return x.get("oid");
        }
        case "deleteChannel":
            book(channels, me).remove(p.get("oid"));
            return true;
        case "acceptChatRequest": {
            Msg g = messages.get(p.get("id"));
            if (g == null) {
                throw new Exception("MessageNotFound");
            }
            if (g.assigned != null) {
                return map();
            }
            g.assigned = me;
            g.m.put("code", (int) num(g.m.get("code")) | 0x10);
            g.updated = now;
            Sess s = sessions.get(g.sid);
            if (!s.parties.contains(me)) {
                s.parties.add(me);
            }
            if (g.queue != null && s.parties.remove("CHANNEL" + g.queue)) {
                sessionUpdated(c, s, new ArrayList<String>());
            }
            for (String x : g.to) {
                push(x, "messageUpdated", map("id", g.m.get("id"), "sessionid", g.sid, "code", g.m.get("code")), x.equals(me) ? c : null);
            }
            Map v = sessView(me, s);
            v.put("messages", strings(g.m.get("id")));
            return v;
        }
        case "getActivitySession": {
            Msg g = messages.get(p.get("messageid"));
            if (g == null) {
                throw new Exception("MessageNotFound");
            }
            return map("sessionid", g.sid);
        }
        case "createMeeting":
            return map("url", "https://" + c.host + "/meeting/" + sess(p, "sessionid").dialogid);

        // ---- messages
        case "sendMessage_": {
            Msg old = messages.get(p.get("id"));
            if (old != null) {
                return true;
            }
            Sess s = sessions.get(p.get("sessionid"));
            List dest = p.get("dest") != null ? strings(p.get("dest")) : null;
            if (s == null && dest != null) {
                s = newSess(me, -1, 0);
                s.parties.addAll(dest);
            }
            if (s == null || s.deleted) {
                throw new Exception("InvalidSession");
            }
            if (!s.parties.contains(me) && s.type != 2) {
                throw new Exception("ChatClosed");
            }
            Map m = new LinkedHashMap(p);
            m.remove("dest");
            // a user who blocked the sender (contact status 3) is not given the message
            List<String> to = new ArrayList<String>(dest != null ? dest : s.parties);
            to.removeIf(x -> {
                Map k = contactFor(x, me);
                return k != null && ((Number) k.get("status")).intValue() == 3;
            });
            post(c, me, s, m, to);
            return true;
        }
        case "messageDelivered":
        case "messageRead":
        case "mailRead": {
            boolean read = !method.equals("messageDelivered");
            List<String> ids = strings(p.get(method.equals("messageRead") ? "messages" : "messageid"));
            Map<String, List<String>> bySender = new LinkedHashMap<String, List<String>>();
            for (Msg g : messages.values()) {
                boolean chosen = ids.isEmpty() ? g.sid.equals(p.get("sessionid")) : ids.contains(g.m.get("id"));
                if (chosen && !g.orig.equals(me) && visible(me, g) && (read ? g.read.add(me) : !g.delivered.containsKey(me))) {
                    g.delivered.put(me, g.delivered.containsKey(me) ? g.delivered.get(me) : now);
                    g.updated = now;
                    if (!bySender.containsKey(g.orig)) {
                        bySender.put(g.orig, new ArrayList<String>());
                    }
                    bySender.get(g.orig).add((String) g.m.get("id"));
                }
            }
            for (Map.Entry<String, List<String>> e : bySender.entrySet()) {
                Object sid = p.get("sessionid") != null ? p.get("sessionid") : messages.get(e.getValue().get(0)).sid;
                if (!read) {
                    push(e.getKey(), "delivery", map("sessionid", sid, "messageid", p.get("messageid") instanceof String ? e.getValue().get(0) : e.getValue(),
                            "userid", me, "delivery", now), null);
                }
                else if (method.equals("messageRead")) {
                    push(e.getKey(), "read", map("sessionid", sid, "userid", me, "messages", p.get("messages") != null ? e.getValue() : null), null);
                }
            }
            if (method.equals("messageRead") && !bySender.isEmpty()) {
                push(me, "read", map("sessionid", p.get("sessionid"), "userid", me, "messages", p.get("messages")), c);
            }
            return true;
        }
        case "messageTyped": {
            Sess s = sess(p, "sessionid");
            for (String x : s.parties) {
                if (!x.equals(me)) {
                    push(x, "typing", map("sessionid", s.id, "userid", me, "typing", p.get("typing")), null);
                }
            }
            return true;
        }
        case "updateMessage":
        case "markMessages":
        case "deleteMessage":
        case "deleteMessages":
        case "removeMessages":
        case "markSpam": {
            List<String> ids = strings(p.get(method.equals("markSpam") ? "messageid" : method.endsWith("Messages") ? "messages" : "id"));
            Object sid = p.get("sessionid");
            List<String> done = new ArrayList<String>();
            Set<String> concerned = new HashSet<String>();
            for (Msg g : messages.values()) {
                boolean chosen = !ids.isEmpty() ? ids.contains(g.m.get("id")) : sid != null ? g.sid.equals(sid) : method.equals("removeMessages");
                if (!chosen || !visible(me, g)) {
                    continue;
                }
                if (method.equals("updateMessage") || method.equals("markMessages")) {
                    g.m.putAll(map("code", p.get("code")));
                    if (p.get("content") != null && g.orig.equals(me)) {
                        g.m.put("content", p.get("content"));
                    }
                }
                else if (method.equals("deleteMessage")) {
                    if (!g.orig.equals(me)) {
                        throw new Exception("InsufficientPermissions");
                    }
                    g.deleted = true;
                }
                else {
                    g.hidden.add(me);
                }
                g.updated = now;
                done.add((String) g.m.get("id"));
                concerned.add(g.orig);
                concerned.addAll(g.to);
            }
            if (method.equals("updateMessage") && !done.isEmpty()) {
                for (String x : concerned) {
                    push(x, "messageUpdated", map("id", done.get(0), "sessionid", sid, "code", p.get("code"), "content", p.get("content")), c);
                }
            }
            else if (method.equals("markMessages") && !done.isEmpty()) {
                push(me, "messageUpdated", map("id", done, "sessionid", sid, "code", p.get("code")), c);
            }
            else if (method.equals("deleteMessage") && !done.isEmpty()) {
                for (String x : concerned) {
                    push(x, "messageDeleted", map("id", done.get(0)), c);
                }
            }
            else if (method.equals("deleteMessages") || method.equals("removeMessages")) {
                push(me, "messageDeleted", !ids.isEmpty() ? map("id", done) : map("sessionid", sid), c);
            }
            return true;
        }
        case "getMessage": {
            Msg g = messages.get(p.get("id"));
            if (g == null || !visible(me, g)) {
                throw new Exception("MessageNotFound");
            }
            return msgView(me, g);
        }
        case "getMessageStatus": {
            Msg g = messages.get(p.get("messageid"));
            if (g == null || !visible(me, g)) {
                throw new Exception("MessageNotFound");
            }
            List<Map> list = new ArrayList<Map>();
            for (String x : g.to) {
                list.add(map("userid", x, "delivered", g.delivered.containsKey(x) ? g.delivered.get(x) : 0L));
            }
            return list;
        }
        case "getMessages":
        case "searchMessages":
        case "searchCalls":
        case "getComments": {
            boolean all = p.get("sessionid") == null && p.get("groupid") == null;
            Sess s = all ? null : sess(p, p.get("sessionid") != null ? "sessionid" : "groupid");
            long since = num(p.get("since")), till = num(p.get("till"));
            String text = (String) (p.get("text") != null ? p.get("text") : p.get("find"));
            List<Map> list = new ArrayList<Map>();
            for (Msg g : messages.values()) {
                Map m = g.m;
                int type = ((Number) m.get("type")).intValue();
                boolean match = visible(me, g) && (s == null || g.sid.equals(s.id)) && (text == null || contains(m.get("content"), text));
                if (method.equals("getMessages")) {
                    match &= all ? g.updated > since : (since <= 0 || num(m.get("time")) < since) && num(m.get("time")) >= till;
                    match &= (p.get("type") == null || p.get("type").equals(type)) && (p.get("orig") == null || p.get("orig").equals(g.orig))
                            && (p.get("code") == null || p.get("code").equals(m.get("code")));
                }
                else if (method.equals("getComments")) {
                    match &= p.get("postid") != null && p.get("postid").equals(m.get("replied"));
                }
                else {
                    match &= !g.deleted && (type == 8) == method.equals("searchCalls");
                }
                if (match) {
                    Map v = msgView(me, g);
                    if (method.startsWith("search")) {
                        Sess x = sessions.get(g.sid);
                        v = map("sessionid", g.sid, "content", m.get("content"), "created", m.get("time"), "type", type, "status", v.get("status"),
                                "id", m.get("id"), "orig", g.orig, "name", x.props.get("name"));
                    }
                    list.add(v);
                }
            }
            list.sort((a, b) -> Long.compare(num(a.get(a.containsKey("time") ? "time" : "created")), num(b.get(b.containsKey("time") ? "time" : "created"))));
            int limit = (int) num(p.get("limit"));
            return new ArrayList<Map>(limit > 0 && limit < list.size() ? list.subList(list.size() - limit, list.size()) : list);
        }

        // ---- telephony, conferences, trunks, activities
        case "initCall": {
            Map to = store.findUser((String) p.get("tonumber"));
            return to == null ? 404 : sip.isRegistered((String) to.get("userid")) ? 200 : 480;
        }
        case "conferenceCreated": {
            Map x = map("id", Store.newId(), "owner", me, "parties", strings(p.get("parties")), "media", p.get("media"));
            confs.put((String) x.get("id"), x);
            pushConf(x, me, "conferenceCreated", map("id", x.get("id"), "owner", me, "parties", x.get("parties")));
            return x.get("id");
        }
        case "conferenceDeleted":
        case "conferenceClose": {
            Map x = conf(p);
            confs.remove(x.get("id"));
            pushConf(x, me, method.equals("conferenceClose") ? "conferenceStop" : "conferenceDeleted", map("id", x.get("id"), "owner", x.get("owner")));
            if (method.equals("conferenceClose")) {
                sip.drop((String) x.get("id"), null);
            }
            return true;
        }
        case "conferenceUpdated":
        case "conferenceAddParty":
        case "conferenceDropParty": {
            Map x = conf(p);
            if (method.equals("conferenceUpdated") && !me.equals(x.get("owner"))) {
                // the owner's reports keep the parties; a member's own view of them is not passed on
                return true;
            }
            String party = (String) p.get("party");
            Map to = party != null ? store.findUser(party) : null;
            if (to != null && !method.equals("conferenceUpdated")) {
                party = (String) to.get("userid");
                if (method.equals("conferenceAddParty")) {
                    sip.dialOut((String) x.get("id"), party);
                }
                else {
                    sip.drop((String) x.get("id"), party);
                }
            }
            int event = method.equals("conferenceUpdated") ? ((Number) p.get("event")).intValue() : method.equals("conferenceAddParty") ? 1 : 2;
            List<String> parties = (List<String>) x.get("parties");
            parties.remove(party);
            if (event == 1) {
                parties.add(party);
            }
            pushConf(x, me, method.equals("conferenceUpdated") ? "conferenceUpdated" : "conferenceUpdate",
                    method.equals("conferenceUpdated") ? map("id", x.get("id"), "party", party, "event", event)
                            : map("id", x.get("id"), "number", party, "state", event == 1 ? 1 : 0));
            return true;
        }
        case "conferenceUpdateRequest": {
            Map x = conf(p);
            push((String) x.get("owner"), "conferenceUpdateRequest", map("id", x.get("id"), "user", me, "party", p.get("party"), "action", p.get("action")), null);
            return true;
        }
        case "conferenceSetSpeaker":
        case "conferenceAddSpeaker":
        case "conferenceRemoveSpeaker": {
            Map x = conf(p);
            List<String> speakers = strings(x.get("speakers"));
            if (!method.equals("conferenceAddSpeaker")) {
                speakers.clear();
            }
            if (!method.equals("conferenceRemoveSpeaker")) {
                speakers.add((String) p.get("party"));
            }
            x.put("speakers", speakers);
            return true;
        }
        case "conferenceSetOptions":
            conf(p).put("options", p);
            return true;
        case "setRecordingState":
            for (String x : sip.peersOf(me)) {
                push(x, "voiceRecording", map("rec", p.get("rec")), null);
            }
            return true;
        case "sendCallInfo":
            if (p.get("callinfo") instanceof Map) {
                push((String) p.get("userid"), "callinfo", (Map) p.get("callinfo"), null);
            }
            return true;
        case "getSIPAccounts":
            return new ArrayList<Map>(book(trunks, me).values());
        case "setSIPAccount": {
            Map x = new LinkedHashMap(p);
            x.put("oid", p.get("oid") != null ? p.get("oid") : Store.newId());
            x.put("state", 1);
            x.put("updated", now);
            book(trunks, me).put((String) x.get("oid"), x);
            return map("id", x.get("oid"), "state", 1, "description", x.get("name"));
        }
        case "setSIPAccountState": {
            Map x = book(trunks, me).get(p.get("oid"));
            if (x != null) {
                x.put("state", Boolean.TRUE.equals(p.get("enabled")) ? 1 : 0);
                x.put("updated", now);
                push(me, "trunkState", map("oid", x.get("oid"), "name", x.get("name"), "state", x.get("state")), c);
            }
            return true;
        }
        case "deleteSIPAccount":
            book(trunks, me).remove(p.get("oid"));
            return true;
        case "getSIPCredentials":
            if (u.get("sippass") == null || Boolean.TRUE.equals(p.get("reset"))) {
                u.put("sippass", Store.newId().substring(0, 12));
            }
            return map("user", me, "login", u.get("login"), "password", u.get("sippass"), "server", c.host);
        case "getActivitySubjects":
            return new ArrayList<String>(java.util.Arrays.asList("Call", "Meeting", "Task"));
        case "getActivities": {
            List<Map> list = new ArrayList<Map>();
            for (Map x : activities.values()) {
                if (x.get("userid").equals(p.get("userid")) && num(x.get("updated")) > num(p.get("since"))) {
                    list.add(x);
                }
            }
            return list;
        }
        case "createActivity":
        case "updateActivity":
        case "updateCallInfo": {
            Object id = method.equals("updateActivity") ? p.get("id") : p.get("activityid");
            Map x = activities.get(id);
            if (x == null) {
                x = map("id", Store.newId(), "owner", me, "timestart", now);
                activities.put((String) x.get("id"), x);
            }
            x.putAll(p);
            x.remove("activityid");
            x.put("updated", now);
            if (x.get("userid") == null) {
                x.put("userid", me);
            }
            return map("id", x.get("id"), "timestart", x.get("timestart"));
        }
        default:
            throw new Exception("UnknownMethod");
        }
    }

    private static double dist(Map loc, double lat, double lon) {
        double a = ((Number) loc.get("latitude")).doubleValue() - lat, b = ((Number) loc.get("longitude")).doubleValue() - lon;
        return a * a + b * b;
    }

    /** What changed for userid since a time (0: everything): the loadObjects / getEvents lists. */
    private Map events(String me, long since) {
        List<Map> cl = new ArrayList<Map>(), sl = new ArrayList<Map>(), ml = new ArrayList<Map>(), states = new ArrayList<Map>();
        for (Map x : book(contacts, me).values()) {
            if (num(x.get("updated")) > since && (since > 0 || x.get("deleted") == null)) {
                cl.add(contactView(x));
            }
            Map w = x.get("userid") != null ? user((String) x.get("userid")) : null;
            if (w != null && num(w.get("stime")) > since && x.get("deleted") == null) {
                states.add(map("userid", x.get("userid"), "state", presence((String) x.get("userid")), "note", w.get("note"), "stime", w.get("stime")));
            }
        }
        for (Sess s : sessions.values()) {
            boolean mine = s.parties.contains(me) || s.closed.containsKey(me);
            if (mine && s.updated > since && (since > 0 || !(s.deleted || Integer.valueOf(10).equals(s.closed.get(me))))) {
                Map v = sessView(me, s);
                if (since > 0) {
                    // the changed messages come in the same answer; a top would make the client take one as known
                    v.remove("top");
                }
                sl.add(v);
            }
        }
        if (since > 0) {
            for (Msg g : messages.values()) {
                if (g.updated > since && visible(me, g)) {
                    ml.add(msgView(me, g));
                }
            }
        }
        List<Map> tl = new ArrayList<Map>();
        for (Map x : book(trunks, me).values()) {
            if (num(x.get("updated")) > since) {
                tl.add(x);
            }
        }
        return map("contacts", cl, "sessions", sl, "messages", since > 0 ? ml : null, "states", states, "trunks", tl,
                "devices", devices(me), "state", presence(me), "contactgroups", new ArrayList<Map>(book(groups, me).values()), "systime", store.now());
    }
}
