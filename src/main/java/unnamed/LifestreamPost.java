package unnamed;

import java.util.Hashtable;

/**
 * One entry of the lifestream: a post of a contact (or of the user) on a network, with its
 * comments and likes as flattened properties ("comments_count", "comments.comment[0].body",
 * "likes.from[0].name", ...). Entries with the same id are equal.
 */
public final class LifestreamPost {

    private final String id;

    private final long timestamp;

    private final Contact contact;

    private final ContactItem source;

    private final Hashtable properties;

    private boolean liked;

    /**
     * @param contact the posting contact, or null for the user's own post
     * @param source the account the post came in on
     */
    public LifestreamPost(final String id, final long timestamp, final Contact contact, final ContactItem source, final Hashtable properties) {
        this.id = id;
        this.timestamp = timestamp;
        this.contact = contact;
        this.source = source;
        this.properties = properties;
    }

    public final String getId() {
        return id;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final Contact getContact() {
        return contact;
    }

    public final ContactItem getSource() {
        return source;
    }

    /**
     * @return the property, or null when the entry has none of that name
     */
    public final String getProperty(final String name) {
        return (String) properties.get(name);
    }

    public final boolean isLiked() {
        return liked;
    }

    public final void setLiked(final boolean liked) {
        this.liked = liked;
    }

    public final boolean equals(final Object o) {
        return o instanceof LifestreamPost && id.equals(((LifestreamPost) o).id);
    }

    public final int hashCode() {
        return id.hashCode();
    }
}
