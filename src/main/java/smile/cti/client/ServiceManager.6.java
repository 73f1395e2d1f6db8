package smile.cti.client;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import smile.util.Utils;

public abstract class ServiceManager {

	protected ClientConnector client;

	private Map localProperties;

	private ContactInfo myInfo;
	private Map<String, ContactInfo> numbers;
	private Map<String, ContactInfo> contacts;
	private Map<String, SessionInfo> sessions;

	private boolean online;

	public List<SessionInfo> getChats(String text) {
		String first = null;
		String last = null;
		if (text.length() > 0) {
			text = text.toLowerCase();
			// Only the first space splits the query, so "jo sm" gives first "jo" and last "sm" and
			// matches "john smith". A single trailing space is dropped ("jo " becomes "jo"), and a
			// leading space (idx 0) stays part of the text. text must not be null; an empty text
			// matches every session.
			int idx = text.indexOf(' ');
			if (idx == text.length() - 1) {
				text = text.substring(0, idx);
			} else if (idx > 0) {
				first = text.substring(0, idx);
				last = text.substring(idx + 1);
			}
		}
		List<SessionInfo> result = new ArrayList<SessionInfo>();
		for (Iterator<SessionInfo> itr = sessionsIterator(); itr.hasNext();) {
			SessionInfo sessionInfo = itr.next();
			// Status 10 marks a deleted session and is never listed.
			if (sessionInfo.getStatus() == 10) {
				continue;
			}

			MessageInfo last_msg = sessionInfo.getLastChatMessage();
			// One-to-one chats with no message yet are hidden, while groups are always listed.
			if (last_msg == null && !sessionInfo.isGroup()) {
				continue;
			}
			String name = sessionInfo.toString().toLowerCase();
			String fname = name;
			if(first != null){
				int idx = name.indexOf(' ');
				if(idx == -1){
					continue;
				}
				fname = name.substring(0, idx);
				String lname = name.substring(idx + 1);
				if(!fname.startsWith(first) || !lname.startsWith(last)){
					continue;
				}
			} else if (text.length() != 0) {
				if (!(fname.startsWith(text) || fname.contains(" " + text))) {
					continue;
				}
			}
			// The result holds clones that carry only the last message, tagged with compare type 1
			// for chats.
			try {
				SessionInfo s = (SessionInfo) sessionInfo.clone();
				if (last_msg != null) {
					List<MessageInfo> l = new ArrayList<MessageInfo>();
					l.add(last_msg);
					s.setMessages(l);
				}
				result.add(s);
				s.setCompareType(1);
			} catch (Exception e) {
				toLog(e);
			}
		}
		return result;
	}

	protected List<SessionInfo> getCalls(String text) {
		String first = null;
		String last = null;
		if (text.length() > 0) {
			text = text.toLowerCase();
			int idx = text.indexOf(' ');
			// The query is split the same way as in getChats.
			if (idx == text.length() - 1) {
				text = text.substring(0, idx);
			} else if (idx > 0) {
				first = text.substring(0, idx);
				last = text.substring(idx + 1);
			}
		}
		List<SessionInfo> result = new ArrayList<SessionInfo>();

		for (Iterator iter = sessionsIterator(); iter.hasNext();) {
			SessionInfo sessionInfo = (SessionInfo) iter.next();
			if (sessionInfo.getStatus() == 10 || sessionInfo.getMessages().isEmpty()) {
				continue;
			}
			if (!sessionInfo.canMakeCall()) {
				continue;
			}
			String name = sessionInfo.toString().toLowerCase();
			MessageInfo lastCall = sessionInfo.getLastCall();
			if (lastCall == null) {
				continue;
			}
			String number = lastCall.getCallPartyNumber();
			if (text.length() != 0) {
				if (first != null) {
					int idx = name.indexOf(' ');
					if (idx == -1) {
						continue;
					}
					String fname = name.substring(0, idx);
					String lname = name.substring(idx + 1);
					if (!fname.startsWith(first) || !lname.startsWith(last)) {
						continue;
					}
				} else if (!(name.startsWith(text) || name.contains(" " + text) || ((number != null) && number.contains(text)))) {
					continue;
				}
			}
			// The clone carries only the last call, tagged with compare type 2 for calls.
			try {
				SessionInfo s = (SessionInfo) sessionInfo.clone();
				List<MessageInfo> l = new ArrayList<MessageInfo>();
				l.add(lastCall);
				s.setMessages(l);
				result.add(s);
				s.setCompareType(2);
			} catch (Exception e) {
				toLog(e);
			}
		}
		return result;
	}

	/**
	 * A party that has a user ID known in numbers is replaced by that shared instance. The session
	 * is then registered as listener on whichever instance stays in the list.
	 */
	protected void checkSessions() throws Exception {
		for (Iterator<SessionInfo> iter = sessionsIterator(); iter.hasNext();) {
			SessionInfo sessionInfo = iter.next();
			List<ContactInfo> parties = sessionInfo.getParties();
			for (int j = 0; j < parties.size(); ++j) {
				ContactInfo party = parties.get(j);
				String userid = party.getUserID();
				if (userid != null) {
					ContactInfo c = (ContactInfo) numbers.get(userid);
					if (c != null) {
						parties.set(j, c);
						party = c;
					}
				}
				party.addListener(sessionInfo);
			}
		}
	}

	/**
	 * New sessions are collected first and merged under one lock. Status 10 removes an existing
	 * session instead of adding one.
	 */
	protected void initSessions(List list) throws Exception {
		Map<String, SessionInfo> result = new HashMap<String, SessionInfo>();

		for (int i = 0; i < list.size(); ++i) {
			Map res = (Map) list.get(i);
			Integer status = (Integer) res.get("status");
			if (status != null && status.intValue() == 10) {
				// deleted session
				synchronized (sessions) {
					sessions.remove(res.get("id"));
				}
				continue;
			}
			SessionInfo sessionInfo = createSession(res);
			Map msg = (Map) res.get("top");
			if (msg != null) {
				MessageInfo mi = getMessageInfo(msg, sessionInfo);
				sessionInfo.addMessage(mi);

				saveSessionMessage(sessionInfo, mi);
			}
			result.put(sessionInfo.getSessionId(), sessionInfo);
		}
		synchronized (sessions) {
			sessions.putAll(result);
		}
	}

	/**
	 * With sharedocs true, files go to the documents directory, otherwise to the files directory.
	 * A null userid is sent as "*". Each entry needs a Number size and a Long time, or the cast
	 * fails.
	 */
	public List getFiles(final String userid, String[] keys) throws Exception {
		Boolean share =  (Boolean)localProperties.get("sharedocs");
		File dir = (share == null || !share.booleanValue() ? client.getFilesDir() : client.getDocumentsDir());
		Map props = new HashMap();
		String uid = userid;
		if (uid == null) {
			uid = "*";
		}
		props.put("userid", uid);
		if (keys != null) {
			props.put("filters", keys);
		}
		List list = (List)sendCommand("getFiles", props);
		List files = new Vector();
		for (int i = 0; i < list.size(); ++i) {
			Map fileinfo = (Map) list.get(i);
			String id = (String)fileinfo.get("id");
			String owner = (String)fileinfo.get("owner");
			CloudFile floader = new CloudFile(dir, id, owner, getUserId().equals(owner));
			long size = ((Number)fileinfo.get("size")).longValue();   
			floader.setSize(size);
			long time = ((Long)fileinfo.get("time")).longValue();
			floader.setTimestamp(time);
			files.add(floader);
		}
		return files;
	}

	public void loadPreviousMessages(final SessionInfo sessionInfo, final long since, final int limit) {
		String sid = (String) sessionInfo.getSessionId();
		if (sid == null) {
			return;
		}
		Thread mloader = new Thread() {

			public void run() {
				loadMessages(sessionInfo, since, 0, limit);
			}
		};
		mloader.start();
	}

	/**
	 * Returns how many messages were newly added to the session, or 0 on an empty reply or an
	 * error. A null session hands the raw messages to processMessages instead. till is sent only
	 * when positive.
	 */
	private int loadMessages(SessionInfo sessionInfo, long since, long till, int limit) {
		Map params = new HashMap();
		if (sessionInfo != null) {
			params.put("sessionid", sessionInfo.getSessionId());
			if (sessionInfo.isGroup() || sessionInfo.isPublic()) {
				params.put("groupid", sessionInfo.getDialogId());
			}
		}
		params.put("since", since);
		if (till > 0) {
			params.put("till", till);
		}
		params.put("limit", limit);
		toLog(sessionInfo + " loadMessages: since=" + since + " limit=" + limit);
		try {
			List messages = (List)getMessages(params);
			toLog(sessionInfo + " loadMessages: " + messages.size());
			if (messages.isEmpty()) {
				return 0;
			}
			if (sessionInfo == null) {
				processMessages(messages, false);
				return 0;
			}

			List<MessageInfo> l = new Vector<MessageInfo>();
			for (int i = 0; i < messages.size(); ++i) {
				Map msg = (Map) messages.get(i);
				MessageInfo mi = getMessageInfo(msg, sessionInfo, null, false);
				l.add(mi);
			}
			List<MessageInfo> tosave = sessionInfo.addMessages(l, true);
			// Sessions with status -6 keep loaded messages in memory only.
			if (sessionInfo.getStatus() != -6) {
				saveSessionMessages(sessionInfo, tosave);
			}
			toLog(sessionInfo + " loadMessages: since=" + since + " limit=" + limit + " new=" + messages.size() + " loaded=" + tosave.size() + " total=" + sessionInfo.getMessages().size());
			return tosave.size();
		} catch (Exception e) {
			// On any failure the session is told the load failed, and 0 is returned.
			if (sessionInfo != null) {
				sessionInfo.messageNotLoaded();
			}
			toLog(sessionInfo + " loadMessages - " + e.getMessage());
			return 0;
		}
	}

	public List<Map> getMessages(Map params) throws Exception {
		return (List<Map>) sendCommand("getMessages", params);
	}

	public List<MessageInfo> getMessages(SessionInfo sessionInfo) {
		List<MessageInfo> messages = sessionInfo.getMessages();
		if (sessionInfo.needMore()) {
			loadPreviousMessages(sessionInfo, 0);
		}
		return messages;
	}

	public void loadPreviousMessages(SessionInfo sessionInfo, final long fromTime) {
		String sid = (String)sessionInfo.getSessionId();
		if (sid == null) {
			return;
		}
		final SessionInfo sess = sessionInfo;
		Thread mloader = new Thread() {
			public void run() {
				loadMessages(sess, fromTime);
			}
		};
		mloader.start();
	}

	/**
	 * Lifetime is the number of seconds until time, so a reminder due 90 000 ms from now gets 90.
	 * Type 22 keeps this value because sendMessage does not overwrite it.
	 */
	public void sendReminder(SessionInfo sessionInfo, String content, long time) {
		MessageInfo msg = new MessageInfo();
		msg.setContent(content, 22);
		msg.setLifetime((time - System.currentTimeMillis()) / 1000);
		sendMessage(msg, sessionInfo);
	}

	public SessionInfo sendSMS(String number, String text, String trunk) {
		SessionInfo sessionInfo = getSessionForSMS(number);
		sendSMS(sessionInfo, number, text, trunk);
		return sessionInfo;
	}

	/**
	 * The first trunk with sms set to true is used, restricted to the one named trunk when trunk
	 * is non-null. If none matches, trunkid and from are left out of the content. Example:
	 * {"trunkid":"7","from":"Main","number":"...","text":"hi"}.
	 */
	public void sendSMS(SessionInfo sessionInfo, String number, String text, String trunk) {
		MessageInfo msg = new MessageInfo();
		String def = "{";

		List trunks = (List) myInfo.getProperty("trunks");
		for (int i = 0; i < trunks.size(); ++i) {
			Map t = (Map) trunks.get(i);
			String name = (String) t.get("name");
			if (new Boolean(true).equals(t.get("sms")) && (trunk == null || trunk.equals(name))) {
				def += "\"trunkid\":" + "\"" + t.get("oid") + "\"" + "," + "\"from\":" + "\"" + name + "\""+",";
				break;
			}
		}
		// Straight double quotes would end the JSON string, so they become typographic quotes.
		text = text.replace("\"", "\u201c");
		String content = def + "\"number\":" + "\"" + normalizePhoneNumber(number, null) + "\"" + "," + "\"text\":" + "\"" + text + "\"" + "}";
		msg.setContent(content, 20);
		sendMessage(msg, sessionInfo);
	}

	public SessionInfo sendMMS(String number, File file, String trunk) {
		SessionInfo sessionInfo = getSessionForSMS(number);
		sendMMS(sessionInfo, number, file, trunk);
		return sessionInfo;
	}

	/**
	 * Trunks are picked as in sendSMS, but by the mms flag.
	 */
	public void sendMMS(SessionInfo session, String number, File file, String trunk) {
		FileInfo msg = new FileInfo();
		msg.setFile(file);
		String def = "{";

		List trunks = (List) myInfo.getProperty("trunks");
		for (int i = 0; i < trunks.size(); ++i) {
			Map t = (Map) trunks.get(i);
			String name = (String) t.get("name");
			if (new Boolean(true).equals(t.get("mms")) && (trunk == null || trunk.equals(name))) {
				def += "\"trunkid\":" + "\"" + t.get("oid") + "\"" + "," + "\"from\":" + "\"" + name + "\""+",";
				break;
			}
		}
		String id = file instanceof CloudFile ? ((CloudFile)file).getResourceName() : getUserId() + "-" + file.getName();
		String content = def + "\"number\":" + "\"" + normalizePhoneNumber(number, null) + "\"" + "," + "\"content\":" + "\"" + id + "\"" + "}";
		msg.setContent(content, 20);
		sendMessage(msg, session);
	}

	private void sendFile(File file, SessionInfo sessionInfo) {
		sendFile(file, sessionInfo, 0);
	}

	public void sendFile(File file, SessionInfo sessionInfo, int code) {
		FileInfo msg = new FileInfo();
		msg.setFile(file);
		// Type 7 refers to a file already in the cloud, and sendMessage_ never uploads it. Type 2
		// is uploaded.
		if (file instanceof CloudFile) {
			msg.setContent(((CloudFile)file).getResourceName(), 7);
		} else {
			msg.setContent(file.getName(), 2);
		}
		msg.setCode(code);
		sendMessage(msg, sessionInfo);
	}

	public SessionInfo sendMail(SessionInfo session, String to, String cc, String bc, String from, String subj, String text, String html, List<File> files, FileTransferListener transferListener) throws Exception {
		EmailInfo email = new EmailInfo(to, cc, bc, from, subj, text, html, files);
		return sendMail(session, email);
	}

	public SessionInfo sendMail(SessionInfo session, EmailInfo email) throws Exception {
		// The .eml name comes from the current time in milliseconds. A null session is resolved
		// from the first recipient.
		String fileid = System.currentTimeMillis() + ".eml";
		File file = new File(client.getCacheDir(), fileid);
		email.writeTo(file);
		email.setFile(file);
		if (session == null) {
			session = getSession(email);
		}
		sendMessage(email, session);
		return session;
	}

	/**
	 * Stores the message locally with status -2 and lifetime -1, and never sends it.
	 */
	protected void saveMessage(MessageInfo msg, SessionInfo sessionInfo) throws Exception {
		if (sessionInfo == null) {
			sessionInfo = getSession((EmailInfo)msg);
		}
		msg.setStatus(-2);
		msg.setTime(getServerTime());
		msg.setLifetime(-1);
		msg.setSenderId(getUserId());
		msg.setId(Utils.generateGUID(getServerTime()));

		sessionInfo.addMessage(msg);
		toLog("saveMessage " + msg + " time=" + msg.getTime() + " sid=" + sessionInfo.getSessionId() + " status=" + sessionInfo.getStatus());

		saveSessionMessage(sessionInfo, msg);
	}

	/**
	 * Status -1 marks a message as pending. checkUnsentMessages resends every message still in
	 * that state.
	 */
	protected void sendMessage(MessageInfo msg, SessionInfo sessionInfo) {
		if (msg.getStatus() == 0) {
			msg.setStatus(-1);
		}
		msg.setTime(getServerTime());
		msg.setSenderId(getUserId());
		msg.setId(Utils.generateGUID(getServerTime()));
		if (msg.getType() != 22) {
			msg.setLifetime(sessionInfo.getMessageLifetime());
		}
		sessionInfo.addMessage(msg);
		// try to send

		if (online) {
			new Thread() {
				public void run() {
					try {
						sendMessage_(msg, sessionInfo);
					} catch(Exception e) {
						toLog("sendMessage - " + e);
						String err = e.getMessage();
						// InvalidSession and ChatClosed are final: the message is dropped and the
						// session is set to status 4. Any other error retries in 5 s.
						if (!"InvalidSession".equals(err) && !"ChatClosed".equals(err)) {
							setUnsentTask(5000);
						} else {
							sessionInfo.removeMessage(msg.getId());
							sessionInfo.setStatus(4);
						}
					}
				}
			}.start();
		} else{
			// When offline, the message is persisted and a retry is scheduled.
			toLog("sendMessage " + msg + " state=offline time=" + msg.getTime());
			saveSessionMessage(sessionInfo, msg);
			setUnsentTask(5000);
		}
	}

	private void sendMessage_(MessageInfo msg, SessionInfo sessionInfo) throws Exception {
		String sid = sessionInfo.getSessionId();
		// A session without an ID is resolved first, so the message gets a valid session ID.
		if (sid == null) {
			sessionInfo = getSessionInfo(sessionInfo);
		}
		msg.setSessionId(sessionInfo.getSessionId());
		Map props = msg.getMap();
		// A session with status -1 also sends its parties' user IDs as dest.
		if (sessionInfo.getStatus() == -1) {
			List dest = new ArrayList();
			List<ContactInfo> parties = sessionInfo.getParties();
			for (int i = 0; i < parties.size(); ++i) {
				ContactInfo c = (ContactInfo) parties.get(i);
				dest.add(c.getUserID());
			}
			props.put("dest", dest);
		}
		if (msg instanceof FileInfo && msg.getType() != 7) {
			FileInfo file2send = ((FileInfo) msg);
			File file = file2send.getFile();
			toLog("sendingFile " + file);
			if (file == null) {
				return;
			}
			File parent = client.getFileDir(file2send);
			// The file is copied into its per-message directory. If the copy fails, the original
			// path is used.
			if (!file.getParentFile().equals(parent)) {
				// copy file to the directory for this file
				File f = new File(parent, file.getName());
				if (Utils.copyFile(file, f)) {
					file = f;
					file2send.setFile(file);
				}
			}
			file2send.addTransfrerListener(sessionInfo);
			file2send.setLoading(true);
			try {
				int res = putFile(file2send);
				if (res == 200) {
					file2send.setLoaded();
				} else {
					file2send.cancel("Error " + res);
				}
			} catch(Exception e) {
				toLog(e.toString());
				file2send.cancel(e.getLocalizedMessage());
				// A missing file, or a message older than 86 400 000 ms (one day), ends with
				// status -3 without throwing, so it is not retried.
				if (e instanceof FileNotFoundException || (getServerTime() - msg.getTime()) > 24L*60*60*1000) {
					// file is missing or the message is older than a day
					file2send.removeTransfrerListener(sessionInfo);
					file2send.setStatus(-3);
					return;
				}
			}
			file2send.removeTransfrerListener(sessionInfo);
			// A cancelled upload throws, so the caller schedules a retry.
			if (file2send.isCancelled()) {
				throw new Exception(file2send.getErrorMessage());
			}
			if (msg instanceof EmailInfo) {
				String fid = getUserId() + "-" + ((FileInfo)file2send).getFile().getName();
				Map content = (Map)props.get("content");
				content.put("file", fid);
			}
			// When encrypt_data is set, the message then points at the "@"-prefixed copy in the
			// cache directory. The source is deleted only if it lies in that same directory.
			File enc = new File(client.getCacheDir(), "@"+file.getName());
			String alg = (String)localProperties.get("encrypt_data"); 
			if (alg != null) {
				try {
					saveFile(file, enc, alg);
					file2send.setFile(enc);
					file2send.setLoadedBytes(enc.length());
					file2send.setProperty("file-encrypted", true);
				} catch (Exception e) {
					toLog("saveFile " + file + " - " + e);
				}
				if (file.getParentFile().equals(enc.getParentFile())) {
					file.delete();
				}
			}
		}
		sendIndication("sendMessage_", props);
		// Status moves from pending to sent only after the indication went out.
		if (msg.getStatus() == -1) {
			msg.setStatus(0);
			sessionInfo.notifyMessageUpdated(msg);
		}
		toLog("sendMessage " + msg);
	}

	private TimerTask unsentTask;

	/**
	 * At most one task is pending; further calls are ignored until it runs.
	 */
	private void setUnsentTask(long time) {
		if (unsentTask == null) {
			unsentTask = new TimerTask() {
				public void run() {
					new Thread() {
						public void run() {
							// The field is cleared before the check so that the check can schedule
							// the next retry. The work runs on its own thread to keep the timer
							// thread free.
							unsentTask = null;
							checkUnsentMessages();
						}
					}.start();
				}
			};
			Utils.getTimer().schedule(unsentTask, time);
		}
	}

	private void checkUnsentMessages() {
		toLog("checkUnsentMessages online="+online);
		// Nothing is rescheduled while offline; a later sendMessage schedules again.
		if (!online) {
			return;
		}
		boolean needTask = false;
		for (Iterator iter = sessionsIterator(); iter.hasNext();) {
			SessionInfo sessionInfo = (SessionInfo) iter.next();
			List<MessageInfo> messages = sessionInfo.getMessages();
			// Walking from the end keeps the remaining indices valid if a message is removed
			// during the loop.
			for (int i = messages.size()-1; i >= 0; --i) {
				MessageInfo msg = messages.get(i);
				if (msg.getStatus() == -1) {
					try {
						sendMessage_(msg, sessionInfo);
					} catch(Exception e) {
						toLog("sendMessage: " + e);
						String err = e.getMessage();
						if ("InvalidSession".equals(err) || "ChatClosed".equals(err)) {
							sessionInfo.removeMessage(msg.getId());
							sessionInfo.setStatus(4);
						} else {
							needTask = true;
						}
					}
				}
			}
			// Read receipts are resent once no new messages remain; their failures are ignored.
			if (sessionInfo.hasRead() && sessionInfo.getNewMessagesCount() == 0) {
				try {
					sendRead(sessionInfo);
				} catch(Exception e) {
				}
			}
		}
		for (Iterator iter = contactsIterator(); iter.hasNext();) {
			ContactInfo contactInfo = (ContactInfo) iter.next();
			if (contactInfo.isUpdating()) {
				try {
					updateContact(contactInfo);
				} catch(Exception e) {
					toLog("updateContact: " + e);
					needTask = true;
				}
			}
		}
		// Any failure other than a final one retries after 30 s.
		if (needTask) {
			setUnsentTask(30000);
		}
	}

	private void getEvents(long since) throws Exception {
		Map params = new HashMap();
		params.put("since", since);
		params.put("now", System.currentTimeMillis());
		// Terminal type and ID are sent only when terminalType is set.
		Integer type = (Integer)localProperties.get("terminalType");
		if (type != null) {
			params.put("type", type);
			params.put("termid", client.getTerminalId());
		}
		Map result = (Map) sendCommand("getEvents", params);
		processEvents(result);
		saveObjects();
	}

	private Map loadSession(String sessionId) throws Exception {
		Map params = new HashMap();
		params.put("sessionid", sessionId);
		return (Map) sendCommand("getSession", params);
	}

	private Map loadGroupSession(String groupid) throws Exception {
		Map params = new HashMap();
		params.put("groupid", groupid);
		return (Map) sendCommand("getSession", params);
	}

	public SessionInfo getSession(EmailInfo emailInfo) throws Exception {
		String to = emailInfo.getTo();
		int idx = to.indexOf(' ');
		if (idx == -1) {
			idx = to.indexOf(',');
		}
		if (idx == -1) {
			idx = to.indexOf(';');
		}
		if (idx != -1) {
			to = to.substring(0, idx);
		}
		ContactInfo contact = null;
		for (Iterator itr = contactsIterator(); itr.hasNext();) {
			ContactInfo c = (ContactInfo)itr.next();
			if (c.hasEmail(to)) {
				contact = c;
				break;
			}
		}
		// An unknown address gets a new contact holding it as its Email detail.
		if (contact == null) {
			contact = new ContactInfo();
			contact.addCustomDetail("Email", to);
		}
		return getSession(contact);
	}

	public SessionInfo getSession(ContactInfo contactInfo) {
		SessionInfo session = findSession(contactInfo);
		// A session with status 5 is replaced by a new one. A contact in state -1 gives the new
		// session status -3.
		if (session == null || session.getStatus() == 5) {
			session = new SessionInfo();
			session.addParty(contactInfo);
			if (contactInfo.getState() == -1) {
				session.setStatus(-3);
			}
		}
		toLog(contactInfo + " getSession=" + session + " STATUS="+session.getStatus());
		return session;
	}

	public SessionInfo getSession(Collection<ContactInfo> contacts) throws Exception {
		SessionInfo session = findSession(contacts);
		if (session == null) {
			// More than one contact creates a group-style session (third argument 1).
			if (contacts.size() > 1) {
				session = createSession(contacts, null, 1);
			} else {
				session = createSession(contacts, null);
			}
		}
		return session;
	}

}
