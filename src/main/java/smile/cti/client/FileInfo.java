/*
 * Holds a file message with the state of its transfer: the server file name, an optional local
 * File, free-form properties, and the loading, loaded and cancelled flags with progress. Transfer
 * code calls setLoading(true), then setLoadedBytes as bytes arrive, and finally setLoaded or
 * cancel, and each of these notifies the registered listeners on a copy of their list. The name
 * classifies the file as image, sound or thumbnail by its extension, and getMap adds the file
 * length.
 */
package smile.cti.client;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.smile.Utility;

/**
 * A file message (types 2, 6, 7, 13, an MMS of type 20, and e-mail). Its content is the file name
 * (for an MMS the "content" field of its JSON). The transfer state is kept with the message; the
 * transfer listeners are not saved.
 */
public class FileInfo extends MessageInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Extensions are kept lowercase because hasExtension lowercases the name's extension before
     * comparing.
     */
    private static final String[] IMAGES = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic"};
    private static final String[] SOUNDS = {"wav", "mp3", "amr", "m4a", "aac", "ogg", "opus"};

    private File file;
    /**
     * fileLength is the length getMap reports when there is no local file.
     */
    private long fileLength, loadedBytes;
    private boolean loading, loaded, cancelled;
    private String errorMessage;
    private int mediaDuration;
    private Map properties = new HashMap();
    /**
     * Created on the first addTransfrerListener; until then every notification goes to an empty
     * list.
     */
    private transient List<FileTransferListener> listeners;

    public FileInfo() {
    }

    public FileInfo(String id, String orig, String content, int type, int status, long time) {
        super(id, orig, content, type, status, time);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Name of the file on the server.
     */
    public String getFilename() {
        String content = getContent();
        // For an MMS whose content is {"content":"a.jpg"} this returns a.jpg; content that does
        // not parse, or has no such field, gives null.
        if (getType() == 20 && content != null) {
            try {
                Object name = Utility.parseJson(content).get("content");
                return name != null ? name.toString() : null;
            } catch (Throwable e) {
                return null;
            }
        }
        return content;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setMediaDuration(int mediaDuration) {
        this.mediaDuration = mediaDuration;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public boolean isImage() {
        return hasExtension(IMAGES);
    }

    public boolean isSound() {
        return hasExtension(SOUNDS);
    }

    /**
     * The file held is the preview "<name>.jpg" of the file, not the file itself.
     */
    public boolean isThumbnail() {
        String name = getFilename();
        if (file == null || name == null) {
            return false;
        }
        // n is -1 when the name has no separator, so the whole name is used; for dir/pic.png the
        // local file must be named pic.png.jpg.
        int n = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return file.getName().equals(name.substring(n + 1) + ".jpg");
    }

    private boolean hasExtension(String[] extensions) {
        String name = getFilename();
        // The local file's name is used only when there is no server name.
        if (name == null && file != null) {
            name = file.getName();
        }
        if (name == null) {
            return false;
        }
        // A name without a dot is compared whole; Photo.JPG gives jpg and matches IMAGES.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i].equals(ext)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Starting a transfer clears an earlier cancel.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        // setLoading(false) changes only the flag and notifies no listener.
        if (loading) {
            cancelled = false;
            errorMessage = null;
            loadedBytes = 0;
            for (FileTransferListener l : getListeners()) {
                l.transferStarted(this);
            }
        }
    }

    public void setLoadedBytes(long loadedBytes) {
        this.loadedBytes = loadedBytes;
        for (FileTransferListener l : getListeners()) {
            l.transferProgress(this);
        }
    }

    public void setLoaded() {
        loading = false;
        // setLoaded does not reset cancelled or errorMessage from an earlier cancel.
        loaded = true;
        for (FileTransferListener l : getListeners()) {
            l.transferEnded(this);
        }
    }

    public void cancel(String errorMessage) {
        loading = false;
        cancelled = true;
        this.errorMessage = errorMessage;
        for (FileTransferListener l : getListeners()) {
            // Both cancel and setLoaded report transferEnded; listeners tell them apart through
            // isCancelled and isLoaded.
            l.transferEnded(this);
        }
    }

    public void addTransfrerListener(FileTransferListener listener) {
        synchronized (this) {
            if (listeners == null) {
                listeners = new Vector<FileTransferListener>();
            }
        }
        // A listener already registered is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeTransfrerListener(FileTransferListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * A copy, so a listener may remove itself while being called.
     */
    private synchronized List<FileTransferListener> getListeners() {
        return listeners != null ? new Vector<FileTransferListener>(listeners) : new Vector<FileTransferListener>();
    }

    /**
     * The message map plus "length", the file length in bytes.
     */
    @Override
    public Map getMap() {
        Map map = super.getMap();
        // An existing local file's length wins over fileLength; a length of 0 leaves "length" out
        // of the map.
        long length = file != null && file.exists() ? file.length() : fileLength;
        if (length > 0) {
            map.put("length", Long.valueOf(length));
        }
        return map;
    }
}
