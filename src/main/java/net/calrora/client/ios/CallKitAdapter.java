/*
 * Bridges telephony line events to a native call-reporting library and back. Line state changes
 * from ServiceManager enter through stateChanged, which dispatches to handlers that call native
 * methods. Those handlers keep two maps keyed by the uuid the native side returns: activeCalls for
 * every tracked line and callsOnHold for those marked held. Private methods such as answerCall,
 * dropCall, setHold and callStateChanged turn uuid-based requests into ServiceManager calls and
 * keep both maps in step. The native library is loaded in the static initializer, before init runs
 * in the constructor.
 */
package net.calrora.client.ios;

import com.smile.telephony.audio.SignalProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.ServiceManager;
import smile.util.ResourceStore;

public class CallKitAdapter implements LineEventListener
{
	private ServiceManager serviceManager;
	/**
	 * Maps a native uuid to its line. The same LineInfo may appear under more than one uuid, which
	 * is why dropCall checks containsValue before hanging up.
	 */
	private Map <String, LineInfo> activeCalls = new HashMap<String, LineInfo>();
	/**
	 * Holds the activeCalls keys whose calls are held. Entries are removed together with
	 * activeCalls entries whenever a call ends or is dropped.
	 */
	private Map <String, LineInfo> callsOnHold = new HashMap<String, LineInfo>();
	/**
	 * Number set by setGSMCall. callStateChanged consumes it once, for a uuid with no tracked line
	 * and state 1.
	 */
	private String gsmCallNumber;





	public CallKitAdapter(ServiceManager serviceManager)
	{
		this.serviceManager = serviceManager;

		String name = serviceManager.getApplicationName();
		String image = "Callkit";

		// Recents stays on unless the property is exactly Boolean.FALSE, so a missing property or
		// any other value keeps it on.
		boolean recents = !Boolean.FALSE.equals(serviceManager.getProperty("includesCallsInRecents"));

		init(name, image, recents);
	}























	/**
	 * States 0 and 8 both end the call, and 3 and 5 both count as connected; any state not listed
	 * here is ignored.
	 */
	@Override
	public void stateChanged(LineInfo lineInfo)
	{
		switch (lineInfo.getState())
		{
			case 0:
			case 8:
				callEnded(lineInfo);
				break;

			case 1:
				outgoingCall(lineInfo);
				break;

			case 2:
				incomingCall(lineInfo);
				break;

			case 3:
			case 5:
				callConnected(lineInfo);
				break;

			case 9:
				callResumed(lineInfo);
				break;
		}
	}


	@Override
	public void setRecording(LineInfo lineInfo, boolean recording)
	{
	}


	/**
	 * Reports a call known only by its number, which is shown as both number and name. No line is
	 * stored, so the call is not tracked in activeCalls.
	 */
	public void reportIncomingCall(String number)
	{
		String uuid = incomingCall(number, number, false);
		ResourceStore.toLog("reportIncomingCall uuid=" + uuid + " number=" + number);
	}


	public void incomingCall(LineInfo lineInfo)
	{
		String number = lineInfo.getConnectedNumber();
		String name = lineInfo.getPartyName();

		// Tested before the name is decorated, so a party whose name equals its number also gets
		// the full decorated name as its number.
		boolean numberIsName = number.equals(name);
		String pnum = lineInfo.getPartyNumber();

		// Appends the party number only for external lines whose name doesn't already end with it,
		// e.g. name Bob with number 42 becomes Bob (42).
		if (!name.endsWith(pnum) && lineInfo.isExternal())
			name += " (" + pnum + ")";

		String trunkName = serviceManager.getTrunkName(lineInfo.getCalledName(), false);
		if (trunkName != null)
			name += " \u2794 " + trunkName;

		name = normalizeName(name);

		if (numberIsName)
			number = name;

		String uuid = null;
		for (Iterator itr = activeCalls.keySet().iterator(); itr.hasNext();)
		{
			String key = (String)itr.next();
			if (lineInfo.equals(activeCalls.get(key)))
			{
				uuid = key;
				break;
			}
		}

		// A new native call is created if the line isn't tracked yet or has no call id; otherwise
		// the existing uuid is updated in place. With a null call id, the same line can end up
		// stored under a second uuid.
		if (uuid == null || lineInfo.getCallId() == null)
		{
			uuid = incomingCall(number, name, lineInfo.isVideoEnabled());
			activeCalls.put(uuid, lineInfo);
		}
		else
		{
			callUpdated(uuid, number, name, lineInfo.isVideoEnabled());
		}

		ResourceStore.toLog("incomingCall uuid=" + uuid + " line=" + lineInfo.getName() +
			" name=" + name + " number=" + number);
	}


	/**
	 * Skips lines already tracked, so repeated state-1 events create only one native call.
	 */
	private void outgoingCall(LineInfo lineInfo)
	{
		if (activeCalls.containsValue(lineInfo))
			return;

		String number = lineInfo.getConnectedNumber();
		// Keeps only the part before the first comma, e.g. 100,5 is reported as 100.
		int commaIndex = number.indexOf(',');
		if (commaIndex != -1)
			number = number.substring(0, commaIndex);

		String name = normalizeName(lineInfo.toString());

		String uuid = outgoingCall(number, name);
		activeCalls.put(uuid, lineInfo);

		ResourceStore.toLog("outgoingCall uuid=" + uuid + " lineInfo=" + lineInfo);
	}


	private String normalizeName(String name)
	{
		// Keep only letters, numbers, punctuation, separators and symbols, then strip emoji
		return(name.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]", "")
				.replaceAll("[\ud83c\udf00-\ud83d\ude4f]|[\ud83d\ude80-\ud83d\udeff]", ""));
	}


	/**
	 * Puts every other tracked call on hold, then reports this line as resumed, updated or
	 * connected, depending on its hold entry and previous state.
	 */
	private void callConnected(LineInfo lineInfo)
	{
		String uuid;
		LineInfo line;

		ResourceStore.toLog("callConnected lineInfo=" + lineInfo +
			" callid=" + lineInfo.getCallId() + " activeCalls=" + activeCalls +
			" callsOnHold=" + callsOnHold + " prevstate=" + lineInfo.getPreviousState());

		String id = null;

		for (Iterator itr = activeCalls.keySet().iterator(); itr.hasNext();)
		{
			uuid = (String)itr.next();
			if (lineInfo.equals(activeCalls.get(uuid)))
			{
				// A matching entry without a call id is reported ended with cause 4, but its map
				// entry stays.
				if (lineInfo.getCallId() != null)
					id = uuid;
				else
					callEnded(uuid, 4);
			}
			else if (!callsOnHold.containsKey(uuid))
			{
				line = activeCalls.get(uuid);
				// Calls in state 2 are left alone. Any other call not already held is put on hold,
				// with a 100 ms pause after each hold.
				if (line != null && line.getState() == 2)
					continue;

				holdAction(uuid, true);
				try { Thread.sleep(100); } catch (Exception e) { }
			}
		}

		if (id == null) return;

		// If the call was held, it is resumed. Otherwise a previous state of 3 or 5 means it was
		// already connected, so only its display details are refreshed; a first connection is
		// reported only for outbound lines.
		if (callsOnHold.remove(id) == null)
		{
			switch (lineInfo.getPreviousState())
			{
				case 3:
				case 5:
					String number = lineInfo.getConnectedNumber();
					String name = lineInfo.getPartyName();
					name = name.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]", "");
					callUpdated(id, number, name, lineInfo.isVideoEnabled());
					break;

				default:
					if (!lineInfo.isInbound())
						callConnected(id);
			}
		}
		else
		{
			holdAction(id, false);
		}

		// For a number starting with PICKUP*, the first tracked call in state 2 is rebound to this
		// line and reported connected.
		if (lineInfo.getConnectedNumber().startsWith("PICKUP*"))
		{
			for (Iterator itr = activeCalls.keySet().iterator(); itr.hasNext();)
			{
				uuid = (String)itr.next();
				line = activeCalls.get(uuid);
				if (line.getState() == 2)
				{
					activeCalls.put(uuid, lineInfo);
					callConnected(uuid);
					break;
				}
			}
		}
	}


	/**
	 * Searches the active uuids for this line's held entry, clears it and tells the native side
	 * the call resumed. Only the first match is handled.
	 */
	private void callResumed(LineInfo lineInfo)
	{
		String uuid;

		ResourceStore.toLog("callResumed lineInfo=" + lineInfo + " activeCalls=" + activeCalls +
			" callsOnHold=" + callsOnHold);

		for (Iterator itr = activeCalls.keySet().iterator(); itr.hasNext();)
		{
			uuid = (String)itr.next();
			if (lineInfo.equals(callsOnHold.get(uuid)))
			{
				callsOnHold.remove(uuid);
				holdAction(uuid, false);
				break;
			}
		}
	}


	private void callEnded(LineInfo lineInfo)
	{
		ResourceStore.toLog("callEnded activeCalls=" + activeCalls + " lineInfo=" + lineInfo);

		// Uuids are collected first because removing from activeCalls while iterating its key set
		// would throw ConcurrentModificationException.
		List <String> toremove = new ArrayList<String>();
		for (Iterator itr = activeCalls.keySet().iterator(); itr.hasNext();)
		{
			String uuid = (String)itr.next();
			if (lineInfo.equals(activeCalls.get(uuid)))
				toremove.add(uuid);
		}

		// Cause is 3 for an outbound line that never connected (connection time zero or less) and
		// 2 otherwise.
		int cause = !lineInfo.isInbound() && lineInfo.getConnectionTime() <= 0 ? 3 : 2;

		for (int i = 0; i < toremove.size(); ++i)
		{
			String uuid = toremove.get(i);
			callEnded(uuid, cause);
			activeCalls.remove(uuid);
			callsOnHold.remove(uuid);
		}
	}


	/**
	 * Returns the line's toString text with every character outside letters, numbers, punctuation,
	 * separators and symbols removed, or null for an unknown uuid.
	 */
	private String getCalledPartyName(String uuid)
	{
		LineInfo lineInfo = activeCalls.get(uuid);
		if (lineInfo == null) return(null);
		String name = lineInfo.toString();
		name = name.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]", "");
		return(name);
	}


	private void answerCall(final String uuid)
	{
		LineInfo lineInfo = activeCalls.get(uuid);

		ResourceStore.toLog("answerCall uuid=" + uuid + " lineInfo=" + lineInfo);

		if (lineInfo != null)
			serviceManager.answerCall(lineInfo.getName(), false);
	}


	private void dropCall(String uuid)
	{
		// Hangs up only when no other uuid still maps to the same line, so a shared line stays up
		// until its last entry is dropped. The 200 ms pause follows every call to this method.
		LineInfo lineInfo = activeCalls.remove(uuid);
		if (lineInfo != null && !activeCalls.containsValue(lineInfo))
			serviceManager.dropCall(lineInfo);

		callsOnHold.remove(uuid);

		ResourceStore.toLog("dropCall uuid=" + uuid + " lineInfo=" + lineInfo + " activeCalls=" + activeCalls);

		try { Thread.sleep(200); } catch (InterruptedException e) { }
	}


	private void setMute()
	{
		ResourceStore.toLog("setMute activeCalls=" + activeCalls);
		// Toggles the current mute state rather than setting a given value.
		serviceManager.setMute(!serviceManager.getMute());
	}


	private void setHold(String uuid, boolean onhold)
	{
		LineInfo lineInfo = activeCalls.get(uuid);
		if (lineInfo != null)
		{
			ResourceStore.toLog("setHold activeCalls=" + activeCalls +
				" callsOnHold=" + callsOnHold +
				" uuid=" + uuid + " lineInfo=" + lineInfo + " state=" + lineInfo.getState() +
				" onhold=" + onhold + " conf=" + lineInfo.isConference());

			// Acts only when the requested state differs from the recorded one. With a single
			// call, it holds or resumes the line unless the line is a conference or its state
			// already matches, with state 4 treated as held. With several calls, resuming only
			// makes the line active.
			if (onhold != callsOnHold.containsKey(uuid))
			{
				if (activeCalls.size() == 1)
				{
					if (onhold != (lineInfo.getState() == 4) && !lineInfo.isConference())
					{
						if (onhold)
							serviceManager.holdCall(lineInfo.getName());
						else
							serviceManager.resumeCall(lineInfo.getName());
					}
				}
				else if (!onhold)
				{
					serviceManager.setActiveLine(lineInfo.getName());
				}

				if (onhold)
					callsOnHold.put(uuid, lineInfo);
				else
					callsOnHold.remove(uuid);
			}
		}
	}


	private void completionError(String uuid, int code)
	{
		LineInfo lineInfo = activeCalls.get(uuid);
		ResourceStore.toLog("line " + lineInfo + " uuid=" + uuid + " completionError=" + code);
		// Only codes 3 and 4 are handled. A line with a call id is dropped and untracked; one
		// without is rejected and reported ended with cause 3, but its entry stays in activeCalls.
		if (lineInfo != null && (code == 3 || code == 4))
		{
			if (lineInfo.getCallId() != null)
			{
				serviceManager.dropCall(lineInfo);
				activeCalls.remove(uuid);
				callsOnHold.remove(uuid);
			}
			else
			{
				serviceManager.rejectCall(lineInfo);
				callEnded(uuid, 3);
			}
		}
	}


	private void setAudioState(boolean on)
	{
		ResourceStore.toLog("setAudioState activeCalls=" + activeCalls + " state=" + on);

		serviceManager.setAudioSessionState(on);
	}


	private void sendDTMF(String digits)
	{
		ResourceStore.toLog("sendDTMF digits=" + digits);

		// Sends each character of digits separately, in order; an empty string sends nothing.
		for (int i = 0; i < digits.length(); ++i)
			serviceManager.processActionKey(digits.charAt(i));
	}


	private void callStateChanged(String uuid, int state)
	{
		LineInfo lineInfo = activeCalls.get(uuid);
		ResourceStore.toLog("callStateChanged line " + lineInfo + " uuid=" + uuid + " state=" + state +
			" callsOnHold=" + callsOnHold);

		if (lineInfo != null)
		{
			// State 8 untracks and drops the line, while state 3 sets autoconnect on it.
			if (state == 8)
			{
				activeCalls.remove(uuid);
				callsOnHold.remove(uuid);
				serviceManager.dropCall(lineInfo);
			}

			if (state == 3)
			{
				serviceManager.setAutoconnect(lineInfo);
			}
		}
		else if (gsmCallNumber != null)
		{
			ResourceStore.toLog("GSM call to " + gsmCallNumber + " state=" + state);

			if (state == 1)
			{
				serviceManager.logGSMCall(gsmCallNumber, 0);
				gsmCallNumber = null;
			}
		}
		else if (state == 8)
		{
			// Mark the first held conference line as resumed
			for (Iterator itr = callsOnHold.values().iterator(); itr.hasNext();)
			{
				LineInfo line = (LineInfo)itr.next();
				if (line.isConference())
				{
					line.setState(9);
					break;
				}
			}
		}
	}


	private void groupCall(String uuid, String uuid2)
	{
		LineInfo lineInfo = activeCalls.get(uuid);
		ResourceStore.toLog("groupCall line " + lineInfo + " uuid=" + uuid +
			" line2=" + activeCalls.get(uuid2) + " uuid2=" + uuid2);
	}


	/**
	 * Stores the number that callStateChanged uses for an untracked uuid.
	 */
	public void setGSMCall(String number)
	{
		gsmCallNumber = number;
	}


	/**
	 * These native methods are backed by the library loaded below. incomingCall and outgoingCall
	 * return the uuid used as the key in activeCalls.
	 */
	private native void init(String name, String image, boolean recents);
	private native String incomingCall(String connectedNumber, String displayName, boolean video);
	private native String outgoingCall(String connectedNumber, String displayName);
	private native String callConnected(String uuid);
	private native String callUpdated(String uuid, String connectedNumber, String displayName, boolean video);
	private native String holdAction(String uuid, boolean onhold);
	private native String callEnded(String uuid, int cause);
	public native void includeCallsInRecents(boolean include);


	static 
	{
		// Tries the full path built from SignalProcessor's prefix and suffix first, then falls
		// back to loadLibrary by name. Failures are only logged, so a missing library surfaces as
		// an error only when a native method is called.
		try 
		{
			System.load(SignalProcessor.nativeLibraryPathPrefix+"callkit"+SignalProcessor.nativeLibrarySuffix);
			ResourceStore.syslog("CallKitAdapter Library : " + SignalProcessor.nativeLibraryPathPrefix+"callkit"+SignalProcessor.nativeLibrarySuffix + " is loaded");
		} 
		catch (Throwable t) 
		{				
	        ResourceStore.toLog("CallKitAdapter - " + t.getLocalizedMessage());
			try 
			{
				System.loadLibrary("callkit");
			} 
			catch (Throwable t1) 
			{
				ResourceStore.toLog("CallKitAdapter - " + t1.getLocalizedMessage());
			}

		}
    }


}
