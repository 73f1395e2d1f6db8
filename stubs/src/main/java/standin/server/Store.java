// Stand-in for the server: its users, device logins, stored files and the pre-login commands, in memory.
package standin.server;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

class Store {

    static final ObjectMapper JSON = JsonMapper.builder().enable(JsonReadFeature.ALLOW_JAVA_COMMENTS).build();

    /** userid -> user record: the profile keys plus password (and disabled). */
    final Map<String, Map> users = new LinkedHashMap<String, Map>();
    /** termid -> device {termid, userid, termpass, devinfo, ...}. */
    final Map<String, Map> devices = new LinkedHashMap<String, Map>();
    /** stored id -> {byte[] data, Long time, String owner, String filename}. */
    private final Map<String, Object[]> files = new LinkedHashMap<String, Object[]>();
    /** login -> {code, params} of a registration or password reset waiting for its code. */
    private final Map<String, Map> pending = new HashMap<String, Map>();
    private final Random random = new SecureRandom();
    private long last;

    Store(File usersFile) {
        try {
            for (Object o : JSON.readValue(usersFile, List.class)) {
                Map u = new LinkedHashMap((Map) o);
                users.put((String) u.get("userid"), u);
            }
        }
        catch (Exception e) {
            throw new IllegalArgumentException("users file " + usersFile + ": " + e);
        }
    }

    /** Server time in ms, strictly increasing so that "changed since" never misses a change. */
    synchronized long now() {
        last = Math.max(System.currentTimeMillis(), last + 1);
        return last;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The user whose userid, login, extension or number is key, or null. */
    synchronized Map findUser(String key) {
        if (key == null) {
            return null;
        }
        if (users.containsKey(key)) {
            return users.get(key);
        }
        for (Map u : users.values()) {
            if (key.equalsIgnoreCase((String) u.get("login")) || key.equals(u.get("extension")) || key.equals(u.get("number"))) {
                return u;
            }
        }
        return null;
    }

    /** The userid for a user or device login and its password; "!"+userid for a disabled user; null when refused. */
    synchronized String authenticate(String login, String password) {
        Map d = devices.get(login);
        Map u = d != null && password.equals(d.get("termpass")) ? users.get(d.get("userid")) : null;
        if (u == null) {
            u = findUser(login);
            if (u == null || !password.equals(u.get("password"))) {
                return null;
            }
        }
        String userid = (String) u.get("userid");
        return Boolean.TRUE.equals(u.get("disabled")) ? "!" + userid : userid;
    }

    /** login when it is a device login, else null. */
    synchronized String deviceOf(String login) {
        return devices.containsKey(login) ? login : null;
    }

    /** Binds a device login (termid) to the user with a new generated termpass, and returns the termpass. */
    synchronized String newDevice(String userid, String termid, String devinfo) {
        Map d = new LinkedHashMap();
        d.put("termid", termid);
        d.put("userid", userid);
        d.put("termpass", newId());
        d.put("devinfo", devinfo);
        devices.put(termid, d);
        return (String) d.get("termpass");
    }

    synchronized String putFile(String userid, String name, byte[] data, String filename) {
        String id = name.contains("/") ? name : userid + "-" + name;
        files.put(id, new Object[] {data, now(), userid, filename});
        return id;
    }

    synchronized void putConsent(String customerid, String filename, byte[] data) {
        files.put("consent?customerid=" + customerid, new Object[] {data, now(), customerid, filename});
    }

    /** A stored file by its id, the caller's own name, the newest one stored under that name by anyone, or (a preview "x.jpg") the file x. */
    synchronized Object[] getFile(String userid, String name) {
        Object[] f = files.get(name);
        if (f == null) {
            f = files.get(userid + "-" + name);
        }
        if (f == null) {
            for (Map.Entry<String, Object[]> e : files.entrySet()) {
                if (e.getKey().endsWith("-" + name) && (f == null || (Long) e.getValue()[1] >= (Long) f[1])) {
                    f = e.getValue();
                }
            }
        }
        if (f == null && name.endsWith(".jpg")) {
            f = getFile(userid, name.substring(0, name.length() - 4));
        }
        return f;
    }

    synchronized boolean deleteFile(String id) {
        return files.remove(id) != null;
    }

    /** {id, owner, size, time} of the files stored by owner (null: everybody's) whose id contains one of the filters. */
    synchronized List<Map> listFiles(String owner, List filters) {
        List<Map> list = new ArrayList<Map>();
        for (Map.Entry<String, Object[]> e : files.entrySet()) {
            Object[] f = e.getValue();
            boolean match = filters == null || filters.isEmpty();
            for (int i = 0; !match && i < filters.size(); i++) {
                match = e.getKey().toLowerCase().contains(String.valueOf(filters.get(i)).toLowerCase());
            }
            if ((owner == null || owner.equals(f[2])) && match && !e.getKey().startsWith("consent?")) {
                list.add(Api.map("id", e.getKey(), "owner", f[2], "size", ((byte[]) f[0]).length, "time", f[1]));
            }
        }
        return list;
    }

    /** {file, date} of the files under dir, directly or in its subfolder for os. */
    synchronized List<Map> listUpdates(String dir, String os) {
        List<Map> list = new ArrayList<Map>();
        for (Map.Entry<String, Object[]> e : files.entrySet()) {
            String id = e.getKey();
            if (id.startsWith(dir)) {
                String rest = id.substring(dir.length());
                if (!rest.contains("/") || (os != null && rest.startsWith(os + "/") && rest.indexOf('/') == rest.lastIndexOf('/'))) {
                    list.add(Api.map("file", rest, "date", e.getValue()[1]));
                }
            }
        }
        return list;
    }

    synchronized String sentCode(String login) {
        Map p = pending.get(login);
        return p != null ? (String) p.get("code") : null;
    }

    /** The profile of a user as its owner sees it: everything but the password. */
    synchronized Map profile(String userid) {
        Map p = new LinkedHashMap(users.get(userid));
        p.remove("password");
        p.remove("disabled");
        p.remove("sippass");
        for (String k : new String[] {"settings", "features", "email_signatures"}) {
            if (!(p.get(k) instanceof Map)) {
                p.put(k, new LinkedHashMap());
            }
        }
        if (!(p.get("services") instanceof List)) {
            p.put("services", new ArrayList());
        }
        return p;
    }

    /** POST /api/<method> before login: returns {HTTP status, JSON answer}. */
    Object[] preLogin(String method, String body) {
        try {
            Map p = body.trim().length() > 0 ? JSON.readValue(body, Map.class) : new HashMap();
            return new Object[] {"200 OK", JSON.writeValueAsString(preLogin(method, p))};
        }
        catch (Exception e) {
            try {
                return new Object[] {"400 Bad Request", JSON.writeValueAsString(Api.map("error", Api.map("message", e.getMessage())))};
            }
            catch (Exception e1) {
                return new Object[] {"500 Internal Server Error", "{}"};
            }
        }
    }

    private synchronized Map preLogin(String method, Map p) throws Exception {
        String login = (String) (p.get("login") != null ? p.get("login") : p.get("phone") != null ? p.get("phone") : p.get("email"));
        if (login == null) {
            throw new Exception("InvalidParameters");
        }
        Map u = findUser(login);
        if (method.equals("findLogin")) {
            return u != null ? Api.map("code", 0, "userid", u.get("userid"), "name", u.get("name"))
                    : Api.map("code", 1, "message", "NotFound");
        }
        if (method.equals("registrationRequest")) {
            if (u != null && p.get("password") != null) {
                if (!p.get("password").equals(u.get("password"))) {
                    throw new Exception("Unauthorized");
                }
                return registered(u, p);
            }
            sendCode(login, p);
            return Api.map("code", 1, "message", "CodeSent");
        }
        if (method.equals("codeRequest")) {
            if (u == null && !pending.containsKey(login)) {
                throw new Exception("NotFound");
            }
            sendCode(login, p);
            return Api.map("code", 0, "message", "CodeSent");
        }
        if (method.equals("resetPassword")) {
            if (u == null) {
                throw new Exception("NotFound");
            }
            if (p.get("code") == null) {
                sendCode(login, p);
                return Api.map("code", 1, "message", "CodeSent");
            }
            checkCode(login, p);
            u.put("password", p.get("password"));
            return Api.map("code", 0, "message", "OK");
        }
        if (method.equals("registrationComplete")) {
            Map params = new LinkedHashMap((Map) checkCode(login, p).get("params"));
            params.putAll(p);
            if (u == null) {
                String userid;
                for (int n = users.size() + 1; users.containsKey(userid = "u" + (1000 + n)); n++) {
                }
                u = new LinkedHashMap();
                u.put("userid", userid);
                u.put("login", login);
                u.put("name", params.get("name") != null ? params.get("name") : login);
                u.put("password", params.get("password") != null ? params.get("password") : newId().substring(0, 8));
                users.put(userid, u);
            }
            return registered(u, params);
        }
        throw new Exception("UnknownMethod");
    }

    private void sendCode(String login, Map p) {
        Map old = pending.get(login);
        String code = String.valueOf(1000 + random.nextInt(9000));
        pending.put(login, Api.map("code", code, "params", old != null && !p.containsKey("termid") ? old.get("params") : p));
        System.out.println("stand-in server: verification code for " + login + " is " + code);
    }

    private Map checkCode(String login, Map p) throws Exception {
        Map pend = pending.get(login);
        if (pend == null || !pend.get("code").equals(String.valueOf(p.get("code")))) {
            throw new Exception("InvalidCode");
        }
        pending.remove(login);
        return pend;
    }

    private Map registered(Map u, Map p) throws Exception {
        if (Boolean.TRUE.equals(u.get("disabled"))) {
            throw new Exception("Forbidden");
        }
        if (p.get("termid") == null) {
            throw new Exception("InvalidParameters");
        }
        Map r = profile((String) u.get("userid"));
        r.put("termpass", newDevice((String) u.get("userid"), (String) p.get("termid"), (String) p.get("devinfo")));
        r.put("code", 0);
        return r;
    }
}
