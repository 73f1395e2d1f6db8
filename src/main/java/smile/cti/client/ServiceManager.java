package smile.cti.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.ToneGenerator;
import net.calrora.client.ios.CallKitAdapter;
import org.json.smile.JSONObject;
import smile.cti.phone.Line;
import smile.cti.phone.LinePane;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;
import smile.util.ConnectionInfo;
import smile.util.MyLogger;
import smile.util.RedirectionException;
import smile.util.ResourceStore;
import smile.util.Utils;


/**
 * Holds the client-side state for one user: lines, contacts, sessions, contact groups, local
 * properties, and a lookup from user IDs, extensions and phone numbers to contacts.
 */
public abstract class ServiceManager {

    public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("MM.dd HH.mm.ss");

    protected ClientConnector client;
    protected ServerConnector server;
    private List<LineInfo> lines;
    protected FileLoader fileLoader;
    protected boolean localConfmode;
    private Map localProperties;
    private Map serviceProperties;
    /** МОИ ДАННЫЕ */
    private ContactInfo myInfo;
    private String userlogin, serverAddr;	 	// the logged login 
    /** Папка Файлов */
    private File homedir, filedir;
    /**
     * Key to its scheduled TimerTask, for the day-time tasks.
     */
    private Map timerTasks;
    /** Разница времени */
    private long deltaTime;
    /**
     * -1 means nothing saved yet; connectionSet catches up only when this is above 0.
     */
    private long lastSavedTime = -1L, lastSavedTimeBak;
    /**
     * Limit sent to the server when findMessages needs more history.
     */
    private int messagesByRequest = 25;
    private Map<String, ContactInfo> numbers;
    private Map<String, ContactInfo> contacts;
    // Map session_id->SessionInfo
    /* Сессии - диалоги */
    private Map<String, SessionInfo> sessions;
    private Map<String, Map> contactgroups; // contactgroups.get(id) = HashMap("id","name","members",[])
    private boolean startedOnline, online, exited;
    private TimerTask unsentTask, saveTask, logTask;
    private UploadContactsTask ucTask;
    private List subjects, tags, providers;
    private LineEventListener lineEventListener;
    private KeyStore keyStore;
    /** Хеш кеша файлов*/
    private Map<String, File> tmpFiles;
    /**
     * Holds only the latest incoming message whose session was unknown while the contact map was
     * still unset; each new one replaces it.
     */
    private Map pushmessage;
    private char[] pass;
    private boolean writelog, ismobile, offline;

    /**
     * Result of the first chat query after the last reset; later queries filter this set rather
     * than searching again.
     */
    private List searchChatsResult, searchCallsResult;

    /**
     * Applies a contact list locally, or uploads it when it was not applied locally. The list must
     * be set before the task runs.
     */
    class UploadContactsTask extends TimerTask {

        private Collection<ContactInfo> contactList;

        public void setContactList(Collection<ContactInfo> contacts) {
            contactList = contacts;
        }

        @Override
        public void run() {
            // Stays null unless the local apply succeeds, so the equality check below decides
            // whether to upload.
            Collection<ContactInfo> contacts = null;
            // Local apply waits until no calls are active. While offline it is skipped when
            // exportContacts is TRUE.
            if (!hasActiveCalls() && (online || !Boolean.TRUE.equals(getProperty("exportContacts")))) {
                contacts = contactList;
                try {
                    setContacts(contacts, true);
                } catch (Exception e) {
                    ResourceStore.error("setContacts", e);
                    contacts = null;
                }
            }
            // Cleared before any upload so the field no longer points at this finished task.
            ucTask = null;
            // Uploads only when online and the list was not applied locally. After a successful
            // apply, contacts is contactList itself and compares equal.
            if (online && !contactList.equals(contacts)) {
                uploadContacts(contactList);
            }
        }
    }

    public static final int LOG_SIZE = 2500;

    public static final int EVENT_MESSAGE_INCOMING_NEW = 1;
    public static final int EVENT_MESSAGE_INCOMING      = 2;
    public static final int EVENT_MESSAGE_OUTGOING_NEW = 3;
    public static final int EVENT_MESSAGE_OUTGOING      = 4;
    public static final int EVENT_CALL_INCOMING         = 5;
    public static final int EVENT_CALL_OUTGOING         = 6;
    public static final int EVENT_VIDEOCALL_INCOMING    = 7;
    public static final int EVENT_VIDEOCALL_OUTGOING    = 8;
    public static final int EVENT_CONFERENCE_CALL       = 9;
    public static final int EVENT_CONFERENCE_CHAT       = 10;
    public static final int EVENT_CALL_MISSED_NEW       = 12;
    public static final int EVENT_CALL_INCOMING_MISSED  = 13;
    public static final int EVENT_CALL_OUTGOING_MISSED  = 14;
    public static final int EVENT_SUBSCRIPTION_REQUEST  = 15;
    public static final int EVENT_SUBSCRIPTION_ACCEPT   = 16;
    public static final int EVENT_SUBSCRIPTION_REJECT   = 17;
    public static final int EVENT_INVITATION            = 18;
    public static final int EVENT_INVITATION_ACCEPT     = 19;
    public static final int EVENT_INVITATION_REJECT     = 20;
    public static final int EVENT_LOG_ON                = 21;
    public static final int EVENT_LOG_OFF               = 22;

    /**
     * Conference event codes reuse 1 to 3 from the message codes above. They are a separate set
     * and must not be mixed with those.
     */
    public static final int EVENT_CONFERENCE_ADD        = 1;
    public static final int EVENT_CONFERENCE_REMOVE     = 2;
    public static final int EVENT_CONFERENCE_DROPPED    = 3;

    public static final String METHOD_CHECK_UPDATES     = "checkUpdates";
    public static final String METHOD_LOAD_OBJECTS      = "loadObjects";
    public static final String METHOD_SEND_MESSAGE      = "sendMessage_";
    public static final String METHOD_UPDATE_MESSAGE    = "updateMessage";
    public static final String METHOD_DELETE_MESSAGE    = "deleteMessage";
    public static final String METHOD_DELETE_MESSAGES   = "deleteMessages";
    public static final String METHOD_REMOVE_MESSAGES   = "removeMessages";
    public static final String METHOD_MARK_MESSAGES     = "markMessages";
    public static final String METHOD_MESSAGE_DELIVERED = "messageDelivered";
    public static final String METHOD_MESSAGE_READ      = "messageRead";
    public static final String METHOD_MESSAGE_SHOWN     = "messageShown";
    public static final String METHOD_MESSAGE_UPDATED   = "messageUpdated";
    public static final String METHOD_MESSAGE_DELETED   = "messageDeleted";
    public static final String METHOD_MESSAGE_TYPED     = "messageTyped";
    public static final String METHOD_GET_MESSAGE       = "getMessage";
    public static final String METHOD_GET_MESSAGE_STATUS = "getMessageStatus";
    public static final String METHOD_SET_STATE         = "setState";
    public static final String METHOD_UPDATE_SESSION    = "updateSession";
    public static final String METHOD_CREATE_SESSION    = "createSession";
    public static final String METHOD_CLOSE_SESSION     = "closeSession";
    public static final String METHOD_OPEN_SESSION      = "openSession";
    public static final String METHOD_SESSION_UPDATED   = "sessionUpdated";
    public static final String METHOD_SESSION_DELETED   = "sessionDeleted";
    public static final String METHOD_GET_SESSION       = "getSession";
    public static final String METHOD_FIND_CONTACT      = "findContact";
    public static final String METHOD_INVITE_CONTACT    = "inviteContact";
    public static final String METHOD_CONTACT_REQUEST   = "contactRequest";
    public static final String METHOD_CONTACT_ACCEPT    = "contactAccept";
    public static final String METHOD_CONTACT_REJECT    = "contactReject";
    public static final String METHOD_CONTACT_REQUESTED = "contactRequested";
    public static final String METHOD_CONTACT_ACCEPTED  = "contactAccepted";
    public static final String METHOD_CONTACT_REJECTED  = "contactRejected";
    public static final String METHOD_CONTACT_CREATED   = "contactCreated";
    public static final String METHOD_CONTACT_UPDATED   = "contactUpdated";
    public static final String METHOD_CONTACT_DELETED   = "contactDeleted";
    public static final String METHOD_GET_PROFILE       = "getProfile";
    public static final String METHOD_GET_USERINFO      = "getUserInfo";
    public static final String METHOD_SET_USERINFO      = "setUserInfo";
    public static final String METHOD_ADD_USER_CONTACT  = "addUserContact";
    public static final String METHOD_UPDATE_USER_CONTACT = "updateUserContact";
    public static final String METHOD_REMOVE_USER_CONTACT = "removeUserContact";
    public static final String METHOD_SET_PASSWORD      = "setUserPassword";
    public static final String METHOD_SET_USER_PROPERTIES = "setUserProperties";
    public static final String METHOD_GET_USER_PROPERTIES = "getUserProperties";
    public static final String METHOD_GET_CONTACTS      = "getContacts";
    public static final String METHOD_GET_CONTACT       = "getContact";
    public static final String METHOD_GET_CALLS         = "getCalls";
    public static final String METHOD_GET_EVENTS        = "getEvents";
    public static final String METHOD_GET_GROUPS        = "getGroups";
    public static final String METHOD_GET_DEVICES       = "getDevices";
    public static final String METHOD_GET_SESSIONS      = "getSessions";
    public static final String METHOD_GET_MESSAGES      = "getMessages";
    public static final String METHOD_GET_FILES         = "getFiles";
    public static final String METHOD_REGISTRATION_REQUEST = "registrationRequest";
    public static final String METHOD_REGISTRATION_COMPLETE = "registrationComplete";
    public static final String METHOD_CREATE_GROUP      = "createGroup";
    public static final String METHOD_UPDATE_GROUP      = "updateGroup";
    public static final String METHOD_DELETE_GROUP      = "deleteGroup";
    public static final String METHOD_CREATE_CONTACT    = "createContact";
    public static final String METHOD_UPDATE_CONTACT    = "updateContact";
    public static final String METHOD_DELETE_CONTACT    = "deleteContact";
    public static final String METHOD_MERGE_CONTACTS    = "mergeContacts";
    public static final String METHOD_IMPORT_CONTACTS   = "importContacts";
    public static final String METHOD_EXPORT_CONTACTS   = "exportContacts";
    public static final String METHOD_UPDATE_CONTACTS   = "updateContacts";
    public static final String METHOD_UPDATE_CONTACT_INFO = "updateContactInfo";
    public static final String METHOD_UPDATE_CONTACT_STATUS = "updateContactStatus";
    public static final String METHOD_CONFERENCE_CREATED = "conferenceCreated";
    public static final String METHOD_CONFERENCE_DELETED = "conferenceDeleted";
    public static final String METHOD_CONFERENCE_UPDATED = "conferenceUpdated";
    public static final String METHOD_CONFERENCE_UPDATE_REQUEST = "conferenceUpdateRequest";
    public static final String METHOD_GET_CONFERENCE_CALLS = "getConferenceCalls";
    public static final String METHOD_CALL_REPORT       = "callReport";
    public static final String METHOD_SET_RECORDING_STATE = "setRecordingState";
    public static final String METHOD_VOICE_RECORDING   = "voiceRecording";
    public static final String METHOD_DELETE_FILE       = "deleteFile";
    public static final String METHOD_DELETE_FILES      = "deleteFiles";
    public static final String METHOD_DELETE_RECORD     = "deleteRecord";
    public static final String METHOD_GET_CHANNEL_STATE = "getChannelState";
    public static final String METHOD_MICROPHONE_STATE  = "microphoneState";
    public static final String METHOD_SPEAKER_STATE     = "speakerState";
    public static final String METHOD_DEVICE_INFO       = "deviceInfo";
    public static final String METHOD_CUSTOM_EXTENSION  = "customExtension";
    public static final String METHOD_BILLING_EXTENSION     = "billingExtension";
    public static final String METHOD_IMAGE_CHANGED     = "imageChanged";
    public static final String METHOD_STATE_CHANGED     = "stateChanged";
    public static final String METHOD_SET_DEVICE_TOKEN       = "setDeviceToken";
    public static final String METHOD_DELETE_CALL_HISTORY   = "deleteCallHistory";
    public static final String METHOD_GET_CHAT_REQUEST = "getChatRequest";
    public static final String METHOD_ACCEPT_CHAT_REQUEST = "acceptChatRequest";
    public static final String METHOD_ACCEPT_TASK       = "acceptTask";

    /**
     * Shorter periods have larger values: ONE_DAY is 4 and ONE_YEAR is 1.
     */
    public static final int ONE_DAY = 4;
    public static final int ONE_WEEK = 3;
    public static final int ONE_MONTH = 2;
    public static final int ONE_YEAR = 1;
    public static final String NAME_AVATAR = "$AVATAR$";
    public static final String VMAIL_GREETING = "$voicemail_greeting$.wav";

    public static final String EXPORT_CONTACTS = "exportContacts";
    public static final String SHOW_STATUS = "showstatus";
    public static final String SEND_DELIVERY_REPORT = "senddeliveryreport";
    public static final String PREVIEW = "preview";
    public static final String SHARE_DOCS = "sharedocs";
    public static final String SHOW_AVATAR = "showavatar";
    public static final String SHOW_PUSH_MESSAGES = "showpushmessages";
    public static final String PUSH_MESSAGE = "push_message";
    public static final String POPUP_WINDOWS = "popupwindows";
    public static final String INCLUSION_WINDOWS = "inclusionwindows";
    public static final String UNLOCK_SCREEN = "unlockscreen";
    public static final String OUTGOING_MESS_NOTIFY = "outgoingmessnotify";
    public static final String SYSTEM_NOTIFY = "systemnotify";
    public static final String VIDEO_CALL = "videocall";
    public static final String ENTER_KEY = "enterkey";
    public static final String AUTOLOAD_MEDIA = "autoloadmedia";
    public static final String SAVE_MEDIA_IN_CLOUD = "savemadiaincloud";
    public static final String SAVE_TO_GALLERY = "savetogallery";
    public static final String SHOW_M1_TOOLBAR = "showm1toolbar";
    public static final String WIFI_POLICY = "wifipolicy";
    public static final String CONNECT_TO_M1 = "connecttom1";
    public static final String LIVETV_CAMERA = "livetvcamera";
    public static final String TERMINAL_TYPE = "terminalType";
    public static final String NEARBY_USERS_LIST = "nearbyUsersList";
    public static final String SERVICE_TRUNK_NAME = "serviceTrunkName";
    public static final String POLICY_URL = "policy_url";
    public static final String ENCRYPT_DATA = "encrypt_data";
    public static final String APPLICATION_MODE = "application_mode";
    public static final String GSM_NUMBER = "gsm_number";
    public static final String ALWAYS_ONLINE = "alwaysonline";
    public static final String NO_LOCAL_COPY = "nolocalcopy";
    public static final String LOCAL_COPY = "localcopy";
    public static final String CALL_FROM_PHONE = "callfromphone";
    public static final String APNS = "apns";
    public static final String APNS_DEV = "apns_dev";
    public static final String APNS_VOIP = "apns_voip";
    public static final String APNS_VOIP_DEV = "apns_voip_dev";
    public static final String GCM = "gcm";


    public ServiceManager(ClientConnector client) {
        this.client = client;
        lines = new Vector<>();
        timerTasks = new HashMap<>();
        serviceProperties = new HashMap<>();
        fileLoader = new FileLoader(this, 2);
        // One dot-directory per application. For example, user.home "/home/u" and name "Smile"
        // give "/home/u/.smile". mkdir creates only this last level.
        homedir = new File(System.getProperty("user.home") + "/." + client.getApplicationName().toLowerCase());
        if (!homedir.exists()) {
            homedir.mkdir();
        }
        contacts = new HashMap<>();
        sessions = new HashMap<>();
        tmpFiles = new HashMap<>();
        contactgroups = new HashMap<>();
        try {
            // Any failure to read properties.ser, including a missing file, starts with empty
            // local properties.
            localProperties = (Map) loadObject(new File(homedir, "properties.ser"));
        } catch (Exception e) {
            localProperties = new HashMap<>();
        }
        String osname = System.getProperty("os.name").toLowerCase();
        // Mobile means os.name exactly "ios", or the Dalvik VM used on Android.
        ismobile = "ios".equalsIgnoreCase(osname) || "dalvik".equalsIgnoreCase(System.getProperty("java.vm.name"));
        // Only iOS on a non-x86_64 architecture gets the CallKit line listener. Every other
        // platform, x86_64 iOS included, has no listener and writes a log instead.
        if (osname.indexOf("ios") != -1 && !"x86_64".equals(System.getProperty("os.arch"))) {
            lineEventListener = new CallKitAdapter(this);
        } else {
            writelog = true;
        }
        MyLogger.getInstance().setServiceManager(this);
        toLog(this + " created");
    }

    public boolean isMobileVersion() {
        return ismobile;
    }

    protected void setWritelog(boolean b) {
        this.writelog = b;
    }

    protected void setServerAddress(String address) {
        fileLoader.setServer(address, null);
    }

    protected void setServerConnector(ServerConnector server) {
        this.server = server;
        initProperties();
    }

    /**
     * Only activation matters. Each line in state 4 is moved to state 9; other lines, and
     * deactivation, are left alone.
     */
    protected void applicationStateChanged(boolean active) {
        if (active) {
            for (int i = 0; i < lines.size(); i++) {
                LineInfo lineInfo = lines.get(i);
                if (lineInfo.getState() == 4) {
                    lineInfo.setState(9);
                }
            }
        }
    }

    protected void networkConnectionChanged() {
        // Reconnecting is skipped while calls are active and is not retried from here later.
        if (!hasActiveCalls()) {
            reconnect();
        }
    }

    protected File getHomeDir() {
        return homedir;
    }

    private void setUserDir(String server, String user) {
        // Drops the port, so "host:5060" with user "alice" gives homedir/host/alice.
        int n = server.indexOf(':');
        if (n != -1) {
            server = server.substring(0, n);
        }
        filedir = new File(homedir, server + "/" + user);
        if (!filedir.exists()) {
            filedir.mkdirs();
        }
    }

    /**
     * Marks the user online first. A null secret keeps the previously stored password.
     */
    public void userRegistered(String secret) {
        online = true;
        if (secret != null) {
            pass = secret.toCharArray();
        }
        // numbers stays null until loadObjects gets past its password check. Objects are therefore
        // loaded once, and a registration that lacked a needed password is retried on the next
        // one.
        if (numbers == null) {
            loadObjects(secret != null ? secret.toCharArray() : null);
        }
    }

    /**
     * Loads the cached profile, contacts, sessions and groups from objects.ser, decrypting with
     * the ENCRYPT_DATA algorithm when one is set. Any failure wipes the cache and starts empty
     * rather than keeping partial data.
     */
    private void loadObjects(char[] pass) {
        File objfile = new File(filedir, "objects.ser");
        String alg = (String) localProperties.get(ENCRYPT_DATA);
        toLog("loadObjects alg=" + alg + " pass=" + pass + " file=" + objfile + " size=" + objfile.length() +
                " local=" + localProperties.get(LOCAL_COPY));
        try {
            // Encrypted data cannot be read without a password. Returning here leaves numbers null
            // and everything else untouched.
            if (alg != null) {
                if (pass == null) {
                    return;
                }
                loadKeyStore(pass);
            }
            // Hashtable rejects null keys and values, so a null phone or normalized number throws
            // inside setNumbers.
            numbers = new Hashtable<>();
            // LOCAL_COPY set to FALSE ignores the file and starts empty. lastSavedTime 0 replaces
            // the initial -1.
            if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) {
                contacts = new HashMap<>();
                sessions = new HashMap<>();
                contactgroups = new HashMap<>();
                lastSavedTime = 0;
                return;
            }
            Map localObjects = (Map) loadObject(objfile, alg);
            Number timestamp = (Number) localObjects.get("timestamp");
            if (timestamp != null) {
                lastSavedTime = timestamp.longValue();
            }
            Number delta = (Number) localObjects.get("delta");
            if (delta != null) {
                deltaTime = delta.longValue();
            }
            myInfo = (ContactInfo) localObjects.get("profile");
            // A file without "contacts" or "sessions" makes the size() calls in the log below
            // throw, and is then handled like a corrupt file.
            contacts = (Map) localObjects.get("contacts");
            sessions = (Map) localObjects.get("sessions");
            contactgroups = (Map) localObjects.get("contactgroups");
            if (contactgroups == null) {
                contactgroups = new HashMap<>();
            }
            toLog("loadObjects: timestamp=" + lastSavedTime + " deltaTime=" + deltaTime + " t=" + timestamp +
                " contacts=" + contacts.size() + " sessions=" + sessions.size());
        } catch (Throwable e) {
            toLog("loadObjects: " + e);
            resetCache(pass);
            contacts = new HashMap<>();
            sessions = new HashMap<>();
            numbers = new Hashtable<>();
            contactgroups = new HashMap<>();
            pushmessage = null;
            lastSavedTime = 0L;
            deltaTime = 0L;
            return;
        }
        // The number index is built only after contacts are in place. A contact that fails is
        // skipped and the rest are still indexed.
        Iterator<ContactInfo> itr = contactsIterator();
        while (itr.hasNext()) {
            try {
                setNumbers(itr.next());
            } catch (Exception e) {
            }
        }
        // A push message held until now is delivered once, after the number index exists, then
        // cleared.
        if (pushmessage != null) {
            setIncomingMessage(pushmessage);
            pushmessage = null;
        }
        loadSessions();
        checkAvatars();
        toLog("loadObjects OK");
    }

    /**
     * One try wraps the whole loop, so a failure on one session stops loading messages and images
     * for the sessions after it.
     */
    private void loadSessions() {
        try {
            List<SessionInfo> list = getSorted(sessionsIterator());
            for (int i = 0; i < list.size(); i++) {
                SessionInfo sessionInfo = list.get(i);
                loadMessages(sessionInfo, 200, true, 0);
                String filename = sessionInfo.getSessionId();
                // The session image file is named by the session ID and is used only when present
                // and non-empty.
                if (filename != null) {
                    File file = new File(client.getAvatarsDir(), filename);
                    if (file.exists() && file.length() > 0) {
                        sessionInfo.setImageFile(file);
                    }
                }
            }
        } catch (Throwable e) {
            toLog("loadSessions: " + e);
        }
    }

    private void checkAvatars() {
        Iterator<ContactInfo> itr = contactsIterator();
        while (itr.hasNext()) {
            ContactInfo contact = itr.next();
            File file = new File(client.getAvatarsDir(), contact.getImageId());
            // Falls back to the local ID plus "ava", so local ID "42" gives file "42ava". An empty
            // file is ignored.
            if (!file.exists() && contact.getLocalId() != null) {
                file = new File(client.getAvatarsDir(), contact.getLocalId() + "ava");
            }
            if (file.exists() && file.length() > 0) {
                contact.setImageFile(file);
            }
        }
    }

    /**
     * Deletes the cached files and rebuilds the key store from the password. If that fails, the
     * key store stays null.
     */
    private void resetCache(char[] pass) {
        deleteCache();
        keyStore = null;
        if (pass != null) {
            try {
                loadKeyStore(pass);
            } catch (Exception ex) {
                toLog("loadKeyStore - " + ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds a contact's keys to numbers. Deleted contacts are not indexed, and BLF contacts are
     * indexed only under their user ID.
     */
    private void setNumbers(ContactInfo contactInfo) {
        if (contactInfo.isDeleted()) {
            return;
        }
        String userid = contactInfo.getUserID();
        if (userid != null) {
            numbers.put(userid, contactInfo);
        }
        if (contactInfo.isBlf()) {
            return;
        }
        // "extension" wins over "ext" when both are set.
        String extension = (String) contactInfo.getProperty("extension");
        if (extension == null) {
            extension = (String) contactInfo.getProperty("ext");
        }
        if (extension != null) {
            numbers.put(extension, contactInfo);
        }
        String cc = client.getCountryCode();
        List<String> phones = getPhoneNumbers(contactInfo);
        for (int i = 0; i < phones.size(); i++) {
            String phone = phones.get(i);
            // put returns the previous owner. The new contact is written first and then put back
            // to the old owner by the check below.
            ContactInfo contact = numbers.put(phone, contactInfo);
            // keep the previous owner of the number if it is preferable to the new one
            if (contact != null && !contact.equals(contactInfo) &&
                    ((contact.getState() != -1 && contactInfo.getState() == -1) ||
                    (contact.getStatus() >= 4 && contactInfo.getStatus() < 4))) {
                numbers.put(phone, contact);
            } else if (cc != null) {
                // The normalized form is added only when the new contact keeps the number. A kept
                // previous owner gets no normalized entry here.
                numbers.put(normalizePhoneNumber(phone, cc), contactInfo);
            }
        }
    }

    private void removeNumbers(ContactInfo contactInfo) {
        String userid = contactInfo.getUserID();
        if (userid != null) {
            numbers.remove(userid);
        }
        String extension = (String) contactInfo.getProperty("extension");
        if (extension == null) {
            extension = (String) contactInfo.getProperty("ext");
        }
        if (extension != null) {
            numbers.remove(extension);
        }
        String cc = client.getCountryCode();
        List<String> phones = getPhoneNumbers(contactInfo);
        for (int i = 0; i < phones.size(); i++) {
            String number = phones.get(i);
            numbers.remove(number);
            if (cc != null) {
                numbers.remove(normalizePhoneNumber(number, cc));
            }
        }
    }

    /**
     * Exact key lookup, so unknown numbers give false. numbers is null until objects are loaded;
     * call this only after that.
     */
    public boolean isInternalNumber(String number) {
        ContactInfo contact = numbers.get(number);
        return contact != null && (contact.isUser() || contact.isPhone());
    }

    /**
     * Debounced save. The timestamp is taken now, but the write happens once, 3000 ms after the
     * first call. Calls made while a task is pending only advance lastSavedTime.
     */
    private void saveObjects() {
        if (Boolean.FALSE.equals(localProperties.get("localcopy"))) {
            return;
        }
        // Kept when a write is scheduled, so a failed write can roll the timestamp back to the last
        // save.
        if (saveTask == null) {
            lastSavedTimeBak = lastSavedTime;
        }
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
                    MessageInfo mi = update.get(i);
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
                File tmp = tmpFiles.get(file.getPath());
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

	
	
	public int signIn(String server, boolean forceReconnect) throws Exception {
		
		if(server == null)
			server = (String)localProperties.get("server");
		
		if(server == null)
			return 0;
		
		if (online && hasActiveCalls() && !forceReconnect)
			return 2;
		
		char[] password;
		String login;
		
		if((password = (char[])localProperties.get("termpass")) != null) {
			login = client.getTerminalId();
		} else {
			login = (String)localProperties.get("login");
			password = (char[])localProperties.get("password");
		}
		
		Boolean signout = (Boolean) localProperties.get("signout");
		toLog("signIn login="+login+" password="+password+" signout="+signout);
		
		if (login == null)
			return 0;
		
		if(password == null)
			return 1;
		
		if(signout != null)
			return 1;
		
		serverAddr = server;
		userlogin = (String)localProperties.get("login");
		if(userlogin == null)
			userlogin = login;
		
		setUserDir(server, userlogin);
		
		

		if(this.numbers == null && localProperties.get("encrypt_data") == null) {
			if(!checkStoredPassword(login, password))
				throw new Exception("Forbidden");
			
			new Thread() {
				public void run() {
					loadObjects(null);
				}
			}.start();
			
		}
		String proxy = (String)localProperties.get("proxy");
		
		if(signIn(server, login, password, proxy, forceReconnect)) {
			if(startedOnline)
				return 2;
			
			if(lastSavedTime == -1l) {
				for(int i=0; i<50; i++) {
					Thread.sleep(200);
					if(lastSavedTime != -1)
						break;
				}
			}
			
			if(localProperties.get("encrypt_data") == null
					&& lastSavedTime > 0) {
				final char[] pass = password;
				new Thread() {
					public void run() {
						try {
							initOnline(true);
						} catch(Exception err) {
							toLog(err);
							initOffline(pass);
							client.initError("CommunicationError");
						}
					}
				}.start();
				
				return 3;
			} else {
				try {
					initOnline(true);
					return 2;
				} catch(Exception e) {
					unregister();
					
					return 1;
				}
			}
			
		} else if(localProperties.get("encrypt_data") == null && !Boolean.FALSE.equals(localProperties.get("localcopy"))) {
			if(checkStoredPassword(login, password))
				if(initOffline(password)) {
					return 2;
				}
		}
		else {
			return 1;
		}
		throw new Exception("Forbidden");
	}
	
	public boolean logIn(String server,
										String username,
										char[] pass,
										String proxy,
										boolean savePass) throws Exception {
		
		if(server == null)
			throw new Exception("InvalidServer");
		
		if(userlogin != null) {
			if(userlogin.equals(username) && server.equals(serverAddr) && online) {
				return true;
			}
			
			boolean userChanged = !userlogin.equals(username);
			onExit(userChanged, false);
			localProperties.remove("termpass");
			startedOnline = false;
			
			if(userChanged)
				numbers = null;
		}
		
		userlogin = username;
		serverAddr = server;
		
		setUserDir(server, userlogin);
		
		String login = username;
		
		char[] termpass = (char[]) localProperties.get("termpass");
		if(termpass != null && new String(termpass).equals(new String(pass)) && username.equals(localProperties.get("login"))) {
			login = client.getTerminalId();
		}
		
		String err = "NotConnected";
		
		if("".equals(proxy))
			proxy = null;
		
		if(signIn(server, login, pass, proxy, true)) {
			saveCredentials(server, username, pass, proxy, savePass);
			
			try {
				initOnline(true);
				
				return true;
			} catch(Exception e) {
				toLog(e);
				
				unregister();
				
				err = "CommunicationError";
			}
		}
		
		if(!Boolean.FALSE.equals(localProperties.get("localcopy"))) {
			if(checkStoredPassword(login, pass)) {
				saveCredentials(server, username, pass, proxy, savePass);
				
				if(initOffline(pass)) {
					return true;
				}
			}
		}

		throw new Exception(err);
	}
	
	
	private boolean signIn(String server, String login, char[] pass, String proxy, boolean forceReconnect) throws Exception {
		boolean b = signIn_(server, login, pass, proxy, forceReconnect);
		
		if(!b && proxy != null && proxy.length() > 0)
			b = signIn_(server, login, pass, null, forceReconnect);
		
		return b;
	}
	
	private boolean signIn_(String server, String login, char[] pass, String proxy, boolean forceReconnect) throws Exception {
		toLog("signIn login="+login+" pass="+pass+" domain="
					+server+" proxy="+proxy);
		
		try {
			this.pass = pass;
			this.server.register(server,
					login,
					pass,
					proxy,
					client.getProductTitle(),
					forceReconnect);
			
			return true;
		} catch(Exception e) {
			client.stateChanged(0);
			
			String msg = e.getMessage();
			toLog("signIn: "+msg);
			if(msg == null) toLog(e);
			
			if("Forbidden".equals(msg) || "Unauthorized".equals(msg) || "Registration limit reached".equals(msg))
				throw e;
		}
		
		return false;
	}
	
	private boolean checkStoredPassword(String login, char[] pass) {
		char[] termpass = (char[]) localProperties.get("termpass");
		if(termpass != null && login.equals(client.getTerminalId()) && String.valueOf(pass).equals(String.valueOf(termpass)))
			return true;
		
		termpass = (char[]) localProperties.get("password");
		if(termpass != null && login.equals(localProperties.get("login")) && String.valueOf(pass).equals(String.valueOf(termpass)))
			return true;
		
		Map passwords = (Map) localProperties.get("passwords");
		if(passwords != null) {
			String p = (String) passwords.get(login);
			if(p != null) {
				try {
					return p.equals(hash(new String(pass)));
				} catch(Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		
		return false;
	}
	
	protected void initProfile(Map co) {
		toLog("initProfile: myInfo="+myInfo+" "+co);
		
		ConnectionInfo ci = server.getConnectionInfo();
		fileLoader.setServer(ci.getServer(), ci.getProxy());
		fileLoader.setUsername(ci.getAuthName());
		fileLoader.setPassword(ci.getPassword());
		
		String termpass = (String)co.remove("termpass");
		if(termpass != null) {
			localProperties.put("termpass", termpass.toCharArray());
			
			if(ci.getAuthName().equals(client.getTerminalId())) {
				server.setRegistrationPassword(termpass);
			}
			
			fileLoader.setUsername(client.getTerminalId());
			fileLoader.setPassword(termpass);
			
			saveProperties();
			
			toLog("registered auth="+ci.getAuthName()+" termid="+client.getTerminalId());
		}
		
		String pass =	(String)co.remove("password");
		
		
		ContactInfo newinfo = new ContactInfo(co, true);
		
		
		File imgFile = null;
		if(myInfo != null) {
			if(myInfo.equals(newinfo)) {
				imgFile = myInfo.getImageFile();
				newinfo.setProperty("trunks", myInfo.getProperty("trunks"));
			} else {
				deleteCache();
				
				contacts = new HashMap<String,ContactInfo>();
				sessions = new HashMap<String,SessionInfo>();
				numbers = new Hashtable<String, ContactInfo>();
				contactgroups = new HashMap<String, Map>();
			}
		}
		
		
		long imgdate = newinfo.getImageTimestamp();
		if(imgdate > 0 && (imgFile == null || imgFile.lastModified() < imgdate)) {
			imgFile = new File(client.getAvatarsDir(), newinfo.getUserID()+"ava");
			loadFile("$AVATAR$", imgFile, newinfo);
		}
		
		newinfo.setImageFile(imgFile);
		this.myInfo = newinfo;
		
		String country = (String)co.get("country");
		if(country != null)
			client.setCountryCode(country);
		
		if(pass != null) {
			fileLoader.setUsername(getUserId());
			fileLoader.setPassword(pass);
		}
		
		toLog("initProfile "+myInfo+" termid="+client.getTerminalId()+" status="+myInfo.getStatus()+" state="+myInfo.getState());
	}
	
	protected void initObjects(Map co) throws Exception {

		Object co_ = co.get("service");
		if(co_ != null) {
			serviceProperties = (Map)co_;
			
			Integer mode = (Integer) serviceProperties.get("mod");
			if(mode != null) {
				if((mode.intValue() & 64) != 0)
					localProperties.put("application_mode", "channels");
				else if((mode.intValue() & 4096) != 0)
					localProperties.put("application_mode", "internal");
				else if((mode.intValue() & 128) == 0)
					localProperties.put("application_mode", "phones");
			}
			
			Boolean b = (Boolean) serviceProperties.get("encryption");
			if(b != null)
				localProperties.put("encrypt_data", (b.booleanValue() ? "AES" : null));
			
			b = (Boolean) serviceProperties.get("localcopy");
			if(b != null)
				localProperties.put("localcopy", b);
			
		} else {
			localProperties.remove("application_mode");
			localProperties.remove("encrypt_data");
			localProperties.put("localcopy", Boolean.TRUE);
		}
		
		Long systime = (Long)co.get("systime");
		if(systime != null) {
			this.deltaTime = System.currentTimeMillis() - systime.longValue();
			localProperties.put("deltaTime", new Long(deltaTime));
		}
		
		Boolean b = (Boolean)localProperties.get("showstatus");
		
		initProfile((Map)co.get("profile"));
		
		co_ = co.get("trunks");
		if(co_ != null)
			myInfo.setProperty("trunks", co_);
		
		co_ = co.get("devices");
		if(co_ != null)
			myInfo.setProperty("devices", co_);
		
		initContacts((List)co.get("contacts"));
		toLog("Init Contacts "+this.contacts.size());
		
		initSessions((List)co.get("sessions"));
		toLog("Init Sessions "+this.sessions.size());
		
		checkSessions();
		
		co_ = co.get("contactgroups");
		if(co_ != null)
			initContactGroups((List)co_);
		
		String stunserver = (String)co.get("stunserver");
		if(stunserver != null)
			server.setStun(stunserver);
		
		co_ = co.get("confs");
		if(co_ != null)
			setConferenceStates((List)co_);
		
		co_ = co.get("providers");
		if(co_ != null)
			providers = (List) co_;
		
		co_ = co.get("tones");
		if(co_ != null)
			ToneGenerator.setTones((List) co_);

		synchronized(this) {
			this.notifyAll();
		}
		
		saveProperties();
		
	}
	
	protected void initOnline(boolean signin) throws Exception {
		
		final long since = lastSavedTime;
		
		toLog("initOnline since "+since);
		
		Map prms = new HashMap();
		
		if(since > 0 || !Boolean.FALSE.equals(localProperties.get("localcopy"))) {
			prms.put("since", new Long(since));

		}
		prms.put("termid", client.getTerminalId());
		prms.put("devinfo", client.getTerminalInfo());
		prms.put("type", localProperties.get("terminalType"));
		prms.put("signin", Boolean.valueOf(signin));
		
		initObjects((Map)sendCommand("loadObjects", prms));
		

		if(since == 0) {
			initLoad(since);
		}
		else {
			new Thread(new Runnable() {
				public void run() {
					initLoad(since);
				}
			}).start();
		}
		
		lastSavedTimeBak = lastSavedTime;
		lastSavedTime = getServerTime();
		saveObjects_();
		
		startedOnline = true;
		
		client.initOk();
		toLog("initOnline OK");
	}
	
	private void initLoad(long since) {

		if(since > 0 || !Boolean.FALSE.equals(localProperties.get("localcopy")))
			loadMessages(null, since, 0, 0);
		
		loadAvatars();

	}
	
	protected boolean initOffline(final char[] pass) {
		
		if(this.numbers == null) {
			loadObjects(pass);
		}
		if(this.myInfo == null) {
			try {
				Thread.sleep(1000L);
			} catch(InterruptedException e1) {}
		}

		if(this.myInfo == null)
			return false;
		
		new Thread(new Runnable() {
			public void run() {
				offline = true;
				
				try {
					Thread.sleep(500l);
				} catch(Exception err) {}
				
				while(true) {
					try {
						client.stateChanged(0);
						
						if(server.tryReconnect()) {
							initOnline(false);
							setUnsentTask(1000);
						}
						break;
					} catch(Exception err) {
						toLog(err);
					}
				}
				
				offline = false;
			}
		}).start();
		
		toLog("Inited Offline");
		
		return true;
	}
	
	public boolean isOffline() {
		return offline;
	}
	
	
	public void saveCredentials(String server, String login, char[] pass, String proxy, boolean dosavePass) {
		localProperties.put("server", server);
		localProperties.put("proxy", proxy);
		
		localProperties.put("login", login);
		
		// save password
		localProperties.put("savepass", dosavePass);
		if(dosavePass)
			localProperties.put("password", pass);
		else
			localProperties.remove("password");
		
		localProperties.remove("signout");
		
		Map passwords = (Map) localProperties.get("passwords");
		if(passwords == null) {
			passwords = new HashMap();
			localProperties.put("passwords", passwords);
		}
		try {
			passwords.put(userlogin, hash(new String(pass)));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		saveProperties();
	}
	
	public SessionInfo getSessionInfo(String sessionId) {
		return sessions.get(sessionId);
	}
	
	public SessionInfo getSession(ContactGroup group) {
		String sid = group.getSessionId();
		
		SessionInfo ses = null;
		if(sid != null)
			ses = sessions.get(sid);
		
		if(ses == null) try {
			
			Map m;
			if(group.isPermanent())
				m = loadGroupSession(group.getId());
			else
				m = loadSession(group.getId());
			
			if(m.isEmpty())
				return null;
			
			ses = createSession(m);
			sessions.put(ses.getSessionId(), ses);
			
			client.sessionCreated(ses);
			return ses;
			
		} catch(Exception err) {
			err.printStackTrace();
		}
		
		return ses;
	}
	
	protected SessionInfo getSession(String id) {
		SessionInfo ses = sessions.get(id);
		if(ses == null) try {
			if(id == null)
				throw new NullPointerException();
			
			Map m = loadSession(id);
			if(!m.isEmpty())
				ses = createNewSession(m);
		} catch(Exception err) {
			toLog(err);
		}
		
		return ses;
	}
	
	protected SessionInfo getSessionForSMS(String phone) {
		ContactInfo ci = findContactByPhoneNumber(phone);
		if(!ci.isGlobal())				
			try {
				ci = getContactInfo(ci);
			} catch(Exception err) {
				toLog("getSessionForSMS: "+err);
			}
		
		SessionInfo session = findSession(ci);
		
		toLog("getSessionForSMS "+phone+" contact="+ci+" valid="+ci.isValid()+" session="+session);
		
		if(session == null) {
			session = new SessionInfo();
			session.setStatus((ci.isUser()) ? 0 : -3);
			
			List<ContactInfo> parties = new ArrayList<ContactInfo>();
			parties.add(ci);
			session.setParties(parties);
		}
		
		return session;
	}
	
	protected SessionInfo getSessionByPhoneNumber(String phone) {
		
		if(this.myInfo == null) {
			synchronized(this) {
				try { this.wait(1500); } catch(InterruptedException err) {}
			}
		}
		
		SessionInfo session = null;
		
		if(phone.startsWith("CHANNEL")) {
			String userid = phone.substring(7);
			ContactInfo co = numbers.get(userid);
			if(co != null) {
				try {
					co = co.clone();
				} catch(Exception err) {}
			} else {
				co = findContact(userid);
			}
			
			co.setStatus(10);
			session = new SessionInfo();
			session.addParty(co);
			
			return session;
		}
		
		if(phone.length() > 20 && phone.indexOf('@') == -1) {
			if(phone.startsWith("P"))
				phone = phone.substring(1);
			
			session = sessions.get(phone);
			if(session == null) {
				session = findSessionByDialogId(phone);
			}
		}
		
		if(session == null) {
			ContactInfo ci = findContactByPhoneNumber(phone);
			if(!ci.isGlobal() || ci.isSlot())
				try {
					// ! load contact info
					ci = getContactInfo(ci);
					
				} catch(Exception err) {
					toLog("getSessionByPhoneNumber: "+err);
				}
			
			session = findSession(ci);
			toLog("findSession="+session);
			
			if(session == null) {
				int status = (ci.getState() != -1) ? 0 : -3;
				
				List<ContactInfo> list = new ArrayList<ContactInfo>();
				list.add(ci);
				
				try {
					session = createSession(list, null, status);
				} catch(Exception err) {
					toLog("getSessionByPhoneNumber: "+err);
				}
				
				if(session == null) {
					session = new SessionInfo();
					session.addParty(ci);
					session.setStatus(status);
				}
			}
		}
		
		return session;
	}
	
	protected SessionInfo findSessionByDialogId(String dialogid) {
		Iterator itr = sessionsIterator();
		
		while(itr.hasNext()) {
			SessionInfo s = (SessionInfo) itr.next();
			if(dialogid.equals(s.getDialogId()))
				return s;
		}
		
		try {
			Map prms = new HashMap();
			prms.put("dialogid", dialogid);
			
			Map resp = (Map)sendCommand("getSession", prms);
			if(resp.isEmpty())
				return null;
			
			SessionInfo session = createSession(resp);
			
			synchronized (sessions) {
				sessions.put(session.getSessionId(), session);
			}
			
			return session;
			
		} catch (Exception e) {
			ResourceStore.error("findSessionByDialogId", e);
		}
		return null;
	}
	
	protected SessionInfo getSessionInfoByMessageId(String id) {
		Iterator itr = sessions.values().iterator();
		while(itr.hasNext()) {
			SessionInfo s = (SessionInfo) itr.next();
			Iterator itr2 = s.getMessages().iterator();
			while(itr2.hasNext()) {
				MessageInfo m = (MessageInfo) itr2.next();
				if(m.getId() != null && m.getId().equals(id))
					return s;
			}
		}
		return null;
	}
	
	protected MessageInfo getMessageInfo(String id) {
		Iterator itr = sessions.values().iterator();
		while(itr.hasNext()) {
			SessionInfo s = (SessionInfo) itr.next();
			Iterator itr2 = s.getMessages().iterator();
			while(itr2.hasNext()) {
				MessageInfo m = (MessageInfo) itr2.next();
				if(m.getId() != null && m.getId().equals(id))
					return m;
			}
		}
		return null;
	}
	
	protected MessageInfo getMessageInfo(String messageid, String sessionid) {
		return getMessageInfo(messageid, sessions.get(sessionid));
	}
	
	protected MessageInfo getMessageInfo(String messageid, SessionInfo s) {
		if(s == null)
			return null;
		
		Iterator itr2 = s.getMessages().iterator();
		while(itr2.hasNext()) {
			MessageInfo m = (MessageInfo) itr2.next();
			if(m.getId() != null && m.getId().equals(messageid))
				return m;
		}
		
		return null;
	}
	
	protected void removeMessageInfo(String messageid) {
		Iterator itr = sessions.values().iterator();
		while(itr.hasNext()) {
			SessionInfo s = (SessionInfo) itr.next();
			MessageInfo m = s.removeMessage(messageid);
			if(m != null) {
				removeSessionMessage(s, m);
				return;
			}
		}
	}
	
	protected SessionInfo findSession(Collection<ContactInfo> users) {
		Iterator<SessionInfo> itr = sessionsIterator();
		while(itr.hasNext()) {
			SessionInfo s = itr.next();
			
			if(s.equalsContacts(users))
				return s;
		}
		
		return null;
	}
	
	protected SessionInfo findSession(ContactInfo user) {
		Iterator<SessionInfo> itr = sessionsIterator();
		while(itr.hasNext()) {
			SessionInfo s = itr.next();
			
			int status = s.getStatus();
			
			if(status > 0 && status != 6)
				continue;
			
			List<ContactInfo> ps = s.getParties();
			if(ps.size() == 1 && user.equals(ps.get(0)))
				return s;
		}
		return null;
	}
	
	public int putFile(FileInfo filedata) throws Exception {
		File file = filedata.getFile();
		return fileLoader.putFile(file.getName(), file, filedata);
	}
	
	public int putFile(String fileid, File file) throws Exception {
		return fileLoader.putFile(fileid, file, null);
	}
	
	public int putFile(String fileid, File file, FileInfo fileinfo) throws Exception {
		return fileLoader.putFile(fileid, file, fileinfo);
	}
	
	public int putContactImage(ContactInfo user) throws Exception {
		
		return putFile(user.equals(myInfo) ? "$AVATAR$" : user.getGlobalId(), getAvatar(user));
	}
	
	public int setVoicemailPrompt(File wav) throws Exception {
		return fileLoader.putFile("$voicemail_greeting$.wav", wav, null);
	}
	
	public void deleteAvatar() throws Exception {
		new File(client.getAvatarsDir(), getUserId()+"ava").delete();
		deleteFile(getUserId()+"-$AVATAR$");
	}
	
	public void deleteFile(String id) throws Exception {
		Map prms = new HashMap();
		prms.put("id", id);
		server.sendIndication("deleteFile", prms);
	}
	
	public void deleteFiles() throws Exception {
		server.sendIndication("deleteFiles", new HashMap());
	}

	

	/**
	 * Assigns service properties of the current user
	 * @param newProperties properties and values
	 * @throws exception
	 */
	public void setOwnerProperties(Map newProperties) throws Exception
	{
	    // The profile is sent first. The incoming line count changes only when the new map
	    // contains CallWaiting.
	    myInfo.setProperty("features", newProperties);
	    
	    sendIndication("setProfile", myInfo.getProperties());

	    Boolean callWaiting = (Boolean)newProperties.get("CallWaiting");
        if (callWaiting != null)
        {
            int lines = server.getMaxIncomingLines();
            if (!callWaiting)
                lines = 1;
            else if (lines < 2)
                lines = 2;
            setProperty("Incoming lines", lines, true);
        }
	}
	
	/**
	 * Gets service properties of the current user
	 * @return properties and values
	 */
	public Map getOwnerProperties()
	{
        Map ownerProperties;
        // Falls back to the cached "features" if the profile request fails.
        try {
            ownerProperties = (Map)getProfile (new java.util.HashMap()).get("features");
        }
        catch (Exception ex) {
            ownerProperties = myInfo.getPropertiesMap ("features");
        }
		Boolean callWaiting = (Boolean)ownerProperties.get("CallWaiting");
		// Call waiting defaults to on. Off means 1 incoming line; on means at least 2. With a
		// server maximum of 1 this gives 2, and with 4 it stays 4.
		if (callWaiting == null)
			callWaiting = true;
		int lines = server.getMaxIncomingLines();
		if (!callWaiting)
			lines = 1;
		else if (lines < 2)
			lines = 2;
		try {
			setProperty("Incoming lines", lines, true);
		}
		catch (Exception ex) {
			// If the property cannot be set, the line count is still applied to the server.
			server.setMaxIncomingLines(lines);
		}
		// The default CallWaiting value is written back into the cached features.
		ownerProperties.put("CallWaiting", callWaiting);
		myInfo.setProperty("features", ownerProperties);
		return ownerProperties;
	}

	/**
	 * Assigns another destination telephone number if the current user have not answered
	 * the incoming call
	 * @param phone the destination telephone number.
	 * @throws exception
	 */
	public void setAssistentPhone (String phone) throws Exception
	{
        java.util.Map params = new java.util.HashMap();
        // A null phone points the assistant number back to the user's own number.
        if (phone == null)
            phone = myInfo.getNumber();
        params.put ("followme", phone);
        sendIndication ("setProfile", params);
	}

	/**
	 * Accepts incoming call
	 * @param lineName line name
	 * @param video with video?
	 */
	public void answerCall(String lineName, boolean video)
	{
		server.answerCall(lineName, video);
	}
	
	/**
	 * Rejects (cancels) incoming call
	 * @param line LineInfo object
	 */
	public void rejectCall(LineInfo line)
	{
		server.rejectCall(line.getName());
	}

	/**
	 * Disconnects call
	 * @param line LineInfo object
	 */
	public void dropCall(LineInfo line)
	{
		server.dropCall(line.getName());
	}

	/**
	 * Disconnects call
	 * @param line LineInfo object
	 * @param number Remote number
	 */
	public void dropCall(LineInfo line, String number)
	{
		server.dropCall(line.getName(), number);
	}

	/**
	 * Initiates outgoing call.
	 * @param contact - call destination
	 * @param video - call with video
	 */
	protected void makeCall(ContactInfo contact, boolean video)
	{
		// Users, phones and channels go through makeCall with a video flag. Other contacts use the
		// separate audio and video methods.
		if (contact.isUser() || contact.isPhone() || contact.isChannel())
		{
			makeCall(contact.getNumber(), video);
		}
		else
		{
			if (video)
				makeVideoCall(contact.getNumber());
			else
				makeCall(contact.getNumber());
		}
	}
	
    public void makeConferenceCall (String sessionId, boolean video) {
        makeCall (sessionId, video);
    }
	
	/**
	 * Transfers attended call
	 * @param line LineInfo object
	 */
	public void transferCall(LineInfo line)
	{
		// Only a line in state 1 is transferred. Any other state drops the line instead.
		if (line.getState() == 1)
			server.transferCall2(line.getName());
		else
			server.dropCall(line.getName());
	}
	
	/**
	 * Blind transfer of call
	 * @param contactInfo destination ContactInfo object
	 */
	public void transferCall(ContactInfo contactInfo)
	{
		// Slots transfer to their "park" value and other contacts to "extension", falling back to
		// the contact number. Unlike the String overloads, the number is not normalized.
		String number = (String)contactInfo.getProperty(contactInfo.isSlot() ? "park" : "extension");
		if (number == null)
			number = contactInfo.getNumber();
		server.transferCall(number);
	}
	
	/**
	 * Blind transfer of call
	 * @param number destination phone number
	 */
	public void transferCall(String number)
	{
		// Numbers are normalized with the client's country code before transfer.
		server.transferCall(normalizePhoneNumber (number, client.getCountryCode()));
	}
	
	/**
	 * Blind transfer of call with specified line name
	 * @param number destination phone number
	 * @param lineName line name
	 */
	public void transferCall(String number, String lineName)
	{
		server.transferCall(normalizePhoneNumber (number, client.getCountryCode()), lineName);
	}
	
	/**
	 * Blind transfer of call on the specified line
	 * @param number destination phone number
	 * @param line LineInfo object
	 */
	public void transferCall(String number, LineInfo line)
	{
		transferCall(number, line.getName());
	}
	
	/**
	 * Holds active call
	 */
	public void holdCall()
	{
		server.holdCall();
	}

	/**
	 * Holds call with specified line name
	 * @param lineName line name
	 */
	public void holdCall(String lineName)
	{
		server.holdCall(lineName);
	}

	/**
	 * Resumes unholds held call
	 */
	public void resumeCall()
	{
		server.resumeCall();
	}

	/**
	 * Resumes unholds held call
	 * @param lineName line name
	 */
	public void resumeCall(String lineName)
	{
		server.resumeCall(lineName);
	}
	
    public void makePushCall (SessionInfo session) {
        makeCall ("wss:P" + session.getSessionId(), false);
    }
    
    public void setActiveLine (String lineName) {
        server.setActiveLine (lineName);
    }
    
    public void processActionCommand (String id, String command) {
        server.processMenuCommand (id, command);
    }
    
    public void processActionKey (char key) {
        server.processKey (key);
    }
    
    public void showLineActionMenu (String id, int layoutx, int layouty) {
        server.lineActionMenu (id, layoutx, layouty);
    }
    
    public void callToConference (String sessionId) {
        server.callToConference (getTrunkNumber(sessionId, null));
    }
	
    public void joinToConference (ContactInfo contactInfo) {
        // Contacts with status 4 or above use their own number as the session id. Others are
        // mapped through getTrunkNumber from their primary phone number.
        String sessionId = contactInfo.getStatus() >= 4 ? contactInfo.getNumber() :
            getTrunkNumber (contactInfo.getPrimaryPhoneNumber(), null);
        server.callToConference (sessionId);
    }
    
	public void joinToConference (String callId) {
		server.joinToConference(callId);
	}
    
    public String startSelectorConference (String consid, boolean withVideo) {
        return server.startSelectorConference (consid, withVideo);
    }
    
    public void addConferenceSpeaker (String user, String lineName) {
        server.addConferenceSpeaker (user, lineName);
    }
    
    public void removeConferenceSpeaker (String user, String lineName) {
        server.removeConferenceSpeaker (user, lineName);
    }
    
    public void setConferenceMainSpeaker (String user, String lineName) {
        server.setConferenceMainSpeaker (user, lineName);
    }
    
    public void setConferenceSpeakersMode (int speakersMode, String lineName) {
        server.setConferenceSpeakersMode (speakersMode, lineName);
    }
    
    public void setConferencePromptMode (int promptMode, String lineName) {
        server.setConferencePromptMode (promptMode, lineName);
    }
    
    public void setConferenceLayoutMode (int layoutMode, String lineName) {
        server.setConferenceLayoutMode (layoutMode, lineName);
    }
    
    public void setConferenceViewMode (int viewMode, String lineName) {
        server.setConferenceViewMode (viewMode, lineName);
    }
    
    public void setConferenceLayout (int layoutid, String lineName) {
        server.setConferenceLayout (layoutid, lineName);
    }
    
    public int getConferenceControlActions (int x, int y, String lineName) {
        return server.getConferenceControlActions (x, y, lineName);
    }
    
    public void setConferenceControl (int action, String lineName) {
        server.setConferenceControl (action, lineName);
    }
    
    public void setConferenceBitrate (int bitrate, String lineName) {
        server.setConferenceBitrate (bitrate, lineName);
    }
    
    public boolean hasActiveCalls() {
        return server.getLines().getActiveLinesCount() > 0;
    }
    
    public String[] getCaptureDeviceNames() {
        return server.getCaptureDeviceNames();
    }
    
	public java.util.List getCameraFormats (String deviceName) {
	    return server.getCameraFormats(deviceName);
	}
	
	public String getCaptureFormat() {
	    return server.getCaptureFormat();
	}
    
    public void setCaptureChannel (String deviceName, String format, String bitrate) throws Exception {
        server.setCaptureChannel (deviceName, format, bitrate);
    }

    public String setCaptureChannel (String deviceName, boolean landscape) throws Exception {
        return server.setCaptureChannel (deviceName, landscape);
    }
    
    public boolean isCapturing() {
        return server.isCapturing();
    }
    
    public void setCapturing (boolean capturing) {
        server.setCapturing (capturing);
    }

    public void setVideoMode (int mode) {
        server.setVideoMode (mode);
    }
    
    public int getVideoMode () {
        return server.getVideoMode ();
    }

    public void startVideo() {
        server.startVideo();
    }

    public void stopVideo() {
        server.stopVideo();
    }
    
    public void setDisplayChannel (DisplayPane videoPanel) {
        server.getDevice().setDisplayChannel (videoPanel);
    }
    
    public void setLocalView (DisplayPane videoPanel) {
        server.getDevice().setLocalView (videoPanel);
    }
    
    public void setAudioSessionState (boolean state) {
        server.setAudioSessionState (state);
    }
    
    public void setAudioPlaybackChannel (String deviceName) throws Exception {
        server.setAudioPlaybackChannel (deviceName);
    }
    
    public String getAudioPlaybackChannel() {
        return server.getAudioPlaybackChannel();
    }
    
    public void setAudioPagingChannel (String deviceName) throws Exception {
        server.setAudioPagingChannel (deviceName);
    }
    
    public String getAudioPagingChannel() {
        return server.getAudioPagingChannel();
    }
    
    public void setAudioCaptureChannel (String deviceName) throws Exception {
        server.setAudioCaptureChannel (deviceName);
    }
    
    public String getAudioCaptureChannel() {
        return server.getAudioCaptureChannel();
    }

	
	/**
	 * Gets duration of media file
	 * @param file media file object
	 */
    public int getFileDuration (File file) {
        return server.getFileDuration (file);
    }
	
	/**
	 * Playback media file to local sound card
	 * @param file media file object
	 * @param fromSecond start position
	 * @param maxtime maximum of media to play
	 * @param lineName line name
	 */
	public boolean playFile (File file, int fromSecond, int maxtime, String lineName) throws Exception {
        return server.playFile (file, fromSecond, maxtime, lineName);
	}
		
	/**
	 * Playback supervisor tone to local sound card
	 * @param toneid tone id
	 */
	public void playTone(String toneid, boolean paging) {
		server.playTone(toneid, paging);
	}
	
	/**
	 * Stops playing supervisor tone or media file from the local sound card
	 * @param lineName line name
	 */
	public void stopPlay(String lineName) {
		server.stopPlay(lineName);
	}
	
	/**
	 * Stops playing incoming call alert from the local sound card
	 */
	public void stopPlayRing() {
		server.stopPlayRing();
	}
	
	/**
	 * Starts recording local sound card
	 */
	public void startRecord(OutputStream fout) {
		server.startRecord(fout);
	}

	/**
	 * Stops recording local sound card
	 */
	public void stopRecord() {
		server.stopRecord();
	}

	/**
	 * Sets mute state of local microphone
	 * @param mute
	 */
	public void setMute(boolean mute) {
		server.setMute(mute);
	}
	
	/**
	 * Gets mute state of local microphone
	 * @return mute
	 */
	public boolean getMute() {
		return server.getMute();
	}

	/**
	 * Sets VAD state of local microphone
	 * @param vad VAD on/off
	 */
	public void setVAD(boolean vad) {
		server.setVAD(vad);
	}

	/**
	 * Sets level of local playback
	 * @param level level of local playback
	 */
	public void setPlaybackLevel(float level) {
		server.setPlaybackLevel(level);
	}
	
	/**
	 * Gets level of local playback
	 * @return level of local playback
	 */
	public float getPlaybackLevel() {
		return server.getPlaybackLevel();
	}
	
	
	/**
	 * Gets level of local ring
	 * @return level of local ring
	 */
	public float getRingLevel() {
		return server.getRingLevel();
	}
	
	/**
	 * Sets level of local ring
	 * @param level level of local ring
	 */
	public void setRingLevel(float level) {
		server.setRingLevel(level);
	}
	
	/**
	 * Sets level of local record
	 * @param level
	 */
	public void setRecordLevel(float level) {
		server.setRecordLevel(level);
	}
	
	/**
	 * Gets level of local record
	 * @return level of local record
	 */
	public float getRecordLevel() {
		return server.getRecordLevel();
	}
	
	/**
	 * Returns client configuration property
	 * @param name property name
	 * @return property value
	 */
	public Object getServiceProperty(String name) {
		return serviceProperties.get(name);
	}
		
	public void setDeviceProperties() throws Exception {
		server.setDeviceProperties (localProperties);
	}
		
	/**
	 * Gets local properties associated with current user
	 * @return properties
	 */
	public Map getProperties() {
		return localProperties;
	}
		
	/**
	 * Gets local property value for current user
	 * @param name property name
	 * @return property value
	 */
	public Object getProperty(String name) {
		// "showavatar" is read from the user's settings rather than local properties, and defaults
		// to true.
		if (name.equals("showavatar")) {
			Object value = myInfo.getSettings().get(name);
			if (value == null)
				value = Boolean.TRUE;
			return value;
		}
		return localProperties.get(name);
	}

	/**
	 * Changes local property value for current user
	 * @param name property name
	 * @param value property value
	 */
	public void setProperty(String name, Object value) throws Exception {
		setProperty(name, value, false);
	}

	/**
	 * Changes local property value for current user
	 * @param name property name
	 * @param value property value
	 * @param save save to property file
	 */
	public void setProperty(String name, Object value, boolean save) throws Exception {
		toLog("setProperty "+name+"="+value);
		// The new value is stored before any side effect runs. If a later step throws, the map
		// keeps the new value and nothing is saved. oldvalue is needed by "localcopy" and
		// "encrypt_data".
		Object oldvalue = localProperties.put(name, value);
		checkPropertyAction(name, value);
		if (name.equals("showstatus")) {
			// true sends state 1 and false sends state 4, both tagged with the stored "termid".
			sendStateIndication(((Boolean)value).booleanValue() ? 1 : 4,
					"", -1, (String)localProperties.get("termid"));
		} else if (name.equals("Ring device")) {
			server.setAudioPagingChannel((String)value);
		} else if (name.equals("Speaker device")) {
			server.setAudioPlaybackChannel((String)value);
		} else if (name.equals("Microphone device")) {
			server.setAudioCaptureChannel((String)value);
		}
		else if (name.equals("VAD")) {
			server.setVAD((Boolean)value);
		}
		else if (name.equals("Incoming lines")) {
			server.setMaxIncomingLines((Integer)value);
		}
		else if (name.equals("Ring tone")) {
			server.setRingtone((String)value);
		}
		else if (name.equals("Play Ringtone")) {
			server.setRingMode((Integer)value);
		}
		else if (name.equals("terminalType")) {
			setTerminalType(((Integer)value).intValue());
		}
		else if (name.equals("sharedocs")) {
			// no action
		}
		else if (name.equals("exportContacts")) {
		    if (value.equals(Boolean.FALSE))
		        removeContacts();
		}
		else if (name.equals("showavatar")) {
			setUserProperty(name, value);
		}
		else if (name.equals("push_message")) {
			if (value == null)
				value = "";
			setUserProperty(name, value);
			// Push messages are shown only when the stored push message is empty.
			localProperties.put("showpushmessages", value.toString().length() == 0);
		}
		else if (name.equals("localcopy")) {
			// Disabling local copies deletes the cache and also switches off document sharing and
			// saving to the gallery, and clears "encrypt_data". Messages are saved again only on a
			// change from an explicit false, not from an unset value.
			if (java.lang.Boolean.FALSE.equals(value)) {
				deleteCache();
				localProperties.put("sharedocs", false);
				localProperties.put("savetogallery", false);
				localProperties.put("encrypt_data", null);
			}
			else if (java.lang.Boolean.FALSE.equals(oldvalue))
				saveAllMessages();
		}
		else if (name.equals("encrypt_data")) {
			// restoreAll gets both the previous and the new value.
			restoreAll((String)oldvalue, (String)value);
		}
		else if (name.equals("includesCallsInRecents") && lineEventListener instanceof CallKitAdapter) {
			((CallKitAdapter)lineEventListener).includeCallsInRecents((Boolean)value);
		}
		if (save)
			saveProperties();
	}
	
	private void setUserProperty (String name, Object value) throws Exception {
	    // The whole settings map is sent. On failure the local entry is restored to its previous
	    // value and the exception is passed on.
	    Map settings = myInfo.getSettings();
	    Object oldval = settings.get(name);
	    settings.put(name, value);
	    Map map = new HashMap();
	    map.put("settings", settings);
	    try {
	        sendIndication ("setUserInfo", map);
	    }
	    catch (Exception ex) {
	        settings.put(name, oldval);
	        throw ex;
	    }
	}
	
	private void checkPropertyAction(String name, Object value) throws Exception {
		if (name.equals("Autoanswer"))
			setAllowAutoanswer();
		else if (name.equals("Autoanswer On") || name.equals("Autoanswer Off")) {
			// The timer is rescheduled before the allowed state is recomputed from the new time.
			setTimerTask(name, value);
			setAllowAutoanswer();
		}
		else if (name.equals("terminalType")) {
			// "terminalType" sets the autoanswer mode straight from its value, in addition to
			// setTerminalType in setProperty.
			server.setAutoanswerMode(((Integer)value).intValue());
		}
	}
	
	private void setShareDocs(boolean sharedocs) {
		// Nothing to move when documents and files share one directory. Turning sharing off moves
		// every document into the files directory.
		if (client.getFilesDir().equals(client.getDocumentsDir()))
			return;
		if (!sharedocs) {
			File[] files = client.getDocumentsDir().listFiles();
			for (int i=0; i<files.length; i++) {
				File file = new File(client.getFilesDir(), files[i].getName());
				files[i].renameTo(file);
			}
		}
	}

	/**
	 * Saves properties to file
	 */
	public void saveProperties() {
		java.io.File file = new File (homedir, "properties.ser");
		try {
			saveObject (file, localProperties);
			// The file is made writable by the owner only. Errors are only logged.
			file.setWritable (true, true);
		}
		catch (Exception ex) {
			toLog("saveProperties - "+ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Initializes client configuration
	 */
	public void initProperties() {
		try {
			toLog("localProperties="+localProperties);
			// Replays only checkPropertyAction, not the other side effects of setProperty. Any
			// exception ends the loop, so later properties and deltaTime are skipped, and it is
			// only logged.
			Iterator it = localProperties.keySet().iterator();			
			while (it.hasNext()) {
				String name = (String)it.next();
				checkPropertyAction(name, localProperties.get(name));
			}
			Number delta = (Number)localProperties.get("deltaTime");
			if (delta != null)
				deltaTime = delta.longValue();
		}
		catch (Throwable ex) {
			toLog("initProperties - "+ex.getLocalizedMessage());
		}
	}
	
	public void onError (String reason) {
		// The file loader's user is cleared before the error is reported.
		fileLoader.setUsername(null);
		client.initError (reason);
	}

	public boolean onExit (boolean unregister) {
		return onExit (unregister, true);
	}
	
	/**
	 * Logout
	 * @param unregister remove server registration or just close connections
	 * @param confirm true - return only after server confirmation, false - immediately return
	 * @return true if connections closed, false if not
	 */
	public boolean onExit (boolean unregister, boolean confirm) {
		toLog("onExit unreg="+unregister+" confirm="+confirm+" online="+online);
		// Lines are cleared and local files removed before any unregistration attempt, so this
		// happens even when the method returns false.
		server.clearLines();
		if (java.lang.Boolean.FALSE.equals(localProperties.get("localcopy")))
			deleteCache();
		else
			deleteTmpDir();
		if (unregister && myInfo != null) {
			//ask server for unregistration
			if (!online)
				try {Thread.sleep (3000);} catch (Exception ex) {};
			if (!online) {
				if (!confirm) {
					// Without confirmation, the sign-out is recorded on disk even though the
					// server was not told.
					localProperties.put("signout", true);
					saveProperties();
				}
				return false;
			}
			server.unregister (true);
			if (confirm) {
				// exited is checked and waited on under the same lock that setExited uses. A
				// confirmation that arrives before the wait is therefore not lost. The wait gives
				// up after 5 seconds.
				synchronized (this) {
					if (!exited)
						try {wait(5000);} catch (InterruptedException ex) {};
				}
			}
			else
				try {Thread.sleep (1000);} catch (Exception ex) {};
			toLog("onExit unreg="+unregister+" status="+myInfo.getStatus()+" exited="+exited+" c="+confirm);
			// With no confirmation in time, the session is kept: reconnect on a separate thread so
			// this caller returns at once, and report that nothing was closed.
			if (!exited && confirm) {
				//reconnect
				(new Thread() {
					public void run() {
						server.tryReconnect();
					}
				}).start();
				return false;
			}
			
			//clear local data
			server.closeAudioLines();
			if (saveTask != null)
				saveTask.cancel();
			// The previous save time is kept in lastSavedTimeBak before it is replaced by the
			// server time at logout.
			lastSavedTimeBak = lastSavedTime;
			lastSavedTime = getServerTime();
			fileLoader.setUsername(null);
			saveObjects_();
			numbers = null;
			localProperties.put("signout", true);
			saveProperties();
			// Resets the flag so that the next session's logout waits for its own confirmation.
			exited = false;
			return true;
		}
		// Without unregistration, or with no user, the server call is made and success is reported
		// at once.
		server.unregister(unregister);
		return true;
	}
	
	public void setExited() {
		synchronized (this) {
			exited = true;
			// Wakes a logout waiting in onExit with confirm set.
			notifyAll();
		}
	}
	
	public void reconnect() {
		server.reconnect();
	}
	
	public void onWakeUp() {
		// restart audio channels
		try {
			server.resetAudioLines();
		}
		catch (Exception ex) {
			toLog(ex);
		}
		// Catches up on events only when online and more than 30 seconds after the last save.
		// While lastSavedTime is still -1, the time check always passes. Audio lines are reset in
		// every case.
		if (!online || System.currentTimeMillis()-lastSavedTime <= 30000)
			return;
		try {
			getEvents(lastSavedTime);
		}
		catch (Exception ex) {
			toLog(ex);
		}
	}
	
	public PhoneDevice getPhoneDevice() {
	    return server.getDevice();	
	}
	
	/**
	 * Gets information about the current user
	 * @return ContactInfo object.
	 */
	public ContactInfo getUserInfo() {
		return getUserInfo(false);
	}

	/**
	 * Gets information about the current user
	 * @return ContactInfo object.
	 */
	public ContactInfo getUserInfo(boolean force) {
		// If the user is not known yet, waits once for 1 second. A failed refresh is ignored, and
		// the previous value, possibly null, is returned.
		if (myInfo == null) try {Thread.sleep(1000);} catch (Exception ex) {};
		if (force || myInfo == null)
		{
			try {
				ContactInfo newinfo = new ContactInfo(getProfile(new java.util.HashMap()), true);
				// The refreshed profile keeps the image file and "trunks" from the previous
				// object.
				if (myInfo != null) {
					newinfo.setImageFile(myInfo.getImageFile());
					newinfo.setProperty("trunks", myInfo.getProperty("trunks"));
				}
				loadAvatar(newinfo);
				myInfo = newinfo;
			}
			catch (Exception ex) {}
		}
		return myInfo;
	}

	/**
	 * Gets information about the current user
	 * @return ContactInfo object.
	 */
	public ContactInfo getOwner() {
		return myInfo;
	}
	
	public String getProductTitle() {
	    return client.getProductTitle();
	}
	
	/**
	 * Gets redirect for all calls made to the current user in fallback mode. 
	 *
	 * @return fallback settings map
	 */
	public java.util.Map getFallbackMode() {
		return (java.util.Map) myInfo.getProperty("fallback");
	}

	/**
	 * Returns administrators' contact information to be shown to the user.
	 *
	 * @return list of maps
	 */
	public List getEmergencyNumbers() {
		List numbers = (List) myInfo.getProperty("emergency");
		// Never returns null. An absent value gives a new empty list.
		if (numbers == null)
			numbers = new ArrayList();
		return numbers;
	}
	
	/**
	 * Returns the list of pages what provide administrative information or services.
	 *
	 * @return list of maps
	 */
	public List getCustomPages() {
		List pages = (List) myInfo.getProperty("custompages");
		if (pages == null)
			pages = new ArrayList();
		return pages;
	}
		
	/**
	 * Gets a list of hyperlinks to external service pages associated with contact.
	 * 
	 * @param contactInfo a contact
	 * @return list of maps with title and url keys
	 */
	public List getContactLinks(ContactInfo contactInfo) {
		List links = new ArrayList();
		Map map = contactInfo.getLinks();
		Iterator itr = map.keySet().iterator();
		while (itr.hasNext()) {
			String serviceid = (String) itr.next();
			String name = getServiceName(serviceid);
			// Links to services without a known name are left out.
			if (name == null)
				continue;
			Map m = new HashMap();
			m.put("title", name);
			m.put("url", map.get(serviceid));
			links.add(m);
		}
		return links;
	}
	
	/**
	 * Gets URL of page for getting customer consent by id
	 * @param profileid consent template id
	 * @return hyperlink
	 */
	public String getConsentLink (ContactInfo contact, String profileid) {
	    return "https://"+localProperties.get("server")+"/public/consent.html?basis=2&profileid="+profileid+"&customerid="+
	            contact.getUserID()+"&userid="+getUserId();
	}
	
	/**
	 * Uploads to the server scanned file of customer consent to personal data processing
	 * @param contact a contact
	 * @param basis legal basis for data processing
	 * @param file file containing scanned consent
	 * @throws Exception
	 */
	public void uploadCustomerConsent (ContactInfo contact, int basis, File file) throws Exception {
	    java.util.Map params = new java.util.HashMap();
	    params.put ("customerid", contact.getUserID());
	    params.put ("basis", basis);
	    params.put ("file", file);
	    fileLoader.postFile ("setCustomerConsent", params);
	    // The contact is reloaded so that it reflects the uploaded consent.
	    getContactInfo (contact);
	}
	
	/**
	 * Downloads from the server scanned file of customer consent to personal data processing
	 * @param contact a contact
	 * @return contact consent file
	 * @throws Exception
	 */
	public File downloadCustomerConsent (ContactInfo contact) throws Exception {
	    String resource = "consent?customerid="+contact.getUserID();
	    File tmp = java.io.File.createTempFile ("aaa", "xxx");
        Map map = new HashMap();
	    fileLoader.getFile (resource, tmp, null, map);
	    String filename = (String) map.get("filename");
	    if (filename == null) {
	        tmp.delete();
	        return null;
	    }
	    File dir = tmp.getParentFile();
	    // Only the last name component of the server-supplied filename is used. A file whose
	    // canonical parent is not the temp directory is refused, so "../a.pdf" becomes "a.pdf" in
	    // that directory. Returns null when no filename comes back or the check fails.
	    File file = new File (dir, new File (filename).getName());
	    File parent = file.getCanonicalFile().getParentFile();
	    if (parent == null || !parent.equals (dir.getCanonicalFile())) {
	        tmp.delete();
	        return null;
	    }
	    tmp.renameTo (file);
	    return file;
	}
	
	private void setAllowAutoanswer() {
		// A missing "Autoanswer" counts as enabled. With no On time stored, it stays enabled all
		// day.
		Boolean on = (Boolean) localProperties.get("Autoanswer");
		if (on == null)
			on = Boolean.TRUE;
		if (on.booleanValue()) {
			Object time1 = localProperties.get("Autoanswer On");
			Object time2 = localProperties.get("Autoanswer Off");
			if (time1 instanceof String) {
				String time = DAYTIME_FORMAT.format(new Date());
				String timeon = (String)time1;
				String timeoff = (String)time2;
				// Compares zero-padded "HH:mm" strings, which sort the same way as times of day.
				// If Off is later than On, the window is the span between them. Otherwise it wraps
				// past midnight: with On "22:00" and Off "06:00", "23:30" and "05:00" answer
				// automatically and "12:00" does not. The bounds are strict, so at exactly "22:00"
				// it stays off. "Autoanswer Off" must be present and of the same type as
				// "Autoanswer On".
				if (timeoff.compareTo(timeon) > 0)
					on = Boolean.valueOf(time.compareTo(timeon) > 0 && time.compareTo(timeoff) < 0);
				else
					on = Boolean.valueOf(time.compareTo(timeon) > 0 || time.compareTo(timeoff) < 0);
			}
			else if (time1 instanceof Number) {
				try {
					// Re-parsing the formatted time keeps only hours and minutes, so the stored On
					// and Off numbers must be millisecond values built the same way in the same
					// time zone. The same two cases apply: an inner window, or one wrapping past
					// midnight.
					long time = DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
					long timeon = ((Number)time1).longValue();
					long timeoff = ((Number)time2).longValue();
					if (timeoff > timeon)
						on = Boolean.valueOf(time > timeon && time < timeoff);
					else
						on = Boolean.valueOf(time > timeon || time < timeoff);
				}
				catch (ParseException ex) {
				    throw new IllegalArgumentException (ex.getLocalizedMessage());
				}
			}
		}
		server.setAutoanswerMode(on.booleanValue() ? 1 : 0);
	}
	
	protected void setAllowAutoanswer(boolean onOff) {
		server.setAutoanswerMode(onOff ? 1 : 0);	
	}

    // Day-time timer tasks, usually for local properties settings
    
    private void setTimerTask(String key, Object value) {
    	// Any earlier task for this key is always cancelled first, so each key has at most one
    	// schedule. A null value only cancels.
    	TimerTask task = (TimerTask)timerTasks.remove(key);
    	if (task != null) {
    		task.cancel();
    	}
    	if (value != null) {
        	try {
    	    	task = new MyTimerTask(key);
    			long time;
    	    	// A Number is used as is, so it must be on the same millisecond scale as a parsed
    	    	// "HH:mm" value, not an absolute timestamp.
    	    	if (value instanceof Number) {
    	    		time = ((Number)value).longValue();
    	    	}
    	    	else {
    	    		time = DAYTIME_FORMAT.parse((String)value).getTime();
    	    	}
    	    	// Both times are parsed from "HH:mm" text onto the same base day, so their
    	    	// difference is the time left until the next occurrence. The current time is cut
    	    	// to the whole minute.
    	    	long now = DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
    	    	long diff = time - now;
    	    	if (diff < 0L) {
    	    		// A time already past today moves to tomorrow. Example: value "08:00" at 22:30
    	    		// gives -14.5 h, plus 24 h is 9.5 h, so diff is 34200000 ms. If the time
    	    		// equals the current minute, diff is 0 and the task runs at once.
    	    		diff = diff + 86400000L;
    	    	}
    	    	// repeated once a day
    	    	Utils.getTimer().schedule(task, diff, 86400000L);
    	    	timerTasks.put(key,task);
			} catch (ParseException e) {
				// A value that can't be parsed is also removed from the local properties before
				// the error is raised.
				localProperties.remove(key);
				throw new IllegalArgumentException(e.getLocalizedMessage());
			}
    	}
    }
    
    class MyTimerTask extends TimerTask {
    	private String key;
    	MyTimerTask(String key) {
    		this.key = key;
    	}
		@Override
		public void run() {
			// "Autoanswer On" switches autoanswer on only if the "Autoanswer" property isn't
			// false. A missing property counts as on. "Autoanswer Off" always switches it off, and
			// any other key does nothing.
			if (key.equals("Autoanswer On")) {
				Boolean on = (Boolean)localProperties.get("Autoanswer");
				if (on == null) on = true;
				if (on) {
					server.setAutoanswerMode(1);
				}
			}
			else if (key.equals("Autoanswer Off")) {
				server.setAutoanswerMode(0);
			}
		}
    }

    public Object getBillingInfo(Map prms) throws Exception {
    	return sendCustomCommand("billingExtension",prms);
    }
    
    public void sendDeviceInfo(Map prms) throws Exception {
    	sendIndication("deviceInfo",prms);
    }
    
    // Custom Requests Extension hooks
    
    public void sendCustomInfo(Map prms) throws Exception {
    	sendIndication("customExtension",prms);
    }
    
    public Object getCustomInfo(Map prms) throws Exception {
    	return sendCustomCommand("customExtension",prms);
    }
    
    private Object sendCustomCommand(String method, Map prms) throws Exception {
        return sendCommand(method, prms);
    }

	protected Map getProfile(Map params) throws Exception {
        return (Map) sendCommand("getProfile", params);
    }
	
    protected void initContactGroups(List list) {
    	// The list replaces all known groups.
    	contactgroups.clear();
    	Iterator itr = list.iterator();
    	while (itr.hasNext()) {
    		setContactGroup((Map)itr.next());
    	}
    }
    
    private void setContactGroup(Map map) {
    	String id = (String)map.get("id");
    	if (map.get("name") != null) {
    		contactgroups.put(id,map);
    	}
    	else { // It's impossible to change group name to null, so it means a group removal
    		contactgroups.remove(id);
    	}
    }

    protected Collection getContactGroupNames() {
    	// A set, so duplicate group names appear once, in no particular order.
    	Collection names = new HashSet();
    	Iterator itr = contactgroups.values().iterator();
    	while (itr.hasNext()) {
    		Map map = (Map)itr.next();
    		String name = (String)map.get("name");
    		if (name != null) {
    			names.add(name);
    		}
    	}
    	return names;
    }
    
    protected void initContacts(List list) {
    	Iterator itr = list.iterator();
    	while (itr.hasNext()) {
    		contactChanged((Map)itr.next(),false);
    	}
    }
    
    protected List getContactGroupList(String name) {
    	Iterator itr = contactgroups.values().iterator();
    	while (itr.hasNext()) {
    		Map map = (Map)itr.next();
    		if (name.equals(map.get("name"))) {
    			List members = (List)map.get("members");
    			// A group without members gets a fresh empty list that isn't stored, so additions
    			// to it are lost.
    			if (members == null) {
    				members = new ArrayList();
    			}
    			return members;
    		}
    	}
    	return new ArrayList();
    }
    
    protected void addToGroup(ContactInfo contactInfo, String groupName) {
    	String userid = contactInfo.getUserID();
    	Iterator itr = contactgroups.values().iterator();
    	while (itr.hasNext()) {
    		Map map = (Map)itr.next();
    		if (groupName.equals(map.get("name"))) {
    			List members = (List)map.get("members");
    			// Only the first group with that name changes, and a user id is never added twice.
    			// An unknown group name does nothing.
    			if (!members.contains(userid)) { // UserID
    				members.add(userid);
    			}
    			break;
    		}
    	}
    }
    
    protected void removeFromGroup(ContactInfo contactInfo, String groupName) {
    	Iterator itr = contactgroups.values().iterator();
    	while (itr.hasNext()) {
    		Map map = (Map)itr.next();
    		if (groupName.equals(map.get("name"))) {
    			List members = (List)map.get("members");
    			members.remove(contactInfo.getUserID());
    			break;
    		}
    	}
    }
    
    public String getContactGroupId(String name) {
    	Iterator itr = contactgroups.values().iterator();
    	while (itr.hasNext()) {
    		Map map = (Map)itr.next();
    		if (name.equals(map.get("name"))) {
    			return (String)map.get("id");
    		}
    	}
    	return null;
    }
        
    public List<ContactInfo> findContacts(String text, int skip, int limit) throws Exception {
    	List<ContactInfo> retval = new Vector();
        Map params = new HashMap();
        params.put("user", text);
        // A skip of -1 and a limit of 0 or less are left out of the request.
        if (skip != -1) {
        	params.put("skip", skip);
        }
        if (limit > 0) {
        	params.put("limit", limit);
        }
        List list = (List)sendCommand("findContact", params);
        for (int i=0; i < list.size(); i++) {
        	ContactInfo contactInfo = new ContactInfo((Map)list.get(i));
        	// A contact already known locally is updated and returned in place of the new object,
        	// so callers share one instance. A status of -1 is raised to 0.
        	ContactInfo contact = findContactByUserId(contactInfo.getUserID());
        	if (contact != null) { // already known
            	contact.updateProperties(contactInfo.getProperties());
            	if (contact.getStatus() == -1) {
            		contact.setStatus(0);
            	}
        	}
        	else {
        		contact = contactInfo;
        		// New contacts from the search get status 0 but are not added to the local
        		// contacts.
        		contact.setStatus(0);
        	}
    		retval.add(contact);
    		// The avatar is loaded unless showavatar is explicitly false; a missing setting still
    		// loads it.
    		if (!Boolean.FALSE.equals(contact.getSettings().get("showavatar"))) {
    			loadAvatar(contact);
    		}
    	}
        return retval;
    }

	public ContactInfo getContact(String id, String ownerid) throws Exception {
        Map map = new HashMap();
        map.put("id", id);
        map.put("owner", ownerid);
        map.put("country", client.getCountryCode());
        Map result = (Map)sendCommand("getContact",map); 
        return addContactInfo(new ContactInfo(result),true);
	}

    public void sendContact(ContactInfo contact, SessionInfo session, int code) throws Exception {
		String contactid = contact.getGlobalId();
		// A contact without a global id is created on the server first, so the message always
		// carries an id, as "name <id>".
		if (contactid == null) {
			contactid = createContact(contact);
		}
		MessageInfo messageInfo = new MessageInfo();
		String content = contact.toString()+" <"+contactid+">";
		messageInfo.setContent(content,10);
		// A code is set only when it is positive.
		if (code > 0) {
			messageInfo.setCode(code);
		}
		sendMessage(messageInfo,session);
	}
     
    public void changePassword(String oldpass, String newpass) throws Exception {
        // The server call comes first; if it throws, no local password is changed.
        Map map = new HashMap();
        map.put("password", newpass);
        map.put("oldpass", oldpass);
        sendCommand("setUserPassword",map);
        ConnectionInfo connectionInfo = server.getConnectionInfo();
        // The connection password is updated only when the connection doesn't log in with the
        // terminal id.
        if (!connectionInfo.getAuthName().equals(client.getTerminalId())) {
        	connectionInfo.setPassword(newpass);
        }
        // The file loader password changes only if it was the old password.
        if (oldpass.equals(fileLoader.getPassword())) {
        	fileLoader.setPassword(newpass);
        }
        // a. keychain
        Map passwords = (Map)localProperties.get("passwords");
        if (passwords != null) {
        	passwords.remove(oldpass);
        	passwords.put(userlogin, hash(newpass));
        }
        // b. resave keystore
        if (keyStore != null) {
    		// The keystore is written again so it opens with the new password.
    		saveKeystore(new File(filedir,".k"), newpass.toCharArray());
    	}
    }
    
    public void addUserContact(Map params) throws Exception {
    	Map result = (Map)sendCommand("addUserContact",params);
    	Integer code = (Integer)result.get("code");
    	// A nonzero result code is raised as an Exception with the server message.
    	if (code.intValue() != 0) {
    		throw new Exception((String)result.get("message"));
    	}
    }
    
    public void updateUserContact(Map properties) throws Exception {
		sendIndication("updateUserContact",properties);
    }
    
    public void removeUserContact(Map properties) throws Exception {
    	sendIndication("removeUserContact",properties);
    }
    
    public void updatePersonalInfo(Map properties) throws Exception {
    	// The file is taken out of the map so it is never sent as a user-info field. An empty map
    	// skips setUserInfo, but objects are always saved.
    	File file = (File)properties.remove("file");
    	toLog("setUserInfo "+properties);
    	if (!properties.isEmpty()) {
    		sendIndication("setUserInfo",properties);
    		myInfo.updateUserDetails(properties);
    	}
    	if (file != null) {
        	putFile("$AVATAR$", file);
        	setAvatar(myInfo, file);
    	}
    	saveObjects();
    }
    
    public void setUserProperties(Map properties) throws Exception {
        sendIndication("setUserProperties",properties);
    }    

    public List<Map> getDevices() throws Exception {
        List<Map> retval = new Vector();
        Map params = new HashMap();
        List list = (List)sendCommand("getDevices", params);
        for (int i=0; i < list.size(); i++) {
        	retval.add((Map)list.get(i));
    	}
        return retval;
    }

    public Map getUserInfo(String userid) throws Exception {
        Map prms = new HashMap();
        prms.put("userid",userid);
		return (Map)sendCommand("getUserInfo",prms);
    }
    
    //NB! contact means partially filled contact
    public ContactInfo getContactInfo( ContactInfo contact ) throws Exception {
        Map params = new HashMap();
        String id = contact.getGlobalId();
        // Lookup order: the global id, unless the contact is a slot or has a serviceid but no user
        // id; then the user id; otherwise the name, details and hash.
        if (id != null && id.length()>0 
        		&& !contact.isSlot() 
        		&& !(contact.getProperty("serviceid")!=null && contact.getUserID()==null)) { 
            params.put("id", id);
        	}
        else {
        	String userid = contact.getUserID();
        	if ( userid != null && userid.length()>0 ) {
           		params.put("userid", userid);
        	}
        	else {
        		contact.setHash();
	        	String name = contact.getName();
	        	if (name !=null && name.length()>0 ) {
	        		params.put("name", name); 
	        	}
	            // Custom details are sent in preference; the user details are used only when there
	            // are no custom details.
	            Map usinfo = contact.getCustomDetailsMap();
	            if ( usinfo.isEmpty() ) {
	            	usinfo = contact.getUserDetailsMap();
	            }
	    		params.put("extid", contact.getLocalId());
	        	params.put("usinfo", usinfo);
	        	params.put("country", client.getCountryCode());
	        	params.put("status", contact.getStatus());
	        	params.put("hash",contact.getHash());
        	}
        }
        Map map = (Map) sendCommand("getContact", params);
        // An empty server answer returns the given contact unchanged and registers nothing.
        if (map.isEmpty()) return contact;
    	ContactInfo contactInfo = new ContactInfo(map);
		// For a non-slot contact, the server copy keeps the local id and merges the local data. A
		// blank server name falls back to the local name.
		if (!contact.isSlot()) {    		
    		contactInfo.setLocalId(contact.getLocalId());
    		contactInfo.update(contact);
    		if ("".equals(contactInfo.getName()) && !"".equals(contact.getName())) {
    			contactInfo.setName(contact.getName());
    		}
        }
        return addContactInfo(contactInfo,true);
    }
    
    public void updateContactStatus( ContactInfo contact, int status ) throws Exception {
        Map prms = new HashMap();
        prms.put("id", contact.getGlobalId());
        prms.put("userid", contact.getUserID());
        String name = contact.getName();
        // An empty name is not sent; a null name is.
        if  ( !"".equals( name ) ) {
            prms.put("name", name);
        }
        prms.put("status", status);
        sendIndication("updateContact", prms);
        contact.setStatus(status);
        saveObjects();
    }
    
    public void updateContactsStatus( Collection<ContactInfo> updated, int status ) throws Exception {
        String id;
        Map prms = new HashMap();
        Set ids = new HashSet();
        Iterator<ContactInfo> itr = updated.iterator();
        while (itr.hasNext()) {
            id = itr.next().getGlobalId();
            // Contacts without a global id are left out of the server call but still get the new
            // local status. No indication is sent when none has an id.
            if (id != null) ids.add(id);
        }
        if (!ids.isEmpty()) {
            prms.put("ids", ids);
            prms.put("status", status);
            sendIndication("updateContacts", prms);
        }
        itr = updated.iterator();
        while (itr.hasNext()) {
            ContactInfo contactInfo = contacts.get(itr.next().getId());
            if (contactInfo != null) {
                contactInfo.setStatus(status);
            }
        }
        saveObjects();
    }
    
    public List<ContactInfo> findContacts( Map prms ) throws Exception {
        List<ContactInfo> retval = new Vector();
        List list = (List)sendCommand("findContacts", prms);
        Map map;
        String userid;
        ContactInfo contact;
        for (int i=0; i < list.size(); i++) {
     	    map = (Map)list.get(i);
     	    userid = (String)map.get("userid");
     	    contact = findContactByUserId(userid);
     	    if (contact != null) {
     	    	contact.updateProperties(map);
     	    } 
     	    else {
     	    	contact = new ContactInfo(map); // New contact
     	    }
     	    retval.add(contact);
     	}
        return retval;
    }

    public List<ContactInfo> findContactsByTag( String key ) {
    	List<String> tags = new Vector();
    	// Example: "#work #home" gives the tags "work" and "home". With no tags, the result is an
    	// empty list and nothing is sent.
    	String[] str = key.split("#");
    	for (int i=0; i<str.length; i++) {
    		String tag = str[i].trim();
    		if (tag.length()>0) {
    			tags.add(tag);
    		}
    	}
    	if (tags.isEmpty()) return new ArrayList<ContactInfo>();
    	try {
    		// 1. Searching by the server
	    	Map prms = new HashMap();
	    	prms.put("tags", tags);
	    	return findContacts(prms);
    	}
    	catch (Exception ex) {
    		ResourceStore.error("findContactsByTag "+key, ex);
    		// 2. local filtering
	    	List<ContactInfo> list = new ArrayList();
	    	Iterator<ContactInfo> itr = contactsIterator();
	    	ContactInfo contact;
	    	while (itr.hasNext()) {
	    		contact = itr.next();
	    		if (contact.hasTag(tags)) {
	    			list.add(contact);
	    		}
	    	}
	    	return list;
    	}
    }

    
    public ContactInfo mergeContacts( ContactInfo contact1, ContactInfo contact2 ) throws Exception {
        Map prms = new HashMap();
        prms.put("cid1", contact1.getUserID());
        prms.put("cid2", contact2.getUserID());
        Map result = (Map)sendCommand("mergeContacts",prms);
        // Returns null if the merged user id isn't known locally.
        return findContactByUserId((String)result.get("userid"));
    }
    
    public String createContact( ContactInfo contact ) throws Exception {
    	String localId = contact.getLocalId();
    	if (localId != null) {
    		// The contact is registered under its local id before the server call, so it stays
    		// registered even if that call fails.
    		synchronized (contacts) {
    			contacts.put(localId, contact);
    		}
    	}
    	Map prms = new HashMap();
        prms.put("id", contact.getGlobalId());
        prms.put("name", contact.getName());
        prms.put("extid", localId);
        prms.put("userid", contact.getUserID());
        prms.put("usinfo",contact.getCustomDetailsMap());
        prms.put("country", client.getCountryCode());
        prms.put("hash", contact.setHash());
        prms.put("status", contact.getStatus());
        String id = (String)sendCommand("createContact", prms);
        contact.setGlobalId(id);
        return id;
    }
    
    public void updateContact( ContactInfo contact ) throws Exception {
        Map prms = new HashMap();
        prms.put("id", contact.getGlobalId());
        prms.put("userid", contact.getUserID());
        prms.put("name", contact.getName());
        prms.put("hash", contact.setHash());
        prms.put("usinfo",contact.getCustomDetailsMap());
        int status = contact.getStatus();
		// A contact in status 3 is sent the same status unblockContact would give: 4 for users,
		// otherwise -1.
		if (status==3) {
			status = contact.isUser()?4:-1;
		}
		prms.put("status", status);
		contact.setUpdating(true);
		sendIndication("updateContact", prms);
        contact.setUpdating(false);
		contact.setStatus(status);
    }
    
    public void deleteContact( ContactInfo contactInfo ) throws Exception {
    	// The contact is removed locally first. The server is told only when it has a global id.
    	removeContactInfo(contactInfo);
        if (contactInfo.getGlobalId() != null) {
            Map params = new HashMap();
            params.put("id", contactInfo.getGlobalId());
            params.put("userid", contactInfo.getUserID());
            sendIndication("deleteContact",params);
            deleteServiceContact(contactInfo);
        }
    }

    public void blockContact( ContactInfo contactInfo ) throws Exception {
        Map params = new HashMap();
        params.put("id", contactInfo.getGlobalId());
        params.put("userid", contactInfo.getUserID());
        params.put("status", 3);
        sendIndication("updateContact",params);
        contactInfo.setStatus(3);
        saveObjects();
    }
    
    public void unblockContact( ContactInfo contactInfo ) throws Exception {
        int status = contactInfo.isUser()?4:-1;
        Map params = new HashMap();
        params.put("id", contactInfo.getGlobalId());
        params.put("userid", contactInfo.getUserID());
        params.put("status", status);
        sendIndication("updateContact",params);
        contactInfo.setStatus(status);
        saveObjects();
    }

    public String createContactGroup( String name, List members ) throws Exception {
        Map params = new HashMap();
        params.put("name", name);
        params.put("members", members);
        String result = (String)sendCommand("createContactGroup", params);
        // The request map itself becomes the stored group, with the id added, so it has the same
        // "id", "name", "members" shape as server groups.
        params.put("id", result);
        contactgroups.put(result, params); // the same as refresh
        saveObjects();
        return result;
    }
    
    public void updateContactGroup( String id, String name, List members ) throws Exception {
        Map params = new HashMap();
        params.put("id",id);
        params.put("name", name);
        params.put("members", members);
        sendIndication("updateContactGroup",params);
        contactgroups.put(id, params); // the same as refresh
        saveObjects();
    }
    
    public void deleteContactGroup( String id ) throws Exception {
        Map params = new HashMap();
        params.put("id", id);
        sendIndication("deleteContactGroup",params);
        contactgroups.remove(id);    // the same as refresh
        saveObjects();
    }
    
    // Queued messages of channel sessions whose name contains the filter
    public List<MessageInfo> getMessageQueue( String filter ) {
    	List list = new ArrayList();
    	Iterator<SessionInfo> itr = sessionsIterator();
    	while (itr.hasNext()) {
    		SessionInfo sessionInfo = itr.next();
    		if (!sessionInfo.isChannel()) {
    			continue;
    		}
    		if (filter != null && filter.length() > 0) {
    			boolean matched = false;
    			// The filter matches when any space-separated word of the session name contains
    			// it.
    			String[] names = sessionInfo.toString().split(" ");
    			for (int j=0; j<names.length; j++) {
    				if (names[j].contains(filter)) {
    					matched = true;
    					break;
    				}
    			}
    			if (!matched) {
    				continue;
    			}
    		}
    		List<MessageInfo> messages = sessionInfo.getMessages();
    		for (int i=0; i<messages.size(); i++) {
    			MessageInfo messageInfo = messages.get(i);
    			// Only messages whose code is exactly 32 count here. Unlike getMessages, this is
    			// not a bit test.
    			if (messageInfo.getCode() == 32) {
    				messageInfo.setSessionId(sessionInfo.getSessionId());
    				list.add(messageInfo);
    			}
    		}
    	}
    	return list;
    }
    
    public List<MessageInfo> getArcMessages( String filter ) {
    	return getMessages(128, filter);
    }
    
    // Messages having all the given code bits, from active sessions whose name contains the filter
    private List<MessageInfo> getMessages( int attributes, String filter ) {
    	List list = new ArrayList();
    	Iterator<SessionInfo> itr = sessionsIterator();
    	while (itr.hasNext()) {
    		SessionInfo sessionInfo = itr.next();
    		if (sessionInfo.getStatus() < 1) {
    			continue;
    		}
    		if (filter != null && filter.length() > 0) {
    			boolean matched = false;
    			String[] names = sessionInfo.toString().split(" ");
    			for (int j=0; j<names.length; j++) {
    				if (names[j].contains(filter)) {
    					matched = true;
    					break;
    				}
    			}
    			if (!matched) {
    				continue;
    			}
    		}
    		List<MessageInfo> messages = sessionInfo.getMessages();
    		for (int i=0; i<messages.size(); i++) {
    			MessageInfo messageInfo = messages.get(i);
    			// All requested bits must be set. Example: with 128, a code of 130 matches and a
    			// code of 2 does not.
    			if ((messageInfo.getCode() & attributes) == attributes) {
    				messageInfo.setSessionId(sessionInfo.getSessionId());
    				list.add(messageInfo);
    			}
    		}
    	}
    	return list;
    }
    
    protected List<SessionInfo> getChannelSessions( String filter ) {
    	List<SessionInfo> list = new ArrayList();
    	Iterator<SessionInfo> iterator = sessionsIterator();
    	while (iterator.hasNext()) {
    		SessionInfo sessionInfo = iterator.next();
    		if (sessionInfo.isChannel()
    				&& (filter == null || filter.length() == 0 || sessionInfo.toString().contains(filter))) {
    			list.add(sessionInfo);
    		}
    	}
    	return list;
    }
    
    protected List<SessionInfo> getExternalSessions( int type, String prefix ) {
    	// prefix must not be null. The match is case-insensitive, either at the start of the name
    	// or at the start of any later word.
    	prefix = prefix.toLowerCase();
    	List<SessionInfo> list = new ArrayList();
    	Iterator<SessionInfo> iterator = sessionsIterator();
    	while (iterator.hasNext()) {
    		SessionInfo session = iterator.next();
    		// Sessions with no loaded messages and a zero message count are skipped.
    		if (session.getMessages().isEmpty() && session.getMessagesCount() == 0) {
    			continue;
    		}
    		String name = session.toString().toLowerCase();
    		int status = session.getStatus();
    		// Type 0 takes whole sessions with status -4 or -3; type 1 takes only -4.
    		if ((type == 0 && (status == -4 || status == -3) || type == 1 && status == -4)
    				&& (prefix.length() == 0 || name.startsWith(prefix) || name.contains(" "+prefix))) {
    			list.add(session);
    			continue;
    		}
    		// Other -3 sessions are returned as a clone holding just their last message of the
    		// given type. If cloning fails, that session is left out.
    		if (status == -3 && (prefix.length() == 0 || name.startsWith(prefix) || name.contains(" "+prefix))) {
    			// a copy of the session holding only its last message of the given type
    			MessageInfo messageInfo = session.getLastMessage(type);
    			if (messageInfo != null) {
    				try {
    					SessionInfo sessionInfo = session.clone();
    					List<MessageInfo> messages = new ArrayList();
    					messages.add(messageInfo);
    					sessionInfo.setMessages(messages);
    					list.add(sessionInfo);
    				}
    				catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}
    	return list;
    }

	public List<SessionInfo> getChats(String text) {
		String first = null;
		String last = null;
		if (text.length() > 0) {
			text = text.toLowerCase();
			// Only the first space splits the query, so "jo sm" gives first "jo" and last "sm" and
			// matches "john smith". A single trailing space is dropped ("jo " becomes "jo"), and a
			// leading space (idx 0) stays part of the text. text must not be null; an empty text
			// matches every session.
			int idx = text.indexOf(' ');
			if (idx == text.length() - 1) {
				text = text.substring(0, idx);
			} else if (idx > 0) {
				first = text.substring(0, idx);
				last = text.substring(idx + 1);
			}
		}
		List<SessionInfo> result = new ArrayList<SessionInfo>();
		for (Iterator<SessionInfo> itr = sessionsIterator(); itr.hasNext();) {
			SessionInfo sessionInfo = itr.next();
			// Status 10 marks a deleted session and is never listed.
			if (sessionInfo.getStatus() == 10) {
				continue;
			}

			MessageInfo last_msg = sessionInfo.getLastChatMessage();
			// One-to-one chats with no message yet are hidden, while groups are always listed.
			if (last_msg == null && !sessionInfo.isGroup()) {
				continue;
			}
			String name = sessionInfo.toString().toLowerCase();
			String fname = name;
			if(first != null){
				int idx = name.indexOf(' ');
				if(idx == -1){
					continue;
				}
				fname = name.substring(0, idx);
				String lname = name.substring(idx + 1);
				if(!fname.startsWith(first) || !lname.startsWith(last)){
					continue;
				}
			} else if (text.length() != 0) {
				if (!(fname.startsWith(text) || fname.contains(" " + text))) {
					continue;
				}
			}
			// The result holds clones that carry only the last message, tagged with compare type 1
			// for chats.
			try {
				SessionInfo s = sessionInfo.clone();
				if (last_msg != null) {
					List<MessageInfo> l = new ArrayList<MessageInfo>();
					l.add(last_msg);
					s.setMessages(l);
				}
				result.add(s);
				s.setCompareType(1);
			} catch (Exception e) {
				toLog(e);
			}
		}
		return result;
	}

	protected List<SessionInfo> getCalls(String text) {
		String first = null;
		String last = null;
		if (text.length() > 0) {
			text = text.toLowerCase();
			int idx = text.indexOf(' ');
			// The query is split the same way as in getChats.
			if (idx == text.length() - 1) {
				text = text.substring(0, idx);
			} else if (idx > 0) {
				first = text.substring(0, idx);
				last = text.substring(idx + 1);
			}
		}
		List<SessionInfo> result = new ArrayList<SessionInfo>();

		for (Iterator iter = sessionsIterator(); iter.hasNext();) {
			SessionInfo sessionInfo = (SessionInfo) iter.next();
			if (sessionInfo.getStatus() == 10 || sessionInfo.getMessages().isEmpty()) {
				continue;
			}
			if (!sessionInfo.canMakeCall()) {
				continue;
			}
			String name = sessionInfo.toString().toLowerCase();
			MessageInfo lastCall = sessionInfo.getLastCall();
			if (lastCall == null) {
				continue;
			}
			String number = lastCall.getCallPartyNumber();
			if (text.length() != 0) {
				if (first != null) {
					int idx = name.indexOf(' ');
					if (idx == -1) {
						continue;
					}
					String fname = name.substring(0, idx);
					String lname = name.substring(idx + 1);
					if (!fname.startsWith(first) || !lname.startsWith(last)) {
						continue;
					}
				} else if (!(name.startsWith(text) || name.contains(" " + text) || ((number != null) && number.contains(text)))) {
					continue;
				}
			}
			// The clone carries only the last call, tagged with compare type 2 for calls.
			try {
				SessionInfo s = sessionInfo.clone();
				List<MessageInfo> l = new ArrayList<MessageInfo>();
				l.add(lastCall);
				s.setMessages(l);
				result.add(s);
				s.setCompareType(2);
			} catch (Exception e) {
				toLog(e);
			}
		}
		return result;
	}

	/**
	 * A party that has a user ID known in numbers is replaced by that shared instance. The session
	 * is then registered as listener on whichever instance stays in the list.
	 */
	protected void checkSessions() throws Exception {
		for (Iterator<SessionInfo> iter = sessionsIterator(); iter.hasNext();) {
			SessionInfo sessionInfo = iter.next();
			List<ContactInfo> parties = sessionInfo.getParties();
			for (int j = 0; j < parties.size(); ++j) {
				ContactInfo party = parties.get(j);
				String userid = party.getUserID();
				if (userid != null) {
					ContactInfo c = numbers.get(userid);
					if (c != null) {
						parties.set(j, c);
						party = c;
					}
				}
				party.addListener(sessionInfo);
			}
		}
	}

	/**
	 * New sessions are collected first and merged under one lock. Status 10 removes an existing
	 * session instead of adding one.
	 */
	protected void initSessions(List list) throws Exception {
		Map<String, SessionInfo> result = new HashMap<String, SessionInfo>();

		for (int i = 0; i < list.size(); ++i) {
			Map res = (Map) list.get(i);
			Integer status = (Integer) res.get("status");
			if (status != null && status.intValue() == 10) {
				// deleted session
				synchronized (sessions) {
					sessions.remove(res.get("id"));
				}
				continue;
			}
			SessionInfo sessionInfo = createSession(res);
			Map msg = (Map) res.get("top");
			if (msg != null) {
				MessageInfo mi = getMessageInfo(msg, sessionInfo);
				sessionInfo.addMessage(mi);

				saveSessionMessage(sessionInfo, mi);
			}
			result.put(sessionInfo.getSessionId(), sessionInfo);
		}
		synchronized (sessions) {
			sessions.putAll(result);
		}
	}

	/**
	 * With sharedocs true, files go to the documents directory, otherwise to the files directory.
	 * A null userid is sent as "*". Each entry needs a Number size and a Long time, or the cast
	 * fails.
	 */
	public List getFiles(final String userid, String[] keys) throws Exception {
		Boolean share =  (Boolean)localProperties.get("sharedocs");
		File dir = (share == null || !share.booleanValue() ? client.getFilesDir() : client.getDocumentsDir());
		Map props = new HashMap();
		String uid = userid;
		if (uid == null) {
			uid = "*";
		}
		props.put("userid", uid);
		if (keys != null) {
			props.put("filters", keys);
		}
		List list = (List)sendCommand("getFiles", props);
		List files = new Vector();
		for (int i = 0; i < list.size(); ++i) {
			Map fileinfo = (Map) list.get(i);
			String id = (String)fileinfo.get("id");
			String owner = (String)fileinfo.get("owner");
			CloudFile cloudFile = new CloudFile(dir, id, owner, getUserId().equals(owner));
			long size = ((Number)fileinfo.get("size")).longValue();   
			cloudFile.setSize(size);
			long time = ((Long)fileinfo.get("time")).longValue();
			cloudFile.setTimestamp(time);
			files.add(cloudFile);
		}
		return files;
	}

	public void loadPreviousMessages(final SessionInfo sessionInfo, final long since, final int limit) {
		if (sessionInfo.getSessionId() == null) {
			return;
		}
		Thread mloader = new Thread() {

			public void run() {
				loadMessages(sessionInfo, since, 0, limit);
			}
		};
		mloader.start();
	}

	/**
	 * Returns how many messages were newly added to the session, or 0 on an empty reply or an
	 * error. A null session hands the raw messages to processMessages instead. till is sent only
	 * when positive.
	 */
	private int loadMessages(SessionInfo sessionInfo, long since, long till, int limit) {
		Map params = new HashMap();
		if (sessionInfo != null) {
			params.put("sessionid", sessionInfo.getSessionId());
			if (sessionInfo.isGroup() || sessionInfo.isPublic()) {
				params.put("groupid", sessionInfo.getDialogId());
			}
		}
		params.put("since", since);
		if (till > 0) {
			params.put("till", till);
		}
		params.put("limit", limit);
		toLog(sessionInfo + " loadMessages: since=" + since + " limit=" + limit);
		try {
			List messages = (List)getMessages(params);
			toLog(sessionInfo + " loadMessages: " + messages.size());
			if (messages.isEmpty()) {
				return 0;
			}
			if (sessionInfo == null) {
				processMessages(messages, false);
				return 0;
			}

			List<MessageInfo> l = new Vector<MessageInfo>();
			for (int i = 0; i < messages.size(); ++i) {
				Map msg = (Map) messages.get(i);
				MessageInfo mi = getMessageInfo(msg, sessionInfo, null, false);
				l.add(mi);
			}
			List<MessageInfo> tosave = sessionInfo.addMessages(l, true);
			// Sessions with status -6 keep loaded messages in memory only.
			if (sessionInfo.getStatus() != -6) {
				saveSessionMessages(sessionInfo, tosave);
			}
			toLog(sessionInfo + " loadMessages: since=" + since + " limit=" + limit + " new=" + messages.size() + " loaded=" + tosave.size() + " total=" + sessionInfo.getMessages().size());
			return tosave.size();
		} catch (Exception e) {
			// On any failure the session is told the load failed, and 0 is returned.
			if (sessionInfo != null) {
				sessionInfo.messageNotLoaded();
			}
			toLog(sessionInfo + " loadMessages - " + e.getMessage());
			return 0;
		}
	}

	public List<Map> getMessages(Map params) throws Exception {
		return (List<Map>) sendCommand("getMessages", params);
	}

	public List<MessageInfo> getMessages(SessionInfo sessionInfo) {
		List<MessageInfo> messages = sessionInfo.getMessages();
		if (sessionInfo.needMore()) {
			loadPreviousMessages(sessionInfo, 0);
		}
		return messages;
	}

	public void loadPreviousMessages(final SessionInfo sessionInfo, final long fromTime) {
		if (sessionInfo.getSessionId() == null) {
			return;
		}
		Thread mloader = new Thread() {
			public void run() {
				loadMessages(sessionInfo, fromTime);
			}
		};
		mloader.start();
	}

	/**
	 * Lifetime is the number of seconds until time, so a reminder due 90 000 ms from now gets 90.
	 * Type 22 keeps this value because sendMessage does not overwrite it.
	 */
	public void sendReminder(SessionInfo sessionInfo, String content, long time) {
		MessageInfo msg = new MessageInfo();
		msg.setContent(content, 22);
		msg.setLifetime((time - System.currentTimeMillis()) / 1000);
		sendMessage(msg, sessionInfo);
	}

	public SessionInfo sendSMS(String number, String text, String trunk) {
		SessionInfo sessionInfo = getSessionForSMS(number);
		sendSMS(sessionInfo, number, text, trunk);
		return sessionInfo;
	}

	/**
	 * The first trunk with sms set to true is used, restricted to the one named trunk when trunk
	 * is non-null. If none matches, trunkid and from are left out of the content. Example:
	 * {"trunkid":"7","from":"Main","number":"...","text":"hi"}.
	 */
	public void sendSMS(SessionInfo sessionInfo, String number, String text, String trunk) {
		MessageInfo msg = new MessageInfo();
		String def = "{";

		List trunks = (List) myInfo.getProperty("trunks");
		for (int i = 0; i < trunks.size(); ++i) {
			Map t = (Map) trunks.get(i);
			String name = (String) t.get("name");
			if (new Boolean(true).equals(t.get("sms")) && (trunk == null || trunk.equals(name))) {
				def += "\"trunkid\":" + "\"" + t.get("oid") + "\"" + "," + "\"from\":" + "\"" + name + "\""+",";
				break;
			}
		}
		// Straight double quotes become typographic quotes; line breaks, backslashes and the other
		// characters that would break the JSON string are escaped.
		text = new String(JsonStringEncoder.getInstance().quoteAsString(text.replace("\"", "\u201c")));
		String content = def + "\"number\":" + "\"" + normalizePhoneNumber(number, null) + "\"" + "," + "\"text\":" + "\"" + text + "\"" + "}";
		msg.setContent(content, 20);
		sendMessage(msg, sessionInfo);
	}

	public SessionInfo sendMMS(String number, File file, String trunk) {
		SessionInfo sessionInfo = getSessionForSMS(number);
		sendMMS(sessionInfo, number, file, trunk);
		return sessionInfo;
	}

	/**
	 * Trunks are picked as in sendSMS, but by the mms flag.
	 */
	public void sendMMS(SessionInfo session, String number, File file, String trunk) {
		FileInfo msg = new FileInfo();
		msg.setFile(file);
		String def = "{";

		List trunks = (List) myInfo.getProperty("trunks");
		for (int i = 0; i < trunks.size(); ++i) {
			Map t = (Map) trunks.get(i);
			String name = (String) t.get("name");
			if (new Boolean(true).equals(t.get("mms")) && (trunk == null || trunk.equals(name))) {
				def += "\"trunkid\":" + "\"" + t.get("oid") + "\"" + "," + "\"from\":" + "\"" + name + "\""+",";
				break;
			}
		}
		String id = file instanceof CloudFile ? ((CloudFile)file).getResourceName() : getUserId() + "-" + file.getName();
		String content = def + "\"number\":" + "\"" + normalizePhoneNumber(number, null) + "\"" + "," + "\"content\":" + "\"" + id + "\"" + "}";
		msg.setContent(content, 20);
		sendMessage(msg, session);
	}

	private void sendFile(File file, SessionInfo sessionInfo) {
		sendFile(file, sessionInfo, 0);
	}

	public void sendFile(File file, SessionInfo sessionInfo, int code) {
		FileInfo msg = new FileInfo();
		msg.setFile(file);
		// Type 7 refers to a file already in the cloud, and sendMessage_ never uploads it. Type 2
		// is uploaded.
		if (file instanceof CloudFile) {
			msg.setContent(((CloudFile)file).getResourceName(), 7);
		} else {
			msg.setContent(file.getName(), 2);
		}
		msg.setCode(code);
		sendMessage(msg, sessionInfo);
	}

	public SessionInfo sendMail(SessionInfo session, String to, String cc, String bc, String from, String subj, String text, String html, List<File> files, FileTransferListener transferListener) throws Exception {
		EmailInfo email = new EmailInfo(to, cc, bc, from, subj, text, html, files);
		return sendMail(session, email);
	}

	public SessionInfo sendMail(SessionInfo session, EmailInfo email) throws Exception {
		// The .eml name comes from the current time in milliseconds. A null session is resolved
		// from the first recipient.
		String fileid = System.currentTimeMillis() + ".eml";
		File file = new File(client.getCacheDir(), fileid);
		email.writeTo(file);
		email.setFile(file);
		if (session == null) {
			session = getSession(email);
		}
		sendMessage(email, session);
		return session;
	}

	/**
	 * Stores the message locally with status -2 and lifetime -1, and never sends it.
	 */
	protected void saveMessage(MessageInfo msg, SessionInfo sessionInfo) throws Exception {
		if (sessionInfo == null) {
			sessionInfo = getSession((EmailInfo)msg);
		}
		msg.setStatus(-2);
		msg.setTime(getServerTime());
		msg.setLifetime(-1);
		msg.setSenderId(getUserId());
		msg.setId(Utils.generateGUID(getServerTime()));

		sessionInfo.addMessage(msg);
		toLog("saveMessage " + msg + " time=" + msg.getTime() + " sid=" + sessionInfo.getSessionId() + " status=" + sessionInfo.getStatus());

		saveSessionMessage(sessionInfo, msg);
	}

	/**
	 * Status -1 marks a message as pending. checkUnsentMessages resends every message still in
	 * that state.
	 */
	protected void sendMessage(MessageInfo msg, SessionInfo sessionInfo) {
		if (msg.getStatus() == 0) {
			msg.setStatus(-1);
		}
		msg.setTime(getServerTime());
		msg.setSenderId(getUserId());
		msg.setId(Utils.generateGUID(getServerTime()));
		if (msg.getType() != 22) {
			msg.setLifetime(sessionInfo.getMessageLifetime());
		}
		sessionInfo.addMessage(msg);
		// try to send

		if (online) {
			new Thread() {
				public void run() {
					try {
						sendMessage_(msg, sessionInfo);
					} catch(Exception e) {
						toLog("sendMessage - " + e);
						String err = e.getMessage();
						// InvalidSession and ChatClosed are final: the message is dropped and the
						// session is set to status 4. Any other error retries in 5 s.
						if (!"InvalidSession".equals(err) && !"ChatClosed".equals(err)) {
							setUnsentTask(5000);
						} else {
							sessionInfo.removeMessage(msg.getId());
							sessionInfo.setStatus(4);
						}
					}
				}
			}.start();
		} else{
			// When offline, the message is persisted and a retry is scheduled.
			toLog("sendMessage " + msg + " state=offline time=" + msg.getTime());
			saveSessionMessage(sessionInfo, msg);
			setUnsentTask(5000);
		}
	}

	private void sendMessage_(MessageInfo msg, SessionInfo sessionInfo) throws Exception {
		String sid = sessionInfo.getSessionId();
		// A session without an ID is resolved first, so the message gets a valid session ID.
		if (sid == null) {
			sessionInfo = getSessionInfo(sessionInfo);
		}
		msg.setSessionId(sessionInfo.getSessionId());
		Map props = msg.getMap();
		// A session with status -1 also sends its parties' user IDs as dest.
		if (sessionInfo.getStatus() == -1) {
			List dest = new ArrayList();
			List<ContactInfo> parties = sessionInfo.getParties();
			for (int i = 0; i < parties.size(); ++i) {
				ContactInfo c = parties.get(i);
				dest.add(c.getUserID());
			}
			props.put("dest", dest);
		}
		if (msg instanceof FileInfo && msg.getType() != 7) {
			FileInfo file2send = ((FileInfo) msg);
			File file = file2send.getFile();
			toLog("sendingFile " + file);
			if (file == null) {
				return;
			}
			File parent = client.getFileDir(file2send);
			// The file is copied into its per-message directory. If the copy fails, the original
			// path is used.
			if (!file.getParentFile().equals(parent)) {
				// copy file to the directory for this file
				File f = new File(parent, file.getName());
				if (Utils.copyFile(file, f)) {
					file = f;
					file2send.setFile(file);
				}
			}
			file2send.addTransfrerListener(sessionInfo);
			file2send.setLoading(true);
			try {
				int res = putFile(file2send);
				if (res == 200) {
					file2send.setLoaded();
				} else {
					file2send.cancel("Error " + res);
				}
			} catch(Exception e) {
				toLog(e.toString());
				file2send.cancel(e.getLocalizedMessage());
				// A missing file, or a message older than 86 400 000 ms (one day), ends with
				// status -3 without throwing, so it is not retried.
				if (e instanceof FileNotFoundException || (getServerTime() - msg.getTime()) > 24L*60*60*1000) {
					// file is missing or the message is older than a day
					file2send.removeTransfrerListener(sessionInfo);
					file2send.setStatus(-3);
					return;
				}
			}
			file2send.removeTransfrerListener(sessionInfo);
			// A cancelled upload throws, so the caller schedules a retry.
			if (file2send.isCancelled()) {
				throw new Exception(file2send.getErrorMessage());
			}
			if (msg instanceof EmailInfo) {
				String fid = getUserId() + "-" + file2send.getFile().getName();
				Map content = (Map)props.get("content");
				content.put("file", fid);
			}
			// When encrypt_data is set, the message then points at the "@"-prefixed copy in the
			// cache directory, named with the message id too, so that files of one name keep their
			// own copies. The source is deleted only if it lies in that same directory.
			File enc = new File(client.getCacheDir(), "@"+msg.getId()+"-"+file.getName());
			String alg = (String)localProperties.get("encrypt_data"); 
			if (alg != null) {
				try {
					saveFile(file, enc, alg);
					file2send.setFile(enc);
					file2send.setLoadedBytes(enc.length());
					file2send.setProperty("file-encrypted", true);
				} catch (Exception e) {
					toLog("saveFile " + file + " - " + e);
				}
				if (file.getParentFile().equals(enc.getParentFile())) {
					file.delete();
				}
			}
		}
		sendIndication("sendMessage_", props);
		// Status moves from pending to sent only after the indication went out.
		if (msg.getStatus() == -1) {
			msg.setStatus(0);
			sessionInfo.notifyMessageUpdated(msg);
		}
		toLog("sendMessage " + msg);
	}

	/**
	 * At most one task is pending; further calls are ignored until it runs.
	 */
	private void setUnsentTask(long time) {
		if (unsentTask == null) {
			unsentTask = new TimerTask() {
				public void run() {
					new Thread() {
						public void run() {
							// The field is cleared before the check so that the check can schedule
							// the next retry. The work runs on its own thread to keep the timer
							// thread free.
							unsentTask = null;
							checkUnsentMessages();
						}
					}.start();
				}
			};
			Utils.getTimer().schedule(unsentTask, time);
		}
	}

	private void checkUnsentMessages() {
		toLog("checkUnsentMessages online="+online);
		// Nothing is rescheduled while offline; a later sendMessage schedules again.
		if (!online) {
			return;
		}
		boolean needTask = false;
		for (Iterator iter = sessionsIterator(); iter.hasNext();) {
			SessionInfo sessionInfo = (SessionInfo) iter.next();
			List<MessageInfo> messages = sessionInfo.getMessages();
			// Walking from the end keeps the remaining indices valid if a message is removed
			// during the loop.
			for (int i = messages.size()-1; i >= 0; --i) {
				MessageInfo msg = messages.get(i);
				if (msg.getStatus() == -1) {
					try {
						sendMessage_(msg, sessionInfo);
					} catch(Exception e) {
						toLog("sendMessage: " + e);
						String err = e.getMessage();
						if ("InvalidSession".equals(err) || "ChatClosed".equals(err)) {
							sessionInfo.removeMessage(msg.getId());
							sessionInfo.setStatus(4);
						} else {
							needTask = true;
						}
					}
				}
			}
			// Read receipts are resent once no new messages remain; their failures are ignored.
			if (sessionInfo.hasRead() && sessionInfo.getNewMessagesCount() == 0) {
				try {
					sendRead(sessionInfo);
				} catch(Exception e) {
				}
			}
		}
		for (Iterator iter = contactsIterator(); iter.hasNext();) {
			ContactInfo contactInfo = (ContactInfo) iter.next();
			if (contactInfo.isUpdating()) {
				try {
					updateContact(contactInfo);
				} catch(Exception e) {
					toLog("updateContact: " + e);
					needTask = true;
				}
			}
		}
		// Any failure other than a final one retries after 30 s.
		if (needTask) {
			setUnsentTask(30000);
		}
	}

	private void getEvents(long since) throws Exception {
		Map params = new HashMap();
		params.put("since", since);
		params.put("now", System.currentTimeMillis());
		// Terminal type and ID are sent only when terminalType is set.
		Integer type = (Integer)localProperties.get("terminalType");
		if (type != null) {
			params.put("type", type);
			params.put("termid", client.getTerminalId());
		}
		Map result = (Map) sendCommand("getEvents", params);
		processEvents(result);
		saveObjects();
	}

	private Map loadSession(String sessionId) throws Exception {
		Map params = new HashMap();
		params.put("sessionid", sessionId);
		return (Map) sendCommand("getSession", params);
	}

	private Map loadGroupSession(String groupid) throws Exception {
		Map params = new HashMap();
		params.put("groupid", groupid);
		return (Map) sendCommand("getSession", params);
	}

	public SessionInfo getSession(EmailInfo emailInfo) throws Exception {
		String to = emailInfo.getTo();
		int idx = to.indexOf(',');
		if (idx == -1) {
			idx = to.indexOf(';');
		}
		if (idx == -1) {
			idx = to.indexOf(' ');
		}
		if (idx != -1) {
			to = to.substring(0, idx).trim();
		}
		ContactInfo contact = null;
		for (Iterator itr = contactsIterator(); itr.hasNext();) {
			ContactInfo c = (ContactInfo)itr.next();
			if (c.hasEmail(to)) {
				contact = c;
				break;
			}
		}
		// An unknown address gets a new contact holding it as its Email detail.
		if (contact == null) {
			contact = new ContactInfo();
			contact.addCustomDetail("Email", to);
		}
		return getSession(contact);
	}

	public SessionInfo getSession(ContactInfo contactInfo) {
		SessionInfo session = findSession(contactInfo);
		// A session with status 5 is replaced by a new one. A contact in state -1 gives the new
		// session status -3.
		if (session == null || session.getStatus() == 5) {
			session = new SessionInfo();
			session.addParty(contactInfo);
			if (contactInfo.getState() == -1) {
				session.setStatus(-3);
			}
		}
		toLog(contactInfo + " getSession=" + session + " STATUS="+session.getStatus());
		return session;
	}

	public SessionInfo getSession(Collection<ContactInfo> contacts) throws Exception {
		SessionInfo session = findSession(contacts);
		if (session == null) {
			// More than one contact creates a group-style session (third argument 1).
			if (contacts.size() > 1) {
				session = createSession(contacts, null, 1);
			} else {
				session = createSession(contacts, null);
			}
		}
		return session;
	}

	/** Creates new session to chat with one or more contacts */
	public SessionInfo createSession(Collection<ContactInfo> parties, String title) throws Exception {
		if( parties.isEmpty() ){
			try{ throw new Exception(); }
			catch(Exception e){ e.printStackTrace(); throw e; }
		}
		// An empty party list stops here with a printed stack trace, and the exception is rethrown
		// to the caller, so nothing is sent to the server.
		int status;
		if( parties.size() != 1 ){
			status = 3;
		}
		else {
			ContactInfo contact = parties.iterator().next();
			if( contact.getState() == -1 ){
				if( !contacts.containsKey(contact.getId()) ){
					// A single party with state -1 that is not in the contact map gets a local
					// session with no session id, and the server is not contacted. openSession and
					// sendSessionUpdate register such a session later through getSessionInfo,
					// because its id is null.
					SessionInfo sessionInfo = new SessionInfo();
					sessionInfo.addParty(contact);
					return sessionInfo;
				}
				status = -3;
			}
			else status = 0;
		}
		return createSession(parties, title, status);
	}

	/** Registers the session on the server and returns the session object kept for it */
	private SessionInfo getSessionInfo(SessionInfo sessionInfo) throws Exception {
		if( sessionInfo.getParties().isEmpty() ){
			try{ throw new Exception(); }
			catch(Exception e){ e.printStackTrace(); throw e; }
		}
		List parties = new Vector(), contacts = new Vector();
		Iterator<ContactInfo> it = sessionInfo.getParties().iterator();
		while( it.hasNext() ){
			ContactInfo contact = it.next(), ci;
			String userid = contact.getUserID();
			if( userid != null ) ci = findContact(userid);
			else ci = getContactInfo(contact);
			parties.add(ci.getUserID());
			contacts.add(ci);
		}
		sessionInfo.setParties(contacts);
		int status = sessionInfo.getStatus();
		// A status of 0 with more than one party is sent as 3, as in the public createSession.
		if( parties.size() > 1 && status == 0 )
			status = 3;
		Map params = new HashMap();
		params.put("parties", parties);
		params.put("status", status);
		params.put("myname", myInfo.toString());
		Map map = (Map)sendCommand("createSession", params);
		String sessionId = (String)map.get("id");
		// The server may answer with an id that is already known. In that case the stored object
		// is kept, the new messages and listeners are moved onto it, and the caller must go on
		// with the returned object rather than the one passed in. sessionCreated fires only for a
		// new session, where sessionInfo and session are the same object.
		SessionInfo session = sessions.get(sessionId);
		boolean isnew = session == null;
		if( isnew ){
			session = sessionInfo;
			session.setSessionId(sessionId);
			session.setCreated(getServerTime());
			synchronized( sessions ){
				sessions.put(sessionId, session);
			}
		}
		else { // attach the new messages
			session.addMessages(sessionInfo.getMessages(), false);
			session.setSessionEventListeners(sessionInfo.getSessionEventListeners());
		}
		String dialogid = (String)map.get("dialogid");
		if( dialogid != null ) session.setDialogId((String)map.get("dialogid"));
		String description = (String)map.get("description");
		if( description != null ) session.setDescription(description);
		String subject = (String)map.get("subject");
		if( subject != null ) session.setSubject(subject);
		if( isnew ) client.sessionCreated(sessionInfo);
		return session;
	}

	/**
	 * Creates chat session
	 * @param subject Name of the session
	 * @param status Initial session status; -1 leaves it to the server
	 * @param parties Parties which will be added to the session
	 * @return The created chat session
	 */
	protected SessionInfo createSession(Collection<ContactInfo> parties,
				String subject, int status) throws Exception {
		List toParties = new Vector(), contacts = new Vector();
		Iterator<ContactInfo> it = parties.iterator();
		while( it.hasNext() ){
			ContactInfo contactInfo = it.next();
			String userid = contactInfo.getUserID();
			if( userid == null ){
				contactInfo = getContactInfo(contactInfo);
				userid = contactInfo.getUserID();
			}
			// Contacts still without a user id after lookup are left out of both lists, so the
			// server and the local session get the same parties.
			if( userid != null ){
				toParties.add(userid);
				contacts.add(contactInfo);
			}
		}
		Map params = new HashMap();
		params.put("parties", toParties);
		// -1 leaves the status out of the request.
		if( status != -1 )
			params.put("status", status);
		if( subject != null && subject.length() > 0 )
			params.put("name", subject);
		params.put("myname", myInfo.toString());
		Map result = (Map)sendCommand("createSession", params);
		SessionInfo sessionInfo = createSessionInfo(result, contacts, subject,
							status);
		client.sessionCreated(sessionInfo);
		return sessionInfo;
	}

	protected SessionInfo createPublic(String title, Collection<ContactInfo> members,
			String description, File image) throws Exception {
		long ts = getServerTime();
		String imageId = null;
		if( image != null ){
			// The image is stored under a GUID derived from server time. Only a 200 reply keeps
			// it, as user id, '-' and GUID, for example "u1" and "g7" give "u1-g7". Any other
			// status creates the public session without an image.
			imageId = Utils.generateGUID(ts);
			int result = putFile(imageId, image);
			if( result == 200 ) imageId = getUserId() + '-' + imageId;
			else imageId = null;
		}
		if( description == null ) description = "";
		Map params = new HashMap();
		params.put("name", title);
		params.put("image", imageId);
		params.put("description", description);
		if( members != null && !members.isEmpty() ){
			// A set, so a user id that appears twice is sent once.
			Collection parties = new HashSet();
			Iterator<ContactInfo> itr = members.iterator();
			while( itr.hasNext() )
				parties.add(itr.next().getUserID());
			params.put("members", parties);
		}
		Map result = (Map)sendCommand("createPublic", params);
		// No local parties, and status 3. Dialog type 2 is what setSessionProperty checks for
		// before treating nodisturb as the public signed flag.
		SessionInfo sessionInfo = createSessionInfo(result, new ArrayList(),
						title, 3);
		sessionInfo.setDialogType(2);
		sessionInfo.setAdmins((List)result.get("admins"));
		sessionInfo.setDescription(description);
		if( imageId != null ) setAvatar(sessionInfo, image);
		client.sessionCreated(sessionInfo);
		return sessionInfo;
	}

	/** Gets public sessions from the server */
	protected List<SessionInfo> getPublicSessions() throws Exception {
		List result = new ArrayList();
		Map params = new HashMap();
		List list = (List)sendCommand("getPublicSessions", params);
		for( int i = 0; i < list.size(); i++ ){
			Map map = (Map)list.get(i);
			SessionInfo sessionInfo = createSession(map);
			result.add(sessionInfo);
			if( sessionInfo.getImageId() != null )
				loadAvatar(sessionInfo);
		}
		return result;
	}

	protected void setPublicStatus(SessionInfo session, boolean signed)
						throws Exception {
		Map params = new HashMap();
		params.put("id", session.getSessionId());
		params.put("signed", signed);
		boolean adm = session.isPublic() &&
			session.getAdmins().contains(getUserId());
		if( signed && adm ) params.put("admin", true);
		sendIndication("setPublicStatus", params);
		// Signed by an admin gives 3, signed by a non-admin gives 2, unsigned gives 5.
		session.setStatus(signed ? (adm ? 3 : 2) : 5);
	}

	/** Removes the public session; can only be done by the administrator */
	protected void deletePublic(SessionInfo session) throws Exception {
		toLog("deletePublic " + session + " admins=" + session.getAdmins() +
			" userid=" + getUserId());
		// The admin check happens before anything is sent to the server.
		if( !session.getAdmins().contains(getUserId()) )
			throw new Exception("InsuffiencePermissions");
		Map params = new HashMap();
		params.put("dialogid", session.getDialogId());
		sendIndication("deletePublic", params);
		saveObjects();
	}

	protected List<ContactInfo> getPublicMembers(SessionInfo session)
						throws Exception {
		Map params = new HashMap();
		params.put("dialogid", session.getDialogId());
		List result = (List)sendCommand("getPublicMembers", params);
		List<ContactInfo> contacts = new ArrayList();
		for( int i = 0; i < result.size(); i++ ){
			String userid = (String)result.get(i);
			contacts.add(findContact(userid));
		}
		return contacts;
	}

	public void setSessionProperty(SessionInfo session, String key, Object value)
						throws Exception {
		// For a public dialog (type 2) nodisturb is inverted into the signed flag: nodisturb true
		// means unsigned. Other dialog types send the property with the session update.
		if( key.equals("nodisturb") ){
			if( session.getDialogType() == 2 )
				setPublicStatus(session, !((Boolean)value).booleanValue());
			else updateSessionProperty(session, key, value);
		}
		else if( key.equals("messageTTL") ){
			Map params = new HashMap();
			params.put("sessionid", session.getSessionId());
			params.put("messagettl", value);
			sendCommand("updateSession", params);
			// The value must be an Integer. The local lifetime changes only after the server
			// accepted the update.
			session.setMessageLifetime(((Integer)value).intValue());
			saveObjects();
		}
		else {
			// Other keys are kept and saved locally only; nothing is sent.
			session.setProperty(key, value);
			saveObjects();
		}
	}

	public void updateSessionProperty(SessionInfo session, String key,
			Object value) throws Exception {
		// If the update fails, the old value is put back, so the local property matches what the
		// server last accepted.
		Object oldval = session.getProperty(key);
		try {
			session.setProperty(key, value);
			sendSessionUpdate(session, -1, null, false);
		}
		catch(Exception e){
			session.setProperty(key, oldval);
			throw e;
		}
	}

	private SessionInfo createSessionInfo(Map map, Collection<ContactInfo> parties,
				String subject, int status){
		String sessionId = (String)map.get("id");
		// The server reply may carry the identifier under "id" or under "sessionid".
		if( sessionId == null ) sessionId = (String)map.get("sessionid");
		SessionInfo sessionInfo = new SessionInfo();
		sessionInfo.setSessionId(sessionId);
		String dialogid = (String)map.get("dialogid");
		if( dialogid != null ) sessionInfo.setDialogId(dialogid);
		Integer type = (Integer)map.get("type");
		if( type != null ) sessionInfo.setDialogType(type.intValue());
		String description = (String)map.get("description");
		if( description != null ) sessionInfo.setDescription(description);
		String dlgsubject = (String)map.get("subject");
		if( dlgsubject != null ) sessionInfo.setSubject(dlgsubject);
		if( subject != null ) sessionInfo.setName(subject);
		sessionInfo.setStatus(status);
		long time = getServerTime();
		sessionInfo.setCreated(time);
		sessionInfo.setLastUpdated(time);
		List parties2 = (List)map.get("parties");
		// Only parties whose user id the server echoed back are added. Without a "parties" list in
		// the reply, the session starts with none.
		if( parties2 != null && !parties2.isEmpty() ){
			Iterator<ContactInfo> itr = parties.iterator();
			while( itr.hasNext() ){
				ContactInfo contact = itr.next();
				if( parties2.contains(contact.getUserID()) )
					sessionInfo.addParty(contact);
			}
		}
		synchronized( sessions ){
			sessions.put(sessionInfo.getSessionId(), sessionInfo);
		}
		return sessionInfo;
	}

	/** Updates properties of chat session
	 * @param event -1 to update the properties only, 0 to replace the parties,
	 * 1 to add the given parties, any other value to remove them
	 * @param parties Affected parties, may be null
	 * @param uploadAvatar Uploads the session avatar first when set
	 */
	public void sendSessionUpdate(SessionInfo session, int event,
			Collection<ContactInfo> parties, boolean uploadAvatar) throws Exception {
		String id = session.getSessionId();
		// Registering replaces the session with the object kept under the server id, so every
		// later step uses that object and not the argument.
		if( id == null ) session = getSessionInfo(session);
		String img = null;
		if( uploadAvatar && session.hasAvatar() ){
			int status = putFile(session.getSessionId(), getAvatar(session));
			toLog("uploadIcon " + session + " len=" + session.getImageFile().length() + " status=" + status);
			// Same image id form as in createPublic: user id, '-', then the session id. Only a
			// 200 reply keeps it.
			if( status == 200 ) img = getUserId()+'-'+session.getSessionId();
		}
		Map params = new HashMap();
		params.put("sessionid", session.getSessionId());
		String name = session.getName();
		if( name != null && name.length() > 0 )
			params.put("name", name);
		if( img != null )
			params.put("image", img);
		String description = session.getDescription();
		if( description != null )
			params.put("description", description);
		params.put("properties", session.getProperties());
		List admins = session.getAdmins();
		if( admins != null ) params.put("admins", admins);
		if( parties != null && event != -1 ){
			List parties2 = new Vector();
			Iterator<ContactInfo> it = parties.iterator();
			while( it.hasNext() ) parties2.add(it.next().getUserID());
			params.put("event", event);
			if( event == 0 )
				params.put("parties", parties2);
			else if( event == 1 )
				params.put("add", parties2);
			else params.put("remove", parties2);
		}
		sendCommand("updateSession", params);
		if( img != null ){
			session.setImageId(img);
			session.setImageTimestamp(getServerTime());
		}
		// Local parties change only after updateSession returned. Event 0 clears the list before
		// adding, and any event other than 0 and 1 removes by user id.
		if( parties != null && event != -1 ){
			if( event == 0 )
				session.getParties().clear();
			Iterator<ContactInfo> it = parties.iterator();
			while( it.hasNext() ){
				if( event != 0 && event != 1 ) session.removeParty(it.next().getUserID());
				else session.addParty(it.next());
			}
		}
		toLog(session + "(" + session.hashCode() + ") updateSession params=" + params +
			" STATUS=" + session.getStatus() + " parties=" + session.getParties());
		saveObjects();
	}

	/** Opens the session on the server, registering it there first if it has no identifier yet */
	public void openSession(SessionInfo sessionInfo) throws Exception {
		String id = sessionInfo.getSessionId();
		if( id == null ) sessionInfo = getSessionInfo(sessionInfo);
		Map params = new HashMap();
		params.put("sessionid", sessionInfo.getSessionId());
		sendCommand("openSession", params);
		// Status 0 is set only after the server accepted openSession.
		sessionInfo.setStatus(0);
		saveObjects();
	}

	public void closeSession(SessionInfo sessionInfo, boolean purge) throws Exception {
		if( sessionInfo.getSessionId() == null ){
			sessions.remove(null);
			return;
		}
		if( purge && sessionInfo.getStatus() == 3 ){}
		Map params = new HashMap();
		params.put("sessionid", sessionInfo.getSessionId());
		params.put("delete", purge);
		sendIndication("closeSession", params);
		sessionInfo.setStatus(5);
		// Purging also drops the session's local data; the session ends with status 5 either way.
		if( purge ) sessionDeleted(sessionInfo.getSessionId());
	}

	/** Gets message from server
	 * @param messageid Identifier of the message
	 * @return Message is returned as MessageInfo object.
	 */
	public MessageInfo getMessage(String messageid, SessionInfo session) throws Exception {
		Map smap = new HashMap();
		smap.put("id", messageid);
		Map map = (Map)sendCommand("getMessage", smap);
		return getMessageInfo(map, session);
	}

	/** Gets users which received the message and message delivery time
	 * @return Java Map object: key is user identifier, value is message delivery time
	 */
	public Map getMessageStatus(String messageid) throws Exception {
		Map smap = new HashMap();
		smap.put("messageid", messageid);
		List list = (List)sendCommand("getMessageStatus", smap);
		Map retval = new HashMap();
		for( int i = 0; i < list.size(); i++ ){
			Map map = (Map)list.get(i);
			String userid = (String)map.get("userid");
			// The own user is left out. "delivered" must be numeric and is stored as a Long.
			if( !userid.equals(getUserId()) ){
				Long deliveryTime = ((Number)map.get("delivered")).longValue();
				retval.put(userid, deliveryTime);
			}
		}
		return retval;
	}

	private void sendDeliveryReport(SessionInfo session, MessageInfo message)
				throws Exception {
		// Reports are sent unless the property is explicitly false; an unset property means send.
		Boolean b = (Boolean)localProperties.get("senddeliveryreport");
		if( b != null && !b.booleanValue() ) return;
		Map smap = new HashMap();
		smap.put("messageid", message.getId());
		smap.put("sessionid", session.getSessionId());
		sendIndication("messageDelivered", smap);
		message.setDeliveryTime(getServerTime()); // set the delivery on this side
	}

	private void sendDeliveryReport(SessionInfo session, List<MessageInfo> messages)
				throws Exception {
		Boolean b = (Boolean)localProperties.get("senddeliveryreport");
		if( b != null && !b.booleanValue() ) return;
		List messageIds = new ArrayList();
		for( int i = 0; i < messages.size(); i++ )
			messageIds.add(messages.get(i).getId());
		toLog(session + " sendDeliveryReport: messageIds=" + messageIds);
		Map smap = new HashMap();
		smap.put("messageid", messageIds);
		smap.put("sessionid", session.getSessionId());
		sendIndication("messageDelivered", smap);
		for( int i = 0; i < messages.size(); i++ )
			messages.get(i).setDeliveryTime(getServerTime()); // set the delivery on this side
	}

	public void sendRead(final SessionInfo session){
		// Read marks are set at once on the caller's thread, and the network call runs on a new
		// thread. readSent and saving happen only after the indication succeeded; a failure is
		// only logged.
		final List<MessageInfo> messages = session.setRead(getServerTime());
		toLog(session + " sendRead messages=" + messages.size());
		// Nothing to report when no message became read and no read mark is pending.
		if( messages.isEmpty() && !session.hasRead() ) return;
		new Thread(){
			public void run(){
				try {
					sendRead(session.getSessionId());
					session.readSent();
					if( !messages.isEmpty() )
						saveSessionMessages(session, messages);
				}
				catch(Exception e){
					toLog(session + " sendRead - " + e);
				}
			}
		}.start();
	}

	private void sendRead(String sessionid) throws Exception {
		Map smap = new HashMap();
		smap.put("sessionid", sessionid);
		sendIndication("messageRead", smap);
	}

	public void clearMissedCallsIndication(){
		Map toSave = new HashMap();
		// Sessions are locked only while clearing in memory; saving to files happens after the
		// lock is released.
		synchronized( sessions ){
			Iterator<SessionInfo> itr = sessions.values().iterator();
			while( itr.hasNext() ){
				SessionInfo sessionInfo = itr.next();
				List<MessageInfo> messages = sessionInfo.clearMissedCalls();
				if( !messages.isEmpty() )
					toSave.put(sessionInfo, messages);
			}
		}
		if( !toSave.isEmpty() ){
			Iterator itr = toSave.keySet().iterator();
			while( itr.hasNext() ){
				SessionInfo sessionInfo = (SessionInfo)itr.next();
				List<MessageInfo> messages = (List)toSave.get(sessionInfo);
				saveSessionMessages(sessionInfo, messages);
			}
			saveObjects();
		}
	}

	public void sendTypingIndication(String sessionid, boolean state) throws Exception {
		HashMap map = new HashMap();
		map.put("sessionid", sessionid);
		map.put("typing", state);
		sendIndication("messageTyped", map);
	}

	public void updateMessage(SessionInfo session, MessageInfo messageInfo) throws Exception {
		Map prms = new HashMap();
		prms.put("sessionid", session.getSessionId());
		prms.put("id", messageInfo.getId());
		int code = messageInfo.getCode();
		if( getUserId().equals(messageInfo.getSenderId()) ){
			prms.put("content", messageInfo.getContent());
			// Only the sender's own edit carries new content, flagged with bit 0x200; others send
			// just the code.
			code = code | 0x200;
		}
		prms.put("code", code);
		sendIndication("updateMessage", prms);
	}

	public void deleteMessage(SessionInfo session, MessageInfo message) throws Exception {
		if( message.canBeDeleted() ){
			// Messages with status -1 or lower are removed locally without telling the server.
			if( message.getStatus() > -1 ){
				Map prms = new HashMap();
				prms.put("id", message.getId());
				sendIndication("deleteMessage", prms);
			}
			session.removeMessage(message.getId());
			removeSessionMessage(session, message);
		}
		else {
			List<MessageInfo> messages = new Vector();
			messages.add(message);
			removeMessages(session, messages);
		}
	}

	public void deleteMessages(SessionInfo session) throws Exception {
		Map prms = new HashMap();
		prms.put("sessionid", session.getSessionId());
		sendIndication("deleteMessages", prms);
		session.removeAllMessages();
		// Also deletes the file kept under the session id in filedir.
		new File(filedir, session.getSessionId()).delete();
	}

	public void removeCalls(String sessionid) throws Exception {
		Map map = new HashMap();
		if( sessionid != null ){
			SessionInfo session = sessions.get(sessionid);
			map.put(session, session.getCalls());
		}
		else {
			Iterator itr = sessionsIterator();
			while( itr.hasNext() ){
				SessionInfo session = (SessionInfo)itr.next();
				map.put(session, session.getCalls());
			}
		}
		List messageIds = new ArrayList();
		Iterator itr = map.values().iterator();
		while( itr.hasNext() ){
			List calls = (List)itr.next();
			for( int i = 0; i < calls.size(); i++ )
				messageIds.add(((MessageInfo)calls.get(i)).getId());
		}
		if( messageIds.isEmpty() ) return;
		Map prms = new HashMap();
		prms.put("messages", messageIds);
		// When calls of all sessions are removed, sessionid is null in the request.
		prms.put("sessionid", sessionid);
		sendIndication("removeMessages", prms);
		itr = map.keySet().iterator();
		while( itr.hasNext() ){
			SessionInfo session = (SessionInfo)itr.next();
			session.removeCalls();
			removeSessionMessages(session, (List)map.get(session));
		}
	}

	/** Removes messages from session; pass null to remove all session messages */
	public void removeMessages(SessionInfo session,
		List<MessageInfo> messages) throws Exception {
		Map prms = new HashMap();
		// With no session, or one with status -5, the owning group or channel is found by the
		// first message's id. If none matches, a missing session is taken from the first
		// message's session id. Without any, sessionid is left out, and all local messages are
		// removed further down only when no messages are given.
		if( (session == null || session.getStatus() == -5) &&
				messages != null && !messages.isEmpty() ){
			Iterator<SessionInfo> itr = sessionsIterator();
			while( itr.hasNext() ){
				SessionInfo sessionInfo = itr.next();
				if( sessionInfo.isGroup() || sessionInfo.isChannel() ){
					MessageInfo mess = sessionInfo.getMessage(messages.get(0).getId());
					if( mess != null ){
						session = sessionInfo;
						break;
					}
				}
			}
			if( session == null )
				session = sessions.get(messages.get(0).getSessionId());
		}
		if( session != null )
			prms.put("sessionid", session.getSessionId());
		List ids = new Vector();
		if( messages != null ){
			for( int i = 0; i < messages.size(); i++ )
				ids.add(messages.get(i).getId());
			prms.put("messages", ids);
		}
		sendIndication("removeMessages", prms);
		if( session != null ){
			if( messages == null )
				session.removeAllMessages();
			else for( int i = 0; i < ids.size(); i++ )
				session.removeMessage((String)ids.get(i));
			removeSessionMessages(session, messages);
		}
		else if( ids.isEmpty() ) removeAllMessages();
	}

	/** Marks messages on the server with the given code */
	public void markMessages(SessionInfo session, List<MessageInfo> messages, int code) throws Exception {
		Map prms = new HashMap();
		if( session == null ){
			Iterator<SessionInfo> itr = sessionsIterator();
			while( itr.hasNext() ){
				SessionInfo sessionInfo = itr.next();
				if( sessionInfo.isGroup() || sessionInfo.isChannel() ){
					// Here messages must be non-empty, because the owning session is looked up by
					// the first message's id.
					MessageInfo mess = sessionInfo.getMessage(messages.get(0).getId());
					if( mess != null ){
						session = sessionInfo;
						break;
					}
				}
			}
		}
		if( session != null )
			prms.put("sessionid", session.getSessionId());
		prms.put("code", code);
		if( messages != null ){
			// A single deletable message marked with code 1 goes as updateMessage with its id
			// instead of markMessages.
			if( code == 1 && messages.size() == 1 ){
				MessageInfo message = messages.get(0);
				if( message.canBeDeleted() ){
					prms.put("id", message.getId());
					sendIndication("updateMessage", prms);
					return;
				}
			}
			List ids = new Vector();
			for( int i = 0; i < messages.size(); i++ ){
				MessageInfo message = messages.get(i);
				ids.add(message.getId());
				if( code == 128 )
					message.setStatus(2);
			}
			prms.put("messages", ids);
		}
		sendIndication("markMessages", prms);
	}

	protected void removeCallHistory(String sessionid) throws Exception {
		SessionInfo sessionInfo = sessions.get(sessionid);
		// Nothing is sent when the session has no call history to remove.
		List ids = sessionInfo.removeCallHistory();
		if( ids.isEmpty() ) return;
		Map prms = new HashMap();
		prms.put("sessionid", sessionid);
		prms.put("messages", ids);
		sendIndication("removeMessages", prms);
	}

	public void sendState(int state, String note, int timeout, String termid)
				throws Exception {
		toLog("sendState " + state + " termid=" + termid);
		// State 0 unregisters instead of sending a state.
		if( state == 0 ) unregister();
		else {
			if( !online ){
				// When offline and not reconnecting, this signs in and waits 500 ms for the
				// connection. A connection still not online after that fails with NotConnected.
				if( !server.isReconnecting() ){
					signIn(client.getServerAddress());
					try { Thread.sleep(500); }
					catch(Exception e){}
				}
				if( !online && state != 0 )
					throw new Exception("NotConnected");
			}
			// state 5 is sent as state 4 with the call-from-phone flag set
			boolean callFromPhone = state == 5;
			if( callFromPhone ) state = 4;
			sendStateIndication(state, note, timeout, termid);
			// Remembers locally whether state 4 was requested as 5.
			localProperties.put("callfromphone", callFromPhone);
			saveProperties();
		}
	}

  
  public void sendStateIndication(int state, String note, int timeout, String termid) throws Exception {
    Map params = new HashMap();
    params.put("state",state);
    params.put("note",note);
    params.put("termid", termid);
    // A timeout of zero or less is not sent.
    if (timeout > 0)
      params.put("timeout", timeout);
    sendIndication("setState", params);
  }
  
  /**
   * A new session is built from the comment fields but is not put in the sessions map. The owner
   * is added as a second party unless it is this user.
   */
  protected SessionInfo getPostSession(Map commentInfo) {
    String sessionid = (String)commentInfo.get("sessionid");
    SessionInfo sessionInfo = sessions.get(sessionid);
    if (sessionInfo == null) {
      sessionInfo = new SessionInfo();
      sessionInfo.setSessionId(sessionid);
      ContactInfo contact = findContact((String)commentInfo.get("userid"));
      sessionInfo.setName((String)commentInfo.get("name"));
      sessionInfo.addParty(contact);
      sessionInfo.setSubject((String)commentInfo.get("subject"));
      sessionInfo.setDescription((String)commentInfo.get("serviceid"));
      String ownerid = (String)commentInfo.get("owner");
      if ((ownerid != null) && !ownerid.equals(getUserId())) 
          sessionInfo.addParty(findContact(ownerid));
      sessionInfo.setProperty("post", commentInfo.get("post"));
      sessionInfo.setProperty("postid", commentInfo.get("postid"));
      sessionInfo.setStatus(-6); 
    }
    return sessionInfo;
  }
  
  protected SessionInfo getSession(ContactInfo contact, Activity activity) {
    String id = activity.getSessionId();
    SessionInfo sessionInfo = sessions.get(id);
    if (sessionInfo == null) {
      sessionInfo = new SessionInfo();
      sessionInfo.setSessionId(id);
      sessionInfo.setName(contact.toString());
      sessionInfo.addParty(contact);
      String ownerid = activity.getOwnerId();
      if ((ownerid != null) && !ownerid.equals(getUserId())) 
          sessionInfo.addParty(findContact(ownerid));
      sessionInfo.setStatus(-6); 
    }
    return sessionInfo;
  }
  
  protected SessionInfo getChatRequest(MessageInfo message) throws Exception {
    String senderid = message.getSenderId();
    ContactInfo contact = findContact(senderid);
    // Message code 32 gives status -5, any other code -6. The session gets no id.
    int status = (message.getCode() == 32) ? -5 : -6;
    SessionInfo sessionInfo = new SessionInfo();      
    sessionInfo.addParty(contact);
    sessionInfo.addMessage(message);
    sessionInfo.setStatus(status);  
    return sessionInfo;
  }
  
  protected SessionInfo acceptChatRequest(MessageInfo message) throws Exception {
    Map params = new HashMap();
    String id = message.getId();
    params.put("id", id);
    Map map = (Map)sendCommand("acceptChatRequest", params);
    SessionInfo sessionInfo = null;
    Iterator<SessionInfo> itr = sessionsIterator();
    while (itr.hasNext()) {
      SessionInfo session = itr.next();
      if (session.isChannel() && (session.getMessage(id) != null)) {
        sessionInfo = session;
        break;
      }
    }
    toLog("acceptChatRequest channel=" + sessionInfo);
    // The 0x10 bit is set and the channel session is notified before the server reply is checked.
    // The channel therefore shows the message as handled even when the request went to someone
    // else.
    message.setCode(message.getCode() | 0x10);
    if (sessionInfo != null)
      sessionInfo.notifyMessageUpdated(message);
    // An empty reply means the request was already assigned. The exception is thrown only after
    // the channel has been updated.
    if (map.isEmpty())
      throw new Exception("RequestAlreadyAssigned");
    String sessionId = (String)map.get("id");
    SessionInfo session = sessions.get(sessionId);
    toLog("acceptChatRequest session=" + session);
    if (session == null)  {
      session = createSession(map);
      // The insert takes the lock on the sessions map, so other code that locks the same map sees
      // either no entry or the complete session.
      synchronized(sessions) {
        sessions.put(session.getSessionId(), session);
      }
    }
    session.addMessage(message);
    List messages = (List)map.get("messages");
    if (messages != null) {
      for (int i=0; i < messages.size(); i++) {
        String mid = (String)messages.get(i);
        // The accepted message was already added above, so it is skipped here to avoid adding it
        // twice. Other ids are copied only if the channel session still holds them.
        if (!mid.equals(message.getId()) && (sessionInfo != null)) {
          MessageInfo mess = sessionInfo.getMessage(mid);
          if (mess != null) {
            session.addMessage(mess);
          }
        }
      }
    }       
    return session;
  }
  
  protected SessionInfo getActivitySession(MessageInfo message) throws Exception {
    Map params = new HashMap();
    params.put("messageid", message.getId());
    // The session is looked up by the id the server returns for the message.
    Map map = (Map)sendCommand("getActivitySession", params);
    String sessionId = (String)map.get("sessionid");
    return getSession(sessionId);
  }
  
  public void transferSession(SessionInfo sessionInfo, ContactInfo contactInfo) throws Exception {
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    params.put("userid", contactInfo.getUserID());
    sendIndication("transferSession", params);
  }
  
  
  protected List getActivitySubjects(int category) {
    try {
      Map params = new HashMap();
      // A category of -1 sends no filter. On failure the cached list becomes an empty Vector, so
      // null is never returned from the failure path.
      if (category != -1)
        params.put("category", Integer.valueOf(category));
      subjects = (List)sendCommand("getActivitySubjects", params);
    } catch (Exception e) {
      subjects = new Vector();
    }
    return subjects;
  }
  
  protected List<String> getTags() {
    try {
      tags  = (List)sendCommand("getTags", new HashMap());
    } catch (Exception e) {
      tags = new Vector();
    }
    return tags;
  }
  
  protected void getActivities(ContactInfo contactInfo) throws Exception {
    if (!online)
      return;
    Map params = new HashMap();
    params.put("userid", contactInfo.getUserID());
    List<Activity> activities = contactInfo.getActivities();
    if (!activities.isEmpty()) {
      // Only the first stored activity's update time is sent as "since"; with no activities, the
      // full list is requested.
      params.put("since", Long.valueOf(activities.get(0).getLastUpdatedTime()));
    }
    List list = (List)sendCommand("getActivities", params);
    // An empty reply returns before anything is saved.
    if (list.isEmpty())
      return;
    List<Activity> newActivities = new ArrayList<Activity>();
    for (int i=0; i < list.size(); i++) {
      Activity activity = new Activity((Map)list.get(i));
      String userid = activity.getOwnerId();
      // Activities without an owner id are dropped. The owner name comes from myInfo when the
      // owner is this user.
      if (userid != null) {
        ContactInfo owner = userid.equals(getUserId()) ? myInfo : findContact(userid);
        activity.setOwnerName(owner.toString());
        newActivities.add(activity);
      }
    }
    contactInfo.addActivities(newActivities);
    saveObjects();
   
  }
  protected void createActivity(ContactInfo contactInfo, String type, String comment , long timedue)
                              throws Exception  {
    Map params = new HashMap();
    params.put("userid", contactInfo.getUserID());
    params.put("comment", comment);
    // A timedue of 0 is left out of the request.
    if (timedue != 0L)
      params.put("timedue", Long.valueOf(timedue));
    Map map = (Map)sendCommand("createActivity", params);
    String id = (String)map.get("id");
    long timestart = ((Long)map.get("timestart")).longValue();
    
    Activity activity = new Activity(type);
    activity.setId( id);
    activity.setComment(comment);
    activity.setTimedue(timedue);
    activity.setTimestart(timestart);
    contactInfo.addActivity(activity);
  }
  
  protected void updateActivity(Activity activity, boolean close) throws Exception {
    Map params = new HashMap();
    params.put("id", activity.getId());
    params.put("subject", activity.getSubject());
    params.put("comment", activity.getComment());
    // Closing stamps the activity with server time both locally and in the request. timedue is
    // sent only when not closing and above zero.
    if (close) {
      long timestop = getServerTime();
      activity.setTimestop(timestop);
      params.put("timestop",Long.valueOf(timestop));
    }
    else {
      long timedue = activity.getTimedue();
      if (timedue > 0L)
        params.put("timedue", Long.valueOf(timedue));
    }
    sendIndication("updateActivity", params);
    saveObjects();
  }
  
  protected void updateCallInfo(Activity activity) throws Exception {
    Map params = new HashMap();
    String activityid = activity.getId();
    if (activityid != null) 
      params.put("activityid", activityid);
    params.put("subject", activity.getSubject());
    params.put("comment", activity.getComment());
    params.put("timestart", Long.valueOf(activity.getTimestart()));
    params.put("ref", activity.getRef());
    sendIndication("updateCallInfo", params);
    saveObjects();

  }
  
  protected void sendCallInfo(Map callinfo, String userid) throws Exception {
    Map params = new HashMap();
    params.put("callinfo", callinfo);
    params.put("userid", userid);
    sendIndication("sendCallInfo", params);
  }
  
  private void processCallInfo(Map  params) {
    ResourceStore.toLog("processCallInfo " + params);
    Iterator<LineInfo> itr = lines.iterator();
    while (itr.hasNext()) {
      LineInfo line = itr.next();
      // The first line that accepts the call info takes it. A "run" url is passed on whether or
      // not a line matched.
      if (line.setCallInfo(params)) {
        ResourceStore.toLog("processCallInfo line=" + line + " activity=" + line.getActivity());
        break;
      }
    }
    String url = (String)params.get("run");
    if (url != null) {
      Map map = new HashMap();
      map.put("url",url);
      client.commandReceived("runApplication",map);
    }
  }
  
  protected void processConferenceStart(Map params) {
    String id = (String)params.get("id");
    Boolean video = (Boolean)params.get("video");
    // A start with "video" true sets conference state 2, false sets 1. A stop sets 0.
    SessionInfo session = findSessionByDialogId(id);
    if (session != null) 
       session.setConferenceState(video.booleanValue() ? 2 : 1);
  }
  
  protected void processConferenceStop(Map params) {
    String id = (String)params.get("id");
    SessionInfo session = findSessionByDialogId(id);
    if (session != null) 
      session.setConferenceState(0);
  }
  
  protected void processConferenceUpdate(Map params) {
    toLog("processConferenceUpdate " + params);
    String id = (String)params.get("id");
    String number = (String)params.get("number");
    Integer state = (Integer)params.get("state");
    SessionInfo session = findSessionByDialogId(id);
    if (session != null) 
       session.processConferenceUpdate(params);
    // State 1 maps to event 1 (add). Any other non-null state maps to event 2 (remove).
    if (state != null)
      conferenceUpdated(id, number, state.intValue() == 1 ? 
                                                EVENT_CONFERENCE_ADD : EVENT_CONFERENCE_REMOVE);
  }
  
  private void conferenceCreated(Map map) {
    String id = (String)map.get("id");
    String owner = (String)map.get("owner");
    List parties = (List)map.get("parties");
    String userid = getUserId();
    // Only non-owners act here. The first line whose parties include the owner gets every listed
    // party except this user and records the conference id and owner.
    if (!userid.equals(owner)) {
      for (int i=0; i < lines.size(); i++){
        LineInfo line = lines.get(i);
        if (line.containsParty(owner)) {
          for (int j=0; j < parties.size(); j++) {
            String uid = (String)parties.get(j);
            if (!uid.equals(userid)) {
              line.addContactInfo(findContact(uid));
            }
          }
          line.setConferenceId(id, owner);
          break;
        }
      }
    }
  }
  
  
  private void conferenceUpdated(Map map) {
    String id = (String)map.get("id");
    String party = (String)map.get("party");
    int event = ((Integer)map.get("event")).intValue();
    conferenceUpdated(id, party, event);
  }
  
  private void conferenceUpdated(String id, String number, int event) {
    // Events about this user and event 3 are ignored. Event 1 adds the party to the matching line;
    // any other event removes it.
    if (number.equals(getUserId()) ||  (event == EVENT_CONFERENCE_DROPPED)) 
          return;
    for (int i=0; i < lines.size(); i++){
      LineInfo line = lines.get(i);
      toLog("conferenceUpdated line=" + line + " conf=" + line.getConferenceId());
      if (id.equals(line.getConferenceId())) {
        ContactInfo contactInfo = findContact(number);
        if (event == EVENT_CONFERENCE_ADD) {
          line.addContactInfo(contactInfo);
          contactInfo.setConferenceState(1);
        }
        else {
          line.removeContactInfo(contactInfo);
          contactInfo.setConferenceState(0);
        }
        line.notifyListeners();
        break;
      }
    }
  }
  private void conferenceDeleted(Map map) {
    toLog("conferenceStop");
    String id = (String)map.get("id");
    String owner = (String)map.get("owner");
    for (int i=0; i < lines.size(); i++){
      LineInfo line = lines.get(i);
      if (id.equals(line.getConferenceId())) {
        line.setConferenceId(null, null);
        break;
      }
    }
    
  }

  
  protected void conferenceUpdateRequest(Map map) {
      String id = (String)map.get("id");
      String user = (String)map.get("user");
      String party = (String)map.get("party");
      String action = (String)map.get("action");
      for (int i=0; i < lines.size(); i++){
        LineInfo line = lines.get(i);
        if (id.equals(line.getConferenceId())) {
          ContactInfo contact = findContact(party);
          makeCall(contact, line.isVideoEnabled());
          break;
        }
      }
  }
  
  public void sendConferenceUpdateRequest(String confid, String number) throws Exception {
    Map params = new HashMap();
    params.put("id",confid);
    params.put("party",number);
    params.put("action","add");
    sendIndication("conferenceUpdateRequest", params);
    
  }
  
  
  public String sendConferenceCreated(List parties, boolean video) throws Exception {
    Map prms = new HashMap();
    prms.put("parties", parties);
    prms.put("owner", getUserId());
    prms.put("media", (video ? 1 : 0));
    return (String)sendCommand("conferenceCreated",prms);
  }
  
  public void sendConferenceDeleted(String conferenceId) throws Exception {
    Map prms = new HashMap();
    prms.put("id",conferenceId);
    sendIndication("conferenceDeleted", prms);
  }
  
  public void sendConferenceUpdated(String conferenceId, String party, int event) throws Exception {
    Map prms = new HashMap();
    prms.put("id",conferenceId);
    prms.put("owner", getUserId());
    prms.put("party",party);
    prms.put("event",Integer.valueOf(event));
    sendIndication("conferenceUpdated", prms);
  }
  
  /**
   * Local mode adds nothing here. Otherwise the party is added to every line with a non-empty
   * conference id.
   */
  public void addToConference(ContactInfo contact) throws Exception {
    if (!localConfmode) {
      for (int i=0; i < lines.size(); i++) {
        String confid = lines.get(i).getConferenceId();
        if ((confid != null) && (confid.length() > 0)) {
          conferenceAddParty(confid, contact.getNumber());
        }
      }
    }
  }
  
  public void dropFromConference(ContactInfo contact) throws Exception {
    // In local mode the party is dropped through the server connector, and event 2 is reported
    // only for the first line that held the contact. In server mode a drop is requested for every
    // line with a non-empty conference id.
    if (localConfmode) {
      server.dropConnectedParty(contact.getNumber());
      for (int i=0; i < lines.size(); i++) {
        LineInfo line = lines.get(i);
        if (line.removeContactInfo(contact)) {
          conferenceUpdated(line, contact.getNumber(), EVENT_CONFERENCE_REMOVE);
          return;
        }
      }
    }
    else 
       for (int i=0; i < lines.size(); i++) {
         String confid = lines.get(i).getConferenceId();
         if ((confid != null) && (confid.length() > 0)) 
           conferenceDropParty(confid, contact.getNumber());
       }
  }
  
  
  /**
   * True if any line in a conference has no owner recorded or is owned by this user. The empty
   * owner stored by setLineSession matches neither, so it counts as not the owner.
   */
  public boolean isConferenceOwner() {
    for (int i=0; i < lines.size(); i++) {
      if (lines.get(i).getConferenceId() != null) {
        String cowner = lines.get(i).getConferenceOwner();
        if ((cowner == null) || cowner.equals(getUserId()))
          return true;
      }
    }
    return false;
  }

  
  private void contactStatusChanged(ContactInfo contact) {
    // In server mode, a contact whose state is 1 or less is removed from the first conference line
    // that holds it. The client is notified in every case.
    if (!localConfmode && (contact.getState() <= 1)) {
      for (int i=0; i < lines.size(); i++) {
        LineInfo line = lines.get(i);
        if ((line.getConferenceId() != null) && line.removeContactInfo(contact)) {
          conferenceUpdated(line, contact.getUserID(), EVENT_CONFERENCE_REMOVE);
          break;
        }
      }
    }
    client.contactStatusChanged(contact);
    
  }

  
  protected void setLineSession(LineInfo lineInfo, String number) {
    SessionInfo session = getSessionByPhoneNumber(number);
    lineInfo.setSessionInfo(session);
    // Only a session status of 1 to 3 gives the line a conference id, taken from the session's
    // dialog id. The owner is this user only when the line state is 1; otherwise it is an empty
    // string.
    if ((session.getStatus() > 0) && 
              (session.getStatus() < 4))
      lineInfo.setConferenceId(session.getDialogId(), 
                             (lineInfo.getState() == 1) ? getUserId() : ""); 
    toLog(lineInfo.getName() + " setSession=" + session + " status=" + 
          session.getStatus() + " confid=" + lineInfo.getConferenceId());
  }
  
  public void lineIdentityChanged(String number, Line line) {
    toLog("lineIdentityChanged number=" + number + " line=" + line);
    LineInfo lineInfo = (LineInfo)line.getLinePane();
    // Nothing happens if the number is already the connected number. A line in a group session
    // keeps its session and number.
    if (number.equals(lineInfo.getConnectedNumber()))
      return;
    SessionInfo session = lineInfo.getSessionInfo();
    if ((session == null) || !session.isGroup()) {
      line.setConnectedNumber(number);
      lineInfo.setSessionInfo(getSessionByPhoneNumber(number), number);
    }
  }
  
  public void lineStateChanged(int state, String number, String description, Line line) {
    LineInfo lineInfo = (LineInfo)line.getLinePane();
    toLog("lineStateChanged state=" + state + " number=" + number + " description=" + description +
           " line=" +  lineInfo.getName()+ " confid=" + lineInfo.getConferenceId() + " mode=" + localConfmode);
    switch(state) {
      case 1: 
      case 2: 
        // States 1 and 2 attach a session only if the line has none yet.
        if (lineInfo.getSessionInfo() == null)
          setLineSession(lineInfo, number);
        break;
      case 18: 
        lineInfo.setStateDescription(description);
        break;
      case 8: 
        // Leaving a conference line is reported to the server as event 3 for this user, only in
        // server mode. Failures are printed and not passed on to the caller.
        if (lineInfo.getConferenceId() != null) {
          if (!localConfmode) {
            try {
              sendConferenceUpdated(lineInfo.getConferenceId(), getUserId(), EVENT_CONFERENCE_DROPPED);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        break;
      case 19:
        if (lineInfo.getConferenceId() == null)
          conferenceCreated(lineInfo, description.equals("videoconference"));
        break;
      case 21: 
        ContactInfo contact = findContactByPhoneNumber(number);
        toLog("findContactByPhoneNumber " + number + " contact=" + contact + " valid=" + contact.isValid());
        lineInfo.addContactInfo(contact);
        // The contact is added to the line first, so a newly created conference includes it in its
        // party list. An existing conference is sent event 1 instead.
        if (lineInfo.getConferenceId() != null) 
          conferenceUpdated(lineInfo, contact.getUserID(), EVENT_CONFERENCE_ADD);
        else
          conferenceCreated(lineInfo, lineInfo.isVideoEnabled());
        break;
      case 22: 
        contact = findContactByPhoneNumber(number);
        if (lineInfo.removeContactInfo(contact)) 
          conferenceUpdated(lineInfo, number, EVENT_CONFERENCE_DROPPED);
        break;
      case 20: 
        conferenceDeleted(lineInfo.getConferenceId());
        break;
    }
  }
  
  
  protected void conferenceCreated(LineInfo line, boolean video) {
    try {
      String userid = getUserId();
      // The party list always starts with this user, followed by the line's contacts.
      List parties = new Vector();
      parties.add(userid);
      Iterator<ContactInfo> it = line.getContacts().iterator();
      while (it.hasNext()) 
        parties.add(it.next().getUserID());
      String conferenceId = sendConferenceCreated(parties, video);
      line.setConferenceId(conferenceId, userid);
      toLog("conferenceCreated line=" + line + " conf=" + conferenceId + " parties=" + parties);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  protected void conferenceDeleted(String conferenceId) {
    toLog("conferenceDeleted conf=" + conferenceId);
    try {
      sendConferenceDeleted(conferenceId);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void conferenceUpdated(LineInfo linePanel, String party, int event) {
    try {
      sendConferenceUpdated(linePanel.getConferenceId(), party, event);
      toLog("conferenceUpdated line=" + linePanel + " conf=" + linePanel.getConferenceId() + 
            " party=" + party + " event=" + event);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void sendRecordingStateRequest(boolean rec) throws Exception {
     Map prms = new HashMap();
     prms.put("rec",Boolean.valueOf(rec));
     sendIndication("setRecordingState", prms);
  }
  
  protected boolean setRecordingIndication(Map parameters) {
    Boolean state = (Boolean)parameters.get("rec");
    for (int i=0; i < lines.size(); i++) {
      LineInfo line = lines.get(i);
      // The recording flag goes only to the first line in state 3 or 5. The result is false if no
      // line is in either state.
      if ((line.getState() == 3) || (line.getState() == 5)) {
        line.setRecording(state);
        return true;
      }
    }
    return false;
  }
  
  public void deleteRecord(String recordid) throws Exception {
    Map prms = new HashMap();
    prms.put("id", recordid);
    sendIndication("deleteFile", prms);
  }
  
  /**
   * Trunks count as disabled only when the list is non-empty and no entry has state 1. No contact
   * info or no trunks gives false.
   */
  protected boolean isTrunksDisabled() {
    if (myInfo == null)
      return false;
    List trunks = (List)myInfo.getProperty("trunks");
    if ((trunks == null) || trunks.isEmpty())
      return false;
    for (int i=0; i < trunks.size(); i++) {
      Map m = (Map)trunks.get(i);
      if (Integer.valueOf(1).equals(m.get("state")))
        return false;
    }
    return true;
  }
  
  protected void trunkState(Map params) {
    toLog("trunkState: " + params + " myinfo=" + myInfo);
    if (myInfo == null) {
      // This waits at most 500 ms on this object's monitor for myInfo to be set.
      synchronized (this) {
        try { wait(500L);  } catch (Exception e) {}
      }
      // Still no contact info: there is no trunk list to update yet.
      if (myInfo == null)
        return;
    }
    List trunks = (List)myInfo.getProperty("trunks");
    if (trunks == null) {
      trunks = new ArrayList();
      myInfo.setProperty("trunks", trunks);
    }
    String oid = (String)params.get("oid");
    String name = (String)params.get("name");
    Integer state = (Integer)params.get("state");
    // With no "state" key, the "enabled" flag is used instead: true gives 1, false gives 0.
    if (state == null)
      state = ((Boolean)params.get("enabled")).booleanValue() ? 1 : 0;
    Map trunk = null, oldtrunk = null;
    // A trunk with a matching oid only has its state updated in place. Otherwise the params map
    // itself is appended, and the last entry with the same name seen before the loop ended is
    // removed. Example: [{oid a, name X}] plus {oid b, name X, state 1} becomes [{oid b, name X,
    // state 1}].
    for (int i=0; i < trunks.size(); i++) {
      Map m = (Map)trunks.get(i);
      if (oid.equals(m.get("oid"))) {
        trunk = m;
        break;
      }
      if ((name != null) && name.equals(m.get("name"))) 
         oldtrunk = m;
    }
    if (trunk != null) 
      trunk.put("state", state);
    else {
      params.put("state", state);
      trunks.add(params);
      if (oldtrunk != null) 
        trunks.remove(oldtrunk);
    }
    toLog("trunkState: trunks=" + trunks);
  }

    /**
     * Returns the number as given, "TRUNK*" plus the normalized number, or "TRUNK" plus the
     * account oid, "*" and the number normalized with that account's country. The service trunk
     * checks come before the account list, so a configured service trunk always wins when no trunk
     * is named.
     */
    protected String getTrunkNumber(String number, String trunk)
    {
        // A number with "@" is never changed. "CHANNEL" or a '*' after the first character passes
        // through only when no trunk is named; a leading '*' does not count, because indexOf must
        // be above 0.
        if(number.contains("@")
            || trunk == null && (number.contains("CHANNEL") || number.indexOf('*') > 0)) //don't change special numbers
            return number;
        
        String defaultTrunk = (String)getProperty("serviceTrunkName");
        List trunks = null;
        if(myInfo != null)
            trunks = (List)myInfo.getProperty("trunks");
        
        if(trunk != null && trunk.equals(defaultTrunk)) //service trunk
            return normalizePhoneNumber(number, client.getCountryCode());

        if(trunk == null && defaultTrunk != null)
            return normalizePhoneNumber(number, client.getCountryCode());

        if(trunks == null || trunks.isEmpty())
            return normalizePhoneNumber(number, client.getCountryCode());

        // Example: two accounts, no trunk named, "5551234" becomes "TRUNK*" followed by "5551234"
        // normalized with the client's country code.
        if(trunk == null && trunks.size() > 1)
            return "TRUNK*" + normalizePhoneNumber(number, client.getCountryCode()); //normalize number with default country

        // With no trunk named, this loop is reached only when exactly one account exists, so that
        // single entry is taken.
        for(int i = 0; i < trunks.size(); i++)
        {
            Map m = (Map)trunks.get(i);
            if(trunk == null || trunk.equals(m.get("name")))
            {
                String cc = (String)m.get("country");
                if(cc == null)
                    cc = client.getCountryCode();
                
                // Example: an entry with oid "7" and its own country gives "TRUNK7*" plus the
                // number normalized with that country; without a country the client's code is
                // used.
                return "TRUNK" + m.get("oid") + "*" + normalizePhoneNumber(number, cc);
            }
        }

        // A named trunk that is neither the service trunk nor in the list leaves the number
        // unnormalized.
        return number;
    }

    /**
     * A number that maps to a contact with that exact user id is dialed as is. Any other number
     * goes through trunk selection with no trunk named. An empty number is ignored.
     */
    public void makeCall(String number)
    {
        if(number.length() == 0)
            return;

        ContactInfo contactInfo = numbers.get(number);
        if(contactInfo == null || !number.equals(contactInfo.getUserID()))
            number = getTrunkNumber(number, null);

        makeCall(number, false);
    }

    public void makeVideoCall(String number)
    {
        if(number.length() == 0)
            return;

        ContactInfo contactInfo = numbers.get(number);
        if(contactInfo == null || !number.equals(contactInfo.getUserID()))
            number = getTrunkNumber(number, null);

        makeCall(number, true);
    }

    public void makeCall(String number, String trunk, boolean video)
    {
        if(number.length() == 0)
            return;

        makeCall(getTrunkNumber(number, trunk), video);
    }

    /**
     * Only audio calls go through the SIP device, and only when one is registered, the target is
     * not our own number and no call is active. Everything else is placed by the server.
     */
    private void makeCall(String number, boolean video)
    {
        if(!video && hasSIPDevice() && !number.equals(myInfo.getNumber()) && !hasActiveCalls())
            initCall(number);
        else
            server.makeCall(number, video);
    }

    /**
     * Runs on its own thread so the command does not block the caller. The client first gets state
     * 0, then 1 for result 200, 2 for 480, and 3 for any other result. A null result or any
     * exception is caught and also gives 3.
     */
    private void initCall(final String number)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                client.assistantCallState(0); //starting call
                Map params = new HashMap();
                params.put("termid", getUserId());
                params.put("tonumber", number);
                try
                {
                    Integer result = (Integer)sendCommand("initCall", params);
                    client.assistantCallState(result.intValue() == 200 ? 1 : result.intValue() == 480 ? 2 : 3);
                }
                catch(Exception e)
                {
                    toLog(e);
                    client.assistantCallState(3);
                }
            }
        }).start();
    }

    public boolean hasSIPDevice()
    {
        // Only Boolean.TRUE counts; a string "true" does not enable calling from the phone.
        return Boolean.TRUE.equals(localProperties.get("callfromphone")) && getSIPDevice() != null;
    }

    /**
     * Returns "ua" of the first device whose id is this user id and whose state is 1. Every device
     * map must hold an Integer "state".
     */
    public String getSIPDevice()
    {
        List devices = (List)myInfo.getProperty("devices");
        if(devices == null) 
            return null;
        
        for(int i = 0; i < devices.size(); i++)
        {
            Map device = (Map)devices.get(i);
            int state = ((Integer)device.get("state")).intValue();
            if(getUserId().equals(device.get("id")) && state == 1)
                return (String)device.get("ua");
        }
        return null;
    }

    public List getTrunks()
    {
        if(myInfo == null) 
            return new ArrayList();

        List trunks = (List)myInfo.getProperty("trunks");
        return trunks != null ? trunks : new ArrayList();
    }

    public List getTrunks(String number)
    {
        return getSIPTrunks(number);
    }

    /**
     * If several entries are flagged default, the last one wins. Without a flagged entry, the
     * local serviceTrunkName is used.
     */
    public String getDefaultSIPTrunk()
    {
        String def = null;
        if(myInfo != null)
        {
            List trunks = (List)myInfo.getProperty("trunks");
            if(trunks != null)
            {
                for(int i = 0; i < trunks.size(); i++)
                {
                    Map trunk = (Map)trunks.get(i);
                    if(Boolean.TRUE.equals(trunk.get("default")))
                        def = (String)trunk.get("name");
                }
            }
        }
        if(def == null)
        {
            def = (String)localProperties.get("serviceTrunkName");
        }
        return def;
    }

    /**
     * At most one entry keeps the default flag; it is cleared on all others. deftrunk must not be
     * null.
     */
    public void setDefaultSIPTrunk(String deftrunk)
    {
        List trunks = (List)myInfo.getProperty("trunks");
        if(trunks == null)
            return;
    
        for(int i = 0; i < trunks.size(); i++)
        {
            Map trunk = (Map)trunks.get(i);
            if(deftrunk.equals(trunk.get("name")))
                trunk.put("default", true);
            else
                trunk.remove("default");
        }
        saveObjects();
    }

    /**
     * The list starts with the service trunk, then adds the names of accounts whose state is 1, in
     * stored order. If the last call to this number went through an account, matched on its
     * "number" or "user", the list collapses to that name alone and drops the service trunk.
     * Example: service "svc", active A and B, last call via B gives [B].
     */
    public List getSIPTrunks(String number)
    {
        List list = new ArrayList();
        String svctrunk = (String)getProperty("serviceTrunkName");
        if(svctrunk != null)
            list.add(svctrunk);
        
        if(myInfo != null)
        {
            String trunkid = null;
            if(number != null)
            {
                ContactInfo contactInfo = numbers.get(number);
                if(contactInfo != null)
                {
                    SessionInfo sessionInfo = findSession(contactInfo);
                    if(sessionInfo != null)
                    {
                        MessageInfo messageInfo = sessionInfo.getLastCall(number);
                        if(messageInfo != null)
                            trunkid = messageInfo.getCallTrunkNumber();
                    }
                }
            }

            List trunks = (List)myInfo.getProperty("trunks");
            if(trunks != null)
            {
                for(int i = 0; i < trunks.size(); i++)
                {
                    Map trunk = (Map)trunks.get(i);
                    if(new Integer(1).equals(trunk.get("state")))
                    {
                        if(trunkid != null && (trunkid.equals(trunk.get("number")) || trunkid.equals(trunk.get("user"))))
                        {
                            list.clear();
                            list.add(trunk.get("name"));
                            break;
                        }
                        else
                            list.add(trunk.get("name"));
                    }
                }
            }
            toLog("getSIPTrunks number="+number+" trunkid="+trunkid+" list="+list);
        }
        return list;
    }

    public List getSIPTrunksForSMS()
    {
        return getSIPTrunksForSMS(null);
    }

    public List getSIPTrunksForMMS()
    {
        return getSIPTrunksForMMS(null);
    }

    public List getSIPTrunksForSMS(SessionInfo sessionInfo)
    {
        return getTrunksForType(sessionInfo, "sms");
    }

    public List getSIPTrunksForMMS(SessionInfo sessionInfo)
    {
        return getTrunksForType(sessionInfo, "mms");
    }

    /**
     * Only accounts whose flag for type ("sms" or "mms") is Boolean true are listed. If the last
     * message's trunk id equals an account oid, only that name is returned. The list is empty
     * while myInfo is null.
     */
    private List getTrunksForType(SessionInfo sessionInfo, String type)
    {
        List list = new ArrayList();
        if(myInfo == null)
            return list;

        String trunkid = null;
        if(sessionInfo != null)
        {
            MessageInfo messageInfo = sessionInfo.getLastMessage(20);
            if(messageInfo != null)
                trunkid = messageInfo.getTrunkId();
        }

        List trunks = (List)myInfo.getProperty("trunks");
        if(trunks != null)
        {
            for(int i = 0; i < trunks.size(); i++)
            {
                Map trunk = (Map)trunks.get(i);
                if(new Boolean(true).equals(trunk.get(type)))
                {
                    if(trunkid != null && trunkid.equals(trunk.get("oid")))
                    {
                        list.clear();
                        list.add(trunk.get("name"));
                        return list;
                    }
                    else
                        list.add(trunk.get("name"));
                }
            }
        }
        return list;
    }

    /**
     * Cached trunks are replaced only when the reply is a List. Otherwise the cache is returned,
     * or a new empty list that is not stored.
     */
    public List getSIPAccounts() throws Exception
    {
        Map params = new HashMap();
        Object object = sendCommand("getSIPAccounts", params);
        if(object instanceof List)
        {
            myInfo.setProperty("trunks", object);
            return (List)object;
        }
        
        List list = (List)myInfo.getProperty("trunks");
        if(list == null)
            list = new ArrayList();

        return list;
    }

    /**
     * The caller's params map itself becomes the stored trunk entry, gaining "oid" and "state". It
     * is added locally only after the server accepted it. A missing state or -1 throws with the
     * server's description.
     */
    public Map setSIPAccount(Map params) throws Exception
    {
        Map map = (Map)sendCommand("setSIPAccount", params);
        if(map == null)
            throw new Exception("CommunicationError");

        Integer state = (Integer)map.get("state");
        if(state == null || state.intValue() == -1)
            throw new Exception((String)map.get("description"));

        params.put("oid", map.get("id"));
        params.put("state", state);
        List trunks = (List)myInfo.getProperty("trunks");
        if(trunks == null)
        {
            trunks = new ArrayList();
            myInfo.setProperty("trunks", trunks);
        }

        trunks.add(params);
        saveObjects();
        return params;
    }

    /**
     * The server is told first. Only the first entry with this oid is updated, and the trunks are
     * saved even when none matched.
     */
    public void setSIPAccountState(String id, int state) throws Exception
    {
        Map prms = new HashMap();
        prms.put("oid", id);
        prms.put("enabled", new Boolean(state != 0));
        sendIndication("setSIPAccountState", prms);
        List trunks = (List)myInfo.getProperty("trunks");
        for(int i = 0; i < trunks.size(); i++)
        {
            Map trunk = (Map)trunks.get(i);
            if(id.equals(trunk.get("oid")))
            {
                trunk.put("state", new Integer(state));
                break;
            }
        }
        saveObjects();
    }

    /**
     * The local entry is removed only if the server command did not throw. Only the first entry
     * with this oid is removed.
     */
    public void deleteSIPAccount(String id) throws Exception
    {
        Map prms = new HashMap();
        prms.put("oid", id);
        sendCommand("deleteSIPAccount", prms);
        List trunks = (List)myInfo.getProperty("trunks");
        for(int i = 0; i < trunks.size(); i++)
        {
            Map trunk = (Map)trunks.get(i);
            if(id.equals(trunk.get("oid")))
            {
                trunks.remove(i);
                break;
            }
        }
        saveObjects();
    }

    public Map getSIPCredentials(boolean resetPassword) throws Exception
    {
        Map params = new HashMap();
        params.put("reset", resetPassword);
        return (Map)sendCommand("getSIPCredentials", params);
    }

    /**
     * Returns the server's Email channels plus a private entry for the primary email. That entry
     * is added only when the email is non-empty and no channel's profileid matches it ignoring
     * case. When offline or on error, only the local entry can appear.
     */
    public List getEmailChannels()
    {
        List result = new Vector();
        String myEmail = myInfo.getPrimaryEmail();
        boolean add = myEmail != null && myEmail.length() > 0;
        if(online)
        {
            try
            {
                Map params = new HashMap();
                params.put("type", "Email");
                List array = (List)sendCommand("getChannels", params);
                for(int i = 0; i < array.size(); i++)
                {
                    Map map = (Map)array.get(i);
                    result.add(map);
                    if(myEmail != null && myEmail.equalsIgnoreCase((String)map.get("profileid")))
                        add = false;
                }
            }
            catch(Exception e)
            {
                ResourceStore.error("getChannels", e);
            }
        }
        if(add)
        {
            Map map = new HashMap();
            map.put("profileid", myEmail);
            map.put("private", new Boolean(true));
            map.put("name", myInfo.toString());
            result.add(map);
        }
        return result;
    }

    public String setEmailChannel(Map map) throws Exception
    {
        Map params = new HashMap();
        params.put("type", "Email");
        params.put("name", map.get("name"));
        params.put("profileid", map.get("username"));
        params.put("enabled", map.get("enabled"));
        params.put("properties", map);
        return (String)sendCommand("setChannel", params);
    }

    public void deleteEmailChannel(String oid) throws Exception
    {
        Map params = new HashMap();
        params.put("oid", oid);
        sendCommand("deleteChannel", params);
    }

    /**
     * Stored locally first, then sent. A send failure is only logged and the local value stays.
     */
    public void setEmailSignature(String address, String signature)
    {
        Map signatures = (Map)myInfo.getProperty("email_signatures");
        if(signatures == null)
        {
            signatures = new HashMap();
            myInfo.setProperty("email_signatures", signatures);
        }
        signatures.put(address, signature);
        saveProperties();
        try
        {
            Map params = new HashMap();
            params.put("email_signatures", signatures);
            sendIndication("setProfile", params);
        }
        catch(Exception e)
        {
            ResourceStore.error("setEmailSignature", e);
        }
    }

    public String getEmailSignature(String address)
    {
        Map signatures = (Map)myInfo.getProperty("email_signatures");
        return signatures != null ? (String)signatures.get(address) : null;
    }

    /**
     * A session without an id is replaced by the email's own session. The message is marked read
     * and saved locally only when the indication fails to send.
     */
    public void mailRead(EmailInfo emailInfo, SessionInfo sessionInfo)
    {
        String sessionid = sessionInfo.getSessionId();
        if(sessionid == null) //email without session
        {
            sessionid = emailInfo.getSessionId();
            sessionInfo = sessions.get(sessionid);
        }
        
        Map map = new HashMap();
        map.put("sessionid", sessionid);
        map.put("messageid", emailInfo.getId());
        try
        {
            sendIndication("mailRead", map);
        }
        catch(Exception e)
        {
            List update = sessionInfo.messageRead(map);
            saveSessionMessages(sessionInfo, update);
            client.sessionUpdated(sessionInfo);
        }
    }
    

    public void adRead(MessageInfo messageInfo, SessionInfo sessionInfo) throws Exception
    {
        Map map = new HashMap();
        map.put("sessionid", sessionInfo.getSessionId());
        List messageIds = new ArrayList();
        messageIds.add(messageInfo.getId());
        map.put("messages", messageIds);
        sendIndication("messageRead", map);
    }

    /**
     * The status is set before sending, so it stays even if sending throws.
     */
    public void markSpam(MessageInfo message) throws Exception
    {
        message.setStatus(2);

        Map map = new HashMap();
        map.put("messageid", message.getId());
        sendIndication("markSpam", map);
    }

    public void conferenceAddParty(String confid, String userid) throws Exception
    {
        Map map = new HashMap();
        map.put("confid", confid);
        map.put("party", userid);
        sendIndication("conferenceAddParty", map);
    }

    public void conferenceDropParty(String confid, String userid) throws Exception
    {
        Map map = new HashMap();
        map.put("confid", confid);
        map.put("party", userid);
        sendIndication("conferenceDropParty", map);
    }

    public void conferenceSetSpeaker(String confid, String userid) throws Exception
    {
        Map map = new HashMap();
        map.put("confid", confid);
        map.put("party", userid);
        sendIndication("conferenceSetSpeaker", map);
    }

    public void conferenceAddSpeaker(String confid, String userid) throws Exception
    {
        Map map = new HashMap();
        map.put("confid", confid);
        map.put("party", userid);
        sendIndication("conferenceAddSpeaker", map);
    }

    public void conferenceRemoveSpeaker(String confid, String userid) throws Exception
    {
        Map map = new HashMap();
        map.put("confid", confid);
        map.put("party", userid);
        sendIndication("conferenceRemoveSpeaker", map);
    }

    public void conferenceClose(String confid) throws Exception
    {
        Map map = new HashMap();
        map.put("confid", confid);
        sendIndication("conferenceClose", map);
    }

    public void conferenceSetOptions(Map map) throws Exception
    {
        sendIndication("conferenceSetOptions", map);
    }
    
    private Object loadObject(File file) throws Exception
    {
        return loadObject(new FileInputStream(file));
    }

    /**
     * The whole stream is read into memory and closed before deserializing, so callers never close
     * it themselves.
     */
    private Object loadObject(InputStream is) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int readBytes;
        while((readBytes = is.read(buffer)) != -1)
            bos.write(buffer, 0, readBytes);
        is.close();
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
        Object obj = ois.readObject();
        ois.close();
        return obj;
    }

    public void saveObject(File file, Object obj) throws Exception
    {
        saveObject(new FileOutputStream(file), obj);
    }

    /**
     * Closing the object stream closes the underlying stream. For a CipherOutputStream this writes
     * the final cipher block, so the close must stay.
     */
    public void saveObject(OutputStream out, Object obj) throws Exception
    {
        // This lock only keeps out code that synchronizes on the same object.
        synchronized(obj) //protect from change
        {
            BufferedOutputStream buf = new BufferedOutputStream(out, 2000000);
            ObjectOutputStream oos = new ObjectOutputStream(buf);
            oos.writeObject(obj);
            oos.flush();
            oos.close();
        }
    }

    public Object loadObject(File file, String alg) throws Exception
    {
        if(alg == null)
            return loadObject(new BufferedInputStream(new FileInputStream(file)));

        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try
        {
            return loadObject(new CipherInputStream(in, getCipher(Cipher.DECRYPT_MODE, alg, in)));
        }
        finally
        {
            in.close();
        }
    }

    public void saveObject(File file, Object obj, String alg) throws Exception
    {
        OutputStream out = new FileOutputStream(file);
        try
        {
            if(alg == null)
                saveObject(out, obj);
            else
            {
                Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, alg, null);
                if(cipher.getIV() != null)
                    out.write(cipher.getIV());
                saveObject(new CipherOutputStream(out, cipher), obj);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * The "encrypt_data" local property is the cipher transformation, and null means plain files.
     * A file must be read with the same setting it was written with.
     */
    public Object loadObject(String name) throws Exception
    {
        return loadObject(new File(filedir, name), (String)localProperties.get("encrypt_data"));
    }

    public void saveObject(String name, Object obj) throws Exception
    {
        saveObject(new File(filedir, name), obj, (String)localProperties.get("encrypt_data"));
    }

    /**
     * loadKeyStore must run first. The "fkey" entry is protected with the terminal id, so a
     * different terminal id cannot open it. A transformation with an IV (CBC, GCM, ...) gets a
     * random one when encrypting, which the caller writes ahead of the data; when decrypting it is
     * read back from in. ECB ("AES") has none, so its files hold the data alone.
     */
    protected Cipher getCipher(int mode, String alg, InputStream in) throws Exception
    {
        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(client.getTerminalId().toCharArray());
        KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry("fkey", pp);

        Cipher cipher = Cipher.getInstance(alg);
        cipher.init(Cipher.ENCRYPT_MODE, keyEntry.getSecretKey());
        byte[] iv = cipher.getIV();
        if(mode == Cipher.DECRYPT_MODE && iv != null)
        {
            new DataInputStream(in).readFully(iv);
            cipher.init(mode, keyEntry.getSecretKey(), alg.toUpperCase().indexOf("/GCM/") != -1
                    ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
        }
        else if(mode != Cipher.ENCRYPT_MODE)
            cipher.init(mode, keyEntry.getSecretKey());
        return cipher;
    }

    /**
     * The keystore lives in file ".k" under filedir, guarded by pass. It is created with a fresh
     * AES key on first use.
     */
    protected void loadKeyStore(char[] pass) throws Exception
    {
        String kstype = KeyStore.getDefaultType();
        if(kstype.equalsIgnoreCase("JKS")) //JKS cannot hold secret keys
            kstype = "JCEKS";
        
        toLog("loadKeyStore type="+kstype+" def="+KeyStore.getDefaultType());
        keyStore = KeyStore.getInstance(kstype);

        File keystoreFile = new File(filedir, ".k");
        if(keystoreFile.exists())
            loadKeystore(keystoreFile, pass);
        else
            createKeyStore(keystoreFile, pass);
    }

    private void loadKeystore(File keystoreFile, char[] storepass) throws Exception
    {
        InputStream input = new FileInputStream(keystoreFile);
        keyStore.load(input, storepass);
        input.close();
    }

    /**
     * The new store is written at once, so later runs load the same key. If the file is lost, data
     * encrypted with the old key cannot be read.
     */
    private void createKeyStore(File keystoreFile, char[] storepass) throws Exception
    {
        keyStore.load(null, storepass);

        byte[] key = Utils.generateCryptoKey(128);
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        KeyStore.SecretKeyEntry keyEntry = new KeyStore.SecretKeyEntry(spec);
        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(client.getTerminalId().toCharArray());
        
        keyStore.setEntry("fkey", keyEntry, pp);
        saveKeystore(keystoreFile, storepass);
    }

    private void saveKeystore(File keystoreFile, char[] storepass) throws Exception
    {
        FileOutputStream output = new FileOutputStream(keystoreFile);
        keyStore.store(output, storepass);
        output.close();
    }

    /**
     * Sessions come before contacts, each list sorted. A failing avatar is skipped so the rest
     * still load.
     */
    private void loadAvatars()
    {
        List<SessionInfo> sessionList = getSorted(sessionsIterator());
        for(int i = 0; i < sessionList.size(); i++)
        {
            SessionInfo sessionInfo = sessionList.get(i);
            checkAvatar(sessionInfo);
            try
            {
                loadAvatar(sessionInfo);
            }
            catch(Exception e) {}
        }
        
        List<ContactInfo> contactList = getSorted(contactsIterator());
        for(int i = 0; i < contactList.size(); i++)
        {
            ContactInfo contactInfo = contactList.get(i);
            checkAvatar(contactInfo);
            try
            {
                loadAvatar(contactInfo);
            }
            catch(Exception e) {}
        }
    }

    /**
     * A positive till removes the count limit; otherwise one page of messagesByRequest (25) is
     * loaded.
     */
    public void loadMessages(SessionInfo sessionInfo, long till)
    {
        int limit = till > 0 ? Integer.MAX_VALUE : messagesByRequest;
        loadMessages(sessionInfo, limit, till);
    }

    public void loadMessages(SessionInfo sessionInfo, int count, long till)
    {
        loadMessages(sessionInfo, count, false, till);
    }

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
            searchChatsResult = null;
            return new ArrayList();
        }

        if (searchChatsResult == null) {
            final List local = searchChatsResult = localSearchMessages(text);
            if (ext) {
                // The background search replaces the cache only if it found more entries and the
                // cache still holds this query's results, then asks the client to refresh.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            List result = serverSearchMessages(text);
                            if (searchChatsResult == local && result.size() > local.size()) {
                                searchChatsResult = result;
                                client.searchUpdated();
                            }
                        } catch (Exception e) {
                            toLog(e);
                        }
                    }
                }.start();
            }
            return searchChatsResult;
        }

        str = text.toLowerCase();
        result = new ArrayList();
        for (Iterator itr = searchChatsResult.iterator(); itr.hasNext();) {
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
            searchCallsResult = null;
            return new ArrayList();
        }

        if (searchCallsResult == null) {
            searchCallsResult = localSearchCalls(text);
            if (ext) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            List result = serverSearchCalls(text);
                            if (result.size() > searchCallsResult.size()) {
                                searchCallsResult = result;
                                client.searchUpdated();
                            }
                        } catch (Exception e) {
                            toLog(e);
                        }
                    }
                }.start();
            }
            return searchCallsResult;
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
        for (Iterator itr = searchCallsResult.iterator(); itr.hasNext();) {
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
                if (label.contains("phone") && !label.contains("mobile")) {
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
     * its own messages; notify is passed through to loadRepliedMessage.
     */
    private MessageInfo getMessageInfo(Map map, SessionInfo sessionInfo, Map msgs, boolean notify) {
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
                loadRepliedMessage(messageInfo, replied, sessionInfo, notify);
            }
        }

        return messageInfo;
    }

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
                loadAvatar(session.getParties().get(0));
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
            cipher = getCipher(Cipher.ENCRYPT_MODE, alg, null);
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
        InputStream in = new FileInputStream(file);
        FileOutputStream fos = null;
        // The decrypted copy takes the source's name in the temp directory, prefixed with a hash of
        // the source's folder, so same-named sources in different folders keep their own copies.
        File tmp = new File(client.getTempDir(), Integer.toHexString(file.getParent().hashCode()) + "-" + file.getName());
        try {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, alg, in);
            fos = new FileOutputStream(tmp);
            InputStream is = new CipherInputStream(in, cipher);
            byte[] buffer = new byte[1024];
            int readBytes;
            while ((readBytes = is.read(buffer)) != -1) {
                fos.write(buffer, 0, readBytes);
            }
            is.close();
        } finally {
            in.close();
            if (fos != null) fos.close();
        }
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
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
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
                } finally {
                    if (is != null) is.close();
                    out.close();
                }
            }
            file = tmp;
        }

        // шифруем
        OutputStream out = new FileOutputStream(outfile);
        InputStream is = null;
        try {
            if (alg != null) {
                Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, alg, null);
                if (cipher.getIV() != null) out.write(cipher.getIV());
                out = new CipherOutputStream(out, cipher);
            }

            is = new FileInputStream(file);
            byte[] b = new byte[4096];
            long length = file.length();
            int n;
            do {
                n = is.read(b, 0, (int) Math.min(length, b.length));
                if (n == -1) break;
                out.write(b, 0, n);
                length -= n;
            } while (length > 0);
        } catch (Exception e) {
            // a partly written file is not left behind
            out.close();
            outfile.delete();
            throw e;
        } finally {
            if (is != null) is.close();
            // Closing the cipher stream writes the final block. Without the close, the encrypted
            // output is incomplete.
            out.close();
        }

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
    private void processMessages(List list, boolean notify) {
        boolean updateSipAccounts = false;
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
                if (!updateSipAccounts && messageInfo.getCode() == 1048576)
                    updateSipAccounts = true;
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
            List<MessageInfo> newmess = sessionInfo.addMessages(messages, notify);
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
                    // This rewrite to status 12 applies only when notify is true. It requires status 5,
                    // a zero duration and no cause 26 in the content.
                    if (notify && messageInfo.getStatus() == 5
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

        if (updateSipAccounts) {
            try { // обновляем SIP аккаунты
                getSIPAccounts();
            } catch (Exception e) {}
        }
    }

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
                        toLog(sessionInfo + " getSIPAccounts: " + ex.toString());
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
        String buffer, addition;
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
                    ci = findContact(ids[i]);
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
                File previewfile = new File(client.getFilesDir(), fileName + ".jpg");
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
                        List devices = (List) myInfo.getProperty("devices");
                        if (devices == null) {
                            devices = new ArrayList();
                            myInfo.setProperty("devices", devices);
                        }
                        for (int i = 0; i < devices.size(); i++) {
                            Map device_map = (Map) devices.get(i);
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
                            devices.add(device_map);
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
        List devices = (List) myInfo.getProperty("devices");
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                Map device = (Map) devices.get(i);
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

 
    
    
	/**
	 * Added/updates a contact information and notifies the related contact application.
	 *  
	 * @param info ContactInfo object to update.
	 * @param sync true to register the contact globally and notify the client
	 * @return ContactInfo actually added/updated.
	 */ 
	protected ContactInfo addContactInfo(ContactInfo info, boolean sync){
		String id = info.getId();
		String userid = info.getUserID();
		String localid = info.getLocalId();
		info.getStatus();

		ContactInfo cinfo = contacts.get(id);

		if (cinfo != null) {
			if (cinfo != info){
				// Old numbers are unregistered before the merge, and setNumbers below registers
				// the merged set, so dropped numbers stop resolving to this contact.
				removeNumbers(cinfo);
				cinfo.update(info);
			}
			info = cinfo;
		} else {
			// Lookup order without a user id: the first phone number whose country-normalized form
			// is already registered wins.
			if (userid == null){
		        List<String> al = getPhoneNumbers(info);
				for (int i = 0; i < al.size(); i++) {
					cinfo = numbers.get(normalizePhoneNumber(al.get(i), client.getCountryCode())); 
					if (cinfo != null) {
						break;
					}
				}
			} else {
				cinfo = findContactByUserId(userid);
			}
			
			// The user's own entry is never merged into. A match absorbs the new data, and its id
			// becomes the key used below.
			if (cinfo != null && cinfo != info && cinfo != myInfo){
				id = cinfo.getId();
				toLog("findContactByUserId " + cinfo + " (" + cinfo.getCustomDetailsMap() + ")" + 
					" status=" + cinfo.getStatus() + " id=" + id);
				removeNumbers(cinfo);
				cinfo.update(info);
				info = cinfo;
				
				info.setGlobalId(id);
			}
			
			if (cinfo == null && localid != null){
                cinfo = contacts.get(localid);
                if (cinfo != null && cinfo != info){
                    cinfo.update(info);
                    info = cinfo;
                }
            }

	        if (id != null) {
	            synchronized (contacts){
	                contacts.put(id, info);
	            }
	        }
	     
		}
		
		toLog("addContactInfo " + info + " (" + info.getUserDetailsMap() + ", " + info.getCustomDetailsMap() + ")" + 
			" status=" + info.getStatus() + " id=" + id + " userid=" + userid);
		
        setNumbers(info);
		
		// The local-id key is kept when it already exists or when contacts are not exported.
		if (localid != null && (contacts.containsKey(localid) ||
				!Boolean.TRUE.equals(getProperty("exportContacts")))) {
			synchronized (contacts){
            	contacts.put(localid, info);
			}
        }

		if (sync){
            if (info.getId() == null){
                // Example: user id "100" and contact userid "200" give global id "100-200".
                id = getUserId() + "-" + userid;
    			info.setGlobalId(id);
                synchronized (contacts){
                    contacts.put(id, info);
                }
            } 
            	
			// No matching entry existed, so the client sees a new contact; otherwise only a status
			// change is reported.
			if (cinfo == null)
				client.contactAdded(info);
            else   
				contactStatusChanged(info);

			// load the avatar
            loadAvatar(info);
			
			saveObjects();
		}
		return info;
	}
	
	
	
	protected void removeContactInfo(ContactInfo cinfo){
	    synchronized (contacts){
            contacts.remove(cinfo.getGlobalId());
            contacts.remove(cinfo.getLocalId());
        }
        removeNumbers(cinfo);
		removeFromSessions(cinfo);
		
        client.contactRemoved(cinfo);
        
		saveObjects();
	}

	/**
	 * Get ContactInfo object by its identifier.
	 * 
	 * @param id Contact identifier
	 */
	protected ContactInfo findContact(String id){
		ContactInfo info = contacts.get(id);
		
		if (info != null)
			return info;

		if (id != null) {
			info = findContactByUserId(id);
		}
				
		if (info == null){
			info = addContactInfo(id, true); 
		}
		
		return info;
	}

	/**
     * Get ContactInfo object by its userid.
     * 
     * @param userid Contact user ID string
     */
	protected ContactInfo findContactByUserId(String userid){
        if (userid == null || numbers == null)
            return null;

        // The own user id resolves to myInfo; other user ids are looked up in the numbers map.
        if (userid.equals(getUserId()))
            return myInfo;

        return numbers.get(userid);
	}

	protected ContactInfo findContactByPhoneNumber(String number){
		ContactInfo info = null;
		// Lookup order: branch prefix plus number, then the number as given, then the
		// country-normalized number.
		if (myInfo != null){
			String phone = (String)myInfo.getProperty("branch");
			if (phone != null)
				info = numbers.get(phone + number);		// try branch id prefix first
		}
		
		if (info == null)
			info = numbers.get(number);			// try as is

		// try local phone
		if (info == null)
			info = numbers.get(normalizePhoneNumber(number, client.getCountryCode()));

		// A contact with status 0 is refreshed from the client's own lookup, and any result is
		// merged into the known entry.
		if (info == null || info.getStatus() == 0){
			ContactInfo cinfo = client.findContact(number); 

			if (cinfo != null) {
				if (info != null)
					info.update(cinfo);
				else
					info = cinfo;
			}
		}
		
		if (info == null) {
			info = ContactInfo.createContact(null); 
			// Unknown numbers get an unregistered contact; a value containing '@' becomes a "sip"
			// detail, e.g. "bob@host".
			info.addCustomDetail(number.indexOf('@') != -1 ? "sip" : "phone", number);
		}
		
		toLog("findContactByPhoneNumber number=" + number + " contact=" + info + " status=" + info.getStatus() +
			" valid=" + info.isValid() + " global=" + info.isGlobal() + " state=" + info.getState());
		return info;
	}

    /**
     * Assign a speed dial phone to the contact.
     * @param name Contact name
     * @param number Phone number
     */
    public ContactInfo setSpeedDialContact(String name, String number) throws Exception {
        ContactInfo info = numbers.get(number);
        
        // A contact with status 3 is not reused; a fresh one takes the speed dial.
        if (info == null || info.getStatus() == 3)
            info = ContactInfo.createContact(null);

        if ("".equals(info.getName())) { 
            // set the name of the contact if it is empty
            info.setName(name);
        }
        
        info.setSpeedDialNumber(number);
        
        if (info.getGlobalId() != null)
            updateContact(info);
        else
            createContact(info);
        
        return info;
    }

    /**
     * Delete a speed dial phone from the contact.
     * @param contact Contact
     */
    public void deleteSpeedDialContact(ContactInfo contact) throws Exception {
        // Feature contacts are deleted entirely instead of losing only their speed dial.
        if (contact.isFeature()) {
            deleteContact(contact);
            return;
        }
        
        contact.deleteCustomSpeedDial();

        updateContact(contact);
    }
	
    protected void uploadContacts(Collection<ContactInfo> list){
	    if (ucTask == null) {
	    	ucTask = new UploadContactsTask(); 
            new Timer().schedule(ucTask, 500L);
	    }
	    ucTask.setContactList(list);
	}
    
    /**
     * Sets or updates the list of user's contacts on the server.
     * 
     * @param list contacts
     * @param sync true to remove not updated contacts from the list
     */
	protected void setContacts(Collection<ContactInfo> list, boolean sync) throws Exception {
		// A missing property counts as not exporting.
		Boolean isGlobal = (Boolean)getProperty("exportContacts");
		if (isGlobal == null)
			isGlobal = Boolean.FALSE;
		HashSet export = new HashSet(); 	// for contacts to export
		ContactInfo info;
		HashSet localids = new HashSet(); 	// for unique local ids
		String id, localid;
		for (Iterator itr = list.iterator(); itr.hasNext();){
		    info = (ContactInfo)itr.next(); 
			info.setCountryCode(client.getCountryCode());
			localid = info.getLocalId();
			if (localid != null) {
				localids.add(localid);		// to remove not updated local ids
				ContactInfo oinfo = contacts.get(localid);
				if (oinfo != null){
	    			oinfo.setLocalId(localid);
	                long hash = info.calculateHash();
	    			// Custom details are copied only when the hash changed; a changed contact that
	    			// already has a global id is exported again.
	    			if (hash != oinfo.getHash()) {
	    				oinfo.setCustomDetails(info.getCustomDetails());
		                oinfo.setHash();
		                if (isGlobal && oinfo.getGlobalId() != null)
		                	export.add(oinfo);	// to update the global contact
		    		}
	    			if (isGlobal) {
	    				// While exporting, a stored contact still lacking a global id is always
	    				// exported. Without export, only the image file is taken over.
	    				if (oinfo.getGlobalId() == null)
	    					export.add(oinfo);	// add a new global contact 
	    			} else 
	    				oinfo.setImageFile(info.getImageFile());
	    		} else {
	                info.setHash();
	            	synchronized (contacts){
	            		contacts.put(localid, info);
	            	}
	            	if (isGlobal)
	            		export.add(info);	// add a new global contact 
	            	else
		    			addContactInfo(info, false);
	            }
			} else {
	            info.setHash();
				if (isGlobal)
					export.add(info);	// add a new global contact
				else
		    		addContactInfo(info, false);
				id = info.getId();
				if (id != null)
	            	synchronized (contacts){
	            		contacts.put(id, info);
	            	}
			}
		}
		toLog("setContacts sync=" + sync + ": contactList=" + list.size() + " exported=" + export.size());		
		
		// Sync pass, step one: collect every key whose contact is neither stored under its own
		// global id nor carries a local id seen in this batch. Keys are gathered under the lock
		// and handled afterwards, so the key set is never changed while it is being iterated.
		if (sync){	// to remove not updated local ids and global ids
	        Map map = new HashMap();
			synchronized (contacts){
				for (Iterator itr = contacts.keySet().iterator(); itr.hasNext();){
					id = (String)itr.next();
		            info = contacts.get(id);
		            if (id != null && (id.equals(info.getGlobalId()) || localids.contains(info.getLocalId())))
		            	continue;	// known or real contact
		            map.put(id, info);	// unknown contact
				}
			}
			
			// remove invisible and not updated contacts which don't exist in real contact list 	
			HashSet todelete = new HashSet();
			for (Iterator itr = map.keySet().iterator(); itr.hasNext();){
				id = (String)itr.next();
				synchronized (contacts){
					contacts.remove(id);
				}
	            info = (ContactInfo)map.get(id);
	            ContactInfo oinfo = contacts.get(info.getGlobalId());
	            // Every collected key is dropped from the map, but the contact itself is deleted
	            // only if its status is 0 or less and it is not still reachable another way. That
	            // means no entry exists under its global id, or the key is null, or that entry's
	            // local id is this key.
	            if (info.getStatus() <= 0 &&
	            	(oinfo == null || id == null || id.equals(oinfo.getLocalId())))
					todelete.add(info);
			}
			List deleteIds = new ArrayList();
			for (Iterator itr = todelete.iterator(); itr.hasNext();){
	            info = (ContactInfo)itr.next();
	            removeContactInfo(info);
	            id = info.getGlobalId();
	            if (id != null)
	            	deleteIds.add(id);
			}
			// The server is asked to delete only global ids, and only when exporting.
			if (isGlobal && !deleteIds.isEmpty()) {
				Map prms = new HashMap();
				// delete on the server only global ids
				prms.put("id", deleteIds);
				sendIndication("deleteContacts", prms);
			}
		}
		
		if (!export.isEmpty()) {
			List forUpload = new Vector();
			List exportList = new Vector();
			Map map;
			for (Iterator itr = export.iterator(); itr.hasNext();){
	            info = (ContactInfo)itr.next();
	            map = new HashMap();
	            map.put("id", info.getGlobalId());
	            map.put("name", info.getName());
	            map.put("extid", info.getLocalId());
	            map.put("userid", info.getUserID());
				map.put("usinfo", info.getCustomDetailsMap());
				map.put("info", info.getUserDetailsMap());
				map.put("page", info.getProperty("page"));
				map.put("serviceid", info.getProperty("serviceid"));
				map.put("hash", info.getHash());
				exportList.add(map);
			}
			Map prms = new HashMap();
			prms.put("list", exportList);
			prms.put("country", client.getCountryCode());
			List exported = (List)sendCommand("exportContacts", prms);
			
			info = null;
			for (Iterator itr = exported.iterator(); itr.hasNext();) {
				map = (Map)itr.next();
				localid = (String)map.get("extid");
				id = (String)map.get("id");
				// Contacts exported with a local id were stored under it, so the reply's extid is
				// tried before its global id.
				ContactInfo oinfo = contacts.get(localid != null ? localid : id);
				if (oinfo != null) {
					oinfo.updateProperties(map);
					String oid = null;
					info = contacts.get(id);
					if (info != null)
						oid = info.getLocalId();	// to remove the unnecessary old id from the contacts map 
					// When no contact under the global id carries a local id, the local-id key is
					// dropped first. Since this branch runs only while exporting, addContactInfo
					// does not put that key back, so the contact then lives under its global id
					// alone.
					if (oid == null && localid != null) {
						synchronized (contacts){
							contacts.remove(localid);	// the old id
			            }
					}
					info = addContactInfo(oinfo, false);
					toLog("contactInfo=" + oinfo + " (" + oinfo.hashCode() + ") id=" + oinfo.getGlobalId() + " localid=" + oinfo.getLocalId() + 
						" contact=" + info + " (" + info.hashCode() + ") id=" + info.getGlobalId() + " id=" + id +
						" lid=" + oid);		
					// The global id pointed at a contact with a different local id, so that stale
					// key is removed and the global id is rebound to the merged contact.
					if (oid != null && !id.equals(oid)) {
						synchronized (contacts){
							contacts.remove(oid);
			            }
	                	synchronized (contacts){
			            	contacts.put(id, info);
			            }
			        }
        			// An icon is uploaded only for a non-empty image file that the server has no
        			// timestamp for.
        			if (info.getImageFile() != null && oinfo.getImageTimestamp() <= 0L && info.getImageFile().length() > 0L)
	            		forUpload.add(info);
				}
			}
            if (!forUpload.isEmpty()){
            	uploadIcons(forUpload);
            }
			// Only the last merged contact from the reply is announced to the client.
			if (info != null)
				client.contactAdded(info);
		}
		
        saveObjects();
	}

	private void uploadIcons(final List list) {
		// Uploads run on their own thread per call. A failure is logged and the loop goes on with
		// the next contact.
		Thread mloader = new Thread() {
        	@Override
        	public void run() {
        		ContactInfo oinfo, info;
        		int status;
        		for (Iterator itr = list.iterator(); itr.hasNext();) {
        			oinfo = (ContactInfo)itr.next();
        			try {
        				status = putContactImage(oinfo);
						info = contacts.get(oinfo.getId());
						// The stored instance may differ from the uploaded one, so it gets the
						// image file too.
						if (info != null && oinfo != info)
							info.setImageFile(oinfo.getImageFile());
						toLog("uploadIcon " + oinfo + " id=" + oinfo.getId() + " len=" + oinfo.getImageFile().length() + " status=" + status);
					} catch (Exception e) {
						toLog("uploadIcon " + oinfo + ": " + e);
					}
        		}
        	}
		};
		mloader.start();
	}

	/**
	 * Request the server to remove all the contacts.
	 */
    protected void removeContacts() throws Exception {
		server.sendIndication("removeContacts", new HashMap());
    }

	/**
	 * Sets the new user information from the ContactInfo object.
	 * 
	 * @param info ContactInfo object.
	 */
	protected void setUserInfo(ContactInfo info, boolean saveImage) throws Exception {
		Map prms = new HashMap();
		prms.put("name", info.getName());
		prms.put("info", info.getUserDetailsMap());
		sendIndication("setUserInfo", prms); 
		
		saveObjects();
        
        if (saveImage)
            setAvatar(info);
	}

	/**
	 * Updates the contact information.
	 * 
	 * @param info ContactInfo object to update
	 * @param saveImage true to update the contact image as well
	 */
	protected void setContactInfo(ContactInfo info, boolean saveImage) throws Exception {
		// For the own entry only the user details map is sent, and it is copied into myInfo.
		if (info.equals(myInfo)) {	// change my info
		    sendIndication("setUserInfo", info.getUserDetailsMap());
		    myInfo.setUserDetails(info.getUserDetails());
		} else {
			if (info.getGlobalId() != null) {
		    	updateContact(info);
		    } else {
		    	// Without a global id, an existing match by user id or local id lends its global
		    	// id so the server updates instead of creating.
		    	ContactInfo oinfo = findContactByUserId(info.getUserID());
		    	if (oinfo == null)
		    		oinfo = contacts.get(info.getLocalId());
		    	if (oinfo != null && oinfo.getGlobalId() != null) {
		    		info.setGlobalId(oinfo.getGlobalId());
		    		updateContact(info);
		    	} else {
		    		createContact(info);
		    	}
		    }
		}
		saveObjects();

        if (saveImage)
            setAvatar(info);
		// Service contacts are pushed only for other contacts, never for the own entry.
		if (!info.equals(myInfo))	// change a contact info
			setServiceContact(info);
	}


	private void setAvatar(ContactInfo info) throws Exception {
        toLog("setAvatar " + info + " hasAvatar=" + info.hasAvatar() + " my=" + info.equals(myInfo));

        // Without an avatar, the own entry deletes its avatar; other contacts delete the file
        // stored under their global id.
        if (info.hasAvatar()){
            List list = new Vector();
            list.add(info);
			uploadIcons(list);
        } else if (info.equals(myInfo)) {
			deleteAvatar();
        } else if (info.getGlobalId() != null) {
           	deleteFile(info.getGlobalId());
        }
    }

	protected List getServices(){
		List al = myInfo.getList("services");
		List res = new ArrayList();

		if (al == null)
			return res;

		for (int i = 0; i < al.size(); i++){
			Map m = (Map)al.get(i); 
			Integer types = (Integer)m.get("types");

			// Only the low four type bits count. Example: types 16 is skipped, types 5 is kept.
			if (types == null || (types.intValue() & 0xf) == 0)
				continue;
			
			res.add(m);
		}
		return res;
	}

	protected List getServices(int serviceType){
		List res = new ArrayList();
		List al = myInfo.getList("services");
		
		if (al == null)
			return res;
		
		for (int i = 0; i < al.size(); i++){
			Map m = (Map)al.get(i); 
			Integer types = (Integer)m.get("types");

			// Any overlapping bit matches. Names are returned here, not the service maps.
			if (types != null && (types.intValue() & serviceType) != 0)
				res.add(m.get("name"));
		}
		return res;
	}

	protected String getServiceId(String name){
		List al = myInfo.getList("services");
	
		if (al == null)
			return null;
	
		for (int i = 0; i < al.size(); i++){
			Map m = (Map)al.get(i); 
			if (name.equals(m.get("name")))
				return (String)m.get("serviceid");
		}
		
		return null;
	}

	protected String getServiceName(String serviceid){
		List al = myInfo.getList("services");
	
		if (al == null)
			return null;
	
		Map m;
		for (int i = 0; i < al.size(); i++){
			m = (Map)al.get(i); 
			if (serviceid.equals(m.get("serviceid")))
				return (String)m.get("name");
		}
		
		return null;
	}
	
    protected List<ContactInfo> getServiceContacts(String serviceid) throws Exception {
		Map prms = new HashMap();
		prms.put("serviceid", serviceid);

		// Timeout 120000 ms, i.e. 120 s. A non-list reply is a map whose "location" is raised as a
		// RedirectionException.
		Object obj = sendCommand("getServiceContacts", prms, 120000L);

		if (obj instanceof List){ 
			List list = (List)obj;
			ContactInfo info;
			HashMap imported = new HashMap();	// for unique contacts
			for (int i = 0; i < list.size(); i++){
				info = new ContactInfo((Map)list.get(i));
				info.setProperty("serviceid", serviceid);
				// Duplicate ids collapse and the last one wins.
				imported.put(info.getId(), info);
			}
			return new ArrayList<ContactInfo>(imported.values());
		} else {
			Map m = (Map)obj;
			String loc = (String)m.get("location"); 
			
			throw new RedirectionException(loc);
		}
	}
	
    protected void setServiceContact(String serviceid, ContactInfo cinfo) throws Exception {
		Map prms = new HashMap();
		prms.put("serviceid", serviceid);
		prms.put("id", cinfo.getId());
		prms.put("userid", cinfo.getUserID());
		prms.put("name", cinfo.getName());
		prms.put("usinfo", cinfo.getCustomDetailsMap());
		Map m = (Map)sendCommand("setServiceContact", prms);
			
		String loc = (String)m.get("location"); 
		if (loc != null)
			throw new RedirectionException(loc);
	}
        
    protected void setServiceContact(ContactInfo cinfo) throws Exception {
		// The stored instance is sent when one exists under this id.
		ContactInfo oinfo = contacts.get(cinfo.getId());
		
		if (oinfo == null)
			oinfo = cinfo;
		
	    List services = getServices();
	    Map service;
	    String caps;
	    
	    for (int i = 0; i < services.size(); i++){
			service = (Map)services.get(i);
			caps = (String)service.get("options");
			// This is a substring test on the options string, so any value containing "write"
			// qualifies.
			if (caps != null && caps.contains("write"))
		    	setServiceContact((String)service.get("serviceid"), oinfo);
	    }
	}
	
	protected void deleteServiceContact(String serviceid, ContactInfo cinfo) throws Exception {
		Map prms = new HashMap();
		prms.put("serviceid", serviceid);
		prms.put("id", cinfo.getId());
		prms.put("userid", cinfo.getUserID());
		Map m = (Map)sendCommand("deleteServiceContact", prms);
		
		String loc = (String)m.get("location"); 
		if (loc != null)
			throw new RedirectionException(loc);
	}
        
    protected void deleteServiceContact(ContactInfo cinfo) throws Exception {
	    List services = getServices();
	    Map service;
	    String caps;
	    
	    for (int i = 0; i < services.size(); i++){
			service = (Map)services.get(i);
			caps = (String)service.get("options");
			// Same substring test, here for "delete".
			if (caps != null && caps.contains("delete"))
		    	deleteServiceContact((String)service.get("serviceid"), cinfo);
	    }
	}

    public List getContacts(){
        // A contact is stored under several keys (local and global id), so the set removes the
        // duplicates. Nameless contacts and the own user are left out.
        HashSet al = new HashSet();
	    ContactInfo cinfo;
        
        for (Iterator itr = contactsIterator(); itr.hasNext();){
            cinfo = (ContactInfo)itr.next();
	        if (cinfo.getName().length() > 0 && !ServiceManager.this.getUserId().equals(cinfo.getUserID()))
	        	al.add(cinfo);
	    }
        
        return new ArrayList(al);
    }
    
    public List getContacts(String groupName) {
    	List res = new ArrayList();
    	Map map;
    	ContactInfo info;
    	// Every group with this name contributes. Members not in the numbers map are dropped.
    	for (Iterator itr = contactgroups.values().iterator(); itr.hasNext();) {
    		map = (Map)itr.next();
    		if (groupName.equals(map.get("name"))) {
    			List list = (List)map.get("members");
    			for (Iterator itr2 = list.iterator(); itr2.hasNext();) {
    				info = numbers.get(itr2.next());	// get the reference
    				if (info != null)
						res.add(info);
				}
    		}
    	}
    	return res;
    }
    
	public List getSessions(String sword){
		String fword = null;
		String sw2 = null;
		int n;
		if (sword.length() > 0) {
            sword = sword.toLowerCase();
			// A single trailing space is trimmed; a query of just " " becomes empty and lists all
			// sessions. Example: "ann sm" splits into "ann" and "sm".
			if ((n = sword.indexOf(' ')) == sword.length() - 1)
				sword = sword.substring(0, n);
			else if (n > 0) {
				fword = sword.substring(0, n);
				sw2 = sword.substring(n + 1);
			}
		}
		List al = new ArrayList();
	    String tostr, fstr, sstr;
	    
	    for (Iterator itr = sessionsIterator(); itr.hasNext();){
	        SessionInfo sinfo = (SessionInfo)itr.next(); 
	       
	        // Sessions with status 10 are never listed.
	        if (sinfo.getStatus() == 10)
			    continue;

	        if (sword.length() == 0)
	        	al.add(sinfo);	// show all sessions
	        else {
	        	tostr = sinfo.toString().toLowerCase();
	        	if (tostr.startsWith(sword) || tostr.contains(" " + sword))
	        		al.add(sinfo);
		        else if (fword != null && (n = tostr.indexOf(' ')) > 0) {
		        	fstr = tostr.substring(0, n);
		        	sstr = tostr.substring(n+1);
		        	if (fstr.startsWith(fword) && sstr.startsWith(sw2))
		        		al.add(sinfo);
		        }
	        }
		}
	    
		return al;
	}

	private List getSorted(Iterator itr){
	    List al = new ArrayList();
	    Object obj;
	    
        while (itr.hasNext()){
            obj = itr.next();
            if (!al.contains(obj))
                al.add(obj);
	    }
        
        // Duplicates are removed by equals. If the elements are not mutually comparable the sort
        // fails and insertion order is kept.
        try {
        	Collections.sort(al);
        } catch (Exception ex){}
        
	    return al;
	}

    public int inviteContact(ContactInfo contact, String text)
        throws Exception
    {
        Map params = new HashMap();
        params.put("userid", contact.getUserID());
        params.put("destname", contact.getName());
        params.put("origname", getOwner().getName());
        if (text != null)
            params.put("message", text);
        Map result = (Map) sendCommand("inviteContact", params);
        Integer status = (Integer) result.get("status");
        String contactid = (String) result.get("contactid");
        if (contactid == null)
            return status;
        String sessionid = (String) result.remove("sessionid");
        String messageid = (String) result.remove("messageid");
        String message = (String) result.remove("message");
        contact.updateProperties(result);
        contact = addContactInfo(contact, true);
        if (sessionid != null) {
            Long created = (Long) result.get("created");
            if (created == null)
                created = getServerTime();
            Long expired = (Long) result.get("expired");
            SessionInfo sessionInfo = sessions.get(sessionid);
            if (sessionInfo != null) {
                sessionInfo.setStatus(0);
            }
            else {
                sessionInfo = new SessionInfo();
                sessionInfo.setSessionId(sessionid);
                sessionInfo.setStatus(0);
                sessionInfo.addParty(contact);
                sessionInfo.setCreated(created);
                sessions.put(sessionid, sessionInfo);
                client.sessionCreated(sessionInfo);
            }
            if (messageid != null) {
                if (text == null)
                    text = message;
                MessageInfo messageInfo = new MessageInfo(
                    messageid,
                    this.getUserId(),
                    text,
                    1,
                    3,
                    created.longValue()
                );
                if (expired != null)
                    messageInfo.setExpired(expired);
                sessionInfo.addMessage(messageInfo);
                client.messageReceived(messageInfo, sessionInfo);
            }
        }
        return status;
    }

    protected void sendContactAccept(String userid, String text)
        throws Exception
    {
        Map params = new HashMap();
        params.put("userid", userid);
        params.put("message", text);
        Map map = (Map) sendCommand("contactAccept", params);
        String sessionid = (String) map.remove("sessionid");
        String messageid = (String) map.remove("messageid");
        String message = (String) map.remove("message");

        ContactInfo contactInfo = addContactInfo(new ContactInfo(map), true);

        SessionInfo sessionInfo = sessions.get(sessionid);
        if (sessionInfo != null) {
            sessionInfo.getParties().clear();
            sessionInfo.addParty(contactInfo);
            sessionInfo.setStatus(0);
            if (text == null)
                text = message;
            MessageInfo messageInfo = new MessageInfo(
                messageid, this.getUserId(), text, 1,
                3, System.currentTimeMillis()
            );
            sessionInfo.addMessage(messageInfo);
            client.messageReceived(messageInfo, sessionInfo);
        }
    }

    protected void sendContactReject(String userid)
        throws Exception
    {
        Map params = new HashMap();
        params.put("userid", userid);
        sendIndication("contactReject", params);
        ContactInfo contact = findContactByUserId(userid);
        if (contact != null) {
            contact.setStatus(3);
            contactStatusChanged(contact);
        }

    }

    private void contactRequested(Map params)
    {
        String userid = (String) params.get("userid");
        ContactInfo contact = findContactByUserId(userid);
        if (contact != null) {
            if (contact.getStatus() == 3) {
                try {
                    sendContactReject(userid);
                }
                catch (Exception ex) {
                    toLog("sendContactReject: " + ex);
                }
                return;
            }
            else if (contact.getStatus() >= 4) {
                try {
                    sendContactAccept(userid, null);
                }
                catch (Exception ex) {
                    toLog("sendContactAccept: " + ex);
                }
                return;
            }
        }
        else
            contact = addContactInfo(new ContactInfo(params), true);
        contact.setStatus(1);

        String mid = (String) params.get("messageid");
        String message = (String) params.get("message");
        long time = ((Long) params.get("time")).longValue();

        String sessionid = (String) params.get("sessionid");
        SessionInfo sessionInfo = sessions.get(sessionid);
        if (sessionInfo == null) {
            sessionInfo = new SessionInfo();
            sessionInfo.setSessionId(sessionid);
            sessionInfo.setDialogId((String) params.get("dialogid"));
            sessionInfo.setStatus(0);
            sessionInfo.addParty(contact);
            sessionInfo.setCreated(time);
            sessionInfo.setLastUpdated(time);
            String name = (String) params.get("name");
            if (name == null || name.length() == 0)
                name = contact.toString();
            sessionInfo.setName(name);
            sessions.put(sessionid, sessionInfo);
            client.sessionCreated(sessionInfo);
        }
        MessageInfo messageInfo = new MessageInfo(
            mid, userid, message, 1,
            1, time
        );
        Integer lifetime = (Integer) params.get("lifetime");
        if (lifetime != null && lifetime.intValue() > 0)
            messageInfo.setLifetime(lifetime.intValue());
        sessionInfo.addMessage(messageInfo);
        client.contactAdded(contact);
        client.messageReceived(messageInfo, sessionInfo);
        saveSessionMessage(sessionInfo, messageInfo);
    }

    private void contactAccepted(Map map)
    {
        String userid = (String) map.get("userid");
        ContactInfo contact = findContactByUserId(userid);
        if (contact == null) return;
        contact.setStatus(4);

        Integer state = (Integer) map.get("state");
        contact.setState(state.intValue());

        String id = (String) map.get("contactid");
        if (id != null)
            contact.setGlobalId(id);

        contactStatusChanged(contact);

        String sessionid = (String) map.get("sessionid");
        SessionInfo sessionInfo = sessions.get(sessionid);
        if (sessionInfo != null) {
            sessionInfo.setStatus(0);
        }
    }

    private void contactRejected(Map map)
    {
        String userid = (String) map.get("userid");
        ContactInfo contact = findContactByUserId(userid);
        if (contact == null) return;

        contact.setStatus(-1);
        contact.setState(0);
        contactStatusChanged(contact);
    }

    private void contactCreated(Map map)
    {
        addContactInfo(new ContactInfo(map), true);
    }

    private void contactUpdated(Map map)
    {
        addContactInfo(new ContactInfo(map), true);
    }

    protected void contactChanged(Map map, boolean instantly)
    {
        ContactInfo contactInfo = new ContactInfo(map);
        if (contactInfo.getStatus() == 3)
            removeContactInfo(contactInfo);
        else
            addContactInfo(contactInfo, instantly);
    }

    protected void contactDeleted(Map map)
    {
        String id = (String) map.get("id");
        if (id != null)
            removeContact(id);
        else {
            String userid = (String) map.get("userid");
            if (userid != null) {
                ContactInfo contactInfo = numbers.get(userid);
                if (contactInfo != null)
                    removeContactInfo(contactInfo);
            }
        }
    }

    protected void removeContact(String id)
    {
        ContactInfo contactInfo = contacts.get(id);
        if (contactInfo != null)
            removeContactInfo(contactInfo);
    }

    private void removeFromSessions(ContactInfo contact)
    {
        String userid = contact.getUserID();
        if (userid == null)
            return;
        Iterator<SessionInfo> itr = sessionsIterator();
        while (itr.hasNext()) {
            SessionInfo session = itr.next();
            if (session.getStatus() <= 0 && session.getParty(userid) != null) {
                sessionDeleted(session.getSessionId());
                break;
            }
        }
    }

    private void terminate(Map map)
    {
        String termid = (String)map.get("termid");
        toLog("terminate " + map + " tid=" + client.getTerminalId());
        if (termid == null || termid.equals(client.getTerminalId())) {
            unregister();
            deleteCache();
            filedir.delete();
            new File(homedir, "properties.ser").delete();
            System.exit(0);
        }
    }

    protected void setLocation(double latitude, double longitude)
        throws Exception
    {
        Map prms = new HashMap();
        if (latitude != -1)
            prms.put("latitude", Double.valueOf(latitude));
        if (longitude != -1)
            prms.put("longitude", Double.valueOf(longitude));
        prms.put("termid", client.getTerminalId());

        sendIndication("setLocation", prms);
    }

    protected List<ContactInfo> findNearbyUsers(
        double latitude, double longitude, int skip, int limit, int gender
    ) throws Exception
    {
        List<ContactInfo> retval = new Vector<ContactInfo>();
        Map params = new HashMap();
        params.put("termid", client.getTerminalId());
        if (skip != -1)
            params.put("skip", Integer.valueOf(skip));
        if (limit > 0)
            params.put("limit", Integer.valueOf(limit));
        if (gender != -1)
            params.put("gender", Integer.valueOf(gender));
        if (latitude != -1)
            params.put("latitude", Double.valueOf(latitude));
        if (longitude != -1)
            params.put("longitude", Double.valueOf(longitude));

        List list = (List) sendCommand("findUsers", params);
        for (int i = 0; i < list.size(); i++) {
            ContactInfo contactInfo = new ContactInfo((Map)list.get(i));
            ContactInfo contact = findContactByUserId(contactInfo.getUserID());
            if (contact != null) {
                contact.updateProperties(contactInfo.getProperties());
                retval.add(contact);
                loadAvatar(contact);
            }
            else {
                contactInfo.setState(4);
                contactInfo.setStatus(0);
                retval.add(contactInfo);
                loadAvatar(contactInfo);
            }
        }
        return retval;
	}

    protected void makeCall(SessionInfo sessionInfo, boolean video)
    {
        if (sessionInfo.isGroup())
            makeConferenceCall(sessionInfo.getSessionId(), video);
        else {
            if (sessionInfo.getStatus() == 0)
                makeCall(sessionInfo.getParties().get(0), video);
            else {
                String number = (String)sessionInfo.getPartyNumbers().get(0);
                MessageInfo messageInfo = sessionInfo.getLastCall(number);
                if (messageInfo != null) {
                    String trunkNumber = messageInfo.getCallTrunkNumber();
                    List trunks = (List)myInfo.getProperty("trunks");
                    if (trunks != null && trunkNumber != null)
                    for (int i = 0; i < trunks.size(); i++) {
                        Map trunk = (Map)trunks.get(i);
                        if (new Integer(1).equals(trunk.get("state")) &&
                            (trunkNumber.equals(trunk.get("number")) ||
                             trunkNumber.equals(trunk.get("user"))))
                        {
                            String cc = (String)trunk.get("country");
                            if (cc == null) cc = client.getCountryCode();
                            number = "TRUNK" + trunk.get("oid") + "*" +
                                normalizePhoneNumber(number, cc);
                            makeCall(number, video);
                            return;
                        }
                    }
                }
                if (sessionInfo.isExternal())
                    number = normalizePhoneNumber(number, client.getCountryCode());
                makeCall(number, video);
            }
        }
    }

    protected String createMeeting(SessionInfo sessionInfo, String serviceName)
        throws Exception
    {
        Map params = new HashMap();
        params.put("sessionid", sessionInfo.getSessionId());
        if (serviceName != null)
            params.put("serviceid", getServiceId(serviceName));

        Map result = (Map) sendCommand("createMeeting", params);
        return (String) result.get("url");
    }

    protected List<ContactInfo> getChannels(int skip, int limit)
        throws Exception
    {
        List<ContactInfo> retval = new Vector<ContactInfo>();
        Map params = new HashMap();
        if (skip != -1)
            params.put("skip", Integer.valueOf(skip));
        if (limit > 0)
            params.put("limit", Integer.valueOf(limit));

        List list = (List) sendCommand("getChannels", params);
        for (int i = 0; i < list.size(); i++) {
            ContactInfo contactInfo = new ContactInfo((Map)list.get(i));
            contactInfo.setNumber(contactInfo.getUserID());
            contactInfo.setStatus(10);
            retval.add(contactInfo);
            loadAvatar(contactInfo);
        }
        return retval;
	}

    protected List getComments(String postid)
        throws Exception
    {
        Map params = new HashMap();
        params.put("postid", postid);
        return (List) sendCommand("getComments", params);
    }

    private void setTerminalType(int type)
        throws Exception
    {
        Map prms = new HashMap();
        prms.put("type", Integer.valueOf(type));
        prms.put("termid", client.getTerminalId());
        sendIndication("setTerminalType", prms);
        server.setAutoanswerMode((type >= 2) ? 2 : 0);
    }

    protected void setDeviceToken(String svcid, String token, int type)
        throws Exception
    {
        Map prms = new HashMap();
        prms.put("service", svcid);
        prms.put("termid", client.getTerminalId());
        prms.put("token", token);
        prms.put("type", Integer.valueOf(type));
        sendIndication("setDeviceToken", prms);
    }

    public String hash(String pass)
        throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec key = new SecretKeySpec(client.getTerminalId().getBytes("UTF-8"), "HmacSHA256");
        mac.init(key);
        mac.update(pass.getBytes());
        byte hash[] = new byte[32];
        mac.doFinal(hash, 0);
        return Utils.encodeBase64String(hash);
    }

    public PhoneDevice getDevice()
    {
        return server.getDevice();
    }

    public List getProviders()
    {
        return providers;
    }

    public Map getOffer(String provider)
        throws Exception
    {
        Map parameters = new HashMap();
        parameters.put("provider", provider);
        Locale locale = Locale.getDefault();
        parameters.put("language", locale.getLanguage());
        parameters.put("country", locale.getCountry());
        return (Map)sendCommand("getOffer", parameters);
    }

    public Collection getPackagesList(String provider)
        throws Exception
    {
        Map parameters = new HashMap();
        parameters.put("provider", provider);
        return (Collection)sendCommand("getPackagesList", parameters);
    }

    public Collection getPhoneNumbers(String provider, String country, String city)
        throws Exception
    {
        Map parameters = new HashMap();
        parameters.put("provider", provider);
        parameters.put("country", country);
        parameters.put("city", city);
        return (Collection)sendCommand("getPhoneNumbers", parameters);
    }

    public Map getPhoneNumber(String provider, String phone_number, String package_id)
        throws Exception
    {
        Map parameters = new HashMap();
        parameters.put("provider", provider);
        parameters.put("package_id", package_id);
        parameters.put("phone_number", phone_number);
        return (Map)sendCommand("getPhoneNumber", parameters);
    }

    public Map connectPhoneNumber(
        String provider, String phone_number, String package_id, String code)
        throws Exception
    {
        Map parameters = new HashMap();
        parameters.put("provider", provider);
        parameters.put("package_id", package_id);
        parameters.put("phone_number", phone_number);
        parameters.put("code", code);
        return (Map)sendCommand("connectPhoneNumber", parameters);
    }

    public Map getPhoneNumberBalance(String provider, String phone_number)
        throws Exception
    {
        Map parameters = new HashMap();
        parameters.put("provider", provider);
        parameters.put("phone_number", phone_number);
        return (Map)sendCommand("getPhoneNumberBalance", parameters);
    }

    public void toLog(Throwable e)
    {
        String message = e.getLocalizedMessage();
        StackTraceElement[] ste = e.getStackTrace();
        for (int i = 0; i < ste.length; i++)
            message += ("\n" + ste[i].toString());
        toLog(message);
    }

    public void toLog(String text)
    {
        synchronized (ResourceStore.LOG_FILE) {
            ResourceStore.toLog(text);
        }
    }

    public void sendLogFile()
    {
        if (writelog && ResourceStore.LOG_FILE.length() > LOG_SIZE && logTask == null) {
            toLog("sendLogFile");
            logTask = new TimerTask() {
                public void run() {
                    new Thread() {
                        public void run() {
                            sendLog();
                            logTask = null;
                        }
                    }.start();
                }
            };
            try {
                Utils.getTimer().schedule(logTask, 3000);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendLog()
    {
        if (!online || !startedOnline || hasActiveCalls())
            return;

        File file = ResourceStore.getLog();
        if (file == null) {
            toLog("sending log " + file);
            return;
        }
        String resource = "bugreport/" + getUserId() + "-" + client.getTerminalId() + ".txt";
        try {
            toLog("sending log " + resource + " (" + file.length() + " bytes)");
            fileLoader.putFile(resource, file, null);
            toLog("sendLog " + file.length() + " bytes OK");
        }
        catch (Exception e) {
            toLog("sendLog: " + e);
        }
        file.delete();
    }

    protected List<ContactGroup> getGroups()
    {
        return new ArrayList<ContactGroup>();
    }

    protected ContactGroup getGroup(String id)
    {
        return null;
    }

    /**
	 * Возвращает список файлов клиентского приложения, для которых на сервере есть обновления.
	 *
     * @param binDir Папка, в которой находятся исполняемые фалы
	 */
    public List<String> checkUpdates(File binDir)
        throws Exception
    {
        return checkUpdates(binDir, null);
    }

    public List<String> checkUpdates(File binDir, String version)
        throws Exception
    {
	    String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("windows") != -1)
            os = "windows";
        String arch = System.getProperty("os.arch").toLowerCase();
		List<String> retval = new Vector<String>();

        Map params = new HashMap();
        params.put("os", os);
        params.put("arch", arch);
        if (version != null)
            params.put("version", version);
        List list = (List) sendCommand("checkUpdates", params);
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map)list.get(i);
            String filename = (String) map.get("file");
            long lastModified = ((Long) map.get("date")).longValue();
            File file = new File(binDir, new File(filename).getName());
            if (!file.exists() ||
                file.lastModified() < lastModified)
            {
                retval.add(filename);
                toLog("checkUpdates: file=" + filename + " date=" + lastModified +
                	  " localModified=" + file.lastModified());
            }
        }
        return retval;
    }

    public void loadUpdates(List<String> updates, File binDir, String execname)
    {
        loadUpdates(updates, binDir, execname, null);
	}

    /**
	 * Скачивает с сервера и устанавливает обновления клиентского приложения
	 * и рестартует его.
	 *
	 * @param updates Список файлов для обновления
	 */
    public void loadUpdates(List<String> updates, File binDir, String execname, String version)
    {
        toLog("loadUpdates: " + updates);
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("windows") != -1)
            os = "windows";
        try {
            boolean restart = false;
            String path = "updates/";
            if (version != null)
                path = path + version + "/";
            for (int i = 0; i < updates.size(); i++) {
                String filename = updates.get(i);
                File file = new File(filename);

                File tmp = File.createTempFile("xxx", ".tmp");
                int status = fileLoader.getFile(path + filename, tmp, null, new HashMap());
                if (status != 200) throw new Exception("Error status=" + status);
                file = new File(binDir, file.getName());
                File bak = File.createTempFile("xxx", ".bak");
                bak.delete(); // only the name: bak exists below only when it holds the old file
                if (file.exists() && !file.renameTo(bak))
                    ResourceStore.error("Could not rename " + file + " to " + bak);
                FileOutputStream fos = null;
                try {
                    FileInputStream fis = new FileInputStream(tmp);
                    byte[] data = new byte[fis.available()];
                    fis.read(data);
                    fis.close();
                    fos = new FileOutputStream(file);
                    fos.write(data);
                    fos.close();
                    restart = true;
                }
                catch (Exception e) {
                    ResourceStore.error(e.toString());
                    if (fos != null) {
                        fos.close();
                        file.delete(); // the broken file goes, so the old one is put back below
                    }
                }
                if (!file.exists() && bak.exists())
                    bak.renameTo(file);
                else
                    file.setLastModified(tmp.lastModified());
                tmp.delete();
                toLog("Save " + file + " lastModified=" + file.lastModified());
            }
            if (restart) {
                unregister();
                server.closeAudioLines();
                if (os.equals("windows"))
                    Utils.setWindowsAllPermissions(
                        new File(System.getProperty("user.dir"), "bin"));
                Runtime runProcess = Runtime.getRuntime();
                String[] command = new String[3];
                if (os.indexOf("windows") != -1) {
                    command[0] = "cmd";
                    command[1] = "/c";
                    command[2] = '\"' + System.getProperty("user.dir") + '\\' + execname + ".exe\" startAfterUpdate";
                }
                else {
                    command[0] = "/bin/sh";
                    command[1] = "-c";
                    command[2] = "\"" + System.getProperty("user.dir") + "/ucc\"";
                }
                toLog("Restart path=" + command[2]);
                try {
                    runProcess.exec(command);
                }
                catch (Throwable e) {
                    toLog(e.toString());
                }
                System.exit(0);
            }
        }
        catch (Exception e) {
            ResourceStore.error("loadUpdates", e);
        }
    }

    public static String getCauseDescription(int cause)
    {
        switch (cause & 0x7F) {
            case 1:
                return "UserAbsent"; // Абонент не в сети
            case 2:
                return "NoRouteToNetwork";
            case 3:
                return "NoRouteToDestination"; // Маршрут недоступен
            case 16:
                return "NoAnswer"; // Абонент не принял вызов
            case 17:
                return "UserBusy"; // Абонент занят
            case 19:
                return "NoAnswer"; // Нет ответа
            case 20:
                return "SubscriberAbsent"; // Абонент не зарегистрирован
            case 21:
                return "CallRejected"; // Звонок отклонен
            case 22:
            case 23:
                return "NumberChanged"; // Абонент сменил номер
            case 26:
                return "AnsweredElsewhere";
            case 27:
                return "DestinationOutOfOrder"; // Не работает
            case 28:
                return "InvalidNumberFormat"; // Неверный формат номера
            case 31:
                return "UserAbsent"; // Абонент не в сети
            case 34:
                return "NoChannelAvailable"; // Нет доступного канала
            case 55:
                return "UserBusy"; // Абонент занят
            case 63:
                return "ServiceNotAvailable"; // Сервис недоступен
            case 0:
                return "";
        }
        return "CommunicationError";
    }

    public String normalizePhoneNumber(String number, String countryCode)
    {
        if (number.contains("@"))
            return number;
        return Utils.normalizePhoneNumber(number, countryCode);
    }

    public List<String> getPhoneNumbers(ContactInfo contactInfo)
    {
        List list = new ArrayList();
        List<ContactInfo.Detail> details = contactInfo.getPhoneDetails();
        for (int i = 0; i < details.size(); i++)
            list.add(details.get(i).getValue());
        return list;
    }
}
