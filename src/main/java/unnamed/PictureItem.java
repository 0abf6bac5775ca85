package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ServerEventHandler;
import com.ralnerex.messenger.ThemeManager;

/**
 * A display picture with a text beside it (or under it when centred): the own picture in the
 * settings, the picture of a contact on the profile. The picture at a URL is fetched through the
 * server (retrieve_file), or straight over HTTP when the server cannot get it. Choosing a
 * changeable picture is reported as TabEvent id 1.
 */
public final class PictureItem extends StyledItem implements Runnable {

    private final Label caption;
    private final Drawable spinner;
    private int size;
    private boolean centered;
    private boolean editable = true;
    private boolean loading;
    private Contact contact;
    /** URL of the picture shown. */
    private String url;
    /** URL whose data is awaited, or null. */
    private String requestedUrl;
    private Image image;
    private Image placeholder;

    public PictureItem(final String id, final String text, final Navigator navigator, final int size) {
        super(id, navigator);
        this.size = size;
        hasScrollbar = false;
        setStyle(3);
        setFocusable(true);
        caption = new Label(id + "_text", text, navigator);
        caption.setStyle(11);
        addItem(caption);
        spinner = new StateImage("spinner", 7);
    }

    /**
     * @return the edge of the square the picture is shown in: an eighth of the screen width per
     *         size step, starting at one eighth
     */
    private int edge() {
        return GameCanvas.getScreenWidth() * (size + 1) / 8;
    }

    public final void setSize(final int size) {
        this.size = size;
        placeholder = null;
        layout();
    }

    /**
     * A centred picture stands above its text, otherwise the text is at its right.
     */
    public final void setCentered(final boolean centered) {
        this.centered = centered;
        caption.setCentered(centered);
    }

    public final void setEditable(final boolean editable) {
        this.editable = editable;
    }

    public final boolean isEditable() {
        return editable;
    }

    /**
     * Another contact starts without a picture until its URL is set.
     */
    public final void setContact(final Contact contact) {
        if (contact != this.contact) {
            url = null;
            image = null;
            requestedUrl = null;
        }
        this.contact = contact;
    }

    public final Contact getContact() {
        return contact;
    }

    public final String getUrl() {
        return url;
    }

    /**
     * Shows the picture at the URL (null: none) and asks the server for it.
     */
    public final void setUrl(final String url) {
        this.url = url;
        image = null;
        requestedUrl = url;
        if (url != null) {
            final MessengerApp app = MessengerApp.getInstance();
            final ServerEventHandler handler = app.getEventHandler();
            final ServerConnection connection = app.getConnection();
            if (handler != null && connection != null) {
                handler.addFileListener(this);
                handler.addProxyListener(this);
                connection.retrieveFile(url, contact != null ? contact.getId() : "", edge(), "jpg");
            } else {
                load(url);
            }
        }
        repaint();
    }

    /**
     * Sets the URL whose data is awaited; null ignores an answer still on its way.
     */
    public final void setRequestedUrl(final String url) {
        requestedUrl = url;
    }

    /**
     * Shows the spinner until a picture arrives (an upload of the own picture).
     */
    public final void showLoading() {
        loading = true;
        repaint();
    }

    /**
     * Ends the spinner.
     */
    public final void hideLoading() {
        loading = false;
        repaint();
    }

    /**
     * Data fetched for a URL; taken when it is the awaited one.
     */
    public final void setData(final byte[] data, final String url) {
        if (url == null || !url.equals(requestedUrl)) {
            return;
        }
        requestedUrl = null;
        try {
            final Image fetched = Image.createImage(data, 0, data.length);
            final int edge = edge();
            // The longer side is scaled to the edge.
            image = fetched.getWidth() >= fetched.getHeight()
                    ? ThemeManager.scaleImage(fetched, edge, Math.max(1, edge * fetched.getHeight() / fetched.getWidth()))
                    : ThemeManager.scaleImage(fetched, Math.max(1, edge * fetched.getWidth() / fetched.getHeight()), edge);
            loading = false;
        } catch (IllegalArgumentException e) {
            // not a picture: the placeholder stays
        }
        repaint();
    }

    /**
     * Fetches the URL straight over HTTP, when it is the awaited one (the server could not get
     * it).
     */
    public final void load(final String url) {
        if (url != null && url.equals(requestedUrl)) {
            new Thread(this).start();
        }
    }

    public final void run() {
        final String wanted = requestedUrl;
        try {
            setData(NetUtil.load(wanted, false), wanted);
        } catch (IOException e) {
            requestedUrl = null;
        } catch (SecurityException e) {
            requestedUrl = null;
        }
    }

    public final void updateScrollLayout() {
        final int edge = edge();
        if (centered) {
            caption.setX(0);
            caption.setWidth(innerWidth);
            caption.setY(edge + 4);
            contentHeight = edge + 4 + caption.getHeight();
        } else {
            caption.setX(edge + 6);
            caption.setWidth(innerWidth - edge - 6);
            caption.setY(Math.max(0, (edge - caption.getHeight()) / 2));
            contentHeight = Math.max(edge, caption.getHeight());
        }
    }

    public final boolean handleKey(final int keyCode, final int action) {
        if (action == Canvas.FIRE && editable) {
            fireEvent(new TabEvent(this, 1, null));
            return false;
        }
        return true;
    }

    /**
     * A tap focuses the picture, a tap on the focused picture chooses it.
     */
    public final void onDrag(final int x, final int y, final int type) {
        if (type == 3) {
            if (isFocused()) {
                handleKey(-1, Canvas.FIRE);
            } else {
                MessengerApp.getInstance().getScreens().focus(this);
            }
        }
    }

    public final void paint(final Graphics g) {
        super.paint(g);
        final int edge = edge();
        final int left = x + offsetX + (centered ? (innerWidth - edge) / 2 : 0);
        final int top = y + offsetY;
        if (image != null) {
            g.drawImage(image, left + (edge - image.getWidth()) / 2, top + (edge - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            if (placeholder == null) {
                final Image noPicture = ThemeManager.getInstance().getImage("/no_dp");
                placeholder = noPicture == null ? null : ThemeManager.scaleImage(noPicture, edge, edge);
            }
            if (placeholder != null) {
                g.drawImage(placeholder, left, top, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (loading) {
            spinner.draw(g, left + (edge - spinner.getWidth()) / 2, top + (edge - spinner.getHeight()) / 2);
        }
    }
}
