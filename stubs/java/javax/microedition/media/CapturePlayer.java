/*
 * Stand-in for the phone's camera, which MicroEmulator lacks: the player Manager hands out for a
 * "capture://" locator, with its VideoControl (the stand-in interface of that name). It draws
 * nothing on the canvas; a snapshot is a plain picture (sky, sun, grass and the time of day),
 * 320x240, made with Java SE's image classes in the encoding asked for, e.g. "encoding=jpeg"
 * (null: the first of "video.snapshot.encodings").
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl {

    private int state = UNREALIZED;

    public void realize() {
        state = Math.max(state, REALIZED);
    }

    public void prefetch() {
        state = Math.max(state, PREFETCHED);
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = Math.min(state, PREFETCHED);
    }

    public void deallocate() {
        state = Math.min(state, REALIZED);
    }

    public void close() {
        state = CLOSED;
    }

    /**
     * Returns 0 and moves nothing in every state; an MMAPI Player throws IllegalStateException
     * when unrealized or closed.
     */
    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/raw";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so none ever gets an event; an MMAPI Player posts events such as
     * STARTED, STOPPED and CLOSED to them.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        String type = imageType != null ? imageType : System.getProperty("video.snapshot.encodings", "encoding=png").split(" ")[0];
        String encoding = "png";
        int width = 320;
        int height = 240;
        for (String parameter : type.split("&")) {
            if (parameter.startsWith("encoding=")) {
                encoding = parameter.substring("encoding=".length());
            }
        }
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(0x87ceeb));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x3c9a3c));
        g.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
        g.setColor(Color.YELLOW);
        g.fillOval(width * 2 / 3, height / 8, height / 4, height / 4);
        g.setColor(Color.BLACK);
        g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 8, height - 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(picture, encoding, out)) {
                throw new MediaException("unsupported encoding: " + encoding);
            }
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}
