package smile.cti.client;

/**
 * Progress of the upload or download of a FileInfo.
 */
public interface FileTransferListener {

    void transferStarted(FileInfo fileInfo);

    void transferProgress(FileInfo fileInfo);

    /**
     * The transfer ended: loaded (FileInfo.isLoaded) or cancelled (FileInfo.isCancelled).
     */
    void transferEnded(FileInfo fileInfo);
}
