package com.ralnerex.messenger;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * This class performs the cleanup job when a player has reached the end of
 * its media or has been stopped.
 */
final class PlayerEventListener implements PlayerListener {

    /**
     * Frees the player's resources once it ends or stops; other events are ignored.
     */
    public void playerUpdate(final Player player,
                             final String event,
                             final Object eventData) {
        if (PlayerListener.END_OF_MEDIA.equals(event)
                || PlayerListener.STOPPED.equals(event)) {
            player.deallocate();
        }
    }
}
