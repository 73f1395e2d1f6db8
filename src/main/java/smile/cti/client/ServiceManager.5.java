package smile.cti.client;
import java.io.File;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager {
	
	public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat("HH:mm");
    
    private Map<String,Map> contactgroups; // contactgroups.get(id) = HashMap("id","name","members",[])
    
    // Day-time timer tasks, usually for local properties settings
    
    private void setTimerTask(String key, Object value) {
    	// Any earlier task for this key is always cancelled first, so each key has at most one
    	// schedule. A null value only cancels.
    	TimerTask task = (TimerTask)timerTasks.remove(key);
    	if (task != null) {
    		task.cancel();
    	}
    	if (value != null) {
        	try {
    	    	task = new MyTimerTask(key);
    			long time;
    	    	// A Number is used as is, so it must be on the same millisecond scale as a parsed
    	    	// "HH:mm" value, not an absolute timestamp.
    	    	if (value instanceof Number) {
    	    		time = ((Number)value).longValue();
    	    	}
    	    	else {
    	    		time = DAYTIME_FORMAT.parse((String)value).getTime();
    	    	}
    	    	// Both times are parsed from "HH:mm" text onto the same base day, so their
    	    	// difference is the time left until the next occurrence. The current time is cut
    	    	// to the whole minute.
    	    	long now = DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
    	    	long diff = time - now;
    	    	if (diff < 0L) {
    	    		// A time already past today moves to tomorrow. Example: value "08:00" at 22:30
    	    		// gives -14.5 h, plus 24 h is 9.5 h, so diff is 34200000 ms. If the time
    	    		// equals the current minute, diff is 0 and the task runs at once.
    	    		diff = diff + 86400000L;
    	    	}
    	    	// repeated once a day
    	    	Utils.getTimer().schedule(task, diff, 86400000L);
    	    	timerTasks.put(key,task);
			} catch (ParseException e) {
				// A value that can't be parsed is also removed from the local properties before
				// the error is raised.
				localProperties.remove(key);
				throw new IllegalArgumentException(e.getLocalizedMessage());
			}
    	}
    }
    
    class MyTimerTask extends TimerTask {
    	private String key;
    	MyTimerTask(String key) {
    		this.key = key;
    	}
		@Override
		public void run() {
			// "Autoanswer On" switches autoanswer on only if the "Autoanswer" property isn't
			// false. A missing property counts as on. "Autoanswer Off" always switches it off, and
			// any other key does nothing.
			if (key.equals("Autoanswer On")) {
				Boolean on = (Boolean)localProperties.get("Autoanswer");
				if (on == null) on = true;
				if (on) {
					server.setAutoanswerMode(1);
				}
			}
			else if (key.equals("Autoanswer Off")) {
				server.setAutoanswerMode(0);
			}
		}
    }

    public Object getBillingInfo(Map prms) throws Exception {
    	return sendCustomCommand("billingExtension",prms);
    }
    
    public void sendDeviceInfo(Map prms) throws Exception {
    	sendIndication("deviceInfo",prms);
    }
    
    // Custom Requests Extension hooks
    
    public void sendCustomInfo(Map prms) throws Exception {
    	sendIndication("customExtension",prms);
    }
    
    public Object getCustomInfo(Map prms) throws Exception {
    	return sendCustomCommand("customExtension",prms);
    }
    
    private Object sendCustomCommand(String method, Map prms) throws Exception {
        return sendCommand(method, prms);
    }

	protected Map getProfile(Map params) throws Exception {
        return (Map) sendCommand("getProfile", params);
    }
	
    protected void initContactGroups(List list) {
    	// The list replaces all known groups.
    	contactgroups.clear();
    	Iterator itr = list.iterator();
    	while (itr.hasNext()) {
    		setContactGroup((Map)itr.next());
    	}
    }
    
    private void setContactGroup(Map map) {
    	String id = (String)map.get("id");
    	if (map.get("name") != null) {
    		contactgroups.put(id,map);
    	}
    	else { // It's impossible to change group name to null, so it means a group removal
    		contactgroups.remove(id);
    	}
    }

    protected Collection getContactGroupNames() {
    	// A set, so duplicate group names appear once, in no particular order.
    	Collection names = new HashSet();
    	Iterator itr = contactgroups.values().iterator();
    	while (itr.hasNext()) {
    		Map map = (Map)itr.next();
    		String name = (String)map.get("name");
    		if (name != null) {
    			names.add(name);
    		}
    	}
    	return names;
    }
    
    private Map<String,ContactInfo> contacts;
    
    protected void initContacts(List list) {
    	Iterator itr = list.iterator();
    	while (itr.hasNext()) {
    		contactChanged((Map)itr.next(),false);
    	}
    }
    
    protected List getContactGroupList(String name) {
    	Iterator itr = contactgroups.values().iterator();
    	while (itr.hasNext()) {
    		Map map = (Map)itr.next();
    		if (name.equals(map.get("name"))) {
    			List members = (List)map.get("members");
    			// A group without members gets a fresh empty list that isn't stored, so additions
    			// to it are lost.
    			if (members == null) {
    				members = new ArrayList();
    			}
    			return members;
    		}
    	}
    	return new ArrayList();
    }
    
    protected void addToGroup(ContactInfo contactInfo, String groupName) {
    	String userid = contactInfo.getUserID();
    	Iterator itr = contactgroups.values().iterator();
    	while (itr.hasNext()) {
    		Map map = (Map)itr.next();
    		if (groupName.equals(map.get("name"))) {
    			List members = (List)map.get("members");
    			// Only the first group with that name changes, and a user id is never added twice.
    			// An unknown group name does nothing.
    			if (!members.contains(userid)) { // UserID
    				members.add(userid);
    			}
    			break;
    		}
    	}
    }
    
    protected void removeFromGroup(ContactInfo contactInfo, String groupName) {
    	Iterator itr = contactgroups.values().iterator();
    	while (itr.hasNext()) {
    		Map map = (Map)itr.next();
    		if (groupName.equals(map.get("name"))) {
    			List members = (List)map.get("members");
    			members.remove(contactInfo.getUserID());
    			break;
    		}
    	}
    }
    
    public String getContactGroupId(String name) {
    	Iterator itr = contactgroups.values().iterator();
    	while (itr.hasNext()) {
    		Map map = (Map)itr.next();
    		if (name.equals(map.get("name"))) {
    			return (String)map.get("id");
    		}
    	}
    	return null;
    }
        
    public List<ContactInfo> findContacts(String text, int skip, int limit) throws Exception {
    	List<ContactInfo> retval = new Vector();
        Map params = new HashMap();
        params.put("user", text);
        // A skip of -1 and a limit of 0 or less are left out of the request.
        if (skip != -1) {
        	params.put("skip", skip);
        }
        if (limit > 0) {
        	params.put("limit", limit);
        }
        List list = (List)sendCommand("findContact", params);
        for (int i=0; i < list.size(); i++) {
        	ContactInfo contactInfo = new ContactInfo((Map)list.get(i));
        	// A contact already known locally is updated and returned in place of the new object,
        	// so callers share one instance. A status of -1 is raised to 0.
        	ContactInfo contact = findContactByUserId(contactInfo.getUserID());
        	if (contact != null) { // already known
            	contact.updateProperties(contactInfo.getProperties());
            	if (contact.getStatus() == -1) {
            		contact.setStatus(0);
            	}
        	}
        	else {
        		contact = contactInfo;
        		// New contacts from the search get status 0 but are not added to the local
        		// contacts.
        		contact.setStatus(0);
        	}
    		retval.add(contact);
    		// The avatar is loaded unless showavatar is explicitly false; a missing setting still
    		// loads it.
    		if (!Boolean.FALSE.equals(contact.getSettings().get("showavatar"))) {
    			loadAvatar(contact);
    		}
    	}
        return retval;
    }

	public ContactInfo getContact(String id, String ownerid) throws Exception {
        Map map = new HashMap();
        map.put("id", id);
        map.put("owner", ownerid);
        map.put("country", client.getCountryCode());
        Map result = (Map)sendCommand("getContact",map); 
        return addContactInfo(new ContactInfo(result),true);
	}

    public void sendContact(ContactInfo contact, SessionInfo session, int code) throws Exception {
		String contactid = contact.getGlobalId();
		// A contact without a global id is created on the server first, so the message always
		// carries an id, as "name <id>".
		if (contactid == null) {
			contactid = createContact(contact);
		}
		MessageInfo messageInfo = new MessageInfo();
		String content = contact.toString()+" <"+contactid+">";
		messageInfo.setContent(content,10);
		// A code is set only when it is positive.
		if (code > 0) {
			messageInfo.setCode(code);
		}
		sendMessage(messageInfo,session);
	}
     
    public void changePassword(String oldpass, String newpass) throws Exception {
        // The server call comes first; if it throws, no local password is changed.
        Map map = new HashMap();
        map.put("password", newpass);
        map.put("oldpass", oldpass);
        sendCommand("setUserPassword",map);
        ConnectionInfo connectionInfo = server.getConnectionInfo();
        // The connection password is updated only when the connection doesn't log in with the
        // terminal id.
        if (!connectionInfo.getAuthName().equals(client.getTerminalId())) {
        	connectionInfo.setPassword(newpass);
        }
        // The file loader password changes only if it was the old password.
        if (oldpass.equals(fileLoader.getPassword())) {
        	fileLoader.setPassword(newpass);
        }
        // a. keychain
        Map hashMap = (Map)localProperties.get("passwords");
        if (hashMap != null) {
        	hashMap.remove(oldpass);
        	hashMap.put(userlogin, hash(newpass));
        }
        // b. resave keystore
        if (keyStore != null) {
    		// The keystore is written again so it opens with the new password.
    		saveKeystore(new File(filedir,".k"), newpass.toCharArray());
    	}
    }
    
    public void addUserContact(Map params) throws Exception {
    	Map result = (Map)sendCommand("addUserContact",params);
    	Integer code = (Integer)result.get("code");
    	// A nonzero result code is raised as an Exception with the server message.
    	if (code.intValue() != 0) {
    		throw new Exception((String)result.get("message"));
    	}
    }
    
    public void updateUserContact(Map properties) throws Exception {
		sendIndication("updateUserContact",properties);
    }
    
    public void removeUserContact(Map properties) throws Exception {
    	sendIndication("removeUserContact",properties);
    }
    
    public void updatePersonalInfo(Map properties) throws Exception {
    	// The file is taken out of the map so it is never sent as a user-info field. An empty map
    	// skips setUserInfo, but objects are always saved.
    	File file = (File)properties.remove("file");
    	toLog("setUserInfo "+properties);
    	if (!properties.isEmpty()) {
    		sendIndication("setUserInfo",properties);
    		myInfo.updateUserDetails(properties);
    	}
    	if (file != null) {
        	putFile("$AVATAR$", file);
        	setAvatar(myInfo, file);
    	}
    	saveObjects();
    }
    
    public void setUserProperties(Map properties) throws Exception {
        sendIndication("setUserProperties",properties);
    }    

    public List<Map> getDevices() throws Exception {
        List<Map> retval = new Vector();
        Map params = new HashMap();
        List list = (List)sendCommand("getDevices", params);
        for (int i=0; i < list.size(); i++) {
        	retval.add((Map)list.get(i));
    	}
        return retval;
    }

    public Map getUserInfo(String userid) throws Exception {
        Map prms = new HashMap();
        prms.put("userid",userid);
		return (Map)sendCommand("getUserInfo",prms);
    }
    
    //NB! contact means partially filled contact
    public ContactInfo getContactInfo( ContactInfo contact ) throws Exception {
        Map params = new HashMap();
        String id = contact.getGlobalId();
        // Lookup order: the global id, unless the contact is a slot or has a serviceid but no user
        // id; then the user id; otherwise the name, details and hash.
        if (id != null && id.length()>0 
        		&& !contact.isSlot() 
        		&& !(contact.getProperty("serviceid")!=null && contact.getUserID()==null)) { 
            params.put("id", id);
        	}
        else {
        	String userid = contact.getUserID();
        	if ( userid != null && userid.length()>0 ) {
           		params.put("userid", userid);
        	}
        	else {
        		contact.setHash();
	        	String name = contact.getName();
	        	if (name !=null && name.length()>0 ) {
	        		params.put("name", name); 
	        	}
	            // Custom details are sent in preference; the user details are used only when there
	            // are no custom details.
	            Map usinfo = contact.getCustomDetailsMap();
	            if ( usinfo.isEmpty() ) {
	            	usinfo = contact.getUserDetailsMap();
	            }
	    		params.put("extid", contact.getLocalId());
	        	params.put("usinfo", usinfo);
	        	params.put("country", client.getCountryCode());
	        	params.put("status", contact.getStatus());
	        	params.put("hash",contact.getHash());
        	}
        }
        Map map = (Map) sendCommand("getContact", params);
        // An empty server answer returns the given contact unchanged and registers nothing.
        if (map.isEmpty()) return contact;
    	ContactInfo contactInfo = new ContactInfo(map);
		// For a non-slot contact, the server copy keeps the local id and merges the local data. A
		// blank server name falls back to the local name.
		if (!contact.isSlot()) {    		
    		contactInfo.setLocalId(contact.getLocalId());
    		contactInfo.update(contact);
    		if ("".equals(contactInfo.getName()) && !"".equals(contact.getName())) {
    			contactInfo.setName(contact.getName());
    		}
        }
        return addContactInfo(contactInfo,true);
    }
    
    public void updateContactStatus( ContactInfo contact, int status ) throws Exception {
        Map prms = new HashMap();
        prms.put("id", contact.getGlobalId());
        prms.put("userid", contact.getUserID());
        String name = contact.getName();
        // An empty name is not sent; a null name is.
        if  ( !"".equals( name ) ) {
            prms.put("name", name);
        }
        prms.put("status", status);
        sendIndication("updateContact", prms);
        contact.setStatus(status);
        saveObjects();
    }
    
    public void updateContactsStatus( Collection<ContactInfo> updated, int status ) throws Exception {
        String id;
        Map prms = new HashMap();
        Set ids = new HashSet();
        Iterator<ContactInfo> itr = updated.iterator();
        while (itr.hasNext()) {
            id = itr.next().getGlobalId();
            // Contacts without a global id are left out of the server call but still get the new
            // local status. No indication is sent when none has an id.
            if (id != null) ids.add(id);
        }
        if (!ids.isEmpty()) {
            prms.put("ids", ids);
            prms.put("status", status);
            sendIndication("updateContacts", prms);
        }
        itr = updated.iterator();
        while (itr.hasNext()) {
            ContactInfo contactInfo = contacts.get(itr.next().getId());
            if (contactInfo != null) {
                contactInfo.setStatus(status);
            }
        }
        saveObjects();
    }
    
    public List<ContactInfo> findContacts( Map prms ) throws Exception {
        List<ContactInfo> retval = new Vector();
        List list = (List)sendCommand("findContacts", prms);
        Map map;
        String userid;
        ContactInfo contact;
        for (int i=0; i < list.size(); i++) {
     	    map = (Map)list.get(i);
     	    userid = (String)map.get("userid");
     	    contact = findContactByUserId(userid);
     	    if (contact != null) {
     	    	contact.updateProperties(map);
     	    } 
     	    else {
     	    	contact = new ContactInfo(map); // New contact
     	    }
     	    retval.add(contact);
     	}
        return retval;
    }

    public List<ContactInfo> findContactsByTag( String key ) {
    	List<String> tags = new Vector();
    	// Example: "#work #home" gives the tags "work" and "home". With no tags, the result is an
    	// empty list and nothing is sent.
    	String[] str = key.split("#");
    	for (int i=0; i<str.length; i++) {
    		String tag = str[i].trim();
    		if (tag.length()>0) {
    			tags.add(tag);
    		}
    	}
    	if (tags.isEmpty()) return new ArrayList<ContactInfo>();
    	try {
    		// 1. Searching by the server
	    	Map prms = new HashMap();
	    	prms.put("tags", tags);
	    	return findContacts(prms);
    	}
    	catch (Exception ex) {
    		ResourceStore.error("findContactsByTag "+key, ex);
    		// 2. local filtering
	    	List<ContactInfo> list = new ArrayList();
	    	Iterator<ContactInfo> itr = contactsIterator();
	    	ContactInfo contact;
	    	while (itr.hasNext()) {
	    		contact = itr.next();
	    		if (contact.hasTag(tags)) {
	    			list.add(contact);
	    		}
	    	}
	    	return list;
    	}
    }

    
    public ContactInfo mergeContacts( ContactInfo contact1, ContactInfo contact2 ) throws Exception {
        Map prms = new HashMap();
        prms.put("cid1", contact1.getUserID());
        prms.put("cid2", contact2.getUserID());
        Map result = (Map)sendCommand("mergeContacts",prms);
        // Returns null if the merged user id isn't known locally.
        return findContactByUserId((String)result.get("userid"));
    }
    
    public String createContact( ContactInfo contact ) throws Exception {
    	String localId = contact.getLocalId();
    	if (localId != null) {
    		// The contact is registered under its local id before the server call, so it stays
    		// registered even if that call fails.
    		synchronized (contacts) {
    			contacts.put(localId, contact);
    		}
    	}
    	Map prms = new HashMap();
        prms.put("id", contact.getGlobalId());
        prms.put("name", contact.getName());
        prms.put("extid", localId);
        prms.put("userid", contact.getUserID());
        prms.put("usinfo",contact.getCustomDetailsMap());
        prms.put("country", client.getCountryCode());
        prms.put("hash", contact.setHash());
        prms.put("status", contact.getStatus());
        String id = (String)sendCommand("createContact", prms);
        contact.setGlobalId(id);
        return id;
    }
    
    public void updateContact( ContactInfo contact ) throws Exception {
        Map prms = new HashMap();
        prms.put("id", contact.getGlobalId());
        prms.put("userid", contact.getUserID());
        prms.put("name", contact.getName());
        prms.put("hash", contact.setHash());
        prms.put("usinfo",contact.getCustomDetailsMap());
        int status = contact.getStatus();
		// A contact in status 3 is sent the same status unblockContact would give: 4 for users,
		// otherwise -1.
		if (status==3) {
			status = contact.isUser()?4:-1;
		}
		prms.put("status", status);
		contact.setUpdating(true);
		sendIndication("updateContact", prms);
        contact.setUpdating(false);
		contact.setStatus(status);
    }
    
    public void deleteContact( ContactInfo contactInfo ) throws Exception {
    	// The contact is removed locally first. The server is told only when it has a global id.
    	removeContactInfo(contactInfo);
        if (contactInfo.getGlobalId() != null) {
            Map params = new HashMap();
            params.put("id", contactInfo.getGlobalId());
            params.put("userid", contactInfo.getUserID());
            sendIndication("deleteContact",params);
            deleteServiceContact(contactInfo);
        }
    }

    public void blockContact( ContactInfo contactInfo ) throws Exception {
        Map params = new HashMap();
        params.put("id", contactInfo.getGlobalId());
        params.put("userid", contactInfo.getUserID());
        params.put("status", 3);
        sendIndication("updateContact",params);
        contactInfo.setStatus(3);
        saveObjects();
    }
    
    public void unblockContact( ContactInfo contactInfo ) throws Exception {
        int status = contactInfo.isUser()?4:-1;
        Map params = new HashMap();
        params.put("id", contactInfo.getGlobalId());
        params.put("userid", contactInfo.getUserID());
        params.put("status", status);
        sendIndication("updateContact",params);
        contactInfo.setStatus(status);
        saveObjects();
    }

    public String createContactGroup( String name, List members ) throws Exception {
        Map params = new HashMap();
        params.put("name", name);
        params.put("members", members);
        String result = (String)sendCommand("createContactGroup", params);
        // The request map itself becomes the stored group, with the id added, so it has the same
        // "id", "name", "members" shape as server groups.
        params.put("id", result);
        contactgroups.put(result, params); // the same as refresh
        saveObjects();
        return result;
    }
    
    public void updateContactGroup( String id, String name, List members ) throws Exception {
        Map params = new HashMap();
        params.put("id",id);
        params.put("name", name);
        params.put("members", members);
        sendIndication("updateContactGroup",params);
        contactgroups.put(id, params); // the same as refresh
        saveObjects();
    }
    
    public void deleteContactGroup( String id ) throws Exception {
        Map params = new HashMap();
        params.put("id", id);
        sendIndication("deleteContactGroup",params);
        contactgroups.remove(id);    // the same as refresh
        saveObjects();
    }
    
    // Queued messages of channel sessions whose name contains the filter
    public List<MessageInfo> getMessageQueue( String filter ) {
    	List list = new ArrayList();
    	Iterator<SessionInfo> itr = sessionsIterator();
    	while (itr.hasNext()) {
    		SessionInfo sessionInfo = itr.next();
    		if (!sessionInfo.isChannel()) {
    			continue;
    		}
    		if (filter != null && filter.length() > 0) {
    			boolean matched = false;
    			// The filter matches when any space-separated word of the session name contains
    			// it.
    			String[] names = sessionInfo.toString().split(" ");
    			for (int j=0; j<names.length; j++) {
    				if (names[j].contains(filter)) {
    					matched = true;
    					break;
    				}
    			}
    			if (!matched) {
    				continue;
    			}
    		}
    		List<MessageInfo> messages = sessionInfo.getMessages();
    		for (int i=0; i<messages.size(); i++) {
    			MessageInfo messageInfo = messages.get(i);
    			// Only messages whose code is exactly 32 count here. Unlike getMessages, this is
    			// not a bit test.
    			if (messageInfo.getCode() == 32) {
    				messageInfo.setSessionId(sessionInfo.getSessionId());
    				list.add(messageInfo);
    			}
    		}
    	}
    	return list;
    }
    
    public List<MessageInfo> getArcMessages( String filter ) {
    	return getMessages(128, filter);
    }
    
    // Messages having all the given code bits, from active sessions whose name contains the filter
    private List<MessageInfo> getMessages( int attibutes, String filter ) {
    	List list = new ArrayList();
    	Iterator<SessionInfo> itr = sessionsIterator();
    	while (itr.hasNext()) {
    		SessionInfo sessionInfo = itr.next();
    		if (sessionInfo.getStatus() < 1) {
    			continue;
    		}
    		if (filter != null && filter.length() > 0) {
    			boolean matched = false;
    			String[] names = sessionInfo.toString().split(" ");
    			for (int j=0; j<names.length; j++) {
    				if (names[j].contains(filter)) {
    					matched = true;
    					break;
    				}
    			}
    			if (!matched) {
    				continue;
    			}
    		}
    		List<MessageInfo> messages = sessionInfo.getMessages();
    		for (int i=0; i<messages.size(); i++) {
    			MessageInfo messageInfo = messages.get(i);
    			// All requested bits must be set. Example: with 128, a code of 130 matches and a
    			// code of 2 does not.
    			if ((messageInfo.getCode() & attibutes) == attibutes) {
    				messageInfo.setSessionId(sessionInfo.getSessionId());
    				list.add(messageInfo);
    			}
    		}
    	}
    	return list;
    }
    
    protected List<SessionInfo> getChannelSessions( String filter ) {
    	List<SessionInfo> list = new ArrayList();
    	Iterator<SessionInfo> iterator = sessionsIterator();
    	while (iterator.hasNext()) {
    		SessionInfo sessionInfo = iterator.next();
    		if (sessionInfo.isChannel()
    				&& (filter == null || filter.length() == 0 || sessionInfo.toString().contains(filter))) {
    			list.add(sessionInfo);
    		}
    	}
    	return list;
    }
    
    protected List<SessionInfo> getExternalSessions( int type, String prefix ) {
    	// prefix must not be null. The match is case-insensitive, either at the start of the name
    	// or at the start of any later word.
    	prefix = prefix.toLowerCase();
    	List<SessionInfo> list = new ArrayList();
    	Iterator<SessionInfo> iterator = sessionsIterator();
    	while (iterator.hasNext()) {
    		SessionInfo session = iterator.next();
    		// Sessions with no loaded messages and a zero message count are skipped.
    		if (session.getMessages().isEmpty() && session.getMessagesCount() == 0) {
    			continue;
    		}
    		String name = session.toString().toLowerCase();
    		int status = session.getStatus();
    		// Type 0 takes whole sessions with status -4 or -3; type 1 takes only -4.
    		if ((type == 0 && (status == -4 || status == -3) || type == 1 && status == -4)
    				&& (prefix.length() == 0 || name.startsWith(prefix) || name.contains(" "+prefix))) {
    			list.add(session);
    			continue;
    		}
    		// Other -3 sessions are returned as a clone holding just their last message of the
    		// given type. If cloning fails, that session is left out.
    		if (status == -3 && (prefix.length() == 0 || name.startsWith(prefix) || name.contains(" "+prefix))) {
    			// a copy of the session holding only its last message of the given type
    			MessageInfo messageInfo = session.getLastMessage(type);
    			if (messageInfo != null) {
    				try {
    					SessionInfo sessionInfo = session.clone();
    					List<MessageInfo> messages = new ArrayList();
    					messages.add(messageInfo);
    					sessionInfo.setMessages(messages);
    					list.add(sessionInfo);
    				}
    				catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}
    	return list;
    }
    
    private List tags;
    
    private File filedir;
    protected ClientConnector client;
    protected ServerConnector server;
    protected FileLoader fileLoader;
    private String userlogin;	 	// the logged login 
    private Map localProperties;
    private ContactInfo myInfo;
    /**
     * Key to its scheduled TimerTask, for the day-time tasks.
     */
    private Map timerTasks; 
    
    private KeyStore keyStore;
 }
