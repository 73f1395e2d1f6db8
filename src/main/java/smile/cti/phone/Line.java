package smile.cti.phone;

/**
 * A telephony line of the phone engine.
 */
public interface Line {

    /**
     * The pane ServiceManager.createLinePane made for this line.
     */
    LinePane getLinePane();

    void setConnectedNumber(String number);
}
