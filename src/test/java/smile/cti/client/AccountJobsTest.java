package smile.cti.client;

import static org.junit.jupiter.api.Assertions.*;
import static smile.cti.client.TestApp.address;
import static smile.cti.client.TestApp.login;
import static smile.cti.client.TestApp.map;
import static smile.cti.client.TestApp.until;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandinServer;

/**
 * The account jobs (S1, S3-S12): sign-up, sign-in, reconnect, exit, own profile and settings,
 * through TestApps of their own kind (state changes recorded with the state). An app can be started again on the home
 * of an earlier one, as a relaunched application.
 */
public class AccountJobsTest {

    /** Run once when an app reports state 0 (its connection lost), before it reconnects. */
    private volatile Runnable onLost;

    @AfterEach
    public void exit() {
        TestApp.exitAll();
    }

    /** A new app with its own home. */
    private TestApp app() throws Exception {
        final File home = Files.createTempDirectory("acct").toFile();
        final List<String> events = new ArrayList<String>();
        ClientConnector client = TestApp.connector(home, "acct-", "AccountApp", TestApp::address, (name, args) -> {
            Runnable hook = onLost;
            if (name.equals("stateChanged") && args[0].equals(0) && hook != null) {
                onLost = null;
                hook.run();
            }
            synchronized (events) {
                events.add(name.equals("stateChanged") ? name + " " + args[0] : name);
                events.notifyAll();
            }
        });
        return TestApp.start(client, events);
    }

    /** Signs a new user up (password login + "-pass") with the code the server sent. */
    private void newUser(String login) throws Exception {
        TestApp app = app();
        app.signUp(address(), map("login", login, "password", login + "-pass"));
        app.signUp(address(), map("login", login, "code", TestApp.server.sentCode(login)));
    }

    private static void clear(TestApp app) {
        synchronized (app.events) {
            app.events.clear();
        }
    }

    /** Alice as the app knows her (empty while unknown). */
    private static ContactInfo aliceOf(TestApp app) {
        ContactInfo alice = app.findContactByUserId("u1001");
        return alice != null ? alice : new ContactInfo(new HashMap());
    }

    @Test
    public void s1SignUp() throws Exception {
        TestApp app = app();
        assertEquals(1, app.findLogin(address(), "frank").get("code"));
        assertEquals(1, app.signUp(address(), map("login", "frank", "name", "Frank Ford", "password", "frank-pass")).get("code"));
        app.codeRequest(address(), map("login", "frank"));
        Map done = app.signUp(address(), map("login", "frank", "code", TestApp.server.sentCode("frank")));
        assertEquals(0, done.get("code"));
        assertEquals("Frank Ford", app.getOwner().getName());
        assertEquals(done.get("userid"), app.findLogin(address(), "frank").get("userid"));
        // the device signs in with the login its registration gave it
        assertEquals(2, app.signIn(address()));
        assertEquals(done.get("userid"), app.getUserId());

        assertEquals(1, app.resetPassword(address(), map("login", "frank")).get("code"));
        app.resetPassword(address(), map("login", "frank", "code", TestApp.server.sentCode("frank"), "password", "frank-new"));
        assertTrue(app().logIn(address(), "frank", "frank-new".toCharArray(), null, false));
    }

    @Test
    public void s3AutoSignIn() throws Exception {
        TestApp alice = login(app(), "alice");
        alice.onExit(false);
        TestApp again = TestApp.restart(alice);
        clear(again);
        assertEquals(3, again.signIn(null));
        again.await("initOk");
        assertEquals("u1001", again.getUserId());
    }

    @Test
    public void s4ReconnectCatchUp() throws Exception {
        TestApp alice = login(app(), "alice");
        TestApp bob = login(app(), "bob");
        final SessionInfo session = bob.createSession(Collections.singletonList(bob.findContacts("alice", 0, 1).get(0)), null);
        final MessageInfo msg = new MessageInfo();
        msg.setContent("while you were away", 1);
        // sent while alice is offline: the server has it before she is back
        onLost = () -> {
            bob.sendMessage(msg, session);
            for (int i = 0; i < 50 && msg.getStatus() == -1; i++)
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                }
            try {
                bob.getDevices();
            }
            catch (Exception e) {
                fail(e);
            }
        };
        clear(alice);
        alice.networkConnectionChanged();
        alice.await("stateChanged 0");
        alice.await("connectionSet");
        // lost again while that reconnect still catches up: it connects once more
        alice.networkConnectionChanged();
        alice.await("connectionSet");
        alice.await("messageReceived");
        assertEquals("while you were away", alice.getSessionInfo(session.getSessionId()).getLastMessage(1).getContent());
    }

    @Test
    public void s5SignOut() throws Exception {
        TestApp alice = login(app(), "alice");
        assertTrue(alice.onExit(true));
        assertThrows(IllegalStateException.class, () -> alice.getDevices());
        // signed out: no automatic sign-in on the next start
        assertEquals(1, TestApp.restart(alice).signIn(null));
    }

    @Test
    public void s6DeleteAccount() throws Exception {
        newUser("gina");
        TestApp phone = login(app(), "gina");
        TestApp desk = login(app(), "gina");
        desk.onExit(false);
        // remote wipe of the desk: its device login is gone; the phone is not the one terminated
        phone.deleteUser(desk.client.getTerminalId());
        Exception e = assertThrows(Exception.class, () -> TestApp.restart(desk).signIn(null));
        assertEquals("Unauthorized", e.getMessage());
        assertFalse(phone.getDevices().isEmpty());

        phone.deleteUser(null);
        assertFalse(new File(phone.getHomeDir(), "properties.ser").exists());
        e = assertThrows(Exception.class, () -> login(app(), "gina"));
        assertEquals("Unauthorized", e.getMessage());
    }

    @Test
    public void s7OwnPresence() throws Exception {
        TestApp alice = login(app(), "alice");
        TestApp first = login(app(), "bob");
        first.createContact(first.findContacts("alice", 0, 1).get(0));
        // bob with alice in his contacts from the start
        TestApp bob = login(app(), "bob");
        alice.sendState(3, "In a meeting", 0, null);
        alice.await("stateChanged 3");
        until(() -> alice.getUserState() == 3);
        until(() -> aliceOf(bob).getState() == 3);
        assertEquals("In a meeting", aliceOf(bob).getProperty("note"));

        // after a profile refresh (which carries no devices) another device of alice's still shows
        alice.getUserInfo(true);
        TestApp other = login(app(), "alice");
        until(() -> ((List<Map>) alice.getOwner().getProperty("devices")).stream().anyMatch(d -> other.client.getTerminalId().equals(d.get("id"))));
    }

    @Test
    public void s8OwnProfile() throws Exception {
        TestApp alice = login(app(), "alice");
        TestApp bob = login(app(), "bob");
        bob.createContact(bob.findContacts("alice", 0, 1).get(0));
        alice.updatePersonalInfo(map("title", "Engineer"));
        until(() -> "Engineer".equals(aliceOf(bob).getUserDetailsMap().get("title")));

        ContactInfo me = alice.getOwner();
        me.updateUserDetails(map("dept", "R&D"));
        alice.setUserInfo(me, false);
        alice.setUserProperties(map("lang", "en"));
        ContactInfo fresh = alice.getUserInfo(true);
        assertSame(fresh, alice.getOwner());
        assertEquals("R&D", fresh.getUserDetailsMap().get("dept"));
        assertEquals("Engineer", fresh.getUserDetailsMap().get("title"));
        assertEquals("en", fresh.getProperty("lang"));
        assertEquals("R&D", ((Map) bob.getUserInfo("u1001").get("info")).get("dept"));
        assertTrue(alice.getDevices().stream().anyMatch(d -> alice.client.getTerminalId().equals(d.get("id"))));
    }

    @Test
    public void s9CallWaitingFollowMeSignature() throws Exception {
        TestApp carol = login(app(), "carol");
        carol.setOwnerProperties(map("CallWaiting", false));
        assertEquals(1, carol.engine.getMaxIncomingLines());
        carol.setAssistentPhone("+15550009999");
        carol.setEmailSignature("carol@example.com", "Best, Carol");
        // read back from the server
        ContactInfo fresh = carol.getUserInfo(true);
        assertEquals("+15550009999", fresh.getProperty("followme"));
        assertEquals("Best, Carol", carol.getEmailSignature("carol@example.com"));
        assertEquals(false, carol.getOwnerProperties().get("CallWaiting"));
    }

    @Test
    public void s10ChangePassword() throws Exception {
        newUser("hank");
        TestApp hank = login(app(), "hank");
        hank.changePassword("hank-pass", "hank-new");
        // the app's own next connection uses the new one
        clear(hank);
        hank.reconnect();
        hank.await("connectionSet");
        assertTrue(app().logIn(address(), "hank", "hank-new".toCharArray(), null, false));
        Exception e = assertThrows(Exception.class, () -> app().logIn(address(), "hank", "hank-pass".toCharArray(), null, false));
        assertEquals("Unauthorized", e.getMessage());
    }

    @Test
    public void s11LocalSettings() throws Exception {
        TestApp alice = login(app(), "alice");
        TestApp bob = login(app(), "bob");
        alice.setProperty("Autoanswer", true);
        alice.setProperty("Incoming lines", 1);
        alice.setProperty("theme", "dark");
        alice.saveProperties();
        alice.onExit(false);
        // started again: the saved settings come back, and apply to the engine
        TestApp again = TestApp.restart(alice);
        assertEquals("dark", again.getProperty("theme"));
        again.setDeviceProperties();
        assertEquals(1, again.engine.getMaxIncomingLines());
        again.signIn(null);
        clear(again);
        bob.makeCall(bob.findContacts("alice", 0, 1).get(0), false);
        again.await("Line 1 3 ");
    }

    @Test
    public void s12PushTokenDeviceInfo() throws Exception {
        TestApp alice = login(app(), "alice");
        alice.setDeviceToken(ServiceManager.APNS, "token-1", 1);
        alice.sendDeviceInfo(map("model", "Phone 9"));
        // the server lists them with the device
        Map device = alice.getDevices().stream().filter(d -> alice.client.getTerminalId().equals(d.get("id"))).findFirst().get();
        assertEquals("token-1", ((Map) device.get("push")).get("token"));
        assertEquals("Phone 9", ((Map) device.get("deviceinfo")).get("model"));
    }

    /** Starting with the server down: from the local copy, and an encrypted copy only with the password. */
    @Test
    public void offlineStartRules() throws Exception {
        StandinServer down = new StandinServer(0, new File("stubs/users.json"), null, null);
        down.start();
        String at = "localhost:" + down.getPort();
        TestApp bob = app();
        bob.logIn(at, "bob", "bob-pass".toCharArray(), null, false);
        bob.onExit(false);
        TestApp alice = app();
        alice.logIn(at, "alice", "alice-pass".toCharArray(), null, false);
        alice.setProperty("encrypt_data", "AES", true);
        alice.onExit(false);
        down.stop();

        TestApp bob2 = TestApp.restart(bob);
        assertEquals(2, bob2.signIn(null));
        assertEquals("u1002", bob2.getUserId());

        TestApp alice2 = TestApp.restart(alice);
        assertEquals(1, alice2.signIn(null));
        assertThrows(Exception.class, () -> alice2.loadObject(new File(alice2.getHomeDir(), "localhost/alice/objects.ser"), null));
        assertTrue(alice2.logIn(at, "alice", "alice-pass".toCharArray(), null, false));
        assertEquals("u1001", alice2.getUserId());
        // with a chained mode the copy reads back too
        alice2.setProperty("encrypt_data", "AES/CBC/PKCS5Padding", true);
        alice2.onExit(false);
        assertTrue(TestApp.restart(alice2).logIn(at, "alice", "alice-pass".toCharArray(), null, false));
    }
}
