/*
 * Tracks one call line and drives the SIP dialog of its call. call() and incoming() set the
 * dialog's Call-ID, tags, URIs, target and CSeq counter. Answering, hold, video changes, digits,
 * transfers and drops send requests built from those values, while processRequest and
 * processResponse react to what the peer sends. Every state change goes through engine.setState,
 * and media through engine.startMedia and stopMedia. Hold and resume take two steps: hold()
 * records the wanted state in holding and sends a re-INVITE, and only the 2xx to that INVITE flips
 * held and the line state.
 */
package smile.cti.client;

import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import smile.cti.phone.Line;
import smile.cti.phone.LinePane;
import smile.util.ResourceStore;

/**
 * One line of the engine and the SIP dialog of its call. States are those of LineInfo: 0 idle, 1
 * outgoing, 2 ringing, 3 connected, 4 held, 8 dropped. The call methods run under the engine's
 * lock.
 */
class EngineLine implements Line, LineEventListener {

    private Engine engine;
    String name;
    LinePane pane;
    int state;
    String number, calledName;
    boolean video, held, autoconnect, declined;
    /**
     * The hold state asked for by the last re-INVITE; when its 2xx arrives, a difference from held
     * switches the line between 3 and 4.
     */
    private boolean holding;
    /**
     * Number of the push-announced call this line is kept for, valid only until reservedUntil.
     */
    private String reservedFor;
    private long reservedUntil;
    // the dialog
    String callId;
    private String localTag, remoteTag, localUri, remoteUri, target;
    /**
     * CSeq of the last request this side sent in the dialog; each new request takes ++seq, and an
     * ACK reuses its INVITE's number.
     */
    private long seq;
    /**
     * The last INVITE sent, or the INVITE received for an incoming call; INVITE responses whose
     * CSeq differs from it are ignored.
     */
    private Request invite;

    EngineLine(Engine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public LinePane getLinePane() {
        return pane;
    }

    public void setConnectedNumber(String number) {
        // Assumes the pane is a LineInfo; any other pane type makes the cast throw
        // ClassCastException.
        this.number = number;
        ((LineInfo) pane).setConnectedNumber(number);
    }

    /**
     * The app or the native call UI marking a held line resumed (9) resumes its call.
     */
    public void stateChanged(LineInfo lineInfo) {
        if (lineInfo.getState() == 9 && state == 4)
            engine.resumeCall(name);
    }

    public void setRecording(LineInfo lineInfo, boolean recording) {
        ResourceStore.toLog(name + " server recording=" + recording);
    }

    boolean isIdle() {
        // A reserved line counts as busy, so a call announced by push keeps this line until the
        // reservation lapses or is cleared.
        return state == 0 && !isReserved();
    }

    boolean isReserved() {
        // The reservation lapses by the clock alone; reservedFor itself stays set until a call,
        // incoming call or drop clears it.
        return reservedFor != null && System.currentTimeMillis() < reservedUntil;
    }

    /**
     * Keeps the idle line for a call a VoIP push announced, for 30 s.
     */
    void reserve(String number) {
        reservedFor = number;
        reservedUntil = System.currentTimeMillis() + 30000;
    }

    boolean isReservedFor(String number) {
        return isReserved() && reservedFor.equals(number);
    }

    private SipAgent agent() {
        return engine.getAgent();
    }

    private Request newRequest(String method, long cseq) {
        // From always carries our tag, and To carries the remote tag only once it is known, so the
        // first INVITE goes out with an untagged To.
        return agent().createRequest(method, target, localUri + ";tag=" + localTag,
                remoteUri + (remoteTag != null ? ";tag=" + remoteTag : ""), callId, cseq);
    }

    private void send(Request request) {
        try {
            // Send failures are logged and swallowed, so callers go on as if the request went out.
            agent().send(request);
        }
        catch (Exception e) {
            ResourceStore.error(name + " " + request.getMethod(), e);
        }
    }

    private void reply(Request request, int code, String reason) {
        try {
            agent().reply(request, code, reason, localTag);
        }
        catch (Exception e) {
            ResourceStore.error(name + " reply " + code, e);
        }
    }

    void call(String number, boolean video) {
        this.number = number;
        this.video = video;
        calledName = null;
        held = autoconnect = false;
        reservedFor = null;
        // State 1 is set before the agent check so that end(), which does nothing at state 0, can
        // take the line through 8 back to idle.
        engine.setState(this, 1, null);
        if (agent() == null) {
            end("NotConnected");
            return;
        }
        String user = engine.getSipUser();
        callId = SipAgent.newId();
        localTag = SipAgent.newId();
        remoteTag = null;
        seq = 0;
        String display = engine.getDisplayName();
        // For display name Desk, user 100 and domain d this gives "Desk" <sip:100@d>; without a
        // display name it is just <sip:100@d>.
        localUri = (display != null ? "\"" + display + "\" " : "") + "<sip:" + user + "@" + agent().getDomain() + ">";
        target = agent().toUri(number);
        remoteUri = "<" + target + ">";
        // The first request of the dialog gets CSeq 1.
        invite = newRequest("INVITE", ++seq);
        invite.addHeader("Contact: " + agent().getContact(user));
        SipAgent.setSdp(invite, "sendrecv", video);
        try {
            agent().send(invite);
        }
        catch (Exception e) {
            ResourceStore.error(name + " INVITE", e);
            // A failed INVITE send ends the call at once as NotConnected.
            end("NotConnected");
        }
    }

    void incoming(Request request) {
        String from = request.getHeader("From");
        invite = request;
        callId = request.getHeader("Call-ID");
        held = false;
        reservedFor = null;
        remoteTag = SipAgent.getParameter(from, "tag");
        remoteUri = "<" + SipAgent.getUri(from) + ">";
        localUri = "<" + SipAgent.getUri(request.getHeader("To")) + ">";
        localTag = SipAgent.newId();
        String contact = request.getHeader("Contact");
        // Later requests go to the caller's Contact URI, or to its From URI when there is no
        // Contact.
        target = SipAgent.getUri(contact != null ? contact : from);
        // The CSeq counter is for this side's own requests and starts over for each incoming
        // dialog.
        seq = 0;
        number = SipAgent.getUser(SipAgent.getUri(from));
        calledName = SipAgent.getUser(SipAgent.getUri(request.getHeader("To")));
        video = SipAgent.hasVideo(request);
        reply(request, 180, "Ringing");
        String display = SipAgent.getDisplayName(from);
        // The ringing line shows the caller's display name, or the number when From has none.
        engine.setState(this, 2, display != null ? display : number);
    }

    void answer(boolean withVideo) {
        // Only a ringing call can be answered; in any other state nothing is sent.
        if (state != 2)
            return;
        // Video is used only if both the offer had it and the user wants it; an audio-only offer
        // stays audio even if withVideo is true.
        video = video && withVideo;
        Response response = agent().createResponse(invite, 200, "OK", localTag);
        response.addHeader("Contact: " + agent().getContact(engine.getSipUser()));
        SipAgent.setSdp(response, "sendrecv", video);
        try {
            agent().send(response);
        }
        catch (Exception e) {
            ResourceStore.error(name + " answer", e);
            end("NotConnected");
            return;
        }
        // The line becomes connected only after the 200 was sent; a failed send has already ended
        // the call.
        engine.setState(this, 3, null);
        engine.startMedia(this);
        focus(invite.getHeader("Contact"));
    }

    /**
     * A call with a conference focus (its Contact has ;isfocus) is a conference (19).
     */
    private void focus(String contact) {
        if (contact != null && contact.contains(";isfocus"))
            engine.event(this, 19, number, video ? "videoconference" : "conference");
    }

    void reject() {
        // the call a push announced, not arrived yet, is declined when it does
        declined = state == 0 && isReserved();
        // Only a ringing call gets a 603; declined is rewritten first on every call, so rejecting
        // a ringing call sets it to false.
        if (state != 2)
            return;
        reply(invite, 603, "Decline");
        end(null);
    }

    /**
     * Cancels an outgoing call, rejects a ringing one, hangs up a connected or held one.
     */
    void drop() {
        reservedFor = null;
        autoconnect = false;
        // Without an agent no signalling is possible, so the line just goes back to idle.
        if (agent() == null) {
            end(null);
            return;
        }
        switch (state) {
            case 1:
                // The outgoing call ends locally at once, without waiting for the answer to the
                // CANCEL.
                send(agent().createRequest("CANCEL", invite));
                end(null);
                break;
            case 2:
                // A ringing call is declined with 603, the same as reject().
                reject();
                break;
            case 3:
            case 4:
                send(newRequest("BYE", ++seq));
                end(null);
                break;
        }
    }

    /**
     * Hold (sendonly) or resume (sendrecv) by re-INVITE; the state follows the 200.
     */
    void hold(boolean on) {
        // Hold only works from connected (3) and resume only from held (4); hold(true) on a held
        // line returns without sending.
        if (state != (on ? 3 : 4) || agent() == null)
            return;
        holding = on;
        // The state is not changed here; processResponse switches it when the 2xx arrives.
        reinvite(on ? "sendonly" : "sendrecv");
    }

    private void reinvite(String direction) {
        // Replacing invite makes processResponse match only the response to this re-INVITE's CSeq.
        invite = newRequest("INVITE", ++seq);
        invite.addHeader("Contact: " + agent().getContact(engine.getSipUser()));
        SipAgent.setSdp(invite, direction, video);
        send(invite);
    }

    /**
     * A video change on the connected call, by re-INVITE with or without the video stream.
     */
    void setVideo(boolean on) {
        if (state != 3 || video == on || agent() == null)
            return;
        video = on;
        // With holding false, the 2xx to this re-INVITE finds held equal to holding on the
        // connected line and does not change the hold state.
        holding = false;
        reinvite("sendrecv");
    }

    void sendDigit(char key) {
        if (agent() == null)
            return;
        Request info = newRequest("INFO", ++seq);
        info.setHeader("Content-Type", "application/dtmf-relay");
        // For key 5 the body is "Signal=5\r\nDuration=160\r\n".
        info.setContentBytes(("Signal=" + key + "\r\nDuration=160\r\n").getBytes());
        send(info);
    }

    /**
     * Asks the other party to call the number (the server passes REFER on); it then ends this
     * call with BYE.
     */
    void refer(String number) {
        if (agent() == null)
            return;
        Request refer = newRequest("REFER", ++seq);
        refer.addHeader("Refer-To: <" + agent().toUri(number) + ">");
        refer.addHeader("Referred-By: " + localUri);
        send(refer);
    }

    /**
     * Back to idle through 8 (dropped); reason, e.g. a SIP reason phrase, goes with state 8.
     */
    void end(String reason) {
        if (state == 0)
            return;
        // Media stops before the dropped state is reported; callId and invite are cleared between
        // the 8 and the 0.
        engine.stopMedia(this);
        engine.setState(this, 8, reason);
        callId = null;
        invite = null;
        held = holding = autoconnect = false;
        engine.setState(this, 0, null);
    }

    void processRequest(Request request) {
        String method = request.getMethod();
        if (method.equals("INVITE")) {
            // a re-INVITE: hold or resume by the other party, or a video change
            if (state != 3 && state != 4)
                return;
            String direction = SipAgent.getDirection(request);
            // The answer mirrors the offer: sendonly gets recvonly, recvonly gets sendonly, and
            // sendrecv or inactive stay as offered.
            String answer = direction.equals("sendonly") ? "recvonly" : direction.equals("recvonly") ? "sendonly" : direction;
            // While this side holds the call, a sendrecv offer is answered sendonly so the hold
            // stays.
            if (held && answer.equals("sendrecv"))
                answer = "sendonly";
            video = SipAgent.hasVideo(request);
            String contact = request.getHeader("Contact");
            if (contact != null)
                target = SipAgent.getUri(contact);
            Response response = agent().createResponse(request, 200, "OK", localTag);
            response.addHeader("Contact: " + agent().getContact(engine.getSipUser()));
            SipAgent.setSdp(response, answer, video);
            try {
                agent().send(response);
            }
            catch (Exception e) {
                ResourceStore.error(name + " re-INVITE", e);
            }
            // The peer's hold only changes the line's description ("Held", or empty on resume),
            // not its state.
            engine.describe(this, direction.equals("sendrecv") ? "" : "Held");
        }
        else if (method.equals("BYE")) {
            reply(request, 200, "OK");
            end(null);
        }
        else if (method.equals("CANCEL")) {
            reply(request, 200, "OK");
            if (state == 2) {
                // The ringing INVITE is also finished with 487 before the line ends as Canceled;
                // in other states only the CANCEL is answered.
                reply(invite, 487, "Request Terminated");
                end("Canceled");
            }
        }
        else if (method.equals("INFO")) {
            reply(request, 200, "OK");
            String body = SipAgent.getBody(request);
            int i = body.indexOf("Signal=");
            // For a body "Signal=5\r\n…" i + 7 is the index of 5, giving "DTMF 5"; a body without
            // a character after "Signal=" is ignored.
            if (i != -1 && body.length() > i + 7)
                engine.describe(this, "DTMF " + body.charAt(i + 7));
        }
        else if (method.equals("NOTIFY")) {
            // the conference focus: "joined <number>" (21), "left <number>" (22) or "ended" (20)
            reply(request, 200, "OK");
            String[] event = SipAgent.getBody(request).trim().split(" ");
            // For "joined 201" the code is 21 and the party 201; "ended" has no party, so the
            // call's number is used; other words give 0 and are dropped.
            int code = event[0].equals("joined") ? 21 : event[0].equals("left") ? 22 : event[0].equals("ended") ? 20 : 0;
            String party = event.length > 1 ? event[1] : number;
            if (code != 0)
                engine.event(this, code, party, party);
        }
        else if (method.equals("REFER")) {
            String referTo = request.getHeader("Refer-To");
            if (referTo == null) {
                // A REFER without Refer-To is refused with 400 and the line is not transferred.
                reply(request, 400, "Bad Request");
                return;
            }
            reply(request, 202, "Accepted");
            engine.transferred(this, SipAgent.getUser(SipAgent.getUri(referTo)));
        }
        else if (!method.equals("ACK")) {
            // ACK never gets a reply; OPTIONS gets 200 and any other unknown method 501.
            reply(request, method.equals("OPTIONS") ? 200 : 501, method.equals("OPTIONS") ? "OK" : "Not Implemented");
        }
    }

    void processResponse(Response response) {
        String method = response.getCSeq().getMethod();
        int code = response.getStatusCode();
        if (method.equals("INVITE")) {
            // Responses to an earlier INVITE, e.g. to the first INVITE after a re-INVITE was sent,
            // are ignored.
            if (invite == null || response.getCSeq().getSequenceNumber() != invite.getCSeq().getSequenceNumber())
                return;
            if (code < 200) {
                if (state == 1 && (code == 180 || code == 183))
                    engine.describe(this, "Ringing");
                return;
            }
            if (code < 300) {
                // The remote tag from To is needed on every later request of the dialog, such as
                // BYE or re-INVITE.
                remoteTag = SipAgent.getParameter(response.getHeader("To"), "tag");
                String contact = response.getHeader("Contact");
                if (contact != null)
                    target = SipAgent.getUri(contact);
                send(newRequest("ACK", invite.getCSeq().getSequenceNumber()));
                if (state == 1) {
                    engine.setState(this, 3, null);
                    engine.startMedia(this);
                    focus(contact);
                }
                else if (held != holding) {
                    held = holding;
                    if (held)
                        engine.stopMedia(this);
                    engine.setState(this, held ? 4 : 3, null);
                    if (!held)
                        engine.startMedia(this);
                }
                return;
            }
            Request ack = agent().createRequest("ACK", invite);
            // The ACK to a failure takes the response's To so it carries the tag of the party that
            // refused.
            ack.setHeader("To", response.getHeader("To"));
            send(ack);
            // A refused first INVITE ends the call with the reason phrase; a refused re-INVITE
            // only shows the phrase and keeps the state.
            if (state == 1)
                end(response.getReasonPhrase());
            else
                engine.describe(this, response.getReasonPhrase());
        }
        else if (method.equals("REFER") && code >= 200) {
            // Only final REFER responses are shown: a 2xx as Transferred, anything else by its
            // reason phrase.
            engine.describe(this, code < 300 ? "Transferred" : response.getReasonPhrase());
        }
    }
}
