package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ImageCache;

/**
 * The picture of the contact a chat is with, drawn beside the chat. While the avatar has no
 * picture yet the blank image of the cache stands in.
 */
public final class AvatarItem implements Drawable {

    private final Avatar avatar;
    private final ImageCache cache;

    public AvatarItem(final Avatar avatar, final ImageCache cache) {
        this.avatar = avatar;
        this.cache = cache;
    }

    private Image current() {
        final Image image = avatar.getImage();
        return image != null ? image : cache.getBlankImage();
    }

    public final void draw(final Graphics g, final int x, final int y) {
        g.drawImage(current(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int getWidth() {
        return current().getWidth();
    }

    public final int getHeight() {
        return current().getHeight();
    }
}
