package smile.cti.client;

import java.io.File;

/**
 * A file in the cloud storage. Its resource name is the stored id ("owner-name"); locally an own
 * file has its plain name, another user's file the id. Until it is downloaded, length and
 * lastModified give the cloud's size and time.
 */
public class CloudFile extends File {

    private static final long serialVersionUID = 1L;

    private final String resourceName;
    private long size;
    private long timestamp;

    public CloudFile(File dir, String id, String owner, boolean ownedByMe) {
        super(dir, ownedByMe && id.startsWith(owner + "-") ? id.substring(owner.length() + 1) : id);
        resourceName = id;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public long length() {
        return exists() ? super.length() : size;
    }

    @Override
    public long lastModified() {
        return exists() ? super.lastModified() : timestamp;
    }
}
