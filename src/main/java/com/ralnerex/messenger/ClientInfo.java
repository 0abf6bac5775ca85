package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.Contact;
import unnamed.ContactItem;

/**
 * An IM network the client knows: its name on the wire, its texts and icon, and what it supports.
 * Each network is also the text context of rich text: it selects the emoticons shown in its texts.
 */
public final class ClientInfo {

    private static final int TYPING = 1;
    private static final int ROOM_TYPING = 2;
    private static final int NICKNAME = 4;
    private static final int CONTACTS = 8;
    private static final int BLOCKING = 16;
    private static final int CONFERENCE = 32;
    private static final int DELETE = 64;
    private static final int NUDGE = 128;
    private static final int MULTI_INVITE = 256;
    private static final int OPENS_ON_INVITE = 512;
    private static final int OFFLINE_CHAT = 1024;
    private static final int LIFESTREAM = 2048;
    private static final int AUTH_LOGIN = 4096;
    private static final int EMAIL = 8192;
    private static final int CONNECTED = 16384;
    private static final int SYNC_MESSAGE = 32768;
    private static final int STRANGERS = 65536;

    private static final Vector instances = new Vector();

    /** Nothing to sign in to; also the text context of texts that belong to no network. */
    public static final ClientInfo DEFAULT = new ClientInfo("DEFAULT", "-", "", "default", 0);

    /** The product's own network: its login is the account's login. */
    public static final ClientInfo RALNEREX = new ClientInfo("RALNEREX", "Ralnerex", "Ralnerex", "ralnerex",
            TYPING | ROOM_TYPING | NICKNAME | CONTACTS | BLOCKING | CONFERENCE | DELETE | NUDGE
            | MULTI_INVITE | OPENS_ON_INVITE | OFFLINE_CHAT | LIFESTREAM | CONNECTED | SYNC_MESSAGE);

    public static final ClientInfo FACEBOOK = new ClientInfo("FACEBOOK", "Facebook", "Facebook", "facebook",
            NICKNAME | LIFESTREAM | AUTH_LOGIN | EMAIL | CONNECTED | STRANGERS);

    /** Sessions of the former Facebook service, which the user is asked to convert. */
    public static final ClientInfo FACEBOOK_LEGACY = new ClientInfo("FACEBOOK_LEGACY", "Facebook", "Facebook", "facebook",
            NICKNAME | EMAIL | CONNECTED);

    /** Any network the client does not know; forName gives it for unknown names. */
    public static final ClientInfo OTHER = new ClientInfo("GENERAL", "", "", "default", 0);

    /** An account of a network this client does not support. */
    public static final ClientInfo UNSUPPORTED = OTHER;

    private static String defaultService = RALNEREX.toString();

    private final String name;
    private final String id;
    private final String label;
    private final String iconName;
    private final int features;
    private final int index;
    private EmoticonRegistry emoticonRegistry;

    private ClientInfo(String name, String id, String label, String iconName, int features) {
        this.name = name;
        this.id = id;
        this.label = label;
        this.iconName = iconName;
        this.features = features;
        this.index = instances.size();
        instances.addElement(this);
    }

    /**
     * The networks offered in the provider lists, in list order.
     */
    public static Enumeration all() {
        Vector networks = new Vector();
        networks.addElement(DEFAULT);
        networks.addElement(RALNEREX);
        networks.addElement(FACEBOOK);
        return networks.elements();
    }

    /**
     * @param index position in all()
     */
    public static ClientInfo get(int index) {
        Enumeration e = all();
        for (int i = 0; i < index; i++) {
            e.nextElement();
        }
        return (ClientInfo) e.nextElement();
    }

    /**
     * The network with this name, ignoring case; OTHER for an unknown name.
     */
    public static ClientInfo forName(String name) {
        for (int i = 0; i < instances.size(); i++) {
            ClientInfo ci = (ClientInfo) instances.elementAt(i);
            if (ci.name.equalsIgnoreCase(name)) {
                return ci;
            }
        }
        return OTHER;
    }

    /**
     * Number of networks; getIndex() is below it.
     */
    public static int getCount() {
        return instances.size();
    }

    /**
     * The service named at the account login.
     */
    public static String getDefaultService() {
        return defaultService;
    }

    public static void setDefault(String service) {
        defaultService = service;
    }

    /**
     * The account as a list line: its status icon on this network and its display name.
     */
    public static String displayNameFor(ContactItem item) {
        return "`i" + item.getStatus().getIconName() + "_" + item.getClientInfo().getIconName() + "` " + item.getDisplayName();
    }

    /**
     * The labels of the networks one can add, comma separated.
     */
    public static String supportedNames() {
        StringBuffer sb = new StringBuffer();
        Enumeration e = all();
        while (e.hasMoreElements()) {
            ClientInfo ci = (ClientInfo) e.nextElement();
            if (ci.isConnected()) {
                sb.append(sb.length() > 0 ? ", " : "").append(ci.label);
            }
        }
        return sb.toString();
    }

    /**
     * The network's name on the wire.
     */
    public final String toString() {
        return name;
    }

    /**
     * The text of this network in the provider lists, also the name of its emoticon pack.
     */
    public final String getId() {
        return id;
    }

    public final String getLabel() {
        return label;
    }

    public final String getIconName() {
        return iconName;
    }

    public final int getIndex() {
        return index;
    }

    public final int compareTo(ClientInfo other) {
        return index - other.index;
    }

    /**
     * A user id this network accepts: not empty, no spaces, an e-mail address where the network
     * signs in with one.
     */
    public final boolean isValidId(String id) {
        return id.length() > 0 && id.indexOf(' ') == -1 && (!usesEmail() || id.indexOf('@') > 0);
    }

    /**
     * True for the networks one can be signed in to.
     */
    public final boolean isConnected() {
        return has(CONNECTED);
    }

    public final boolean supportsNickname() {
        return has(NICKNAME);
    }

    public final boolean supportsLifestream() {
        return has(LIFESTREAM);
    }

    public final boolean supportsTypingMode() {
        return has(TYPING);
    }

    public final boolean supportsRoomTyping() {
        return has(ROOM_TYPING);
    }

    public final boolean usesAuthLogin() {
        return has(AUTH_LOGIN);
    }

    /**
     * The session is signed out when its password is forgotten.
     */
    public final boolean needsCleanup() {
        return has(AUTH_LOGIN);
    }

    /**
     * A chat with one buddy is left on the server when its tab closes.
     */
    public final boolean needsLeave() {
        return has(CONFERENCE);
    }

    /**
     * Sent text passes the network's text filter.
     */
    public final boolean needsFiltering() {
        return has(EMAIL);
    }

    public final boolean allowsOfflineChat() {
        return has(OFFLINE_CHAT);
    }

    public final boolean canAddContacts() {
        return has(CONTACTS);
    }

    public final boolean supportsMultiInvite() {
        return has(MULTI_INVITE);
    }

    public final boolean opensChatOnInvite() {
        return has(OPENS_ON_INVITE);
    }

    /**
     * A new room name for a conference started from a chat with this contact.
     */
    public final String createRoom(Contact contact) {
        return contact.getKey().getUserName() + "-" + System.currentTimeMillis();
    }

    /**
     * The status message to send for an account in this state, or null when the account is not
     * signed in.
     */
    public final String statusText(AccountStatus status, int state, String custom) {
        if (state != 2 || !isConnected()) {
            return null;
        }
        return status == AccountStatus.OFFLINE || custom == null ? "" : custom;
    }

    public final boolean supportsBlocking() {
        return has(BLOCKING);
    }

    public final boolean supportsConference() {
        return has(CONFERENCE);
    }

    public final boolean supportsDelete() {
        return has(DELETE);
    }

    public final boolean supportsNudge(boolean conference) {
        return has(NUDGE) && !conference;
    }

    public final boolean isSms() {
        return false;
    }

    /**
     * Messages from people not in the list can be blocked on this network.
     */
    public final boolean filtersStrangers() {
        return has(STRANGERS);
    }

    /**
     * The session's status message is the account's one at this status.
     */
    public final boolean syncsStatusMessage(AccountStatus status) {
        return has(SYNC_MESSAGE) && status != AccountStatus.OFFLINE;
    }

    public final boolean usesEmail() {
        return has(EMAIL);
    }

    public final EmoticonRegistry getEmoticonRegistry() {
        return emoticonRegistry;
    }

    public final void setEmoticonRegistry(EmoticonRegistry registry) {
        this.emoticonRegistry = registry;
    }

    private boolean has(int feature) {
        return (features & feature) != 0;
    }
}
