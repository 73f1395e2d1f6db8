package smile.cti.client;

/**
 * Hears the changes of a line (LineInfo).
 */
public interface LineEventListener {

    /**
     * Called on every LineInfo.setState, and by LineInfo.notifyListeners.
     */
    void stateChanged(LineInfo lineInfo);

    void setRecording(LineInfo lineInfo, boolean recording);
}
