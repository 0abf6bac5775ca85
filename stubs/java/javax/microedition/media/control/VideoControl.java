/*
 * Plain stand-in for the MMAPI (JSR-135) VideoControl, which MicroEmulator's MMAPI subset lacks;
 * the camera stand-in javax.microedition.media.CapturePlayer implements it. Only the members the
 * camera view calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Display mode: the video is drawn straight onto a Canvas passed to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    /** @param imageType an encoding from "video.snapshot.encodings", or null for the default */
    byte[] getSnapshot(String imageType) throws MediaException;
}
