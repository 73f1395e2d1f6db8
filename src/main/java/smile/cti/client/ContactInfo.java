package smile.cti.client;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A contact, or the user's own profile, kept as the server's map with its wire keys: id (global
 * id), userid, extid (local id), name, status, state, note, stime, imgdate, hash, usinfo (custom
 * details), info (user details), settings, and the profile keys (extension/ext, features,
 * services, devices, trunks ...). getProperties gives that map back.
 * Details maps hold label -> value (a List value is one detail per element).
 * Two contacts are equal when their key is: the user id, else the global id, else the local id.
 * Kinds: a channel has status 10, a slot has a "park" code, a user has a user id and a state
 * other than -1, a phone has a user id and state -1, a feature contact is a speed dial alone.
 */
public class ContactInfo implements Serializable, Cloneable, Comparable<ContactInfo> {

    private static final long serialVersionUID = 1L;

    private static final String SPEED_DIAL = "Speed dial";

    /**
     * A typed contact detail, e.g. "Mobile" and its number.
     */
    public static class Detail implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String label;
        private final String value;

        public Detail(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private Map properties;
    private File imageFile;
    private List<Activity> activities = new ArrayList<>();
    private transient List<SessionInfo> listeners;
    private boolean updating;
    private int conferenceState;
    private String countryCode;

    public ContactInfo() {
        properties = new HashMap();
    }

    /**
     * A contact known by its user id only.
     */
    public ContactInfo(String userid) {
        this();
        put("userid", userid);
    }

    public ContactInfo(Map map) {
        properties = new HashMap(map);
    }

    /**
     * The user's own profile: the same keys as a contact, plus the profile-only ones.
     */
    public ContactInfo(Map map, boolean profile) {
        this(map);
    }

    /**
     * A new contact from properties (may be null). It gets no local id of its own: a local id marks
     * a phone-book entry, which the address-book sync deletes when the upload no longer has it.
     */
    public static ContactInfo createContact(Map properties) {
        return properties != null ? new ContactInfo(properties) : new ContactInfo();
    }

    private String string(String key) {
        Object value = properties.get(key);
        return value != null ? value.toString() : null;
    }

    private long number(String key, long def) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    private void put(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public String getUserID() {
        return string("userid");
    }

    public String getGlobalId() {
        return string("id");
    }

    public void setGlobalId(String id) {
        put("id", id);
    }

    public String getLocalId() {
        return string("extid");
    }

    public void setLocalId(String id) {
        put("extid", id);
    }

    /**
     * The key of the contact in the contacts map: the global id, else the local id.
     */
    public String getId() {
        String id = getGlobalId();
        return id != null ? id : getLocalId();
    }

    public String getName() {
        String name = string("name");
        return name != null ? name : "";
    }

    public void setName(String name) {
        put("name", name);
    }

    /**
     * -1 non-contact (the default), 0 found, 1 request received, 3 blocked, 4 accepted, 10 channel.
     */
    public int getStatus() {
        return (int) number("status", -1);
    }

    public void setStatus(int status) {
        properties.put("status", status);
    }

    /**
     * Presence; without a "state" key 0 for a contact with a user id, else -1 (not a user).
     */
    public int getState() {
        return (int) number("state", getUserID() != null ? 0 : -1);
    }

    public void setState(int state) {
        properties.put("state", state);
    }

    public void setStateTime(long time) {
        properties.put("stime", time);
    }

    public void setNote(String note) {
        put("note", note);
    }

    public long getImageTimestamp() {
        return number("imgdate", 0L);
    }

    public void setImageTimestamp(long time) {
        properties.put("imgdate", time);
    }

    public long getHash() {
        return number("hash", 0L);
    }

    /**
     * Hash of the name and the custom details, to tell a changed address-book entry.
     */
    public long calculateHash() {
        long hash = getName().hashCode();
        Iterator itr = new TreeMap(getCustomDetailsMap()).entrySet().iterator();
        while (itr.hasNext()) {
            hash = 31 * hash + itr.next().toString().hashCode();
        }
        return hash;
    }

    public long setHash() {
        long hash = calculateHash();
        properties.put("hash", hash);
        return hash;
    }

    /**
     * The number to dial: "number" when set, else the user id, the extension, the first phone.
     */
    public String getNumber() {
        String number = string("number");
        if (number == null) {
            number = getUserID();
        }
        if (number == null) {
            number = string("extension");
        }
        if (number == null) {
            number = string("ext");
        }
        return number != null ? number : getPrimaryPhoneNumber();
    }

    public void setNumber(String number) {
        put("number", number);
    }

    public boolean isGlobal() {
        return getGlobalId() != null;
    }

    public boolean isValid() {
        return getUserID() != null || getGlobalId() != null;
    }

    public boolean isCustom() {
        return getLocalId() != null;
    }

    public boolean isDeleted() {
        return Boolean.TRUE.equals(properties.get("deleted"));
    }

    public boolean isChannel() {
        return getStatus() == 10;
    }

    public boolean isSlot() {
        return properties.get("park") != null;
    }

    /**
     * Slots are presence lamps: they are found by user id alone.
     */
    public boolean isBlf() {
        return isSlot();
    }

    public boolean isUser() {
        return getUserID() != null && getState() != -1 && !isChannel();
    }

    public boolean isPhone() {
        return getUserID() != null && getState() == -1 && !isChannel();
    }

    public boolean isFeature() {
        List<Detail> details = getCustomDetails();
        if (getUserID() != null || details.isEmpty()) {
            return false;
        }
        for (int i = 0; i < details.size(); i++) {
            if (!SPEED_DIAL.equals(details.get(i).getLabel())) {
                return false;
            }
        }
        return true;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void setConferenceState(int state) {
        conferenceState = state;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    // properties

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * A null value removes the property.
     */
    public void setProperty(String name, Object value) {
        put(name, value);
    }

    public Map getProperties() {
        return properties;
    }

    public void updateProperties(Map map) {
        Iterator itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            put((String) entry.getKey(), entry.getValue());
        }
    }

    /**
     * The map under name, or a new empty map when there is none.
     */
    public Map getPropertiesMap(String name) {
        Object value = properties.get(name);
        return value instanceof Map ? (Map) value : new HashMap();
    }

    public List getList(String name) {
        return (List) properties.get(name);
    }

    /**
     * The user's settings map (e.g. showavatar); created when missing, so changes to it stay.
     */
    public Map getSettings() {
        Object value = properties.get("settings");
        if (!(value instanceof Map)) {
            value = new HashMap();
            properties.put("settings", value);
        }
        return (Map) value;
    }

    /**
     * Links to external service pages: service id -> page URL.
     */
    public Map getLinks() {
        Map links = new HashMap();
        Object serviceid = properties.get("serviceid");
        Object page = properties.get("page");
        if (serviceid != null && page != null) {
            links.put(serviceid, page);
        }
        return links;
    }

    public boolean hasTag(List<String> tags) {
        List own = getList("tags");
        if (own == null) {
            return false;
        }
        for (int i = 0; i < tags.size(); i++) {
            for (int j = 0; j < own.size(); j++) {
                if (tags.get(i).equalsIgnoreCase(String.valueOf(own.get(j)))) {
                    return true;
                }
            }
        }
        return false;
    }

    // details

    private Map detailsMap(String key) {
        Object value = properties.get(key);
        return value instanceof Map ? (Map) value : new LinkedHashMap();
    }

    private List<Detail> details(String key) {
        List<Detail> list = new ArrayList<>();
        Iterator itr = detailsMap(key).entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            String label = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof List) {
                List values = (List) value;
                for (int i = 0; i < values.size(); i++) {
                    list.add(new Detail(label, String.valueOf(values.get(i))));
                }
            } else if (value != null) {
                list.add(new Detail(label, value.toString()));
            }
        }
        return list;
    }

    private void setDetails(String key, List<Detail> details) {
        Map map = new LinkedHashMap();
        for (int i = 0; i < details.size(); i++) {
            Detail detail = details.get(i);
            Object old = map.get(detail.getLabel());
            if (old == null) {
                map.put(detail.getLabel(), detail.getValue());
            } else {
                List values = old instanceof List ? (List) old : new ArrayList(Collections.singletonList(old));
                values.add(detail.getValue());
                map.put(detail.getLabel(), values);
            }
        }
        properties.put(key, map);
    }

    public Map getCustomDetailsMap() {
        return detailsMap("usinfo");
    }

    public List<Detail> getCustomDetails() {
        return details("usinfo");
    }

    public void setCustomDetails(List<Detail> details) {
        setDetails("usinfo", details);
    }

    /**
     * Adds a custom detail, e.g. ("Email", address) or ("phone", number).
     */
    public void addCustomDetail(String kind, String value) {
        List<Detail> details = getCustomDetails();
        details.add(new Detail(kind, value));
        setCustomDetails(details);
    }

    public Map getUserDetailsMap() {
        return detailsMap("info");
    }

    public List<Detail> getUserDetails() {
        return details("info");
    }

    public void setUserDetails(List<Detail> details) {
        setDetails("info", details);
    }

    /**
     * Applies a setUserInfo map: "name", "info" (details), "settings", any other key is a user
     * detail (a null value removes it).
     */
    public void updateUserDetails(Map map) {
        Map info = new LinkedHashMap(getUserDetailsMap());
        Iterator itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            if ("name".equals(key)) {
                setName((String) value);
            } else if ("info".equals(key) && value instanceof Map) {
                info.putAll((Map) value);
            } else if ("settings".equals(key) && value instanceof Map) {
                getSettings().putAll((Map) value);
            } else if (value == null) {
                info.remove(key);
            } else {
                info.put(key, value);
            }
        }
        properties.put("info", info);
    }

    private static boolean isPhoneLabel(String label) {
        String s = label.toLowerCase();
        return s.contains("phone") || s.contains("mobile") || s.contains("sip") || label.equals(SPEED_DIAL);
    }

    private static boolean isEmailLabel(String label) {
        return label.toLowerCase().contains("mail");
    }

    /**
     * Phone numbers among the custom, then the user details.
     */
    public List<Detail> getPhoneDetails() {
        List<Detail> list = new ArrayList<>();
        List<Detail> all = getCustomDetails();
        all.addAll(getUserDetails());
        for (int i = 0; i < all.size(); i++) {
            if (isPhoneLabel(all.get(i).getLabel())) {
                list.add(all.get(i));
            }
        }
        return list;
    }

    public String getPrimaryPhoneNumber() {
        List<Detail> phones = getPhoneDetails();
        return phones.isEmpty() ? null : phones.get(0).getValue();
    }

    public String getPrimaryEmail() {
        List<Detail> all = getCustomDetails();
        all.addAll(getUserDetails());
        for (int i = 0; i < all.size(); i++) {
            if (isEmailLabel(all.get(i).getLabel())) {
                return all.get(i).getValue();
            }
        }
        return null;
    }

    public boolean hasEmail(String address) {
        List<Detail> all = getCustomDetails();
        all.addAll(getUserDetails());
        for (int i = 0; i < all.size(); i++) {
            if (isEmailLabel(all.get(i).getLabel()) && all.get(i).getValue().equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    public void setSpeedDialNumber(String number) {
        deleteCustomSpeedDial();
        addCustomDetail(SPEED_DIAL, number);
    }

    public void deleteCustomSpeedDial() {
        List<Detail> details = getCustomDetails();
        for (Iterator<Detail> itr = details.iterator(); itr.hasNext();) {
            if (SPEED_DIAL.equals(itr.next().getLabel())) {
                itr.remove();
            }
        }
        setCustomDetails(details);
    }

    // avatar

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File file) {
        imageFile = file;
    }

    public boolean hasAvatar() {
        return imageFile != null && imageFile.length() > 0;
    }

    /**
     * Name of the avatar file: the user id (else global, else local id) and "ava".
     */
    public String getImageId() {
        String id = getUserID();
        if (id == null) {
            id = getId();
        }
        return id + "ava";
    }

    // activities and listeners

    public List<Activity> getActivities() {
        return activities;
    }

    public void addActivity(Activity activity) {
        addActivities(Collections.singletonList(activity));
    }

    /**
     * Adds or replaces (by id) activities; the list stays newest first.
     */
    public void addActivities(List<Activity> list) {
        for (int i = 0; i < list.size(); i++) {
            Activity activity = list.get(i);
            for (Iterator<Activity> itr = activities.iterator(); itr.hasNext();) {
                String id = itr.next().getId();
                if (id != null && id.equals(activity.getId())) {
                    itr.remove();
                }
            }
            activities.add(activity);
        }
        Collections.sort(activities, new Comparator<Activity>() {
            public int compare(Activity a, Activity b) {
                return Long.compare(b.getLastUpdatedTime(), a.getLastUpdatedTime());
            }
        });
    }

    public void addListener(SessionInfo session) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(session)) {
            listeners.add(session);
        }
    }

    /**
     * Takes over what info holds: its properties with a value (an empty name excepted), its
     * image file, activities and listeners.
     */
    public void update(ContactInfo info) {
        if (info == this) {
            return;
        }
        Iterator itr = info.properties.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            if (entry.getValue() != null && !("name".equals(entry.getKey()) && "".equals(entry.getValue()))) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        if (info.imageFile != null) {
            imageFile = info.imageFile;
        }
        addActivities(info.activities);
        if (info.listeners != null) {
            for (int i = 0; i < info.listeners.size(); i++) {
                addListener(info.listeners.get(i));
            }
        }
    }

    // identity

    private String key() {
        String id = getUserID();
        if (id != null) {
            return "u" + id;
        }
        id = getGlobalId();
        if (id != null) {
            return "g" + id;
        }
        id = getLocalId();
        return id != null ? "l" + id : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ContactInfo)) {
            return false;
        }
        String key = key();
        return key != null && key.equals(((ContactInfo) obj).key());
    }

    @Override
    public int hashCode() {
        String key = key();
        return key != null ? key.hashCode() : super.hashCode();
    }

    @Override
    public int compareTo(ContactInfo other) {
        return String.CASE_INSENSITIVE_ORDER.compare(toString(), other.toString());
    }

    /**
     * The display name: the name, else the number, else "".
     */
    @Override
    public String toString() {
        String name = getName();
        if (name.length() == 0) {
            name = getNumber();
        }
        return name != null ? name : "";
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map map = new LinkedHashMap();
            Iterator itr = ((Map) value).entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List list = new ArrayList();
            for (Object item : (List) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }

    /**
     * A copy whose maps and lists are its own.
     */
    @Override
    public ContactInfo clone() {
        try {
            ContactInfo contact = (ContactInfo) super.clone();
            contact.properties = new HashMap((Map) copy(properties));
            contact.activities = new ArrayList<>(activities);
            contact.listeners = listeners != null ? new ArrayList<>(listeners) : null;
            return contact;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
