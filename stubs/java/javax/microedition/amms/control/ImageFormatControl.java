/*
 * Stand-in for the JSR-234 (AMMS) control of the same name, which MicroEmulator lacks: the output
 * format of a MediaProcessor. Only the members unnamed.FileBrowser.scaleJpeg calls.
 */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

public interface ImageFormatControl extends Control {

    void setFormat(String format);

    void setParameter(String parameter, String value);

    int setParameter(String parameter, int value);
}
