/*
 * Background job that sets an avatar back to the bundled placeholder image and then cancels any
 * decode in progress. The image is set while holding the avatar's lock, and the cancel runs under
 * the application lock. If the placeholder cannot be read, the IOException ends the run before the
 * cancel.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MessengerApp;

final class AvatarRefreshThread extends Thread {

    private final Avatar owner;

    AvatarRefreshThread(final Avatar owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            synchronized (owner) {
                Avatar.setImage(owner, Image.createImage("/no_dp.png"));
            }

            synchronized (MessengerApp.getInstance().getLock()) {
                if (owner.getDecoder() != null) {
                    owner.getDecoder().cancel();
                }
            }
        } catch (IOException ex) {
        }
    }
}
