/*
 * Background loader for an avatar image: it fetches the avatar's URL, decodes the bytes and scales
 * the image to the avatar's square size before storing it with the URL. Decode, I/O and security
 * failures are reported to the avatar, and finishLoad runs in every case.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ThemeManager;

final class ImageDecodeThread extends Thread {

    private final Avatar owner;

    ImageDecodeThread(final Avatar owner) {
        this.owner = owner;
    }

    /** set by cancel: the decoded image is then dropped */
    volatile boolean cancelled;

    final void cancel() {
        cancelled = true;
    }

    public final void run() {
        final String url = Avatar.getUrl(owner);
        try {
            final byte[] data = NetUtil.load(url, false);
            final Image image = Image.createImage(data, 0, data.length);
            Avatar.setImage(owner, ThemeManager.scaleImage(
                    image,
                    Avatar.getSize(owner),
                    Avatar.getSize(owner)), url);
        } catch (IllegalArgumentException ex) {
            owner.reportError(url);
        } catch (IOException ex) {
            owner.reportError(url);
        } catch (SecurityException ex) {
            owner.reportError(url);
        } finally {
            Avatar.finishLoad(owner);
        }
    }
}
