package smile.cti.client;
import com.smile.telephony.ToneGenerator;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;

public abstract class ServiceManager {
	
	protected ClientConnector client;
	protected ServerConnector server;
	protected FileLoader fileLoader;
	
	private Map localProperties;
	private Map serviceProperties;
	private ContactInfo myInfo;
	
	private String userlogin;
	private String serverAddr;
	private long deltaTime;
	
	private Map<String, ContactInfo> numbers;
	
	private Map<String, ContactInfo> contacts;
	
	// Map session_id->SessionInfo
	private Map<String, SessionInfo> sessions;
	private Map<String, Map> contactgroups;
	
	private boolean online;
	
	private List providers;
	
	private char[] pass;
	private boolean offline;
	
	
	public int signIn(String server, boolean forceReconnect) throws Exception {
		
		if(server == null)
			server = (String)localProperties.get("server");
		
		if(server == null)
			return 0;
		
		if (online && hasActiveCalls() && !forceReconnect)
			return 2;
		
		char[] password;
		String login;
		
		if((password = (char[])localProperties.get("termpass")) != null) {
			login = client.getTerminalId();
		} else {
			login = (String)localProperties.get("login");
			password = (char[])localProperties.get("password");
		}
		
		Boolean signout = (Boolean) localProperties.get("signout");
		toLog("signIn login="+login+" password="+password+" signout="+signout);
		
		if (login == null)
			return 0;
		
		if(password == null)
			return 1;
		
		if(signout != null)
			return 1;
		
		serverAddr = server;
		userlogin = (String)localProperties.get("login");
		if(userlogin == null)
			userlogin = login;
		
		setUserDir(server, userlogin);
		
		

		if(this.numbers == null && localProperties.get("encrypt_data") == null) {
			if(!signIn(login, password))
				throw new Exception("Forbidden");
			
			new Thread() {
				public void run() {
					loadObjects(null);
				}
			}.start();
			
		}
		String proxy = (String)localProperties.get("proxy");
		
		if(signIn(server, login, password, proxy, forceReconnect)) {
			if(startedOnline)
				return 2;
			
			if(lastSavedTime == -1l) {
				for(int i=0; i<50; i++) {
					Thread.sleep(200);
					if(lastSavedTime != -1)
						break;
				}
			}
			
			if(localProperties.get("encrypt_data") == null
					&& lastSavedTime > 0) {
				final char[] pass = password;
				new Thread() {
					public void run() {
						try {
							initOnline(true);
						} catch(Exception err) {
							toLog(err);
							initOffline(pass);
							client.initError("CommunicationError");
						}
					}
				}.start();
				
				return 3;
			} else {
				try {
					initOnline(true);
					return 2;
				} catch(Exception e) {
					unregister();
					
					return 1;
				}
			}
			
		} else if(localProperties.get("encrypt_data") == null && !Boolean.FALSE.equals(localProperties.get("localcopy"))) {
			if(signIn(login, password))
				if(initOffline(password)) {
					return 2;
				}
		}
		else {
			return 1;
		}
		throw new Exception("Forbidden");
	}
	
	public boolean logIn(String server,
										String username,
										char[] pass,
										String proxy,
										boolean savePass) throws Exception {
		
		if(server == null)
			throw new Exception("InvalidServer");
		
		if(userlogin != null) {
			if(userlogin.equals(username) && server.equals(serverAddr) && online) {
				return true;
			}
			
			boolean userChanged = !userlogin.equals(username);
			onExit(userChanged, false);
			localProperties.remove("termpass");
			startedOnline = false;
			
			if(userChanged)
				numbers = null;
		}
		
		userlogin = username;
		serverAddr = server;
		
		setUserDir(server, userlogin);
		
		String login = username;
		
		char[] termpass = (char[]) localProperties.get("termpass");
		if(termpass != null && new String(termpass).equals(new String(pass)) && username.equals(localProperties.get("login"))) {
			login = client.getTerminalId();
		}
		
		String err = "NotConnected";
		
		if("".equals(proxy))
			proxy = null;
		
		if(signIn(server, login, pass, proxy, true)) {
			saveCredentials(server, username, pass, proxy, savePass);
			
			try {
				initOnline(true);
				
				return true;
			} catch(Exception e) {
				toLog(e);
				
				unregister();
				
				err = "CommunicationError";
			}
		}
		
		if(!Boolean.FALSE.equals(localProperties.get("localcopy"))) {
			if(signIn(login, pass)) {
				saveCredentials(server, username, pass, proxy, savePass);
				
				if(initOffline(pass)) {
					return true;
				}
			}
		}

		throw new Exception(err);
	}
	
	
	private boolean signIn(String server, String login, char[] pass, String proxy, boolean forceReconnect) throws Exception {
		boolean b = signIn_(server, login, pass, proxy, forceReconnect);
		
		if(!b && proxy != null && proxy.length() > 0)
			b = signIn_(server, login, pass, null, forceReconnect);
		
		return b;
	}
	
	private boolean signIn_(String server, String login, char[] pass, String proxy, boolean forceReconnect) throws Exception {
		toLog("signIn login="+login+" pass="+pass+" domain="
					+server+" proxy="+proxy);
		
		try {
			this.pass = pass;
			this.server.register(server,
					login,
					pass,
					proxy,
					client.getProductTitle(),
					forceReconnect);
			
			return true;
		} catch(Exception e) {
			client.stateChanged(0);
			
			String msg;
			msg = e.getMessage();
			toLog("signIn: "+msg);
			if(msg == null) toLog(e);
			
			if("Forbidden".equals(msg) || "Unauthorized".equals(msg) || "Registration limit reached".equals(msg))
				throw e;
		}
		
		return false;
	}
	
	private boolean signIn(String login, char[] pass) {
		char[] termpass = (char[]) localProperties.get("termpass");
		if(termpass != null && login.equals(client.getTerminalId()) && String.valueOf(pass).equals(String.valueOf(termpass)))
			return true;
		
		termpass = (char[]) localProperties.get("password");
		if(termpass != null && login.equals(localProperties.get("login")) && String.valueOf(pass).equals(String.valueOf(termpass)))
			return true;
		
		Map passwords = (Map) localProperties.get("passwords");
		if(passwords != null) {
			String p = (String) passwords.get(login);
			if(p != null) {
				try {
					return p.equals(hash(new String(pass)));
				} catch(Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		
		return false;
	}
	
	protected void initProfile(Map co) {
		toLog("initProfile: myInfo="+myInfo+" "+co);
		
		ConnectionInfo ci = server.getConnectionInfo();
		fileLoader.setServer(ci.getServer(), ci.getProxy());
		fileLoader.setUsername(ci.getAuthName());
		fileLoader.setPassword(ci.getPassword());
		
		String termpass = (String)co.remove("termpass");
		if(termpass != null) {
			localProperties.put("termpass", termpass.toCharArray());
			
			if(ci.getAuthName().equals(client.getTerminalId())) {
				server.setRegistrationPassword(termpass);
			}
			
			fileLoader.setUsername(client.getTerminalId());
			fileLoader.setPassword(termpass);
			
			saveProperties();
			
			toLog("registered auth="+ci.getAuthName()+" termid="+client.getTerminalId());
		}
		
		String pass =	(String)co.remove("password");
		
		
		ContactInfo newinfo = new ContactInfo(co, true);
		
		
		File imgFile = null;
		if(myInfo != null) {
			if(myInfo.equals(newinfo)) {
				imgFile = myInfo.getImageFile();
				newinfo.setProperty("trunks", myInfo.getProperty("trunks"));
			} else {
				deleteCache();
				
				contacts = new HashMap<String,ContactInfo>();
				sessions = new HashMap<String,SessionInfo>();
				numbers = new Hashtable<String, ContactInfo>();
				contactgroups = new HashMap<String, Map>();
			}
		}
		
		
		long imgdate = newinfo.getImageTimestamp();
		if(imgdate > 0 && (imgFile == null || imgFile.lastModified() < imgdate)) {
			imgFile = new File(client.getAvatarsDir(), newinfo.getUserID()+"ava");
			loadFile("$AVATAR$", imgFile, newinfo);
		}
		
		newinfo.setImageFile(imgFile);
		this.myInfo = newinfo;
		
		String country = (String)co.get("country");
		if(country != null)
			client.setCountryCode(country);
		
		if(pass != null) {
			fileLoader.setUsername(getUserId());
			fileLoader.setPassword(pass);
		}
		
		toLog("initProfile "+myInfo+" termid="+client.getTerminalId()+" status="+myInfo.getStatus()+" state="+myInfo.getState());
	}
	
	protected void initObjects(Map co) throws Exception {

		Object co_ = co.get("service");
		if(co_ != null) {
			serviceProperties = (Map)co_;
			
			Integer mode = (Integer) serviceProperties.get("mod");
			if(mode != null) {
				if((mode.intValue() & 64) != 0)
					localProperties.put("application_mode", "channels");
				else if((mode.intValue() & 4096) != 0)
					localProperties.put("application_mode", "internal");
				else if((mode.intValue() & 128) == 0)
					localProperties.put("application_mode", "phones");
			}
			
			Boolean b = (Boolean) serviceProperties.get("encryption");
			if(b != null)
				localProperties.put("encrypt_data", (b.booleanValue() ? "AES" : null));
			
			b = (Boolean) serviceProperties.get("localcopy");
			if(b != null)
				localProperties.put("localcopy", b);
			
		} else {
			localProperties.remove("application_mode");
			localProperties.remove("encrypt_data");
			localProperties.put("localcopy", Boolean.TRUE);
		}
		
		Long systime = (Long)co.get("systime");
		if(systime != null) {
			this.deltaTime = System.currentTimeMillis() - systime.longValue();
			localProperties.put("deltaTime", new Long(deltaTime));
		}
		
		Boolean b = (Boolean)localProperties.get("showstatus");
		
		initProfile((Map)co.get("profile"));
		
		co_ = co.get("trunks");
		if(co_ != null)
			myInfo.setProperty("trunks", co_);
		
		co_ = co.get("devices");
		if(co_ != null)
			myInfo.setProperty("devices", co_);
		
		initContacts((List)co.get("contacts"));
		toLog("Init Contacts "+this.contacts.size());
		
		initSessions((List)co.get("sessions"));
		toLog("Init Sessions "+this.sessions.size());
		
		checkSessions();
		
		co_ = co.get("contactgroups");
		if(co_ != null)
			initContactGroups((List)co_);
		
		String stunserver = (String)co.get("stunserver");
		if(stunserver != null)
			server.setStun(stunserver);
		
		co_ = co.get("confs");
		if(co_ != null)
			setConferenceStates((List)co_);
		
		co_ = co.get("providers");
		if(co_ != null)
			providers = (List) co_;
		
		co_ = co.get("tones");
		if(co_ != null)
			ToneGenerator.setTones((List) co_);

		synchronized(this) {
			this.notifyAll();
		}
		
		saveProperties();
		
	}
	
	private long lastSavedTime = -1;
	private long lastSavedTimeBak;
	
	private boolean startedOnline;
	
	protected void initOnline(boolean signin) throws Exception {
		
		final long since = lastSavedTime;
		
		toLog("initOnline since "+since);
		
		Map prms = new HashMap();
		
		if(since > 0 || !Boolean.FALSE.equals(localProperties.get("localcopy"))) {
			prms.put("since", new Long(since));

		}
		prms.put("termid", client.getTerminalId());
		prms.put("devinfo", client.getTerminalInfo());
		prms.put("type", localProperties.get("terminalType"));
		prms.put("signin", Boolean.valueOf(signin));
		
		Map res = (Map)sendCommand("loadObjects", prms);
	
		initObjects(res);
		

		if(since == 0) {
			initLoad(since);
		}
		else {
			new Thread(new Runnable() {
				public void run() {
					initLoad(since);
				}
			}).start();
		}
		
		lastSavedTimeBak = lastSavedTime;
		lastSavedTime = getServerTime();
		saveObjects_();
		
		startedOnline = true;
		
		client.initOk();
		toLog("initOnline OK");
	}
	
	private void initLoad(long since) {

		if(since > 0 || !Boolean.FALSE.equals(localProperties.get("localcopy")))
			loadMessages(null, since, 0, 0);
		
		loadAvatars();

	}
	
	protected boolean initOffline(final char[] pass) {
		
		if(this.numbers == null) {
			loadObjects(pass);
		}
		if(this.myInfo == null) {
			try {
				Thread.sleep(1000L);
			} catch(InterruptedException e1) {}
		}

		if(this.myInfo == null)
			return false;
		
		new Thread(new Runnable() {
			public void run() {
				offline = true;
				
				try {
					Thread.sleep(500l);
				} catch(Exception err) {}
				
				while(true) {
					try {
						client.stateChanged(0);
						
						if(server.tryReconnect()) {
							initOnline(false);
							setUnsentTask(1000);
						}
						break;
					} catch(Exception err) {
						toLog(err);
					}
				}
				
				offline = false;
			}
		}).start();
		
		toLog("Inited Offline");
		
		return true;
	}
	
	public boolean isOffline() {
		return offline;
	}
	
	
	public void saveCredentials(String server, String login, char[] pass, String proxy, boolean dosavePass) {
		localProperties.put("server", server);
		localProperties.put("proxy", proxy);
		
		localProperties.put("login", login);
		
		// save password
		localProperties.put("savepass", dosavePass);
		if(dosavePass)
			localProperties.put("password", pass);
		else
			localProperties.remove("password");
		
		localProperties.remove("signout");
		
		Map passwords = (Map) localProperties.get("passwords");
		if(passwords == null) {
			passwords = new HashMap();
			localProperties.put("passwords", passwords);
		}
		try {
			passwords.put(userlogin, hash(new String(pass)));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		saveProperties();
	}
	
	public SessionInfo getSessionInfo(String sessionId) {
		return (SessionInfo) sessions.get(sessionId);
	}
	
	public SessionInfo getSession(ContactGroup user) {
		String sid = user.getSessionId();
		
		SessionInfo ses = null;
		if(sid != null)
			ses = (SessionInfo) sessions.get(sid);
		
		if(ses == null) try {
			
			Map m;
			if(user.isPermanent())
				m = loadGroupSession(user.getId());
			else
				m = loadSession(user.getId());
			
			if(m.isEmpty())
				return null;
			
			ses = createSession(m);
			sessions.put(ses.getSessionId(), ses);
			
			client.sessionCreated(ses);
			return ses;
			
		} catch(Exception err) {
			err.printStackTrace();
		}
		
		return ses;
	}
	
	protected SessionInfo getSession(String id) {
		SessionInfo ses = (SessionInfo) sessions.get(id);
		if(ses == null) try {
			if(id == null)
				throw new NullPointerException();
			
			Map m = loadSession(id);
			if(!m.isEmpty())
				ses = createNewSession(m);
		} catch(Exception err) {
			toLog(err);
		}
		
		return ses;
	}
	
	protected SessionInfo getSessionForSMS(String phone) {
		ContactInfo ci = findContactByPhoneNumber(phone);
		if(!ci.isGlobal())				
			try {
				ci = getContactInfo(ci);
			} catch(Exception err) {
				toLog("getSessionForSMS: "+err);
			}
		
		SessionInfo session = findSession(ci);
		
		toLog("getSessionForSMS "+phone+" contact="+ci+" valid="+ci.isValid()+" session="+session);
		
		if(session == null) {
			session = new SessionInfo();
			session.setStatus((ci.isUser()) ? 0 : -3);
			
			List<ContactInfo> parties = new ArrayList<ContactInfo>();
			parties.add(ci);
			session.setParties(parties);
		}
		
		return session;
	}
	
	protected SessionInfo getSessionByPhoneNumber(String phone) {
		
		if(this.myInfo == null) {
			synchronized(this) {
				try { this.wait(1500); } catch(InterruptedException err) {}
			}
		}
		
		SessionInfo session = null;
		
		if(phone.startsWith("CHANNEL")) {
			String userid = phone.substring(7);
			ContactInfo co = (ContactInfo) numbers.get(userid);
			if(co != null) {
				try {
					co = (ContactInfo) co.clone();
				} catch(Exception err) {}
			} else {
				co = findContact(userid);
			}
			
			co.setStatus(10);
			session = new SessionInfo();
			session.addParty(co);
			
			return session;
		}
		
		if(phone.length() > 20 && phone.indexOf('@') == -1) {
			if(phone.startsWith("P"))
				phone = phone.substring(1);
			
			session = (SessionInfo) sessions.get(phone);
			if(session == null) {
				session = findSessionByDialogId(phone);
			}
		}
		
		if(session == null) {
			ContactInfo ci = findContactByPhoneNumber(phone);
			if(!ci.isGlobal() || ci.isSlot())
				try {
					// ! load contact info
					ci = getContactInfo(ci);
					
				} catch(Exception err) {
					toLog("getSessionByPhoneNumber: "+err);
				}
			
			session = findSession(ci);
			toLog("findSession="+session);
			
			if(session == null) {
				int status = (ci.getState() != -1) ? 0 : -3;
				
				List<ContactInfo> list = new ArrayList<ContactInfo>();
				list.add(ci);
				
				try {
					session = createSession(list, null, status);
				} catch(Exception err) {
					toLog("getSessionByPhoneNumber: "+err);
				}
				
				if(session == null) {
					session = new SessionInfo();
					session.addParty(ci);
					session.setStatus(status);
				}
			}
		}
		
		return session;
	}
	
	protected SessionInfo findSessionByDialogId(String dialogid) {
		Iterator itr = sessionsIterator();
		
		while(itr.hasNext()) {
			SessionInfo s = (SessionInfo) itr.next();
			if(dialogid.equals(s.getDialogId()))
				return s;
		}
		
		try {
			Map prms = new HashMap();
			prms.put("dialogid", dialogid);
			
			Map resp = (Map)sendCommand("getSession", prms);
			if(resp.isEmpty())
				return null;
			
			SessionInfo session = createSession(resp);
			
			synchronized (sessions) {
				sessions.put(session.getSessionId(), session);
			}
			
			return session;
			
		} catch (Exception e) {
			ResourceStore.error("findSessionByDialogId", e);
		}
		return null;
	}
	
	protected SessionInfo getSessionInfoByMessageId(String id) {
		Iterator itr = sessions.values().iterator();
		while(itr.hasNext()) {
			SessionInfo s = (SessionInfo) itr.next();
			Iterator itr2 = s.getMessages().iterator();
			while(itr2.hasNext()) {
				MessageInfo m = (MessageInfo) itr2.next();
				if(m.getId() != null && m.getId().equals(id))
					return s;
			}
		}
		return null;
	}
	
	protected MessageInfo getMessageInfo(String id) {
		Iterator itr = sessions.values().iterator();
		while(itr.hasNext()) {
			SessionInfo s = (SessionInfo) itr.next();
			Iterator itr2 = s.getMessages().iterator();
			while(itr2.hasNext()) {
				MessageInfo m = (MessageInfo) itr2.next();
				if(m.getId() != null && m.getId().equals(id))
					return m;
			}
		}
		return null;
	}
	
	protected MessageInfo getMessageInfo(String messageid, String sessionid) {
		SessionInfo s = (SessionInfo) sessions.get(sessionid);
		return getMessageInfo(messageid, s);
	}
	
	protected MessageInfo getMessageInfo(String messageid, SessionInfo s) {
		if(s == null)
			return null;
		
		Iterator itr2 = s.getMessages().iterator();
		while(itr2.hasNext()) {
			MessageInfo m = (MessageInfo) itr2.next();
			if(m.getId() != null && m.getId().equals(messageid))
				return m;
		}
		
		return null;
	}
	
	protected void removeMessageInfo(String messageid) {
		Iterator itr = sessions.values().iterator();
		while(itr.hasNext()) {
			SessionInfo s = (SessionInfo) itr.next();
			MessageInfo m = s.removeMessage(messageid);
			if(m != null) {
				removeSessionMessage(s, m);
				return;
			}
		}
	}
	
	protected SessionInfo findSession(Collection<ContactInfo> users) {
		Iterator<SessionInfo> itr = sessionsIterator();
		while(itr.hasNext()) {
			SessionInfo s = itr.next();
			
			if(s.equalsContacts(users))
				return s;
		}
		
		return null;
	}
	
	protected SessionInfo findSession(ContactInfo user) {
		Iterator<SessionInfo> itr = sessionsIterator();
		while(itr.hasNext()) {
			SessionInfo s = itr.next();
			
			int status = s.getStatus();
			
			if(status > 0 && status != 6)
				continue;
			
			List<ContactInfo> ps = s.getParties();
			if(ps.size() == 1 && user.equals(ps.get(0)))
				return s;
		}
		return null;
	}
	
	public int putFile(FileInfo filedata) throws Exception {
		File file = filedata.getFile();
		return fileLoader.putFile(file.getName(), file, filedata);
	}
	
	public int putFile(String fileid, File file) throws Exception {
		return fileLoader.putFile(fileid, file, null);
	}
	
	public int putFile(String fileid, File file, FileInfo fileinfo) throws Exception {
		return fileLoader.putFile(fileid, file, fileinfo);
	}
	
	public int putContactImage(ContactInfo user) throws Exception {
		
		return putFile(user.equals(myInfo) ? "$AVATAR$" : user.getGlobalId(), getAvatar(user));
	}
	
	public int setVoicemailPrompt(File wav) throws Exception {
		return fileLoader.putFile("$voicemail_greeting$.wav", wav, null);
	}
	
	public void deleteAvatar() throws Exception {
		new File(client.getAvatarsDir(), getUserId()+"ava").delete();
		deleteFile(getUserId()+"-$AVATAR$");
	}
	
	public void deleteFile(String id) throws Exception {
		Map prms = new HashMap();
		prms.put("id", id);
		server.sendIndication("deleteFile", prms);
	}
	
	public void deleteFiles() throws Exception {
		server.sendIndication("deleteFiles", new HashMap());
	}
}
