package smile.cti.client;

/**
 * An interactive menu message (type 17). Its menu is withdrawn when a newer message follows.
 */
public class MenuInfo extends MessageInfo {

    private static final long serialVersionUID = 1L;

    private boolean menu = true;

    public MenuInfo(String id, String orig, String content, int type, int status, long time) {
        super(id, orig, content, type, status, time);
    }

    public void removeMenu() {
        menu = false;
    }
}
