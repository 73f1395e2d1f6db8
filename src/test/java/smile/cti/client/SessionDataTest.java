package smile.cti.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of the data classes: message maps, message order, the push handlers of a session, saving
 * and cloning, line state notices.
 */
class SessionDataTest {

    private static final long T = 1700000000000L;

    @Test
    void messageMapRoundTripKeepsWireTypes() {
        MessageInfo m = new MessageInfo("m1", "alice", "hi", 1, 0, T);
        m.setSessionId("s1");
        m.setLifetime(60);
        m.setCode(0x200);
        m.setDeliveryTime(T + 5);
        m.setRecepients(list("bob"));
        m.setMentions(list("carol"));
        m.setChannel("ext");
        m.setSubjectId("subj");
        m.setRepliedMessage(msg("m0", "bob", 2, T - 1));
        Map map = m.getMap();
        // read back the way ServiceManager reads a message map: the casts check the wire types
        MessageInfo back = new MessageInfo((String) map.get("id"), (String) map.get("orig"), (String) map.get("content"),
                (Integer) map.get("type"), (Integer) map.get("status"), (Long) map.get("time"));
        back.setSessionId((String) map.get("sessionid"));
        back.setLifetime((Integer) map.get("lifetime"));
        back.setCode((Integer) map.get("code"));
        back.setDeliveryTime((Long) map.get("delivery"));
        back.setRecepients((List) map.get("dest"));
        back.setMentions((List) map.get("mentions"));
        back.setChannel((String) map.get("extid"));
        back.setSubjectId((String) map.get("subjid"));
        back.setRepliedMessage(msg((String) map.get("replied"), null, 0, 0));
        assertEquals(map, back.getMap());
        assertEquals(15, map.size());
        assertEquals(new HashMap(map("time", 0L, "type", 1, "status", 0)), new MessageInfo().getMap());
    }

    @Test
    void mailIsWrittenAsMimeWithAttachments(@TempDir File dir) throws Exception {
        File att = new File(dir, "a.bin");
        Files.write(att.toPath(), new byte[] {1, 2, 3, 4});
        EmailInfo mail = new EmailInfo("to@x.org", null, null, "me@x.org", "Hello", "body", null, Arrays.asList(att));
        File eml = new File(dir, "1.eml");
        mail.writeTo(eml);
        String text = new String(Files.readAllBytes(eml.toPath()), StandardCharsets.US_ASCII);
        assertTrue(text.startsWith("From: me@x.org\r\nTo: to@x.org\r\n"));
        assertTrue(text.contains("filename=\"a.bin\"\r\n\r\n" + Base64.getEncoder().encodeToString(new byte[] {1, 2, 3, 4})));
        mail.setFile(eml);
        Map map = mail.getMap();
        assertEquals(Integer.valueOf(5), map.get("type"));
        assertEquals("to@x.org", ((Map) map.get("content")).get("to"));
        assertEquals(Long.valueOf(eml.length()), map.get("length"));
    }

    @Test
    void messagesStayInTimeOrderAndDuplicatesAreReplaced() {
        SessionInfo s = new SessionInfo();
        assertTrue(s.addMessage(msg("b", "x", 1, T + 20)));
        assertTrue(s.addMessage(msg("a", "x", 1, T + 10)));
        MessageInfo edited = new MessageInfo("a", "x", "edited", 1, 2, T + 30);
        assertFalse(s.addMessage(edited));
        List<MessageInfo> added = s.addMessages(Arrays.asList(msg("c", "x", 1, T + 25), msg("b", "x", 2, T + 20),
                msg("d", "x", 1, T)), false);
        assertEquals(list("c", "d"), ids(added));
        assertEquals(list("d", "b", "c", "a"), ids(s.getMessages()));
        assertSame(edited, s.getMessage("a"));
        assertEquals(2, s.getNewMessagesCount());
    }

    @Test
    void pushesChangeTheirMessagesAndReturnThem() {
        SessionInfo s = new SessionInfo();
        s.setSessionId("s1");
        s.addParty(new ContactInfo("bob"));
        MessageInfo mine = msg("m1", "me", 0, T), mine2 = msg("m2", "me", 0, T + 1), his = msg("h1", "bob", 1, T + 2);
        s.addMessages(Arrays.asList(mine, mine2, his), false);

        assertSame(mine, s.messageDelivered(map("sessionid", "s1", "messageid", "m1", "userid", "bob", "delivery", T + 5)));
        assertNull(s.messageDelivered(map("sessionid", "s1", "messageid", "m1", "userid", "bob", "delivery", T + 6)));
        assertEquals(list(mine2), s.messageDelivered(map("sessionid", "s1", "messageid", list("m1", "m2"), "userid", "bob")));
        assertEquals(Long.valueOf(T + 5), mine.getMap().get("delivery"));
        assertNull(s.messageDelivered(map("sessionid", "s2", "messageid", "m2")));

        // read by bob: my sent messages become read, his own stays new
        assertEquals(list(mine, mine2), s.messageRead(map("sessionid", "s1", "userid", "bob", "messages", null)));
        assertEquals(1, his.getStatus());
        assertTrue(s.messageRead(map("sessionid", "s2", "userid", "me")).isEmpty());
        // read on another device of mine (a reader who is not a party)
        assertEquals(list(his), s.messageRead(map("sessionid", "s1", "userid", "me", "messages", list("h1"))));

        assertSame(his, s.messageUpdated(map("id", "h1", "content", "edited", "code", 0x200), "h1"));
        assertEquals("edited", his.getContent());
        assertEquals(0x200, his.getCode());
        assertNull(s.messageUpdated(map("code", 1), "zz"));
        assertEquals(list(mine), s.messageUpdated(map("code", 128), list("m1", "zz")));

        MessageInfo newer = msg("h2", "bob", 1, T + 3);
        s.addMessage(newer);
        assertEquals(list(newer), s.setRead(T + 10));
        assertTrue(s.hasRead());
        assertEquals(0, s.getNewMessagesCount());
        s.readSent();
        assertFalse(s.hasRead());
    }

    @Test
    void sessionSurvivesSerializationAndClonesIndependently() throws Exception {
        SessionInfo s = new SessionInfo();
        s.setSessionId("s1");
        s.setName("Team");
        s.setStatus(1);
        s.addParty(new ContactInfo("bob"));
        s.setProperty("nodisturb", Boolean.TRUE);
        Listener listener = new Listener();
        s.getSessionEventListeners().add(listener);
        FileInfo f = new FileInfo("f1", "me", "a.png", 2, 0, T);
        f.addTransfrerListener(listener);
        f.setProperty("file-encrypted", Boolean.TRUE);
        s.addMessage(f);

        SessionInfo back = (SessionInfo) copy(s);
        assertEquals("Team", back.toString());
        assertEquals("s1", back.getSessionId());
        assertTrue(back.isGroup());
        assertEquals("bob", back.getParties().get(0).getUserID());
        assertEquals(Boolean.TRUE, back.getProperty("nodisturb"));
        assertTrue(back.getSessionEventListeners().isEmpty());
        assertTrue(back.addMessage(msg("x", "bob", 1, T)));

        List<MessageInfo> stored = (List<MessageInfo>) copy(new Vector<MessageInfo>(s.getMessages()));
        assertEquals(Boolean.TRUE, ((FileInfo) stored.get(0)).getProperty("file-encrypted"));
        assertTrue(((FileInfo) stored.get(0)).isImage());

        SessionInfo c = s.clone();
        c.addMessage(msg("y", "bob", 1, T + 1));
        c.addParty(new ContactInfo("carol"));
        c.setProperty("k", "v");
        c.getSessionEventListeners().clear();
        assertEquals(1, s.getMessages().size());
        assertEquals(1, s.getParties().size());
        assertNull(s.getProperty("k"));
        s.notifyMessageUpdated(f);
        assertEquals(list(f), listener.updated);
    }

    @Test
    void lineTellsListenersEveryStateAndKeepsThePreviousOne() {
        LineInfo line = new LineInfo("L1");
        final List<String> heard = new ArrayList<String>();
        line.addLineEventListener(new LineEventListener() {
            public void stateChanged(LineInfo l) {
                heard.add(l.getPreviousState() + ">" + l.getState());
            }

            public void setRecording(LineInfo l, boolean recording) {
                heard.add("rec " + recording);
            }
        });
        line.setConnectedNumber("100");
        line.setStateDescription("Alice");
        line.setState(2);
        assertNotNull(line.getCallId());
        assertTrue(line.isInbound());
        assertEquals("Alice", line.toString());
        line.setState(3);
        line.setState(3);
        line.setRecording(true);
        line.setSessionInfo(new SessionInfo());
        line.setState(8);
        assertTrue(line.getConnectionTime() > 0);
        line.setState(0);
        assertEquals(list("0>2", "2>3", "3>3", "rec true", "3>8", "8>0"), heard);
        assertNull(line.getSessionInfo());
        assertNull(line.getCallId());
    }

    /**
     * Not serializable: it must not be saved with the session or the file.
     */
    private static class Listener implements SessionInfo.SessionEventListener, FileTransferListener {
        final List<MessageInfo> updated = new ArrayList<MessageInfo>();
        final Object notSerializable = new Object();

        public void messagesLoaded(SessionInfo session, List<MessageInfo> messages) {
        }

        public void messageUpdated(SessionInfo session, MessageInfo message) {
            updated.add(message);
        }

        public void messageTyped(SessionInfo session, String userid, boolean typing) {
        }

        public void transferStarted(FileInfo fileInfo) {
        }

        public void transferProgress(FileInfo fileInfo) {
        }

        public void transferEnded(FileInfo fileInfo) {
        }
    }

    private static MessageInfo msg(String id, String orig, int status, long time) {
        return new MessageInfo(id, orig, "text " + id, 1, status, time);
    }

    private static Object copy(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    private static Map map(Object... kv) {
        Map map = new HashMap();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    private static List list(Object... items) {
        return new ArrayList(Arrays.asList(items));
    }

    private static List<String> ids(List<MessageInfo> messages) {
        List<String> ids = new ArrayList<String>();
        for (MessageInfo m : messages) {
            ids.add(m.getId());
        }
        return ids;
    }
}
