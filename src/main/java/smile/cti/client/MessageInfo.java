package smile.cti.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.smile.Utility;

/**
 * A message of a session: text, file, call record, system message and so on. Equal messages have
 * the same id; messages sort by time. getMap gives the message as the server's message map.
 */
public class MessageInfo implements Serializable, Comparable<MessageInfo> {

    private static final long serialVersionUID = 1L;

    private String id, orig, sessionId, content;
    private int type = 1, status, code;
    private long time, lifetime, expired, deliveryTime;
    private List recepients, mentions;
    private String channel, subjectId;
    private MessageInfo repliedMessage;

    public MessageInfo() {
    }

    public MessageInfo(String id, String orig, String content, int type, int status, long time) {
        this.id = id;
        this.orig = orig;
        this.content = content;
        this.type = type;
        this.status = status;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSenderId() {
        return orig;
    }

    public void setSenderId(String orig) {
        this.orig = orig;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content, int type) {
        this.content = content;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Time the message was taken in; the message time.
     */
    public long getAcceptedTime() {
        return time;
    }

    /**
     * Lifetime in seconds; 0 or less means the message does not expire.
     */
    public void setLifetime(long lifetime) {
        this.lifetime = lifetime;
    }

    public void setExpired(long expired) {
        this.expired = expired;
    }

    /**
     * An explicit expiry time wins; otherwise time plus lifetime, or Long.MAX_VALUE without one.
     */
    public long getExpired() {
        if (expired > 0) {
            return expired;
        }
        return lifetime > 0 ? time + lifetime * 1000 : Long.MAX_VALUE;
    }

    public long getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public void setRecepients(List recepients) {
        this.recepients = recepients;
    }

    public void setMentions(List mentions) {
        this.mentions = mentions;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setRepliedMessage(MessageInfo repliedMessage) {
        this.repliedMessage = repliedMessage;
    }

    /**
     * Own messages not yet read by others (draft, pending, sent) can be deleted for everybody.
     */
    public boolean canBeDeleted() {
        return status <= 0;
    }

    /**
     * Searchable text: the "text" of an SMS, the name of a contact card, the content otherwise.
     */
    public String getText() {
        if (content == null) {
            return "";
        }
        if (type == 20) {
            Object text = getContentMap().get("text");
            return text != null ? text.toString() : "";
        }
        if (type == 10) {
            int n = content.lastIndexOf(" <");
            return n != -1 ? content.substring(0, n) : content;
        }
        return content;
    }

    /**
     * Trunk oid of an SMS/MMS (type 20).
     */
    public String getTrunkId() {
        return getContentString("trunkid");
    }

    /**
     * Remote number of a call record: the called number of an own call, otherwise the caller.
     */
    public String getCallPartyNumber() {
        return getContentString(isOwnCall() ? "called" : "caller");
    }

    /**
     * Own number of a call record, the trunk number: the caller of an own call, otherwise the
     * called number.
     */
    public String getCallTrunkNumber() {
        return getContentString(isOwnCall() ? "caller" : "called");
    }

    public String getCallSubject() {
        return getContentString("subject");
    }

    public String getCallComment() {
        return getContentString("comment");
    }

    /**
     * The CRM activity of a call record, built from its content; null for other messages.
     */
    public Activity getActivity() {
        if (type != 8) {
            return null;
        }
        Map map = getContentMap();
        return map.isEmpty() ? null : new Activity(map);
    }

    /**
     * Pending, draft, sent and GSM-log records are made by this client.
     */
    private boolean isOwnCall() {
        return status <= 0 || status == 3 || status == 6;
    }

    private String getContentString(String key) {
        Object value = getContentMap().get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * The JSON content as a map; empty when the content is not a JSON object.
     */
    private Map getContentMap() {
        if (content != null && content.startsWith("{")) {
            try {
                Map map = Utility.parseJson(content);
                if (map != null) {
                    return map;
                }
            } catch (Throwable e) {
            }
        }
        return new HashMap();
    }

    /**
     * The message as the server's message map (sent with sendMessage_). Optional keys are left
     * out when unset.
     */
    public Map getMap() {
        Map map = new HashMap();
        put(map, "id", id);
        put(map, "orig", orig);
        put(map, "sessionid", sessionId);
        put(map, "content", content);
        map.put("time", Long.valueOf(time));
        map.put("type", Integer.valueOf(type));
        map.put("status", Integer.valueOf(status));
        if (lifetime > 0) {
            map.put("lifetime", Integer.valueOf((int) lifetime));
        }
        if (code != 0) {
            map.put("code", Integer.valueOf(code));
        }
        if (deliveryTime > 0) {
            map.put("delivery", Long.valueOf(deliveryTime));
        }
        if (recepients != null) {
            map.put("dest", new ArrayList(recepients));
        }
        if (mentions != null) {
            map.put("mentions", new ArrayList(mentions));
        }
        put(map, "extid", channel);
        put(map, "subjid", subjectId);
        if (repliedMessage != null) {
            put(map, "replied", repliedMessage.getId());
        }
        return map;
    }

    private static void put(Map map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    @Override
    public int compareTo(MessageInfo o) {
        return Long.compare(time, o.time);
    }

    /**
     * Same id; a message without an id equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MessageInfo) || id == null) {
            return false;
        }
        return id.equals(((MessageInfo) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : super.hashCode();
    }

    @Override
    public String toString() {
        return id + "(" + type + "/" + status + ")";
    }
}
