package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ThemeManager;

/**
 * The small picture of a contact shown beside a chat. It follows the contact's picture URL: a new
 * URL is loaded and scaled by an ImageDecodeThread, no URL (or a failed load) shows the bundled
 * placeholder, set by an AvatarRefreshThread.
 */
public final class Avatar {

    private static final Hashtable avatars = new Hashtable();

    private final Contact contact;

    /** width and height in pixels, those of the placeholder */
    private final int size;

    private Image image;

    /** the picture URL shown or being loaded */
    private String url;

    private ImageDecodeThread decoder;

    private Avatar(final Contact contact, final Image placeholder) {
        this.contact = contact;
        this.image = placeholder;
        this.size = placeholder == null ? 0 : placeholder.getWidth();
    }

    /**
     * @return the avatar of the contact, made on the first call
     */
    public static synchronized Avatar getAvatar(final Contact contact) {
        Avatar avatar = (Avatar) avatars.get(contact);
        if (avatar == null) {
            avatar = new Avatar(contact, ThemeManager.getInstance().getImage("/no_dp"));
            avatars.put(contact, avatar);
        }
        return avatar;
    }

    /**
     * @return the picture; a load starts when the contact's picture changed
     */
    public final synchronized Image getImage() {
        final String picture = contact.getPicture();
        if (picture == null ? url != null : !picture.equals(url)) {
            url = picture;
            if (picture == null) {
                new AvatarRefreshThread(this).start();
            } else {
                decoder = new ImageDecodeThread(this);
                decoder.start();
            }
        }
        return image;
    }

    final ImageDecodeThread getDecoder() {
        return decoder;
    }

    /**
     * A failed load of the current URL shows the placeholder.
     */
    final synchronized void reportError(final String failed) {
        if (failed.equals(url)) {
            new AvatarRefreshThread(this).start();
        }
    }

    static String getUrl(final Avatar avatar) {
        return avatar.url;
    }

    static int getSize(final Avatar avatar) {
        return avatar.size;
    }

    static void setImage(final Avatar avatar, final Image image) {
        avatar.image = image;
    }

    /**
     * Takes a decoded image unless its load was cancelled or the URL has changed since.
     */
    static void setImage(final Avatar avatar, final Image image, final String url) {
        synchronized (avatar) {
            if (avatar.decoder == Thread.currentThread() && !avatar.decoder.cancelled && url.equals(avatar.url)) {
                avatar.image = image;
            }
        }
    }

    static void finishLoad(final Avatar avatar) {
        synchronized (avatar) {
            if (avatar.decoder == Thread.currentThread()) {
                avatar.decoder = null;
            }
        }
    }
}
