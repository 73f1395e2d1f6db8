/*
 * Declares what the phone engine uses from an audio device. It can switch the device on and report
 * devices coming and going. It lists and opens capture and playback lines by name and streams
 * captured audio into an OutputStream and playback from an InputStream. It also controls mute,
 * voice detection and levels.
 */
package smile.cti.phone.audio;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import smile.cti.phone.DeviceListener;

/**
 * An audio device of the platform: the mobile bridge or the desktop Java Sound device.
 */
public interface AudioSystem {

    void setState(boolean on);

    void setDeviceListener(DeviceListener listener);

    Enumeration<String> getCaptureLines();

    Enumeration<String> getPlaybackLines();

    void openCaptureLine(String linename) throws Exception;

    void openPlaybackLine(String linename) throws Exception;

    void closeCaptureLine();

    void closePlaybackLine();

    void startCapture(OutputStream stream);

    void stopCapture();

    void startPlayback(InputStream stream);

    void stopPlayback();

    void setMute(boolean value);

    boolean getMute();

    void setVAD(boolean mode);

    float getCaptureLevel();

    float getPlaybackLevel();

    void setCaptureLevel(float level);

    void setPlaybackLevel(float level);
}
