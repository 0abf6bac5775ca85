/*
 * Stand-in for the JSR-234 (AMMS) class of the same name, which MicroEmulator lacks. Only what
 * unnamed.FileBrowser.scaleJpeg calls: a MediaProcessor for still images, which really decodes,
 * scales and encodes with MIDP Image calls (see ImageProcessor).
 */
package javax.microedition.amms;

import javax.microedition.media.MediaException;

public class GlobalManager {

    private GlobalManager() {
    }

    /**
     * @param contentType type of the input, an image type such as "image/jpeg"
     * @throws MediaException for any other type
     */
    public static MediaProcessor createMediaProcessor(String contentType) throws MediaException {
        if (contentType == null || !contentType.startsWith("image/")) {
            throw new MediaException("unsupported content type: " + contentType);
        }
        return new ImageProcessor();
    }
}
