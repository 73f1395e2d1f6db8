package smile.cti.client;
import java.io.File;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import net.calrora.client.ios.CallKitAdapter;
import smile.util.MyLogger;
import smile.util.ResourceStore;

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
    private ContactInfo myInfo;
    private String userlogin, serverAddr;
    private File homedir, filedir;
    private Map timerTasks;
    private long deltaTime;
    private long lastSavedTime = -1L, lastSavedTimeBak;
    private int messagesByRequest = 25;
    private Map<String, ContactInfo> numbers;
    private Map<String, ContactInfo> contacts;
    private Map<String, SessionInfo> sessions;
    private Map<String, Map> contactgroups;
    private boolean startedOnline, online, exited;
    private TimerTask unsentTask, saveTask, logTask;
    private UploadContactsTask ucTask;
    private List subjects, tags, providers;
    private LineEventListener lineEventListener;
    private KeyStore keyStore;
    private Map<String, File> tmpFiles;
    private Map pushmessage;
    private char[] pass;
    private boolean writelog, ismobile, offline;

    private List searhChatsResult, searhCallsResult;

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
            ContactInfo contact = (ContactInfo) numbers.put(phone, contactInfo);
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

}
