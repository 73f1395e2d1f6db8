/*
 * Stand-in inside the engine: RTP media is not rebuilt. On a connected call the capture and
 * playback streams of the audio device are joined by a PipeOutputStream -> PipeInputStream
 * loopback that stands in for the network path.
 */
package smile.cti.client;

import com.smile.telephony.AudioConverter;
import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;
import com.smile.telephony.ToneGenerator;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.sound.sampled.AudioFormat;

import smile.cti.phone.DeviceListener;
import smile.cti.phone.Line;
import smile.cti.phone.LineList;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.audio.AudioSystem;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;
import smile.web.client.ClientWebSocket;
import smile.web.client.WebSocketListener;

/**
 * The ServerConnector of the project: the JSON API over ClientWebSocket, calls over SIP through
 * the SipAgent on the same server, and audio through the mobile or the desktop AudioDevice.
 */
public class Engine implements ServerConnector {

    /**
     * Connects the client to its server and runs its fixed set of phone lines. register opens a
     * ClientWebSocket whose commands go to the ServiceManager, and connectionSet then creates and
     * registers a SipAgent. SIP requests and responses come back through processRequest and
     * processResponse and are routed by Call-ID to one of the EngineLines. Line state changes pass
     * through a single daemon executor, so the LineInfo panes and ServiceManager see them in the
     * order they happened. A lost connection starts background threads that retry with doubling
     * pauses capped at 30 s. Calls, rings, tones, file playback and recording share one lazily
     * created AudioSystem, and while a line owns the media (mediaLine) rings, tones and file
     * playback are refused.
     */
    private static final int LINES = 2;

    /**
     * Receives every connection, line and error event; the constructor also uses it to create each
     * line's pane.
     */
    private ServiceManager sm;
    /**
     * Filled once in the constructor with LINES EngineLines; every lookup below scans it in list
     * order, so the first match wins.
     */
    private LineList lines = new LineList();
    /**
     * Keeps the capture and video settings and the per-line conference settings; the conference
     * speaker methods lock on it rather than on the engine.
     */
    private PhoneDevice device = new PhoneDevice();
    /**
     * One worker thread, so line events run in the order they were queued; it is a daemon so it
     * does not keep the process alive.
     */
    private ExecutorService notifier;

    // connection
    private ClientWebSocket socket;
    /**
     * Created by the first connectionSet after closeConnection has cleared it; some readers such
     * as registerSip and getAgent read it without the lock.
     */
    private SipAgent agent;
    /**
     * Kept from the last register so that connect can rebuild the URL and handshake on every
     * reconnect.
     */
    private String server, login, proxy, title;
    /**
     * The password is read from here on each connect, so setRegistrationPassword changes what a
     * later reconnect sends.
     */
    private ConnectionInfo connectionInfo;
    /**
     * Guarded by the engine's monitor. connecting is true during connect; reconnecting is true
     * while the reconnect thread runs; connected is true from connectionSet until the socket is
     * lost or closed; exiting is set by unregister and cleared by register. tryReconnect waits on
     * changes to them, so every change is followed by notifyAll.
     */
    private boolean connecting, reconnecting, connected, exiting;
    private String soundsDir;

    // calls
    private int maxIncomingLines = 2;
    /**
     * When nonzero, incomingCall answers each new call instead of ringing.
     */
    private int autoanswerMode;
    /**
     * The line chosen last; getActiveLine falls back to other lines once this one is idle.
     */
    private EngineLine activeLine;

    // audio
    private AudioSystem audio;
    /**
     * A null channel means the device's first listed line is used.
     */
    private String playbackChannel, captureChannel, pagingChannel, ringtone;
    /**
     * 0 makes startRing do nothing.
     */
    private int ringMode = 1;
    /**
     * Multiplies every sample of the ring built by startRing.
     */
    private float ringLevel = 1f;
    /**
     * True only after startRing has started playback; stopPlayRing and setState use it to stop the
     * ring once.
     */
    private boolean ringing;
    /**
     * The line whose call owns capture and playback; while it is set, rings, tones, file playback
     * and stopPlay do nothing.
     */
    private EngineLine mediaLine;
    /**
     * The read end of the pipe that capture fills and playback drains; stopMedia closes it.
     */
    private PipeInputStream callInput;
    /**
     * The recording target. During a call the capture pipe copies into it; without a call, capture
     * writes to it directly.
     */
    private OutputStream record;

    public Engine(ServiceManager sm) {
        this.sm = sm;
        notifier = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "engine-events");
                t.setDaemon(true);
                return t;
            }
        });
        for (int i = 1; i <= LINES; i++) {
            EngineLine line = new EngineLine(this, "Line " + i);
            line.pane = sm.createLinePane(line.name, line);
            lines.add(line);
        }
    }

    /**
     * Boolean.getBoolean is true only when the property smile.tls is "true", ignoring case; both
     * the socket URL scheme and the SipAgent use this choice.
     */
    private static boolean isTls() {
        return Boolean.getBoolean("smile.tls");
    }

    /**
     * Opens the JSON API socket with the credentials in the handshake; a refused handshake throws
     * Exception("Unauthorized" | "Forbidden"). Then userRegistered and connectionSet, on this
     * thread.
     */
    public void register(String server, String login, char[] pass, String proxy, String productTitle, boolean forceReconnect) throws Exception {
        // An unforced call with the same server and login while already connected returns at once.
        // Otherwise the new credentials are stored before the old connection closes, so any
        // reconnect thread that starts later uses them.
        synchronized (this) {
            if (!forceReconnect && connected && server.equals(this.server) && login.equals(this.login))
                return;
            this.server = server;
            this.login = login;
            this.proxy = proxy;
            this.title = productTitle;
            exiting = false;
            connectionInfo = new ConnectionInfo(server, proxy, login, new String(pass));
        }
        // closeConnection nulls socket before closing it, so the old socket's onClose fails the
        // identity check in socketClosed and no lost connection is reported.
        closeConnection();
        connect();
    }

    /**
     * Opens one socket and, on success, publishes it and runs userRegistered and connectionSet on
     * the calling thread. Failures propagate to register or to the reconnect loop.
     */
    private void connect() throws Exception {
        String pass;
        synchronized (this) {
            connecting = true;
            // the current password: ServiceManager.changePassword changes it in the ConnectionInfo
            pass = connectionInfo.getPassword();
        }
        try {
            String url = (isTls() ? "wss://" : "ws://") + server + "/";
            ClientWebSocket ws;
            try {
                // Commands from the server go to ServiceManager; an exception from one command is
                // logged and is not passed back to the socket.
                ws = new ClientWebSocket(url, login, pass, proxy, new WebSocketListener() {
                    public void processCommand(String method, Map params) {
                        try {
                            sm.processCommand(method, params);
                        }
                        catch (Exception e) {
                            ResourceStore.error("processCommand " + method, e);
                        }
                    }
                }) {
                    // Every close reports to socketClosed, which ignores sockets that are no
                    // longer the current one.
                    protected void onClose(int code, int cause) {
                        super.onClose(code, cause);
                        socketClosed(this);
                    }
                };
            }
            catch (IOException e) {
                // A refused handshake is rethrown as a plain Exception carrying only the refusal
                // word, which is what register promises and what the reconnect loop tests; other
                // I/O failures propagate unchanged.
                String msg = e.getMessage();
                if ("Unauthorized".equals(msg) || "Forbidden".equals(msg))
                    throw new Exception(msg);
                throw e;
            }
            // The socket is published before userRegistered, so sendCommand works inside that
            // callback and inside connectionSet.
            synchronized (this) {
                socket = ws;
            }
            ResourceStore.toLog("connected " + url + " as " + login);
            sm.userRegistered(pass);
            sm.connectionSet();
        }
        finally {
            // Runs on success and on failure, so tryReconnect waiters are woken even when the
            // handshake fails.
            synchronized (this) {
                connecting = false;
                notifyAll();
            }
        }
    }

    /**
     * ServiceManager's connectionSet calls this first: the control connection is usable, so the
     * SIP user agent registers.
     */
    public void connectionSet() {
        // The flag is set under the lock before SIP registration, so the reconnect loop, which
        // checks connected, ends after this call.
        synchronized (this) {
            connected = true;
            if (agent == null)
                agent = new SipAgent(this, server, proxy, isTls(), title);
        }
        registerSip();
    }

    /**
     * Reads agent once into a local, so a concurrent closeConnection cannot null it between the
     * check and the call. It registers with a 3600 s expiry; a refusal is only logged, and an
     * exception is logged and swallowed.
     */
    private void registerSip() {
        SipAgent a = agent;
        try {
            if (a != null && !a.register(getSipUser(), 3600))
                ResourceStore.toLog("SIP registration refused");
        }
        catch (Exception e) {
            ResourceStore.error("SIP register", e);
        }
    }

    /**
     * Falls back to the login while ServiceManager has no user id.
     */
    String getSipUser() {
        String userid = sm.getUserId();
        return userid != null ? userid : login;
    }

    /**
     * The user's name, shown to the called party.
     */
    String getDisplayName() {
        // Double quotes are removed from the owner's text; with no owner the result is null.
        ContactInfo me = sm.getOwner();
        return me != null ? me.toString().replace("\"", "") : null;
    }

    SipAgent getAgent() {
        return agent;
    }

    /**
     * Only the current socket counts: after register or reconnect has replaced or nulled it, a
     * late close of the old one is ignored. connectionLost and the reconnect start run on a new
     * thread, not on the thread that delivered onClose.
     */
    private void socketClosed(ClientWebSocket ws) {
        synchronized (this) {
            if (ws != socket)
                return;
            socket = null;
            connected = false;
        }
        ResourceStore.toLog("connection lost");
        new Thread("engine-lost") {
            public void run() {
                sm.connectionLost();
                startReconnect();
            }
        }.start();
    }

    /**
     * Closes the socket and the SIP agent without reporting a lost connection.
     */
    private void closeConnection() {
        // The fields are cleared under the lock and the close calls run outside it, so a socket
        // close that calls back into socketClosed does not run while this lock is held.
        ClientWebSocket ws;
        SipAgent a;
        synchronized (this) {
            ws = socket;
            a = agent;
            socket = null;
            agent = null;
            connected = false;
        }
        if (ws != null)
            ws.close();
        if (a != null)
            a.dispose();
    }

    /**
     * Drops the current socket on purpose. Because socket is nulled first, its onClose is ignored,
     * so connectionLost is reported once here and only when a socket existed.
     */
    public void reconnect() {
        ClientWebSocket ws;
        synchronized (this) {
            if (login == null || exiting)
                return;
            ws = socket;
            socket = null;
            connected = false;
        }
        if (ws != null) {
            ws.close();
            sm.connectionLost();
        }
        startReconnect();
    }

    /**
     * Connects again on its own thread, retrying with growing pauses until connected, the
     * credentials are refused (then onError) or unregister is called.
     */
    private void startReconnect() {
        // At most one reconnect thread runs at a time, and none runs after unregister or before
        // the first register.
        synchronized (this) {
            if (reconnecting || exiting || login == null)
                return;
            reconnecting = true;
        }
        new Thread("engine-reconnect") {
            public void run() {
                // The pauses after failed attempts are 500, 1000, 2000, 4000, 8000 and 16000 ms,
                // and then 30000 ms from then on.
                long pause = 500;
                String refused = null;
                try {
                    while (true) {
                        synchronized (Engine.this) {
                            // ends under the lock that socketClosed takes: a connection lost
                            // after this check finds reconnecting false and starts again
                            if (exiting || connected) {
                                reconnecting = false;
                                Engine.this.notifyAll();
                                return;
                            }
                        }
                        try {
                            // checked again: it may have been lost while connectionSet ran
                            connect();
                            continue;
                        }
                        catch (Exception e) {
                            ResourceStore.toLog("reconnect: " + e.getMessage());
                            // A refusal of the credentials ends the loop without sleeping; any
                            // other failure sleeps and retries.
                            if ("Unauthorized".equals(e.getMessage()) || "Forbidden".equals(e.getMessage())) {
                                refused = e.getMessage();
                                break;
                            }
                        }
                        Thread.sleep(pause);
                        pause = Math.min(pause * 2, 30000);
                    }
                }
                catch (InterruptedException e) {
                }
                // Clearing the flag wakes tryReconnect. onError runs after the lock is released,
                // and only for a refusal.
                synchronized (Engine.this) {
                    reconnecting = false;
                    Engine.this.notifyAll();
                }
                if (refused != null)
                    sm.onError(refused);
            }
        }.start();
    }

    /**
     * Blocks until connected (connectionSet called): true; false when it gives up.
     */
    public synchronized boolean tryReconnect() {
        if (connected)
            return true;
        startReconnect();
        while (reconnecting && (!connected || connecting)) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                return false;
            }
        }
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    public synchronized boolean isReconnecting() {
        return reconnecting;
    }

    /**
     * Ends the calls, removes the SIP registration when unregister is set, closes the connections
     * and confirms with setExited.
     */
    public void unregister(boolean unregister) {
        // Lines are dropped first, while the agent still exists to end their calls. exiting is set
        // under the lock and notifyAll stops tryReconnect waiters and retry loops. An expiry of 0
        // removes the registration. setExited is reached whether or not unregister is set, because
        // the SIP exception is caught.
        clearLines();
        SipAgent a;
        synchronized (this) {
            exiting = true;
            a = agent;
            notifyAll();
        }
        if (a != null && unregister) {
            try {
                a.register(getSipUser(), 0);
            }
            catch (Exception e) {
                ResourceStore.error("SIP unregister", e);
            }
        }
        closeConnection();
        sm.setExited();
    }

    /**
     * The same object that setRegistrationPassword changes and that connect reads the password
     * from.
     */
    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * The password the device registers with from now on (its terminal password).
     */
    public synchronized void setRegistrationPassword(String password) {
        if (connectionInfo != null)
            connectionInfo.setPassword(password);
    }

    /**
     * Reads socket once without the lock; with no connection it throws
     * IllegalStateException("NotConnected") instead of waiting.
     */
    public Object sendCommand(String method, Map params, long timeout) throws Exception {
        ClientWebSocket ws = socket;
        if (ws == null)
            throw new IllegalStateException("NotConnected");
        return ws.sendCommand(method, params, timeout);
    }

    public void sendIndication(String method, Map params) throws Exception {
        ClientWebSocket ws = socket;
        if (ws == null)
            throw new IllegalStateException("NotConnected");
        ws.sendIndication(method, params);
    }

    /**
     * Only logged; nothing here uses a STUN server.
     */
    public void setStun(String stun) {
        ResourceStore.toLog("stun server " + stun);
    }

    public synchronized void setSystemSoundsDir(String dir) {
        soundsDir = dir;
    }

    /**
     * Applies the device settings of the local properties.
     */
    public void setDeviceProperties(Map properties) {
        // The index picks the setter: 0 speaker, 1 microphone, 2 ring device, 3 ring tone. Each
        // failure is logged on its own, so the remaining settings are still applied.
        String[] names = {"Speaker device", "Microphone device", "Ring device", "Ring tone"};
        for (int i = 0; i < names.length; i++) {
            String value = (String) properties.get(names[i]);
            if (value == null)
                continue;
            try {
                switch (i) {
                    case 0: setAudioPlaybackChannel(value); break;
                    case 1: setAudioCaptureChannel(value); break;
                    case 2: setAudioPagingChannel(value); break;
                    default: setRingtone(value);
                }
            }
            catch (Exception e) {
                ResourceStore.error("setDeviceProperties " + names[i], e);
            }
        }
        // Values of another type are ignored silently; "Incoming lines" is clamped to at least 1
        // by setMaxIncomingLines.
        if (properties.get("VAD") instanceof Boolean)
            setVAD(((Boolean) properties.get("VAD")).booleanValue());
        if (properties.get("Incoming lines") instanceof Integer)
            setMaxIncomingLines(((Integer) properties.get("Incoming lines")).intValue());
        if (properties.get("Play Ringtone") instanceof Integer)
            setRingMode(((Integer) properties.get("Play Ringtone")).intValue());
    }

    public LineList getLines() {
        return lines;
    }

    /**
     * Matches the line name exactly; null when none matches.
     */
    private EngineLine getLine(String name) {
        for (int i = 0; i < lines.size(); i++) {
            EngineLine line = (EngineLine) lines.get(i);
            if (line.name.equals(name))
                return line;
        }
        return null;
    }

    /**
     * A null callId matches no line, even an idle line whose callId is null.
     */
    private EngineLine findLine(String callId) {
        for (int i = 0; i < lines.size(); i++) {
            EngineLine line = (EngineLine) lines.get(i);
            if (callId != null && callId.equals(line.callId))
                return line;
        }
        return null;
    }

    /**
     * The first line in list order with the state.
     */
    private EngineLine findLine(int state) {
        for (int i = 0; i < lines.size(); i++) {
            EngineLine line = (EngineLine) lines.get(i);
            if (line.state == state)
                return line;
        }
        return null;
    }

    /**
     * Counts every line whose state is not 0; incomingCall compares this count with
     * maxIncomingLines.
     */
    private int getBusyLinesCount() {
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (((EngineLine) lines.get(i)).state != 0)
                count++;
        }
        return count;
    }

    /**
     * The active line: the one chosen last if it still has a call, else the connected one, else
     * the held one.
     */
    private EngineLine getActiveLine() {
        if (activeLine != null && activeLine.state != 0)
            return activeLine;
        EngineLine line = findLine(3);
        return line != null ? line : findLine(4);
    }

    /**
     * Records the state and hands it, in order and off the SIP reader thread, to the line's
     * LineInfo (whose listeners are the app and CallKitAdapter) and to
     * ServiceManager.lineStateChanged.
     */
    void setState(final EngineLine line, final int state, final String description) {
        // The state is written at once and the listeners are told later. A line reaching state 3
        // becomes the active line. The ring stops once no line is left in state 2.
        line.state = state;
        if (state == 3)
            activeLine = line;
        if (state != 2 && ringing && findLine(2) == null)
            stopPlayRing();
        // Copied now because the line's fields may change before the notifier task runs.
        final String number = line.number;
        final String calledName = line.calledName;
        final boolean video = line.video;
        notifier.execute(new Runnable() {
            public void run() {
                LineInfo info = (LineInfo) line.pane;
                // The number and called name are pushed only for states 1 and 2.
                if (state == 1 || state == 2) {
                    info.setConnectedNumber(number);
                    info.setCalledName(calledName);
                }
                if (description != null)
                    info.setStateDescription(description);
                info.setVideoEnabled(video);
                // a ringing line's listeners hear of it once ServiceManager has attached its
                // session; other states reach the LineInfo first (setLineSession reads state 1)
                if (state != 2)
                    info.setState(state);
                try {
                    sm.lineStateChanged(state, number, description, line);
                }
                catch (Exception e) {
                    ResourceStore.error("lineStateChanged " + state, e);
                }
                // For state 2 the LineInfo state is set only after lineStateChanged has run.
                if (state == 2)
                    info.setState(state);
            }
        });
    }

    /**
     * A new description of the line's state (state 18), its state unchanged.
     */
    void describe(EngineLine line, String description) {
        event(line, 18, line.number, description);
    }

    /**
     * An event of the line that leaves its state unchanged: 18 a new description, 19 conference
     * started, 20 ended, 21 party joined, 22 party left.
     */
    void event(final EngineLine line, final int event, final String number, final String description) {
        // Uses the same notifier as setState, so events stay ordered with state changes; the
        // LineInfo itself is not touched.
        notifier.execute(new Runnable() {
            public void run() {
                try {
                    sm.lineStateChanged(event, number, description, line);
                }
                catch (Exception e) {
                    ResourceStore.error("lineStateChanged " + event, e);
                }
            }
        });
    }

    /**
     * Dials on an idle line; a connected call is held first.
     */
    public synchronized void makeCall(String number, boolean video) {
        // For example, "wss:1234" dials "1234".
        if (number.startsWith("wss:"))
            number = number.substring(4);
        EngineLine line = null;
        // Takes the first line in list order that isIdle accepts.
        for (int i = 0; i < lines.size() && line == null; i++) {
            if (((EngineLine) lines.get(i)).isIdle())
                line = (EngineLine) lines.get(i);
        }
        if (line == null) {
            ResourceStore.toLog("makeCall " + number + ": no free line");
            return;
        }
        // The call connected on another line is held before the new call starts, so at most one
        // line stays connected.
        EngineLine connected = findLine(3);
        if (connected != null)
            connected.hold(true);
        activeLine = line;
        line.call(number, video);
    }

    public synchronized void answerCall(String lineName, boolean video) {
        EngineLine line = getLine(lineName);
        if (line == null)
            return;
        // autoconnect takes whether the line is reserved, so answering an unreserved line that is
        // not ringing clears the flag.
        if (line.state != 2) {
            // the call a push announced has not arrived yet: it is answered when it does
            line.autoconnect = line.isReserved();
            return;
        }
        // Holding another connected call first keeps a single connected line.
        EngineLine connected = findLine(3);
        if (connected != null && connected != line)
            connected.hold(true);
        activeLine = line;
        line.answer(video);
    }

    public synchronized void rejectCall(String lineName) {
        EngineLine line = getLine(lineName);
        if (line != null)
            line.reject();
    }

    public synchronized void dropCall(String lineName) {
        EngineLine line = getLine(lineName);
        if (line != null)
            line.drop();
    }

    /**
     * Drops the line when number is its party.
     */
    public synchronized void dropCall(String lineName, String number) {
        EngineLine line = getLine(lineName);
        // The number must equal the line's party exactly; a null number drops nothing.
        if (line != null && number != null && number.equals(line.number))
            line.drop();
    }

    public synchronized void dropConnectedParty(String number) {
        for (int i = 0; i < lines.size(); i++) {
            EngineLine line = (EngineLine) lines.get(i);
            // Drops each connected or held line whose party equals number, so several lines can be
            // dropped at once.
            if (number.equals(line.number) && (line.state == 3 || line.state == 4))
                line.drop();
        }
    }

    public synchronized void holdCall() {
        EngineLine line = findLine(3);
        if (line != null)
            line.hold(true);
    }

    public synchronized void holdCall(String lineName) {
        EngineLine line = getLine(lineName);
        if (line != null)
            line.hold(true);
    }

    public synchronized void resumeCall() {
        // Prefers the active line when it is held, else the first held line in list order.
        EngineLine line = getActiveLine();
        if (line == null || line.state != 4)
            line = findLine(4);
        if (line != null)
            resumeCall(line.name);
    }

    /**
     * Resumes the line; a call connected on another line is held first.
     */
    public synchronized void resumeCall(String lineName) {
        EngineLine line = getLine(lineName);
        // Only a held line can resume; a call connected elsewhere is held first.
        if (line == null || line.state != 4)
            return;
        EngineLine connected = findLine(3);
        if (connected != null)
            connected.hold(true);
        activeLine = line;
        line.hold(false);
    }

    /**
     * Blind transfer of the active call.
     */
    public synchronized void transferCall(String number) {
        EngineLine line = getActiveLine();
        if (line != null)
            line.refer(number);
    }

    public synchronized void transferCall(String number, String lineName) {
        EngineLine line = getLine(lineName);
        if (line != null && (line.state == 3 || line.state == 4))
            line.refer(number);
    }

    /**
     * Consultation transfer: the named line dials the consultation target; the call of the other
     * line is transferred to that number, and the consultation call is dropped.
     */
    public synchronized void transferCall2(String lineName) {
        // The named line must have a number to pass on. The first other connected or held line is
        // sent a REFER to it, then the named line is dropped; with no such line nothing happens.
        EngineLine line = getLine(lineName);
        if (line == null || line.number == null)
            return;
        for (int i = 0; i < lines.size(); i++) {
            EngineLine other = (EngineLine) lines.get(i);
            if (other != line && (other.state == 3 || other.state == 4)) {
                other.refer(line.number);
                line.drop();
                return;
            }
        }
    }

    /**
     * REFER received: this call ends and the line calls the target.
     */
    synchronized void transferred(EngineLine line, String number) {
        // The same line ends its call and dials the target, audio only.
        line.drop();
        line.call(number, false);
    }

    public synchronized void setActiveLine(String lineName) {
        EngineLine line = getLine(lineName);
        if (line == null)
            return;
        // A held line is resumed and a ringing line answered with audio only; activeLine is set in
        // every case, even for an idle line.
        if (line.state == 4)
            resumeCall(lineName);
        else if (line.state == 2)
            answerCall(lineName, false);
        activeLine = line;
    }

    /**
     * DTMF: sent as INFO on the connected call; without one the key tone is played.
     */
    public synchronized void processKey(char key) {
        // With no connected call the key tone is played on the normal playback device; playTone
        // does nothing while media runs.
        EngineLine line = findLine(3);
        if (line != null)
            line.sendDigit(key);
        else
            playTone(String.valueOf(key), false);
    }

    /**
     * A command chosen from a line's action menu: answer, reject, drop, hold, resume or
     * "transfer:number".
     */
    public synchronized void processMenuCommand(String lineName, String command) {
        ResourceStore.toLog("processMenuCommand " + lineName + " " + command);
        // Commands are matched exactly; for "transfer:200" the target is "200", and a bare
        // "transfer:" passes an empty number.
        if (command.equals("answer"))
            answerCall(lineName, false);
        else if (command.equals("reject"))
            rejectCall(lineName);
        else if (command.equals("drop"))
            dropCall(lineName);
        else if (command.equals("hold"))
            holdCall(lineName);
        else if (command.equals("resume"))
            resumeCall(lineName);
        else if (command.startsWith("transfer:"))
            transferCall(command.substring(9), lineName);
    }

    /**
     * The engine draws nothing: the actions of the line's state are handed to the app as the
     * command "lineActionMenu" {id, x, y, actions}; a chosen one comes back through
     * processMenuCommand.
     */
    public void lineActionMenu(String lineName, int x, int y) {
        EngineLine line = getLine(lineName);
        if (line == null)
            return;
        List actions = new ArrayList();
        // States 1 to 4 get their actions; any other state gets an empty list. "transfer:" is sent
        // as a prefix the app completes with a number before it comes back.
        switch (line.state) {
            case 1: actions.add("drop"); break;
            case 2: actions.add("answer"); actions.add("reject"); break;
            case 3: actions.add("hold"); actions.add("transfer:"); actions.add("drop"); break;
            case 4: actions.add("resume"); actions.add("transfer:"); actions.add("drop"); break;
        }
        Map params = new HashMap();
        params.put("id", lineName);
        params.put("x", Integer.valueOf(x));
        params.put("y", Integer.valueOf(y));
        params.put("actions", actions);
        // Handed to the client through the ServiceManager's client field, on the calling thread.
        sm.client.commandReceived("lineActionMenu", params);
    }

    /**
     * The line for a call a VoIP push announces: the one ringing with it, or an idle line kept
     * for it until its INVITE arrives.
     */
    public synchronized Line setIncomingCall(Object call, String number, Map params) {
        // The first pass returns a ringing line with the announced number, or any ringing line
        // when number is null, and remembers the first idle line. Next, a ringing line with
        // another number is returned. Only then is the idle line reserved. The result is null when
        // no line is idle.
        EngineLine free = null;
        for (int i = 0; i < lines.size(); i++) {
            EngineLine line = (EngineLine) lines.get(i);
            if (line.state == 2 && (number == null || number.equals(line.number)))
                return line;
            if (free == null && line.isIdle())
                free = line;
        }
        EngineLine line = findLine(2);
        if (line != null)
            return line;
        if (free != null)
            free.reserve(number);
        return free;
    }

    public synchronized int getMaxIncomingLines() {
        return maxIncomingLines;
    }

    public synchronized void setMaxIncomingLines(int count) {
        // For example, 0 or a negative count becomes 1.
        maxIncomingLines = Math.max(1, count);
    }

    /**
     * 0 off; 1 and 2 answer incoming calls at once.
     */
    public synchronized void setAutoanswerMode(int mode) {
        autoanswerMode = mode;
    }

    /**
     * The call was answered in the native call UI: the line answers now, or when the call a push
     * announced arrives.
     */
    public synchronized void setAutoconnect(String lineName) {
        // A ringing line answers now with audio only; otherwise the flag makes incomingCall answer
        // when the INVITE arrives.
        EngineLine line = getLine(lineName);
        if (line == null)
            return;
        if (line.state == 2)
            answerCall(lineName, false);
        else
            line.autoconnect = true;
    }

    public synchronized void clearLines() {
        // Drops every line whatever its state and forgets the active line.
        for (int i = 0; i < lines.size(); i++) {
            EngineLine line = (EngineLine) lines.get(i);
            line.drop();
        }
        activeLine = null;
    }

    /**
     * Routing order: a known Call-ID goes to its line; an INVITE without a To tag opens a new
     * call; an OPTIONS outside a call gets 200; an ACK for an unknown call is ignored; anything
     * else, including an INVITE with a To tag, gets 481.
     */
    synchronized void processRequest(Request request) {
        String method = request.getMethod();
        EngineLine line = findLine(request.getHeader("Call-ID"));
        try {
            if (line != null)
                line.processRequest(request);
            else if (method.equals("INVITE") && SipAgent.getParameter(request.getHeader("To"), "tag") == null)
                incomingCall(request);
            else if (method.equals("OPTIONS"))
                agent.reply(request, 200, "OK", SipAgent.newId());
            else if (!method.equals("ACK"))
                agent.reply(request, 481, "Call/Transaction Does Not Exist", null);
        }
        catch (Exception e) {
            ResourceStore.error("SIP " + method, e);
        }
    }

    /**
     * Chooses a line in three passes: one reserved for this caller's number, then any reserved
     * line, then the first idle one.
     */
    private void incomingCall(Request invite) throws Exception {
        String number = SipAgent.getUser(SipAgent.getUri(invite.getHeader("From")));
        EngineLine line = null;
        for (int i = 0; i < lines.size() && line == null; i++) {
            if (((EngineLine) lines.get(i)).isReservedFor(number))
                line = (EngineLine) lines.get(i);
        }
        for (int i = 0; i < lines.size() && line == null; i++) {
            if (((EngineLine) lines.get(i)).isReserved())
                line = (EngineLine) lines.get(i);
        }
        for (int i = 0; i < lines.size() && line == null; i++) {
            if (((EngineLine) lines.get(i)).isIdle())
                line = (EngineLine) lines.get(i);
        }
        // Busy either when no line fits or when the busy count has reached the limit; for example,
        // with maxIncomingLines 1 and one call connected the answer is 486 even though a line is
        // free.
        if (line == null || getBusyLinesCount() >= maxIncomingLines) {
            agent.reply(invite, 486, "Busy Here", SipAgent.newId());
            return;
        }
        // Both flags are read before line.incoming takes over the line.
        boolean answer = line.autoconnect || autoanswerMode != 0;
        // A decline from the call UI applies only when the reservation was made for this caller.
        boolean decline = line.declined && line.isReservedFor(number);
        line.incoming(invite);
        if (decline)
            line.reject();
        else if (answer)
            answerCall(line.name, line.video);
        else
            startRing();
    }

    /**
     * A response on a known call goes to its line. Otherwise only a final response to an INVITE is
     * handled: an ACK with the same CSeq number goes to the Contact URI, or to the To URI when
     * there is no Contact, and a 2xx also gets a BYE with the next number. For example, a 200 with
     * CSeq 5 gives ACK 5 and BYE 6.
     */
    synchronized void processResponse(Response response) {
        EngineLine line = findLine(response.getHeader("Call-ID"));
        if (line != null) {
            line.processResponse(response);
            return;
        }
        // the final answer to an INVITE given up meanwhile: acknowledged, and hung up if answered
        int code = response.getStatusCode();
        if (agent == null || code < 200 || !"INVITE".equals(response.getCSeq().getMethod()))
            return;
        String contact = response.getHeader("Contact");
        String uri = SipAgent.getUri(contact != null ? contact : response.getHeader("To"));
        long cseq = response.getCSeq().getSequenceNumber();
        try {
            agent.send(agent.createRequest("ACK", uri, response.getHeader("From"), response.getHeader("To"),
                    response.getHeader("Call-ID"), cseq));
            if (code < 300)
                agent.send(agent.createRequest("BYE", uri, response.getHeader("From"), response.getHeader("To"),
                        response.getHeader("Call-ID"), cseq + 1));
        }
        catch (Exception e) {
            ResourceStore.error("SIP ACK", e);
        }
    }

    /**
     * The SIP channel closed: its calls end, and while the control connection stands the agent
     * registers again.
     */
    synchronized void sipConnectionLost() {
        // Every line's call ends with "ConnectionLost". Re-registration retries only while the
        // control connection stands and no exit is underway.
        for (int i = 0; i < lines.size(); i++)
            ((EngineLine) lines.get(i)).end("ConnectionLost");
        if (!connected || exiting)
            return;
        new Thread("engine-sip") {
            public void run() {
                // Waits 1000, 2000, 4000, 8000 and 16000 ms, then 30000 ms, before each attempt.
                // The thread ends on interrupt, on disconnect or exit, when the agent is gone, or
                // once isRegistered is true.
                for (long pause = 1000; ; pause = Math.min(pause * 2, 30000)) {
                    try {
                        Thread.sleep(pause);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                    SipAgent a;
                    synchronized (Engine.this) {
                        a = agent;
                        if (!connected || exiting || a == null)
                            return;
                    }
                    registerSip();
                    if (a.isRegistered())
                        return;
                }
            }
        }.start();
    }

    /**
     * A conference is joined by calling its session id as a number.
     */
    public void callToConference(String sessionId) {
        makeCall(sessionId, false);
    }

    /**
     * The id is dialled like a number, audio only.
     */
    public void joinToConference(String callId) {
        makeCall(callId, false);
    }

    /**
     * Calls the consultation id, which then names the conference.
     */
    public String startSelectorConference(String consid, boolean withVideo) {
        // The call uses the id as its number, and the same id is returned as the conference's
        // name.
        makeCall(consid, withVideo);
        return consid;
    }

    /**
     * Read, change and store run under the device lock so concurrent additions do not overwrite
     * each other; a user already in the list is not added twice.
     */
    public void addConferenceSpeaker(String user, String lineName) {
        synchronized (device) {
            List speakers = (List) device.getConferenceSetting(lineName, "speakers");
            if (speakers == null)
                speakers = new ArrayList();
            if (!speakers.contains(user))
                speakers.add(user);
            device.setConferenceSetting(lineName, "speakers", speakers);
        }
    }

    public void removeConferenceSpeaker(String user, String lineName) {
        synchronized (device) {
            // With no list yet there is nothing to remove.
            List speakers = (List) device.getConferenceSetting(lineName, "speakers");
            if (speakers != null)
                speakers.remove(user);
        }
    }

    public void setConferenceMainSpeaker(String user, String lineName) {
        // Each of these setters only stores the value under the line's name;
        // getConferenceControlActions reads the "control" one back.
        device.setConferenceSetting(lineName, "mainSpeaker", user);
    }

    public void setConferenceSpeakersMode(int mode, String lineName) {
        device.setConferenceSetting(lineName, "speakersMode", Integer.valueOf(mode));
    }

    public void setConferencePromptMode(int mode, String lineName) {
        device.setConferenceSetting(lineName, "promptMode", Integer.valueOf(mode));
    }

    public void setConferenceLayoutMode(int mode, String lineName) {
        device.setConferenceSetting(lineName, "layoutMode", Integer.valueOf(mode));
    }

    public void setConferenceViewMode(int mode, String lineName) {
        device.setConferenceSetting(lineName, "viewMode", Integer.valueOf(mode));
    }

    public void setConferenceLayout(int layout, String lineName) {
        device.setConferenceSetting(lineName, "layout", Integer.valueOf(layout));
    }

    public void setConferenceControl(int action, String lineName) {
        device.setConferenceSetting(lineName, "control", Integer.valueOf(action));
    }

    public void setConferenceBitrate(int bitrate, String lineName) {
        device.setConferenceSetting(lineName, "bitrate", Integer.valueOf(bitrate));
    }

    /**
     * The conference actions kept for the line (no view is drawn, so the position is not used).
     */
    public int getConferenceControlActions(int x, int y, String lineName) {
        // Returns the value stored by setConferenceControl, or 0 when none is stored.
        Integer actions = (Integer) device.getConferenceSetting(lineName, "control");
        return actions != null ? actions.intValue() : 0;
    }

    public PhoneDevice getDevice() {
        return device;
    }

    public List getCameraFormats(String deviceName) {
        List formats = new ArrayList();
        // Only the current capture device can report a format; for any other name the list is
        // empty.
        if (deviceName.equals(device.getCaptureDevice()) && device.getCaptureFormat() != null)
            formats.add(device.getCaptureFormat());
        return formats;
    }

    public String getCaptureFormat() {
        return device.getCaptureFormat();
    }

    public void setCaptureChannel(String deviceName, String format, String bitrate) {
        // Stores the device and the format on the PhoneDevice.
        device.setCaptureDevice(deviceName);
        device.setCaptureFormat(format);
    }

    public String setCaptureChannel(String deviceName, boolean landscape) {
        // Keeps the device's current capture format and returns it.
        device.setCaptureDevice(deviceName);
        return device.getCaptureFormat();
    }

    public boolean isCapturing() {
        return device.isCapturing();
    }

    public void setCapturing(boolean capturing) {
        device.setCapturing(capturing);
    }

    public void setVideoMode(int mode) {
        device.setVideoMode(mode);
    }

    public int getVideoMode() {
        return device.getVideoMode();
    }

    /**
     * Adds video to the connected call (re-INVITE) and starts the camera.
     */
    public synchronized void startVideo() {
        // The camera state changes even without a connected call; only a connected line gets the
        // video change.
        device.setCapturing(true);
        EngineLine line = findLine(3);
        if (line != null)
            line.setVideo(true);
    }

    public synchronized void stopVideo() {
        device.setCapturing(false);
        EngineLine line = findLine(3);
        if (line != null)
            line.setVideo(false);
    }

    /**
     * The mobile AudioDevice on iOS, the desktop one elsewhere, created when first needed.
     */
    private synchronized AudioSystem getAudio() {
        // The AudioSystem is chosen once, by an os.name of "ios" in any case, and kept for the
        // life of the engine.
        if (audio == null) {
            if ("ios".equalsIgnoreCase(System.getProperty("os.name")))
                audio = new net.calrora.client.ios.AudioDevice();
            else
                audio = new smile.cti.phone.audio.impl.AudioDevice();
            audio.setDeviceListener(new DeviceListener() {
                public void deviceAdded(String name) {
                    ResourceStore.toLog("audio device added " + name);
                    // a chosen device that comes back is taken again
                    try {
                        // A match is by substring: for example, a returning device named "USB
                        // Headset" reopens a chosen channel "USB Headset (2)".
                        if (playbackChannel != null && playbackChannel.indexOf(name) != -1)
                            audio.openPlaybackLine(playbackChannel);
                        if (captureChannel != null && captureChannel.indexOf(name) != -1)
                            audio.openCaptureLine(captureChannel);
                    }
                    catch (Exception e) {
                        ResourceStore.error("deviceAdded", e);
                    }
                }

                public void deviceRemoved(String name) {
                    ResourceStore.toLog("audio device removed " + name);
                }
            });
            // The chosen lines are opened once at creation; a failure is logged and the device is
            // still returned.
            try {
                if (playbackChannel != null)
                    audio.openPlaybackLine(playbackChannel);
                if (captureChannel != null)
                    audio.openCaptureLine(captureChannel);
            }
            catch (Exception e) {
                ResourceStore.error("audio lines", e);
            }
        }
        return audio;
    }

    /**
     * Joins the device's capture and playback through a pipe (the stand-in for the network path);
     * what is captured is also copied to the recording stream, if any.
     */
    synchronized void startMedia(EngineLine line) {
        // stopMedia releases the previous call's streams and clears mediaLine, which lets stopPlay
        // then stop any ring or tone; in the other order stopPlay would return early.
        stopMedia(mediaLine);
        stopPlay(null);
        final PipeInputStream in = new PipeInputStream(320);
        OutputStream out = new PipeOutputStream(in) {
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                // record is read on every write, so startRecord and stopRecord during a call apply
                // to the next captured buffer.
                OutputStream r = record;
                if (r != null)
                    r.write(b, off, len);
            }
        };
        // Playback reads what capture writes, so the user hears the microphone while the call
        // lasts.
        AudioSystem a = getAudio();
        a.startPlayback(in);
        a.startCapture(out);
        callInput = in;
        mediaLine = line;
    }

    synchronized void stopMedia(EngineLine line) {
        // Only the line that owns the media can stop it; when recording is on, capture then goes
        // straight to the record stream.
        if (line == null || line != mediaLine)
            return;
        audio.stopCapture();
        audio.stopPlayback();
        callInput.close();
        callInput = null;
        mediaLine = null;
        if (record != null)
            audio.startCapture(record);
    }

    public String[] getCaptureDeviceNames() {
        List names = new ArrayList();
        // Copies the device's capture line names into an array; it is empty when none are listed.
        for (Enumeration e = getAudio().getCaptureLines(); e.hasMoreElements();)
            names.add(e.nextElement());
        return (String[]) names.toArray(new String[names.size()]);
    }

    public void setAudioPlaybackChannel(String deviceName) throws Exception {
        // If opening fails, the exception skips the assignment and the previous choice stays.
        getAudio().openPlaybackLine(deviceName);
        playbackChannel = deviceName;
    }

    public String getAudioPlaybackChannel() {
        // Falls back to the first listed playback line, or null when none is listed.
        return playbackChannel != null ? playbackChannel : first(getAudio().getPlaybackLines());
    }

    /**
     * The ring device: rings and paging tones play there.
     */
    public void setAudioPagingChannel(String deviceName) throws Exception {
        // Not opened here; play opens it only for paging sounds.
        pagingChannel = deviceName;
    }

    public String getAudioPagingChannel() {
        return pagingChannel != null ? pagingChannel : getAudioPlaybackChannel();
    }

    public void setAudioCaptureChannel(String deviceName) throws Exception {
        getAudio().openCaptureLine(deviceName);
        captureChannel = deviceName;
    }

    public String getAudioCaptureChannel() {
        return captureChannel != null ? captureChannel : first(getAudio().getCaptureLines());
    }

    private static String first(Enumeration e) {
        return e.hasMoreElements() ? (String) e.nextElement() : null;
    }

    public void setAudioSessionState(boolean state) {
        getAudio().setState(state);
    }

    /**
     * Opens the chosen lines again and, during a call, rejoins its streams.
     */
    public synchronized void resetAudioLines() {
        // Closes and reopens both lines, using the first listed device wherever none was chosen.
        // During a call startMedia then builds a new pipe on the reopened lines.
        AudioSystem a = getAudio();
        try {
            a.closePlaybackLine();
            a.closeCaptureLine();
            a.openPlaybackLine(getAudioPlaybackChannel());
            a.openCaptureLine(getAudioCaptureChannel());
        }
        catch (Exception e) {
            ResourceStore.error("resetAudioLines", e);
        }
        if (mediaLine != null)
            startMedia(mediaLine);
    }

    public synchronized void closeAudioLines() {
        // Nothing to close before the audio device exists.
        if (audio == null)
            return;
        // The call's media is released first so that mediaLine is cleared.
        stopMedia(mediaLine);
        audio.stopCapture();
        audio.stopPlayback();
        audio.closeCaptureLine();
        audio.closePlaybackLine();
    }

    public void setMute(boolean mute) {
        // These pass through to the audio device and create it if needed.
        getAudio().setMute(mute);
    }

    public boolean getMute() {
        return getAudio().getMute();
    }

    public void setVAD(boolean vad) {
        getAudio().setVAD(vad);
    }

    public void setPlaybackLevel(float level) {
        getAudio().setPlaybackLevel(level);
    }

    public float getPlaybackLevel() {
        return getAudio().getPlaybackLevel();
    }

    /**
     * The ring level (0..1) scales the samples of the next ring.
     */
    public synchronized void setRingLevel(float level) {
        ringLevel = level;
    }

    public synchronized float getRingLevel() {
        return ringLevel;
    }

    public void setRecordLevel(float level) {
        getAudio().setCaptureLevel(level);
    }

    public float getRecordLevel() {
        return getAudio().getCaptureLevel();
    }

    /**
     * A ring tone file: a path, or a name in the system sounds directory.
     */
    public synchronized void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    /**
     * 0 plays no ring.
     */
    public synchronized void setRingMode(int mode) {
        ringMode = mode;
    }

    /**
     * Rings on the ring device: the ring tone file, else the tone "ring", at the ring level.
     */
    private synchronized void startRing() {
        // Nothing rings when ringing is off, when a ring already plays or while a call owns the
        // audio. A ring tone that is not an existing path is looked up in the sounds directory, at
        // most 30 s is read, and a failed read falls back to the generated tone.
        if (ringMode == 0 || ringing || mediaLine != null)
            return;
        byte[] pcm = null;
        if (ringtone != null) {
            File file = new File(ringtone);
            if (!file.exists() && soundsDir != null)
                file = new File(soundsDir, ringtone);
            try {
                pcm = readPcm(file, 0, 30);
            }
            catch (Exception e) {
                ResourceStore.error("ringtone " + file, e);
            }
        }
        if (pcm == null)
            pcm = ToneGenerator.getTone("ring", 30000);
        // Samples are signed 16 bit little endian. For example, bytes 0x10 and 0x20 give 0x2010 =
        // 8208; at level 0.5 that is 4104 = 0x1008, stored as 0x08 and 0x10.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sample = (int) ((pcm[i + 1] << 8 | pcm[i] & 0xff) * ringLevel);
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        try {
            // The ring plays on the ring device; ringing is set only when playback started.
            play(new ByteArrayInputStream(pcm), true);
            ringing = true;
        }
        catch (Exception e) {
            ResourceStore.error("ring", e);
        }
    }

    public synchronized void stopPlayRing() {
        if (ringing) {
            // The flag clears even when stopPlay returns early because a call owns the media.
            ringing = false;
            stopPlay(null);
        }
    }

    /**
     * Plays a tone (ToneGenerator) on the ring device when paging, else on the playback device.
     */
    public synchronized void playTone(String toneid, boolean paging) {
        // Nothing plays while a call owns the audio.
        if (mediaLine != null)
            return;
        try {
            // 30 s of the tone, until stopPlay
            byte[] tone = ToneGenerator.getTone(toneid, 30000);
            // An unknown tone gives null and plays nothing.
            if (tone != null)
                play(new ByteArrayInputStream(tone), paging);
        }
        catch (Exception e) {
            ResourceStore.error("playTone " + toneid, e);
        }
    }

    /**
     * Paging sounds use the ring device when one is set, else the chosen playback device; with
     * neither set, the line already open is used.
     */
    private void play(InputStream stream, boolean paging) throws Exception {
        AudioSystem a = getAudio();
        if (paging && pagingChannel != null)
            a.openPlaybackLine(pagingChannel);
        else if (playbackChannel != null)
            a.openPlaybackLine(playbackChannel);
        a.startPlayback(stream);
    }

    public synchronized void stopPlay(String lineName) {
        // While a call owns the audio this does nothing, so call playback is not cut.
        if (audio == null || mediaLine != null)
            return;
        audio.stopPlayback();
        try {
            // Reopens the chosen playback line, which undoes a switch to the ring device made by
            // play.
            if (playbackChannel != null)
                audio.openPlaybackLine(playbackChannel);
        }
        catch (Exception e) {
            ResourceStore.error("stopPlay", e);
        }
    }

    public int getFileDuration(File file) {
        try {
            // Failures are logged and give 0.
            return AudioConverter.getMediaDuration(file);
        }
        catch (Exception e) {
            ResourceStore.error("getFileDuration " + file, e);
            return 0;
        }
    }

    public void playFile(File file) {
        playFile(file, 0, 0, null);
    }

    /**
     * Plays the file from fromSecond for at most maxtime seconds (0: to its end); not during a
     * call.
     */
    public synchronized boolean playFile(File file, int fromSecond, int maxtime, String lineName) {
        // Returns false while a call owns the audio or when reading or playing fails.
        if (mediaLine != null)
            return false;
        try {
            play(new ByteArrayInputStream(readPcm(file, fromSecond, maxtime)), false);
            return true;
        }
        catch (Exception e) {
            ResourceStore.error("playFile " + file, e);
            return false;
        }
    }

    /**
     * The sound file converted to the devices' 8000 Hz 16 bit mono.
     */
    private static byte[] readPcm(File file, int fromSecond, int maxtime) throws Exception {
        // The target format is 8000 Hz, 16 bit, mono, signed, little endian, so one second takes
        // 16000 bytes.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        InputStream in = javax.sound.sampled.AudioSystem.getAudioInputStream(format,
                javax.sound.sampled.AudioSystem.getAudioInputStream(file));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // For example, fromSecond 2 skips 32000 bytes.
            in.skip(fromSecond * 16000L);
            byte[] b = new byte[16000];
            // Reads 16000-byte blocks until the stream ends or the limit is reached; maxtime 0 or
            // less reads to the end.
            for (int n; (maxtime <= 0 || out.size() < maxtime * 16000) && (n = in.read(b)) > 0;)
                out.write(b, 0, n);
        }
        finally {
            in.close();
        }
        byte[] pcm = out.toByteArray();
        // The last block can pass the limit, so the result is cut; for example, maxtime 30 keeps
        // at most 480000 bytes.
        return maxtime > 0 && pcm.length > maxtime * 16000 ? Arrays.copyOf(pcm, maxtime * 16000) : pcm;
    }

    /**
     * Records into the stream: the call's captured audio, or the sound card when no call is on.
     */
    public synchronized void startRecord(OutputStream out) {
        // During a call the capture pipe copies into the stream; otherwise capture writes to it
        // directly.
        record = out;
        if (mediaLine == null)
            getAudio().startCapture(out);
    }

    public synchronized void stopRecord() {
        OutputStream out = record;
        record = null;
        // During a call capture keeps feeding the call's pipe, so only the copy stops; otherwise
        // capture is stopped.
        if (mediaLine == null && out != null)
            getAudio().stopCapture();
    }
}
