package smile.cti.client;
import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import smile.cti.phone.LinePane;
import smile.util.ConnectionInfo;
import smile.util.Utils;

public abstract class ServiceManager {
    protected ClientConnector client;
    protected ServerConnector server;
    private List<LineInfo> lines;
    protected FileLoader fileLoader;
    protected boolean localConfmode;
    private Map localProperties;
    private ContactInfo myInfo;
    private String userlogin;
    private File homedir;
    private File filedir;
    private long deltaTime;
    /**
     * -1 means nothing saved yet; connectionSet catches up only when this is above 0.
     */
    private long lastSavedTime = -1;
    private long lastSavedTimeBak;
    private Map<String, ContactInfo> contacts;
    private Map<String, SessionInfo> sessions;
    private Map<String, Map> contactgroups;
    private boolean startedOnline;
    private boolean online;
    private TimerTask saveTask;
    private LineEventListener lineEventListener;
    private KeyStore keyStore;
    private Map<String, File> tmpFiles;
    private char[] pass;


    /**
     * Debounced save. The timestamp is taken now, but the write happens once, 3000 ms after the
     * first call. Calls made while a task is pending only advance lastSavedTime.
     */
    private void saveObjects() {
        if (Boolean.FALSE.equals(localProperties.get("localcopy"))) {
            return;
        }
        // Kept so a failed write can roll the timestamp back.
        lastSavedTimeBak = lastSavedTime;
        // The timestamp advances only for a session that started online and is still online. It is
        // in server time.
        if (online && startedOnline) {
            lastSavedTime = getServerTime();
        }
        if (saveTask == null) {
            saveTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The write runs on its own thread so the shared timer thread is not
                        // blocked by file I/O.
                        new Thread() {
                            @Override
                            public void run() {
                                saveObjects_();
                                // Cleared only after the write, so calls arriving during the write
                                // do not schedule another one.
                                saveTask = null;
                            }
                        }.start();
                    }
                };
            try {
                Utils.getTimer().schedule(saveTask, 3000);
            }
            catch (Exception ex) {
                toLog("saveObjects() - "+ex);
            }
        }
    }

    /**
     * Messages are not part of objects.ser; each session's messages live in a file named by its
     * session id.
     */
    private void saveObjects_() {
        if (Boolean.FALSE.equals(localProperties.get("localcopy"))) {
            return;
        }
        Map localObjects = new HashMap();
        localObjects.put("profile", myInfo);
        localObjects.put("contacts", contacts);
        localObjects.put("sessions", sessions);
        localObjects.put("timestamp", lastSavedTime);
        localObjects.put("delta", new Long(deltaTime));
        localObjects.put("contactgroups", contactgroups);

        toLog("saveObjects timestamp="+lastSavedTime);
        try {
            File file = new File(filedir,"objects.ser");
            saveObject(file, localObjects, (String)localProperties.get("encrypt_data"));
            toLog("saveObjects file="+file+" size="+file.length());
        }
        catch (Throwable th) {
            toLog("saveObjects: "+th);
            // Restores the previous timestamp so the next catch-up asks for events since the last
            // successful save.
            lastSavedTime = lastSavedTimeBak;
        }
    }

    /**
     * Returns an iterator over a shallow copy, so callers can iterate without holding the lock.
     * The map must be a HashMap.
     */
    protected Iterator contactsIterator() {
        synchronized (contacts) {
            Map clone = (Map)((HashMap)contacts).clone();
            return clone.values().iterator();
        }
    }

    protected Iterator sessionsIterator() {
        synchronized (sessions) {
            Map clone = (Map)((HashMap)sessions).clone();
            return clone.values().iterator();
        }
    }

    /**
     * Holds the sessions lock for the whole loop; a failure on one session is logged and the rest
     * are still written.
     */
    private void saveAllMessages() {
        saveObjects_();
        synchronized (sessions) {
            Iterator<SessionInfo> itr = sessions.values().iterator();
            while (itr.hasNext()) {
                SessionInfo sessionInfo = itr.next();
                try {
                    saveObject(new File(filedir,sessionInfo.getSessionId()), sessionInfo.getMessages(), (String)localProperties.get("encrypt_data"));
                }
                catch (Exception ex) {
                    toLog(sessionInfo+" saveSessionMessages sessionid="+sessionInfo.getSessionId()+" error="+ex);
                }
            }
        }
    }

    /**
     * Returns null when there is no session id or no file. A read failure returns an empty list,
     * so callers merge into it and overwrite the file.
     */
    private List loadSessionMessages(SessionInfo sessionInfo) {
        if (sessionInfo.getSessionId() == null) {
            return null;
        }
        File file = new File(filedir,sessionInfo.getSessionId());
        if (!file.exists()) {
            return null;
        }
        try {
            return (List)loadObject(file, (String)localProperties.get("encrypt_data"));
        }
        catch (Exception ex) {
            toLog("loadSessionMessages: "+ex);
            return new ArrayList<MessageInfo>();
        }
    }

    /**
     * Merges update into the stored file. Status 8 entries are removed; others replace an equal
     * entry or are appended. The result is sorted. Ignored for sessions no longer in the map.
     */
    private void saveSessionMessages(SessionInfo sessionInfo, List<MessageInfo> update) {
        if (Boolean.FALSE.equals(localProperties.get("localcopy"))) {
            return;
        }
        if (update.isEmpty()) {
            return;
        }
        if (!sessions.containsKey(sessionInfo.getSessionId())) {
            return;
        }
        synchronized (sessionInfo) {
            List<MessageInfo> stored = loadSessionMessages(sessionInfo);
            if (stored == null) {
                // No file yet, so the whole in-memory list is written instead of the update.
                stored = sessionInfo.getMessages();
            }
            else {
                for (int i=0; i<update.size(); i++) {
                    MessageInfo mi = (MessageInfo)update.get(i);
                    if (mi.getStatus() == 8) {
                        stored.remove(update.get(i));
                    }
                    else {
                        int n = stored.indexOf(mi);
                        if (n == -1) {
                            stored.add(mi);
                        }
                        else {
                            stored.set(n, mi);
                        }
                    }
                }
                try {
                    Collections.sort(stored);
                }
                catch (Exception ex) {
                    // If sorting fails, nothing is saved.
                    return;
                }
            }
            try {
                saveObject(new File(filedir,sessionInfo.getSessionId()), stored, (String)localProperties.get("encrypt_data"));
                toLog(sessionInfo+" saveSessionMessages "+update.size()+" stored="+stored.size());
            }
            catch (Exception ex) {
                toLog(sessionInfo+" saveSessionMessages sessionid="+sessionInfo.getSessionId()+" error="+ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Unlike saveSessionMessages, this does not sort and does not check that the session is still
     * in the map; a new message is appended at the end.
     */
    private void saveSessionMessage(SessionInfo sessionInfo, MessageInfo mi) {
        if (Boolean.FALSE.equals(localProperties.get("localcopy"))) {
            return;
        }
        synchronized (sessionInfo) {
            List<MessageInfo> stored = loadSessionMessages(sessionInfo);
            if (stored == null) {
                stored = new Vector<MessageInfo>();
            }
            int n = stored.indexOf(mi);
            if (n == -1) {
                stored.add(mi);
                // a new message removes the menu of the previous one
                if (stored.size() > 1) {
                    MessageInfo prevmess = stored.get(stored.size()-2);
                    if (prevmess instanceof MenuInfo) {
                        ((MenuInfo)prevmess).removeMenu();
                    }
                }
            }
            else {
                stored.set(n, mi);
            }
            try {
                saveObject(new File(filedir,sessionInfo.getSessionId()), stored, (String)localProperties.get("encrypt_data"));
            }
            catch (Exception ex) {
                toLog("saveSessionMessage: "+ex);
            }
        }
    }

    private void removeSessionMessages(SessionInfo sessionInfo, List<MessageInfo> update) {
        if (Boolean.FALSE.equals(localProperties.get("localcopy"))) {
            return;
        }
        synchronized (sessionInfo) {
            List<MessageInfo> stored = loadSessionMessages(sessionInfo);
            if (stored == null) {
                return;
            }
            // A null update clears the stored list; with no stored file, nothing is written.
            if (update == null) {
                stored.clear();
            }
            else {
                for (int i=0; i<update.size(); i++) {
                    stored.remove(update.get(i));
                }
            }
            try {
                saveObject(new File(filedir,sessionInfo.getSessionId()), stored, (String)localProperties.get("encrypt_data"));
            }
            catch (Exception ex) {
                toLog("removeSessionMessages: "+ex);
            }
        }
    }

    private void removeSessionMessage(SessionInfo sessionInfo, MessageInfo mi) {
        if (Boolean.FALSE.equals(localProperties.get("localcopy"))) {
            return;
        }
        synchronized (sessionInfo) {
            List<MessageInfo> stored = loadSessionMessages(sessionInfo);
            if (stored == null) {
                return;
            }
            stored.remove(mi);
            try {
                saveObject(new File(filedir,sessionInfo.getSessionId()), stored, (String)localProperties.get("encrypt_data"));
            }
            catch (Exception ex) {
                toLog("removeSessionMessage: "+ex);
            }
        }
    }

    private void removeAllMessages() {
        synchronized (sessions) {
            Iterator<SessionInfo> itr = sessions.values().iterator();
            while (itr.hasNext()) {
                SessionInfo sessionInfo = itr.next();
                sessionInfo.removeAllMessages();
                // Each session needs a non-null id here; new File with a null child throws
                // NullPointerException.
                new File(filedir,sessionInfo.getSessionId()).delete();
            }
        }
    }

    /**
     * Re-encrypts all local data from key oldenc to newenc. It skips only when newenc is non-null
     * and equal to oldenc, so two nulls still go through and rewrite everything unencrypted.
     */
    private void restoreAll(String oldenc, String newenc) throws Exception {
        if (Boolean.FALSE.equals(localProperties.get("localcopy"))) {
            return;
        }
        if (newenc != null && newenc.equals(oldenc)) {
            return;
        }
        toLog("restoreAll oldenc="+oldenc+" newenc="+newenc+" keyStore="+keyStore+" pass="+pass);
        if (keyStore == null) {
            // The key store must be loaded before any file is decrypted or encrypted.
            loadKeyStore(pass);
        }
        // objects.ser is rewritten with the encrypt_data property, not with newenc.
        saveObjects_();
        synchronized (sessions) {
            Iterator<SessionInfo> itr = sessions.values().iterator();
            while (itr.hasNext()) {
                SessionInfo sessionInfo = itr.next();
                File imageFile = sessionInfo.getImageFile();
                if (imageFile != null && imageFile.exists()) {
                    restore(imageFile, oldenc, newenc);
                }
                File file = new File(filedir,sessionInfo.getSessionId());
                if (!file.exists()) {
                    continue;
                }
                try {
                    Long since = System.currentTimeMillis();
                    MessageInfo firstMessage = sessionInfo.getFirstMessage();
                    if (firstMessage != null) {
                        since = firstMessage.getTime();
                    }
                    // Stored messages are read with the old key and must be sorted by time. Only
                    // those older than the first in-memory message are prepended, so the in-memory
                    // list ends up holding the full history. With no message in memory, since is
                    // now and every older stored message is taken.
                    List<MessageInfo> stored = (List<MessageInfo>)loadObject(file,oldenc);
                    if (stored != null) {
                        List messages = new ArrayList();
                        for (int i=0; i<stored.size(); i++) {
                            MessageInfo messageInfo = stored.get(i);
                            if (messageInfo.getTime() >= since) {
                                // The loop stops at the first message at or after since, because
                                // the rest are already in memory.
                                break;
                            }
                            messages.add(messageInfo);
                        }
                        sessionInfo.addMessages(messages, false);
                    }
                    List<MessageInfo> messages = sessionInfo.getMessages();
                    for (int i=0; i<messages.size(); i++) {
                        MessageInfo messageInfo = messages.get(i);
                        if (messageInfo instanceof FileInfo) {
                            restore((FileInfo)messageInfo, oldenc, newenc);
                        }
                    }
                    // The merged list is written under newenc after the attached files have been
                    // converted.
                    saveObject(file, messages, newenc);
                }
                catch (Exception ex) {
                    toLog(sessionInfo+" saveSessionMessages sessionid="+sessionInfo.getSessionId()+" error="+ex);
                }
            }
        }
        synchronized (contacts) {
            Iterator<ContactInfo> itr = contacts.values().iterator();
            while (itr.hasNext()) {
                ContactInfo contactInfo = itr.next();
                File imageFile = contactInfo.getImageFile();
                if (imageFile != null && imageFile.exists()) {
                    restore(imageFile, oldenc, newenc);
                }
            }
        }
        File imageFile = myInfo.getImageFile();
        if (imageFile != null && imageFile.exists()) {
            restore(imageFile, oldenc, newenc);
        }
    }

    private void restore(FileInfo fileInfo, String oldenc, String newenc) {
        if (restore(fileInfo.getFile(), oldenc, newenc)) {
            // The flag is updated only when the file was actually rewritten.
            fileInfo.setProperty("file-encrypted", Boolean.valueOf(newenc != null));
        }
    }

    /**
     * Decrypts with oldenc, reusing a decrypted temp file from tmpFiles when one exists, and moves
     * it over the original. It then encrypts in place with newenc. Returns true if either step
     * succeeded; on an exception the file is deleted rather than left partly converted.
     */
    private boolean restore(File file, String oldenc, String newenc) {
        if (file == null || !file.exists()) {
            return false;
        }
        boolean ok = false;
        try {
            if (oldenc != null) {
                File tmp = (File)tmpFiles.get(file.getPath());
                if (tmp == null) {
                    tmp = decrypt(file, oldenc);
                }
                // If the delete fails, the rename is not tried and ok stays false.
                ok = file.delete() && tmp.renameTo(file);
            }
            if (newenc != null) {
                saveFile(file, file, newenc);
                ok = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            file.delete();
        }
        toLog("restore="+ok+" file="+file);
        return ok;
    }

    public String getApplicationName() {
        return client.getApplicationName();
    }

    public void setSystemSoundsDir(String dir) {
        server.setSystemSoundsDir(dir);
    }

    public Map sendCommand(String server, String method, Map params) throws Exception {
        return fileLoader.sendCommand(server, method, params);
    }

    public Object sendCommand(String method, Map params) throws Exception {
        // 10000 is the default timeout passed to the server.
        return sendCommand(method, params, 10000);
    }

    /**
     * When offline but connecting, waits up to 5000 ms on this object for connectionSet. If still
     * offline, it throws IllegalStateException("NotConnected").
     */
    public Object sendCommand(String method, Map params, long timeout) throws Exception {
        if (!online) {
            if (server.isConnecting()) {
                synchronized (this) {
                    wait(5000);
                }
            }
            if (!online) {
                throw new IllegalStateException("NotConnected");
            }
        }
        return server.sendCommand(method, params, timeout);
    }

    public void sendIndication(String method, Map params) throws Exception {
        if (!online) {
            if (server.isConnecting()) {
                synchronized (this) {
                    wait(5000);
                }
            }
            if (!online) {
                throw new IllegalStateException("NotConnected");
            }
        }
        server.sendIndication(method, params);
    }

    /**
     * method must be non-null. Names not matched here go to client.commandReceived.
     */
    protected void processCommand(String method, Map parameters) throws Exception {
        if (method.equals("state")) {
            processState(parameters);
        }
        else if (method.equals("callinfo")) {
            processCallInfo(parameters);
        }
        else if (method.equals("events")) {
            processEvents(parameters);
        }
        else if (method.equals("message")) {
            processMessage(parameters);
        }
        else if (method.equals("command")) {
            processCommand(parameters);
        }
        else if (method.equals("delivery")) {
            messageDelivered(parameters);
        }
        else if (method.equals("read")) {
            messageRead(parameters);
        }
        else if (method.equals("typing") || method.equals("messageTyped")) {
            messageTyped(parameters);
        }
        else if (method.equals("conferenceStart")) {
            processConferenceStart(parameters);
        }
        else if (method.equals("conferenceStop")) {
            processConferenceStop(parameters);
        }
        else if (method.equals("conferenceUpdate")) {
            processConferenceUpdate(parameters);
        }
        else if (method.equals("terminate")) {
            terminate(parameters);
        }
        else if (method.equals("trunkState")) {
            trunkState(parameters);
        }
        else if (method.equals("sessionUpdated")) {
            sessionUpdated(parameters);
        }
        else if (method.equals("sessionDeleted")) {
            sessionDeleted(parameters);
        }
        else if (method.equals("imageChanged")) {
            imageChanged(parameters);
        }
        else if (method.equals("messageUpdated")) {
            messageUpdated(parameters);
        }
        else if (method.equals("messageDeleted")) {
            messageDeleted(parameters);
        }
        else if (method.equals("contactRequested")) {
            contactRequested(parameters);
        }
        else if (method.equals("contactAccepted")) {
            contactAccepted(parameters);
        }
        else if (method.equals("contactRejected")) {
            contactRejected(parameters);
        }
        else if (method.equals("contactCreated")) {
            contactCreated(parameters);
        }
        else if (method.equals("contactUpdated")) {
            contactUpdated(parameters);
        }
        else if (method.equals("contactDeleted")) {
            contactDeleted(parameters);
        }
        else if (method.equals("voiceRecording")) {
            if (!setRecordingIndication(parameters)) {  // retry once after a pause
                Thread.sleep(1000L);
                setRecordingIndication(parameters);
            }
        }
        else if (method.equals("conferenceCreated")) {
            conferenceCreated(parameters);
        }
        else if (method.equals("conferenceDeleted")) {
            conferenceDeleted(parameters);
        }
        else if (method.equals("conferenceUpdated")) {
            conferenceUpdated(parameters);
        }
        else if (method.equals("conferenceUpdateRequest")) {
            conferenceUpdateRequest(parameters);
        }
        else if (method.equals("contactGroupCreated") || method.equals("contactGroupUpdated") ||
                method.equals("contactGroupDeleted")) {
            setContactGroup(parameters);
        }
        else {
            client.commandReceived(method, parameters);
        }
    }

    /**
     * The caller's listener is registered before the shared lineEventListener, when one is set.
     */
    public LinePane createLinePane(String lineName, LineEventListener listener) {
        LineInfo lineInfo = new LineInfo(lineName);
        lines.add(lineInfo);
        lineInfo.addLineEventListener(listener);
        if (lineEventListener != null) {
            lineInfo.addLineEventListener(lineEventListener);
        }
        return lineInfo;
    }

    public boolean getLocalConferenceMode() {
        return localConfmode;
    }

    protected List<LineInfo> getLines() {
        return lines;
    }

    public List<String> getLineNames() {
        List<String> names = new Vector<String>();
        for (int i=0; i<lines.size(); i++) {
            names.add(lines.get(i).getName());
        }
        return names;
    }

    /**
     * Returns the first line with this name, or null; name must be non-null.
     */
    public LineInfo getLine(String name) {
        for (int i=0; i<lines.size(); i++) {
            if (name.equals(lines.get(i).getName())) {
                return lines.get(i);
            }
        }
        return null;
    }

    /**
     * deltaTime is local minus server time. For example, delta 2000 and server timestamp 1000 give
     * local 3000.
     */
    protected long getLocalTime(long timestamp) {
        return timestamp + deltaTime;
    }

    protected long getLocalTimeOffset() {
        return deltaTime;
    }

    /**
     * With delta 2000 and a local clock of 5000, server time is 3000.
     */
    protected long getServerTime() {
        return System.currentTimeMillis() - deltaTime;
    }

    /**
     * online is set before notifyAll so that threads woken in sendCommand see it.
     */
    public void connectionSet() {
        server.connectionSet();
        online = true;
        synchronized (this) {
            notifyAll();
        }
        toLog("connectionSet lastSavedTime="+lastSavedTime+" startedOnline="+startedOnline+" state="+(myInfo != null ? myInfo.getState() : null));
        if (startedOnline) {
            if (myInfo != null && myInfo.getState() != 0) {
                stateChanged(myInfo.getState());
            }
            else {
                // With no profile or state 0, the client announces state 1.
                stateChanged(1);
            }
            client.connectionSet();
            if (lastSavedTime > 0) {
                long since = lastSavedTime;
                // Fetches events missed since the last save, retrying every 500 ms for as long as
                // the connection stays up.
                while (online) {
                    try {
                        Thread.sleep(500);
                        getEvents(since);
                        break;
                    }
                    catch (Exception ex) {
                        toLog(ex);
                        // Resets both timestamps to the catch-up start, overriding any save that
                        // moved them meanwhile.
                        lastSavedTime = since;
                        lastSavedTimeBak = since;
                    }
                }
            }
            if (online) {
                setUnsentTask(1000);
            }
        }
    }

    public void connectionLost() {
        online = false;
        client.stateChanged(0);
        // States 3 and 4 survive a lost connection; any other state becomes 0.
        if (myInfo != null && myInfo.getState() != 3 && myInfo.getState() != 4) {
            myInfo.setState(0);
        }
        toLog("connectionLost");
    }

    public String getUserId() {
        return myInfo != null ? myInfo.getUserID() : null;
    }

    public String getUserExtension() {
        if (myInfo == null) {
            return null;
        }
        // "extension" is preferred, with "ext" as a fallback.
        String ext = (String)myInfo.getProperty("extension");
        if (ext == null) {
            ext = (String)myInfo.getProperty("ext");
        }
        return ext;
    }

    public int getUserState() {
        return myInfo != null ? myInfo.getState() : 0;
    }

    public ConnectionInfo getConnectionInfo() {
        return server.getConnectionInfo();
    }

    public void unregister() {
        server.unregister(true);
    }

    /**
     * Only the top-level entries are tried; a subdirectory that is not empty fails to delete and
     * is not counted.
     */
    public void deleteTmpDir() {
        File [] tmps = client.getTempDir().listFiles();
        if (tmps != null) {
            int c = 0;
            for (int i=0; i<tmps.length; i++) {
                if (tmps[i].delete()) {
                    c++;
                }
            }
            toLog("deleteTmpDir delete "+c+" files from "+tmps.length);
        }
    }

    /**
     * Local data is removed before the server call, so it is gone even if the command fails.
     */
    public void deleteUser(String termid) throws Exception {
        deleteCache();
        filedir.delete();
        new File(homedir,"properties.ser").delete();

        Map map = new HashMap();
        if (termid != null) {
            map.put("termid", termid);
        }
        sendCommand("deleteUser", map);
    }

    private void deleteCache() {
        deleteTmpDir();
        removeAllMessages();
        clearDir(filedir);
        clearDir(client.getCacheDir());
        clearDir(client.getFilesDir());
    }

    /**
     * Recurses into subdirectories but deletes only files; the directories stay. Returns the count
     * of deleted files, 0 for a null dir.
     */
    private int clearDir(File dir) {
        if (dir == null) {
            return 0;
        }
        int c = 0;
        File [] files = dir.listFiles();
        if (files != null) {
            for (int i=0; i<files.length; i++) {
                if (files[i].isDirectory()) {
                    c += clearDir(files[i]);
                }
                else {
                    if (files[i].delete()) {
                        c++;
                    }
                }
            }
        }
        toLog("delete "+c+" files from "+dir);
        return c;
    }

    public Map findLogin(String serverAddress, String login) throws Exception {
        Map prms = new HashMap();
        prms.put("login", login);
        return sendCommand(serverAddress, "findLogin", prms);
    }

    /**
     * Mutates the caller's map. A signed-in user is logged out first and the stored termpass is
     * dropped.
     */
    public Map signUp(String serverAddress, Map map) throws Exception {
        if (userlogin != null) {
            onExit(false, false);
            localProperties.remove("termpass");
            startedOnline = false;
            userlogin = null;
        }
        // A "code" or "callback" key marks the second step; termid, devinfo and language go only
        // with the first.
        String method = map.containsKey("code") || map.containsKey("callback") ? "registrationComplete" : "registrationRequest";
        if (method.equals("registrationRequest")) {
            map.put("termid", client.getTerminalId());
            map.put("devinfo", client.getTerminalInfo());
            map.put("language", Locale.getDefault().getLanguage());
        }
        map.put("country", Locale.getDefault().getCountry());
        toLog("signUp method="+method+" params="+map);
        Map result = sendCommand(serverAddress, method, map);
        // termpass is taken out of the result before the result is returned or logged, and it is
        // stored as a char array.
        String termpass = (String)result.remove("termpass");
        if (termpass != null) {
            localProperties.put("termpass", termpass.toCharArray());
            saveProperties();
        }
        // code must be an Integer; only 0 creates the profile from the result.
        Integer code = (Integer)result.get("code");
        if (code != null && code.intValue() == 0) {
            myInfo = new ContactInfo(result, true);
        }
        toLog("signUp result="+result+" myInfo="+myInfo);
        return result;
    }

    public Map codeRequest(String serverAddress, Map map) throws Exception {
        return sendCommand(serverAddress, "codeRequest", map);
    }

    public Map resetPassword(String serverAddress, Map map) throws Exception {
        return sendCommand(serverAddress, "resetPassword", map);
    }

    public int signIn(String serverAddress) throws Exception {
        return signIn(serverAddress, false);
    }
}
