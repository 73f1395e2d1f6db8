package smile.cti.client;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.calrora.client.ios.CallKitAdapter;

import org.json.smile.JSONObject;

import smile.cti.phone.Line;

/**
 * Merges locally stored messages, in-memory sessions and server results for chats, calls and
 * searches, and routes incoming calls and messages to the client and line listener.
 */
public abstract class ServiceManager {

    protected ClientConnector client;
    protected ServerConnector server;
    private ContactInfo myInfo;

    /**
     * Limit sent to the server when findMessages needs more history.
     */
    private int messagesByRequest = 25;

    private Map<String, ContactInfo> numbers;
    private Map<String, SessionInfo> sessions;
    private boolean startedOnline;
    private boolean online;

    private LineEventListener lineEventListener;

    /**
     * Holds only the latest incoming message whose session was unknown while the contact map was
     * still unset; each new one replaces it.
     */
    private Map pushmessage;
    /**
     * Result of the first chat query after the last reset; later queries filter this set rather
     * than searching again.
     */
    private List searhChatsResult;
    private List searhCallsResult;

    /**
     * With checknew, only stored messages are added and the server is never asked. Without it,
     * stored messages older than the oldest in memory are added first, and the server is asked
     * only when the stored ones run out. The scans rely on stored being ordered oldest first.
     */
    private void loadMessages(SessionInfo sessionInfo, int count, boolean checknew, long till) {
        int loaded = 0;
        long since = 0;
        List<MessageInfo> stored = loadSessionMessages(sessionInfo);

        if (stored != null && stored.size() > 0) {
            try {
                List<MessageInfo> messages = new Vector<MessageInfo>();
                long now = System.currentTimeMillis();

                if (checknew) {
                    int i = stored.size();

                    // Window of the newest count entries: with 40 stored and count 25, indices 39
                    // down to 15 are scanned and i ends at 14.
                    int j = Math.max(i - count, 0);
                    for (i--; i >= j; i--) {
                        MessageInfo message = stored.get(i);
                        if (message.getType() == 14) {
                            continue;
                        }
                        // Only messages whose expiry is still in the future are kept.
                        long lifetime = message.getExpired() - now;
                        if (lifetime > 0) {
                            if (message instanceof FileInfo) {
                                checkFileInfo((FileInfo) message);
                            }
                            messages.add(message);
                        }
                    }

                    // Continues below the window only through an unbroken run of status 1 or 12;
                    // the first other status ends it.
                    for (; i >= 0; i--) {
                        MessageInfo message = stored.get(i);
                        if (message.getStatus() != 1 && message.getStatus() != 12) {
                            break;
                        }

                        long lifetime = message.getExpired() - now;
                        if (lifetime > 0) {
                            if (message instanceof FileInfo) {
                                checkFileInfo((FileInfo) message);
                            }
                            messages.add(message);
                        }
                    }

                    loaded = sessionInfo.addMessages(messages, false).size();
                    // The newest stored message marks how far local history reaches.
                    since = stored.get(stored.size() - 1).getAcceptedTime();
                } else {
                    MessageInfo firstMessage = sessionInfo.getFirstMessage();
                    if (firstMessage == null) {
                        // Nothing in memory yet, so stored messages are skipped and the server is
                        // asked from now.
                        since = System.currentTimeMillis();
                    } else if (firstMessage.getTime() > stored.get(0).getTime()) {
                        int i = stored.size();
                        // Skips stored messages not older than the oldest in memory; i ends as the
                        // count of strictly older ones.
                        while (i > 0 && firstMessage.getTime() <= stored.get(i - 1).getTime()) {
                            i--;
                        }

                        for (i--; i >= 0; i--) {
                            MessageInfo message = stored.get(i);
                            if (message.getType() == 14) {
                                continue;
                            }

                            long lifetime = message.getExpired() - now;
                            if (lifetime > 0) {
                                if (message instanceof FileInfo) {
                                    checkFileInfo((FileInfo) message);
                                }
                                messages.add(message);
                            }

                            // The break comes after the add, so the first message older than till
                            // is still included. Without till, scanning stops once 100 messages
                            // are collected.
                            if (message.getTime() < till || till == 0 && messages.size() >= 100) {
                                break;
                            }
                        }

                        loaded = sessionInfo.addMessages(messages, true).size();

                        // If the scan stopped before index 0, older stored messages remain, so no
                        // server request is made.
                        if (i > 0) {
                            // older stored messages remain, no server request needed
                            return;
                        }

                        since = stored.get(0).getTime();

                    } else {
                        since = firstMessage.getTime();
                    }
                }
            } catch (Exception e) {
                toLog(sessionInfo + " loadMessages - " + e.getMessage());
                toLog(e);
            }
        }

        if (since == 0) {
            MessageInfo firstMessage = sessionInfo.getFirstMessage();
            since = firstMessage != null ? firstMessage.getTime() : System.currentTimeMillis();
        }

        if (!checknew) {
            if (startedOnline && online) {
                // When online, the server count replaces the stored count, so only the server
                // result decides whether messageNotLoaded fires.
                loaded = loadMessages(sessionInfo, since, till, count);
            }

            if (loaded == 0) {
                sessionInfo.messageNotLoaded();
            }
        }
    }

    /**
     * Repoints a missing local file to the client's file directory; entries without a filename are
     * left as they are.
     */
    private void checkFileInfo(FileInfo fileInfo) {
        File file = fileInfo.getFile();
        if ((file == null || !file.exists()) && fileInfo.getFilename() != null) {
            file = new File(client.getFileDir(fileInfo), fileInfo.getFilename());
            fileInfo.setFile(file);
        }
    }

    /**
     * Only the first filter present applies, in the order find, type, orig, code. When online,
     * prms is changed in place with sessionid, since and limit before being sent.
     */
    public List<MessageInfo> findMessages(SessionInfo sessionInfo, Map prms) throws Exception {
        Vector<MessageInfo> list = new Vector<MessageInfo>();

        String find = (String) prms.get("find");
        String orig = (String) prms.get("orig");

        Integer code = (Integer) prms.get("code");
        Integer type = (Integer) prms.get("type");
        Long since = (Long) prms.get("since");
        MessageInfo firstMessage;

        long time = System.currentTimeMillis();
        if (since == null) {
            since = new Long(time);
        }

        firstMessage = sessionInfo.getFirstMessage();
        if (firstMessage != null) {
            // Stored messages older than both since and the oldest in memory are merged into the
            // session before scanning.
            time = Math.min(since.longValue(), firstMessage.getTime());
        }

        List<MessageInfo> stored = loadSessionMessages(sessionInfo);
        if (stored != null) {
            List messages = new ArrayList();
            for (int i = 0; i < stored.size(); i++) {
                MessageInfo messageInfo = stored.get(i);
                if (messageInfo.getTime() >= time) {
                    break;
                }
                messages.add(messageInfo);
            }
            sessionInfo.addMessages(messages, false);
        }

        List<MessageInfo> messages = sessionInfo.getMessages();
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo messageInfo = messages.get(i);

            // Session messages are scanned oldest first, so the scan stops at the first one at or
            // after since.
            if (messageInfo.getTime() >= since) {
                break;
            }

            if (find != null) {
                if (messageInfo.getContent().toLowerCase().contains(find.toLowerCase())) {
                    list.add(messageInfo);
                }
            } else if (type != null) {
                if (messageInfo.getType() == type.intValue()) {
                    list.add(messageInfo);
                }
            } else if (orig != null) {
                if (messageInfo.getSenderId().equals(orig)) {
                    list.add(messageInfo);
                }
            } else if (code != null && (messageInfo.getCode() & code.intValue()) != 0) {
                list.add(messageInfo);
            }

            // File paths are refreshed for every scanned message, not only for matches.
            if (messageInfo instanceof FileInfo) {
                checkFileInfo((FileInfo) messageInfo);
            }
        }

        // Fewer than 20 local matches triggers a server request starting from the oldest message
        // held in memory.
        if (online && list.size() < 20) {
            if (!messages.isEmpty() && since > messages.get(0).getTime()) {
                since = messages.get(0).getTime();
            }

            prms.put("sessionid", sessionInfo.getSessionId());
            prms.put("since", since);
            prms.put("limit", messagesByRequest);

            List<Map> mess = getMessages(prms);
            for (int i = 0; i < mess.size(); i++) {
                Map map = mess.get(i);
                MessageInfo message = getMessageInfo(map, sessionInfo);
                // Each result is inserted at index 0, so server results end up ahead of local ones
                // in reverse of the order received.
                list.insertElementAt(message, 0);
            }
        }

        toLog("findMessages since=" + since + " list=" + list.size());

        return list;
    }

    public List findInChats(final String text, boolean ext) {
        List result;
        String str;

        // A query under 2 characters clears the cache, which starts a fresh search on the next
        // call.
        if (text.length() < 2) {
            searhChatsResult = null;
            return new ArrayList();
        }

        if (searhChatsResult == null) {
            searhChatsResult = localSearchMessages(text);
            if (ext) {
                // The background search replaces the cache only if it found more entries, then
                // asks the client to refresh.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            List result = serverSearchMessages(text);
                            if (result.size() > searhChatsResult.size()) {
                                searhChatsResult = result;
                                client.searchUpdated();
                            }
                        } catch (Exception e) {
                            toLog(e);
                        }
                    }
                }.start();
            }
            return searhChatsResult;
        }

        str = text.toLowerCase();
        result = new ArrayList();
        for (Iterator itr = searhChatsResult.iterator(); itr.hasNext();) {
            SessionInfo sessionInfo = (SessionInfo) itr.next();
            MessageInfo messageInfo = sessionInfo.getFirstMessage();
            String content = messageInfo.getText().toLowerCase();
            // Matches at the start of the text or at the start of any word after a space.
            if (!(content.startsWith(str) || content.contains(" " + str))) {
                continue;
            }
            result.add(sessionInfo);
        }
        return result;
    }

    /**
     * Each hit becomes a one-message session. Hits with no name from the server or from a known
     * session are dropped. type, status and created must be present.
     */
    protected List serverSearchMessages(String text) throws Exception {
        List result = new ArrayList();

        Map params = new HashMap();
        params.put("text", text);

        List list = (List) sendCommand("searchMessages", params);

        String sessionid, content, id, orig, name;
        Integer type, status;
        Long created;
        MessageInfo message;
        SessionInfo sessionInfo;

        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);

            sessionid = (String) map.get("sessionid");
            content = (String) map.get("content");
            created = (Long) map.get("created");
            type = (Integer) map.get("type");
            status = (Integer) map.get("status");
            name = (String) map.get("name");

            if (name == null) {
                sessionInfo = getSession(sessionid);
                if (sessionInfo != null) {
                    name = sessionInfo.toString();
                }
            }

            if (name != null) {
                SessionInfo session = new SessionInfo();
                session.setSessionId(sessionid);
                session.setName(name);

                id = (String) map.get("id");
                orig = (String) map.get("orig");

                message = new MessageInfo(id, orig, content, type.intValue(), status.intValue(), created.longValue());
                message.setSessionId(sessionid);
                session.addMessage(message);
                result.add(session);
            }
        }

        return result;
    }

    /**
     * Skips sessions with status 10 and checks only types 1 and 20; a session can appear once per
     * matching message. The matching message is stamped with its session id.
     */
    private List localSearchMessages(String text) {
        text = text.toLowerCase();

        List result = new ArrayList();
        for (Iterator<SessionInfo> itr = sessionsIterator(); itr.hasNext();) {
            SessionInfo sessionInfo = itr.next();
            if (sessionInfo.getStatus() == 10) {
                continue;
            }

            for (Iterator<MessageInfo> it = sessionInfo.getMessages().iterator(); it.hasNext();) {
                MessageInfo messageInfo = it.next();

                int type = messageInfo.getType();
                if (type != 1 && type != 20) {
                    continue;
                }

                String content = messageInfo.getText().toLowerCase();
                if (!(content.startsWith(text) || content.contains(" " + text))) {
                    continue;
                }

                SessionInfo session = new SessionInfo();
                session.setSessionId(sessionInfo.getSessionId());
                session.setName(sessionInfo.toString());
                session.addMessage(messageInfo);
                messageInfo.setSessionId(sessionInfo.getSessionId());
                result.add(session);
            }
        }
        return result;
    }

    public List findInCalls(final String text, boolean ext) {
        List result;
        String str;
        boolean isnumber;

        if (text.length() < 2) {
            searhCallsResult = null;
            return new ArrayList();
        }

        if (searhCallsResult == null) {
            searhCallsResult = localSearchCalls(text);
            if (ext) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            List result = serverSearchCalls(text);
                            if (result.size() > searhCallsResult.size()) {
                                searhCallsResult = result;
                                client.searchUpdated();
                            }
                        } catch (Exception e) {
                            toLog(e);
                        }
                    }
                }.start();
            }
            return searhCallsResult;
        }

        str = text.toLowerCase();

        // A query that parses as a long, such as "12", matches anywhere in the content; "12a", or
        // digits too long for a long, use word-start matching.
        isnumber = true;
        try {
            Long.parseLong(text);
        } catch (Exception e) {
            isnumber = false;
        }

        result = new ArrayList();
        for (Iterator itr = searhCallsResult.iterator(); itr.hasNext();) {
            SessionInfo sessionInfo = (SessionInfo) itr.next();
            MessageInfo messageInfo = sessionInfo.getFirstMessage();
            String content = messageInfo.getContent().toLowerCase();

            if (!(isnumber && content.contains(text) || !isnumber && (content.startsWith(str) || content.contains(" " + str)))) {
                continue;
            }
                
            result.add(sessionInfo);
        }
        return result;
    }

    protected List serverSearchCalls(String text) throws Exception {
        List result = new ArrayList();

        Map params = new HashMap();
        params.put("text", text);

        List list = (List) sendCommand("searchCalls", params);

        Map map;
        String sessionid, content, id, name;
        Integer status;
        Long created;
        MessageInfo message;
        SessionInfo sessionInfo;

        for (int i = 0; i < list.size(); i++) {
            map = (Map) list.get(i);
            sessionid = (String) map.get("sessionid");
            content = (String) map.get("content");
            created = (Long) map.get("created");
            status = (Integer) map.get("status");
            id = (String) map.get("id");
            name = (String) map.get("name");

            if (name == null) {
                sessionInfo = getSession(sessionid);
                if (sessionInfo != null) {
                    name = sessionInfo.toString();
                }
            }

            if (name != null) {
                SessionInfo session = new SessionInfo();
                session.setSessionId(sessionid);
                session.setName(name);

                // Server call hits always get type 8 and no originator.
                message = new MessageInfo(id, null, content, 8, status.intValue(), created.longValue());
                message.setSessionId(sessionid);
                session.addMessage(message);

                result.add(session);
            }
        }

        return result;
    }

    /**
     * Walks each session newest first and keeps at most its newest matching type 8 message.
     * Numbers match anywhere; subject and comment match at word starts.
     */
    private List localSearchCalls(String text) {
        text = text.toLowerCase();

        List result = new ArrayList();
        for (Iterator<SessionInfo> itr = sessionsIterator(); itr.hasNext();) {
            SessionInfo sessionInfo = itr.next();
            if (sessionInfo.getStatus() == 10) {
                continue;
            }

            List<MessageInfo> messages = sessionInfo.getMessages();
            for (int i = messages.size() - 1; i >= 0; i--) {
                MessageInfo message = messages.get(i);
                if (message.getType() != 8) {
                    continue;
                }

                String subject = message.getCallSubject();
                String comment = message.getCallComment();
                String number = message.getCallPartyNumber();

                if (number != null && number.contains(text)
                        || subject != null && (subject.toLowerCase().startsWith(text) || subject.toLowerCase().contains(" " + text))
                        || comment != null && (comment.toLowerCase().startsWith(text) || comment.toLowerCase().contains(" " + text))) {

                    SessionInfo session = new SessionInfo();
                    session.setSessionId(sessionInfo.getSessionId());
                    session.setName(sessionInfo.toString());
                    session.addMessage(message);
                    result.add(session);
                    break;
                }

            }
        }
        return result;
    }

    /**
     * Merges stored messages older than the oldest in memory, or older than now when memory is
     * empty, then returns every image in the session.
     */
    public List<FileInfo> getImages(SessionInfo sessionInfo) {
        Vector<FileInfo> list = new Vector<FileInfo>();
        Long since = System.currentTimeMillis();

        MessageInfo firstMessage = sessionInfo.getFirstMessage();
        if (firstMessage != null) {
            since = firstMessage.getTime();
        }

        List<MessageInfo> stored = loadSessionMessages(sessionInfo);
        if (stored != null) {
            List messages = new ArrayList();
            for (int i = 0; i < stored.size(); i++) {
                MessageInfo messageInfo = stored.get(i);
                if (messageInfo.getTime() >= since) {
                    break;
                }
                messages.add(messageInfo);
            }
            sessionInfo.addMessages(messages, false);
        }

        List<MessageInfo> messages = sessionInfo.getMessages();
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo messageInfo = messages.get(i);
            if (messageInfo instanceof FileInfo && ((FileInfo) messageInfo).isImage()) {
                FileInfo fileInfo = (FileInfo) messageInfo;
                checkFileInfo(fileInfo);
                list.add(fileInfo);
            }
        }

        return list;
    }

    public void setAutoconnect(LineInfo lineInfo) {
        server.setAutoconnect(lineInfo.getName());
    }

    public String getTrunkName(String number, boolean singletrunk) {
        if (number == null || number.length() == 0) {
            return null;
        }

        List trunks = getTrunks();

        // Unless singletrunk is set, at least two trunks are needed; with a single trunk and
        // singletrunk false the result is null.
        if (trunks.size() > (singletrunk ? 0 : 1)) {
            for (int i = 0; i < trunks.size(); i++) {
                Map trunk = (Map) trunks.get(i);

                if (number.equals(trunk.get("number")) || number.equals(trunk.get("user"))) {
                    return (String) trunk.get("name");
                }
            }
        }
        return null;
    }

    public void logGSMCall(String number, int duration) {
        // A duration of -1 only passes the number to CallKit; nothing is logged.
        if (duration == -1) {
            if (lineEventListener instanceof CallKitAdapter) {
                ((CallKitAdapter) lineEventListener).setGSMCall(number);
            }
            return;
        }

        SessionInfo sessionInfo = getSessionByPhoneNumber(number);
        Map map;
        String from = (String) getProperty("gsm_number");

        if (from == null) {
            // A "mobile" label wins and stops the search; otherwise the last "phone" label is
            // used. With "Work phone, Mobile, Home phone" the Mobile detail is chosen. myInfo must
            // be set when gsm_number is absent.
            List<ContactInfo.Detail> details = myInfo.getUserDetails();
            for (int i = 0; i < details.size(); i++) {
                ContactInfo.Detail detail = details.get(i);
                String label = detail.getLabel().toLowerCase();
                if (label.contains("phone")) {
                    from = detail.toString();
                } else if (label.contains("mobile")) {
                    from = detail.toString();
                    break;
                }
            }
        }

        if (from == null) {
            from = "GSM";
        }

        map = new HashMap();
        map.put("called", number);
        map.put("caller", from);
        map.put("duration", duration);
        map.put("channel", "GSM");

        // The call is logged as a type 8 message with status 6 and a JSON body.
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setContent(new JSONObject(map).toString(), 8);
        messageInfo.setStatus(6);

        sendMessage(messageInfo, sessionInfo);
    }

    protected void setIncomingCall(Map params) {
        String name = (String) params.get("name");
        String number = (String) params.get("number");
        // Without a number only CallKit is told, with "unknown" as the caller.
        if (number == null) {
            if (lineEventListener instanceof CallKitAdapter) {
                ((CallKitAdapter) lineEventListener).reportIncomingCall("unknown");
            }
            return;
        }

        String phone = number;

        if (name == null) {
            name = phone;
        }

        if (numbers != null && number.length() > 0) {
            ContactInfo contactInfo = numbers.get(number);

            if (contactInfo == null && myInfo != null) {
                String prefix = (String) myInfo.getProperty("branch");
                if (prefix != null) {
                    // Falls back to the number with the branch prefix in front.
                    contactInfo = numbers.get(prefix + number);
                }
            }

            if (contactInfo == null) {
                for (Iterator itr = sessionsIterator(); itr.hasNext();) {
                    SessionInfo session = (SessionInfo) itr.next();
                    // With no matching contact, a session whose dialog id equals the number
                    // supplies the name.
                    if (number.equals(session.getDialogId())) {
                        name = session.toString();
                        break;
                    }
                }
            } else {
                name = contactInfo.toString();

                String ext = (String) contactInfo.getProperty("extension");
                if (ext == null) {
                    ext = (String) contactInfo.getProperty("ext");
                }
                // Shows the extension when the contact has one; if the number is the contact's
                // user id, the name is shown instead.
                if (ext != null) {
                    phone = ext;
                } else if (number.equals(contactInfo.getUserID())) {
                    phone = name;
                }
            }
        }

        // When no line is created, CallKit still gets the raw number.
        Line line = server.setIncomingCall(null, number, new HashMap());
        if (line != null) {
            LineInfo lineInfo = (LineInfo) line.getLinePane();
            lineInfo.setConnectedNumber(phone);
            lineInfo.setStateDescription(name);
            if (lineEventListener instanceof CallKitAdapter) {
                ((CallKitAdapter) lineEventListener).incomingCall(lineInfo);
            }
        } else if (lineEventListener instanceof CallKitAdapter) {
            ((CallKitAdapter) lineEventListener).reportIncomingCall(number);
        }
    }

    protected void setIncomingMessage(Map map) {
        String sessionid = (String) map.get("sessionid");

        SessionInfo sessionInfo = sessions.get(sessionid);
        if (sessionInfo == null) {
            // Messages for unknown sessions are kept only while the contact map is unset;
            // otherwise they are dropped.
            if (numbers == null) {
                pushmessage = map;
            }
            return;
        }

        // getMessageInfo reads "event" before "status", so this value is used only when the map
        // has no "event".
        map.put("status", 1);

        MessageInfo messageInfo = getMessageInfo(map, sessionInfo);
        sessionInfo.addMessage(messageInfo);

        client.messageReceived(messageInfo, sessionInfo);

        toLog("setIncomingMessage " + messageInfo + " sessionInfo=" + sessionInfo);
    }

    private MessageInfo getMessageInfo(Map map, SessionInfo sessionInfo) {
        return getMessageInfo(map, sessionInfo, null, true);
    }

    /**
     * Maps without "time" or "type" cannot be converted. msgs lets a batch resolve replies among
     * its own messages; b is passed through to loadRepliedMessage.
     */
    private MessageInfo getMessageInfo(Map map, SessionInfo sessionInfo, Map msgs, boolean b) {
        Integer status = (Integer) map.get("event");

        if (status == null) {
            status = (Integer) map.get("status");
        }

        long time = ((Long) map.get("time")).longValue();

        String id = (String) map.get("id");
        if (id == null) {
            id = (String) map.get("mid");
        }

        String orig = (String) map.get("orig");
        if (orig == null) {
            orig = "";
        }

        int type = ((Integer) map.get("type")).intValue();
        String content = (String) map.get("content");
        MessageInfo messageInfo;

        switch (type) {
            case 2:
            case 6:
            case 7:
            case 13:
                FileInfo fileInfo;
                Number length;
                fileInfo = new FileInfo(id, orig, content, type, status.intValue(), time);
                length = (Number) map.get("length");
                if (length != null) {
                    fileInfo.setFileLength(length.longValue());
                }
                messageInfo = fileInfo;
                break;
            case 5:
                messageInfo = new EmailInfo(id, orig, content, type, status.intValue(), time);
                length = (Number) map.get("length");
                if (length != null) {
                    ((FileInfo) messageInfo).setFileLength(length.longValue());
                }
                break;
            case 17:
                messageInfo = new MenuInfo(id, orig, content, type, status.intValue(), time);
                break;
            case 20:
                // Type 20 becomes a file only when its content carries an embedded "content"
                // string field.
                if (!content.contains("\"content\":\"")) {
                    messageInfo = new MessageInfo(id, orig, content, type, status.intValue(), time);
                } else {
                    messageInfo = new FileInfo(id, orig, content, type, status.intValue(), time);
                }
                break;
            default:
                messageInfo = new MessageInfo(id, orig, content, type, status.intValue(), time);
        }

        messageInfo.setSessionId(sessionInfo.getSessionId());

        Integer lifetime = (Integer) map.get("lifetime");
        // Zero or negative lifetimes are ignored, leaving the default.
        if (lifetime != null && lifetime.intValue() > 0) {
            messageInfo.setLifetime(lifetime.intValue());
        }

        Integer code = (Integer) map.get("code");
        if (code != null) {
            messageInfo.setCode(code);
        }

        Number deliveryTime = (Number) map.get("delivery");
        if (deliveryTime != null) {
            messageInfo.setDeliveryTime(deliveryTime.longValue());
        }

        List dest = (List) map.get("dest");
        if (dest != null) {
            messageInfo.setRecepients(dest);
        }

        List mentions = (List) map.get("mentions");
        if (mentions != null) {
            messageInfo.setMentions(mentions);
        }

        // Content is checked for updates on every message except file messages sent by this user.
        if (!orig.equals(getUserId()) || !(messageInfo instanceof FileInfo)) {
            checkUpdateContent(sessionInfo, messageInfo);
        }

        // Channel is taken only from messages sent by others.
        if (!orig.equals(getUserId())) {
            String extid = (String) map.get("extid");
            if (extid != null) {
                messageInfo.setChannel(extid);
            }
        }

        String subjid = (String) map.get("subjid");
        if (subjid != null) {
            messageInfo.setSubjectId(subjid);
        }

        String replied = (String) map.get("replied");
        if (replied != null) {
            MessageInfo message = null;

            if (msgs != null) {
                message = (MessageInfo) msgs.get(replied);
            }

            // Replied messages are looked up in the batch, then in the session, and loaded
            // separately only when both fail.
            if (message == null) {
                message = getMessageInfo(replied, sessionInfo);
            }

            if (message != null) {
                messageInfo.setRepliedMessage(message);
            } else {
                loadRepliedMessage(messageInfo, replied, sessionInfo, b);
            }
        }

        return messageInfo;
    }

}
