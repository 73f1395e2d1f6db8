// Stand-in for the server (the real one cannot be had): one port, in memory, HTTP + WebSocket JSON API + WebSocket SIP.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Accepts connections on one port. Each connection's HTTP request head is read here: an
 * "Upgrade: websocket" request becomes a JSON API channel, or a SIP channel when the offered
 * subprotocol starts with "sip"; anything else is served as plain HTTP (files and /api/ commands).
 */
public class StandinServer {

    private final int port;
    private final File keystore;
    private final char[] keystorePassword;
    final Store store;
    final Api api;
    final Sip sip;
    private ServerSocket serverSocket;

    public StandinServer(int port, File usersFile, File keystore, char[] keystorePassword) {
        this.port = port;
        this.keystore = keystore;
        this.keystorePassword = keystorePassword;
        this.store = new Store(usersFile);
        this.sip = new Sip(store);
        this.api = new Api(store, sip);
    }

    public void start() throws Exception {
        if (keystore == null) {
            serverSocket = new ServerSocket(port);
        }
        else {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, keystorePassword);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, keystorePassword);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            serverSocket = ctx.getServerSocketFactory().createServerSocket(port);
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket s = serverSocket.accept();
                        Thread c = new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "standin-conn");
                        c.setDaemon(true);
                        c.start();
                    }
                    catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "standin-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        }
        catch (IOException e) {
        }
        api.closeAll();
        sip.closeAll();
    }

    /** Sent verification codes (the stand-in's SMS): the last code sent for a login, or null. */
    public String sentCode(String login) {
        return store.sentCode(login);
    }

    /** Settings: system properties standin.port, standin.users, standin.keystore, standin.keystorePassword, or args in that order. */
    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : System.getProperty("standin.port", "8080");
        String users = args.length > 1 ? args[1] : System.getProperty("standin.users", "stubs/users.json");
        String ks = args.length > 2 ? args[2] : System.getProperty("standin.keystore");
        String pw = args.length > 3 ? args[3] : System.getProperty("standin.keystorePassword", "");
        StandinServer server = new StandinServer(Integer.parseInt(port), new File(users),
                ks != null ? new File(ks) : null, pw.toCharArray());
        server.start();
        System.out.println("stand-in server on port " + server.getPort() + (ks != null ? " (TLS)" : ""));
        Thread.currentThread().join();
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null || line.length() == 0) {
                s.close();
                return;
            }
            String[] req = line.split(" ");
            Map<String, String> head = new LinkedHashMap<String, String>();
            while ((line = readLine(in)) != null && line.length() > 0) {
                int i = line.indexOf(':');
                if (i > 0) {
                    head.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
                }
            }
            if ("websocket".equalsIgnoreCase(head.get("upgrade"))) {
                upgrade(s, in, out, head);
            }
            else {
                http(s, in, out, req[0], req[1], head);
            }
        }
        catch (Exception e) {
            try {
                s.close();
            }
            catch (IOException e1) {
            }
        }
    }

    private void upgrade(Socket s, InputStream in, OutputStream out, Map<String, String> head) throws Exception {
        String offered = head.get("sec-websocket-protocol");
        String protocol = offered != null ? offered.split(",")[0].trim() : null;
        boolean isSip = protocol != null && protocol.startsWith("sip");
        String userid = null;
        if (!isSip) {
            String[] cred = basic(head.get("authorization"));
            userid = cred == null ? null : store.authenticate(cred[0], cred[1]);
            if (userid == null || userid.startsWith("!")) {
                boolean forbidden = userid != null;
                respond(out, forbidden ? "403 Forbidden" : "401 Unauthorized",
                        forbidden ? "" : "WWW-Authenticate: Basic realm=\"standin\"\r\n", null, null);
                s.close();
                return;
            }
        }
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                (head.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        String resp = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n" + (protocol != null ? "Sec-WebSocket-Protocol: " + protocol + "\r\n" : "") + "\r\n";
        out.write(resp.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Conn conn = new Conn(s, in, out, userid);
        if (isSip) {
            sip.run(conn);
        }
        else {
            conn.termid = store.deviceOf(basic(head.get("authorization"))[0]);
            conn.host = head.get("host");
            api.run(conn);
        }
    }

    private void http(Socket s, InputStream in, OutputStream out, String method, String target, Map<String, String> head) throws Exception {
        if ("100-continue".equalsIgnoreCase(head.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        byte[] body = readBody(in, head);
        if (target.startsWith("http")) {
            target = target.substring(target.indexOf('/', target.indexOf("//") + 2));
        }
        String path = target;
        Map<String, String> query = new LinkedHashMap<String, String>();
        int q = target.indexOf('?');
        if (q >= 0) {
            path = target.substring(0, q);
            for (String kv : target.substring(q + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) {
                    query.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
                }
            }
        }
        path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith("api/") && method.equals("POST")) {
            Object[] r = store.preLogin(path.substring(4), new String(body, StandardCharsets.UTF_8));
            respond(out, (String) r[0], "Content-Type: application/json\r\n", ((String) r[1]).getBytes(StandardCharsets.UTF_8), null);
            s.close();
            return;
        }
        String[] cred = basic(head.get("authorization"));
        String userid = cred == null ? null : store.authenticate(cred[0], cred[1]);
        if (userid == null || userid.startsWith("!")) {
            respond(out, userid != null ? "403 Forbidden" : "401 Unauthorized",
                    userid != null ? "" : "WWW-Authenticate: Basic realm=\"standin\"\r\n", null, null);
        }
        else if (method.equals("PUT")) {
            String id = store.putFile(userid, path, body, query.get("filename"));
            if (id.endsWith("-$AVATAR$")) {
                api.avatarChanged(userid);
            }
            respond(out, "200 OK", "", null, null);
        }
        else if (method.equals("POST") && path.equals("setCustomerConsent")) {
            String name = query.get("filename");
            String cd = head.get("content-disposition");
            if (name == null && cd != null && cd.contains("filename=")) {
                name = cd.substring(cd.indexOf("filename=") + 9).replace("\"", "").trim();
            }
            String customer = query.get("customerid");
            store.putConsent(customer, name != null ? name : "consent-" + customer, body);
            api.consentGiven(userid, customer, query.get("basis"));
            respond(out, "200 OK", "", null, null);
        }
        else if (method.equals("GET")) {
            if (path.equals("consent") && query.containsKey("customerid")) {
                path = "consent?customerid=" + query.get("customerid");
            }
            else if (path.equals("$AVATAR$")) {
                path = (query.containsKey("userid") ? query.get("userid") : userid) + "-$AVATAR$";
            }
            Object[] f = store.getFile(userid, path);
            if (f == null) {
                respond(out, "404 Not Found", "", null, null);
            }
            else {
                respond(out, "200 OK", "Content-Type: application/octet-stream\r\n", (byte[]) f[0],
                        f[3] != null ? "Content-Disposition: attachment; filename=\"" + f[3] + "\"\r\n" : null);
            }
        }
        else {
            respond(out, "405 Method Not Allowed", "", null, null);
        }
        s.close();
    }

    private static void respond(OutputStream out, String status, String headers, byte[] body, String extra) throws IOException {
        if (body == null) {
            body = new byte[0];
        }
        String h = "HTTP/1.1 " + status + "\r\n" + headers + (extra != null ? extra : "") + "Content-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(h.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static String[] basic(String auth) {
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int i = s.indexOf(':');
        return i < 0 ? null : new String[] {s.substring(0, i), s.substring(i + 1)};
    }

    private static byte[] readBody(InputStream in, Map<String, String> head) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(head.get("transfer-encoding"))) {
            int n;
            while ((n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                buf.write(readFully(in, n));
                readLine(in);
            }
            while (readLine(in).length() > 0) {
            }
        }
        else if (head.containsKey("content-length")) {
            buf.write(readFully(in, Integer.parseInt(head.get("content-length"))));
        }
        return buf.toByteArray();
    }

    static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0; off < n;) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new IOException("closed");
            }
            off += r;
        }
        return b;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return sb.length() > 0 ? sb.toString() : null;
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
