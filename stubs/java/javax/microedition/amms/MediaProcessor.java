/*
 * Stand-in for the JSR-234 (AMMS) interface of the same name, which MicroEmulator lacks. Only the
 * members unnamed.FileBrowser.scaleJpeg calls; GlobalManager hands out the working ImageProcessor.
 */
package javax.microedition.amms;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;

public interface MediaProcessor extends Controllable {

    void setInput(InputStream input, int length) throws MediaException;

    void setOutput(OutputStream output);

    /** Processes the whole input into the output and returns when done. */
    void complete() throws MediaException;
}
