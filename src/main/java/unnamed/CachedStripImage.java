package unnamed;

import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.EmoticonRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loaded by path and released again after five minutes without drawing.
 * It can be used in two ways:
 *
 * plain path: the path contains no '/' and the whole image is used
 * as a single 20x20 frame.<br>
 *
 * strip path: the part after the last '/' is <code>x:y:width:height:frames</code>;
 * a piece of frames * width x height px at (x, y) is cut from the image found at the
 * part before the last '/' and drawn as a strip of <code>frames</code> frames,
 * each <code>width</code> px wide.<br>
 */
public final class CachedStripImage implements Drawable {

    /**
     * Each field is set only by the constructor: either parsed from a strip path or fixed to a
     * single 20x20 frame at (0, 0).
     */
    private final int frameWidth;
    private final int height;
    private final int offsetX;
    private final int offsetY;
    private Image image;
    private final String path;
    private int frameCount;
    private int frame;
    private long lastAccess = 0;
    /**
     * One slot per account index, sized from ClientInfo.getCount() when this object is built.
     */
    private String[] codes = new String[ClientInfo.getCount()];
    private boolean firstDraw = true;

    /**
     * Default constructor
     * @param path to the image
     */
    public CachedStripImage(String path) {
        int pos;
        // The last '/' is used, so the image path itself may contain '/'. For
        // "a/b.png/0:20:16:16:4" the image is "a/b.png", x 0, y 20, 16x16 px, 4 frames. A missing
        // ':' or a non-numeric field throws while parsing.
        if ((pos = path.lastIndexOf('/')) != -1) {
            this.path = path.substring(0, pos);
            int pos2 = path.indexOf(':', pos + 1);
            offsetX = Integer.parseInt(path.substring(pos + 1, pos2));
            pos = pos2 + 1;
            pos2 = path.indexOf(':', pos + 1);
            offsetY = Integer.parseInt(path.substring(pos, pos2));
            pos = pos2 + 1;
            pos2 = path.indexOf(':', pos + 1);
            frameWidth = Integer.parseInt(path.substring(pos, pos2));
            pos = pos2 + 1;
            pos2 = path.indexOf(':', pos + 1);
            height = Integer.parseInt(path.substring(pos, pos2));
            frameCount = Integer.parseInt(path.substring(pos2 + 1));
        } else {
            frameWidth = 20;
            height = 20;
            frameCount = 1;
            this.path = path;
            offsetX = 0;
            offsetY = 0;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // Stamped even when the image is not loaded yet, so the five-minute limit counts from the
        // last draw attempt.
        lastAccess = System.currentTimeMillis();
        
        if (image != null) {
            if (frameCount > 1) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // clipRect intersects with the current clip, so the drawn area is never wider than
                // the caller allowed. The clip is put back at the end.
                g.clipRect(x, clipY, frameWidth, clipHeight);
                if (firstDraw) {
                    // The frame advances every 256 ms: after 2000 ms, 2000 >> 8 = 7, and with 4
                    // frames that is frame 3.
                    frame = ((GameCanvas.getElapsedTime() >> 8) & 0xffff) % frameCount;
                }
                if (image != null) {
                    // Moving the strip left by frameWidth * frame places the chosen frame at x.
                    // Frame 2 of 16 px is drawn at x - 32.
                    g.drawImage(image, x - frameWidth * frame, y, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                if (image != null) {
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // Nothing is drawn until the loader has run load(); the next draw then shows the
            // image.
            EmoticonRegistry.enqueueLoad(this);
        }
    }

    public final void load() {
        if (image == null) {
            Image source = EmoticonRegistry.getEmoticonImage(path);
            // An image larger than one frame in either direction is cropped to the strip's
            // frameWidth * frameCount x height at the offsets. A smaller image, or null, is stored
            // as it is.
            int width = frameWidth * frameCount;
            if (source != null && (source.getWidth() > frameWidth || source.getHeight() > height)) {
                image = Image.createImage(width, height);
                Graphics g = image.getGraphics();
                // fill with a marker color that is made transparent afterwards
                g.setColor(0xffffffee);
                g.fillRect(0, 0, width, height);
                g.drawImage(source, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
                int[] rgb = new int[width * height];
                image.getRGB(rgb, 0, width, 0, 0, width, height);
                for (int i = 0; i < rgb.length; i++) {
                    if (rgb[i] == 0xffffffee) {
                        // With alpha enabled in createRGBImage, these pixels become fully
                        // transparent. Source pixels with exactly the marker value become
                        // transparent too.
                        rgb[i] = 0x000000;
                    }
                }
                image = Image.createRGBImage(rgb, width, height, true);
            } else {
                image = source;
            }
        }
    }

    public final boolean releaseIfStale() {
        // 300000 ms since the last draw. The image is queued for loading again on the next draw.
        if ((System.currentTimeMillis() - lastAccess) > 5 * 60 * 1000) {
            image = null;
            return true;
        }

        return false;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return frameWidth;
    }

    /**
     * Returns the code stored for the given account
     * @param forUser user info
     * @return stored code or null
     */
    public final String getCode(ClientInfo forUser) {
        return codes[forUser.getIndex()];
    }

    /**
     * Set cached code only if previous code was null
     * @param forUser user info
     * @param code new code to store
     * @return true if code was stored
     */
    public final boolean setCodeOnce(ClientInfo forUser, String code) {
        // The first non-null code stored for an account wins. Storing null leaves the slot open
        // for a later code.
        if (codes[forUser.getIndex()] != null) {
            return false;
        }

        codes[forUser.getIndex()] = code;
        return true;
    }
}
