package smile.cti.phone.video;

/**
 * Marker of a surface that shows video.
 */
public interface DisplayPane {
}
