/*
 * Tests history, search, message edits, group and public chats, the chat-request queue and
 * activities end to end. Each test signs users in through TestApp, acts as one of them, and then
 * polls another user's app with until, or waits for a named event, until the server's fan-out has
 * arrived. The static helpers share the common steps: finding a contact, sending a text message,
 * waiting for a message to arrive, and joining or listing a public group. Session names carry
 * System.nanoTime so that groups and search words from earlier runs never match.
 */
package smile.cti.client;

import static org.junit.jupiter.api.Assertions.*;
import static smile.cti.client.TestApp.until;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * History and search, message edits, group chats, public groups, the chat-request queue and
 * activities, through the Engine and the stand-in server.
 */
public class HistoryJobsTest {

    @AfterEach
    public void exit() {
        TestApp.exitAll();
    }

    /**
     * Takes the first result of a one-result search, so an unknown login fails with an index error
     * instead of returning null.
     */
    static ContactInfo contact(TestApp app, String login) throws Exception {
        return app.findContacts(login, 0, 1).get(0);
    }

    /**
     * Sends text with content type 1 and returns the same object, so callers can later find it by
     * its session id and message id.
     */
    static MessageInfo send(TestApp app, SessionInfo session, String text) {
        MessageInfo m = new MessageInfo();
        m.setContent(text, 1);
        app.sendMessage(m, session);
        return m;
    }

    /** Waits until the app holds the message. */
    static void received(TestApp app, MessageInfo m) throws Exception {
        // The session is checked for null first, because the recipient holds no session until the
        // first message of a chat arrives.
        until(() -> app.getSessionInfo(m.getSessionId()) != null && app.getSessionInfo(m.getSessionId()).getMessage(m.getId()) != null);
    }

    /** The public group as app finds it among the public groups, joined. */
    private static SessionInfo join(TestApp app, SessionInfo group) throws Exception {
        // Returns the instance from the public listing, not the caller's object, because the
        // joining app keeps its own copy of the group; returns null if the group is not listed.
        for (SessionInfo s : app.getPublicSessions()) {
            if (s.getSessionId().equals(group.getSessionId())) {
                app.setPublicStatus(s, true);
                return s;
            }
        }
        return null;
    }

    /**
     * Any failure is rethrown as an unchecked IllegalStateException, so a lambda body passed to
     * until can call this without a throws clause.
     */
    private static List<ContactInfo> members(TestApp app, SessionInfo group) {
        try {
            return app.getPublicMembers(group);
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void s26History() throws Exception {
        TestApp alice = TestApp.login("alice");
        SessionInfo group = alice.createPublic("history " + System.nanoTime(), null, null, null);
        String word = "w" + System.nanoTime();
        for (int i = 0; i < 30; i++) {
            send(alice, group, word + " " + i);
            Thread.sleep(2);
        }
        File image = Files.createTempFile("pic", ".png").toFile();
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        alice.sendFile(image, group, 0);
        // 31 messages are expected: the 30 texts plus the file, and all of them must reach status
        // 0 before bob joins.
        until(() -> group.getMessages().size() == 31 && group.getMessages().stream().allMatch(m -> m.getStatus() == 0));

        // bob joins the group later and loads its history page by page
        TestApp bob = TestApp.login("bob");
        SessionInfo joined = join(bob, group);
        // nothing is held yet: the server search finds the messages
        bob.findInChats(word, true);
        // Bob holds none of these messages yet, so the first call only starts the server search;
        // after "searchUpdated" the same query returns the 30 text hits, and the file does not
        // match the word.
        bob.await("searchUpdated");
        assertEquals(30, bob.findInChats(word, true).size());
        // The first page loads 25 of the 31 messages.
        bob.loadMessages(joined, 0);
        assertEquals(25, joined.getMessages().size());
        Map find = new HashMap();
        find.put("find", word + " 1");
        // "1" and "10".."19": the older hit comes from the server
        assertEquals(11, bob.findMessages(joined, find).size());
        // The second page brings the remaining 6, giving 31; the first image then comes back with
        // the file's name as its content.
        bob.loadMessages(joined, 0);
        assertEquals(31, joined.getMessages().size());
        assertEquals(image.getName(), bob.getImages(joined).get(0).getContent());
    }

    @Test
    public void s27EditDeleteMark() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        // Bob signs in twice, so the same user has a second device whose state must follow the
        // first.
        TestApp bob2 = TestApp.login("bob");
        SessionInfo group = alice.createSession(Arrays.asList(contact(alice, "bob"), contact(alice, "carol")), "edit " + System.nanoTime());
        MessageInfo[] m = new MessageInfo[3];
        for (int i = 0; i < 3; i++) {
            m[i] = send(alice, group, "message " + i);
            received(bob, m[i]);
            received(bob2, m[i]);
        }
        SessionInfo theirs = bob.getSessionInfo(group.getSessionId()), theirs2 = bob2.getSessionInfo(group.getSessionId());

        m[0].setContent("edited", 1);
        alice.updateMessage(group, m[0]);
        until(() -> "edited".equals(theirs.getMessage(m[0].getId()).getContent()));
        alice.deleteMessage(group, m[1]);
        until(() -> theirs.getMessage(m[1].getId()) == null);

        // bob reports one as spam, archives another and clears the chat; his other device follows
        bob.markSpam(theirs.getMessage(m[2].getId()));
        // After being marked as spam, the message can no longer be fetched, and the call throws.
        assertThrows(Exception.class, () -> bob.getMessage(m[2].getId(), theirs));
        // Code 128 is the mark that makes the message appear in the archive of bob's other device.
        bob.markMessages(theirs, Arrays.asList(theirs.getMessage(m[0].getId())), 128);
        until(() -> bob2.getArcMessages(null).contains(m[0]));
        // a chat's message removed with no session given goes alone
        MessageInfo one = send(alice, alice.getSession(contact(alice, "bob")), "just us");
        received(bob, one);
        SessionInfo ours = bob.getSessionInfo(one.getSessionId());
        // With a null session, only the listed message is removed, from the one-to-one chat; the
        // group's messages stay, as the next assertion checks.
        bob.removeMessages(null, Arrays.asList(ours.getMessage(one.getId())));
        assertNull(ours.getMessage(one.getId()));
        assertNotNull(theirs.getMessage(m[0].getId()));
        // A null message list clears the whole group chat locally, and the second device ends up
        // empty too.
        bob.removeMessages(theirs, null);
        assertTrue(theirs.getMessages().isEmpty());
        until(() -> theirs2.getMessages().isEmpty());

        // Alice deletes the messages of her own copy of the group, and the list is empty as soon
        // as the call returns.
        alice.deleteMessages(group);
        assertTrue(group.getMessages().isEmpty());
    }

    @Test
    public void s28GroupChat() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        TestApp carol = TestApp.login("carol");
        ContactInfo c = contact(alice, "carol");
        SessionInfo group = alice.createSession(Arrays.asList(contact(alice, "bob"), c), "group " + System.nanoTime());
        MessageInfo hello = send(alice, group, "hello");
        received(bob, hello);
        received(carol, hello);
        SessionInfo bobChat = bob.getSessionInfo(group.getSessionId()), carolChat = carol.getSessionInfo(group.getSessionId());

        group.setName("renamed");
        // Mode 2 with carol's contact removes her: her copy reaches status 4, bob sees the new
        // name, and the id u1003 is gone from his parties.
        alice.sendSessionUpdate(group, 2, Arrays.asList(c), false);
        until(() -> carolChat.getStatus() == 4 && "renamed".equals(bobChat.getName()) && bobChat.getParty("u1003") == null);
        // The "messageTTL" property set by alice becomes the message lifetime of 60 in bob's copy.
        alice.setSessionProperty(group, "messageTTL", 60);
        until(() -> bobChat.getMessageLifetime() == 60);

        // alice hands the chat over to carol and leaves it
        alice.transferSession(group, c);
        // After the handover, carol's copy has status 3, she is back among bob's parties, and
        // alice's id u1001 has left.
        until(() -> carolChat.getStatus() == 3 && bobChat.getParty("u1003") != null && bobChat.getParty("u1001") == null);
        // Closing with true drops the session from bob's app at once; carol's copy loses u1002
        // later.
        bob.closeSession(bobChat, true);
        assertNull(bob.getSessionInfo(group.getSessionId()));
        until(() -> carolChat.getParty("u1002") == null);

        // a group still to be registered gets its avatar under its server id
        SessionInfo pic = new SessionInfo();
        pic.addParty(contact(alice, "bob"));
        pic.addParty(c);
        pic.setImageFile(Files.write(Files.createTempFile("pic", ".png"), new byte[] {1, 2, 3}).toFile());
        // The session has no id yet; after the update, the image id is "u1001-" followed by the id
        // the session now holds.
        alice.sendSessionUpdate(pic, -1, null, true);
        assertEquals("u1001-" + pic.getSessionId(), pic.getImageId());
    }

    @Test
    public void s29PublicGroups() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        String name = "public " + System.nanoTime();
        SessionInfo group = alice.createPublic(name, null, "about", null);
        join(bob, group);
        ContactInfo b = contact(alice, "bob");
        until(() -> members(alice, group).contains(b));
        // The channel is matched by its toString, which must equal the group name.
        assertTrue(bob.getChannels(0, 100).stream().anyMatch(ch -> ch.toString().equals(name)));
        received(bob, send(alice, group, "news"));
        alice.deletePublic(group);
        // Deleting the public group removes it from bob's app as well.
        until(() -> bob.getSessionInfo(group.getSessionId()) == null);
    }

    @Test
    public void s30ChatRequests() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        TestApp carol = TestApp.login("carol");
        String name = "support " + System.nanoTime();
        join(bob, alice.createPublic(name, null, "help desk", null));

        // carol writes to the channel: her message queues for its members alice and bob
        ContactInfo channel = carol.getChannels(0, 100).stream().filter(ch -> ch.toString().equals(name)).findFirst().get();
        SessionInfo chat = carol.getSession(channel);
        send(carol, chat, "help me");
        // Carol's message is queued for both members, so each queue holds exactly one request.
        until(() -> alice.getMessageQueue(null).size() == 1 && bob.getMessageQueue(null).size() == 1);
        MessageInfo queued = alice.getMessageQueue(null).get(0);
        SessionInfo accepted = bob.acceptChatRequest(bob.getMessageQueue(null).get(0));
        // Accepting gives bob the very chat carol wrote in, with the same session id.
        assertEquals(chat.getSessionId(), accepted.getSessionId());
        alice.await("messageQueueUpdated");
        assertTrue(alice.getMessageQueue(null).isEmpty());
        // Once bob has accepted, alice's queue empties, and her late accept of the copy she kept
        // fails with "RequestAlreadyAssigned".
        Exception e = assertThrows(Exception.class, () -> alice.acceptChatRequest(queued));
        assertEquals("RequestAlreadyAssigned", e.getMessage());
        // The queued request still leads to carol's chat through getActivitySession.
        assertEquals(chat.getSessionId(), alice.getActivitySession(queued).getSessionId());
        received(carol, send(bob, accepted, "how can I help?"));
        // Bob's reply reaches carol, and bob (u1002) is now the first party of her chat.
        assertEquals("u1002", chat.getParties().get(0).getUserID());
    }

    @Test
    public void s31Activities() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        ContactInfo b = contact(alice, "bob");
        alice.createActivity(b, "Task", "call back", System.currentTimeMillis() + 3600000);
        // createActivity adds the new activity to the very ContactInfo it was given, which is read
        // here.
        Activity a = b.getActivities().get(0);
        alice.updateActivity(a, true);
        a.setComment("called back");
        alice.updateCallInfo(a);
        // A freshly found contact reloads its activities, which shows the updated comment was
        // stored on the server.
        ContactInfo again = contact(alice, "bob");
        alice.getActivities(again);
        assertEquals("called back", again.getActivities().get(0).getComment());

        Map info = new HashMap();
        info.put("run", "https://crm.invalid/card");
        // Call info sent to u1002 reaches bob as a "commandReceived" event.
        alice.sendCallInfo(info, "u1002");
        bob.await("commandReceived");
    }

    @Test
    public void messageRules() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        SessionInfo group = alice.createSession(Arrays.asList(contact(alice, "bob"), contact(alice, "carol")), "rules " + System.nanoTime());
        MessageInfo m = send(alice, group, "mine");
        received(bob, m);
        // only the sender's edit carries content: bob's changes the code alone
        MessageInfo theirs = bob.getSessionInfo(group.getSessionId()).getMessage(m.getId());
        theirs.setContent("not yours", 1);
        theirs.setCode(1);
        bob.updateMessage(bob.getSessionInfo(group.getSessionId()), theirs);
        // Wait until bob's code change reaches alice's message; its content must still be "mine".
        until(() -> m.getCode() == 1);
        assertEquals("mine", m.getContent());
        // under two characters nothing is searched
        assertTrue(alice.findInChats("m", true).isEmpty());
    }

    @Test
    public void publicGroupRules() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        SessionInfo group = alice.createPublic("rules " + System.nanoTime(), null, null, null);
        SessionInfo joined = join(bob, group);
        // only an admin deletes the group; nothing reaches the server otherwise
        Exception e = assertThrows(Exception.class, () -> bob.deletePublic(joined));
        // The error text is compared exactly as the server spells it.
        assertEquals("InsuffiencePermissions", e.getMessage());
        ContactInfo b = contact(alice, "bob");
        until(() -> members(alice, group).contains(b));
        // "do not disturb" on a public group unsubscribes
        bob.setSessionProperty(joined, "nodisturb", true);
        // The status changes to 5 as soon as the property is set; the membership change reaches
        // alice later.
        assertEquals(5, joined.getStatus());
        until(() -> !members(alice, group).contains(b));
    }
}
