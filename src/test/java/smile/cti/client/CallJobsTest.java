/*
 * Runs conferences, a meeting link and call history end to end across several TestApp clients.
 * Each step acts on one client, then blocks until another client shows the change, either by event
 * text through TestApp.await or by a condition polled through TestApp.until. This keeps steps in
 * the order each client observed them. The contact and send helpers come from HistoryJobsTest, and
 * group builds the group chat the conference and meeting tests share. After each test, exitAll
 * closes its clients.
 */
package smile.cti.client;

import static org.junit.jupiter.api.Assertions.*;
import static smile.cti.client.HistoryJobsTest.contact;
import static smile.cti.client.HistoryJobsTest.send;
import static smile.cti.client.TestApp.until;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Conferences, meetings and call history through the Engine and the stand-in server.
 */
public class CallJobsTest {

    @AfterEach
    public void exit() {
        // Clears every client the test logged in, so each test starts from its own logins only.
        TestApp.exitAll();
    }

    /** A new group of the creator and the others, which the others know of. */
    private static SessionInfo group(TestApp creator, String[] logins, TestApp... others) throws Exception {
        // The nanoTime suffix gives each run's group a title of its own.
        SessionInfo group = creator.createSession(Arrays.asList(contact(creator, logins[0]), contact(creator, logins[1])), "group " + System.nanoTime());
        // Sends a first message in the group, and the loop then waits until each client in others
        // holds the session by id, so callers can use the group on all of them.
        send(creator, group, "hi");
        for (TestApp app : others)
            until(() -> app.getSessionInfo(group.getSessionId()) != null);
        return group;
    }

    @Test
    public void s35Conference() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        TestApp carol = TestApp.login("carol");
        // bob creates the group with alice and carol, and group returns only when both alice and
        // carol hold it.
        SessionInfo group = group(bob, new String[] {"alice", "carol"}, alice, carol);
        ContactInfo b = contact(alice, "bob");

        // alice calls the group: its conference starts
        alice.callToConference(group.getSessionId());
        alice.await("Line 1 19 conference");
        // chat is bob's copy of the session, fetched once; the until calls below poll this same
        // object, so its conference fields must be updated in place.
        SessionInfo chat = bob.getSessionInfo(group.getSessionId());
        until(() -> chat.getConferenceState() == 1);

        carol.callToConference(group.getSessionId());
        // u1003 is carol's user id, as s13FindPeople in ContactJobsTest checks; alice must see an
        // event naming her before bob is added.
        alice.await("Line 1 21 u1003");
        // bob is called in by the server
        alice.addToConference(b);
        bob.await("Line 1 2 ");
        bob.answerCall("Line 1", false);
        bob.await("Line 1 19 conference");
        // Once bob answers, both alice and carol get an event naming u1002, bob's user id.
        alice.await("Line 1 21 u1002");
        carol.await("Line 1 21 u1002");
        // Checked on both sides: alice's line lists bob as a contact, and bob's chat lists his
        // user id among the conference parties.
        until(() -> alice.getLine("Line 1").getContacts().contains(b));
        until(() -> chat.getConferenceParties().contains(bob.getUserId()));

        alice.dropFromConference(b);
        bob.await("Line 1 0 ");
        // Carol's event after the drop names bob's id with a different code than at the join.
        carol.await("Line 1 22 u1002");
        until(() -> !alice.getLine("Line 1").getContacts().contains(b));

        alice.conferenceClose(alice.getLine("Line 1").getConferenceId());
        carol.await("Line 1 20 ");
        carol.await("Line 1 0 ");
        until(() -> chat.getConferenceState() == 0 && chat.getConferenceParties().isEmpty());
    }

    @Test
    public void s36Meeting() throws Exception {
        TestApp alice = TestApp.login("alice");
        // No clients are passed as others, so group returns once the first message is sent, with
        // no wait on bob or carol.
        SessionInfo group = group(alice, new String[] {"bob", "carol"});
        // Only the ending of the returned link is checked: /meeting/ followed by the group's
        // dialog id.
        assertTrue(alice.createMeeting(group, null).endsWith("/meeting/" + group.getDialogId()));
    }

    @Test
    public void s37CallHistory() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        ContactInfo b = contact(alice, "bob");
        // calls through the server leave records with both: answered, then cancelled (bob missed it)
        alice.makeCall(b, false);
        bob.await("Line 1 2 ");
        bob.answerCall("Line 1", false);
        alice.await("Line 1 3 ");
        alice.dropCall(alice.getLine("Line 1"));
        alice.await("Line 1 0 ");
        bob.await("Line 1 0 ");
        // This second call is dropped by alice while bob's line still rings, with no answer from
        // bob.
        alice.makeCall(b, false);
        bob.await("Line 1 2 ");
        alice.dropCall(alice.getLine("Line 1"));
        // Polls bob's call sessions with alice until one session's last call has status 12.
        until(() -> bob.getCalls("alice").stream().anyMatch(s -> s.getLastCall().getStatus() == 12));
        MessageInfo missed = bob.getCalls("alice").stream().filter(s -> s.getLastCall().getStatus() == 12).findFirst().get().getLastCall();
        String sid = missed.getSessionId();
        List<MessageInfo> theirs = bob.getSessionInfo(sid).getCalls();
        // The record before the last in the same session must have status 5, so both calls land in
        // one session, in order.
        assertEquals(5, theirs.get(theirs.size() - 2).getStatus());
        // alice's copy of the session must end with the very same call id, and on her side the
        // party number is bob's.
        until(() -> missed.getId().equals(alice.getSessionInfo(sid).getLastCall().getId()));
        assertEquals(b.getNumber(), alice.getSessionInfo(sid).getLastCall().getCallPartyNumber());

        // the app logs GSM calls, in a history that starts afresh
        alice.removeCalls(sid);
        // A second alice client only watches, showing that logged calls reach her other devices.
        TestApp other = TestApp.login("alice");
        String number = b.getNumber();
        // 42 and 7 are passed as given; each call adds one record to the chat with bob's number,
        // so other's count goes 1 then 2.
        alice.logGSMCall(number, 42);
        until(() -> other.getSessionInfo(sid) != null && other.getSessionInfo(sid).getCalls().size() == 1);
        alice.logGSMCall(number, 7);
        until(() -> other.getSessionInfo(sid).getCalls().size() == 2);

        // the local search keeps the newest call of a chat, the server finds both
        String digits = number.substring(number.length() - 7);
        // Before the server answers, only the local result is there, holding one call for the
        // chat; the searchUpdated event marks the server's answer, after which the same query
        // returns both calls.
        assertEquals(1, alice.findInCalls(digits, true).size());
        alice.await("searchUpdated");
        assertEquals(2, alice.findInCalls(digits, true).size());

        alice.removeCalls(sid);
        // The removal shows on this client at once, but it has to be polled on the other client.
        assertTrue(alice.getSessionInfo(sid).getCalls().isEmpty());
        until(() -> other.getSessionInfo(sid).getCalls().isEmpty());
    }
}
