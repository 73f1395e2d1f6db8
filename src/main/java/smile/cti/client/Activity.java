/*
 * Holds one activity's fields, filled either from a server map or built from a type and then
 * completed through setters. The map constructor reads every key through two helpers that never
 * fail on a missing or mistyped value. ContactInfo.addActivities matches activities by getId and
 * sorts them by getLastUpdatedTime.
 */
package smile.cti.client;

import java.io.Serializable;
import java.util.Map;

/**
 * A CRM activity (task or call record) of a contact. Map keys: id, type, subject, comment, ref,
 * file (call record), sessionid, owner (user id), timestart, timestop, timedue, updated (times in
 * ms).
 */
public class Activity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private String subject;
    private String comment;
    private String ref;
    private String file;
    private String sessionId;
    /**
     * Filled from the "owner" key; ownerName is never read from the map and is set only through
     * setOwnerName.
     */
    private String ownerId;
    private String ownerName;
    private long timestart;
    private long timestop;
    private long timedue;
    private long updated;

    public Activity(String type) {
        this.type = type;
    }

    /**
     * Missing keys leave the strings null and the times 0, and ownerName stays null.
     */
    public Activity(Map map) {
        id = string(map, "id");
        type = string(map, "type");
        subject = string(map, "subject");
        comment = string(map, "comment");
        ref = string(map, "ref");
        file = string(map, "file");
        sessionId = string(map, "sessionid");
        ownerId = string(map, "owner");
        timestart = number(map, "timestart");
        timestop = number(map, "timestop");
        timedue = number(map, "timedue");
        updated = number(map, "updated");
    }

    /**
     * Any non-null value becomes its toString text, so a numeric id 42 in the map is stored as
     * "42".
     */
    private static String string(Map map, String key) {
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Integer and Long values from the JSON mapper both pass through longValue. A numeric string
     * such as "1700" is not a Number, so it gives 0 rather than being parsed.
     */
    private static long number(Map map, String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getRef() {
        return ref;
    }

    public String getFile() {
        return file;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerName(String name) {
        ownerName = name;
    }

    public long getTimestart() {
        return timestart;
    }

    public void setTimestart(long time) {
        timestart = time;
    }

    public void setTimestop(long time) {
        timestop = time;
    }

    public long getTimedue() {
        return timedue;
    }

    public void setTimedue(long time) {
        timedue = time;
    }

    /**
     * "updated" when the server gave it, else the later of start and stop.
     */
    public long getLastUpdatedTime() {
        // With updated 0, timestart 1000 and timestop 5000 this returns 5000.
        // ContactInfo.addActivities orders its list newest first by this value.
        return updated > 0 ? updated : Math.max(timestart, timestop);
    }
}
