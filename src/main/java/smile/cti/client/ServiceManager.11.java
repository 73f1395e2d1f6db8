package smile.cti.client;

import com.smile.telephony.AudioConverter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import smile.util.ResourceStore;

/**
 * Класс взаимодействия с сервисом мгновенных сообщений
 */
public abstract class ServiceManager {

    protected ClientConnector client;
    protected FileLoader fileLoader;
    private Map localProperties;

    /** МОИ ДАННЫЕ */
    private ContactInfo myInfo;

    /** Папка Файлов */
    private File filedir;

    /** Разница времени */
    private long deltaTime;

    /* Сессии - диалоги */
    private Map<String, SessionInfo> sessions;

    private boolean online;
    /** Хеш кеша файлов*/
    private Map<String, File> tmpFiles;

    /**
     * Загружает сообщение, на которое отвечают
     */
    private void loadRepliedMessage(final MessageInfo messageInfo, final String replied, final SessionInfo sessionInfo,
                            final boolean notify) {
        (new Thread() {
            // The replied message is fetched on its own thread, so the caller is not blocked. On
            // failure it stays unset and the error is logged.
            public void run() {
                try {
                    MessageInfo message = getMessage(replied, sessionInfo);
                    messageInfo.setRepliedMessage(message);
                    if (notify)
                        sessionInfo.notifyMessageUpdated(messageInfo);
                } catch (Exception e) {
                    ResourceStore.error("getMessage", e);
                }
            }
        }).start();
    }

    /**
     * Загрузка аватара в указанный файл
     *
     */
    protected void loadAvatar(ContactInfo contact) {
        if (contact.getImageTimestamp() <= 0)
            return; // нет аватара
        File file = contact.getImageFile();
        if (file == null)
            file = new File(client.getAvatarsDir(), contact.getImageId());
        toLog(contact+" loadAvatar file="+file.getName()+" ex="+file.exists()+" len="+file.length()+" mod="+file.lastModified()+
                " ts="+contact.getImageTimestamp()+" t="+(contact.getImageFile()==null?"" : contact.getImageFile().lastModified())+
                " imageFile="+contact.getImageFile()+" contact.isCustom()="+contact.isCustom()+
                " id="+contact.getGlobalId()+" online="+online);

        // A cached file is reused if it was modified no earlier than the image timestamp.
        // Otherwise the avatar is downloaded, but only when online.
        if (file.exists() && file.lastModified() >= contact.getImageTimestamp()) {
            if (!file.equals(contact.getImageFile()))
                contact.setImageFile(file);
        } else if (online) {
            String resource = null;
            if (contact.isUser() || contact.isChannel() || contact.isPhone()) {
                String userid = contact.getUserID();
                // Channel IDs lose their first 7 characters here. An ID shorter than 7 characters
                // throws.
                if (contact.isChannel()) userid = userid.substring(7);
                // загрузка аватара пользователей и каналов
                resource = "$AVATAR$?userid=" + userid;
                loadFile(resource, file, contact);
            } else if (contact.getGlobalId() != null) {
                // загрузка аватара контактов
                resource = getUserId()+"-"+contact.getGlobalId();
                loadFile(resource, file, contact);
            }
        }
    }

    protected void loadAvatar(SessionInfo session) {
        if (online) {
            if (session.getImageTimestamp() > 0) {
                File file = new File(client.getAvatarsDir(), session.getSessionId());
                // An empty cached file counts as missing.
                if (file.exists() && file.length() > 0 && file.lastModified() >= session.getImageTimestamp())
                    session.setImageFile(file);
                else if (session.getImageId() != null)
                    loadFile(session.getImageId(), file, session);
            } else if (!session.isGroup() && session.getParties().size() == 1)
                loadAvatar((ContactInfo) session.getParties().get(0));
        } else { // offline
            // Offline, any non-empty cached file is used, whatever its timestamp.
            File file = new File(client.getAvatarsDir(), session.getSessionId());
            if (file.exists() && file.length() > 0) session.setImageFile(file);
        }
    }

    private void checkAvatar(ContactInfo contactInfo) {
        File file = contactInfo.getImageFile();
        // If the stored path no longer exists, a file with the same name in the current avatars
        // directory is used instead.
        if (file != null && !file.exists()) {
            file = new File(client.getAvatarsDir(), file.getName());
            if (file.exists()) contactInfo.setImageFile(file);
        }
    }

    private void checkAvatar(SessionInfo sessionInfo) {
        File file = sessionInfo.getImageFile();
        if (file != null && !file.exists()) {
            file = new File(client.getAvatarsDir(), file.getName());
            if (file.exists()) sessionInfo.setImageFile(file);
        }
    }

    private void imageChanged(Map params) {
        String userid = (String) params.get("userid");
        if (userid != null) {
            ContactInfo contact = (userid.equals(getUserId()) ? myInfo : findContactByUserId(userid));
            if (contact != null) {
                // The timestamp is set to the current server time before loading. A cached file
                // modified earlier then counts as stale and is fetched again, but only when
                // online.
                contact.setImageTimestamp(getServerTime());
                loadAvatar(contact);
            }
        }
    }

    private void sessionUpdated(Map params) throws Exception {
        String id = (String) params.get("id");
        // "id" takes precedence, and "sessionid" is the fallback.
        if (id == null) id = (String) params.get("sessionid");
        if (id != null) {
            SessionInfo sessionInfo = getSession(id);
            if (sessionInfo != null) sessionUpdated(sessionInfo, params);
        }
    }

    private void sessionUpdated(SessionInfo sessionInfo, Map params) throws Exception {

        String name = (String) params.get("name");
        if (name != null) sessionInfo.setName(name);

        String description = (String) params.get("description");
        if (description != null) sessionInfo.setDescription(description);

        String subject = (String) params.get("subject");
        if (subject != null) sessionInfo.setSubject(subject);

        String image = (String) params.get("imgfile");
        // "imgfile" takes precedence over "image".
        if (image == null) image = (String) params.get("image");
        if (image != null) {
            File file = new File(client.getAvatarsDir(), sessionInfo.getSessionId());
            loadFile(image, file, sessionInfo);
            Long imgdate = (Long) params.get("imgdate");
            if (imgdate != null) sessionInfo.setImageTimestamp(imgdate);
        }

        List admins = (List) params.get("admins");
        if (admins != null) {
            sessionInfo.setAdmins(admins);
            // Status 3 is left alone. Any other status becomes 1 when the current user is among
            // the admins and 2 otherwise. An explicit "status" in the same params is applied
            // later, so it overrides this derived value.
            if (sessionInfo.getStatus() != 3) {
                if (sessionInfo.getAdmins().contains(getUserId()))
                    sessionInfo.setStatus(1);
                else
                    sessionInfo.setStatus(2);
            }
        }

        List userids = (List) params.get("parties");
        if (userids != null) {
            List<ContactInfo> parties = new ArrayList<>();
            for(int j=0; j<userids.size(); j++) {
                String userid = (String) userids.get(j);
                // The own user ID is left out of the party list. It is kept only when the session
                // had no parties before and two contacts are already collected from this list.
                if (!userid.equals(getUserId()) || (sessionInfo.getParties().isEmpty() && parties.size() == 2 && j >= parties.size() - 1)) {
                    ContactInfo contact = findContactByUserId(userid);
                    if (contact == null)
                        contact = getContactInfo(new ContactInfo(userid));
                    parties.add(contact);
                }
            }
            sessionInfo.setParties(parties);
        }

        Integer status = (Integer) params.get("status");
        if (status != null) sessionInfo.setStatus(status);

        Integer type = (Integer) params.get("type");
        if (type != null) sessionInfo.setDialogType(type);

        Integer messagettl = (Integer) params.get("messagettl");
        if (messagettl != null) sessionInfo.setMessageLifetime(messagettl);

        client.sessionUpdated(sessionInfo);
        saveObjects();
        toLog(sessionInfo+"("+sessionInfo.hashCode()+") sessionUpdated params="+params+" STATUS="+sessionInfo.getStatus()+
                " parties="+sessionInfo.getParties());
    }

    private void sessionDeleted(Map params) {
        sessionDeleted((String) params.get("id"));
    }

    private void sessionDeleted(String sessionid) {
        SessionInfo sessionInfo;
        // Only the removal is done under the lock. Cleanup and notification run outside it.
        synchronized (sessions) { sessionInfo = sessions.remove(sessionid); }
        if (sessionInfo != null) {
            sessionInfo.removeAllMessages();
            // удаление файлов сессии
            File sdir = new File(filedir, sessionid);
            sdir.delete();
            client.sessionDeleted(sessionInfo);
            saveObjects();
        }
    }

    /**
     * Возвращает непрочитанные сообщения
     */
    protected Map getNewMessagesCount() {
        Map map = new HashMap();

        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo sessionInfo = itr.next();
            int status = sessionInfo.getStatus();
            // Only statuses -4 to 3 are counted, and channels are counted under the key -6
            // whatever their status. For example, two channels with 3 and 4 new messages give -6 →
            // 7. A missing key means zero.
            if (status >= -4 && status <= 3) {
                if (sessionInfo.isChannel()) status = -6;

                int n = sessionInfo.getNewMessagesCount();
                if (n > 0) {
                    Integer count = (Integer) map.get(status);
                    if (count == null) count = 0;
                    n = count + n;
                    map.put(status, n);
                }
            }
        }

        return map;
    }

    /**
     * Возвращает кол-во новых непрочитанных сообщений
     */
    protected int getTotalNewMessagesCount() {
        int n = 0;
        synchronized (sessions) {
            Iterator<SessionInfo> itr = sessionsIterator();
            while (itr.hasNext()) {
                SessionInfo sessionInfo = itr.next();
                // Sessions with status 4 or higher are not counted.
                if (sessionInfo.getStatus() < 4) {
                    n += sessionInfo.getNewMessagesCount();
                }
            }
        }
        return n;
    }

    /**
     * Возвращает объект шифрования
     */
    protected Cipher getCipher(File file) throws Exception {
        // Null means encryption is not configured.
        Cipher cipher = null;
        String alg = (String) localProperties.get("encrypt_data");
        if (alg != null) {
            file.getParentFile();
            cipher = getCipher(Cipher.ENCRYPT_MODE, alg);
        }
        return cipher;
    }

    /**
     * Возвращает локальный файл
     */
    protected File getFile(FileInfo fileInfo) throws Exception {
        File file = fileInfo.getFile();

        // A missing or empty file is returned as it is, without decryption.
        if (file != null && file.exists() && file.length() != 0l) {

            if (fileInfo.isThumbnail()) {
                File f = new File(client.getFileDir(fileInfo), fileInfo.getFilename());
                // A non-empty full file replaces the thumbnail and is also stored in fileInfo.
                if (f.exists() && f.length() > 0) {
                    fileInfo.setFile(f);
                    file = f;
                }
            }

            //  --------------   дешифровка временных файлов  --------------------
            if (Boolean.TRUE.equals(fileInfo.getProperty("file-encrypted"))) {
                // Decrypted copies are cached by the path of the encrypted file and reused while
                // they are non-empty.
                File tmp = tmpFiles.get(file.getPath());
                if (tmp != null && tmp.exists() && tmp.length() > 0)
                    return tmp;

                tmp = decrypt(file, (String) localProperties.get("encrypt_data"));
                tmpFiles.put(file.getPath(), tmp);

                if (file.getName().toLowerCase().endsWith(".wav")) {
                    try {
                        // Duration is read from the decrypted copy and only for .wav names. Errors
                        // leave the duration unchanged.
                        fileInfo.setMediaDuration(AudioConverter.getMediaDuration(tmp));
                    } catch (Exception e) {}
                }
                file = tmp;
            }
        }

        return file;
    }

    /**
     * Возвращает локальный файл с аватаром
     */
    public File getAvatar(ContactInfo contact) {
        File file;

        synchronized (contact) {
            file = getAvatar(contact.getImageFile());
            if (file == null && contact.hasAvatar()) {
                // не существует. значит был зашифрованнный а читать его уже нечего
                contact.getImageFile().delete();
                contact.setImageFile(null);
            }
        }

        return file;
    }

    /**
     * Возвращает локальный файл с аватаром
     */
    public File getAvatar(SessionInfo session) {
        File file;

        synchronized (session) {
            file = getAvatar(session.getImageFile());
            if (file == null && session.hasAvatar()) {
                // не существует. значит был зашифрованнный а читать его уже нечего
                session.getImageFile().delete();
                session.setImageFile(null);
            }
        }

        return file;
    }

    /**
     * Возвращает локальный файл с аватаром
     */
    public File getAvatar(File file) {

        String alg = (String) localProperties.get("encrypt_data");
        // Without a configured algorithm the file is returned unchanged.
        if (file != null && alg != null) {
            File tmp = tmpFiles.get(file.getPath());
            if (tmp != null && tmp.exists() && tmp.length() > 0)
                return tmp;

            try {
                tmp = decrypt(file, alg);
                tmpFiles.put(file.getPath(), tmp);
                file = tmp;
            } catch (Exception e) {
                toLog("getAvatar - "+e);
                // A null result makes the callers delete the image file and clear it.
                return null;
            }
        }

        return file;
    }

    /**
     * Дешифровка данных
     */
    private File decrypt(File file, String alg) throws Exception {
        long t = System.currentTimeMillis();
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, alg);
        // The decrypted copy takes the source's name in the temp directory, so two sources with
        // the same name overwrite each other's copy.
        File tmp = new File(client.getTempDir(), file.getName());
        FileOutputStream fos = new FileOutputStream(tmp);
        InputStream is = new CipherInputStream(new FileInputStream(file), cipher);
        byte[] buffer = new byte[1024];
        int readBytes;
        while ((readBytes = is.read(buffer)) != -1) {
            fos.write(buffer, 0, readBytes);
        }
        is.close();
        fos.close();
        long dt = (System.currentTimeMillis() - t);
        // Only decryptions slower than 25 ms are logged.
        if (dt > 25) {
            toLog("decrypt "+file.getName()+" len="+file.length() + " out="+tmp.length()+" t="+dt);
        }

        return tmp;
    }

    /**
     * Возвращает признак, что файл загружается
     */
    public boolean isLoading(File file) {
        return fileLoader.isLoading(file);
    }

    /**
     * Загрузка файла с сервера
     */
    protected void loadFile(File file, Object listener) {
        // A CloudFile is fetched by its resource name, and any other file by its own name.
        String resource = (file instanceof CloudFile ? ((CloudFile) file).getResourceName() : file.getName());
        loadFile(resource, file, listener);
    }

    /**
     * Загрузка файла с сервера в указанный файл
     */
    protected void loadFile(String resource, File file, Object listener) {
        fileLoader.load(resource, file, listener);
    }

    protected void fileLoaded(FileInfo fileInfo) {
        // удалить кэш
        tmpFiles.remove(fileInfo.getFile().getPath());
        // найти сессию по файлу
        SessionInfo session = null;
        synchronized (sessions) {
            Iterator<SessionInfo> itr = sessions.values().iterator();
            while (itr.hasNext()) {
                SessionInfo sessionInfo = itr.next();
                // Only the first session that contains the file gets it saved.
                if (sessionInfo.containsMessage(fileInfo)) { // есть файл
                    session = sessionInfo;
                    break;
                }
            }
        }
        if (session != null) {
            saveSessionMessage(session, fileInfo);
        }

        client.fileLoaded(fileInfo);
    }

    protected void avatarLoaded(ContactInfo contactInfo, File file) {
        clearAvacache(file);
        // A missing or empty download clears the avatar and sets the timestamp to 0. loadAvatar
        // then returns early for this contact.
        if (file.exists() && file.length() > 0) {
            contactInfo.setImageFile(file);
            contactInfo.setImageTimestamp(getServerTime());
        } else { // нет аватара
            contactInfo.setImageFile(null);
            contactInfo.setImageTimestamp(0);
        }
        client.contactImageChanged(contactInfo);
    }

    protected void avatarLoaded(SessionInfo sessionInfo, File file) {
        clearAvacache(file);
        if (file.exists() && file.length() > 0) {
            sessionInfo.setImageFile(file);
            sessionInfo.setImageTimestamp(getServerTime());
        } else { // нет аватара
            sessionInfo.setImageFile(null);
            sessionInfo.setImageTimestamp(0);
        }
        client.sessionUpdated(sessionInfo);
    }

    private void clearAvacache(File file) {
        toLog("clearAvacache "+file+" exists="+file.exists());
        tmpFiles.remove(file.getPath());

        String filename = file.getName();
        File[] files = file.getParentFile().listFiles();
        if (files == null) return;
        for(int i=0; i<files.length; i++) {
            File f = files[i];
            // This deletes only the siblings whose name starts with the avatar's name and is
            // longer. For the name "42", both "42.jpg" and "421" are deleted, while "42" itself is
            // kept.
            if (f.getName().startsWith(filename) && f.getName().length() > filename.length()) {
                boolean b = f.delete();
                toLog("clearAvacache file="+f+" del="+b);
            }
        }
    }

    /**
     * Устанавливает аватар
     */
    protected void setAvatar(ContactInfo contact, File file) throws Exception {
        if (file == null) {
            if (contact.hasAvatar()) contact.getImageFile().delete();
            contact.setImageFile(null);
            return;
        }

        // Contact avatars are stored under the image ID, while session images keep their source
        // file name.
        File outfile = new File(client.getAvatarsDir(), contact.getImageId());

        String alg = (String) localProperties.get("encrypt_data");
        // When encryption is on, the file is rewritten even onto itself so that it ends up stored
        // encrypted.
        if (!outfile.equals(file) || alg != null)
            saveFile(file, outfile, alg);

        contact.setImageFile(outfile);
    }

    /**
     * Устанавливает картинку диалогу
     */
    protected void setAvatar(SessionInfo session, File file) throws Exception {
        if (file == null) {
            if (session.hasAvatar()) session.getImageFile().delete();
            session.setImageFile(null);
            return;
        }

        File outfile = new File(client.getAvatarsDir(), file.getName());

        String alg = (String) localProperties.get("encrypt_data");
        if (!outfile.equals(file) || alg != null)
            saveFile(file, outfile, alg);

        session.setImageFile(outfile);
    }

    /**
     * Сохранение файла
     */
    private void saveFile(File file, File outfile, String alg) throws Exception {
        File tmp = null;

        // Writing the output would truncate the input when both are the same file. So the source
        // is first moved to the cache directory, or copied there if the rename fails, and is then
        // encrypted back into place.
        if (file.equals(outfile)) {
            // сохранить тот же файл - сначала перемещаем а потом шифруем
            tmp = new File(client.getCacheDir(), System.currentTimeMillis()+".tmp");
            if (!file.renameTo(tmp)) {
                // если не перемещается, то копируем в темп и будем шифровать его
                toLog("Could not rename "+file+" to "+tmp);
                OutputStream out = new FileOutputStream(tmp);
                InputStream is = new FileInputStream(file);
                byte[] b = new byte[4096];
                long length = file.length();
                int n;
                do {
                    // Reads are capped by the length taken before copying, and the loop also stops
                    // at end of stream. So at most file.length() bytes are copied.
                    n = is.read(b, 0, (int) Math.min(length, b.length));
                    if (n == -1) break;
                    out.write(b, 0, n);
                    length -= n;
                } while (length > 0);
                is.close();
                out.close();
            }
            file = tmp;
        }

        // шифруем
        OutputStream out = new FileOutputStream(outfile);
        if (alg != null) out = new CipherOutputStream(out, getCipher(Cipher.ENCRYPT_MODE, alg));

        InputStream is = new FileInputStream(file);
        byte[] b = new byte[4096];
        long length = file.length();
        int n;
        do {
            n = is.read(b, 0, (int) Math.min(length, b.length));
            if (n == -1) break;
            out.write(b, 0, n);
            length -= n;
        } while (length > 0);
        is.close();
        // Closing the cipher stream writes the final block. Without the close, the encrypted
        // output is incomplete.
        out.close();

        if (tmp != null) tmp.delete(); // временный файл на удаление
        // The decrypted copy of the old content is dropped, so the next read decrypts the new
        // file.
        tmpFiles.remove(outfile.getPath());

        toLog("saveFile "+file+" len="+file.length()+" to "+outfile+" len="+outfile.length());
    }

    /**
     * Обработка событий
     */
    private void processEvents(Map map) throws Exception {

        List list = (List) map.get("states");
        if (list != null) { // список контактов
            for(int i=0; i<list.size(); i++)
                setContactState((Map) list.get(i));
        }

        // Contacts are applied before sessions, so that party lists built from the same event can
        // find them. Sessions go before messages so that messages can be matched to sessions from
        // this event.
        list = (List) map.get("contacts");
        if (list != null) { // список контактов
            Iterator itr = list.iterator();
            while (itr.hasNext())
                contactChanged((Map) itr.next(), true);
        }

        list = (List) map.get("sessions");
        if (list != null) { // список диалогов
            Iterator itr = list.iterator();
            while (itr.hasNext()) {
                Map params = (Map) itr.next();
                SessionInfo session = sessions.get(params.get("id"));
                Integer status = (Integer) params.get("status");
                // Status 10 deletes the session whether or not it is known locally. Other entries
                // update a known session or create a new one.
                if (status != null && status.intValue() == 10) {
                    sessionDeleted(params);
                } else if (session != null) {
                    sessionUpdated(session, params);
                } else
                    createNewSession(params);
            }
        }

        list = (List) map.get("messages");
        if (list != null) // список сообщений
            processMessages(list, true);

        list = (List) map.get("confs");
        if (list != null) { // список конференций
            setConferenceStates(list);
        }

        list = (List) map.get("trunks");
        if (list != null) { // список транков
            Iterator itr = list.iterator();
            while (itr.hasNext()) {
                trunkState((Map) itr.next());
            }
        }

        list = (List) map.get("devices");
        if (list != null) { // список установленных устройств
            myInfo.setProperty("devices", list);
        }

        Integer state = (Integer) map.get("state");
        if (state != null) { // состояние присутствия
            stateChanged(state);
        }

        list = (List) map.get("contactgroups");
        if (list != null) { // группы контактов
            initContactGroups(list);
        }

        Long serverTime = (Long) map.get("systime");
        if (serverTime != null) {
            // deltaTime is local time minus server time. For example, local 1000500 and server
            // 1000000 give 500 ms. The value is also persisted in the local properties.
            this.deltaTime = System.currentTimeMillis() - serverTime.longValue();
            localProperties.put("deltaTime", deltaTime);
            saveProperties();
        }
    }

    private void setConferenceStates(List list) {
        for (int i=0; i<list.size(); i++) {
            Map m = (Map) list.get(i);
            String id = (String) m.get("id");
            SessionInfo session = sessions.get(id);
            // A conference ID is looked up first as a session ID and then as a dialog ID.
            if (session == null) session = findSessionByDialogId(id);
            toLog("setConferenceStates id="+id+" session="+session+" params="+m);
            if (session != null) session.setConferenceState(m);
        }
    }

    /**
     * Обработка сообщений
     */
    private void processMessages(List list, boolean b) {
        boolean t = false;
        // Messages are grouped per session, so each session is notified, reported and saved once
        // per batch.
        Map sessionsMap = new HashMap();
        Map msgs = new HashMap();
        for(int i=0; i<list.size(); i++) {
            Map mmap = (Map) list.get(i);
            SessionInfo sessionInfo = getSession((String) mmap.get("sessionid"));

            // Messages for an unknown session or for a session with status 5 are dropped.
            if (sessionInfo != null && sessionInfo.getStatus() != 5) {
                MessageInfo messageInfo = getMessageInfo(mmap, sessionInfo, msgs, false);
                List messages = (List) sessionsMap.get(sessionInfo);
                if (messages == null) {
                    messages = new Vector();
                    sessionsMap.put(sessionInfo, messages);
                }
                messages.add(messageInfo);
                // Each added message is entered in msgs by ID, and msgs is passed to
                // getMessageInfo for the later entries of the batch.
                msgs.put(messageInfo.getId(), messageInfo);

                // Any message with this code triggers a single SIP account refresh after all
                // sessions are processed. A failure of that refresh is ignored.
                if (!t && messageInfo.getCode() == 1048576)
                    t = true;
            }
        }

        Iterator itr = sessionsMap.keySet().iterator();
        while (itr.hasNext()) {
            List delivered = new Vector();
            SessionInfo sessionInfo = (SessionInfo) itr.next();
            List<MessageInfo> messages = (List) sessionsMap.get(sessionInfo);
            boolean read = false;
            // Only the messages returned here drive notifications and reports. The whole batch for
            // the session is still saved at the end.
            List<MessageInfo> newmess = sessionInfo.addMessages(messages, b);
            for (int i=0; i<newmess.size(); i++) {
                MessageInfo messageInfo = newmess.get(i);
                // A status 1 message is reported to the client and added to the delivery report.
                // Types 16 and 18 are additionally marked read (status 2) locally.
                if (messageInfo.getStatus() == 1) {
                    client.messageReceived(messageInfo, sessionInfo);
                    if (messageInfo.getType() == 16 || messageInfo.getType() == 18) {
                        // устанавливаем статус прочитано
                        messageInfo.setStatus(2);
                    }
                    delivered.add(messageInfo);
                } else if (messageInfo.getStatus() == 2) { // прочитали
                    // One read notice is sent per session, however many read messages arrived.
                    read = true;
                } else if (messageInfo.getType() == 8) {
                    // This rewrite to status 12 applies only when b is true. It requires status 5,
                    // a zero duration and no cause 26 in the content.
                    if (b && messageInfo.getStatus() == 5
                            && messageInfo.getContent().contains("\"duration\":0")
                            && !messageInfo.getContent().contains("\"cause\":26")) // пропущенный звонок
                        messageInfo.setStatus(12);
                    if (messageInfo.getStatus() == 12) // пропущенный звонок
                        client.messageReceived(messageInfo, sessionInfo);
                }
            }

            if (!delivered.isEmpty()) { // ставим сообщения как доставленные
                // Report failures are only logged, and the session is still updated and saved.
                try { // до сохранения сессии
                    sendDeliveryReport(sessionInfo, delivered);
                } catch (Exception e) {
                    toLog(sessionInfo+" sendDeliveryReport: "+e.toString());
                }
            }
            if (read) {
                try {
                    sendRead(sessionInfo.getSessionId());
                } catch (Exception e) {
                    toLog(sessionInfo+" sendRead: "+e.toString());
                }
            }
            client.sessionUpdated(sessionInfo);
            saveSessionMessages(sessionInfo, messages);
        }

        if (t) {
            try { // обновляем SIP аккаунты
                getSIPAccounts();
            } catch (Exception e) {}
        }
    }

}
