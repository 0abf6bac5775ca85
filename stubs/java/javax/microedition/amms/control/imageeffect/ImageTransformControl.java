/*
 * Stand-in for the JSR-234 (AMMS) control of the same name, which MicroEmulator lacks: the size of
 * a MediaProcessor's image. Only the members unnamed.FileBrowser.scaleJpeg calls.
 */
package javax.microedition.amms.control.imageeffect;

import javax.microedition.media.Control;

public interface ImageTransformControl extends Control {

    int getSourceWidth();

    int getSourceHeight();

    /** @param rotation degrees, only 0 is supported by the stand-in */
    void setTargetSize(int width, int height, int rotation);
}
