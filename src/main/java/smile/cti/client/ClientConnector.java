package smile.cti.client;

import java.io.File;
import java.util.Map;

/**
 * What the application (its UI) gives ServiceManager: directories and ids, and the callbacks for
 * the events of the client core.
 */
public interface ClientConnector {

    String getApplicationName();

    String getProductTitle();

    String getTerminalId();

    String getTerminalInfo();

    String getServerAddress();

    String getCountryCode();

    void setCountryCode(String countryCode);

    File getAvatarsDir();

    File getCacheDir();

    File getFilesDir();

    File getDocumentsDir();

    File getTempDir();

    File getAudioDir();

    File getFileDir(FileInfo fileInfo);

    /**
     * The device address-book contact with this phone number, or null.
     */
    ContactInfo findContact(String number);

    void initOk();

    void initError(String reason);

    void connectionSet();

    void stateChanged(int state);

    /**
     * 0 starting, 1 ok, 2 busy, 3 failed.
     */
    void assistantCallState(int state);

    void assistantStateChanged(int state, String devinfo);

    void commandReceived(String method, Map params);

    void contactAdded(ContactInfo contact);

    void contactRemoved(ContactInfo contact);

    void contactStatusChanged(ContactInfo contact);

    void contactImageChanged(ContactInfo contact);

    void sessionCreated(SessionInfo session);

    void sessionUpdated(SessionInfo session);

    void sessionDeleted(SessionInfo session);

    void messageReceived(MessageInfo message, SessionInfo session);

    void messageUpdated(MessageInfo message, SessionInfo session);

    void messageDeleted(MessageInfo message, SessionInfo session);

    void messageQueueUpdated(MessageInfo message);

    void fileLoaded(FileInfo fileInfo);

    void searchUpdated();
}
