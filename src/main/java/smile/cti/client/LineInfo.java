package smile.cti.client;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import smile.cti.phone.LinePane;
import smile.util.ResourceStore;

/**
 * The client's view of one engine line: state (0 idle, 1 outgoing, 2 ringing, 3 connected,
 * 4 held, 8 dropped, 9 resumed...), remote party, session and conference. Every setState reaches
 * the line's listeners. Returning to idle (0) forgets the call.
 */
public class LineInfo implements LinePane {

    private String name;
    private int state, previousState;
    private List<LineEventListener> listeners = new Vector<LineEventListener>();
    private String connectedNumber, partyName, callId, calledName;
    private String conferenceId, conferenceOwner;
    private boolean inbound, videoEnabled;
    private int connectionTime;
    private SessionInfo sessionInfo;
    private List<ContactInfo> contacts = new Vector<ContactInfo>();
    private Activity activity;

    public LineInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addLineEventListener(LineEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public int getState() {
        return state;
    }

    public int getPreviousState() {
        return previousState;
    }

    /**
     * Keeps the old state as the previous one and tells every listener. A new call (1 or 2 on a
     * line without one) is given a call id and its direction; the first connect (3 or 5) marks the
     * connection time.
     */
    public void setState(int state) {
        boolean newCall = (state == 1 || state == 2) && (this.state == 0 || this.state == 8);
        previousState = this.state;
        this.state = state;
        if (newCall) {
            inbound = state == 2;
            connectionTime = 0;
            if (callId == null) {
                callId = UUID.randomUUID().toString();
            }
        }
        if ((state == 3 || state == 5) && connectionTime == 0) {
            connectionTime = (int) (System.currentTimeMillis() / 1000);
        }
        notifyListeners();
        if (state == 0) {
            callId = null;
            sessionInfo = null;
            contacts.clear();
            conferenceId = null;
            conferenceOwner = null;
            partyName = null;
            activity = null;
            videoEnabled = false;
        }
    }

    public void notifyListeners() {
        for (LineEventListener l : new Vector<LineEventListener>(listeners)) {
            try {
                l.stateChanged(this);
            } catch (Exception e) {
                ResourceStore.error(name + " stateChanged", e);
            }
        }
    }

    public void setRecording(boolean recording) {
        for (LineEventListener l : new Vector<LineEventListener>(listeners)) {
            l.setRecording(this, recording);
        }
    }

    /**
     * A description given outside a call (idle or ringing) is the caller's display name; during a
     * call it is only the state text.
     */
    public void setStateDescription(String description) {
        if (state == 0 || state == 2 || state == 8) {
            partyName = description;
        }
    }

    public String getConnectedNumber() {
        return connectedNumber;
    }

    public void setConnectedNumber(String number) {
        connectedNumber = number;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * The number the caller dialled, set by the engine.
     */
    public String getCalledName() {
        return calledName;
    }

    public void setCalledName(String calledName) {
        this.calledName = calledName;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isInbound() {
        return inbound;
    }

    /**
     * Seconds since 1970 when the call connected; 0 if it never did.
     */
    public int getConnectionTime() {
        return connectionTime;
    }

    /**
     * The session's name, else the caller's display name, else the number.
     */
    public String getPartyName() {
        if (sessionInfo != null) {
            String s = sessionInfo.toString();
            if (s.length() > 0) {
                return s;
            }
        }
        if (partyName != null && partyName.length() > 0) {
            return partyName;
        }
        return getPartyNumber();
    }

    public String getPartyNumber() {
        return connectedNumber != null ? connectedNumber : "";
    }

    /**
     * A party that is not a user of the service: no session, or an external one.
     */
    public boolean isExternal() {
        return sessionInfo == null || sessionInfo.isExternal();
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public void setSessionInfo(SessionInfo sessionInfo, String number) {
        this.sessionInfo = sessionInfo;
        connectedNumber = number;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getConferenceOwner() {
        return conferenceOwner;
    }

    public void setConferenceId(String conferenceId, String owner) {
        this.conferenceId = conferenceId;
        conferenceOwner = owner;
    }

    public boolean isConference() {
        return conferenceId != null;
    }

    /**
     * Conference parties added to the line.
     */
    public List<ContactInfo> getContacts() {
        return contacts;
    }

    public void addContactInfo(ContactInfo contact) {
        if (contact != null && !contacts.contains(contact)) {
            contacts.add(contact);
        }
    }

    public boolean removeContactInfo(ContactInfo contact) {
        return contacts.remove(contact);
    }

    /**
     * The user takes part in the call: a conference party or a party of the line's session.
     */
    public boolean containsParty(String userid) {
        for (ContactInfo c : contacts) {
            if (userid.equals(c.getUserID())) {
                return true;
            }
        }
        return sessionInfo != null && sessionInfo.getParty(userid) != null;
    }

    /**
     * Call info pushed for a call (callinfo): taken by a line with a call, when its "number", if
     * any, is the line's number. The info becomes the call's activity.
     */
    public boolean setCallInfo(Map params) {
        if (state == 0 || state == 8) {
            return false;
        }
        Object number = params.get("number");
        if (number != null && !number.equals(connectedNumber)) {
            return false;
        }
        activity = new Activity(params);
        return true;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Display name of the remote party.
     */
    @Override
    public String toString() {
        return getPartyName();
    }
}
