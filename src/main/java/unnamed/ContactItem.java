package unnamed;

import com.ralnerex.messenger.AccountStatus;
import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Aggregates one account network contact and its presence data attached.<br>
 * 
 * Contact item is an object uniquely identifiable by the tuple of 
 * (provider, user). It can have some entries within account 
 * and these entries belong to the account common roster. 
 */
public final class ContactItem {

    /** Client account this user belongs to */
    private final ClientInfo owner;
    /** Name of this contact */
    private String name;
    /** Group identifier */
    private String group;
    /** Contact status - offline/online/busy etc. */
    private int state;
    /** List of listeners <code>ItemListener</code> */
    private final Vector listeners;
    /** Presence data associated with user */
    private AccountStatus presence;
    /** Status text associated with user */
    private String statusText;
    /** Status message */
    private String statusMessage = "";
    /** Nickname, shown if the account supports nicknames */
    private String nickname;
    /** Roster entries of this contact */
    private Vector entries;
    /**
     * Hidden and visible are kept as separate flags, and neither setter changes the other.
     */
    private boolean hidden = false;
    private boolean visible = true;
    
    /** Service prefix */
    private String prefix;
    /** Is item done */
    private boolean done = false;
    /** Unique key */
    private String key;
    /** Is item busy */
    private volatile boolean busy = false;
    /** Password of this network account */
    private String password;
    /** Session hash the server gave at sign-in */
    private String hash;
    /** Signs in with the account */
    private boolean autoLogin;
    /** The server accepted the credentials */
    private boolean valid;
    /** A sign-in with a corrected login name was tried */
    private boolean retrying;

    /**
     * Constructs basic <code>ContactItem</code>.
     *
     * @param provider client account this user belongs to
     * @param user network account of this contact. Eg. username, jid
     * @throws NullPointerException if <code>provider</code>
     *                              or <code>user</code> is <code>null</code>
     */
    public ContactItem(ClientInfo provider, String user) {
        if (provider == null || user == null) {
            throw new NullPointerException("provider or user null");
        }

        this.owner = provider;
        this.name = user;
        // The key is the prefix plus the lowercased user name. The name itself keeps its case
        // here, while setName lowercases it. The key is computed only here and in setName, so
        // setPrefix alone does not change it.
        key = new StringBuffer().append(getPrefix()).append(user.toLowerCase()).toString();
        entries = new Vector();
        presence = AccountStatus.DEFAULT;
        statusText = "";
        listeners = new Vector();
    }

    /**
     * Adds a common roster entry that belongs to this contact
     * @param entry <code>GroupEntry</code>
     */
    public final void addGroup(GroupEntry entry) {
        // Duplicate entries are not checked.
        entries.addElement(entry);
    }
    
    /**
     * Find an entry by it's id
     * @param id of entry
     * @return entry associated with given id if any; null otherwise
     */
    public final GroupEntry findGroup(String id) {
        for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
            GroupEntry entry = (GroupEntry) e.nextElement();
            // A null id matches no entry.
            if (entry.getId().equals(id)) {
                return entry;
            }
        }        
        return null;
    }

    public final void setState(int state) {
        this.state = state;
        // Only setState and setName notify listeners; the other setters change fields silently.
        notifyListeners();
    }

    /**
     * Get display name: the nickname if the owner account
     * supports nicknames and one is set, the name otherwise
     *
     * @return display name
     */
    public final String getDisplayName() {
        // An empty nickname counts as unset, so the name is shown.
        if (!owner.supportsNickname() || (nickname == null || nickname.length() <= 0)) {
            return name;
        }
        
        return nickname;
    }

    /**
     * Add a new listener for item updated
     * @param listener listener <code>ItemListener</code>
     */
    public final void addListener(ItemListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }

        // The listener is notified right away on every call, even when it was already registered.
        listener.onItemChanged(this);
    }

    /**
     * Remove item listener
     * @param listener <code>ItemListener</code>
     */
    public final void removeListener(ItemListener listener) {
        listeners.removeElement(listener);
    }

    /** Notifies all listeners that this item changed */
    private void notifyListeners() {
        // The loop runs over the live vector. Adding or removing listeners inside a callback
        // changes what the rest of the loop sees.
        for (Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
            ItemListener listener = (ItemListener) e.nextElement();
            listener.onItemChanged(this);
        }
    }

    public final ClientInfo getClientInfo() {
        return owner;
    }

    public final String getUserName() {
        return name;
    }

    /**
     * Gets complete label of this contact
     * Consists of service name + user name
     * @return label
     */
    public final String getLabel() {
        // For service name "svc" and name "alice", the label is "svc: alice".
        return new StringBuffer().append(owner
                .getLabel()).append(": ").append(name).toString();
    }

    /**
     * Sets name of this contact
     *
     * @param name new user name <code>String</code>
     * @throws NullPointerException if user parameter is <code>null</code>
     */
    public final void setUserName(String name) {
        if (name == null) {
            throw new NullPointerException("user is null");
        }

        // caution: makes contact lookups case insensitive
        this.name = name.toLowerCase();
        key = new StringBuffer().append(getPrefix()).append(this.name).toString();
        notifyListeners();
    }

    public final String getGroup() {
        return group;
    }

    public final void setGroup(String group) {
        this.group = group;
    }

    public final int getState() {
        return state;
    }

    public final Enumeration getGroups() {
        return entries.elements();
    }

    public final String getStatusText() {
        return statusText;
    }

    public final void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public final boolean isOnline() {
        // Only states 1 and 2 count as online.
        return !(state != 1 && state != 2);
    }

    public final void setStatus(AccountStatus presence) {
        this.presence = presence;
    }

    public final AccountStatus getStatus() {
        return presence;
    }

    public final String toString() {
        return new StringBuffer().append(owner).append("_").append(name).toString();
    }

    public final String getStatusMessage() {
        return statusMessage;
    }

    public final void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public final String getScreenName() {
        return nickname;
    }

    public final void setScreenName(String nickname) {
        this.nickname = nickname;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final String getPrefix() {
        // Without an explicit prefix, the owner's string form is used. This also applies to keys
        // built from it.
        return (prefix != null) ? prefix : owner.toString();
    }

    public final void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public final boolean isDone() {
        return done;
    }

    public final void activate() {
        done = true;
    }

    public final String getKey() {
        return key;
    }

    public final boolean isBusy() {
        return busy;
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Two items are equal when their owners are equal and their names match ignoring case. The key
     * and the prefix play no part.
     */
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (getClass() != o.getClass()) {
            return false;
        }

        final ContactItem other = (ContactItem) o;
        if (this.owner != other.owner && (this.owner == null || !this.owner.equals(other.owner))) {
            return false;
        } else if (this.name != other.name && (this.name == null || !this.name.toLowerCase().equals(other.name.toLowerCase()))) {
            return false;
        }

        return true;
    }

    /**
     * The name is lowercased here as in equals, so items that are equal always get the same hash.
     * Change both methods together.
     */
    public final int hashCode() {
        int hash = 3;
        hash = 97 * hash + (this.owner != null ? this.owner.hashCode() : 0);
        hash = 97 * hash + (this.name != null ? this.name.toLowerCase().hashCode() : 0);
        return hash;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final String getHash() {
        return hash;
    }

    public final void setHash(String hash) {
        this.hash = hash;
    }

    public final boolean isAutoLogin() {
        return autoLogin;
    }

    public final void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public final void setValid(boolean valid) {
        this.valid = valid;
    }

    public final boolean hasRetried() {
        return retrying;
    }

    public final void setRetrying(boolean retrying) {
        this.retrying = retrying;
    }

    /**
     * The session on the product's own network, whose status message is the account's one.
     */
    public final boolean isPrimary() {
        return owner == ClientInfo.RALNEREX;
    }
}
