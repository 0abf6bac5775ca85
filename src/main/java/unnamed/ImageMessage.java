package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

/**
 * A chat message that shows a picture under its header: either a picture at hand or one at a web
 * address, which is fetched when the user asks for it (Download).
 */
public final class ImageMessage extends Message implements ChatActionItem, Runnable {

    private final String url;
    private Image image;
    private boolean used;

    public ImageMessage(final Navigator navigator, final ClientInfo context, final int type, final Object sender, final long stamp, final Image image) {
        super("", navigator, context, type, sender, stamp);
        this.url = null;
        this.image = ThemeManager.fitToScreen(image);
        this.used = true;
    }

    /**
     * The address is shown as the text until the picture has been fetched.
     */
    public ImageMessage(final Navigator navigator, final ClientInfo context, final int type, final Object sender, final long stamp, final String url) {
        super(url, navigator, context, type, sender, stamp);
        this.url = url;
    }

    /**
     * Whether a text ends in the web address of a picture (http, .jpg, .jpeg, .png or .gif, with
     * nothing after it).
     */
    public static boolean isImageUrl(final String text) {
        final int start = text.indexOf("http://");
        if (start == -1) {
            return false;
        }
        final String address = text.substring(start).toLowerCase();
        if (address.indexOf(' ') != -1 || address.indexOf('\n') != -1) {
            return false;
        }
        return address.endsWith(".jpg") || address.endsWith(".jpeg") || address.endsWith(".png") || address.endsWith(".gif");
    }

    public final boolean isDownloaded() {
        return image != null;
    }

    public final boolean isUsed() {
        return used;
    }

    /**
     * Starts fetching the picture, once.
     */
    public final void activate() {
        if (!used) {
            used = true;
            new Thread(this).start();
        }
    }

    /**
     * Fetches and decodes the picture; after a failure the download can be started again.
     */
    public final void run() {
        try {
            final byte[] data = NetUtil.load(url, false);
            final Image fetched = Image.createImage(data, 0, data.length);
            image = ThemeManager.fitToScreen(fetched);
            setText(getText());
            if (getContainer() != null) {
                getContainer().layout();
            }
            MessengerApp.getInstance().getScreens().updateSoftKeys();
        } catch (IOException e) {
            used = false;
        } catch (IllegalArgumentException e) {
            used = false;
        } catch (SecurityException e) {
            used = false;
        }
        repaint();
    }

    /**
     * Makes room for the picture below the text.
     */
    protected final void layoutLines() {
        super.layoutLines();
        if (image != null) {
            lineHeight += image.getHeight() + 2;
            textHeight += image.getHeight() + 2;
        }
    }

    public final void paint(final Graphics g) {
        super.paint(g);
        if (image != null) {
            g.drawImage(image, x + offsetX, y + height - image.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
        }
    }
}
