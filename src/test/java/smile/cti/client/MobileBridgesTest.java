package smile.cti.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.calrora.client.ios.AudioDevice;
import net.calrora.client.ios.CallKitAdapter;

/**
 * The mobile bridges through the engine on "ios": the test plays the native layer, calling
 * CallKitAdapter's action methods and pumping the AudioDevice's frames as the host would.
 */
public class MobileBridgesTest {

    private String osName, osArch;

    @BeforeEach
    public void ios() {
        osName = System.getProperty("os.name");
        osArch = System.getProperty("os.arch");
        System.setProperty("os.name", "ios");
        System.setProperty("os.arch", "arm64");
    }

    @AfterEach
    public void exit() {
        TestApp.exitAll();
        System.setProperty("os.name", osName);
        System.setProperty("os.arch", osArch);
    }

    private static Object get(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The adapter's uuid map: "activeCalls" or "callsOnHold". */
    private static Map<String, LineInfo> calls(TestApp app, String field) throws Exception {
        return (Map<String, LineInfo>) get(CallKitAdapter.class, get(ServiceManager.class, app, "lineEventListener"), field);
    }

    /** The uuid the native layer was given for the line (it hears of a ringing line just after ServiceManager). */
    private static String uuid(TestApp app, String line) throws Exception {
        final String[] uuid = new String[1];
        TestApp.until(() -> {
            for (Map.Entry<String, LineInfo> e : calls(app, "activeCalls").entrySet())
                if (e.getValue() == app.getLine(line))
                    uuid[0] = e.getKey();
            return uuid[0] != null;
        });
        return uuid[0];
    }

    /** What the native layer does: an action method of the app's CallKitAdapter. */
    private static void act(TestApp app, String action, Object... args) throws Exception {
        for (Method m : CallKitAdapter.class.getDeclaredMethods())
            if (m.getName().equals(action) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                m.invoke(get(ServiceManager.class, app, "lineEventListener"), args);
                return;
            }
        fail(action);
    }

    private static void call(TestApp from, TestApp to, String login) throws Exception {
        from.makeCall(from.findContacts(login, 0, 1).get(0), false);
        to.await("Line 1 2 ");
    }

    /** What reaches the call stream, write by write. */
    private static List<byte[]> record(TestApp app) {
        final List<byte[]> frames = new Vector<byte[]>();
        app.startRecord(new OutputStream() {
            public void write(int b) {
            }

            public void write(byte[] b, int off, int len) {
                byte[] frame = new byte[len];
                System.arraycopy(b, off, frame, 0, len);
                frames.add(frame);
            }
        });
        return frames;
    }

    @Test
    public void c7CallKitAdapter() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        TestApp carol = TestApp.login("carol");
        // outgoing and incoming reported, answered in the native UI; the ringing line is told
        // with its session, as a call from a user of the service
        final List<Boolean> external = new Vector<Boolean>();
        bob.getLine("Line 1").addLineEventListener(new LineEventListener() {
            public void stateChanged(LineInfo line) {
                if (line.getState() == 2)
                    external.add(line.isExternal());
            }

            public void setRecording(LineInfo line, boolean recording) {
            }
        });
        call(alice, bob, "bob");
        String a1 = uuid(alice, "Line 1");
        assertNotNull(a1);
        act(bob, "answerCall", uuid(bob, "Line 1"));
        alice.await("Line 1 3 ");
        assertEquals(Collections.singletonList(false), external);

        act(alice, "setMute");
        assertTrue(alice.getMute());
        act(alice, "sendDTMF", "7");
        bob.await("Line 1 18 DTMF 7");
        // the audio session stopped: noise keeps the call stream alive
        List<byte[]> sent = record(alice);
        act(alice, "setAudioState", false);
        for (long end = System.currentTimeMillis() + 3000; sent.isEmpty() && System.currentTimeMillis() < end;)
            Thread.sleep(20);
        assertEquals(160, sent.get(0).length);
        act(alice, "setAudioState", true);

        // a second call: the first is held, the native layer confirms the hold
        call(alice, carol, "carol");
        alice.await("Line 1 4 ");
        act(carol, "answerCall", uuid(carol, "Line 1"));
        alice.await("Line 2 3 ");
        String a2 = uuid(alice, "Line 2");
        act(alice, "setHold", a1, true);
        // resumed in the native UI: the calls swap
        act(alice, "setHold", a1, false);
        alice.await("Line 2 4 ");
        alice.await("Line 1 3 ");
        act(alice, "setHold", a2, true);
        assertEquals(Collections.singleton(a2), calls(alice, "callsOnHold").keySet());
        // back in the foreground the held line is resumed (9), in the native layer at once
        alice.applicationStateChanged(true);
        assertTrue(calls(alice, "callsOnHold").isEmpty());
        alice.await("Line 1 4 ");
        alice.await("Line 2 3 ");

        // ended by the other party, then in the native UI
        carol.dropCall(carol.getLine("Line 1"));
        alice.await("Line 2 0 ");
        assertEquals(Collections.singleton(a1), calls(alice, "activeCalls").keySet());
        act(alice, "dropCall", a1);
        bob.await("Line 1 0 ");
        assertTrue(calls(bob, "activeCalls").isEmpty());
        assertTrue(calls(alice, "activeCalls").isEmpty());
    }

    @Test
    public void callKitRules() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        TestApp carol = TestApp.login("carol");
        // a VoIP push is reported at once; answered natively before the INVITE, the call connects
        // when it comes, under the same uuid
        Map push = new HashMap();
        push.put("number", "u1001");
        bob.setIncomingCall(push);
        String p = uuid(bob, "Line 1");
        assertNotNull(p);
        act(bob, "callStateChanged", p, 3);
        call(alice, bob, "bob");
        bob.await("Line 1 3 ");
        assertEquals(Collections.singleton(p), calls(bob, "activeCalls").keySet());
        // a native action failing with code 4 ends the call
        act(bob, "completionError", p, 4);
        alice.await("Line 1 0 ");
        bob.await("Line 1 0 ");
        assertTrue(calls(bob, "activeCalls").isEmpty());
        // pushed again and refused natively (code 3) before the INVITE: declined when it comes
        bob.setIncomingCall(push);
        act(bob, "completionError", uuid(bob, "Line 1"), 3);
        call(alice, bob, "bob");
        alice.await("Line 1 8 Decline");
        bob.await("Line 1 0 ");
        assertTrue(calls(bob, "activeCalls").isEmpty());

        // pickup (the stand-in server puts "PICKUP*103" through to carol): the connected pickup
        // line takes over the ringing call's uuid; ending the pickup's own uuid leaves the call up
        call(alice, bob, "bob");
        String ringing = uuid(bob, "Line 1");
        bob.makeCall("PICKUP*103");
        carol.await("Line 1 2 ");
        carol.answerCall("Line 1", false);
        bob.await("Line 2 3 ");
        Map<String, LineInfo> active = new HashMap<String, LineInfo>(calls(bob, "activeCalls"));
        assertSame(bob.getLine("Line 2"), active.remove(ringing));
        assertSame(bob.getLine("Line 2"), active.values().iterator().next());
        act(bob, "dropCall", active.keySet().iterator().next());
        assertEquals(3, bob.getLine("Line 2").getState());
        act(bob, "dropCall", ringing);
        carol.await("Line 1 0 ");
    }

    /** 10 ms frames at 48 kHz of a 1 kHz tone, given in chunks of 640 bytes as a native unit may. */
    private static void pump(AudioDevice dev, int amplitude, int frames) {
        byte[] b = new byte[frames * 960];
        for (int i = 0; i < b.length / 2; i++) {
            int s = (int) Math.round(amplitude * Math.sin(Math.PI * i / 24));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        for (int off = 0; off < b.length; off += 640)
            dev.putFrame(Arrays.copyOfRange(b, off, Math.min(off + 640, b.length)), Math.min(640, b.length - off));
    }

    private static int sample(byte[] b, int i) {
        return b[2 * i + 1] << 8 | b[2 * i] & 0xff;
    }

    private static int peak(byte[] b) {
        int peak = 0;
        for (int i = 0; i < b.length / 2; i++)
            peak = Math.max(peak, Math.abs(sample(b, i)));
        return peak;
    }

    /** A connected call from alice to bob; alice's mobile AudioDevice. */
    private static AudioDevice connect(TestApp alice, TestApp bob) throws Exception {
        call(alice, bob, "bob");
        bob.answerCall("Line 1", false);
        alice.await("Line 1 3 ");
        // the engine joins the media just after it announces the connect
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            synchronized (alice.engine) {
                if (get(Engine.class, alice.engine, "mediaLine") != null)
                    break;
            }
        }
        return (AudioDevice) get(Engine.class, alice.engine, "audio");
    }

    @Test
    public void c8MobileAudioDevice() throws Exception {
        TestApp alice = TestApp.login("alice");
        AudioDevice dev = connect(alice, TestApp.login("bob"));
        List<byte[]> sent = record(alice);
        // an empty call stream plays noise
        byte[] out = dev.getFrame(960);
        assertEquals(960, out.length);
        assertTrue(peak(out) > 0 && peak(out) <= 4);

        // the speaker plays louder than the receiver
        alice.setAudioPlaybackChannel("Receiver");
        pump(dev, 100, 1);
        int receiver = peak(dev.getFrame(960));
        alice.setAudioPlaybackChannel("Speaker");
        pump(dev, 100, 1);
        assertTrue(peak(dev.getFrame(960)) > 2 * receiver);

        // the tone goes out as 8 kHz frames of 160 bytes (a period of 8 samples) and comes back
        // from the call stream as native frames
        sent.clear();
        pump(dev, 3000, 30);
        assertEquals(30, sent.size());
        byte[] f = sent.get(29);
        assertEquals(160, f.length);
        assertTrue(peak(f) > 3000);
        for (int i = 0; i < 72; i++) {
            assertEquals(sample(f, i), -sample(f, i + 4), 30);
            assertEquals(sample(f, i), sample(f, i + 8), 30);
        }
        assertTrue(peak(dev.getFrame(960)) > 3000);

        // silence is dropped after the hang time
        sent.clear();
        pump(dev, 0, 400);
        assertTrue(sent.size() > 50 && sent.size() < 150, "" + sent.size());
    }

    @Test
    public void mobileAudioRules() throws Exception {
        TestApp alice = TestApp.login("alice");
        AudioDevice dev = connect(alice, TestApp.login("bob"));
        List<byte[]> sent = record(alice);
        // with VAD off silence is sent too
        alice.setVAD(false);
        pump(dev, 0, 10);
        assertEquals(10, sent.size());
        // muted, no microphone frame reaches the call, only silent ones
        pump(dev, 3000, 10);
        alice.setMute(true);
        sent.clear();
        pump(dev, 3000, 300);
        assertFalse(sent.isEmpty());
        for (byte[] frame : sent)
            assertEquals(0, peak(frame));
    }
}
