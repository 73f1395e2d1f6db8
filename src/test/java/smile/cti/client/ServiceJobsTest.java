/*
 * Runs the service calls of signed-in TestApp instances against the in-process server and checks
 * what each call leaves behind. A test logs in one or more users with TestApp.login, makes a
 * ServiceManager call, then reads the result back directly or polls with until, because pushes
 * from the server arrive on other threads. The private helpers supply shared fixtures: temp writes
 * UTF-8 files, contact turns a found user into a local contact, sent and mail wait for a message
 * to settle before reading it, and refused expects a PaymentRequired failure. exit signs out every
 * app after each test.
 */
package smile.cti.client;

import static org.junit.jupiter.api.Assertions.*;
import static smile.cti.client.TestApp.map;
import static smile.cti.client.TestApp.until;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.smile.Utility;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import smile.util.MyLogger;

/**
 * Trunks, SMS, e-mail, cloud files, avatars, consent, location, the number store, billing and
 * the log upload, through ServiceManager, the engine and the stand-in server.
 */
public class ServiceJobsTest {

    /**
     * Runs after every test, so apps logged in by it, including second devices of the same user,
     * stop getting pushes before the next test starts.
     */
    @AfterEach
    public void exit() {
        TestApp.exitAll();
    }

    /**
     * Each call makes its own temp directory, so two files with the same name, such as me.png,
     * cannot overwrite each other; the name is kept as given because tests compare it with server
     * resource names.
     */
    private static File temp(String name, String text) throws Exception {
        File file = new File(Files.createTempDirectory("svc").toFile(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void refused(Executable call) {
        // Passes only if the call throws and the message is exactly PaymentRequired; a call that
        // succeeds or fails with another message fails the test.
        assertEquals("PaymentRequired", assertThrows(Exception.class, call).getMessage());
    }

    /** The user found by login, made a contact of app. */
    private static ContactInfo contact(TestApp app, String login) throws Exception {
        // Takes the first hit of a search by login at offset 0 with limit 1, so the login must
        // find at least one user or get(0) throws.
        ContactInfo found = app.findContacts(login, 0, 1).get(0);
        app.createContact(found);
        // The new contact shows up locally only after the server answers, so this polls and then
        // returns the local instance rather than the search result.
        until(() -> app.findContactByUserId(found.getUserID()) != null);
        return app.findContactByUserId(found.getUserID());
    }

    /** The trunk with that oid in the list, or null. */
    private static Map trunk(List list, Object oid) {
        // Calls equals on oid, so an entry without an oid key is skipped instead of throwing.
        for (Object t : list)
            if (oid.equals(((Map) t).get("oid")))
                return (Map) t;
        return null;
    }

    /** The last message of the session as the server keeps it, once sent. */
    private static Map sent(TestApp app, SessionInfo session) throws Exception {
        // Waits for the server to assign the session id and for the newest local message to reach
        // status 0; if the message list is still empty, get(-1) throws, and until keeps polling.
        until(() -> session.getSessionId() != null && session.getMessages().get(session.getMessages().size() - 1).getStatus() == 0);
        // since 0 with limit 1 fetches one server message, which the callers treat as the newest
        // one.
        return app.getMessages(map("sessionid", session.getSessionId(), "since", 0L, "limit", 1)).get(0);
    }

    /** A mail from one app to another: the EmailInfo the receiver got, and its session. */
    private static Object[] mail(TestApp from, String login, TestApp to) throws Exception {
        // The receiver is made a contact of the sender first, so the receiving app later finds the
        // session under the same session id.
        SessionInfo session = from.getSession(contact(from, login));
        from.sendMail(session, login + "@example.com", null, null, "me@example.com", "Subject", "Hello", null, null, null);
        // Type 5 is the type EmailInfo.getMap reports, so this picks the mail just queued by
        // sendMail.
        String id = session.getLastMessage(5).getId();
        // A Callable rather than a value, because the receiver learns of the session only after
        // the push arrives and each poll must look again.
        Callable<SessionInfo> got = () -> to.getSessionInfo(session.getSessionId());
        until(() -> session.getSessionId() != null && got.call() != null && got.call().getMessage(id) != null);
        // Returns the received EmailInfo first and the receiver's SessionInfo second, both read
        // after the wait.
        return new Object[] {got.call().getMessage(id), got.call()};
    }

    @Test
    public void s38SipAccounts() throws Exception {
        TestApp alice = TestApp.login("alice");
        // The nanoTime suffix keeps trunk names distinct on the shared server, which outlives a
        // single test.
        Object oid = alice.setSIPAccount(map("name", "trunk" + System.nanoTime(), "user", "alice")).get("oid");
        TestApp again = TestApp.login("alice");
        alice.setSIPAccountState((String) oid, 0);
        // the other device hears of it
        until(() -> Integer.valueOf(0).equals(trunk((List) again.getOwner().getProperty("trunks"), oid).get("state")));

        // false reads the current password, and the second device must see the same one; true asks
        // for a new password, which must differ.
        String pass = (String) alice.getSIPCredentials(false).get("password");
        assertEquals(pass, again.getSIPCredentials(false).get("password"));
        assertNotEquals(pass, alice.getSIPCredentials(true).get("password"));

        alice.deleteSIPAccount((String) oid);
        // The deletion made on one device must already be gone from the other device's list when
        // the call returns.
        assertNull(trunk(again.getSIPAccounts(), oid));

        // a new trunk told by its enabled flag alone is active; before the profile there is nothing to update
        again.processCommand("trunkState", map("oid", "t1", "name", "t1", "enabled", true));
        assertEquals(1, trunk((List) again.getOwner().getProperty("trunks"), "t1").get("state"));
        // The app here has never logged in, so this command must return without throwing.
        TestApp.create().processCommand("trunkState", map("oid", "t1", "enabled", false));
    }

    @Test
    public void s39SmsMms() throws Exception {
        TestApp alice = TestApp.login("alice");
        String name = "sms" + System.nanoTime();
        String oid = (String) alice.setSIPAccount(map("name", name, "sms", true, "mms", true)).get("oid");
        // The text carries a pair of straight quotes, a newline and a backslash path, so the
        // expected JSON below shows how each of them is carried.
        SessionInfo session = alice.sendSMS("+15557654321", "say \"hi\"\nC:\\temp", name);
        assertEquals(map("trunkid", oid, "from", name, "number", "+15557654321", "text", "say \u201chi\u201c\nC:\\temp"),
                Utility.parseJson((String) sent(alice, session).get("content")));

        File picture = temp("mms" + System.nanoTime() + ".jpg", "picture");
        alice.sendMMS(session, "+15557654321", picture, name);
        // The MMS content ends with a reference made of u1001, a hyphen and the picture name, and
        // the picture must also be listed among the cloud files under that id.
        assertTrue(((String) sent(alice, session).get("content")).endsWith("\"content\":\"u1001-" + picture.getName() + "\"}"));
        assertEquals(1, alice.getFiles("u1001", new String[] {picture.getName()}).size());
        alice.deleteSIPAccount(oid);
    }

    @Test
    public void s40Email() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        Object[] got = mail(alice, "bob", bob);
        EmailInfo email = (EmailInfo) got[0];
        // the content names the uploaded mail file
        String content = email.getContent();
        // Cuts from just after the 6-character u1001- prefix through the 4-character .eml
        // extension; for content holding u1001-42.eml this gives 42.eml.
        String file = content.substring(content.indexOf("u1001-") + 6, content.indexOf(".eml") + 4);
        assertEquals(1, bob.getFiles("u1001", new String[] {file}).size());
        bob.mailRead(email, (SessionInfo) got[1]);
        // After mailRead, the server copy of the mail must have status 2.
        assertEquals(2, bob.getMessages(map("sessionid", email.getSessionId(), "since", 0L, "limit", 1)).get(0).get("status"));

        String address = "support" + System.nanoTime() + "@example.com";
        // The address is unique per run, so the anyMatch checks can only find the channel created
        // here.
        String oid = alice.setEmailChannel(map("name", "Support", "username", address, "enabled", true));
        assertTrue(alice.getEmailChannels().stream().anyMatch(c -> oid.equals(((Map) c).get("oid"))));
        alice.deleteEmailChannel(oid);
        assertFalse(alice.getEmailChannels().stream().anyMatch(c -> oid.equals(((Map) c).get("oid"))));

        // a mail without a session goes to the first of the recipients
        String first = "lead" + System.nanoTime() + "@example.com";
        // A null session makes sendMail open one itself and return it.
        SessionInfo lead = alice.sendMail(null, first + ", other@example.com", null, null, "me@example.com", "Hi", "Hello", null, null, null);
        assertTrue(lead.getParties().get(0).hasEmail(first));
    }

    /** A mail read while the indication cannot go is marked read here, and the session updated. */
    @Test
    public void mailReadOffline() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        EmailInfo email = (EmailInfo) mail(alice, "bob", bob)[0];
        // Dropping the connection and clearing the recorded events first means the sessionUpdated
        // awaited below can only come from this mailRead.
        bob.connectionLost();
        synchronized (bob.events) {
            bob.events.clear();
        }
        // a session without an id stands for the mail's own session
        bob.mailRead(email, new SessionInfo());
        // The status is set on the local EmailInfo even though no indication reaches the server.
        assertEquals(2, email.getStatus());
        bob.await("sessionUpdated");
    }

    @Test
    public void s41CloudFiles() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        File file = temp("cloud" + System.nanoTime() + ".txt", "shared text");
        // putFile returns a status code, which must be 200.
        assertEquals(200, alice.putFile(file.getName(), file));
        // Bob lists alice's file by her id u1001 and its name, and the resource name joins the two
        // with a hyphen.
        CloudFile cloud = (CloudFile) bob.getFiles("u1001", new String[] {file.getName()}).get(0);
        assertEquals("u1001-" + file.getName(), cloud.getResourceName());
        assertEquals(file.length(), cloud.length());
        FileInfo info = new FileInfo();
        // loadFile fills info in the background, so the test polls isLoaded before reading the
        // local copy.
        bob.loadFile(cloud, info);
        // other files (attachments of earlier messages) may be loaded at sign-in too
        until(() -> info.isLoaded());
        assertEquals("shared text", read(bob.getFile(info)));

        alice.deleteFile(file.getName());
        assertTrue(alice.getFiles("u1001", new String[] {file.getName()}).isEmpty());
        TestApp carol = TestApp.login("carol");
        carol.putFile(file.getName(), file);
        // deleteFiles removes every cloud file of carol, u1003, so a listing with no name filter
        // comes back empty.
        carol.deleteFiles();
        assertTrue(carol.getFiles("u1003", null).isEmpty());
    }

    @Test
    public void s42Avatars() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        contact(bob, "alice");
        String image = "avatar " + System.nanoTime();
        // The nanoTime in the image text keeps bob's check from matching an avatar stored by
        // another run.
        alice.getOwner().setImageFile(temp("me.png", image));
        assertEquals(200, alice.putContactImage(alice.getOwner()));
        // imageChanged reaches bob, who loads the new avatar
        Callable<File> seen = () -> bob.getAvatar(bob.findContactByUserId("u1001"));
        until(() -> seen.call() != null && read(seen.call()).equals(image));

        alice.deleteAvatar();
        until(() -> seen.call() == null);
    }

    @Test
    public void s43VoicemailGreeting() throws Exception {
        TestApp alice = TestApp.login("alice");
        File wav = temp("greeting.wav", "greeting " + System.nanoTime());
        // Whatever the local file is called, the greeting is stored under the fixed name
        // $voicemail_greeting$.wav, and its length must match the upload.
        assertEquals(200, alice.setVoicemailPrompt(wav));
        CloudFile stored = (CloudFile) alice.getFiles("u1001", new String[] {"$voicemail_greeting$.wav"}).get(0);
        assertEquals(wav.length(), stored.length());
    }

    @Test
    public void s44CustomerConsent() throws Exception {
        TestApp alice = TestApp.login("alice");
        ContactInfo bob = contact(alice, "bob");
        // The link must end with the profile, customer and user ids as query parameters, in that
        // order.
        assertTrue(alice.getConsentLink(bob, "p1").endsWith("profileid=p1&customerid=u1002&userid=u1001"));
        File scan = temp("consent" + System.nanoTime() + ".pdf", "signed");
        // The value 2 passed here must come back as the consent property of bob's contact, u1002.
        alice.uploadCustomerConsent(bob, 2, scan);
        assertEquals(2, alice.findContactByUserId("u1002").getProperty("consent"));
        File back = alice.downloadCustomerConsent(bob);
        assertEquals(scan.getName(), back.getName());
        assertEquals("signed", read(back));
        // A contact with no uploaded consent gives null rather than a file.
        assertNull(alice.downloadCustomerConsent(new ContactInfo("u1003")));
    }

    @Test
    public void s45Location() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        alice.setLocation(45.25, 7.5);
        // Alice must show up in a nearby search at her own coordinates once the server has her
        // position.
        until(() -> bob.findNearbyUsers(45.25, 7.5, 0, 1, -1).stream().anyMatch(c -> "u1001".equals(c.getUserID())));
        // -1 leaves the position out: alice is no longer placed
        alice.setLocation(-1, -1);
        // The limit is raised to 10, so alice's absence is not caused by the limit alone.
        until(() -> bob.findNearbyUsers(45.25, 7.5, 0, 10, -1).stream().noneMatch(c -> "u1001".equals(c.getUserID())));
    }

    @Test
    public void s46NumberStore() throws Exception {
        TestApp alice = TestApp.login("alice");
        // The test needs at least one provider, or get(0) throws.
        String provider = (String) alice.getProviders().get(0);
        // Each number-store call must fail with PaymentRequired for this user.
        refused(() -> alice.getOffer(provider));
        refused(() -> alice.getPackagesList(provider));
        refused(() -> alice.getPhoneNumbers(provider, "US", "Boston"));
        refused(() -> alice.getPhoneNumber(provider, "+15550001111", "p1"));
        refused(() -> alice.connectPhoneNumber(provider, "+15550001111", "p1", "1234"));
        refused(() -> alice.getPhoneNumberBalance(provider, "+15550001111"));
    }

    @Test
    public void s47BillingAndCustomInfo() throws Exception {
        TestApp alice = TestApp.login("alice");
        refused(() -> alice.getBillingInfo(map("item", "balance")));
        String theme = "dark" + System.nanoTime();
        alice.sendCustomInfo(map("theme", theme));
        // getCustomInfo is given an empty map, and its result must hold the theme just sent under
        // the same key.
        assertEquals(theme, ((Map) alice.getCustomInfo(new HashMap())).get("theme"));
    }

    @Test
    public void s49SendLogFile() throws Exception {
        TestApp alice = TestApp.login("alice");
        MyLogger.getInstance().startLogger();
        // The terminal id of TestApp's connector is test- followed by the temp home's name, so
        // each app gets its own bugreport resource.
        String resource = "bugreport/u1001-" + alice.client.getTerminalId() + ".txt";
        for (int i = 0; i < 30; i++)
            alice.toLog("s49 filler line " + i + " ........................................................................................");
        // Polls up to 10 s for the uploaded log to appear under alice's files.
        until(() -> alice.getFiles("u1001", new String[] {resource}).size() == 1);
    }
}
