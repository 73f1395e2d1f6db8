package smile.cti.client;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * A chat or call session: its parties and properties, and its messages kept in time order. The
 * messages are saved in the session's own file, not with the session, so they and the listeners
 * are transient. The push handlers (messageRead, messageDelivered, messageUpdated, messageTyped,
 * processConferenceUpdate) apply the server's pushes and return what changed.
 */
public class SessionInfo implements Serializable, Cloneable, FileTransferListener, Comparable<SessionInfo> {

    private static final long serialVersionUID = 1L;

    /**
     * Hears changes of the session's messages. Listeners are registered in the list of
     * getSessionEventListeners().
     */
    public interface SessionEventListener {

        /**
         * Messages added by addMessages(list, true); an empty list when no more could be loaded.
         */
        void messagesLoaded(SessionInfo session, List<MessageInfo> messages);

        void messageUpdated(SessionInfo session, MessageInfo message);

        void messageTyped(SessionInfo session, String userid, boolean typing);
    }

    private String sessionId, dialogId, name, subject, description, createdBy, imageId;
    private int status, dialogType, messageLifetime, messagesCount, newMessagesCount, missedCallsCount;
    private int compareType, conferenceState;
    private long created, lastUpdated, imageTimestamp;
    private File imageFile;
    private List<ContactInfo> parties = new Vector<ContactInfo>();
    private List admins;
    private Map properties = new HashMap();
    private List<String> conferenceParties = new Vector<String>();
    private boolean readPending, noMore;
    private transient List<MessageInfo> messages = new Vector<MessageInfo>();
    private transient List listeners = new Vector();

    public SessionInfo() {
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        messages = new Vector<MessageInfo>();
        listeners = new Vector();
    }

    /**
     * An independent copy: own lists of messages, parties, admins, properties and listeners.
     */
    @Override
    public SessionInfo clone() {
        try {
            SessionInfo s = (SessionInfo) super.clone();
            synchronized (messages) {
                s.messages = new Vector<MessageInfo>(messages);
            }
            s.parties = new Vector<ContactInfo>(parties);
            s.admins = admins != null ? new ArrayList(admins) : null;
            s.properties = new HashMap(properties);
            s.conferenceParties = new Vector<String>(conferenceParties);
            s.listeners = new Vector(listeners);
            return s;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The live list, oldest first.
     */
    public List<MessageInfo> getMessages() {
        return messages;
    }

    /**
     * Replaces the messages (sorted by time).
     */
    public void setMessages(List<MessageInfo> list) {
        synchronized (messages) {
            messages.clear();
            for (MessageInfo m : list) {
                insert(m);
            }
        }
    }

    /**
     * Adds the message in time order; a message with the same id is replaced. True if it was new.
     */
    public boolean addMessage(MessageInfo messageInfo) {
        synchronized (messages) {
            return insert(messageInfo);
        }
    }

    /**
     * Adds the messages in time order, replacing those with the same id, and returns the new ones.
     * With notify the listeners hear of the new ones.
     */
    public List<MessageInfo> addMessages(List<MessageInfo> list, boolean notify) {
        List<MessageInfo> added = new ArrayList<MessageInfo>();
        synchronized (messages) {
            for (MessageInfo m : new ArrayList<MessageInfo>(list)) {
                if (insert(m)) {
                    added.add(m);
                }
            }
        }
        if (notify && !added.isEmpty()) {
            for (Object l : getListeners()) {
                ((SessionEventListener) l).messagesLoaded(this, added);
            }
        }
        return added;
    }

    /**
     * Inserts after the messages of the same or an earlier time; holds the messages lock.
     */
    private boolean insert(MessageInfo m) {
        int n = messages.indexOf(m);
        if (n != -1) {
            messages.remove(n);
        }
        int i = messages.size();
        while (i > 0 && messages.get(i - 1).getTime() > m.getTime()) {
            i--;
        }
        messages.add(i, m);
        if (m.getTime() > lastUpdated) {
            lastUpdated = m.getTime();
        }
        return n == -1;
    }

    public MessageInfo getMessage(String id) {
        synchronized (messages) {
            for (MessageInfo m : messages) {
                if (id != null && id.equals(m.getId())) {
                    return m;
                }
            }
        }
        return null;
    }

    public boolean containsMessage(FileInfo fileInfo) {
        return messages.contains(fileInfo);
    }

    public MessageInfo removeMessage(String id) {
        synchronized (messages) {
            MessageInfo m = getMessage(id);
            if (m != null) {
                messages.remove(m);
            }
            return m;
        }
    }

    public void removeAllMessages() {
        messages.clear();
        newMessagesCount = 0;
        missedCallsCount = 0;
    }

    public MessageInfo getFirstMessage() {
        synchronized (messages) {
            return messages.isEmpty() ? null : messages.get(0);
        }
    }

    /**
     * The last message of the type; of any type for 0 or less.
     */
    public MessageInfo getLastMessage(int type) {
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                MessageInfo m = messages.get(i);
                if (type <= 0 || m.getType() == type) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * The last message that is not a call record.
     */
    public MessageInfo getLastChatMessage() {
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getType() != 8) {
                    return messages.get(i);
                }
            }
        }
        return null;
    }

    public MessageInfo getLastCall() {
        return getLastMessage(8);
    }

    /**
     * The last call record with this remote number.
     */
    public MessageInfo getLastCall(String number) {
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                MessageInfo m = messages.get(i);
                if (m.getType() == 8 && number != null && number.equals(m.getCallPartyNumber())) {
                    return m;
                }
            }
        }
        return null;
    }

    public List<MessageInfo> getCalls() {
        List<MessageInfo> calls = new ArrayList<MessageInfo>();
        synchronized (messages) {
            for (MessageInfo m : messages) {
                if (m.getType() == 8) {
                    calls.add(m);
                }
            }
        }
        return calls;
    }

    public void removeCalls() {
        synchronized (messages) {
            messages.removeAll(getCalls());
        }
        missedCallsCount = 0;
    }

    /**
     * Removes the call records and returns their ids.
     */
    public List removeCallHistory() {
        List ids = new ArrayList();
        synchronized (messages) {
            for (MessageInfo m : getCalls()) {
                ids.add(m.getId());
            }
            removeCalls();
        }
        return ids;
    }

    /**
     * Missed calls (status 12) become plain call records (status 5); returns them.
     */
    public List<MessageInfo> clearMissedCalls() {
        List<MessageInfo> changed = new ArrayList<MessageInfo>();
        synchronized (messages) {
            for (MessageInfo m : messages) {
                if (m.getStatus() == 12) {
                    m.setStatus(5);
                    changed.add(m);
                }
            }
        }
        missedCallsCount = 0;
        return changed;
    }

    /**
     * New (status 1) messages held, or the server's count when it is higher.
     */
    public int getNewMessagesCount() {
        int n = 0;
        synchronized (messages) {
            for (MessageInfo m : messages) {
                if (m.getStatus() == 1) {
                    n++;
                }
            }
        }
        return Math.max(n, newMessagesCount);
    }

    public void setNewMessagesCount(int newMessagesCount) {
        this.newMessagesCount = newMessagesCount;
    }

    public int getMessagesCount() {
        return messagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        this.messagesCount = messagesCount;
    }

    public void setMissesCallsCount(int missedCallsCount) {
        this.missedCallsCount = missedCallsCount;
    }

    /**
     * More history should be loaded: the session holds fewer messages than the server counts (or
     * none), and no load has come back empty.
     */
    public boolean needMore() {
        return !noMore && messages.size() < Math.max(messagesCount, 1);
    }

    public void messageNotLoaded() {
        noMore = true;
        for (Object l : getListeners()) {
            ((SessionEventListener) l).messagesLoaded(this, new ArrayList<MessageInfo>());
        }
    }

    /**
     * Marks the new messages up to the time read and returns them. A read mark is then pending
     * (hasRead) until readSent.
     */
    public List<MessageInfo> setRead(long time) {
        List<MessageInfo> changed = new ArrayList<MessageInfo>();
        synchronized (messages) {
            for (MessageInfo m : messages) {
                if (m.getStatus() == 1 && m.getTime() <= time) {
                    m.setStatus(2);
                    changed.add(m);
                }
            }
        }
        if (!changed.isEmpty() || newMessagesCount > 0) {
            readPending = true;
        }
        newMessagesCount = 0;
        return changed;
    }

    public boolean hasRead() {
        return readPending;
    }

    public void readSent() {
        readPending = false;
    }

    /**
     * Push "read" {sessionid, userid, messages List?, time Long?} (or {sessionid, messageid} of a
     * mail read here). The messages listed (all when absent, up to time when given) are read by
     * userid: own sent messages (status 0) not from userid become read (2); new messages (1)
     * become read when the reader is this user (no userid, or one not among the parties). Returns
     * the changed messages; empty for another session.
     */
    public List messageRead(Map params) {
        List<MessageInfo> changed = new ArrayList<MessageInfo>();
        Object sid = params.get("sessionid");
        if (sid != null && !sid.equals(sessionId)) {
            return changed;
        }
        List ids = (List) params.get("messages");
        if (ids == null && params.get("messageid") != null) {
            ids = new ArrayList();
            ids.add(params.get("messageid"));
        }
        Number time = (Number) params.get("time");
        String userid = (String) params.get("userid");
        boolean mine = userid == null || getParty(userid) == null;
        synchronized (messages) {
            for (MessageInfo m : messages) {
                if ((ids != null && !ids.contains(m.getId())) || (time != null && m.getTime() > time.longValue())
                        || (userid != null && userid.equals(m.getSenderId()))) {
                    continue;
                }
                if (m.getStatus() == 0 || (m.getStatus() == 1 && mine)) {
                    m.setStatus(2);
                    changed.add(m);
                }
            }
        }
        if (mine && ids == null && time == null) {
            newMessagesCount = 0;
        }
        return changed;
    }

    /**
     * Push "delivery" {sessionid, messageid S|List, userid, delivery Long}: sets the delivery time
     * of messages not yet delivered. Returns the message (messageid a String) or the list of them
     * (messageid a List); null when none of this session changed.
     */
    public Object messageDelivered(Map params) {
        Object sid = params.get("sessionid");
        if (sid != null && !sid.equals(sessionId)) {
            return null;
        }
        Number delivery = (Number) params.get("delivery");
        long time = delivery != null ? delivery.longValue() : System.currentTimeMillis();
        Object mid = params.get("messageid");
        List ids = mid instanceof List ? (List) mid : new ArrayList();
        if (mid instanceof String) {
            ids.add(mid);
        }
        List<MessageInfo> changed = new ArrayList<MessageInfo>();
        for (Object id : ids) {
            MessageInfo m = getMessage((String) id);
            if (m != null && m.getDeliveryTime() == 0) {
                m.setDeliveryTime(time);
                changed.add(m);
            }
        }
        if (mid instanceof List) {
            return changed.isEmpty() ? null : changed;
        }
        return changed.isEmpty() ? null : changed.get(0);
    }

    /**
     * Push "messageUpdated" for one id: applies "content", "code", "status" and "delivery" when
     * present. Returns the message or null when this session does not hold it.
     */
    public MessageInfo messageUpdated(Map params, String id) {
        MessageInfo m = getMessage(id);
        if (m == null) {
            return null;
        }
        String content = (String) params.get("content");
        if (content != null) {
            m.setContent(content, m.getType());
        }
        Integer code = (Integer) params.get("code");
        if (code != null) {
            m.setCode(code.intValue());
        }
        Integer status = (Integer) params.get("status");
        if (status != null) {
            m.setStatus(status.intValue());
        }
        Number delivery = (Number) params.get("delivery");
        if (delivery != null) {
            m.setDeliveryTime(delivery.longValue());
        }
        notifyMessageUpdated(m);
        return m;
    }

    public List<MessageInfo> messageUpdated(Map params, List ids) {
        List<MessageInfo> updated = new ArrayList<MessageInfo>();
        for (Object id : ids) {
            MessageInfo m = messageUpdated(params, (String) id);
            if (m != null) {
                updated.add(m);
            }
        }
        return updated;
    }

    public void notifyMessageUpdated(MessageInfo messageInfo) {
        for (Object l : getListeners()) {
            try {
                ((SessionEventListener) l).messageUpdated(this, messageInfo);
            } catch (Exception e) {
                ResourceStore.error(this + " messageUpdated", e);
            }
        }
    }

    public void messageTyped(String userid, Boolean typing) {
        for (Object l : getListeners()) {
            ((SessionEventListener) l).messageTyped(this, userid, typing.booleanValue());
        }
    }

    /**
     * The live list of SessionEventListener; listeners are not saved with the session.
     */
    public List getSessionEventListeners() {
        return listeners;
    }

    public void setSessionEventListeners(List listeners) {
        this.listeners = listeners != null ? new Vector(listeners) : new Vector();
    }

    private List getListeners() {
        return new ArrayList(listeners);
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {
        notifyMessageUpdated(fileInfo);
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
        notifyMessageUpdated(fileInfo);
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        notifyMessageUpdated(fileInfo);
    }

    /**
     * 0 none, 1 audio, 2 video conference; ending it clears its parties.
     */
    public void setConferenceState(int state) {
        conferenceState = state;
        if (state == 0) {
            conferenceParties.clear();
        }
    }

    /**
     * A conference of the loaded list "confs": {id, video Boolean?, parties List?}.
     */
    public void setConferenceState(Map params) {
        setConferenceState(Boolean.TRUE.equals(params.get("video")) ? 2 : 1);
        List list = (List) params.get("parties");
        if (list != null) {
            conferenceParties.clear();
            conferenceParties.addAll(list);
        }
    }

    /**
     * Push "conferenceUpdate" {id, number, state}: state 1 adds the number to the conference,
     * another state removes it.
     */
    public void processConferenceUpdate(Map params) {
        String number = (String) params.get("number");
        Integer state = (Integer) params.get("state");
        if (number == null) {
            return;
        }
        conferenceParties.remove(number);
        if (state != null && state.intValue() == 1) {
            conferenceParties.add(number);
        }
    }

    public int getConferenceState() {
        return conferenceState;
    }

    public List<String> getConferenceParties() {
        return conferenceParties;
    }

    /**
     * The live list.
     */
    public List<ContactInfo> getParties() {
        return parties;
    }

    public void setParties(List<ContactInfo> list) {
        parties = new Vector<ContactInfo>(list);
    }

    public void addParty(ContactInfo contact) {
        if (contact != null && !parties.contains(contact)) {
            parties.add(contact);
        }
    }

    public ContactInfo getParty(String userid) {
        for (ContactInfo c : new ArrayList<ContactInfo>(parties)) {
            if (userid != null && userid.equals(c.getUserID())) {
                return c;
            }
        }
        return null;
    }

    public ContactInfo removeParty(String userid) {
        ContactInfo c = getParty(userid);
        if (c != null) {
            parties.remove(c);
        }
        return c;
    }

    public boolean equalsContacts(Collection<ContactInfo> users) {
        return users.size() == parties.size() && parties.containsAll(users);
    }

    public List getPartyNumbers() {
        List numbers = new ArrayList();
        for (ContactInfo c : new ArrayList<ContactInfo>(parties)) {
            String number = c.getNumber();
            if (number == null) {
                number = c.getPrimaryPhoneNumber();
            }
            if (number != null) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    public List getAdmins() {
        return admins;
    }

    public void setAdmins(List admins) {
        this.admins = admins != null ? new ArrayList(admins) : null;
    }

    /**
     * Group statuses 1 (I am admin), 2 (member), 3 (multi-party), or more than one party.
     */
    public boolean isGroup() {
        return (status >= 1 && status <= 3) || parties.size() > 1;
    }

    public boolean isPublic() {
        return dialogType == 2;
    }

    /**
     * A session with a channel.
     */
    public boolean isChannel() {
        return parties.size() == 1 && parties.get(0).isChannel();
    }

    /**
     * With a non-user or external party (statuses -4, -3).
     */
    public boolean isExternal() {
        return status == -4 || status == -3;
    }

    public boolean canMakeCall() {
        return !isPublic() && (isGroup() || !parties.isEmpty());
    }

    public boolean isAutoPlayback() {
        return Boolean.TRUE.equals(properties.get("autoplayback"));
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public int getDialogType() {
        return dialogType;
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int getMessageLifetime() {
        return messageLifetime;
    }

    public void setMessageLifetime(int messageLifetime) {
        this.messageLifetime = messageLifetime;
    }

    public Map getProperties() {
        return properties;
    }

    public void setProperties(Map properties) {
        this.properties = new HashMap(properties);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public boolean hasAvatar() {
        return imageFile != null;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public long getImageTimestamp() {
        return imageTimestamp;
    }

    public void setImageTimestamp(long imageTimestamp) {
        this.imageTimestamp = imageTimestamp;
    }

    /**
     * Sort key for compareTo: 1 the last chat message, 2 the last call, otherwise the last update.
     */
    public void setCompareType(int compareType) {
        this.compareType = compareType;
    }

    private long getSortTime() {
        MessageInfo m = compareType == 1 ? getLastChatMessage() : compareType == 2 ? getLastCall() : null;
        return m != null ? m.getTime() : lastUpdated;
    }

    /**
     * Newest first.
     */
    @Override
    public int compareTo(SessionInfo o) {
        return Long.compare(o.getSortTime(), getSortTime());
    }

    /**
     * Display name: the name, else the parties, else the subject, else "".
     */
    @Override
    public String toString() {
        if (name != null && name.length() > 0) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        for (ContactInfo c : new ArrayList<ContactInfo>(parties)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(c);
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        return subject != null ? subject : "";
    }
}
