// Stand-in for the video device (no camera, video codec or conference view is rebuilt): it keeps
// what it is told and answers its getters from that.
package smile.cti.phone;

import java.util.HashMap;
import java.util.Map;

import smile.cti.phone.video.DisplayPane;

/**
 * Video, camera and conference-view settings of the phone engine.
 */
public class PhoneDevice {

    private DisplayPane displayChannel;
    private DisplayPane localView;
    private int videoMode;
    private String captureDevice;
    private String captureFormat;
    private boolean capturing;
    // line name -> (setting name -> value)
    private Map conferenceSettings = new HashMap();

    public void setDisplayChannel(DisplayPane displayChannel) {
        this.displayChannel = displayChannel;
    }

    public void setLocalView(DisplayPane localView) {
        this.localView = localView;
    }

    public int getVideoMode() {
        return videoMode;
    }

    public void setVideoMode(int videoMode) {
        this.videoMode = videoMode;
    }

    public String getCaptureDevice() {
        return captureDevice;
    }

    public void setCaptureDevice(String captureDevice) {
        this.captureDevice = captureDevice;
    }

    public String getCaptureFormat() {
        return captureFormat;
    }

    public void setCaptureFormat(String captureFormat) {
        this.captureFormat = captureFormat;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    /**
     * Conference view settings of one line (speakers, modes, layout, control, bitrate).
     */
    public synchronized Object getConferenceSetting(String lineName, String name) {
        Map settings = (Map) conferenceSettings.get(lineName);
        return settings != null ? settings.get(name) : null;
    }

    public synchronized void setConferenceSetting(String lineName, String name, Object value) {
        Map settings = (Map) conferenceSettings.get(lineName);
        if (settings == null) {
            settings = new HashMap();
            conferenceSettings.put(lineName, settings);
        }
        settings.put(name, value);
    }
}
