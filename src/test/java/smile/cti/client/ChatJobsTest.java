/*
 * Covers opening chats, sending texts, files, reminders and drafts, receiving while offline or
 * from a push, and typing, delivery and read reports. Each test signs in clients of alice, bob
 * and, where needed, carol. It acts on one client, then polls another client's copy of the same
 * session, found by session id, until the change arrives. text makes every message content unique
 * with a nanoTime suffix, so matching by content cannot hit an older message. Offline windows are
 * made by calling reconnect while holding the client's engine monitor. The tests expect work done
 * inside such a block to stay pending until the block ends.
 */
package smile.cti.client;

import static org.junit.jupiter.api.Assertions.*;
import static smile.cti.client.TestApp.until;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The chat jobs S21-S25 through the Engine and the stand-in server, with two signed-in clients.
 */
public class ChatJobsTest {

    @AfterEach
    public void exit() {
        // Closes the clients this test signed in before the next test logs in afresh.
        TestApp.exitAll();
    }

    private static MessageInfo text(String content) {
        MessageInfo m = new MessageInfo();
        // The nanoTime suffix keeps each content distinct within a run and across runs.
        m.setContent(content + " " + System.nanoTime(), 1);
        return m;
    }

    private static SessionInfo chatWithBob(TestApp alice) throws Exception {
        // Alice's chat with the first contact found for bob, with no title.
        return alice.createSession(Collections.singletonList(alice.findContacts("bob", 0, 1).get(0)), null);
    }

    /** The message as the other client holds it. */
    private static MessageInfo received(TestApp app, SessionInfo session, MessageInfo sent) throws Exception {
        // Polls the other client until it holds a message under the sender's id, then reads it
        // again; message ids are therefore expected to be the same on both clients.
        until(() -> app.getSessionInfo(session.getSessionId()).getMessage(sent.getId()) != null);
        return app.getSessionInfo(session.getSessionId()).getMessage(sent.getId());
    }

    @Test
    public void s21OpenChat() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        ContactInfo b = alice.findContacts("bob", 0, 1).get(0), c = alice.findContacts("carol", 0, 1).get(0);
        String title = "Plans " + System.nanoTime();
        SessionInfo group = alice.createSession(Arrays.asList(b, c), title);
        // createSession registers the object it returns, so a lookup by id gives back the same
        // instance.
        assertSame(group, alice.getSessionInfo(group.getSessionId()));
        // The creator is not among the parties: bob and carol make two.
        assertEquals(2, group.getParties().size());

        // bob opens the group chat by its group id
        SessionInfo seen = bob.getSession(new ContactGroup(group.getDialogId(), null, true));
        assertEquals(title, seen.getName());
        assertEquals(2, seen.getParties().size());

        // a one-to-one chat, found or made here, is opened on the server
        alice.openSession(alice.getSession(b));
        // getSession(b) is asked again after opening and must now hold a session id and status 0.
        assertNotNull(alice.getSession(b).getSessionId());
        assertEquals(0, alice.getSession(b).getStatus());
    }

    @Test
    public void s22SendMessage() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        SessionInfo chat = chatWithBob(alice);
        MessageInfo msg = text("hello");
        alice.sendMessage(msg, chat);
        assertEquals(msg.getContent(), received(bob, chat, msg).getContent());
        // On bob's side the message has status 1, while alice's own copy of late is expected at 0
        // once sent.
        assertEquals(1, received(bob, chat, msg).getStatus());

        // offline the message waits (pending) and goes out after the reconnect
        MessageInfo late = text("while offline");
        // While this block holds alice's engine monitor, the test expects her client to be
        // offline, so the send leaves the message pending at -1; after the block it goes out and
        // moves to 0.
        synchronized (alice.engine) {
            alice.engine.reconnect();
            alice.sendMessage(late, chat);
            assertEquals(-1, late.getStatus());
        }
        assertEquals(late.getContent(), received(bob, chat, late).getContent());
        assertEquals(0, late.getStatus());

        // a reminder goes out as type 22 with its lifetime, a draft stays here
        alice.sendReminder(chat, "call mom", System.currentTimeMillis() + 90000);
        until(() -> bob.getSessionInfo(chat.getSessionId()).getLastMessage(22) != null);
        assertTrue(bob.getSessionInfo(chat.getSessionId()).getLastMessage(22).getExpired() < Long.MAX_VALUE);
        MessageInfo draft = text("draft");
        // The draft is looked up in alice's chat itself with status -2, and bob's side is never
        // polled for it.
        alice.saveMessage(draft, chat);
        assertEquals(-2, chat.getMessage(draft.getId()).getStatus());
    }

    @Test
    public void s23SendFile() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        SessionInfo chat = chatWithBob(alice);
        // Each file gets a fresh temp directory and a nanoTime name, since loaded matches the
        // received message by file name.
        File dir = Files.createTempDirectory("chat").toFile();
        File note = new File(dir, "note" + System.nanoTime() + ".wav"), pic = new File(dir, "pic" + System.nanoTime() + ".jpg");
        Files.write(note.toPath(), "RIFF voice".getBytes());
        Files.write(pic.toPath(), "JFIF image".getBytes());

        alice.sendFile(note, chat, 0);
        assertEquals("RIFF voice", loaded(bob, chat, 2, note.getName()));
        // sendFile with 0 is looked up as type 2 and the MMS as type 20; +15550000102 is bob's
        // number, and the null last argument is passed as given.
        alice.sendMMS(chat, "+15550000102", pic, null);
        assertEquals("JFIF image", loaded(bob, chat, 20, pic.getName()));

        // stored encrypted, two sent files of one name keep their own copies
        alice.setProperty("encrypt_data", "AES", true);
        FileInfo[] sent = new FileInfo[2];
        for (int i = 0; i < 2; i++) {
            File same = new File(Files.createTempDirectory("chat").toFile(), "same.txt");
            Files.write(same.toPath(), ("copy " + i).getBytes());
            alice.sendFile(same, chat, 0);
            // The file just sent is the chat's last type 2 message; waiting for its status 0
            // before the next send keeps sent[0] from being taken for the second file.
            FileInfo f = sent[i] = (FileInfo) chat.getLastMessage(2);
            until(() -> f.getStatus() == 0);
        }
        // The first file read back must still say copy 0, so the second file of the same name got
        // its own copy; getFile gives the plain content to read.
        assertEquals("copy 0", new String(Files.readAllBytes(alice.getFile(sent[0]).toPath())));
    }

    /** The content of the last file message of the type naming the file, once the client has loaded it. */
    private static String loaded(TestApp app, SessionInfo session, int type, String name) throws Exception {
        // Polls until the last message of that type names this file and is loaded, so an older
        // message of the type or a file still downloading is not read.
        until(() -> {
            FileInfo f = (FileInfo) app.getSessionInfo(session.getSessionId()).getLastMessage(type);
            return f.getContent().contains(name) && f.isLoaded();
        });
        // The message is fetched again after the wait, not taken from the lambda.
        return new String(Files.readAllBytes(((FileInfo) app.getSessionInfo(session.getSessionId()).getLastMessage(type)).getFile().toPath()));
    }

    @Test
    public void s24ReceiveMessages() throws Exception {
        TestApp alice = TestApp.login("alice");
        List<ContactInfo> parties = Arrays.asList(alice.findContacts("bob", 0, 1).get(0), alice.findContacts("carol", 0, 1).get(0));
        SessionInfo group = alice.createSession(parties, "Sign-in " + System.nanoTime());
        // bob signs in after alice wrote in a new chat: his client takes it as new and reports it delivered
        MessageInfo first = text("before sign-in");
        alice.sendMessage(first, group);
        until(() -> first.getStatus() == 0);
        TestApp bob = TestApp.login("bob");
        // first reached status 0 before bob signed in; its delivery time turns positive only after
        // his login, from his client's report.
        until(() -> first.getDeliveryTime() > 0);

        // bob is offline while alice opens another chat and writes; he catches up after the reconnect
        MessageInfo msg = text("missed");
        SessionInfo other;
        // bob is kept offline by holding his engine monitor while alice makes a second chat and
        // sends. His events are cleared under their own lock, so the awaits below see only what
        // arrives once he is back.
        synchronized (bob.engine) {
            bob.engine.reconnect();
            other = alice.createSession(parties, "Catch-up " + System.nanoTime());
            alice.sendMessage(msg, other);
            until(() -> msg.getStatus() == 0);
            synchronized (bob.events) {
                bob.events.clear();
            }
        }
        // bob must report the new session and then the message, both after the cleared point.
        bob.await("sessionCreated");
        bob.await("messageReceived");
        assertEquals(msg.getContent(), received(bob, other, msg).getContent());

        // a message from a mobile push, and a server command outside any session
        Map push = new HashMap();
        // The push copies a text message's wire map and adds id, session id, sender u1001 (alice's
        // user id) and time.
        push.putAll(text("pushed").getMap());
        push.put("id", "p" + System.nanoTime());
        push.put("sessionid", group.getSessionId());
        push.put("orig", "u1001");
        push.put("time", System.currentTimeMillis());
        bob.setIncomingMessage(push);
        bob.await("messageReceived");
        // The pushed message lands in the group with status 1, like a received one.
        assertEquals(1, bob.getSessionInfo(group.getSessionId()).getMessage((String) push.get("id")).getStatus());
        // The same map is reused as a command with a new id and no session id, so it comes outside
        // any session and must still raise messageReceived.
        push.put("id", "c" + System.nanoTime());
        push.remove("sessionid");
        bob.processCommand("command", push);
        bob.await("messageReceived");
    }

    @Test
    public void s25ReadTypingDelivery() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        SessionInfo chat = chatWithBob(alice);
        // A synchronized list, as the listener may run on a thread other than the test's.
        List<String> typing = new java.util.Vector<String>();
        // Only messageTyped records anything: the user id and flag as one string, matched below.
        chat.getSessionEventListeners().add(new SessionInfo.SessionEventListener() {
            public void messagesLoaded(SessionInfo session, List<MessageInfo> messages) {
            }

            public void messageUpdated(SessionInfo session, MessageInfo message) {
            }

            public void messageTyped(SessionInfo session, String userid, boolean on) {
                typing.add(userid + " " + on);
            }
        });
        MessageInfo msg = text("ping");
        alice.sendMessage(msg, chat);
        until(() -> msg.getDeliveryTime() > 0);
        // getMessageStatus maps user ids to times; bob's entry under u1002 must be set.
        assertTrue((Long) alice.getMessageStatus(msg.getId()).get("u1002") > 0);

        SessionInfo seen = bob.getSessionInfo(chat.getSessionId());
        assertTrue(seen.getNewMessagesCount() > 0);
        // The first element of the client-wide count must be at least bob's count for this chat.
        assertTrue((Integer) bob.getNewMessagesCount().get(0) >= seen.getNewMessagesCount());
        bob.sendTypingIndication(seen.getSessionId(), true);
        until(() -> typing.contains("u1002 true"));
        // Sending read moves alice's message to status 2 and clears bob's new count for the chat.
        bob.sendRead(seen);
        until(() -> msg.getStatus() == 2);
        assertEquals(0, seen.getNewMessagesCount());
    }

    @Test
    public void chatRules() throws Exception {
        TestApp alice = TestApp.login("alice");
        ContactInfo b = alice.findContacts("bob", 0, 1).get(0), c = alice.findContacts("carol", 0, 1).get(0);
        // the same people give the same chat
        SessionInfo group = alice.getSession(Arrays.asList(b, c));
        // The same parties in another order give the very same session object.
        assertSame(group, alice.getSession(Arrays.asList(c, b)));
        // a file gone before its upload fails (-3) and is not retried
        alice.sendFile(new File(Files.createTempDirectory("chat").toFile(), "gone.wav"), group, 0);
        until(() -> group.getLastMessage(2).getStatus() == -3);
    }
}
