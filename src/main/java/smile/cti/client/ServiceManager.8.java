package smile.cti.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.phone.Line;
import smile.util.ResourceStore;

/**
 * Abstract base for client services. It keeps the phone lines, open sessions, activity subjects
 * and tags. Conference handling splits on localConfmode: in local mode parties are dropped through
 * the server connector; otherwise each change is sent to the server as an indication.
 */
public abstract class ServiceManager {
  protected ClientConnector client;
  protected ServerConnector server;
  
  private List<LineInfo> lines;
  protected boolean localConfmode;
  
  private ContactInfo myInfo;
  private Map<String,SessionInfo> sessions;
  
  private boolean online;
  private List subjects;
  private List tags;
  
  public void sendStateIndication(int state, String note, int timeout, String termid) throws Exception {
    Map params = new HashMap();
    params.put("state",state);
    params.put("note",note);
    params.put("termid", termid);
    // A timeout of zero or less is not sent.
    if (timeout > 0)
      params.put("timeout", timeout);
    sendIndication("setState", params);
  }
  
  /**
   * A new session is built from the comment fields but is not put in the sessions map. The owner
   * is added as a second party unless it is this user.
   */
  protected SessionInfo getPostSession(Map commentInfo) {
    String sessionid = (String)commentInfo.get("sessionid");
    SessionInfo sessionInfo = (SessionInfo)sessions.get(sessionid);
    if (sessionInfo == null) {
      sessionInfo = new SessionInfo();
      sessionInfo.setSessionId(sessionid);
      ContactInfo contact = findContact((String)commentInfo.get("userid"));
      sessionInfo.setName((String)commentInfo.get("name"));
      sessionInfo.addParty(contact);
      sessionInfo.setSubject((String)commentInfo.get("subject"));
      sessionInfo.setDescription((String)commentInfo.get("serviceid"));
      String ownerid = (String)commentInfo.get("owner");
      if ((ownerid != null) && !ownerid.equals(getUserId())) 
          sessionInfo.addParty(findContact(ownerid));
      sessionInfo.setProperty("post", commentInfo.get("post"));
      sessionInfo.setProperty("postid", commentInfo.get("postid"));
      sessionInfo.setStatus(-6); 
    }
    return sessionInfo;
  }
  
  protected SessionInfo getSession(ContactInfo contact, Activity activity) {
    String id = activity.getSessionId();
    SessionInfo sessionInfo = (SessionInfo)sessions.get(id);
    if (sessionInfo == null) {
      sessionInfo = new SessionInfo();
      sessionInfo.setSessionId(id);
      sessionInfo.setName(contact.toString());
      sessionInfo.addParty(contact);
      String ownerid = activity.getOwnerId();
      if ((ownerid != null) && !ownerid.equals(getUserId())) 
          sessionInfo.addParty(findContact(ownerid));
      sessionInfo.setStatus(-6); 
    }
    return sessionInfo;
  }
  
  protected SessionInfo getChatRequest(MessageInfo message) throws Exception {
    String senderid = message.getSenderId();
    ContactInfo contact = findContact(senderid);
    // Message code 32 gives status -5, any other code -6. The session gets no id.
    int status = (message.getCode() == 32) ? -5 : -6;
    SessionInfo sessionInfo = new SessionInfo();      
    sessionInfo.addParty(contact);
    sessionInfo.addMessage(message);
    sessionInfo.setStatus(status);  
    return sessionInfo;
  }
  
  protected SessionInfo acceptChatRequest(MessageInfo message) throws Exception {
    Map params = new HashMap();
    String id = message.getId();
    params.put("id", id);
    Map map = (Map)sendCommand("acceptChatRequest", params);
    SessionInfo sessionInfo = null;
    Iterator<SessionInfo> itr = sessionsIterator();
    while (itr.hasNext()) {
      SessionInfo session = itr.next();
      if (session.isChannel() && (session.getMessage(id) != null)) {
        sessionInfo = session;
        break;
      }
    }
    toLog("acceptChatRequest channel=" + sessionInfo);
    // The 0x10 bit is set and the channel session is notified before the server reply is checked.
    // The channel therefore shows the message as handled even when the request went to someone
    // else.
    message.setCode(message.getCode() | 0x10);
    sessionInfo.notifyMessageUpdated(message);
    // An empty reply means the request was already assigned. The exception is thrown only after
    // the channel has been updated.
    if (map.isEmpty())
      throw new Exception("RequestAlreadyAssigned");
    String sessionId = (String)map.get("id");
    SessionInfo session = sessions.get(sessionId);
    toLog("acceptChatRequest session=" + session);
    if (session == null)  {
      session = createSession(map);
      // The insert takes the lock on the sessions map, so other code that locks the same map sees
      // either no entry or the complete session.
      synchronized(sessions) {
        sessions.put(session.getSessionId(), session);
      }
    }
    session.addMessage(message);
    List messages = (List)map.get("messages");
    if (messages != null) {
      for (int i=0; i < messages.size(); i++) {
        String mid = (String)messages.get(i);
        // The accepted message was already added above, so it is skipped here to avoid adding it
        // twice. Other ids are copied only if the channel session still holds them.
        if (!mid.equals(message.getId())) {
          MessageInfo mess = sessionInfo.getMessage(mid);
          if (mess != null) {
            session.addMessage(mess);
          }
        }
      }
    }       
    return session;
  }
  
  protected SessionInfo getActivitySession(MessageInfo message) throws Exception {
    Map params = new HashMap();
    params.put("messageid", message.getId());
    // The session is looked up by the id the server returns for the message.
    Map map = (Map)sendCommand("getActivitySession", params);
    String sessionId = (String)map.get("sessionid");
    return getSession(sessionId);
  }
  
  public void transferSession(SessionInfo sessionInfo, ContactInfo contactInfo) throws Exception {
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    params.put("userid", contactInfo.getUserID());
    sendIndication("transferSession", params);
  }
  
  
  protected List getActivitySubjects(int category) {
    try {
      Map params = new HashMap();
      // A category of -1 sends no filter. On failure the cached list becomes an empty Vector, so
      // null is never returned from the failure path.
      if (category != -1)
        params.put("category", Integer.valueOf(category));
      subjects = (List)sendCommand("getActivitySubjects", params);
    } catch (Exception e) {
      subjects = new Vector();
    }
    return subjects;
  }
  
  protected List<String> getTags() {
    try {
      tags  = (List)sendCommand("getTags", new HashMap());
    } catch (Exception e) {
      tags = new Vector();
    }
    return tags;
  }
  
  protected void getActivities(ContactInfo contactInfo) throws Exception {
    if (!online)
      return;
    Map params = new HashMap();
    params.put("userid", contactInfo.getUserID());
    List<Activity> activities = contactInfo.getActivities();
    if (!activities.isEmpty()) {
      // Only the first stored activity's update time is sent as "since"; with no activities, the
      // full list is requested.
      params.put("since", Long.valueOf(activities.get(0).getLastUpdatedTime()));
    }
    List list = (List)sendCommand("getActivities", params);
    // An empty reply returns before anything is saved.
    if (list.isEmpty())
      return;
    List<Activity> newActivities = new ArrayList<Activity>();
    for (int i=0; i < list.size(); i++) {
      Activity activity = new Activity((Map)list.get(i));
      String userid = activity.getOwnerId();
      // Activities without an owner id are dropped. The owner name comes from myInfo when the
      // owner is this user.
      if (userid != null) {
        ContactInfo owner = userid.equals(getUserId()) ? myInfo : findContact(userid);
        activity.setOwnerName(owner.toString());
        newActivities.add(activity);
      }
    }
    contactInfo.addActivities(newActivities);
    saveObjects();
   
  }
  protected void createActivity(ContactInfo contactInfo, String type, String comment , long timedue)
                              throws Exception  {
    Map params = new HashMap();
    params.put("userid", contactInfo.getUserID());
    params.put("comment", comment);
    // A timedue of 0 is left out of the request.
    if (timedue != 0L)
      params.put("timedue", Long.valueOf(timedue));
    Map map = (Map)sendCommand("createActivity", params);
    String id = (String)map.get("id");
    long timestart = ((Long)map.get("timestart")).longValue();
    
    Activity activity = new Activity(type);
    activity.setId( id);
    activity.setComment(comment);
    activity.setTimedue(timedue);
    activity.setTimestart(timestart);
    contactInfo.addActivity(activity);
  }
  
  protected void updateActivity(Activity activity, boolean close) throws Exception {
    Map params = new HashMap();
    params.put("id", activity.getId());
    params.put("subject", activity.getSubject());
    params.put("comment", activity.getComment());
    // Closing stamps the activity with server time both locally and in the request. timedue is
    // sent only when not closing and above zero.
    if (close) {
      long timestop = getServerTime();
      activity.setTimestop(timestop);
      params.put("timestop",Long.valueOf(timestop));
    }
    else {
      long timedue = activity.getTimedue();
      if (timedue > 0L)
        params.put("timedue", Long.valueOf(timedue));
    }
    sendIndication("updateActivity", params);
    saveObjects();
  }
  
  protected void updateCallInfo(Activity activity) throws Exception {
    Map params = new HashMap();
    String activityid = activity.getId();
    if (activityid != null) 
      params.put("activityid", activityid);
    params.put("subject", activity.getSubject());
    params.put("comment", activity.getComment());
    params.put("timestart", Long.valueOf(activity.getTimestart()));
    params.put("ref", activity.getRef());
    sendIndication("updateCallInfo", params);
    saveObjects();

  }
  
  protected void sendCallInfo(Map callinfo, String userid) throws Exception {
    Map params = new HashMap();
    params.put("callinfo", callinfo);
    params.put("userid", userid);
    sendIndication("sendCallInfo", params);
  }
  
  private void processCallInfo(Map  params) {
    ResourceStore.toLog("processCallInfo " + params);
    Iterator<LineInfo> itr = lines.iterator();
    while (itr.hasNext()) {
      LineInfo line = itr.next();
      // The first line that accepts the call info takes it. A "run" url is passed on whether or
      // not a line matched.
      if (line.setCallInfo(params)) {
        ResourceStore.toLog("processCallInfo line=" + line + " activity=" + line.getActivity());
        break;
      }
    }
    String url = (String)params.get("run");
    if (url != null) {
      Map map = new HashMap();
      map.put("url",url);
      client.commandReceived("runApplication",map);
    }
  }
  
  protected void processConferenceStart(Map params) {
    String id = (String)params.get("id");
    Boolean video = (Boolean)params.get("video");
    // A start with "video" true sets conference state 2, false sets 1. A stop sets 0.
    SessionInfo session = findSessionByDialogId(id);
    if (session != null) 
       session.setConferenceState(video.booleanValue() ? 2 : 1);
  }
  
  protected void processConferenceStop(Map params) {
    String id = (String)params.get("id");
    SessionInfo session = findSessionByDialogId(id);
    if (session != null) 
      session.setConferenceState(0);
  }
  
  protected void processConferenceUpdate(Map params) {
    toLog("processConferenceUpdate " + params);
    String id = (String)params.get("id");
    String number = (String)params.get("number");
    Integer state = (Integer)params.get("state");
    SessionInfo session = findSessionByDialogId(id);
    if (session != null) 
       session.processConferenceUpdate(params);
    // State 1 maps to event 1 (add). Any other non-null state maps to event 2 (remove).
    if (state != null)
      conferenceUpdated(id, number, state.intValue() == 1 ? 
                                                1 : 2);
  }
  
  private void conferenceCreated(Map map) {
    String id = (String)map.get("id");
    String owner = (String)map.get("owner");
    List parties = (List)map.get("parties");
    String userid = getUserId();
    // Only non-owners act here. The first line whose parties include the owner gets every listed
    // party except this user and records the conference id and owner.
    if (!userid.equals(owner)) {
      for (int i=0; i < lines.size(); i++){
        LineInfo line = (LineInfo)lines.get(i);
        if (line.containsParty(owner)) {
          for (int j=0; j < parties.size(); j++) {
            String uid = (String)parties.get(j);
            if (!uid.equals(userid)) {
              line.addContactInfo(findContact(uid));
            }
          }
          line.setConferenceId(id, owner);
          break;
        }
      }
    }
  }
  
  
  private void conferenceUpdated(Map map) {
    String id = (String)map.get("id");
    String party = (String)map.get("party");
    int event = ((Integer)map.get("event")).intValue();
    conferenceUpdated(id, party, event);
  }
  
  private void conferenceUpdated(String id, String number, int event) {
    // Events about this user and event 3 are ignored. Event 1 adds the party to the matching line;
    // any other event removes it.
    if (number.equals(getUserId()) ||  (event == 3)) 
          return;
    for (int i=0; i < lines.size(); i++){
      LineInfo line = (LineInfo)lines.get(i);
      toLog("conferenceUpdated line=" + line + " conf=" + line.getConferenceId());
      if (id.equals(line.getConferenceId())) {
        ContactInfo contactInfo = findContact(number);
        if (event == 1) {
          line.addContactInfo(contactInfo);
          contactInfo.setConferenceState(1);
        }
        else {
          line.removeContactInfo(contactInfo);
          contactInfo.setConferenceState(0);
        }
        line.notifyListeners();
        break;
      }
    }
  }
  private void conferenceDeleted(Map map) {
    toLog("conferenceStop");
    String id = (String)map.get("id");
    String owner = (String)map.get("owner");
    for (int i=0; i < lines.size(); i++){
      LineInfo line = (LineInfo)lines.get(i);
      if (id.equals(line.getConferenceId())) {
        line.setConferenceId(null, null);
        break;
      }
    }
    
  }

  
  protected void conferenceUpdateRequest(Map map) {
      String id = (String)map.get("id");
      String user = (String)map.get("user");
      String party = (String)map.get("party");
      String action = (String)map.get("action");
      for (int i=0; i < lines.size(); i++){
        LineInfo line = (LineInfo)lines.get(i);
        if (id.equals(line.getConferenceId())) {
          ContactInfo contact = findContact(party);
          makeCall(contact, line.isVideoEnabled());
          break;
        }
      }
  }
  
  public void sendConferenceUpdateRequest(String confid, String number) throws Exception {
    Map params = new HashMap();
    params.put("id",confid);
    params.put("party",number);
    params.put("action","add");
    sendIndication("conferenceUpdateRequest", params);
    
  }
  
  
  public String sendConferenceCreated(List parties, boolean video) throws Exception {
    Map prms = new HashMap();
    prms.put("parties", parties);
    prms.put("owner", getUserId());
    prms.put("media", (video ? 1 : 0));
    return (String)sendCommand("conferenceCreated",prms);
  }
  
  public void sendConferenceDeleted(String conferenceId) throws Exception {
    Map prms = new HashMap();
    prms.put("id",conferenceId);
    sendIndication("conferenceDeleted", prms);
  }
  
  public void sendConferenceUpdated(String conferenceId, String party, int event) throws Exception {
    Map prms = new HashMap();
    prms.put("id",conferenceId);
    prms.put("owner", getUserId());
    prms.put("party",party);
    prms.put("event",Integer.valueOf(event));
    sendIndication("conferenceUpdated", prms);
  }
  
  /**
   * Local mode adds nothing here. Otherwise the party is added to every line with a non-empty
   * conference id.
   */
  public void addToConference(ContactInfo contact) throws Exception {
    if (!localConfmode) {
      for (int i=0; i < lines.size(); i++) {
        String confid = (String)lines.get(i).getConferenceId();
        if ((confid != null) && (confid.length() > 0)) {
          conferenceAddParty(confid, contact.getNumber());
        }
      }
    }
  }
  
  public void dropFromConference(ContactInfo contact) throws Exception {
    // In local mode the party is dropped through the server connector, and event 2 is reported
    // only for the first line that held the contact. In server mode a drop is requested for every
    // line with a non-empty conference id.
    if (localConfmode) {
      server.dropConnectedParty(contact.getNumber());
      for (int i=0; i < lines.size(); i++) {
        LineInfo line = (LineInfo)lines.get(i);
        if (line.removeContactInfo(contact)) {
          conferenceUpdated(line, contact.getNumber(), 2);
          return;
        }
      }
    }
    else 
       for (int i=0; i < lines.size(); i++) {
         String confid = (String)lines.get(i).getConferenceId();
         if ((confid != null) && (confid.length() > 0)) 
           conferenceDropParty(confid, contact.getNumber());
       }
  }
  
  
  /**
   * True if any line in a conference has no owner recorded or is owned by this user. The empty
   * owner stored by setLineSession matches neither, so it counts as not the owner.
   */
  public boolean isConferenceOwner() {
    for (int i=0; i < lines.size(); i++) {
      if (lines.get(i).getConferenceId() != null) {
        String cowner = lines.get(i).getConferenceOwner();
        if ((cowner == null) || cowner.equals(getUserId()))
          return true;
      }
    }
    return false;
  }

  
  private void contactStatusChanged(ContactInfo contact) {
    // In server mode, a contact whose state is 1 or less is removed from the first conference line
    // that holds it. The client is notified in every case.
    if (!localConfmode && (contact.getState() <= 1)) {
      for (int i=0; i < lines.size(); i++) {
        LineInfo line = (LineInfo)lines.get(i);
        if ((line.getConferenceId() != null) && line.removeContactInfo(contact)) {
          conferenceUpdated(line, contact.getUserID(), 2);
          break;
        }
      }
    }
    client.contactStatusChanged(contact);
    
  }

  
  protected void setLineSession(LineInfo lineInfo, String number) {
    SessionInfo session = getSessionByPhoneNumber(number);
    lineInfo.setSessionInfo(session);
    // Only a session status of 1 to 3 gives the line a conference id, taken from the session's
    // dialog id. The owner is this user only when the line state is 1; otherwise it is an empty
    // string.
    if ((session.getStatus() > 0) && 
              (session.getStatus() < 4))
      lineInfo.setConferenceId(session.getDialogId(), 
                             (lineInfo.getState() == 1) ? getUserId() : ""); 
    toLog(lineInfo.getName() + " setSession=" + session + " status=" + 
          session.getStatus() + " confid=" + lineInfo.getConferenceId());
  }
  
  public void lineIdentityChanged(String number, Line line) {
    toLog("lineIdentityChanged number=" + number + " line=" + line);
    LineInfo lineInfo = (LineInfo)line.getLinePane();
    // Nothing happens if the number is already the connected number. A line in a group session
    // keeps its session and number.
    if (number.equals(lineInfo.getConnectedNumber()))
      return;
    SessionInfo session = lineInfo.getSessionInfo();
    if ((session == null) || !session.isGroup()) {
      line.setConnectedNumber(number);
      lineInfo.setSessionInfo(getSessionByPhoneNumber(number), number);
    }
  }
  
  public void lineStateChanged(int state, String number, String description, Line line) {
    LineInfo lineInfo = (LineInfo)line.getLinePane();
    toLog("lineStateChanged state=" + state + " number=" + number + " description=" + description +
           " line=" +  lineInfo.getName()+ " confid=" + lineInfo.getConferenceId() + " mode=" + localConfmode);
    switch(state) {
      case 1: 
      case 2: 
        // States 1 and 2 attach a session only if the line has none yet.
        if (lineInfo.getSessionInfo() == null)
          setLineSession(lineInfo, number);
        break;
      case 18: 
        lineInfo.setStateDescription(description);
        break;
      case 8: 
        // Leaving a conference line is reported to the server as event 3 for this user, only in
        // server mode. Failures are printed and not passed on to the caller.
        if (lineInfo.getConferenceId() != null) {
          if (!localConfmode) {
            try {
              sendConferenceUpdated(lineInfo.getConferenceId(), getUserId(), 3);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        break;
      case 19:
        if (lineInfo.getConferenceId() == null)
          conferenceCreated(lineInfo, description.equals("videoconference"));
        break;
      case 21: 
        ContactInfo contact = findContactByPhoneNumber(number);
        toLog("findContactByPhoneNumber " + number + " contact=" + contact + " valid=" + contact.isValid());
        lineInfo.addContactInfo(contact);
        // The contact is added to the line first, so a newly created conference includes it in its
        // party list. An existing conference is sent event 1 instead.
        if (lineInfo.getConferenceId() != null) 
          conferenceUpdated(lineInfo, contact.getUserID(), 1);
        else
          conferenceCreated(lineInfo, lineInfo.isVideoEnabled());
        break;
      case 22: 
        contact = findContactByPhoneNumber(number);
        if (lineInfo.removeContactInfo(contact)) 
          conferenceUpdated(lineInfo, number, 3);
        break;
      case 20: 
        conferenceDeleted(lineInfo.getConferenceId());
        break;
    }
  }
  
  
  protected void conferenceCreated(LineInfo line, boolean video) {
    try {
      String userid = getUserId();
      // The party list always starts with this user, followed by the line's contacts.
      List parties = new Vector();
      parties.add(userid);
      Iterator<ContactInfo> it = line.getContacts().iterator();
      while (it.hasNext()) 
        parties.add(it.next().getUserID());
      String conferenceId = sendConferenceCreated(parties, video);
      line.setConferenceId(conferenceId, userid);
      toLog("conferenceCreated line=" + line + " conf=" + conferenceId + " parties=" + parties);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  protected void conferenceDeleted(String conferenceId) {
    toLog("conferenceDeleted conf=" + conferenceId);
    try {
      sendConferenceDeleted(conferenceId);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void conferenceUpdated(LineInfo linePanel, String party, int event) {
    try {
      sendConferenceUpdated(linePanel.getConferenceId(), party, event);
      toLog("conferenceUpdated line=" + linePanel + " conf=" + linePanel.getConferenceId() + 
            " party=" + party + " event=" + event);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void sendRecordingStateRequest(boolean rec) throws Exception {
     Map prms = new HashMap();
     prms.put("rec",Boolean.valueOf(rec));
     sendIndication("setRecordingState", prms);
  }
  
  protected boolean setRecordingIndication(Map parameters) {
    Boolean state = (Boolean)parameters.get("rec");
    for (int i=0; i < lines.size(); i++) {
      LineInfo line = lines.get(i);
      // The recording flag goes only to the first line in state 3 or 5. The result is false if no
      // line is in either state.
      if ((line.getState() == 3) || (line.getState() == 5)) {
        line.setRecording(state);
        return true;
      }
    }
    return false;
  }
  
  public void deleteRecord(String recordid) throws Exception {
    Map prms = new HashMap();
    prms.put("id", recordid);
    sendIndication("deleteFile", prms);
  }
  
  /**
   * Trunks count as disabled only when the list is non-empty and no entry has state 1. No contact
   * info or no trunks gives false.
   */
  protected boolean isTrunksDisabled() {
    if (myInfo == null)
      return false;
    List trunks = (List)myInfo.getProperty("trunks");
    if ((trunks == null) || trunks.isEmpty())
      return false;
    for (int i=0; i < trunks.size(); i++) {
      Map m = (Map)trunks.get(i);
      if (Integer.valueOf(1).equals(m.get("state")))
        return false;
    }
    return true;
  }
  
  protected void trunkState(Map params) {
    toLog("trunkState: " + params + " myinfo=" + myInfo);
    if (myInfo == null) {
      // This waits at most 500 ms on this object's monitor for myInfo to be set.
      synchronized (this) {
        try { wait(500L);  } catch (Exception e) {}
      }
    }
    List trunks = (List)myInfo.getProperty("trunks");
    if (trunks == null)
      trunks = new ArrayList();
    String oid = (String)params.get("oid");
    String name = (String)params.get("name");
    Integer state = (Integer)params.get("state");
    // With no "state" key, the "enabled" flag is used instead: true gives 1, false gives 0.
    if (state == null)
      state = ((Boolean)params.get("enabled")).booleanValue() ? 1 : 0;
    Map trunk = null, oldtrunk = null;
    // A trunk with a matching oid only has its state updated in place. Otherwise the params map
    // itself is appended, and the last entry with the same name seen before the loop ended is
    // removed. Example: [{oid a, name X}] plus {oid b, name X, state 1} becomes [{oid b, name X,
    // state 1}].
    for (int i=0; i < trunks.size(); i++) {
      Map m = (Map)trunks.get(i);
      if (oid.equals(m.get("oid"))) {
        trunk = m;
        break;
      }
      if ((name != null) && name.equals(m.get("name"))) 
         oldtrunk = m;
    }
    if (trunk != null) 
      trunk.put("state", state);
    else {
      trunks.add(params);
      if (oldtrunk != null) 
        trunks.remove(oldtrunk);
    }
    toLog("trunkState: trunks=" + trunks);
  }

  
}
