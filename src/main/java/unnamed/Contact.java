package unnamed;

import com.ralnerex.messenger.AccountStatus;

/**
 * A buddy in the roster of one account: its presence, names, picture and chat state. It is a row
 * of the contact tree.
 */
public class Contact extends Node
{

    private final ContactItem key;
    private final String id;
    private String screen = "";
    private AccountStatus status = AccountStatus.OFFLINE;
    private String statusMessage = "";
    private String picture;
    private boolean blocked;
    private boolean starred;
    private boolean recentActivity;
    private GroupEntry groupEntry;
    private long typingUntil;
    private long lastChatTime;

    /**
     * @param key the account whose roster holds this buddy
     * @param id the buddy's user id on that network
     */
    public Contact(ContactItem key, String id)
    {
        this.key = key;
        this.id = id;
    }

    public final ContactItem getKey()
    {
        return key;
    }

    public final String getId()
    {
        return id;
    }

    /**
     * The screen name the buddy chose, or the user id when there is none.
     */
    public String getDisplayName()
    {
        return screen != null && screen.length() > 0 ? screen : id;
    }

    public final void setScreen(String screen)
    {
        this.screen = screen;
        changed();
    }

    public AccountStatus getStatus()
    {
        return status;
    }

    public final void setStatus(AccountStatus status)
    {
        this.status = status;
        changed();
    }

    /**
     * The presence line of the profile: the status icon of the network and the status label.
     */
    public final String getStatusText()
    {
        return "`i" + getStatus().getIconName() + "_" + key.getClientInfo().getIconName() + "` " + getStatus().getLabel();
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public final void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
        changed();
    }

    /**
     * The id of the buddy's display picture, or null.
     */
    public String getPicture()
    {
        return picture;
    }

    public final void setPicture(String picture)
    {
        this.picture = picture;
    }

    public boolean isBlocked()
    {
        return blocked;
    }

    public final void setBlocked(boolean blocked)
    {
        this.blocked = blocked;
        changed();
    }

    /**
     * True while a message from this buddy is unread; the tree shows a star.
     */
    public boolean isStarred()
    {
        return starred;
    }

    public final void setStarred(boolean starred)
    {
        this.starred = starred;
        changed();
    }

    /**
     * Marks that the buddy posted to the lifestream.
     */
    public final void setRecentActivity(boolean recentActivity)
    {
        this.recentActivity = recentActivity;
    }

    public GroupEntry getGroupEntry()
    {
        return groupEntry;
    }

    public final void setGroupEntry(GroupEntry groupEntry)
    {
        this.groupEntry = groupEntry;
    }

    /**
     * @param until 0 when not typing, -1 while typing, else the time in ms typing stops showing
     */
    public final void setTyping(long until)
    {
        typingUntil = until;
    }

    public long getTypingUntil()
    {
        return typingUntil;
    }

    public long getLastChatTime()
    {
        return lastChatTime;
    }

    public final void setLastChatTime(long lastChatTime)
    {
        this.lastChatTime = lastChatTime;
    }
}
