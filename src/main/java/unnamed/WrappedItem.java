/*
 * A Contact that takes its key and id from another contact when built. It forwards name, status,
 * status message, picture, blocked and starred flags, group entry, typing deadline and last chat
 * time to that contact.
 */
package unnamed;

import com.ralnerex.messenger.AccountStatus;

/**
 * A second row for a contact that is already in another part of the tree (the recent chats). It
 * shows the contact's data.
 */
public final class WrappedItem extends Contact
{

    private final Contact wrapped;

    public WrappedItem(Contact contact)
    {
        // Key and id are taken once, here; the getters below instead read the wrapped contact on
        // every call.
        super(contact.getKey(), contact.getId());
        wrapped = contact;
    }

    public final Contact getWrapped()
    {
        return wrapped;
    }

    public final String getDisplayName()
    {
        return wrapped.getDisplayName();
    }

    public final AccountStatus getStatus()
    {
        return wrapped.getStatus();
    }

    public final String getStatusMessage()
    {
        return wrapped.getStatusMessage();
    }

    public final String getPicture()
    {
        return wrapped.getPicture();
    }

    public final boolean isBlocked()
    {
        return wrapped.isBlocked();
    }

    public final boolean isStarred()
    {
        return wrapped.isStarred();
    }

    public final GroupEntry getGroupEntry()
    {
        return wrapped.getGroupEntry();
    }

    public final long getTypingUntil()
    {
        return wrapped.getTypingUntil();
    }

    public final long getLastChatTime()
    {
        return wrapped.getLastChatTime();
    }
}
