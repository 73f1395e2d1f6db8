/*
 * Checks the data classes on their own, without a server. EmailInfo writes a MIME file and reports
 * it in its map, and SessionInfo keeps its messages in time order, replacing any with a duplicate
 * id. The SessionInfo handlers for delivered, read and updated pushes each return only the
 * messages they changed. msg builds a MessageInfo of type 1 whose text comes from its id, list
 * gives a mutable list to compare with, and ids maps messages to their ids.
 */
package smile.cti.client;

import static org.junit.jupiter.api.Assertions.*;
import static smile.cti.client.TestApp.map;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of the data classes: mail files, message order, the push handlers of a session.
 */
class SessionDataTest {

    /**
     * Base time in milliseconds; the tests add small offsets to it to set the message order.
     */
    private static final long T = 1700000000000L;

    @Test
    void mailIsWrittenAsMimeWithAttachments(@TempDir File dir) throws Exception {
        File att = new File(dir, "a.bin");
        Files.write(att.toPath(), new byte[] {1, 2, 3, 4});
        EmailInfo mail = new EmailInfo("to@x.org", null, null, "me@x.org", "Hello", "body", null, Arrays.asList(att));
        File eml = new File(dir, "1.eml");
        mail.writeTo(eml);
        String text = new String(Files.readAllBytes(eml.toPath()), StandardCharsets.US_ASCII);
        // The written mail must start with the From header and then To, each ended by CRLF.
        assertTrue(text.startsWith("From: me@x.org\r\nTo: to@x.org\r\n"));
        // The attachment part ends its headers with a blank line, followed by the four bytes in
        // base64.
        assertTrue(text.contains("filename=\"a.bin\"\r\n\r\n" + Base64.getEncoder().encodeToString(new byte[] {1, 2, 3, 4})));
        mail.setFile(eml);
        Map map = mail.getMap();
        // Once the file is set, the map gives type 5, the recipients inside content and the file
        // length.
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
        // The same id a replaces the stored message, and the call returns false because nothing
        // was added.
        assertFalse(s.addMessage(edited));
        List<MessageInfo> added = s.addMessages(Arrays.asList(msg("c", "x", 1, T + 25), msg("b", "x", 2, T + 20),
                msg("d", "x", 1, T)), false);
        // b is a duplicate by id, so only c and d count as added.
        assertEquals(list("c", "d"), ids(added));
        // Sorted by time: d at T, b at T+20, c at T+25, then a, now at T+30 after the edit.
        assertEquals(list("d", "b", "c", "a"), ids(s.getMessages()));
        assertSame(edited, s.getMessage("a"));
        // Status 1 counts as new; after the replacements only c and d still have it.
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
        // A second delivery of m1 to the same user changes nothing and gives null.
        assertNull(s.messageDelivered(map("sessionid", "s1", "messageid", "m1", "userid", "bob", "delivery", T + 6)));
        // With a list of ids, only messages not yet delivered come back, so m1 is dropped.
        assertEquals(list(mine2), s.messageDelivered(map("sessionid", "s1", "messageid", list("m1", "m2"), "userid", "bob")));
        // The first delivery time T+5 is kept.
        assertEquals(Long.valueOf(T + 5), mine.getMap().get("delivery"));
        // A push for another session id gives null.
        assertNull(s.messageDelivered(map("sessionid", "s2", "messageid", "m2")));

        // read by bob: my sent messages become read, his own stays new
        assertEquals(list(mine, mine2), s.messageRead(map("sessionid", "s1", "userid", "bob", "messages", null)));
        assertEquals(1, his.getStatus());
        assertTrue(s.messageRead(map("sessionid", "s2", "userid", "me")).isEmpty());
        // read on another device of mine (a reader who is not a party)
        assertEquals(list(his), s.messageRead(map("sessionid", "s1", "userid", "me", "messages", list("h1"))));

        // Content and code from the push are copied onto the message with that id.
        assertSame(his, s.messageUpdated(map("id", "h1", "content", "edited", "code", 0x200), "h1"));
        assertEquals("edited", his.getContent());
        assertEquals(0x200, his.getCode());
        assertNull(s.messageUpdated(map("code", 1), "zz"));
        // With a list of ids, the unknown zz is skipped and only m1 is returned.
        assertEquals(list(mine), s.messageUpdated(map("code", 128), list("m1", "zz")));

        MessageInfo newer = msg("h2", "bob", 1, T + 3);
        s.addMessage(newer);
        // setRead returns only the messages it changed; h2 is the only one still new by then.
        assertEquals(list(newer), s.setRead(T + 10));
        assertTrue(s.hasRead());
        assertEquals(0, s.getNewMessagesCount());
        // readSent clears the hasRead flag that setRead set.
        s.readSent();
        assertFalse(s.hasRead());
    }

    private static MessageInfo msg(String id, String orig, int status, long time) {
        return new MessageInfo(id, orig, "text " + id, 1, status, time);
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
