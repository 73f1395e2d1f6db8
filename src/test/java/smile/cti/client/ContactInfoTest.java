package smile.cti.client;

import static org.junit.jupiter.api.Assertions.*;
import static smile.cti.client.TestApp.map;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ContactInfoTest {

    @Test
    public void contactInfoRules() throws Exception {
        Map usinfo = map("Mobile", "+15551234567");
        ContactInfo c = new ContactInfo(map("id", "g1", "userid", "u1", "extid", "l1", "name", "Ann", "usinfo", usinfo,
                "status", 4, "state", 1, "imgdate", 1700000000000L, "hash", 5, "settings", map("showavatar", true)));

        // the map given back carries the wire keys with the wire types
        c.setStatus(3);
        long hash = c.setHash();
        Map back = c.getProperties();
        assertEquals(Integer.valueOf(3), back.get("status"));
        assertEquals(Long.valueOf(hash), back.get("hash"));
        assertEquals(usinfo, back.get("usinfo"));
        ContactInfo again = new ContactInfo(new HashMap(back));
        assertEquals(hash, again.calculateHash());

        // equal by key: the user id, else the global id, else the local id
        assertEquals(c, again);
        assertEquals(c, new ContactInfo("u1"));
        ContactInfo global = new ContactInfo(map("id", "g1"));
        assertNotEquals(c, global);
        assertEquals(global, new ContactInfo(map("id", "g1", "extid", "other")));
        assertEquals(2, new HashSet(Arrays.asList(c, again, global, new ContactInfo(map("id", "g1")))).size());
        assertNotEquals(new ContactInfo(), new ContactInfo());

        // a stored contact takes over fresh server data and keeps its local id
        ContactInfo stored = new ContactInfo(map("userid", "u2", "extid", "l2", "name", "Old", "status", 1));
        stored.update(new ContactInfo(map("userid", "u2", "id", "g2", "name", "New", "status", 4)));
        assertEquals("New", stored.getName());
        assertEquals(4, stored.getStatus());
        assertEquals("l2", stored.getLocalId());
        assertEquals("g2", stored.getId());
    }
}
