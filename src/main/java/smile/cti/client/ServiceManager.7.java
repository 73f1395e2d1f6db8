package smile.cti.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import smile.util.Utils;

public abstract class ServiceManager {

	protected ClientConnector client;

	protected ServerConnector server;

	private Map localProperties;

	private ContactInfo myInfo;

	private File filedir;

	private Map<String,ContactInfo> contacts;

	private Map<String,SessionInfo> sessions;

	private boolean online;

	/** Creates new session to chat with one or more contacts */
	public SessionInfo createSession(Collection<ContactInfo> parties, String title) throws Exception {
		if( parties.isEmpty() ){
			try{ throw new Exception(); }
			catch(Exception e){ e.printStackTrace(); throw e; }
		}
		// An empty party list stops here with a printed stack trace, and the exception is rethrown
		// to the caller, so nothing is sent to the server.
		int status;
		if( parties.size() != 1 ){
			status = 3;
		}
		else {
			ContactInfo contact = parties.iterator().next();
			if( contact.getState() == -1 ){
				if( !contacts.containsKey(contact.getId()) ){
					// A single party with state -1 that is not in the contact map gets a local
					// session with no session id, and the server is not contacted. openSession and
					// sendSessionUpdate register such a session later through getSessionInfo,
					// because its id is null.
					SessionInfo sessionInfo = new SessionInfo();
					sessionInfo.addParty(contact);
					return sessionInfo;
				}
				status = -3;
			}
			else status = 0;
		}
		return createSession(parties, title, status);
	}

	/** Registers the session on the server and returns the session object kept for it */
	private SessionInfo getSessionInfo(SessionInfo sessionInfo) throws Exception {
		if( sessionInfo.getParties().isEmpty() ){
			try{ throw new Exception(); }
			catch(Exception e){ e.printStackTrace(); throw e; }
		}
		List parties = new Vector(), contacts = new Vector();
		Iterator<ContactInfo> it = sessionInfo.getParties().iterator();
		while( it.hasNext() ){
			ContactInfo contact = it.next(), ci;
			String userid = contact.getUserID();
			if( userid != null ) ci = findContact(userid);
			else ci = getContactInfo(contact);
			parties.add(ci.getUserID());
			contacts.add(ci);
		}
		sessionInfo.setParties(contacts);
		int status = sessionInfo.getStatus();
		// A status of 0 with more than one party is sent as 3, as in the public createSession.
		if( parties.size() > 1 && status == 0 )
			status = 3;
		Map params = new HashMap();
		params.put("parties", parties);
		params.put("status", status);
		params.put("myname", myInfo.toString());
		Map map = (Map)sendCommand("createSession", params);
		String sessionId = (String)map.get("id");
		// The server may answer with an id that is already known. In that case the stored object
		// is kept, the new messages and listeners are moved onto it, and the caller must go on
		// with the returned object rather than the one passed in. sessionCreated fires only for a
		// new session, where sessionInfo and session are the same object.
		SessionInfo session = sessions.get(sessionId);
		boolean isnew = session == null;
		if( isnew ){
			session = sessionInfo;
			session.setSessionId(sessionId);
			session.setCreated(getServerTime());
			synchronized( sessions ){
				sessions.put(sessionId, session);
			}
		}
		else { // attach the new messages
			session.addMessages(sessionInfo.getMessages(), false);
			session.setSessionEventListeners(sessionInfo.getSessionEventListeners());
		}
		String dialogid = (String)map.get("dialogid");
		if( dialogid != null ) session.setDialogId((String)map.get("dialogid"));
		String description = (String)map.get("description");
		if( description != null ) session.setDescription(description);
		String subject = (String)map.get("subject");
		if( subject != null ) session.setSubject(subject);
		if( isnew ) client.sessionCreated(sessionInfo);
		return session;
	}

	/**
	 * Creates chat session
	 * @param subject Name of the session
	 * @param status Initial session status; -1 leaves it to the server
	 * @param parties Parties which will be added to the session
	 * @return The created chat session
	 */
	protected SessionInfo createSession(Collection<ContactInfo> parties,
				String subject, int status) throws Exception {
		List toParties = new Vector(), contacts = new Vector();
		Iterator<ContactInfo> it = parties.iterator();
		while( it.hasNext() ){
			ContactInfo contactInfo = it.next();
			String userid = contactInfo.getUserID();
			if( userid == null ){
				contactInfo = getContactInfo(contactInfo);
				userid = contactInfo.getUserID();
			}
			// Contacts still without a user id after lookup are left out of both lists, so the
			// server and the local session get the same parties.
			if( userid != null ){
				toParties.add(userid);
				contacts.add(contactInfo);
			}
		}
		Map params = new HashMap();
		params.put("parties", toParties);
		// -1 leaves the status out of the request.
		if( status != -1 )
			params.put("status", status);
		if( subject != null && subject.length() > 0 )
			params.put("name", subject);
		params.put("myname", myInfo.toString());
		Map result = (Map)sendCommand("createSession", params);
		SessionInfo sessionInfo = createSessionInfo(result, contacts, subject,
							status);
		client.sessionCreated(sessionInfo);
		return sessionInfo;
	}

	protected SessionInfo createPublic(String title, Collection<ContactInfo> members,
			String description, File image) throws Exception {
		long ts = getServerTime();
		String imageId = null;
		if( image != null ){
			// The image is stored under a GUID derived from server time. Only a 200 reply keeps
			// it, as user id, '-' and GUID, for example "u1" and "g7" give "u1-g7". Any other
			// status creates the public session without an image.
			imageId = Utils.generateGUID(ts);
			int result = putFile(imageId, image);
			if( result == 200 ) imageId = getUserId() + '-' + imageId;
			else imageId = null;
		}
		if( description == null ) description = "";
		Map params = new HashMap();
		params.put("name", title);
		params.put("image", imageId);
		params.put("description", description);
		if( members != null && !members.isEmpty() ){
			// A set, so a user id that appears twice is sent once.
			Collection parties = new HashSet();
			Iterator<ContactInfo> itr = members.iterator();
			while( itr.hasNext() )
				parties.add(itr.next().getUserID());
			params.put("members", parties);
		}
		Map result = (Map)sendCommand("createPublic", params);
		// No local parties, and status 3. Dialog type 2 is what setSessionProperty checks for
		// before treating nodisturb as the public signed flag.
		SessionInfo sessionInfo = createSessionInfo(result, new ArrayList(),
						title, 3);
		sessionInfo.setDialogType(2);
		sessionInfo.setDescription(description);
		if( imageId != null ) setAvatar(sessionInfo, image);
		client.sessionCreated(sessionInfo);
		return sessionInfo;
	}

	/** Gets public sessions from the server */
	protected List<SessionInfo> getPublicSessions() throws Exception {
		List result = new ArrayList();
		Map params = new HashMap();
		List list = (List)sendCommand("getPublicSessions", params);
		for( int i = 0; i < list.size(); i++ ){
			Map map = (Map)list.get(i);
			SessionInfo sessionInfo = createSession(map);
			result.add(sessionInfo);
			if( sessionInfo.getImageId() != null )
				loadAvatar(sessionInfo);
		}
		return result;
	}

	protected void setPublicStatus(SessionInfo session, boolean signed)
						throws Exception {
		Map params = new HashMap();
		params.put("id", session.getSessionId());
		params.put("signed", signed);
		boolean adm = session.isPublic() &&
			session.getAdmins().contains(getUserId());
		if( signed && adm ) params.put("admin", true);
		sendIndication("setPublicStatus", params);
		// Signed by an admin gives 3, signed by a non-admin gives 2, unsigned gives 5.
		session.setStatus(signed ? (adm ? 3 : 2) : 5);
	}

	/** Removes the public session; can only be done by the administrator */
	protected void deletePublic(SessionInfo session) throws Exception {
		toLog("deletePublic " + session + " admins=" + session.getAdmins() +
			" userid=" + getUserId());
		// The admin check happens before anything is sent to the server.
		if( !session.getAdmins().contains(getUserId()) )
			throw new Exception("InsuffiencePermissions");
		Map params = new HashMap();
		params.put("dialogid", session.getDialogId());
		sendIndication("deletePublic", params);
		saveObjects();
	}

	protected List<ContactInfo> getPublicMembers(SessionInfo session)
						throws Exception {
		Map params = new HashMap();
		params.put("dialogid", session.getDialogId());
		List result = (List)sendCommand("getPublicMembers", params);
		List<ContactInfo> contacts = new ArrayList();
		for( int i = 0; i < result.size(); i++ ){
			String userid = (String)result.get(i);
			contacts.add(findContact(userid));
		}
		return contacts;
	}

	public void setSessionProperty(SessionInfo session, String key, Object value)
						throws Exception {
		// For a public dialog (type 2) nodisturb is inverted into the signed flag: nodisturb true
		// means unsigned. Other dialog types send the property with the session update.
		if( key.equals("nodisturb") ){
			if( session.getDialogType() == 2 )
				setPublicStatus(session, !((Boolean)value).booleanValue());
			else updateSessionProperty(session, key, value);
		}
		else if( key.equals("messageTTL") ){
			Map params = new HashMap();
			params.put("sessionid", session.getSessionId());
			params.put("messagettl", value);
			sendCommand("updateSession", params);
			// The value must be an Integer. The local lifetime changes only after the server
			// accepted the update.
			session.setMessageLifetime(((Integer)value).intValue());
			saveObjects();
		}
		else {
			// Other keys are kept and saved locally only; nothing is sent.
			session.setProperty(key, value);
			saveObjects();
		}
	}

	public void updateSessionProperty(SessionInfo session, String key,
			Object value) throws Exception {
		// If the update fails, the old value is put back, so the local property matches what the
		// server last accepted.
		Object oldval = session.getProperty(key);
		try {
			session.setProperty(key, value);
			sendSessionUpdate(session, -1, null, false);
		}
		catch(Exception e){
			session.setProperty(key, oldval);
			throw e;
		}
	}

	private SessionInfo createSessionInfo(Map map, Collection<ContactInfo> parties,
				String subject, int status){
		String sessionId = (String)map.get("id");
		// The server reply may carry the identifier under "id" or under "sessionid".
		if( sessionId == null ) sessionId = (String)map.get("sessionid");
		SessionInfo sessionInfo = new SessionInfo();
		sessionInfo.setSessionId(sessionId);
		String dialogid = (String)map.get("dialogid");
		if( dialogid != null ) sessionInfo.setDialogId(dialogid);
		Integer type = (Integer)map.get("type");
		if( type != null ) sessionInfo.setDialogType(type.intValue());
		String description = (String)map.get("description");
		if( description != null ) sessionInfo.setDescription(description);
		String dlgsubject = (String)map.get("subject");
		if( dlgsubject != null ) sessionInfo.setSubject(dlgsubject);
		if( subject != null ) sessionInfo.setName(subject);
		sessionInfo.setStatus(status);
		long time = getServerTime();
		sessionInfo.setCreated(time);
		sessionInfo.setLastUpdated(time);
		List parties2 = (List)map.get("parties");
		// Only parties whose user id the server echoed back are added. Without a "parties" list in
		// the reply, the session starts with none.
		if( parties2 != null && !parties2.isEmpty() ){
			Iterator<ContactInfo> itr = parties.iterator();
			while( itr.hasNext() ){
				ContactInfo contact = itr.next();
				if( parties2.contains(contact.getUserID()) )
					sessionInfo.addParty(contact);
			}
		}
		synchronized( sessions ){
			sessions.put(sessionInfo.getSessionId(), sessionInfo);
		}
		return sessionInfo;
	}

	/** Updates properties of chat session
	 * @param event -1 to update the properties only, 0 to replace the parties,
	 * 1 to add the given parties, any other value to remove them
	 * @param parties Affected parties, may be null
	 * @param uploadAvatar Uploads the session avatar first when set
	 */
	public void sendSessionUpdate(SessionInfo session, int event,
			Collection<ContactInfo> parties, boolean uploadAvatar) throws Exception {
		String img = null;
		if( uploadAvatar && session.hasAvatar() ){
			int status = putFile(session.getSessionId(), getAvatar(session));
			toLog("uploadIcon " + session + " len=" + session.getImageFile().length() + " status=" + status);
			// Same image id form as in createPublic: user id, '-', then the session id.
			img = getUserId()+'-'+session.getSessionId();
		}
		String id = session.getSessionId();
		// Registering replaces the session with the object kept under the server id, so every
		// later step uses that object and not the argument.
		if( id == null ) session = getSessionInfo(session);
		Map params = new HashMap();
		params.put("sessionid", session.getSessionId());
		String name = session.getName();
		if( name != null && name.length() > 0 )
			params.put("name", name);
		if( img != null )
			params.put("image", img);
		String description = session.getDescription();
		if( description != null )
			params.put("description", description);
		params.put("properties", session.getProperties());
		List admins = session.getAdmins();
		if( admins != null ) params.put("admins", admins);
		if( parties != null && event != -1 ){
			List parties2 = new Vector();
			Iterator<ContactInfo> it = parties.iterator();
			while( it.hasNext() ) parties2.add(it.next().getUserID());
			params.put("event", event);
			if( event == 0 )
				params.put("parties", parties2);
			else if( event == 1 )
				params.put("add", parties2);
			else params.put("remove", parties2);
		}
		sendCommand("updateSession", params);
		if( img != null ){
			session.setImageId(img);
			session.setImageTimestamp(getServerTime());
		}
		// Local parties change only after updateSession returned. Event 0 clears the list before
		// adding, and event 2 removes by user id.
		if( parties != null && event != -1 ){
			if( event == 0 )
				session.getParties().clear();
			Iterator<ContactInfo> it = parties.iterator();
			while( it.hasNext() ){
				if( event == 2 ) session.removeParty(it.next().getUserID());
				else session.addParty(it.next());
			}
		}
		toLog(session + "(" + session.hashCode() + ") updateSession params=" + params +
			" STATUS=" + session.getStatus() + " parties=" + session.getParties());
		saveObjects();
	}

	/** Opens the session on the server, registering it there first if it has no identifier yet */
	public void openSession(SessionInfo sessionInfo) throws Exception {
		String id = sessionInfo.getSessionId();
		if( id == null ) sessionInfo = getSessionInfo(sessionInfo);
		Map params = new HashMap();
		params.put("sessionid", sessionInfo.getSessionId());
		sendCommand("openSession", params);
		// Status 0 is set only after the server accepted openSession.
		sessionInfo.setStatus(0);
		saveObjects();
	}

	public void closeSession(SessionInfo sessionInfo, boolean purge) throws Exception {
		if( sessionInfo.getSessionId() == null ){
			sessions.remove(null);
			return;
		}
		if( purge && sessionInfo.getStatus() == 3 ){}
		Map params = new HashMap();
		params.put("sessionid", sessionInfo.getSessionId());
		params.put("delete", purge);
		sendIndication("closeSession", params);
		sessionInfo.setStatus(5);
		// Purging also drops the session's local data; the session ends with status 5 either way.
		if( purge ) sessionDeleted(sessionInfo.getSessionId());
	}

	/** Gets message from server
	 * @param messageid Identifier of the message
	 * @return Message is returned as MessageInfo object.
	 */
	public MessageInfo getMessage(String messageid, SessionInfo session) throws Exception {
		Map smap = new HashMap();
		smap.put("id", messageid);
		Map map = (Map)sendCommand("getMessage", smap);
		return getMessageInfo(map, session);
	}

	/** Gets users which received the message and message delivery time
	 * @return Java Map object: key is user identifier, value is message delivery time
	 */
	public Map getMessageStatus(String messageid) throws Exception {
		Map smap = new HashMap();
		smap.put("messageid", messageid);
		List list = (List)sendCommand("getMessageStatus", smap);
		Map retval = new HashMap();
		for( int i = 0; i < list.size(); i++ ){
			Map map = (Map)list.get(i);
			String userid = (String)map.get("userid");
			// The own user is left out. "delivered" must be numeric and is stored as a Long.
			if( !userid.equals(getUserId()) ){
				Long deliveryTime = ((Number)map.get("delivered")).longValue();
				retval.put(userid, deliveryTime);
			}
		}
		return retval;
	}

	private void sendDeliveryReport(SessionInfo session, MessageInfo message)
				throws Exception {
		// Reports are sent unless the property is explicitly false; an unset property means send.
		Boolean b = (Boolean)localProperties.get("senddeliveryreport");
		if( b != null && !b.booleanValue() ) return;
		Map smap = new HashMap();
		smap.put("messageid", message.getId());
		smap.put("sessionid", session.getSessionId());
		sendIndication("messageDelivered", smap);
		message.setDeliveryTime(getServerTime()); // set the delivery on this side
	}

	private void sendDeliveryReport(SessionInfo session, List<MessageInfo> messages)
				throws Exception {
		Boolean b = (Boolean)localProperties.get("senddeliveryreport");
		if( b != null && !b.booleanValue() ) return;
		List messageIds = new ArrayList();
		for( int i = 0; i < messages.size(); i++ )
			messageIds.add(messages.get(i).getId());
		toLog(session + " sendDeliveryReport: messageIds=" + messageIds);
		Map smap = new HashMap();
		smap.put("messageid", messageIds);
		smap.put("sessionid", session.getSessionId());
		sendIndication("messageDelivered", smap);
		for( int i = 0; i < messages.size(); i++ )
			messages.get(i).setDeliveryTime(getServerTime()); // set the delivery on this side
	}

	public void sendRead(final SessionInfo session){
		// Read marks are set at once on the caller's thread, and the network call runs on a new
		// thread. readSent and saving happen only after the indication succeeded; a failure is
		// only logged.
		final List<MessageInfo> messages = session.setRead(getServerTime());
		toLog(session + " sendRead messages=" + messages.size());
		// Nothing to report when no message became read and no read mark is pending.
		if( messages.isEmpty() && !session.hasRead() ) return;
		new Thread(){
			public void run(){
				try {
					sendRead(session.getSessionId());
					session.readSent();
					if( !messages.isEmpty() )
						saveSessionMessages(session, messages);
				}
				catch(Exception e){
					toLog(session + " sendRead - " + e);
				}
			}
		}.start();
	}

	private void sendRead(String sessionid) throws Exception {
		Map smap = new HashMap();
		smap.put("sessionid", sessionid);
		sendIndication("messageRead", smap);
	}

	public void clearMissedCallsIndication(){
		Map toSave = new HashMap();
		// Sessions are locked only while clearing in memory; saving to files happens after the
		// lock is released.
		synchronized( sessions ){
			Iterator<SessionInfo> itr = sessions.values().iterator();
			while( itr.hasNext() ){
				SessionInfo sessionInfo = itr.next();
				List<MessageInfo> messages = sessionInfo.clearMissedCalls();
				if( !messages.isEmpty() )
					toSave.put(sessionInfo, messages);
			}
		}
		if( !toSave.isEmpty() ){
			Iterator itr = toSave.keySet().iterator();
			while( itr.hasNext() ){
				SessionInfo sessionInfo = (SessionInfo)itr.next();
				List<MessageInfo> messages = (List)toSave.get(sessionInfo);
				saveSessionMessages(sessionInfo, messages);
			}
			saveObjects();
		}
	}

	public void sendTypingIndication(String sessionid, boolean state) throws Exception {
		HashMap map = new HashMap();
		map.put("sessionid", sessionid);
		map.put("typing", state);
		sendIndication("messageTyped", map);
	}

	public void updateMessage(SessionInfo session, MessageInfo messageInfo) throws Exception {
		Map prms = new HashMap();
		prms.put("sessionid", session.getSessionId());
		prms.put("id", messageInfo.getId());
		int code = messageInfo.getCode();
		if( getUserId().equals(messageInfo.getSenderId()) ){
			prms.put("content", messageInfo.getContent());
			// Only the sender's own edit carries new content, flagged with bit 0x200; others send
			// just the code.
			code = code | 0x200;
		}
		prms.put("code", code);
		sendIndication("updateMessage", prms);
	}

	public void deleteMessage(SessionInfo session, MessageInfo message) throws Exception {
		if( message.canBeDeleted() ){
			// Messages with status -1 or lower are removed locally without telling the server.
			if( message.getStatus() > -1 ){
				Map prms = new HashMap();
				prms.put("id", message.getId());
				sendIndication("deleteMessage", prms);
			}
			session.removeMessage(message.getId());
			removeSessionMessage(session, message);
		}
		else {
			List<MessageInfo> messages = new Vector();
			messages.add(message);
			removeMessages(session, messages);
		}
	}

	public void deleteMessages(SessionInfo session) throws Exception {
		Map prms = new HashMap();
		prms.put("sessionid", session.getSessionId());
		sendIndication("deleteMessages", prms);
		session.removeAllMessages();
		// Also deletes the file kept under the session id in filedir.
		new File(filedir, session.getSessionId()).delete();
	}

	public void removeCalls(String sessionid) throws Exception {
		Map map = new HashMap();
		if( sessionid != null ){
			SessionInfo session = sessions.get(sessionid);
			map.put(session, session.getCalls());
		}
		else {
			Iterator itr = sessionsIterator();
			while( itr.hasNext() ){
				SessionInfo session = (SessionInfo)itr.next();
				map.put(session, session.getCalls());
			}
		}
		List messageIds = new ArrayList();
		Iterator itr = map.values().iterator();
		while( itr.hasNext() ){
			List calls = (List)itr.next();
			for( int i = 0; i < calls.size(); i++ )
				messageIds.add(((MessageInfo)calls.get(i)).getId());
		}
		if( messageIds.isEmpty() ) return;
		Map prms = new HashMap();
		prms.put("messages", messageIds);
		// When calls of all sessions are removed, sessionid is null in the request.
		prms.put("sessionid", sessionid);
		sendIndication("removeMessages", prms);
		itr = map.keySet().iterator();
		while( itr.hasNext() ){
			SessionInfo session = (SessionInfo)itr.next();
			session.removeCalls();
			removeSessionMessages(session, (List)map.get(session));
		}
	}

	/** Removes messages from session; pass null to remove all session messages */
	public void removeMessages(SessionInfo session,
		List<MessageInfo> messages) throws Exception {
		Map prms = new HashMap();
		// With no session, or one with status -5, the owning group or channel is found by the
		// first message's id. If none matches, sessionid is left out and all local messages are
		// removed further down.
		if( (session == null || session.getStatus() == -5) &&
				messages != null && !messages.isEmpty() ){
			Iterator<SessionInfo> itr = sessionsIterator();
			while( itr.hasNext() ){
				SessionInfo sessionInfo = itr.next();
				if( sessionInfo.isGroup() || sessionInfo.isChannel() ){
					MessageInfo mess = sessionInfo.getMessage(messages.get(0).getId());
					if( mess != null ){
						session = sessionInfo;
						break;
					}
				}
			}
		}
		if( session != null )
			prms.put("sessionid", session.getSessionId());
		List ids = new Vector();
		if( messages != null ){
			for( int i = 0; i < messages.size(); i++ )
				ids.add(messages.get(i).getId());
			prms.put("messages", ids);
		}
		sendIndication("removeMessages", prms);
		if( session != null ){
			if( messages == null )
				session.removeAllMessages();
			else for( int i = 0; i < ids.size(); i++ )
				session.removeMessage((String)ids.get(i));
			removeSessionMessages(session, messages);
		}
		else removeAllMessages();
	}

	/** Marks messages on the server with the given code */
	public void markMessages(SessionInfo session, List<MessageInfo> messages, int code) throws Exception {
		Map prms = new HashMap();
		if( session == null ){
			Iterator<SessionInfo> itr = sessionsIterator();
			while( itr.hasNext() ){
				SessionInfo sessionInfo = itr.next();
				if( sessionInfo.isGroup() || sessionInfo.isChannel() ){
					// Here messages must be non-empty, because the owning session is looked up by
					// the first message's id.
					MessageInfo mess = sessionInfo.getMessage(messages.get(0).getId());
					if( mess != null ){
						session = sessionInfo;
						break;
					}
				}
			}
		}
		prms.put("sessionid", session.getSessionId());
		prms.put("code", code);
		if( messages != null ){
			// A single deletable message marked with code 1 goes as updateMessage with its id
			// instead of markMessages.
			if( code == 1 && messages.size() == 1 ){
				MessageInfo message = messages.get(0);
				if( message.canBeDeleted() ){
					prms.put("id", message.getId());
					sendIndication("updateMessage", prms);
					return;
				}
			}
			List ids = new Vector();
			for( int i = 0; i < messages.size(); i++ ){
				MessageInfo message = messages.get(i);
				ids.add(message.getId());
				if( code == 128 )
					message.setStatus(2);
			}
			prms.put("messages", ids);
		}
		sendIndication("markMessages", prms);
	}

	protected void removeCallHistory(String sessionid) throws Exception {
		SessionInfo sessionInfo = sessions.get(sessionid);
		// Nothing is sent when the session has no call history to remove.
		List ids = sessionInfo.removeCallHistory();
		if( ids.isEmpty() ) return;
		Map prms = new HashMap();
		prms.put("sessionid", sessionid);
		prms.put("messages", ids);
		sendIndication("removeMessages", prms);
	}

	public void sendState(int state, String note, int timeout, String termid)
				throws Exception {
		toLog("sendState " + state + " termid=" + termid);
		// State 0 unregisters instead of sending a state.
		if( state == 0 ) unregister();
		else {
			if( !online ){
				// When offline and not reconnecting, this signs in and waits 500 ms for the
				// connection. A connection still not online after that fails with NotConnected.
				if( !server.isReconnecting() ){
					signIn(client.getServerAddress());
					try { Thread.sleep(500); }
					catch(Exception e){}
				}
				if( !online && state != 0 )
					throw new Exception("NotConnected");
			}
			// state 5 is sent as state 4 with the call-from-phone flag set
			boolean dp = state == 5;
			if( dp ) state = 4;
			sendStateIndication(state, note, timeout, termid);
			// Remembers locally whether state 4 was requested as 5.
			localProperties.put("callfromphone", dp);
			saveProperties();
		}
	}

}
