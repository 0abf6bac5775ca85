package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

/**
 * The camera viewfinder: it shows the camera picture on the canvas and takes a snapshot. The
 * snapshot is reported as TabEvent id 1 with the given data and the preview image as extra; its
 * bytes stay here until they are sent or the view is closed. The data of the view is the contact
 * the snapshot is for.
 */
public final class CameraView extends StyledItem {

    private int viewWidth;
    private int viewHeight;
    private Player player;
    private VideoControl video;
    private byte[] imageData;
    private Image image;

    public CameraView(final String id, final Navigator navigator) {
        super(id, navigator);
        hasScrollbar = false;
        setStyle(11);
        setFocusable(true);
    }

    /**
     * Sets the size of the camera picture; without it the picture fills the view.
     */
    public final void setViewSize(final int width, final int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public final void setContact(final Contact contact) {
        setData(contact);
    }

    /**
     * Drops a previous snapshot and shows the camera picture.
     */
    public final void start() {
        clear();
        release();
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MessengerApp.getInstance().getCanvas());
            final int w = viewWidth > 0 ? viewWidth : innerWidth;
            final int h = viewHeight > 0 ? viewHeight : innerHeight;
            video.setDisplayLocation(-toLocalX(0) + offsetX + (innerWidth - w) / 2, -toLocalY(0) + offsetY + (innerHeight - h) / 2);
            video.setDisplaySize(w, h);
            video.setVisible(true);
            player.start();
        } catch (MediaException e) {
            release();
        } catch (IOException e) {
            release();
        } catch (SecurityException e) {
            release();
        }
        repaint();
    }

    /**
     * Takes a snapshot in the first encoding the device offers, stops the camera and reports the
     * snapshot with the given data.
     */
    public final void capture(final String eventData) {
        if (video == null) {
            return;
        }
        try {
            String encoding = System.getProperty("video.snapshot.encodings");
            if (encoding != null && encoding.indexOf(' ') != -1) {
                encoding = encoding.substring(0, encoding.indexOf(' '));
            }
            imageData = video.getSnapshot(encoding);
            image = ThemeManager.fitToScreen(Image.createImage(imageData, 0, imageData.length));
        } catch (MediaException e) {
            clear();
        } catch (SecurityException e) {
            clear();
        } catch (IllegalArgumentException e) {
            clear();
        }
        release();
        if (image != null) {
            fireEvent(new TabEvent(this, 1, eventData, image));
        }
    }

    /**
     * Stops the camera and gives it back to the device.
     */
    public final void release() {
        if (video != null) {
            video.setVisible(false);
            video = null;
        }
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Stops the camera and drops the snapshot.
     */
    public final void close() {
        release();
        clear();
    }

    /**
     * Drops the snapshot, once it was sent or given up.
     */
    public final void clear() {
        imageData = null;
        image = null;
    }

    public final int getDataSize() {
        return imageData == null ? 0 : imageData.length;
    }

    public final byte[] getImageData() {
        return imageData;
    }

    /**
     * @return the snapshot scaled for showing, or null
     */
    public final Image getImage() {
        return image;
    }

    public final void paint(final Graphics g) {
        super.paint(g);
        // The camera draws over this area while it runs.
        final int w = viewWidth > 0 ? viewWidth : innerWidth;
        final int h = viewHeight > 0 ? viewHeight : innerHeight;
        g.setColor(0x000000);
        g.fillRect(x + offsetX + (innerWidth - w) / 2, y + offsetY + (innerHeight - h) / 2, w, h);
    }
}
