package smile.cti.phone;

/**
 * Hears audio devices appear and disappear.
 */
public interface DeviceListener {

    void deviceAdded(String name);

    void deviceRemoved(String name);
}
