package smile.cti.client;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import smile.util.RedirectionException;
import smile.util.ResourceStore;

public abstract class ServiceManager {

    protected ClientConnector client;
    protected ServerConnector server;
    
	private ContactInfo myInfo;
    private Map<String, ContactInfo> numbers; 
	private Map<String, ContactInfo> contacts; 
    private Map<String, Map> contactgroups; 
    
    
	/**
	 * Added/updates a contact information and notifies the related contact application.
	 *  
	 * @param info ContactInfo object to update.
	 * @param sync true to register the contact globally and notify the client
	 * @return ContactInfo actually added/updated.
	 */ 
	protected ContactInfo addContactInfo(ContactInfo info, boolean sync){
		String id = info.getId();
		String userid = info.getUserID();
		String localid = info.getLocalId();
		info.getStatus();

		ContactInfo cinfo = (ContactInfo)contacts.get(id);

		if (cinfo != null) {
			if (cinfo != info){
				// Old numbers are unregistered before the merge, and setNumbers below registers
				// the merged set, so dropped numbers stop resolving to this contact.
				removeNumbers(cinfo);
				cinfo.update(info);
			}
			info = cinfo;
		} else {
			// Lookup order without a user id: the first phone number whose country-normalized form
			// is already registered wins.
			if (userid == null){
		        List<String> al = getPhoneNumbers(info);
				for (int i = 0; i < al.size(); i++) {
					cinfo = (ContactInfo)numbers.get(normalizePhoneNumber(al.get(i), client.getCountryCode())); 
					if (cinfo != null) {
						break;
					}
				}
			} else {
				cinfo = findContactByUserId(userid);
			}
			
			// The user's own entry is never merged into. A match absorbs the new data, and its id
			// becomes the key used below.
			if (cinfo != null && cinfo != info && cinfo != myInfo){
				id = cinfo.getId();
				toLog("findContactByUserId " + cinfo + " (" + cinfo.getCustomDetailsMap() + ")" + 
					" status=" + cinfo.getStatus() + " id=" + id);
				removeNumbers(cinfo);
				cinfo.update(info);
				info = cinfo;
				
				info.setGlobalId(id);
			}
			
			if (cinfo == null && localid != null){
                cinfo = (ContactInfo)contacts.get(localid);
                if (cinfo != null && cinfo != info){
                    cinfo.update(info);
                    info = cinfo;
                }
            }

	        if (id != null) {
	            synchronized (contacts){
	                contacts.put(id, info);
	            }
	        }
	     
		}
		
		toLog("addContactInfo " + info + " (" + info.getUserDetailsMap() + ", " + info.getCustomDetailsMap() + ")" + 
			" status=" + info.getStatus() + " id=" + id + " userid=" + userid);
		
        setNumbers(info);
		
		// The local-id key is kept when it already exists or when contacts are not exported.
		if (localid != null && (contacts.containsKey(localid) ||
				!Boolean.TRUE.equals(getProperty("exportContacts")))) {
			synchronized (contacts){
            	contacts.put(localid, info);
			}
        }

		if (sync){
            if (info.getId() == null){
                // Example: user id "100" and contact userid "200" give global id "100-200".
                id = getUserId() + "-" + userid;
    			info.setGlobalId(id);
                synchronized (contacts){
                    contacts.put(id, info);
                }
            } 
            	
			// No matching entry existed, so the client sees a new contact; otherwise only a status
			// change is reported.
			if (cinfo == null)
				client.contactAdded(info);
            else   
				contactStatusChanged(info);

			// load the avatar
            loadAvatar(info);
			
			saveObjects();
		}
		return info;
	}
	
	
	
	protected void removeContactInfo(ContactInfo cinfo){
	    synchronized (contacts){
            contacts.remove(cinfo.getGlobalId());
            contacts.remove(cinfo.getLocalId());
        }
        removeNumbers(cinfo);
		removeFromSessions(cinfo);
		
        client.contactRemoved(cinfo);
        
		saveObjects();
	}

	/**
	 * Get ContactInfo object by its identifier.
	 * 
	 * @param id Contact identifier
	 */
	protected ContactInfo findContact(String id){
		ContactInfo info = (ContactInfo)contacts.get(id);
		
		if (info != null)
			return info;

		if (id != null) {
			info = findContactByUserId(id);
		}
				
		if (info == null){
			info = addContactInfo(id, true); 
		}
		
		return info;
	}

	/**
     * Get ContactInfo object by its userid.
     * 
     * @param userid Contact user ID string
     */
	protected ContactInfo findContactByUserId(String userid){
        if (userid == null || numbers == null)
            return null;

        // The own user id resolves to myInfo; other user ids are looked up in the numbers map.
        if (userid.equals(getUserId()))
            return myInfo;

        ContactInfo info = (ContactInfo)numbers.get(userid);
		
        return info;
	}

	protected ContactInfo findContactByPhoneNumber(String number){
		ContactInfo info = null;
		// Lookup order: branch prefix plus number, then the number as given, then the
		// country-normalized number.
		if (myInfo != null){
			String phone = (String)myInfo.getProperty("branch");
			if (phone != null)
				info = (ContactInfo)numbers.get(phone + number);		// try branch id prefix first
		}
		
		if (info == null)
			info = (ContactInfo)numbers.get(number);			// try as is

		// try local phone
		if (info == null)
			info = (ContactInfo)numbers.get(normalizePhoneNumber(number, client.getCountryCode()));

		// A contact with status 0 is refreshed from the client's own lookup, and any result is
		// merged into the known entry.
		if (info == null || info.getStatus() == 0){
			ContactInfo cinfo = client.findContact(number); 

			if (cinfo != null) {
				if (info != null)
					info.update(cinfo);
				else
					info = cinfo;
			}
		}
		
		if (info == null) {
			info = ContactInfo.createContact(null); 
			// Unknown numbers get an unregistered contact; a value containing '@' becomes a "sip"
			// detail, e.g. "bob@host".
			info.addCustomDetail(number.indexOf('@') != -1 ? "sip" : "phone", number);
		}
		
		toLog("findContactByPhoneNumber number=" + number + " contact=" + info + " status=" + info.getStatus() +
			" valid=" + info.isValid() + " global=" + info.isGlobal() + " state=" + info.getState());
		return info;
	}

    /**
     * Assign a speed dial phone to the contact.
     * @param name Contact name
     * @param number Phone number
     */
    public ContactInfo setSpeedDialContact(String name, String number) throws Exception {
        ContactInfo info = numbers.get(number);
        
        // A contact with status 3 is not reused; a fresh one takes the speed dial.
        if (info == null || info.getStatus() == 3)
            info = ContactInfo.createContact(null);

        if ("".equals(info.getName())) { 
            // set the name of the contact if it is empty
            info.setName(name);
        }
        
        info.setSpeedDialNumber(number);
        
        if (info.getGlobalId() != null)
            updateContact(info);
        else
            createContact(info);
        
        return info;
    }

    /**
     * Delete a speed dial phone from the contact.
     * @param contact Contact
     */
    public void deleteSpeedDialContact(ContactInfo contact) throws Exception {
        // Feature contacts are deleted entirely instead of losing only their speed dial.
        if (contact.isFeature()) {
            deleteContact(contact);
            return;
        }
        
        contact.deleteCustomSpeedDial();

        updateContact(contact);
    }
    
    private UploadContactsTask ucTask;
	
    private boolean online;
    
    /**
     * Debounced upload. The first uploadContacts call schedules a run after 500 ms, and later
     * calls before that run only replace the list. The run is skipped during active calls, and
     * also when offline while contacts are exported.
     */
    class UploadContactsTask extends TimerTask {
    	
    	private Collection<ContactInfo> contactList;
    	
    	public void setContactList(Collection<ContactInfo> list) {
    		contactList = list;
    	}
    	
		@Override
		public void run() {
			// synchronize the real contact list with the client before uploading
			Collection<ContactInfo> list = null;
			if (!hasActiveCalls() && (online || !Boolean.TRUE.equals(getProperty("exportContacts")))){
				list = contactList;
				try {
					setContacts(list, true);
				} catch (Exception ex) {
					ResourceStore.error("setContacts", ex);
					list = null;
				}
			}
			// Cleared before re-queueing, so uploadContacts schedules a fresh task instead of only
			// replacing the list of this finished one.
			ucTask = null;
			// When the list was not applied (skipped, or setContacts failed), it is queued again
			// while online.
			if (online && !contactList.equals(list))
				uploadContacts(contactList);
		}
		
	}
	
    protected void uploadContacts(Collection<ContactInfo> list){
	    if (ucTask == null) {
	    	ucTask = new UploadContactsTask(); 
            new Timer().schedule(ucTask, 500L);
	    }
	    ucTask.setContactList(list);
	}
    
    /**
     * Sets or updates the list of user's contacts on the server.
     * 
     * @param list contacts
     * @param sync true to remove not updated contacts from the list
     */
	protected void setContacts(Collection<ContactInfo> list, boolean sync) throws Exception {
		// A missing property counts as not exporting.
		Boolean isGlobal = (Boolean)getProperty("exportContacts");
		if (isGlobal == null)
			isGlobal = Boolean.FALSE;
		HashSet export = new HashSet(); 	// for contacts to export
		ContactInfo info;
		HashSet localids = new HashSet(); 	// for unique local ids
		String id, localid;
		for (Iterator itr = list.iterator(); itr.hasNext();){
		    info = (ContactInfo)itr.next(); 
			info.setCountryCode(client.getCountryCode());
			localid = info.getLocalId();
			if (localid != null) {
				localids.add(localid);		// to remove not updated local ids
				ContactInfo oinfo = (ContactInfo)contacts.get(localid);
				if (oinfo != null){
	    			oinfo.setLocalId(localid);
	                long hash = info.calculateHash();
	    			// Custom details are copied only when the hash changed; a changed contact that
	    			// already has a global id is exported again.
	    			if (hash != oinfo.getHash()) {
	    				oinfo.setCustomDetails(info.getCustomDetails());
		                oinfo.setHash();
		                if (isGlobal && oinfo.getGlobalId() != null)
		                	export.add(oinfo);	// to update the global contact
		    		}
	    			if (isGlobal) {
	    				// While exporting, a stored contact still lacking a global id is always
	    				// exported. Without export, only the image file is taken over.
	    				if (oinfo.getGlobalId() == null)
	    					export.add(oinfo);	// add a new global contact 
	    			} else 
	    				oinfo.setImageFile(info.getImageFile());
	    		} else {
	                info.setHash();
	            	synchronized (contacts){
	            		contacts.put(localid, info);
	            	}
	            	if (isGlobal)
	            		export.add(info);	// add a new global contact 
	            	else
		    			addContactInfo(info, false);
	            }
			} else {
	            info.setHash();
				if (isGlobal)
					export.add(info);	// add a new global contact
				else
		    		addContactInfo(info, false);
				id = info.getId();
				if (id != null)
	            	synchronized (contacts){
	            		contacts.put(id, info);
	            	}
			}
		}
		toLog("setContacts sync=" + sync + ": contactList=" + list.size() + " exported=" + export.size());		
		
		// Sync pass, step one: collect every key whose contact is neither stored under its own
		// global id nor carries a local id seen in this batch. Keys are gathered under the lock
		// and handled afterwards, so the key set is never changed while it is being iterated.
		if (sync){	// to remove not updated local ids and global ids
	        Map map = new HashMap();
			synchronized (contacts){
				for (Iterator itr = contacts.keySet().iterator(); itr.hasNext();){
					id = (String)itr.next();
		            info = (ContactInfo)contacts.get(id);
		            if (id != null && (id.equals(info.getGlobalId()) || localids.contains(info.getLocalId())))
		            	continue;	// known or real contact
		            map.put(id, info);	// unknown contact
				}
			}
			
			// remove invisible and not updated contacts which don't exist in real contact list 	
			HashSet todelete = new HashSet();
			for (Iterator itr = map.keySet().iterator(); itr.hasNext();){
				id = (String)itr.next();
				synchronized (contacts){
					contacts.remove(id);
				}
	            info = (ContactInfo)map.get(id);
	            ContactInfo oinfo = (ContactInfo)contacts.get(info.getGlobalId());
	            // Every collected key is dropped from the map, but the contact itself is deleted
	            // only if its status is 0 or less and it is not still reachable another way. That
	            // means no entry exists under its global id, or the key is null, or that entry's
	            // local id is this key.
	            if (info.getStatus() <= 0 &&
	            	(oinfo == null || id == null || id.equals(oinfo.getLocalId())))
					todelete.add(info);
			}
			List iodel = new ArrayList();
			for (Iterator itr = todelete.iterator(); itr.hasNext();){
	            info = (ContactInfo)itr.next();
	            removeContactInfo(info);
	            id = info.getGlobalId();
	            if (id != null)
	            	iodel.add(id);
			}
			// The server is asked to delete only global ids, and only when exporting.
			if (isGlobal && !iodel.isEmpty()) {
				Map prms = new HashMap();
				// delete on the server only global ids
				prms.put("id", iodel);
				sendIndication("deleteContacts", prms);
			}
		}
		
		if (!export.isEmpty()) {
			List forUpload = new Vector();
			List list2 = new Vector();
			Map map;
			for (Iterator itr = export.iterator(); itr.hasNext();){
	            info = (ContactInfo)itr.next();
	            map = new HashMap();
	            map.put("id", info.getGlobalId());
	            map.put("name", info.getName());
	            map.put("extid", info.getLocalId());
	            map.put("userid", info.getUserID());
				map.put("usinfo", info.getCustomDetailsMap());
				map.put("info", info.getUserDetailsMap());
				map.put("page", info.getProperty("page"));
				map.put("serviceid", info.getProperty("serviceid"));
				map.put("hash", info.getHash());
				list2.add(map);
			}
			Map prms = new HashMap();
			prms.put("list", list2);
			prms.put("country", client.getCountryCode());
			List list3 = (List)sendCommand("exportContacts", prms);
			
			info = null;
			for (Iterator itr = list3.iterator(); itr.hasNext();) {
				map = (Map)itr.next();
				localid = (String)map.get("extid");
				id = (String)map.get("id");
				// Contacts exported with a local id were stored under it, so the reply's extid is
				// tried before its global id.
				ContactInfo oinfo = (ContactInfo)contacts.get(localid != null ? localid : id);
				if (oinfo != null) {
					oinfo.updateProperties(map);
					String oid = null;
					info = (ContactInfo)contacts.get(id);
					if (info != null)
						oid = info.getLocalId();	// to remove the unnecessary old id from the contacts map 
					// When no contact under the global id carries a local id, the local-id key is
					// dropped first. Since this branch runs only while exporting, addContactInfo
					// does not put that key back, so the contact then lives under its global id
					// alone.
					if (oid == null && localid != null) {
						synchronized (contacts){
							contacts.remove(localid);	// the old id
			            }
					}
					info = addContactInfo(oinfo, false);
					toLog("contactInfo=" + oinfo + " (" + oinfo.hashCode() + ") id=" + oinfo.getGlobalId() + " localid=" + oinfo.getLocalId() + 
						" contact=" + info + " (" + info.hashCode() + ") id=" + info.getGlobalId() + " id=" + id +
						" lid=" + oid);		
					// The global id pointed at a contact with a different local id, so that stale
					// key is removed and the global id is rebound to the merged contact.
					if (oid != null && !id.equals(oid)) {
						synchronized (contacts){
							contacts.remove(oid);
			            }
	                	synchronized (contacts){
			            	contacts.put(id, info);
			            }
			        }
        			// An icon is uploaded only for a non-empty image file that the server has no
        			// timestamp for.
        			if (info.getImageFile() != null && oinfo.getImageTimestamp() <= 0L && info.getImageFile().length() > 0L)
	            		forUpload.add(info);
				}
			}
            if (!forUpload.isEmpty()){
            	uploadIcons(forUpload);
            }
			// Only the last merged contact from the reply is announced to the client.
			if (info != null)
				client.contactAdded(info);
		}
		
        saveObjects();
	}

	private void uploadIcons(final List list) {
        final List part = list;
		// Uploads run on their own thread per call. A failure is logged and the loop goes on with
		// the next contact.
		Thread mloader = new Thread() {
        	@Override
        	public void run() {
        		ContactInfo oinfo, info;
        		int status;
        		for (Iterator itr = part.iterator(); itr.hasNext();) {
        			oinfo = (ContactInfo)itr.next();
        			try {
        				status = putContactImage(oinfo);
						info = (ContactInfo)contacts.get(oinfo.getId());
						// The stored instance may differ from the uploaded one, so it gets the
						// image file too.
						if (info != null && oinfo != info)
							info.setImageFile(oinfo.getImageFile());
						toLog("uploadIcon " + oinfo + " id=" + oinfo.getId() + " len=" + oinfo.getImageFile().length() + " status=" + status);
					} catch (Exception e) {
						toLog("uploadIcon " + oinfo + ": " + e);
					}
        		}
        	}
		};
		mloader.start();
	}

	/**
	 * Request the server to remove all the contacts.
	 */
    protected void removeContacts() throws Exception {
		server.sendIndication("removeContacts", new HashMap());
    }

	/**
	 * Sets the new user information from the ContactInfo object.
	 * 
	 * @param info ContactInfo object.
	 */
	protected void setUserInfo(ContactInfo info, boolean saveImage) throws Exception {
		Map prms = new HashMap();
		prms.put("name", info.getName());
		prms.put("info", info.getUserDetailsMap());
		sendIndication("setUserInfo", prms); 
		
		saveObjects();
        
        if (saveImage)
            setAvatar(info);
	}

	/**
	 * Updates the contact information.
	 * 
	 * @param info ContactInfo object to update
	 * @param saveImage true to update the contact image as well
	 */
	protected void setContactInfo(ContactInfo info, boolean saveImage) throws Exception {
		// For the own entry only the user details map is sent, and it is copied into myInfo.
		if (info.equals(myInfo)) {	// change my info
		    sendIndication("setUserInfo", info.getUserDetailsMap());
		    myInfo.setUserDetails(info.getUserDetails());
		} else {
			if (info.getGlobalId() != null) {
		    	updateContact(info);
		    } else {
		    	// Without a global id, an existing match by user id or local id lends its global
		    	// id so the server updates instead of creating.
		    	ContactInfo oinfo = findContactByUserId(info.getUserID());
		    	if (oinfo == null)
		    		oinfo = (ContactInfo)contacts.get(info.getLocalId());
		    	if (oinfo != null && oinfo.getGlobalId() != null) {
		    		info.setGlobalId(oinfo.getGlobalId());
		    		updateContact(info);
		    	} else {
		    		createContact(info);
		    	}
		    }
		}
		saveObjects();

        if (saveImage)
            setAvatar(info);
		// Service contacts are pushed only for other contacts, never for the own entry.
		if (!info.equals(myInfo))	// change a contact info
			setServiceContact(info);
	}


	private void setAvatar(ContactInfo info) throws Exception {
        toLog("setAvatar " + info + " hasAvatar=" + info.hasAvatar() + " my=" + info.equals(myInfo));

        // Without an avatar, the own entry deletes its avatar; other contacts delete the file
        // stored under their global id.
        if (info.hasAvatar()){
            List list = new Vector();
            list.add(info);
			uploadIcons(list);
        } else if (info.equals(myInfo)) {
			deleteAvatar();
        } else if (info.getGlobalId() != null) {
           	deleteFile(info.getGlobalId());
        }
    }

	protected List getServices(){
		List al = myInfo.getList("services");
		List res = new ArrayList();

		for (int i = 0; i < al.size(); i++){
			Map m = (Map)al.get(i); 
			Integer types = (Integer)m.get("types");

			// Only the low four type bits count. Example: types 16 is skipped, types 5 is kept.
			if (types == null || (types.intValue() & 0xf) == 0)
				continue;
			
			res.add(m);
		}
		return res;
	}

	protected List getServices(int serviceType){
		List res = new ArrayList();
		List al = myInfo.getList("services");
		
		if (al == null)
			return res;
		
		for (int i = 0; i < al.size(); i++){
			Map m = (Map)al.get(i); 
			Integer types = (Integer)m.get("types");

			// Any overlapping bit matches. Names are returned here, not the service maps.
			if (types != null && (types.intValue() & serviceType) != 0)
				res.add(m.get("name"));
		}
		return res;
	}

	protected String getServiceId(String name){
		List al = myInfo.getList("services");
	
		if (al == null)
			return null;
	
		for (int i = 0; i < al.size(); i++){
			Map m = (Map)al.get(i); 
			if (name.equals(m.get("name")))
				return (String)m.get("serviceid");
		}
		
		return null;
	}

	protected String getServiceName(String serviceid){
		List al = myInfo.getList("services");
	
		if (al == null)
			return null;
	
		Map m;
		for (int i = 0; i < al.size(); i++){
			m = (Map)al.get(i); 
			if (serviceid.equals(m.get("serviceid")))
				return (String)m.get("name");
		}
		
		return null;
	}
	
    protected List<ContactInfo> getServiceContacts(String serviceid) throws Exception {
		Map prms = new HashMap();
		prms.put("serviceid", serviceid);

		// Timeout 120000 ms, i.e. 120 s. A non-list reply is a map whose "location" is raised as a
		// RedirectionException.
		Object obj = sendCommand("getServiceContacts", prms, 120000L);

		if (obj instanceof List){ 
			List list = (List)obj;
			ContactInfo info;
			HashMap imported = new HashMap();	// for unique contacts
			for (int i = 0; i < list.size(); i++){
				info = new ContactInfo((Map)list.get(i));
				info.setProperty("serviceid", serviceid);
				// Duplicate ids collapse and the last one wins.
				imported.put(info.getId(), info);
			}
			return new ArrayList<ContactInfo>(imported.values());
		} else {
			Map m = (Map)obj;
			String loc = (String)m.get("location"); 
			
			throw new RedirectionException(loc);
		}
	}
	
    protected void setServiceContact(String serviceid, ContactInfo cinfo) throws Exception {
		Map prms = new HashMap();
		prms.put("serviceid", serviceid);
		prms.put("id", cinfo.getId());
		prms.put("userid", cinfo.getUserID());
		prms.put("name", cinfo.getName());
		prms.put("usinfo", cinfo.getCustomDetailsMap());
		Map m = (Map)sendCommand("setServiceContact", prms);
			
		String loc = (String)m.get("location"); 
		if (loc != null)
			throw new RedirectionException(loc);
	}
        
    protected void setServiceContact(ContactInfo cinfo) throws Exception {
		// The stored instance is sent when one exists under this id.
		ContactInfo oinfo = (ContactInfo)contacts.get(cinfo.getId());
		
		if (oinfo == null)
			oinfo = cinfo;
		
	    List srllst = getServices();
	    Map srvs;
	    String caps;
	    
	    for (int i = 0; i < srllst.size(); i++){
			srvs = (Map)srllst.get(i);
			caps = (String)srvs.get("options");
			// This is a substring test on the options string, so any value containing "write"
			// qualifies.
			if (caps != null && caps.contains("write"))
		    	setServiceContact((String)srvs.get("serviceid"), oinfo);
	    }
	}
	
	protected void deleteServiceContact(String serviceid, ContactInfo cinfo) throws Exception {
		Map prms = new HashMap();
		prms.put("serviceid", serviceid);
		prms.put("id", cinfo.getId());
		prms.put("userid", cinfo.getUserID());
		Map m = (Map)sendCommand("deleteServiceContact", prms);
		
		String loc = (String)m.get("location"); 
		if (loc != null)
			throw new RedirectionException(loc);
	}
        
    protected void deleteServiceContact(ContactInfo cinfo) throws Exception {
	    List srllst = getServices();
	    Map srvs;
	    String caps;
	    
	    for (int i = 0; i < srllst.size(); i++){
			srvs = (Map)srllst.get(i);
			caps = (String)srvs.get("options");
			// Same substring test, here for "delete".
			if (caps != null && caps.contains("delete"))
		    	deleteServiceContact((String)srvs.get("serviceid"), cinfo);
	    }
	}

    public List getContacts(){
        // A contact is stored under several keys (local and global id), so the set removes the
        // duplicates. Nameless contacts and the own user are left out.
        HashSet al = new HashSet();
	    ContactInfo cinfo;
        
        for (Iterator itr = contactsIterator(); itr.hasNext();){
            cinfo = (ContactInfo)itr.next();
	        if (cinfo.getName().length() > 0 && !ServiceManager.this.getUserId().equals(cinfo.getUserID()))
	        	al.add(cinfo);
	    }
        
        return new ArrayList(al);
    }
    
    public List getContacts(String groupName) {
    	List res = new ArrayList();
    	Map map;
    	ContactInfo info;
    	// Every group with this name contributes. Members not in the numbers map are dropped.
    	for (Iterator itr = contactgroups.values().iterator(); itr.hasNext();) {
    		map = (Map)itr.next();
    		if (groupName.equals(map.get("name"))) {
    			List list = (List)map.get("members");
    			for (Iterator itr2 = list.iterator(); itr2.hasNext();) {
    				info = (ContactInfo)numbers.get(itr2.next());	// get the reference
    				if (info != null)
						res.add(info);
				}
    		}
    	}
    	return res;
    }
    
	public List getSessions(String sword){
		String fword = null;
		String sw2 = null;
		int n;
		if (sword.length() > 0) {
            sword = sword.toLowerCase();
			// A single trailing space is trimmed; a query of just " " becomes empty and lists all
			// sessions. Example: "ann sm" splits into "ann" and "sm".
			if ((n = sword.indexOf(' ')) == sword.length() - 1)
				sword = sword.substring(0, n);
			else if (n > 0) {
				fword = sword.substring(0, n);
				sw2 = sword.substring(n + 1);
			}
		}
		List al = new ArrayList();
	    String tostr, fstr, sstr;
	    
	    for (Iterator itr = sessionsIterator(); itr.hasNext();){
	        SessionInfo sinfo = (SessionInfo)itr.next(); 
	       
	        // Sessions with status 10 are never listed.
	        if (sinfo.getStatus() == 10)
			    continue;

	        if (sword.length() == 0)
	        	al.add(sinfo);	// show all sessions
	        else {
	        	tostr = sinfo.toString().toLowerCase();
	        	if (tostr.startsWith(sword) || tostr.contains(" " + sword))
	        		al.add(sinfo);
		        else if (fword != null && (n = tostr.indexOf(' ')) > 0) {
		        	fstr = tostr.substring(0, n);
		        	sstr = tostr.substring(n+1);
		        	if (fstr.startsWith(fword) && sstr.startsWith(sw2))
		        		al.add(sinfo);
		        }
	        }
		}
	    
		return al;
	}

	private List getSorted(Iterator itr){
	    List al = new ArrayList();
	    Object obj;
	    
        while (itr.hasNext()){
            obj = itr.next();
            if (!al.contains(obj))
                al.add(obj);
	    }
        
        // Duplicates are removed by equals. If the elements are not mutually comparable the sort
        // fails and insertion order is kept.
        try {
        	Collections.sort(al);
        } catch (Exception ex){}
        
	    return al;
	}

}
