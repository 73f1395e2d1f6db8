package smile.cti.phone;

/**
 * Marker of the UI side of a line (ServiceManager's LineInfo).
 */
public interface LinePane {
}
