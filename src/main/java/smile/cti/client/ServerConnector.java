/*
 * Declares what a client engine offers: signing in to the server and keeping that connection,
 * sending commands and indications, and working call lines, conferences, video capture and audio
 * devices, playback and levels. Lines are chosen by name as strings, and several call and
 * conference operations take that lineName. Many operations that change connection settings,
 * devices or ring settings declare Exception, so callers must handle a failure there.
 */
package smile.cti.client;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import smile.cti.phone.Line;
import smile.cti.phone.LineList;
import smile.cti.phone.PhoneDevice;
import smile.util.ConnectionInfo;

/**
 * The engine behind ServiceManager: connection to the server, calls, audio and video.
 */
public interface ServerConnector {

    // connection

    /**
     * Throws Exception("Unauthorized" | "Forbidden" | ...) when the server refuses the login.
     */
    void register(String server, String login, char[] password, String proxy, String productTitle, boolean force) throws Exception;

    void unregister(boolean unregister);

    void reconnect();

    /**
     * Unlike reconnect, this reports a boolean outcome to the caller.
     */
    boolean tryReconnect();

    boolean isConnecting() throws Exception;

    boolean isReconnecting() throws Exception;

    void connectionSet();

    ConnectionInfo getConnectionInfo();

    /**
     * Takes the password as a String, whereas register takes it as a char array.
     */
    void setRegistrationPassword(String password);

    void setStun(String stun) throws Exception;

    void setSystemSoundsDir(String dir);

    void setDeviceProperties(Map properties) throws Exception;

    /**
     * Unlike sendIndication, this takes a timeout and returns an untyped Object result.
     */
    Object sendCommand(String method, Map params, long timeout) throws Exception;

    void sendIndication(String method, Map params) throws Exception;

    // lines and calls

    LineList getLines();

    void clearLines();

    void closeAudioLines();

    void resetAudioLines() throws Exception;

    /**
     * Takes the call as an untyped Object together with its number and parameters, and returns a
     * Line.
     */
    Line setIncomingCall(Object call, String number, Map params);

    int getMaxIncomingLines();

    void setMaxIncomingLines(int count);

    void setAutoanswerMode(int mode);

    void setAutoconnect(String lineName);

    void makeCall(String number, boolean video);

    void answerCall(String lineName, boolean video);

    void rejectCall(String lineName);

    void dropCall(String lineName);

    /**
     * Overload of dropCall(lineName) that also passes a number.
     */
    void dropCall(String lineName, String number);

    void holdCall();

    /**
     * Overload of holdCall() that names the line to act on.
     */
    void holdCall(String lineName);

    void resumeCall();

    /**
     * Overload of resumeCall() that names the line to act on.
     */
    void resumeCall(String lineName);

    void transferCall(String number);

    /**
     * Overload of transferCall(number) that also names the line.
     */
    void transferCall(String number, String lineName);

    void transferCall2(String lineName);

    void setActiveLine(String lineName);

    void processMenuCommand(String id, String command);

    void processKey(char key);

    void lineActionMenu(String id, int x, int y);

    // conferences

    void callToConference(String sessionId);

    void joinToConference(String callId);

    String startSelectorConference(String consid, boolean withVideo);

    void addConferenceSpeaker(String user, String lineName);

    void removeConferenceSpeaker(String user, String lineName);

    void setConferenceMainSpeaker(String user, String lineName);

    void setConferenceSpeakersMode(int mode, String lineName);

    void setConferencePromptMode(int mode, String lineName);

    void setConferenceLayoutMode(int mode, String lineName);

    void setConferenceViewMode(int mode, String lineName);

    void setConferenceLayout(int layout, String lineName);

    void setConferenceControl(int action, String lineName);

    void setConferenceBitrate(int bitrate, String lineName);

    /**
     * Takes x and y coordinates, as lineActionMenu does, with a line name, and returns the actions
     * as an int.
     */
    int getConferenceControlActions(int x, int y, String lineName);

    void dropConnectedParty(String number) throws Exception;

    // video

    PhoneDevice getDevice();

    String[] getCaptureDeviceNames();

    List getCameraFormats(String deviceName);

    String getCaptureFormat();

    /**
     * This overload returns a String and takes a landscape flag, while the other overload returns
     * nothing and takes the format and bitrate as strings.
     */
    String setCaptureChannel(String deviceName, boolean landscape) throws Exception;

    void setCaptureChannel(String deviceName, String format, String bitrate) throws Exception;

    boolean isCapturing();

    void setCapturing(boolean capturing);

    void setVideoMode(int mode);

    int getVideoMode();

    void startVideo();

    void stopVideo();

    // audio

    void setAudioPlaybackChannel(String deviceName) throws Exception;

    String getAudioPlaybackChannel();

    void setAudioPagingChannel(String deviceName) throws Exception;

    String getAudioPagingChannel();

    void setAudioCaptureChannel(String deviceName) throws Exception;

    String getAudioCaptureChannel();

    void setAudioSessionState(boolean state);

    void playFile(File file) throws Exception;

    /**
     * Unlike playFile(file), this overload takes a start second, a maximum time and a line name,
     * and returns a boolean.
     */
    boolean playFile(File file, int fromSecond, int maxtime, String lineName) throws Exception;

    int getFileDuration(File file);

    void playTone(String toneid, boolean paging);

    /**
     * Takes a line name, while stopPlayRing takes none.
     */
    void stopPlay(String lineName);

    void stopPlayRing();

    void startRecord(OutputStream out);

    void stopRecord();

    void setMute(boolean mute);

    boolean getMute();

    void setVAD(boolean vad);

    /**
     * Playback, ring and record levels are each set and read back as a float.
     */
    void setPlaybackLevel(float level);

    float getPlaybackLevel();

    void setRingLevel(float level);

    float getRingLevel();

    void setRecordLevel(float level);

    float getRecordLevel();

    /**
     * Both ring settings declare Exception, so a refused ringtone or mode reaches the caller.
     */
    void setRingtone(String ringtone) throws Exception;

    void setRingMode(int mode) throws Exception;
}
