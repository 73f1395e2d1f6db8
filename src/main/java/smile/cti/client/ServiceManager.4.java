package smile.cti.client;
import java.io.File;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import net.calrora.client.ios.CallKitAdapter;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;

/**
 * Manages client-server communications.
 */
@SuppressWarnings("unchecked")
public abstract class ServiceManager
{
	public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat ("HH:mm");
	
	protected ClientConnector client;
	protected ServerConnector server;
	
	private List<LineInfo> lines;
	protected FileLoader fileLoader;
	
	private Map localProperties, serviceProperties;
	private ContactInfo myInfo;

	private File homedir;
	private long deltaTime;
	private long lastSavedTime = -1, lastSavedTimeBak;
	
	private Map<String, ContactInfo> numbers;

	private boolean online;
	private boolean exited;
	private TimerTask saveTask;
	private LineEventListener lineEventListener;
	

	/**
	 * Assigns service properties of the current user
	 * @param newProperties properties and values
	 * @throws exception
	 */
	public void setOwnerProperties(Map newProperties) throws Exception
	{
	    // The profile is sent first. The incoming line count changes only when the new map
	    // contains CallWaiting.
	    myInfo.setProperty("features", newProperties);
	    
	    sendIndication("setProfile", myInfo.getProperties());

	    Boolean callWaiting = (Boolean)newProperties.get("CallWaiting");
        if (callWaiting != null)
        {
            int lines = server.getMaxIncomingLines();
            if (!callWaiting)
                lines = 1;
            else if (lines < 2)
                lines = 2;
            setProperty("Incoming lines", lines, true);
        }
	}
	
	/**
	 * Gets service properties of the current user
	 * @return properties and values
	 */
	public Map getOwnerProperties()
	{
        Map ownerProperties;
        // Falls back to the cached "features" if the profile request fails.
        try {
            Map result = getProfile (new java.util.HashMap());
            ownerProperties = (Map)result.get("features");
        }
        catch (Exception ex) {
            ownerProperties = myInfo.getPropertiesMap ("features");
        }
		Boolean callWaiting = (Boolean)ownerProperties.get("CallWaiting");
		// Call waiting defaults to on. Off means 1 incoming line; on means at least 2. With a
		// server maximum of 1 this gives 2, and with 4 it stays 4.
		if (callWaiting == null)
			callWaiting = true;
		int lines = server.getMaxIncomingLines();
		if (!callWaiting)
			lines = 1;
		else if (lines < 2)
			lines = 2;
		try {
			setProperty("Incoming lines", lines, true);
		}
		catch (Exception ex) {
			// If the property cannot be set, the line count is still applied to the server.
			server.setMaxIncomingLines(lines);
		}
		// The default CallWaiting value is written back into the cached features.
		ownerProperties.put("CallWaiting", callWaiting);
		myInfo.setProperty("features", ownerProperties);
		return ownerProperties;
	}

	/**
	 * Assigns another destination telephone number if the current user have not answered
	 * the incoming call
	 * @param phone the destination telephone number.
	 * @throws exception
	 */
	public void setAssistentPhone (String phone) throws Exception
	{
        java.util.Map params = new java.util.HashMap();
        // A null phone points the assistant number back to the user's own number.
        if (phone == null)
            phone = myInfo.getNumber();
        params.put ("followme", phone);
        sendIndication ("setProfile", params);
	}

	/**
	 * Accepts incoming call
	 * @param lineName line name
	 * @param video with video?
	 */
	public void answerCall(String lineName, boolean video)
	{
		server.answerCall(lineName, video);
	}
	
	/**
	 * Rejects (cancels) incoming call
	 * @param line LineInfo object
	 */
	public void rejectCall(LineInfo line)
	{
		server.rejectCall(line.getName());
	}

	/**
	 * Disconnects call
	 * @param line LineInfo object
	 */
	public void dropCall(LineInfo line)
	{
		server.dropCall(line.getName());
	}

	/**
	 * Disconnects call
	 * @param line LineInfo object
	 * @param number Remote number
	 */
	public void dropCall(LineInfo line, String number)
	{
		server.dropCall(line.getName(), number);
	}

	/**
	 * Initiates outgoing call.
	 * @param contact - call destination
	 * @param video - call with video
	 */
	protected void makeCall(ContactInfo contact, boolean video)
	{
		// Users, phones and channels go through makeCall with a video flag. Other contacts use the
		// separate audio and video methods.
		if (contact.isUser() || contact.isPhone() || contact.isChannel())
		{
			makeCall(contact.getNumber(), video);
		}
		else
		{
			if (video)
				makeVideoCall(contact.getNumber());
			else
				makeCall(contact.getNumber());
		}
	}
	
    public void makeConferenceCall (String sessionId, boolean video) {
        makeCall (sessionId, video);
    }
	
	/**
	 * Transfers attended call
	 * @param line LineInfo object
	 */
	public void transferCall(LineInfo line)
	{
		// Only a line in state 1 is transferred. Any other state drops the line instead.
		if (line.getState() == 1)
			server.transferCall2(line.getName());
		else
			server.dropCall(line.getName());
	}
	
	/**
	 * Blind transfer of call
	 * @param contactInfo destination ContactInfo object
	 */
	public void transferCall(ContactInfo contactInfo)
	{
		// Slots transfer to their "park" value and other contacts to "extension", falling back to
		// the contact number. Unlike the String overloads, the number is not normalized.
		String number = (String)contactInfo.getProperty(contactInfo.isSlot() ? "park" : "extension");
		if (number == null)
			number = contactInfo.getNumber();
		server.transferCall(number);
	}
	
	/**
	 * Blind transfer of call
	 * @param number destination phone number
	 */
	public void transferCall(String number)
	{
		// Numbers are normalized with the client's country code before transfer.
		server.transferCall(normalizePhoneNumber (number, client.getCountryCode()));
	}
	
	/**
	 * Blind transfer of call with specified line name
	 * @param number destination phone number
	 * @param lineName line name
	 */
	public void transferCall(String number, String lineName)
	{
		server.transferCall(normalizePhoneNumber (number, client.getCountryCode()), lineName);
	}
	
	/**
	 * Attended transfer of call
	 * @param number destination phone number
	 * @param line LineInfo object
	 */
	public void transferCall(String number, LineInfo line)
	{
		transferCall(number, line.getName());
	}
	
	/**
	 * Holds active call
	 */
	public void holdCall()
	{
		server.holdCall();
	}

	/**
	 * Holds call with specified line name
	 * @param lineName line name
	 */
	public void holdCall(String lineName)
	{
		server.holdCall(lineName);
	}

	/**
	 * Resumes unholds held call
	 */
	public void resumeCall()
	{
		server.resumeCall();
	}

	/**
	 * Resumes unholds held call
	 * @param lineName line name
	 */
	public void resumeCall(String lineName)
	{
		server.resumeCall(lineName);
	}
	
    public void makePushCall (SessionInfo session) {
        makeCall ("wss:P" + session.getSessionId(), false);
    }
    
    public void setActiveLine (String lineName) {
        server.setActiveLine (lineName);
    }
    
    public void processActionCommand (String id, String command) {
        server.processMenuCommand (id, command);
    }
    
    public void processActionKey (char key) {
        server.processKey (key);
    }
    
    public void showLineActionMenu (String id, int layoutx, int layouty) {
        server.lineActionMenu (id, layoutx, layouty);
    }
    
    public void callToConference (String sessionId) {
        server.callToConference (getTrunkNumber(sessionId, null));
    }
	
    public void joinToConference (ContactInfo contactInfo) {
        // Contacts with status 4 or above use their own number as the session id. Others are
        // mapped through getTrunkNumber from their primary phone number.
        String sessionId = contactInfo.getStatus() >= 4 ? contactInfo.getNumber() :
            getTrunkNumber (contactInfo.getPrimaryPhoneNumber(), null);
        server.callToConference (sessionId);
    }
    
	public void joinToConference (String callId) {
		server.joinToConference(callId);
	}
    
    public String startSelectorConference (String consid, boolean withVideo) {
        return server.startSelectorConference (consid, withVideo);
    }
    
    public void addConferenceSpeaker (String user, String lineName) {
        server.addConferenceSpeaker (user, lineName);
    }
    
    public void removeConferenceSpeaker (String user, String lineName) {
        server.removeConferenceSpeaker (user, lineName);
    }
    
    public void setConferenceMainSpeaker (String user, String lineName) {
        server.setConferenceMainSpeaker (user, lineName);
    }
    
    public void setConferenceSpeakersMode (int speakersMode, String lineName) {
        server.setConferenceSpeakersMode (speakersMode, lineName);
    }
    
    public void setConferencePromptMode (int promptMode, String lineName) {
        server.setConferencePromptMode (promptMode, lineName);
    }
    
    public void setConferenceLayoutMode (int layoutMode, String lineName) {
        server.setConferenceLayoutMode (layoutMode, lineName);
    }
    
    public void setConferenceViewMode (int viewMode, String lineName) {
        server.setConferenceViewMode (viewMode, lineName);
    }
    
    public void setConferenceLayout (int layoutid, String lineName) {
        server.setConferenceLayout (layoutid, lineName);
    }
    
    public int getConferenceControlActions (int x, int y, String lineName) {
        return server.getConferenceControlActions (x, y, lineName);
    }
    
    public void setConferenceControl (int action, String lineName) {
        server.setConferenceControl (action, lineName);
    }
    
    public void setConferenceBitrate (int bitrate, String lineName) {
        server.setConferenceBitrate (bitrate, lineName);
    }
    
    public boolean hasActiveCalls() {
        return server.getLines().getActiveLinesCount() > 0;
    }
    
    public String[] getCaptureDeviceNames() {
        return server.getCaptureDeviceNames();
    }
    
	public java.util.List getCameraFormats (String deviceName) {
	    return server.getCameraFormats(deviceName);
	}
	
	public String getCaptureFormat() {
	    return server.getCaptureFormat();
	}
    
    public void setCaptureChannel (String deviceName, String format, String bitrate) throws Exception {
        server.setCaptureChannel (deviceName, format, bitrate);
    }

    public String setCaptureChannel (String deviceName, boolean landscape) throws Exception {
        return server.setCaptureChannel (deviceName, landscape);
    }
    
    public boolean isCapturing() {
        return server.isCapturing();
    }
    
    public void setCapturing (boolean capturing) {
        server.setCapturing (capturing);
    }

    public void setVideoMode (int mode) {
        server.setVideoMode (mode);
    }
    
    public int getVideoMode () {
        return server.getVideoMode ();
    }

    public void startVideo() {
        server.startVideo();
    }

    public void stopVideo() {
        server.stopVideo();
    }
    
    public void setDisplayChannel (DisplayPane videoPanel) {
        server.getDevice().setDisplayChannel (videoPanel);
    }
    
    public void setLocalView (DisplayPane videoPanel) {
        server.getDevice().setLocalView (videoPanel);
    }
    
    public void setAudioSessionState (boolean state) {
        server.setAudioSessionState (state);
    }
    
    public void setAudioPlaybackChannel (String deviceName) throws Exception {
        server.setAudioPlaybackChannel (deviceName);
    }
    
    public String getAudioPlaybackChannel() {
        return server.getAudioPlaybackChannel();
    }
    
    public void setAudioPagingChannel (String deviceName) throws Exception {
        server.setAudioPagingChannel (deviceName);
    }
    
    public String getAudioPagingChannel() {
        return server.getAudioPagingChannel();
    }
    
    public void setAudioCaptureChannel (String deviceName) throws Exception {
        server.setAudioCaptureChannel (deviceName);
    }
    
    public String getAudioCaptureChannel() {
        return server.getAudioCaptureChannel();
    }

	
	/**
	 * Gets duration of media file
	 * @param file media file object
	 */
    public int getFileDuration (File file) {
        return server.getFileDuration (file);
    }
	
	/**
	 * Playback media file to local sound card
	 * @param file media file object
	 * @param fromSecond start position
	 * @param maxtime maximum of media to play
	 * @param lineName line name
	 */
	public boolean playFile (File file, int fromSecond, int maxtime, String lineName) throws Exception {
        return server.playFile (file, fromSecond, maxtime, lineName);
	}
		
	/**
	 * Playback supervisor tone to local sound card
	 * @param toneid tone id
	 */
	public void playTone(String toneid, boolean paging) {
		server.playTone(toneid, paging);
	}
	
	/**
	 * Stops playing supervisor tone or media file from the local sound card
	 * @param lineName line name
	 */
	public void stopPlay(String lineName) {
		server.stopPlay(lineName);
	}
	
	/**
	 * Stops playing incoming call alert from the local sound card
	 */
	public void stopPlayRing() {
		server.stopPlayRing();
	}
	
	/**
	 * Starts recording local sound card
	 */
	public void startRecord(OutputStream fout) {
		server.startRecord(fout);
	}

	/**
	 * Stops recording local sound card
	 */
	public void stopRecord() {
		server.stopRecord();
	}

	/**
	 * Sets mute state of local microphone
	 * @param mute
	 */
	public void setMute(boolean mute) {
		server.setMute(mute);
	}
	
	/**
	 * Gets mute state of local microphone
	 * @return mute
	 */
	public boolean getMute() {
		return server.getMute();
	}

	/**
	 * Sets VAD state of local microphone
	 * @param vad VAD on/off
	 */
	public void setVAD(boolean vad) {
		server.setVAD(vad);
	}

	/**
	 * Sets level of local playback
	 * @param level level of local playback
	 */
	public void setPlaybackLevel(float level) {
		server.setPlaybackLevel(level);
	}
	
	/**
	 * Gets level of local playback
	 * @return level of local playback
	 */
	public float getPlaybackLevel() {
		return server.getPlaybackLevel();
	}
	
	
	/**
	 * Gets level of local ring
	 * @return level of local ring
	 */
	public float getRingLevel() {
		return server.getRingLevel();
	}
	
	/**
	 * Sets level of local ring
	 * @param level level of local ring
	 */
	public void setRingLevel(float level) {
		server.setRingLevel(level);
	}
	
	/**
	 * Sets level of local record
	 * @param level
	 */
	public void setRecordLevel(float level) {
		server.setRecordLevel(level);
	}
	
	/**
	 * Gets level of local record
	 * @return level of local record
	 */
	public float getRecordLevel() {
		return server.getRecordLevel();
	}
	
	/**
	 * Returns client configuration property
	 * @param name property name
	 * @return property value
	 */
	public Object getServiceProperty(String name) {
		return serviceProperties.get(name);
	}
		
	public void setDeviceProperties() throws Exception {
		server.setDeviceProperties (localProperties);
	}
		
	/**
	 * Gets local properties associated with current user
	 * @return properties
	 */
	public Map getProperties() {
		return localProperties;
	}
		
	/**
	 * Gets local property value for current user
	 * @param name property name
	 * @return property value
	 */
	public Object getProperty(String name) {
		// "showavatar" is read from the user's settings rather than local properties, and defaults
		// to true.
		if (name.equals("showavatar")) {
			Object value = myInfo.getSettings().get(name);
			if (value == null)
				value = Boolean.TRUE;
			return value;
		}
		return localProperties.get(name);
	}

	/**
	 * Changes local property value for current user
	 * @param name property name
	 * @param value property value
	 */
	public void setProperty(String name, Object value) throws Exception {
		setProperty(name, value, false);
	}

	/**
	 * Changes local property value for current user
	 * @param name property name
	 * @param value property value
	 * @param save save to property file
	 */
	public void setProperty(String name, Object value, boolean save) throws Exception {
		toLog("setProperty "+name+"="+value);
		// The new value is stored before any side effect runs. If a later step throws, the map
		// keeps the new value and nothing is saved. oldvalue is needed by "localcopy" and
		// "encrypt_data".
		Object oldvalue = localProperties.put(name, value);
		checkPropertyAction(name, value);
		if (name.equals("showstatus")) {
			// true sends state 1 and false sends state 4, both tagged with the stored "termid".
			sendStateIndication(((Boolean)value).booleanValue() ? 1 : 4,
					"", -1, (String)localProperties.get("termid"));
		} else if (name.equals("Ring device")) {
			server.setAudioPagingChannel((String)value);
		} else if (name.equals("Speaker device")) {
			server.setAudioPlaybackChannel((String)value);
		} else if (name.equals("Microphone device")) {
			server.setAudioCaptureChannel((String)value);
		}
		else if (name.equals("VAD")) {
			server.setVAD((Boolean)value);
		}
		else if (name.equals("Incoming lines")) {
			server.setMaxIncomingLines((Integer)value);
		}
		else if (name.equals("Ring tone")) {
			server.setRingtone((String)value);
		}
		else if (name.equals("Play Ringtone")) {
			server.setRingMode((Integer)value);
		}
		else if (name.equals("terminalType")) {
			setTerminalType(((Integer)value).intValue());
		}
		else if (name.equals("sharedocs")) {
			// no action
		}
		else if (name.equals("exportContacts")) {
		    if (value.equals(Boolean.FALSE))
		        removeContacts();
		}
		else if (name.equals("showavatar")) {
			setUserProperty(name, value);
		}
		else if (name.equals("push_message")) {
			if (value == null)
				value = "";
			setUserProperty(name, value);
			// Push messages are shown only when the stored push message is empty.
			localProperties.put("showpushmessages", value.toString().length() == 0);
		}
		else if (name.equals("localcopy")) {
			// Disabling local copies deletes the cache and also switches off document sharing and
			// saving to the gallery, and clears "encrypt_data". Messages are saved again only on a
			// change from an explicit false, not from an unset value.
			if (java.lang.Boolean.FALSE.equals(value)) {
				deleteCache();
				localProperties.put("sharedocs", false);
				localProperties.put("savetogallery", false);
				localProperties.put("encrypt_data", null);
			}
			else if (java.lang.Boolean.FALSE.equals(oldvalue))
				saveAllMessages();
		}
		else if (name.equals("encrypt_data")) {
			// restoreAll gets both the previous and the new value.
			restoreAll((String)oldvalue, (String)value);
		}
		else if (name.equals("includesCallsInRecents") && lineEventListener instanceof CallKitAdapter) {
			((CallKitAdapter)lineEventListener).includeCallsInRecents((Boolean)value);
		}
		if (save)
			saveProperties();
	}
	
	private void setUserProperty (String name, Object value) throws Exception {
	    // The whole settings map is sent. On failure the local entry is restored to its previous
	    // value and the exception is passed on.
	    Map settings = myInfo.getSettings();
	    Object oldval = settings.get(name);
	    settings.put(name, value);
	    Map map = new HashMap();
	    map.put("settings", settings);
	    try {
	        sendIndication ("setUserInfo", map);
	    }
	    catch (Exception ex) {
	        settings.put(name, oldval);
	        throw ex;
	    }
	}
	
	private void checkPropertyAction(String name, Object value) throws Exception {
		if (name.equals("Autoanswer"))
			setAllowAutoanswer();
		else if (name.equals("Autoanswer On") || name.equals("Autoanswer Off")) {
			// The timer is rescheduled before the allowed state is recomputed from the new time.
			setTimerTask(name, value);
			setAllowAutoanswer();
		}
		else if (name.equals("terminalType")) {
			// "terminalType" sets the autoanswer mode straight from its value, in addition to
			// setTerminalType in setProperty.
			server.setAutoanswerMode(((Integer)value).intValue());
		}
	}
	
	private void setShareDocs(boolean sharedocs) {
		// Nothing to move when documents and files share one directory. Turning sharing off moves
		// every document into the files directory.
		if (client.getFilesDir().equals(client.getDocumentsDir()))
			return;
		if (!sharedocs) {
			File[] files = client.getDocumentsDir().listFiles();
			for (int i=0; i<files.length; i++) {
				File file = new File(client.getFilesDir(), files[i].getName());
				files[i].renameTo(file);
			}
		}
	}

	/**
	 * Saves properties to file
	 */
	public void saveProperties() {
		java.io.File file = new File (homedir, "properties.ser");
		try {
			saveObject (file, localProperties);
			// The file is made writable by the owner only. Errors are only logged.
			file.setWritable (true, true);
		}
		catch (Exception ex) {
			toLog("saveProperties - "+ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Initializes client configuration
	 */
	public void initProperties() {
		try {
			toLog("localProperties="+localProperties);
			// Replays only checkPropertyAction, not the other side effects of setProperty. Any
			// exception ends the loop, so later properties and deltaTime are skipped, and it is
			// only logged.
			Iterator it = localProperties.keySet().iterator();			
			while (it.hasNext()) {
				String name = (String)it.next();
				checkPropertyAction(name, localProperties.get(name));
			}
			Number delta = (Number)localProperties.get("deltaTime");
			if (delta != null)
				deltaTime = delta.longValue();
		}
		catch (Throwable ex) {
			toLog("initProperties - "+ex.getLocalizedMessage());
		}
	}
	
	public void onError (String reason) {
		// The file loader's user is cleared before the error is reported.
		fileLoader.setUsername(null);
		client.initError (reason);
	}

	public boolean onExit (boolean unregister) {
		return onExit (unregister, true);
	}
	
	/**
	 * Logout
	 * @param unregister remove server registration or just close connections
	 * @param confirm true - return only after server confirmation, false - immediately return
	 * @return true if connections closed, false if not
	 */
	public boolean onExit (boolean unregister, boolean confirm) {
		toLog("onExit unreg="+unregister+" confirm="+confirm+" online="+online);
		// Lines are cleared and local files removed before any unregistration attempt, so this
		// happens even when the method returns false.
		server.clearLines();
		if (java.lang.Boolean.FALSE.equals(localProperties.get("localcopy")))
			deleteCache();
		else
			deleteTmpDir();
		if (unregister && myInfo != null) {
			//ask server for unregistration
			if (!online)
				try {Thread.sleep (3000);} catch (Exception ex) {};
			if (!online) {
				if (!confirm) {
					// Without confirmation, the sign-out is recorded on disk even though the
					// server was not told.
					localProperties.put("signout", true);
					saveProperties();
				}
				return false;
			}
			server.unregister (true);
			if (confirm) {
				// exited is checked and waited on under the same lock that setExited uses. A
				// confirmation that arrives before the wait is therefore not lost. The wait gives
				// up after 5 seconds.
				synchronized (this) {
					if (!exited)
						try {wait(5000);} catch (InterruptedException ex) {};
				}
			}
			else
				try {Thread.sleep (1000);} catch (Exception ex) {};
			toLog("onExit unreg="+unregister+" status="+myInfo.getStatus()+" exited="+exited+" c="+confirm);
			// With no confirmation in time, the session is kept: reconnect on a separate thread so
			// this caller returns at once, and report that nothing was closed.
			if (!exited && confirm) {
				//reconnect
				(new Thread() {
					public void run() {
						server.tryReconnect();
					}
				}).start();
				return false;
			}
			
			//clear local data
			server.closeAudioLines();
			if (saveTask != null)
				saveTask.cancel();
			// The previous save time is kept in lastSavedTimeBak before it is replaced by the
			// server time at logout.
			lastSavedTimeBak = lastSavedTime;
			lastSavedTime = getServerTime();
			fileLoader.setUsername(null);
			saveObjects_();
			numbers = null;
			localProperties.put("signout", true);
			saveProperties();
			// Resets the flag so that the next session's logout waits for its own confirmation.
			exited = false;
			return true;
		}
		// Without unregistration, or with no user, the server call is made and success is reported
		// at once.
		server.unregister(unregister);
		return true;
	}
	
	public void setExited() {
		synchronized (this) {
			exited = true;
			// Wakes a logout waiting in onExit with confirm set.
			notifyAll();
		}
	}
	
	public void reconnect() {
		server.reconnect();
	}
	
	public void onWakeUp() {
		// restart audio channels
		try {
			server.resetAudioLines();
		}
		catch (Exception ex) {
			toLog(ex);
		}
		// Catches up on events only when online and more than 30 seconds after the last save.
		// While lastSavedTime is still -1, the time check always passes. Audio lines are reset in
		// every case.
		if (!online || System.currentTimeMillis()-lastSavedTime <= 30000)
			return;
		try {
			getEvents(lastSavedTime);
		}
		catch (Exception ex) {
			toLog(ex);
		}
	}
	
	public PhoneDevice getPhoneDevice() {
	    return server.getDevice();	
	}
	
	/**
	 * Gets information about the current user
	 * @return ContactInfo object.
	 */
	public ContactInfo getUserInfo() {
		return getUserInfo(false);
	}

	/**
	 * Gets information about the current user
	 * @return ContactInfo object.
	 */
	public ContactInfo getUserInfo(boolean force) {
		// If the user is not known yet, waits once for 1 second. A failed refresh is ignored, and
		// the previous value, possibly null, is returned.
		if (myInfo == null) try {Thread.sleep(1000);} catch (Exception ex) {};
		if (force || myInfo == null)
		{
			try {
				ContactInfo newinfo = new ContactInfo(getProfile(new java.util.HashMap()), true);
				// The refreshed profile keeps the image file and "trunks" from the previous
				// object.
				if (myInfo != null) {
					newinfo.setImageFile(myInfo.getImageFile());
					newinfo.setProperty("trunks", myInfo.getProperty("trunks"));
				}
				loadAvatar(newinfo);
				myInfo = newinfo;
			}
			catch (Exception ex) {}
		}
		return myInfo;
	}

	/**
	 * Gets information about the current user
	 * @return ContactInfo object.
	 */
	public ContactInfo getOwner() {
		return myInfo;
	}
	
	public String getProductTitle() {
	    return client.getProductTitle();
	}
	
	/**
	 * Gets redirect for all calls made to the current user in fallback mode. 
	 *
	 * @return fallback settings map
	 */
	public java.util.Map getFallbackMode() {
		return (java.util.Map) myInfo.getProperty("fallback");
	}

	/**
	 * Returns administrators' contact information to be shown to the user.
	 *
	 * @return list of maps
	 */
	public List getEmergencyNumbers() {
		List numbers = (List) myInfo.getProperty("emergency");
		// Never returns null. An absent value gives a new empty list.
		if (numbers == null)
			numbers = new ArrayList();
		return numbers;
	}
	
	/**
	 * Returns the list of pages what provide administrative information or services.
	 *
	 * @return list of maps
	 */
	public List getCustomPages() {
		List pages = (List) myInfo.getProperty("custompages");
		if (pages == null)
			pages = new ArrayList();
		return pages;
	}
		
	/**
	 * Gets a list of hyperlinks to external service pages associated with contact.
	 * 
	 * @param contactInfo a contact
	 * @return list of maps with title and url keys
	 */
	public List getContactLinks(ContactInfo contactInfo) {
		List links = new ArrayList();
		Map map = contactInfo.getLinks();
		Iterator itr = map.keySet().iterator();
		while (itr.hasNext()) {
			String serviceid = (String) itr.next();
			String name = getServiceName(serviceid);
			// Links to services without a known name are left out.
			if (name == null)
				continue;
			Map m = new HashMap();
			m.put("title", name);
			m.put("url", map.get(serviceid));
			links.add(m);
		}
		return links;
	}
	
	/**
	 * Gets URL of page for getting customer consent by id
	 * @param profileid consent template id
	 * @return hyperlink
	 */
	public String getConsentLink (ContactInfo contact, String profileid) {
	    return "https://"+localProperties.get("server")+"/public/consent.html?basis=2&profileid="+profileid+"&customerid="+
	            contact.getUserID()+"&userid="+getUserId();
	}
	
	/**
	 * Uploads to the server scanned file of customer consent to personal data processing
	 * @param contact a contact
	 * @param basis legal basis for data processing
	 * @param file file containing scanned consent
	 * @throws Exception
	 */
	public void uploadCustomerConsent (ContactInfo contact, int basis, File file) throws Exception {
	    java.util.Map params = new java.util.HashMap();
	    params.put ("customerid", contact.getUserID());
	    params.put ("basis", basis);
	    params.put ("file", file);
	    fileLoader.postFile ("setCustomerConsent", params);
	    // The contact is reloaded so that it reflects the uploaded consent.
	    getContactInfo (contact);
	}
	
	/**
	 * Downloads from the server scanned file of customer consent to personal data processing
	 * @param contact a contact
	 * @return contact consent file
	 * @throws Exception
	 */
	public File downloadCustomerConsent (ContactInfo contact) throws Exception {
	    String resource = "consent?customerid="+contact.getUserID();
	    File tmp = java.io.File.createTempFile ("aaa", "xxx");
        Map map = new HashMap();
	    fileLoader.getFile (resource, tmp, null, map);
	    String filename = (String) map.get("filename");
	    if (filename == null)
	        return null;
	    File dir = tmp.getParentFile();
	    // Only the last name component of the server-supplied filename is used. A file whose
	    // canonical parent is not the temp directory is refused, so "../a.pdf" becomes "a.pdf" in
	    // that directory. Returns null when no filename comes back or the check fails.
	    File file = new File (dir, new File (filename).getName());
	    File parent = file.getCanonicalFile().getParentFile();
	    if (parent == null || !parent.equals (dir.getCanonicalFile()))
	        return null;
	    tmp.renameTo (file);
	    return file;
	}
	
	private void setAllowAutoanswer() {
		// A missing "Autoanswer" counts as enabled. With no On time stored, it stays enabled all
		// day.
		Boolean on = (Boolean) localProperties.get("Autoanswer");
		if (on == null)
			on = Boolean.TRUE;
		if (on.booleanValue()) {
			Object time1 = localProperties.get("Autoanswer On");
			Object time2 = localProperties.get("Autoanswer Off");
			if (time1 instanceof String) {
				String time = DAYTIME_FORMAT.format(new Date());
				String timeon = (String)time1;
				String timeoff = (String)time2;
				// Compares zero-padded "HH:mm" strings, which sort the same way as times of day.
				// If Off is later than On, the window is the span between them. Otherwise it wraps
				// past midnight: with On "22:00" and Off "06:00", "23:30" and "05:00" answer
				// automatically and "12:00" does not. The bounds are strict, so at exactly "22:00"
				// it stays off. "Autoanswer Off" must be present and of the same type as
				// "Autoanswer On".
				if (timeoff.compareTo(timeon) > 0)
					on = Boolean.valueOf(time.compareTo(timeon) > 0 && time.compareTo(timeoff) < 0);
				else
					on = Boolean.valueOf(time.compareTo(timeon) > 0 || time.compareTo(timeoff) < 0);
			}
			else if (time1 instanceof Number) {
				try {
					// Re-parsing the formatted time keeps only hours and minutes, so the stored On
					// and Off numbers must be millisecond values built the same way in the same
					// time zone. The same two cases apply: an inner window, or one wrapping past
					// midnight.
					long time = DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
					long timeon = ((Number)time1).longValue();
					long timeoff = ((Number)time2).longValue();
					if (timeoff > timeon)
						on = Boolean.valueOf(time > timeon && time < timeoff);
					else
						on = Boolean.valueOf(time > timeon || time < timeoff);
				}
				catch (ParseException ex) {
				    throw new IllegalArgumentException (ex.getLocalizedMessage());
				}
			}
		}
		server.setAutoanswerMode(on.booleanValue() ? 1 : 0);
	}
	
	protected void setAllowAutoanswer(boolean onOff) {
		server.setAutoanswerMode(onOff ? 1 : 0);	
	}
}
