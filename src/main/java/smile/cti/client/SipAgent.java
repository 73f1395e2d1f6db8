package smile.cti.client;

import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.Hop;
import com.smile.telephony.sip.stack.MessageChannel;
import com.smile.telephony.sip.stack.SipStack;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import smile.util.ResourceStore;

/**
 * The engine's SIP user agent: the client-role stack with one WebSocket channel to the server. It
 * registers the user and hands every other message to the engine; the helpers build requests,
 * responses and the small SDP bodies of the calls.
 */
class SipAgent extends SipStack {

    private static final Random random = new Random();

    private Engine engine;
    private Hop hop;
    private String domain;
    private String userAgent;
    private String viaHost = newId() + ".invalid";
    private String regCallId = newId();
    private String regTag = newId();
    private long regSeq;
    private Response regResponse;
    private boolean registered;

    /**
     * server is "host:port"; the hop is ws, or wss with TLS. userAgent (the product title) goes
     * in the User-Agent header.
     */
    SipAgent(Engine engine, String server, String proxy, boolean tls, String userAgent) {
        super(true, proxy);
        this.engine = engine;
        this.userAgent = userAgent;
        int n = server.lastIndexOf(':');
        domain = n > 0 ? server.substring(0, n) : server;
        int port = n > 0 ? Integer.parseInt(server.substring(n + 1)) : (tls ? 443 : 80);
        hop = new Hop(domain, port, tls ? "wss" : "ws");
    }

    static String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    String getDomain() {
        return domain;
    }

    boolean isRegistered() {
        return registered;
    }

    String getContact(String user) {
        return "<sip:" + user + "@" + viaHost + ";transport=" + hop.getTransport() + ">";
    }

    /**
     * A number becomes sip:number@domain; a SIP URI, or a number with '@', is kept.
     */
    String toUri(String number) {
        if (number.startsWith("sip:"))
            return number;
        return "sip:" + number + (number.indexOf('@') == -1 ? "@" + domain : "");
    }

    void send(Message message) throws Exception {
        sendMessage(message, hop);
    }

    Request createRequest(String method, String uri, String from, String to, String callId, long seq) {
        Request request = new Request(method + " " + uri + " SIP/2.0");
        request.addHeader("Via: SIP/2.0/" + hop.getTransport().toUpperCase() + " " + viaHost + ";branch=z9hG4bK" + newId() + ";rport");
        request.addHeader("Max-Forwards: 70");
        request.addHeader("From: " + from);
        request.addHeader("To: " + to);
        request.addHeader("Call-ID: " + callId);
        request.addHeader("CSeq: " + seq + " " + method);
        if (userAgent != null)
            request.addHeader("User-Agent: " + userAgent);
        return request;
    }

    /**
     * A request sharing the Via (branch), From, To and Call-ID of an INVITE, as CANCEL is.
     */
    Request createRequest(String method, Request invite) {
        Request request = new Request(method + " " + invite.getRequestURI() + " SIP/2.0");
        copyHeaders(invite, request, new String[] {"Via", "Max-Forwards", "From", "To", "Call-ID"});
        request.addHeader("CSeq: " + invite.getCSeq().getSequenceNumber() + " " + method);
        return request;
    }

    /**
     * A response with the request's Via, From, To (tagged with toTag unless it has a tag), Call-ID
     * and CSeq.
     */
    Response createResponse(Request request, int code, String reason, String toTag) {
        Response response = new Response(code, reason);
        copyHeaders(request, response, new String[] {"Via", "From", "To", "Call-ID", "CSeq"});
        String to = response.getHeader("To");
        if (toTag != null && getParameter(to, "tag") == null)
            response.setHeader("To", to + ";tag=" + toTag);
        return response;
    }

    void reply(Request request, int code, String reason, String toTag) throws Exception {
        send(createResponse(request, code, reason, toTag));
    }

    /**
     * Copies every header of these names, in order; Message gives the first value only, so the
     * encoded head is read.
     */
    private static void copyHeaders(Message from, Message to, String[] names) {
        String[] lines = from.toString().split("\r\n");
        for (int i = 1; i < lines.length && lines[i].length() > 0; i++) {
            for (int j = 0; j < names.length; j++) {
                if (lines[i].regionMatches(true, 0, names[j] + ":", 0, names[j].length() + 1))
                    to.addHeader(lines[i]);
            }
        }
    }

    /**
     * Sends REGISTER (expires 0 removes the binding) and waits up to 5 s for the final answer.
     */
    synchronized boolean register(String user, int expires) throws Exception {
        String aor = "<sip:" + user + "@" + domain + ">";
        Request request = createRequest("REGISTER", "sip:" + domain, aor + ";tag=" + regTag, aor, regCallId, ++regSeq);
        request.addHeader("Contact: " + getContact(user));
        request.addHeader("Expires: " + expires);
        regResponse = null;
        send(request);
        long end = System.currentTimeMillis() + 5000;
        for (long now; regResponse == null && (now = System.currentTimeMillis()) < end;)
            wait(end - now);
        registered = expires > 0 && regResponse != null && regResponse.getStatusCode() / 100 == 2;
        ResourceStore.toLog("SIP register " + user + " expires=" + expires + " answer="
                + (regResponse != null ? regResponse.getStatusCode() + " " + regResponse.getReasonPhrase() : null));
        return registered;
    }

    public void processMessage(Message message, MessageChannel channel) {
        if (message instanceof Request) {
            engine.processRequest((Request) message);
        }
        else if (regCallId.equals(message.getHeader("Call-ID"))) {
            Response response = (Response) message;
            synchronized (this) {
                if (response.getStatusCode() >= 200 && message.getCSeq().getSequenceNumber() == regSeq) {
                    regResponse = response;
                    notifyAll();
                }
            }
        }
        else {
            engine.processResponse((Response) message);
        }
    }

    public void onConnectionLost(String host) {
        ResourceStore.toLog("SIP connection lost to " + host);
        registered = false;
        engine.sipConnectionLost();
    }

    /**
     * The URI of a From, To or Contact value: inside <...>, or up to the first ';'.
     */
    static String getUri(String value) {
        int i = value.indexOf('<');
        if (i != -1)
            return value.substring(i + 1, value.indexOf('>', i));
        i = value.indexOf(';');
        return (i != -1 ? value.substring(0, i) : value).trim();
    }

    /**
     * The user part of a SIP URI (the whole URI without its scheme when it has none).
     */
    static String getUser(String uri) {
        if (uri.startsWith("sip:") || uri.startsWith("sips:"))
            uri = uri.substring(uri.indexOf(':') + 1);
        int i = uri.indexOf('@');
        if (i == -1)
            i = uri.indexOf(';');
        return i != -1 ? uri.substring(0, i) : uri;
    }

    /**
     * The quoted or plain display name in front of <...>, or null.
     */
    static String getDisplayName(String value) {
        int i = value.indexOf('<');
        if (i <= 0)
            return null;
        String name = value.substring(0, i).trim();
        if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1)
            name = name.substring(1, name.length() - 1);
        return name.length() > 0 ? name : null;
    }

    /**
     * A header parameter after the URI, e.g. the tag of From or To.
     */
    static String getParameter(String value, String name) {
        int i = value.indexOf('>');
        String[] params = value.substring(i + 1).split(";");
        for (int j = 0; j < params.length; j++) {
            String[] nv = params[j].trim().split("=", 2);
            if (nv.length == 2 && nv[0].equalsIgnoreCase(name))
                return nv[1].trim();
        }
        return null;
    }

    static byte[] createSdp(String direction, boolean video) {
        String sdp = "v=0\r\no=- " + System.currentTimeMillis() + " 1 IN IP4 0.0.0.0\r\ns=-\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
                + "m=audio 9 RTP/AVP 0\r\na=" + direction + "\r\n"
                + (video ? "m=video 9 RTP/AVP 96\r\na=" + direction + "\r\n" : "");
        return sdp.getBytes(StandardCharsets.UTF_8);
    }

    static void setSdp(Message message, String direction, boolean video) {
        message.setHeader("Content-Type", "application/sdp");
        message.setContentBytes(createSdp(direction, video));
    }

    /**
     * The media direction of an SDP body: sendrecv when none is given.
     */
    static String getDirection(Message message) {
        String sdp = getBody(message);
        String[] directions = {"sendonly", "recvonly", "inactive"};
        for (int i = 0; i < directions.length; i++) {
            if (sdp.indexOf("a=" + directions[i]) != -1)
                return directions[i];
        }
        return "sendrecv";
    }

    static boolean hasVideo(Message message) {
        return getBody(message).indexOf("m=video") != -1;
    }

    static String getBody(Message message) {
        byte[] content = message.getContentBytes();
        return content != null ? new String(content, StandardCharsets.UTF_8) : "";
    }
}
