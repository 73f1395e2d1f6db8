package smile.cti.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager
{
    protected ClientConnector client;
    protected ServerConnector server;
    private Map localProperties;
    private ContactInfo myInfo;
    private File filedir;
    private int messagesByRequest = 25;
    private Map<String, ContactInfo> numbers;
    private Map<String, SessionInfo> sessions;
    private boolean online;
    
    private KeyStore keyStore;
    private char[] pass;

    /**
     * Returns the number as given, "TRUNK*" plus the normalized number, or "TRUNK" plus the
     * account oid, "*" and the number normalized with that account's country. The service trunk
     * checks come before the account list, so a configured service trunk always wins when no trunk
     * is named.
     */
    protected String getTrunkNumber(String number, String trunk)
    {
        // A number with "@" is never changed. "CHANNEL" or a '*' after the first character passes
        // through only when no trunk is named; a leading '*' does not count, because indexOf must
        // be above 0.
        if(number.contains("@")
            || trunk == null && (number.contains("CHANNEL") || number.indexOf('*') > 0)) //don't change special numbers
            return number;
        
        String defaultTrunk = (String)getProperty("serviceTrunkName");
        List trunks = null;
        if(myInfo != null)
            trunks = (List)myInfo.getProperty("trunks");
        
        if(trunk != null && trunk.equals(defaultTrunk)) //service trunk
            return normalizePhoneNumber(number, client.getCountryCode());

        if(trunk == null && defaultTrunk != null)
            return normalizePhoneNumber(number, client.getCountryCode());

        if(trunks == null || trunks.isEmpty())
            return normalizePhoneNumber(number, client.getCountryCode());

        // Example: two accounts, no trunk named, "5551234" becomes "TRUNK*" followed by "5551234"
        // normalized with the client's country code.
        if(trunk == null && trunks.size() > 1)
            return "TRUNK*" + normalizePhoneNumber(number, client.getCountryCode()); //normalize number with default country

        // With no trunk named, this loop is reached only when exactly one account exists, so that
        // single entry is taken.
        for(int i = 0; i < trunks.size(); i++)
        {
            Map m = (Map)trunks.get(i);
            if(trunk == null || trunk.equals(m.get("name")))
            {
                String cc = (String)m.get("country");
                if(cc == null)
                    cc = client.getCountryCode();
                
                // Example: an entry with oid "7" and its own country gives "TRUNK7*" plus the
                // number normalized with that country; without a country the client's code is
                // used.
                return "TRUNK" + m.get("oid") + "*" + normalizePhoneNumber(number, cc);
            }
        }

        // A named trunk that is neither the service trunk nor in the list leaves the number
        // unnormalized.
        return number;
    }

    /**
     * A number that maps to a contact with that exact user id is dialed as is. Any other number
     * goes through trunk selection with no trunk named. An empty number is ignored.
     */
    public void makeCall(String number)
    {
        if(number.length() == 0)
            return;

        ContactInfo contactInfo = (ContactInfo)numbers.get(number);
        if(contactInfo == null || !number.equals(contactInfo.getUserID()))
            number = getTrunkNumber(number, null);

        makeCall(number, false);
    }

    public void makeVideoCall(String number)
    {
        if(number.length() == 0)
            return;

        ContactInfo contactInfo = (ContactInfo)numbers.get(number);
        if(contactInfo == null || !number.equals(contactInfo.getUserID()))
            number = getTrunkNumber(number, null);

        makeCall(number, true);
    }

    public void makeCall(String number, String trunk, boolean video)
    {
        if(number.length() == 0)
            return;

        makeCall(getTrunkNumber(number, trunk), video);
    }

    /**
     * Only audio calls go through the SIP device, and only when one is registered, the target is
     * not our own number and no call is active. Everything else is placed by the server.
     */
    private void makeCall(String number, boolean video)
    {
        if(!video && hasSIPDevice() && !number.equals(myInfo.getNumber()) && !hasActiveCalls())
            initCall(number);
        else
            server.makeCall(number, video);
    }

    /**
     * Runs on its own thread so the command does not block the caller. The client first gets state
     * 0, then 1 for result 200, 2 for 480, and 3 for any other result. A null result or any
     * exception is caught and also gives 3.
     */
    private void initCall(final String number)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                client.assistantCallState(0); //starting call
                Map params = new HashMap();
                params.put("termid", getUserId());
                params.put("tonumber", number);
                try
                {
                    Integer result = (Integer)sendCommand("initCall", params);
                    client.assistantCallState(result.intValue() == 200 ? 1 : result.intValue() == 480 ? 2 : 3);
                }
                catch(Exception e)
                {
                    toLog(e);
                    client.assistantCallState(3);
                }
            }
        }).start();
    }

    public boolean hasSIPDevice()
    {
        // Only Boolean.TRUE counts; a string "true" does not enable calling from the phone.
        return Boolean.TRUE.equals(localProperties.get("callfromphone")) && getSIPDevice() != null;
    }

    /**
     * Returns "ua" of the first device whose id is this user id and whose state is 1. Every device
     * map must hold an Integer "state".
     */
    public String getSIPDevice()
    {
        List devices = (List)myInfo.getProperty("devices");
        if(devices == null) 
            return null;
        
        for(int i = 0; i < devices.size(); i++)
        {
            Map device = (Map)devices.get(i);
            int state = ((Integer)device.get("state")).intValue();
            if(getUserId().equals(device.get("id")) && state == 1)
                return (String)device.get("ua");
        }
        return null;
    }

    public List getTrunks()
    {
        if(myInfo == null) 
            return new ArrayList();

        List trunks = (List)myInfo.getProperty("trunks");
        return trunks != null ? trunks : new ArrayList();
    }

    public List getTrunks(String number)
    {
        return getSIPTrunks(number);
    }

    /**
     * If several entries are flagged default, the last one wins. Without a flagged entry, the
     * local serviceTrunkName is used.
     */
    public String getDefaultSIPTrunk()
    {
        String def = null;
        if(myInfo != null)
        {
            List trunks = (List)myInfo.getProperty("trunks");
            if(trunks != null)
            {
                for(int i = 0; i < trunks.size(); i++)
                {
                    Map trunk = (Map)trunks.get(i);
                    if(Boolean.TRUE.equals(trunk.get("default")))
                        def = (String)trunk.get("name");
                }
            }
        }
        if(def == null)
        {
            def = (String)localProperties.get("serviceTrunkName");
        }
        return def;
    }

    /**
     * At most one entry keeps the default flag; it is cleared on all others. deftrunk must not be
     * null.
     */
    public void setDefaultSIPTrunk(String deftrunk)
    {
        List trunks = (List)myInfo.getProperty("trunks");
        if(trunks == null)
            return;
    
        for(int i = 0; i < trunks.size(); i++)
        {
            Map trunk = (Map)trunks.get(i);
            if(deftrunk.equals(trunk.get("name")))
                trunk.put("default", true);
            else
                trunk.remove("default");
        }
        saveObjects();
    }

    /**
     * The list starts with the service trunk, then adds the names of accounts whose state is 1, in
     * stored order. If the last call to this number went through an account, matched on its
     * "number" or "user", the list collapses to that name alone and drops the service trunk.
     * Example: service "svc", active A and B, last call via B gives [B].
     */
    public List getSIPTrunks(String number)
    {
        List list = new ArrayList();
        String svctrunk = (String)getProperty("serviceTrunkName");
        if(svctrunk != null)
            list.add(svctrunk);
        
        if(myInfo != null)
        {
            String trunkid = null;
            if(number != null)
            {
                ContactInfo contactInfo = (ContactInfo)numbers.get(number);
                if(contactInfo != null)
                {
                    SessionInfo sessionInfo = findSession(contactInfo);
                    if(sessionInfo != null)
                    {
                        MessageInfo messageInfo = sessionInfo.getLastCall(number);
                        if(messageInfo != null)
                            trunkid = messageInfo.getCallTrunkNumber();
                    }
                }
            }

            List trunks = (List)myInfo.getProperty("trunks");
            if(trunks != null)
            {
                for(int i = 0; i < trunks.size(); i++)
                {
                    Map trunk = (Map)trunks.get(i);
                    if(new Integer(1).equals(trunk.get("state")))
                    {
                        if(trunkid != null && (trunkid.equals(trunk.get("number")) || trunkid.equals(trunk.get("user"))))
                        {
                            list.clear();
                            list.add(trunk.get("name"));
                            break;
                        }
                        else
                            list.add(trunk.get("name"));
                    }
                }
            }
            toLog("getSIPTrunks number="+number+" trunkid="+trunkid+" list="+list);
        }
        return list;
    }

    public List getSIPTrunksForSMS()
    {
        return getSIPTrunksForSMS(null);
    }

    public List getSIPTrunksForMMS()
    {
        return getSIPTrunksForMMS(null);
    }

    public List getSIPTrunksForSMS(SessionInfo sessionInfo)
    {
        return getTrunksForSMS(sessionInfo, "sms");
    }

    public List getSIPTrunksForMMS(SessionInfo sessionInfo)
    {
        return getTrunksForSMS(sessionInfo, "mms");
    }

    /**
     * Only accounts whose flag for type ("sms" or "mms") is Boolean true are listed. If the last
     * message's trunk id equals an account oid, only that name is returned. The list is empty
     * while myInfo is null.
     */
    private List getTrunksForSMS(SessionInfo sessionInfo, String type)
    {
        List list = new ArrayList();
        if(myInfo == null)
            return list;

        String trunkid = null;
        if(sessionInfo != null)
        {
            MessageInfo messageInfo = sessionInfo.getLastMessage(20);
            if(messageInfo != null)
                trunkid = messageInfo.getTrunkId();
        }

        List trunks = (List)myInfo.getProperty("trunks");
        if(trunks != null)
        {
            for(int i = 0; i < trunks.size(); i++)
            {
                Map trunk = (Map)trunks.get(i);
                if(new Boolean(true).equals(trunk.get(type)))
                {
                    if(trunkid != null && trunkid.equals(trunk.get("oid")))
                    {
                        list.clear();
                        list.add(trunk.get("name"));
                        return list;
                    }
                    else
                        list.add(trunk.get("name"));
                }
            }
        }
        return list;
    }

    /**
     * Cached trunks are replaced only when the reply is a List. Otherwise the cache is returned,
     * or a new empty list that is not stored.
     */
    public List getSIPAccounts() throws Exception
    {
        Map params = new HashMap();
        Object object = sendCommand("getSIPAccounts", params);
        if(object instanceof List)
        {
            myInfo.setProperty("trunks", object);
            return (List)object;
        }
        
        List list = (List)myInfo.getProperty("trunks");
        if(list == null)
            list = new ArrayList();

        return list;
    }

    /**
     * The caller's params map itself becomes the stored trunk entry, gaining "oid" and "state". It
     * is added locally only after the server accepted it. A missing state or -1 throws with the
     * server's description.
     */
    public Map setSIPAccount(Map params) throws Exception
    {
        Map map = (Map)sendCommand("setSIPAccount", params);
        if(map == null)
            throw new Exception("CommunicationError");

        Integer state = (Integer)map.get("state");
        if(state == null || state.intValue() == -1)
            throw new Exception((String)map.get("description"));

        params.put("oid", map.get("id"));
        params.put("state", state);
        List trunks = (List)myInfo.getProperty("trunks");
        if(trunks == null)
        {
            trunks = new ArrayList();
            myInfo.setProperty("trunks", trunks);
        }

        trunks.add(params);
        saveObjects();
        return params;
    }

    /**
     * The server is told first. Only the first entry with this oid is updated, and the trunks are
     * saved even when none matched.
     */
    public void setSIPAccountState(String id, int state) throws Exception
    {
        Map prms = new HashMap();
        prms.put("oid", id);
        prms.put("enabled", new Boolean(state != 0));
        sendIndication("setSIPAccountState", prms);
        List trunks = (List)myInfo.getProperty("trunks");
        for(int i = 0; i < trunks.size(); i++)
        {
            Map trunk = (Map)trunks.get(i);
            if(id.equals(trunk.get("oid")))
            {
                trunk.put("state", new Integer(state));
                break;
            }
        }
        saveObjects();
    }

    /**
     * The local entry is removed only if the server command did not throw. Only the first entry
     * with this oid is removed.
     */
    public void deleteSIPAccount(String id) throws Exception
    {
        Map prms = new HashMap();
        prms.put("oid", id);
        sendCommand("deleteSIPAccount", prms);
        List trunks = (List)myInfo.getProperty("trunks");
        for(int i = 0; i < trunks.size(); i++)
        {
            Map trunk = (Map)trunks.get(i);
            if(id.equals(trunk.get("oid")))
            {
                trunks.remove(i);
                break;
            }
        }
        saveObjects();
    }

    public Map getSIPCredentials(boolean resetPassword) throws Exception
    {
        Map params = new HashMap();
        params.put("reset", resetPassword);
        return (Map)sendCommand("getSIPCredentials", params);
    }

    /**
     * Returns the server's Email channels plus a private entry for the primary email. That entry
     * is added only when the email is non-empty and no channel's profileid matches it ignoring
     * case. When offline or on error, only the local entry can appear.
     */
    public List getEmailChannels()
    {
        List result = new Vector();
        String myEmail = myInfo.getPrimaryEmail();
        boolean add = myEmail != null && myEmail.length() > 0;
        if(online)
        {
            try
            {
                Map params = new HashMap();
                params.put("type", "Email");
                List array = (List)sendCommand("getChannels", params);
                for(int i = 0; i < array.size(); i++)
                {
                    Map map = (Map)array.get(i);
                    result.add(map);
                    if(myEmail != null && myEmail.equalsIgnoreCase((String)map.get("profileid")))
                        add = false;
                }
            }
            catch(Exception e)
            {
                ResourceStore.error("getChannels", e);
            }
        }
        if(add)
        {
            Map map = new HashMap();
            map.put("profileid", myEmail);
            map.put("private", new Boolean(true));
            map.put("name", myInfo.toString());
            result.add(map);
        }
        return result;
    }

    public String setEmailChannel(Map map) throws Exception
    {
        Map params = new HashMap();
        params.put("type", "Email");
        params.put("name", map.get("name"));
        params.put("profileid", map.get("username"));
        params.put("enabled", map.get("enabled"));
        params.put("properties", map);
        String oid = (String)sendCommand("setChannel", params);
        return oid;
    }

    public void deleteEmailChannel(String oid) throws Exception
    {
        Map params = new HashMap();
        params.put("oid", oid);
        sendCommand("deleteChannel", params);
    }

    /**
     * Stored locally first, then sent. A send failure is only logged and the local value stays.
     */
    public void setEmailSignature(String address, String signature)
    {
        Map signatures = (Map)myInfo.getProperty("email_signatures");
        if(signatures == null)
        {
            signatures = new HashMap();
            myInfo.setProperty("email_signatures", signatures);
        }
        signatures.put(address, signature);
        saveProperties();
        try
        {
            Map params = new HashMap();
            params.put("email_signatures", signatures);
            sendIndication("setProfile", params);
        }
        catch(Exception e)
        {
            ResourceStore.error("setEmailSignature", e);
        }
    }

    public String getEmailSignature(String address)
    {
        Map signatures = (Map)myInfo.getProperty("email_signatures");
        return signatures != null ? (String)signatures.get(address) : null;
    }

    /**
     * A session without an id is replaced by the email's own session. The message is marked read
     * and saved locally only when the indication fails to send.
     */
    public void mailRead(EmailInfo emailInfo, SessionInfo sessionInfo)
    {
        String sessionid = sessionInfo.getSessionId();
        if(sessionid == null) //email without session
        {
            sessionid = emailInfo.getSessionId();
            sessionInfo = (SessionInfo)sessions.get(sessionid);
        }
        
        Map map = new HashMap();
        map.put("sessionid", sessionid);
        map.put("messageid", emailInfo.getId());
        try
        {
            sendIndication("mailRead", map);
        }
        catch(Exception e)
        {
            Object object = sessionInfo.messageRead(map);
            saveSessionMessage(sessionInfo, (MessageInfo)object);
            client.sessionUpdated(sessionInfo);
        }
    }
    

    public void adRead(MessageInfo messageInfo, SessionInfo sessionInfo) throws Exception
    {
        Map map = new HashMap();
        map.put("sessionid", sessionInfo.getSessionId());
        List messageIds = new ArrayList();
        messageIds.add(messageInfo.getId());
        map.put("messages", messageIds);
        sendIndication("messageRead", map);
    }

    /**
     * The status is set before sending, so it stays even if sending throws.
     */
    public void markSpam(MessageInfo message) throws Exception
    {
        message.setStatus(2);

        Map map = new HashMap();
        map.put("messageid", message.getId());
        sendIndication("markSpam", map);
    }

    public void conferenceAddParty(String confid, String userid) throws Exception
    {
        Map map = new HashMap();
        map.put("confid", confid);
        map.put("party", userid);
        sendIndication("conferenceAddParty", map);
    }

    public void conferenceDropParty(String confid, String userid) throws Exception
    {
        Map map = new HashMap();
        map.put("confid", confid);
        map.put("party", userid);
        sendIndication("conferenceDropParty", map);
    }

    public void conferenceSetSpeaker(String confid, String userid) throws Exception
    {
        Map map = new HashMap();
        map.put("confid", confid);
        map.put("party", userid);
        sendIndication("conferenceSetSpeaker", map);
    }

    public void conferenceAddSpeaker(String confid, String userid) throws Exception
    {
        Map map = new HashMap();
        map.put("confid", confid);
        map.put("party", userid);
        sendIndication("conferenceAddSpeaker", map);
    }

    public void conferenceRemoveSpeaker(String confid, String userid) throws Exception
    {
        Map map = new HashMap();
        map.put("confid", confid);
        map.put("party", userid);
        sendIndication("conferenceRemoveSpeaker", map);
    }

    public void conferenceClose(String confid) throws Exception
    {
        Map map = new HashMap();
        map.put("confid", confid);
        sendIndication("conferenceClose", map);
    }

    public void conferenceSetOptions(Map map) throws Exception
    {
        sendIndication("conferenceSetOptions", map);
    }
    
    private Object loadObject(File file) throws Exception
    {
        return loadObject(new FileInputStream(file));
    }

    /**
     * The whole stream is read into memory and closed before deserializing, so callers never close
     * it themselves.
     */
    private Object loadObject(InputStream is) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int readBytes;
        while((readBytes = is.read(buffer)) != -1)
            bos.write(buffer, 0, readBytes);
        is.close();
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
        Object obj = ois.readObject();
        ois.close();
        return obj;
    }

    public void saveObject(File file, Object obj) throws Exception
    {
        saveObject(new FileOutputStream(file), obj);
    }

    /**
     * Closing the object stream closes the underlying stream. For a CipherOutputStream this writes
     * the final cipher block, so the close must stay.
     */
    public void saveObject(OutputStream out, Object obj) throws Exception
    {
        // This lock only keeps out code that synchronizes on the same object.
        synchronized(obj) //protect from change
        {
            BufferedOutputStream buf = new BufferedOutputStream(out, 2000000);
            ObjectOutputStream oos = new ObjectOutputStream(buf);
            oos.writeObject(obj);
            oos.flush();
            oos.close();
        }
    }

    public Object loadObject(File file, String alg) throws Exception
    {
        if(alg == null)
            return loadObject(new BufferedInputStream(new FileInputStream(file)));

        return loadObject(new CipherInputStream(new BufferedInputStream(new FileInputStream(file)), getCipher(Cipher.DECRYPT_MODE, alg)));
    }

    public void saveObject(File file, Object obj, String alg) throws Exception
    {
        OutputStream out = new FileOutputStream(file);
        if(alg == null)
            saveObject(out, obj);
        else
            saveObject(new CipherOutputStream(out, getCipher(Cipher.ENCRYPT_MODE, alg)), obj);
    }

    /**
     * The "encrypt_data" local property is the cipher transformation, and null means plain files.
     * A file must be read with the same setting it was written with.
     */
    public Object loadObject(String name) throws Exception
    {
        return loadObject(new File(filedir, name), (String)localProperties.get("encrypt_data"));
    }

    public void saveObject(String name, Object obj) throws Exception
    {
        saveObject(new File(filedir, name), obj, (String)localProperties.get("encrypt_data"));
    }

    /**
     * loadKeyStore must run first. The "fkey" entry is protected with the terminal id, so a
     * different terminal id cannot open it.
     */
    protected Cipher getCipher(int mode, String alg) throws Exception
    {
        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(client.getTerminalId().toCharArray());
        KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry("fkey", pp);

        Cipher cipher = Cipher.getInstance(alg);
        cipher.init(mode, keyEntry.getSecretKey());
        return cipher;
    }

    /**
     * The keystore lives in file ".k" under filedir, guarded by pass. It is created with a fresh
     * AES key on first use.
     */
    protected void loadKeyStore(char[] pass) throws Exception
    {
        String kstype = KeyStore.getDefaultType();
        if(kstype.equalsIgnoreCase("JKS")) //JKS cannot hold secret keys
            kstype = "JCEKS";
        
        toLog("loadKeyStore type="+kstype+" def="+KeyStore.getDefaultType());
        keyStore = KeyStore.getInstance(kstype);

        File keystoreFile = new File(filedir, ".k");
        if(keystoreFile.exists())
            loadKeystore(keystoreFile, pass);
        else
            createKeyStore(keystoreFile, pass);
    }

    private void loadKeystore(File keystoreFile, char[] storepass) throws Exception
    {
        InputStream input = new FileInputStream(keystoreFile);
        keyStore.load(input, storepass);
        input.close();
    }

    /**
     * The new store is written at once, so later runs load the same key. If the file is lost, data
     * encrypted with the old key cannot be read.
     */
    private void createKeyStore(File keystoreFile, char[] storepass) throws Exception
    {
        keyStore.load(null, storepass);

        byte[] key = Utils.generateCryptoKey(128);
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        KeyStore.SecretKeyEntry keyEntry = new KeyStore.SecretKeyEntry(spec);
        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(client.getTerminalId().toCharArray());
        
        keyStore.setEntry("fkey", keyEntry, pp);
        saveKeystore(keystoreFile, storepass);
    }

    private void saveKeystore(File keystoreFile, char[] storepass) throws Exception
    {
        FileOutputStream output = new FileOutputStream(keystoreFile);
        keyStore.store(output, storepass);
        output.close();
    }

    /**
     * Sessions come before contacts, each list sorted. A failing avatar is skipped so the rest
     * still load.
     */
    private void loadAvatars()
    {
        List<SessionInfo> list1 = getSorted(sessionsIterator());
        for(int i = 0; i < list1.size(); i++)
        {
            SessionInfo sessionInfo = (SessionInfo)list1.get(i);
            checkAvatar(sessionInfo);
            try
            {
                loadAvatar(sessionInfo);
            }
            catch(Exception e) {}
        }
        
        List<ContactInfo> list2 = getSorted(contactsIterator());
        for(int i = 0; i < list2.size(); i++)
        {
            ContactInfo contactInfo = list2.get(i);
            checkAvatar(contactInfo);
            try
            {
                loadAvatar(contactInfo);
            }
            catch(Exception e) {}
        }
    }

    /**
     * A positive till removes the count limit; otherwise one page of messagesByRequest (25) is
     * loaded.
     */
    public void loadMessages(SessionInfo sessionInfo, long till)
    {
        int limit = till > 0 ? Integer.MAX_VALUE : messagesByRequest;
        loadMessages(sessionInfo, limit, till);
    }

    public void loadMessages(SessionInfo sessionInfo, int count, long till)
    {
        loadMessages(sessionInfo, count, false, till);
    }

}
