/*
 * Tests sign-in and calls end to end: each test signs users in through TestApp, drives one side's
 * call actions, then waits on the other side for the line events those actions cause. The awaited
 * texts pair a line name with a state number and, for some, a reason such as "Decline", so a step
 * proceeds only after the expected state has been announced. The teardown runs TestApp.exitAll
 * after every test, so signed-in apps do not carry over between tests.
 */
package smile.cti.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import smile.cti.phone.Line;

/**
 * Sign-in and calls through the Engine and the stand-in server.
 */
public class EngineTest {

    @AfterEach
    public void exit() {
        TestApp.exitAll();
    }

    @Test
    public void s2SignIn() throws Exception {
        TestApp alice = TestApp.login("alice");
        ContactInfo bob = alice.findContacts("bob", 0, 1).get(0);
        alice.createContact(bob);
        SessionInfo session = alice.createSession(Collections.singletonList(bob), null);

        // A second sign-in as alice must find the contact and the session the first one created;
        // waiting for "initOk" first lets the loaded state arrive before it is checked.
        TestApp again = TestApp.login("alice");
        again.await("initOk");
        assertTrue(again.getContacts().contains(bob));
        assertNotNull(again.getSessionInfo(session.getSessionId()));

        // A wrong password makes logIn throw, with the server's "Unauthorized" as the message.
        Exception e = assertThrows(Exception.class,
                () -> TestApp.create().logIn(TestApp.address(), "alice", "wrong".toCharArray(), null, false));
        assertEquals("Unauthorized", e.getMessage());
    }

    @Test
    public void s32MakeCall() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        alice.makeCall(alice.findContacts("bob", 0, 1).get(0), false);
        bob.await("Line 1 2 ");
        bob.answerCall("Line 1", false);
        alice.await("Line 1 3 ");
        bob.await("Line 1 3 ");
        // Both sides have reported state 3 by now, so the state read straight from the line must
        // match.
        assertEquals(3, alice.getLine("Line 1").getState());
        assertTrue(bob.hasActiveCalls());
    }

    @Test
    public void s33ReceiveCall() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        bob.makeCall(bob.findContacts("alice", 0, 1).get(0), false);
        alice.await("Line 1 2 ");
        // what a VoIP push about the call does
        Line line = alice.engine.setIncomingCall(null, "u1002", new HashMap());
        // The push for a call that is already ringing resolves to the existing line's pane rather
        // than a new line.
        assertSame(alice.getLine("Line 1"), line.getLinePane());
        alice.rejectCall(alice.getLine("Line 1"));
        bob.await("Line 1 8 Decline");
        bob.await("Line 1 0 ");
    }

    @Test
    public void s34InCallControl() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        TestApp carol = TestApp.login("carol");
        alice.makeCall(alice.findContacts("bob", 0, 1).get(0), false);
        bob.await("Line 1 2 ");
        bob.answerCall("Line 1", false);
        alice.await("Line 1 3 ");

        alice.holdCall("Line 1");
        alice.await("Line 1 4 ");
        // Alice's hold puts her line in state 4, and bob sees it as event 18 with the reason
        // "Held".
        bob.await("Line 1 18 Held");
        alice.resumeCall("Line 1");
        alice.await("Line 1 3 ");

        // The action key '5' goes out as DTMF, and bob receives it as event 18 with "DTMF 5".
        alice.processActionKey('5');
        bob.await("Line 1 18 DTMF 5");

        // blind transfer: bob is asked to call carol and hangs up on alice
        alice.transferCall(alice.findContacts("carol", 0, 1).get(0));
        alice.await("Line 1 0 ");
        carol.await("Line 1 2 ");
        bob.dropCall(bob.getLine("Line 1"));
        carol.await("Line 1 0 ");
    }

    @Test
    public void callRules() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        TestApp carol = TestApp.login("carol");
        // the server's refusal ends the call with its reason
        alice.engine.makeCall("nobody", false);
        alice.await("Line 1 8 Not Found");

        // hanging up while it rings cancels the call
        ContactInfo contact = alice.findContacts("bob", 0, 1).get(0);
        alice.makeCall(contact, false);
        bob.await("Line 1 2 ");
        alice.dropCall(alice.getLine("Line 1"));
        bob.await("Line 1 8 Canceled");

        // without call waiting a second caller gets busy
        bob.setProperty("Incoming lines", 1);
        alice.makeCall(contact, false);
        bob.await("Line 1 2 ");
        bob.answerCall("Line 1", false);
        bob.await("Line 1 3 ");
        carol.makeCall(carol.findContacts("bob", 0, 1).get(0), false);
        carol.await("Line 1 8 Busy Here");
    }
}
