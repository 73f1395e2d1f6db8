/*
 * Covers contact search, creating, renaming, blocking, merging and deleting contacts, contact
 * requests, address-book upload, contact groups, account-owned, service and speed-dial contacts. A
 * change is made on one client and then awaited on another, often a second client of the same
 * user, to show it spread through the server. byId looks a contact up by global id in a client's
 * list, and card builds a named contact with one phone number. forget removes a user from a
 * client's contacts before a request test. The tests match users by fixed ids: u1001 for alice,
 * u1002 for bob and u1003 for carol.
 */
package smile.cti.client;

import static org.junit.jupiter.api.Assertions.*;
import static smile.cti.client.HistoryJobsTest.contact;
import static smile.cti.client.HistoryJobsTest.received;
import static smile.cti.client.HistoryJobsTest.send;
import static smile.cti.client.TestApp.until;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The contact jobs S13-S20 through the Engine and the stand-in server.
 */
public class ContactJobsTest {

    @AfterEach
    public void exit() {
        // Closes this test's clients so later tests start from their own logins.
        TestApp.exitAll();
    }

    /**
     * Linear scan of the client's contacts by global id; a null result is how the tests check that
     * a contact was deleted or merged away.
     */
    private static ContactInfo byId(TestApp app, String id) {
        for (Object c : app.getContacts())
            if (id.equals(((ContactInfo) c).getGlobalId()))
                return (ContactInfo) c;
        return null;
    }

    private static ContactInfo card(String phone) {
        // null is passed as given; the nanoTime name keeps cards distinct across runs, and the
        // phone number is the only detail.
        ContactInfo c = ContactInfo.createContact(null);
        c.setName("Card " + System.nanoTime());
        c.addCustomDetail("phone", phone);
        return c;
    }

    /** Drops userid from the app's contacts (and the server's), so a request starts afresh. */
    private static void forget(TestApp app, String userid) throws Exception {
        // Deletes only when found, so it does nothing for a client that never had the user.
        ContactInfo c = app.findContactByUserId(userid);
        if (c != null)
            app.deleteContact(c);
    }

    @Test
    public void s13FindPeople() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        assertEquals("u1002", alice.findContacts("bob", 0, 1).get(0).getUserID());
        // The tag search passes the tag with its #, while getTags returns names without it.
        List<ContactInfo> sales = alice.findContactsByTag("#sales");
        assertEquals(1, sales.size());
        assertEquals("u1003", sales.get(0).getUserID());
        assertTrue(alice.getTags().containsAll(Arrays.asList("sales", "support")));

        // a partial contact (a number) is completed by the server and kept
        ContactInfo partial = card("+15550000102");
        ContactInfo full = alice.getContactInfo(partial);
        assertEquals("u1002", full.getUserID());
        // assertSame shows that the object returned is the one now held in the client's list.
        assertSame(full, alice.findContactByUserId("u1002"));

        // another user reads a contact by its id and owner
        ContactInfo plumber = card("+15557770001");
        // createContact returns the new global id, and bob reads it by that id with alice's user
        // id as owner.
        String id = alice.createContact(plumber);
        assertEquals(plumber.getName(), bob.getContact(id, "u1001").getName());
    }

    @Test
    public void s14ManageContacts() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp other = TestApp.login("alice");
        TestApp bob = TestApp.login("bob");
        ContactInfo plumber = card("+15557770002");
        String id = alice.createContact(plumber);
        // pushes are handled on threads of their own: the update must not overtake the creation,
        // on either device (the creating one hears of it too, and takes the server's name)
        other.await("contactAdded");
        alice.await("contact");
        // other holds the contact before the rename starts, so the update cannot arrive ahead of
        // it there.
        assertNotNull(byId(other, id));
        plumber.setName(plumber.getName() + " Jr");
        alice.updateContact(plumber);
        // Polled on other until its copy, found by the id alice got back, carries the new name.
        until(() -> plumber.getName().equals(byId(other, id).getName()));

        // found users become contacts, blocked, unblocked and merged
        ContactInfo b = alice.findContacts("bob", 0, 1).get(0), c = alice.findContacts("carol", 0, 1).get(0);
        alice.createContact(b);
        alice.createContact(c);
        // containsAll relies on ContactInfo equality by key, so copies from the server match the
        // found objects.
        until(() -> alice.getContacts().containsAll(Arrays.asList(b, c)));
        alice.blockContact(b);
        // Blocking shows on the second device as status 3, and unblocking below as 4.
        until(() -> other.findContactByUserId("u1002").getStatus() == 3);
        // what bob writes meanwhile does not reach alice, what he writes after does
        SessionInfo toAlice = bob.getSession(contact(bob, "alice"));
        MessageInfo blocked = send(bob, toAlice, "blocked");
        // Status 0 on bob's side means the message left him while alice still had him blocked.
        until(() -> blocked.getStatus() == 0);
        // answered after the message went in: the server has it before alice unblocks bob
        bob.getDevices();
        alice.unblockContact(b);
        until(() -> other.findContactByUserId("u1002").getStatus() == 4);
        received(alice, send(bob, toAlice, "unblocked"));
        // The blocked message is checked only after the later one arrived, so its absence is not
        // just a delay.
        assertNull(alice.getSessionInfo(toAlice.getSessionId()).getMessage(blocked.getId()));
        // merged away on every device: the merging one, and one away meanwhile when it is back
        String cid = c.getGlobalId();
        // carol's global id is kept first, and other goes away so it misses the merge.
        other.onExit(true);
        assertEquals("u1002", alice.mergeContacts(b, c).getUserID());
        until(() -> byId(alice, cid) == null);
        // other comes back through restart and a new login; its list must hold bob and not carol's
        // old id.
        TestApp back = TestApp.restart(other);
        TestApp.login(back, "alice");
        assertNotNull(byId(back, b.getGlobalId()));
        assertNull(byId(back, cid));

        // a contact card goes to bob as a message
        SessionInfo chat = alice.getSession(b);
        alice.sendContact(plumber, chat, 0);
        // The card reaches bob as the chat's last type 10 message, its content the name with the
        // id in angle brackets, e.g. Card 123 <id>.
        until(() -> (plumber.getName() + " <" + id + ">").equals(bob.getSessionInfo(chat.getSessionId()).getLastMessage(10).getContent()));

        alice.deleteContact(plumber);
        // The deletion is polled on the restarted client.
        until(() -> byId(back, id) == null);
    }

    @Test
    public void s15ContactRequests() throws Exception {
        TestApp bob = TestApp.login("bob");
        TestApp carol = TestApp.login("carol");
        forget(bob, "u1003");
        forget(carol, "u1002");
        // Both sides have forgotten each other and carol's events are cleared, so the three awaits
        // see only what the invite causes.
        synchronized (carol.events) {
            carol.events.clear();
        }
        ContactInfo c = bob.findContacts("carol", 0, 1).get(0);
        bob.inviteContact(c, "hello carol");
        carol.await("contactAdded");
        carol.await("sessionCreated");
        carol.await("messageReceived");
        // On carol's side, the requesting bob has status 1 until she accepts; both sides then have
        // 4.
        assertEquals(1, carol.findContactByUserId("u1002").getStatus());

        carol.sendContactAccept("u1002", "hi bob");
        until(() -> bob.findContactByUserId("u1003").getStatus() == 4);
        assertEquals(4, carol.findContactByUserId("u1002").getStatus());
    }

    @Test
    public void s16AddressBookSync() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp carol = TestApp.login("carol");
        alice.setProperty("exportContacts", true);
        // carol, an accepted contact, is in the phone book too: she stays accepted
        alice.inviteContact(alice.findContacts("carol", 0, 1).get(0), "hi");
        carol.sendContactAccept("u1001", null);
        until(() -> alice.findContactByUserId("u1003").getStatus() == 4);
        // contacts made in the app are no phone-book entries: the sync keeps them
        ContactInfo pizza = alice.setSpeedDialContact("Pizza", "+1555" + (System.nanoTime() % 10000000)), plumber = card("+15557770004");
        alice.createContact(plumber);
        ContactInfo entry = card("+15550000103");
        // A fresh local id per run keeps this entry from matching one uploaded in an earlier run.
        entry.setLocalId("pb" + System.nanoTime());
        alice.uploadContacts(Collections.singletonList(entry));
        // The upload fills in the entry object itself: carol's number resolves to u1003 and the
        // entry gets a global id.
        until(() -> "u1003".equals(entry.getUserID()) && entry.getGlobalId() != null);
        until(() -> byId(alice, pizza.getGlobalId()) != null && byId(alice, plumber.getGlobalId()) != null);
        assertEquals(4, alice.findContactByUserId("u1003").getStatus());
        // A freshly signed-in client must see the same result, so the sync kept carol accepted and
        // the app-made contacts on the server too.
        TestApp fresh = TestApp.login("alice");
        assertEquals(4, fresh.findContactByUserId("u1003").getStatus());
        assertNotNull(byId(fresh, pizza.getGlobalId()));
        assertNotNull(byId(fresh, plumber.getGlobalId()));
    }

    @Test
    public void s17ContactGroups() throws Exception {
        TestApp alice = TestApp.login("alice");
        TestApp other = TestApp.login("alice");
        // other first fetches bob's contact by user id before the group naming u1002 is made.
        other.getContactInfo(new ContactInfo("u1002"));
        String name = "Team " + System.nanoTime();
        // The member list is passed as a modifiable ArrayList.
        String id = alice.createContactGroup(name, new ArrayList(Collections.singletonList("u1002")));
        until(() -> other.getContacts(name).size() == 1);
        alice.updateContactGroup(id, name + "!", new ArrayList(Arrays.asList("u1002", "u1003")));
        // After the update, the old name lists no contacts on other and the new name has a group
        // id.
        until(() -> other.getContacts(name).isEmpty() && other.getContactGroupId(name + "!") != null);
        alice.deleteContactGroup(id);
        until(() -> other.getContactGroupId(name + "!") == null);
    }

    @Test
    public void s18AccountOwnedContacts() throws Exception {
        TestApp alice = TestApp.login("alice");
        Map m = new HashMap();
        m.put("id", "oc" + System.nanoTime());
        m.put("name", "Front desk");
        alice.addUserContact(m);
        // Adding the same id a second time fails with the message AlreadyExists.
        assertEquals("AlreadyExists", assertThrows(Exception.class, () -> alice.addUserContact(m)).getMessage());
        m.put("name", "Reception");
        alice.updateUserContact(m);
        alice.removeUserContact(m);
        // The removal is polled by adding again: the add succeeds only once the removal took
        // effect, and it leaves the contact in place at the end.
        until(() -> {
            try {
                alice.addUserContact(m);
                return true;
            }
            catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void s19ServiceContacts() throws Exception {
        TestApp alice = TestApp.login("alice");
        String service = "crm" + System.nanoTime();
        ContactInfo lead = card("+15557770003");
        alice.setServiceContact(service, lead);
        List<ContactInfo> list = alice.getServiceContacts(service);
        assertEquals(1, list.size());
        assertEquals(lead.getName(), list.get(0).getName());
        // Contacts read back carry their service id as the property serviceid.
        assertEquals(service, list.get(0).getProperty("serviceid"));
        alice.deleteServiceContact(service, lead);
        assertTrue(alice.getServiceContacts(service).isEmpty());
    }

    @Test
    public void s20SpeedDial() throws Exception {
        TestApp alice = TestApp.login("alice");
        String number = "+1555" + (System.nanoTime() % 10000000);
        ContactInfo pizza = alice.setSpeedDialContact("Pizza", number);
        assertNotNull(pizza.getGlobalId());
        TestApp other = TestApp.login("alice");
        assertEquals(number, byId(other, pizza.getGlobalId()).getPrimaryPhoneNumber());
        alice.deleteSpeedDialContact(pizza);
        // Deleting takes the contact off this client at once, while other has to be polled.
        assertNull(byId(alice, pizza.getGlobalId()));
        until(() -> byId(other, pizza.getGlobalId()) == null);
    }

    @Test
    public void contactRules() throws Exception {
        TestApp bob = TestApp.login("bob");
        TestApp carol = TestApp.login("carol");
        ContactInfo c = bob.findContacts("carol", 0, 1).get(0);
        // a request from a blocked contact is rejected without asking, from an accepted one accepted
        ContactInfo b = carol.getContactInfo(new ContactInfo("u1002"));
        carol.blockContact(b);
        bob.inviteContact(c, "let me in");
        // While carol has bob blocked, his request ends at -1 on his side with no step by her;
        // once he is unblocked, a new request reaches 4 by itself.
        until(() -> bob.findContactByUserId("u1003").getStatus() == -1);
        carol.unblockContact(b);
        bob.inviteContact(c, "again");
        until(() -> bob.findContactByUserId("u1003").getStatus() == 4);

        // a deleted contact is no longer found by its extension, also when it came as "ext"
        Map phone = new HashMap();
        // A contact whose user id equals its id, with its extension under ext and state -1, fed in
        // as a contactCreated command.
        phone.put("id", "p" + System.nanoTime());
        phone.put("userid", phone.get("id"));
        phone.put("name", "Lobby");
        phone.put("ext", "7001");
        phone.put("state", -1);
        carol.processCommand("contactCreated", phone);
        assertTrue(carol.isInternalNumber("7001"));
        carol.deleteContact(carol.findContactByUserId((String) phone.get("id")));
        assertFalse(carol.isInternalNumber("7001"));
        // After the deletion, a lookup by the extension still returns a contact, but one without a
        // user id.
        assertNull(carol.findContactByPhoneNumber("7001").getUserID());
    }
}
