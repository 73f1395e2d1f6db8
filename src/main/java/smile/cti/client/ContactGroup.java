package smile.cti.client;

/**
 * A contact group and its chat: a permanent group is found by its group id, another by the id
 * of its session.
 */
public class ContactGroup {

    private String id;
    private String sessionId;
    private boolean permanent;

    public ContactGroup(String id, String sessionId, boolean permanent) {
        this.id = id;
        this.sessionId = sessionId;
        this.permanent = permanent;
    }

    public String getId() {
        return id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isPermanent() {
        return permanent;
    }
}
