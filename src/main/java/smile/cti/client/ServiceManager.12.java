package smile.cti.client;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import smile.util.Utils;

public abstract class ServiceManager {

   protected ClientConnector client;
   protected ServerConnector server;
   private Map localProperties;
   private ContactInfo myInfo;
   private File filedir;
   private Map<String, ContactInfo> contacts;
   private Map<String, SessionInfo> sessions;
   private boolean online;

    private void processMessage(Map msg) {
        final SessionInfo sessionInfo = getSession((String) msg.get("sessionid"));
        if (sessionInfo == null || sessionInfo.getStatus() == 5) {
            return;
        }
        final MessageInfo messageInfo = getMessageInfo(msg, sessionInfo);
        if (messageInfo.getStatus() == 5 && messageInfo.getContent().contains("\"duration\":0")
                && !messageInfo.getContent().contains("\"cause\":26")) {
            messageInfo.setStatus(12);
        }
        if (sessionInfo.addMessage(messageInfo)) {
            if (messageInfo.getStatus() == 1) {
                client.messageReceived(messageInfo, sessionInfo);
                if (messageInfo.getType() == 16 || messageInfo.getType() == 18) {
                    messageInfo.setStatus(2);
                }
                if (messageInfo.getType() != 8 && messageInfo.getType() != 5 && online && messageInfo.getStatus() == 1) {
                    try {
                        sendDeliveryReport(sessionInfo, messageInfo);
                    }
                    catch (Exception ex) {
                        toLog(sessionInfo + " sendDeliveryReport: " + ex.toString());
                    }
                }
                if (messageInfo.getCode() == 1048576) {
                    try {
                        getSIPAccounts();
                    }
                    catch (Exception ex) {
                    }
                }
            }
            else if (messageInfo.getType() == 8) {
                client.messageReceived(messageInfo, sessionInfo);
            }
            else if (messageInfo.getType() == 18 && messageInfo.getContent().contains("#yourphoto$")) {
                client.messageReceived(messageInfo, sessionInfo);
            }
            saveSessionMessage(sessionInfo, messageInfo);
            saveObjects();
        }
        else {
            MessageInfo mi = sessionInfo.getMessage(messageInfo.getId());
            if (mi != null) {
                saveSessionMessage(sessionInfo, mi);
            }
        }
    }

    protected void loadCallRecord(MessageInfo msg) {
        Activity activity = msg.getActivity();
        String filename = activity.getFile();
        if (filename == null) {
            return;
        }
        int sidx = filename.lastIndexOf("/");
        if (sidx != -1) {
            filename = filename.substring(sidx + 1);
        }
        final File f = new File(client.getAudioDir(),  filename);
        final String resource = "records/" + filename;
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                loadFile(resource, f, new FileInfo());
            }
        };
        Utils.getTimer().schedule(tt, 3000);
    }

    protected void setMessage(Map msg) {
        SessionInfo sessionInfo = getSession((String) msg.get("sessionid"));
        if (sessionInfo == null || sessionInfo.getStatus() == 5) {
            return;
        }
        MessageInfo messageInfo = getMessageInfo(msg, sessionInfo);
        sessionInfo.addMessage(messageInfo);
        saveSessionMessage(sessionInfo, messageInfo);
    }

    private void processCommand(Map msg) {
        SessionInfo sessionInfo = new SessionInfo();
        MessageInfo messageInfo = getMessageInfo(msg, sessionInfo);
        client.messageReceived(messageInfo, sessionInfo);
    }

    private void checkUpdateContent(SessionInfo sessionInfo, MessageInfo messageInfo) {
        ContactInfo ci;
        String cid, buffer, addition;
        String[] ids;
        int i, start, pos;
        if (messageInfo instanceof FileInfo) {
            checkNeedLoadFile((FileInfo)messageInfo, sessionInfo);
        }
        else if (messageInfo.getType() != 10) {
            if (messageInfo.getType() == 4) {
                addition = "";
                ids = messageInfo.getContent().split(",");
                for (i = 0; i < ids.length; i++) {
                    if (ids[i].equals(getUserId())) {
                        sessionInfo.setStatus(4);
                        addition = myInfo.getName();
                        client.sessionUpdated(sessionInfo);
                        break;
                    }
                    if (ids[i].equals(messageInfo.getSenderId())) {
                        sessionInfo.removeParty(ids[i]);
                        addition = "";
                        break;
                    }
                    ci = sessionInfo.removeParty(ids[i]);
                    if (ci == null) {
                        ci = findContact(ids[i]);
                    }
                    if (addition.length() > 0) {
                        addition += ", ";
                    }
                    addition += ci.toString();
                }
                messageInfo.setContent(addition, 4);
                return;
            }
            if (messageInfo.getType() == 3) {
                buffer = "";
                ids = messageInfo.getContent().split(",");
                for (i = 0; i < ids.length; i++) {
                    if (ids[i].equals(getUserId())) {
                        buffer = myInfo.getName();
                        break;
                    }
                    cid = ids[i];
                    ci = findContact(cid);
                    sessionInfo.addParty(ci);
                    if (buffer.length() > 0) {
                        buffer += ", ";
                    }
                    buffer += ci.toString();
                }
                messageInfo.setContent(buffer, 3);
                return;
            }
            if (messageInfo.getType() == 12) {
                addition = messageInfo.getContent();
                start = addition.indexOf("added:") + 6;
                pos = addition.indexOf(" removed:");
                buffer = addition.substring(pos + 9);
                ids = buffer.split(",");
                buffer = "";
                for (i = 0; i < ids.length; i++) {
                    if (ids[i].equals(getUserId())) {
                        messageInfo.setContent(myInfo.getName(), 4);
                        return;
                    }
                    ci = sessionInfo.removeParty(ids[i]);
                    if (ci == null) {
                        ci = findContact(ids[i]);
                    }
                    if (buffer.length() > 0) {
                        buffer += ",";
                    }
                    buffer += ci.toString();
                }
                ids = addition.substring(start, pos).split(",");
                addition = "";
                for (i = 0; i < ids.length; i++) {
                    if (ids[i].equals(getUserId())) {
                        messageInfo.setContent(myInfo.getName(), 3);
                        return;
                    }
                    ci = findContact(ids[i]);
                    sessionInfo.addParty(ci);
                    if (addition.length() > 0) {
                        addition += ",";
                    }
                    addition += ci.toString();
                }
                addition = "added:" + addition + " removed:" + buffer;
                messageInfo.setContent(addition, 12);
            }
        }
    }

    private void checkNeedLoadFile(FileInfo fileInfo, SessionInfo sessionInfo) {
        if (!online || fileInfo.isLoaded() || fileInfo.getStatus() != 1 || hasActiveCalls()) {
            return;
        }
        String fileName = fileInfo.getFilename();
        if (fileName == null) {
            return;
        }
        fileName = baseName(fileName);
        if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
            return;
        }
        int sidx = fileName.lastIndexOf('.');
        if (sidx == -1) {
            return;
        }
        if (fileInfo.isSound()) {
            if (sessionInfo.isAutoPlayback()) {
                fileInfo.addTransfrerListener(new FileTransferListener() {
                    @Override public void transferStarted(FileInfo fileInfo)  { }
                    @Override public void transferProgress(FileInfo fileInfo) { }
                    @Override
                    public void transferEnded(FileInfo fileInfo) {
                        if (fileInfo.isLoaded()) {
                            try {
                                server.playFile(fileInfo.getFile());
                            }
                            catch (Exception ex) {
                                toLog("backplayFile: " + ex);
                            }
                        }
                    }
                });
            }
            fileInfo.setLoading(true);
            loadFile(new File(client.getFilesDir(), fileName), fileInfo);
        }
        else if (fileInfo.isImage()) {
            Boolean preview = (Boolean) localProperties.get("preview");
            if (preview == null || preview) {
                File webdir = client.getFilesDir();
                File previewfile = new File(webdir, fileName + ".jpg");
                fileInfo.setLoading(true);
                loadFile(previewfile, fileInfo);
            }
        }
    }

    private static String baseName(String name) {
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return idx != -1 ? name.substring(idx + 1) : name;
    }

    private void messageRead(Map msg) {
        String sessionid = (String) msg.get("sessionid");
        SessionInfo sessionInfo = sessions.get(sessionid);
        if (sessionInfo != null) {
            List update = sessionInfo.messageRead(msg);
            if (!update.isEmpty()) {
                saveSessionMessages(sessionInfo, update);
                client.sessionUpdated(sessionInfo);
            }
        }
        else {
            Iterator<SessionInfo> it = sessions.values().iterator();
            while (it.hasNext()) {
                sessionInfo = it.next();
                List update = sessionInfo.messageRead(msg);
                if (!update.isEmpty()) {
                    saveSessionMessages(sessionInfo, update);
                    client.sessionUpdated(sessionInfo);
                }
            }
        }
    }

    private void messageDelivered(Map msg) {
        SessionInfo sessionInfo;
        Object obj;
        Iterator<SessionInfo> it = sessions.values().iterator();
        while (it.hasNext()) {
            sessionInfo = it.next();
            obj = sessionInfo.messageDelivered(msg);
            if (obj instanceof MessageInfo) {
                saveSessionMessage(sessionInfo, (MessageInfo)obj);
                break;
            }
            if (obj instanceof List) {
                if (!((List)obj).isEmpty()) {
                    saveSessionMessages(sessionInfo, (List)obj);
                    break;
                }
            }
        }
    }

    private void messageUpdated(Map msg) {
        Object mid = msg.get("id");      // message id/ids
        MessageInfo message = null;      // updated message
        SessionInfo sessionInfo = null;
        String sessionid = (String) msg.get("sessionid");
        if (sessionid != null) {
            sessionInfo = sessions.get(sessionid);
        }
        if (sessionInfo == null) {
            Iterator<SessionInfo> it = sessionsIterator();
            while (it.hasNext()) {
                sessionInfo = it.next();
                if (mid instanceof List) {
                    List<MessageInfo> update = sessionInfo.messageUpdated(msg, (List) mid);
                    if (update.size() > 0) {
                        for (int i = 0; i < update.size(); i++) {
                            message = update.get(i);
                            if ((message.getCode() & 0x20) != 0 ||
                                 message.getCode() == 128) {
                                client.messageQueueUpdated(message);
                            }
                            else {
                                client.messageUpdated(message, sessionInfo);
                            }
                        }
                        saveSessionMessages(sessionInfo, update);
                        return;
                    }
                }
                else {
                    message = sessionInfo.messageUpdated(msg, (String)mid);
                    if (message != null) {
                        if ((message.getCode() & 0x20) != 0 ||
                                message.getCode() == 128) {
                            client.messageQueueUpdated(message);
                        }
                        else {
                            client.messageUpdated(message, sessionInfo);
                        }
                        saveSessionMessage(sessionInfo, message);
                        return;
                    }
                }
            }
            return;
        }
        if (mid instanceof List) {
            List<MessageInfo> update = sessionInfo.messageUpdated(msg, (List) mid);
            if (update.size() > 0) {
                for (int i = 0; i < update.size(); i++) {
                    message = update.get(i);
                    if ((message.getCode() & 0x20) != 0 ||
                            message.getCode() == 128) {
                        client.messageQueueUpdated(message);
                    }
                    else {
                        client.messageUpdated(message, sessionInfo);
                    }
                }
                saveSessionMessages(sessionInfo, update);
            }
        }
        else {
            message = sessionInfo.messageUpdated(msg, (String)mid);
            if (message != null) {
                if ((message.getCode() & 0x20) != 0 ||
                        message.getCode() == 128) {
                    client.messageQueueUpdated(message);
                }
                else {
                    client.messageUpdated(message, sessionInfo);
                }
                saveSessionMessage(sessionInfo, message);
            }
        }
    }

    private void messageDeleted(Map msg) {
        SessionInfo sessionInfo;
        MessageInfo messageInfo;
        Object obj = msg.get("id");
        if (obj instanceof String) {
            String messageid = (String) obj;
            Iterator<SessionInfo> it = sessionsIterator();
            while (it.hasNext()) {
                sessionInfo = it.next();
                messageInfo = sessionInfo.removeMessage(messageid);
                if (messageInfo != null) {
                    if ((messageInfo.getCode() & 0x20) != 0) {
                        client.messageQueueUpdated(messageInfo);
                    }
                    removeSessionMessage(sessionInfo, messageInfo);
                    client.messageDeleted(messageInfo, sessionInfo);
                    break;
                }
            }
            return;
        }
        if (obj instanceof List) {
            List list = (List) obj;
            Iterator<SessionInfo> it = sessionsIterator();
            while (it.hasNext()) {
                sessionInfo = it.next();
                List<MessageInfo> update = new ArrayList<MessageInfo>();
                for (int i = list.size() - 1; i >= 0; i--) {
                    messageInfo = sessionInfo.removeMessage((String) list.get(i));
                    if (messageInfo != null) {
                        update.add(messageInfo);
                        list.remove(i);
                        if ((messageInfo.getCode() & 0x20) != 0) {
                            client.messageQueueUpdated(messageInfo);
                        }
                        client.messageDeleted(messageInfo, sessionInfo);
                    }
                }
                removeSessionMessages(sessionInfo, update);
            }
        }
        else {
            String sessionid = (String) msg.get("sessionid");
            if (sessionid != null) {
                sessionInfo = sessions.get(sessionid);
                if (sessionInfo != null) {
                    sessionInfo.removeAllMessages();
                }
                new File(filedir, sessionid).delete();
            }
            else { // remove all messages
                removeAllMessages();
            }
        }
    }

    private void messageTyped(Map msg) {
        String userid  = (String) msg.get("userid");
        String sessionid = (String) msg.get("sessionid");
        SessionInfo sessionInfo = sessions.get(sessionid);
        if (sessionInfo != null) {
            Boolean typing = (Boolean) msg.get("typing");
            if (typing == null) {
                typing = true;
            }
            sessionInfo.messageTyped(userid, typing);
        }
    }

    private void processState(Map msg) {
        String userid  = (String) msg.get("userid");
        String device = (String) msg.get("termid");
        toLog("processState: " + msg);
        if (userid != null && userid.equals(getUserId())) {
            Integer state = (Integer) msg.get("state");
            if (state == null) {
                return;
            }
            if (device == null) {
                myStateChanged(msg);
            }
            else {
                Integer pstate = 0;
                if (!device.equals(client.getTerminalId())) {
                    if (myInfo != null) {
                        boolean found = false;
                        List properties = (List) myInfo.getProperty("devices");
                        for (int i = 0; i < properties.size(); i++) {
                            Map device_map = (Map) properties.get(i);
                            if (device.equals(device_map.get("id"))) {
                                pstate = (Integer) device_map.get("state");
                                device_map.put("state", state);
                                device_map.put("ua", msg.get("devinfo"));
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            HashMap device_map = new HashMap();
                            device_map.put("id", device);
                            device_map.put("ua", msg.get("devinfo"));
                            device_map.put("state", state);
                            properties.add(device_map);
                        }
                    }
                }
                if (device.equals(getUserId()) && (state.intValue() == 0 ||
                        (state.intValue() == 1 && pstate.intValue() == 0))) {
                    client.assistantStateChanged(state, (String) msg.get("devinfo"));
                }
                if (state.intValue() == 8) {
                    myStateChanged(msg);
                }
            }
        }
        else if (userid == null && device != null && device.equals(client.getTerminalId())) {
            myStateChanged(msg);
        }
        else {
            setContactState(msg);
        }
    }

    public void stateChanged(int state) {
        client.stateChanged(state);
        if (myInfo != null) {
            myInfo.setState(state);
        }
    }

    protected void myStateChanged(Map msg) {
        Integer state = (Integer) msg.get("state");
        if (state <= 5) {
            stateChanged(state);
            String note = (String) msg.get("note");
            if (note != null && myInfo != null) {
                myInfo.setNote(note);
            }
        }
        else {
            client.stateChanged(state);
            if (myInfo != null) {
                myInfo.setState(state);
            }
        }
    }

    protected String getConnectedDeviceInfo() {
        String ua = null;
        if (myInfo == null) {
            return null;
        }
        List properties = (List) myInfo.getProperty("devices");
        if (properties != null) {
            for (int i = 0; i < properties.size(); i++) {
                Map device = (Map) properties.get(i);
                if (!client.getTerminalId().equals(device.get("id"))) {
                    Integer state = (Integer) device.get("state");
                    if (state.intValue() == 8) {
                        ua = (String) device.get("ua");
                        break;
                    }
                }
            }
        }
        return ua;
    }

    private SessionInfo createNewSession(Map map) throws Exception {
        SessionInfo sessionInfo = createSession(map);
        synchronized (sessions) {
            sessions.put(sessionInfo.getSessionId(), sessionInfo);
        }
        client.sessionCreated(sessionInfo);
        if (sessionInfo.isPublic()) {
            loadPreviousMessages(sessionInfo, 0L);
        }
        return sessionInfo;
    }

    private SessionInfo createSession(Map map) throws Exception {
        String sessionid, dialogid, userid, createdby;
        Integer status, messagettl, type, tm, nm, mc;
        Long imgdate;
        String name, description, subject, imgfile;
        Number created;
        Long time;

        SessionInfo sessionInfo = new SessionInfo();
        sessionid = (String) map.get("id");
        sessionInfo.setSessionId(sessionid);
        dialogid = (String) map.get("dialogid");
        sessionInfo.setDialogId(dialogid);
        status = (Integer) map.get("status");
        if (status != null) {
            sessionInfo.setStatus(status);
        }
        type = (Integer) map.get("type");
        if (type != null) {
            sessionInfo.setDialogType(type);
        }
        List parties = (List) map.get("parties");
        if (parties != null && !parties.isEmpty()) {
            for (int j = 0; j < parties.size(); j++) {
                userid = (String) parties.get(j);
                if (!userid.equals(getUserId()) || (sessionInfo.getParties().isEmpty() && parties.size() <= 2 && j >= parties.size() - 1)) {
                    ContactInfo contact = findContactByUserId(userid);
                    if (contact == null) {
                        contact = getContactInfo(new ContactInfo(userid));
                    }
                    if (!contact.isUser() && contact.getStatus() == 0 && "".equals(contact.getName())) {
                        String number = contact.getPrimaryPhoneNumber();
                        if (number != null) {
                            ContactInfo ci = client.findContact(number);
                            if (ci != null) {
                                contact.setName(ci.getName());
                                updateContact(contact);
                            }
                        }
                    }
                    sessionInfo.addParty(contact);
                }
            }
        }
        Object object = map.get("properties");
        if (object != null) {
            sessionInfo.setProperties((Map) object);
        }
        created = (Number) map.get("created");
        if (created != null) {
            sessionInfo.setCreated(created.longValue());
        }
        createdby = (String) map.get("createdby");
        if (createdby != null) {
            sessionInfo.setCreatedBy(createdby);
        }
        description = (String) map.get("description");
        if (description != null) {
            sessionInfo.setDescription(description);
        }
        subject = (String) map.get("subject");
        if (subject != null) {
            sessionInfo.setSubject(subject);
        }
        time = (Long) map.get("updated");
        if (time != null) {
            sessionInfo.setLastUpdated(time);
        }
        else if (created != null) {
            sessionInfo.setLastUpdated(created.longValue());
        }
        name = (String) map.get("name");
        if (name != null && name.length() > 0) {
            sessionInfo.setName(name);
        }
        List admins = (List) map.get("admins");
        if (admins != null) {
            sessionInfo.setAdmins(admins);
        }
        object = map.get("top");
        if (object != null) {
            sessionInfo.addMessage(getMessageInfo((Map) object, sessionInfo));
        }
        imgdate = (Long) map.get("imgdate");
        if (imgdate == null) {
            imgdate = 0L;
        }
        sessionInfo.setImageTimestamp(imgdate);
        imgfile = (String) map.get("imgfile");
        if (imgfile != null && imgfile.length() > 0) {
            sessionInfo.setImageId(imgfile);
            File f = new File(client.getAvatarsDir(), sessionid);
            loadFile(imgfile, f, sessionInfo);
        }
        messagettl = (Integer) map.get("messagettl");
        if (messagettl != null) {
            sessionInfo.setMessageLifetime(messagettl);
        }
        tm = (Integer) map.get("tm");
        if (tm != null) {
            sessionInfo.setMessagesCount(tm);
        }
        nm = (Integer) map.get("nm");
        if (nm != null) {
            sessionInfo.setNewMessagesCount(nm);
        }
        mc = (Integer) map.get("mc");
        if (mc != null) {
            sessionInfo.setMissesCallsCount(mc);
        }
        return sessionInfo;
    }

    private ContactInfo setContactState(Map map) {
        ContactInfo contact = null;
        String contactid = (String) map.get("userid");
        if (contactid == null) {
            contactid = (String) map.get("ext");
        }
        if (contactid != null) {
            contact = findContactByUserId(contactid);
        }
        else {
            contactid = (String) map.get("oid");
            if (contactid != null) {
                contact = contacts.get(contactid);
            }
        }
        if (contact == null) {
            return null;
        }
        Integer state = (Integer) map.get("state");
        if (state == null) {
            Boolean enabled = (Boolean) map.get("enabled");
            if (enabled != null && enabled) {
                state = 1;
            }
            else {
                state = 0;
            }
        }
        String note = (String) map.get("note");
        Number stime = (Number) map.get("stime");
        contact.setStateTime(stime != null ? stime.longValue() : getServerTime());
        if (note != null) {
            contact.setNote(note);
        }
        if (state == 0) {
            contact.setProperty("location", null);
        }
        Number imgdate = (Number) map.get("imgdate");
        if (imgdate != null) {
            contact.setImageTimestamp(imgdate.longValue());
            loadAvatar(contact);
        }
        contact.setState(state);
        if (contact.isSlot()) {
            client.contactStatusChanged(contact);
        }
        return contact;
    }

    private ContactInfo addContactInfo(String userid, boolean store) {
        ContactInfo contact = new ContactInfo(userid);
        try {
            contact = getContactInfo(contact);
        }
        catch (Exception ex) {
            toLog("getContactInfo: " + ex);
            contact = addContactInfo(contact, store);
        }
        return contact;
    }
}
