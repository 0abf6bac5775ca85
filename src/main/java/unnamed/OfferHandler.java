package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import com.ralnerex.messenger.AppMIDlet;

/**
 * Opens offers the user chose to visit.
 */
public final class OfferHandler {

    private OfferHandler() {
    }

    /**
     * Opens the offer's link in the phone's browser; without an offer or link nothing happens.
     */
    public static void show(final Offer offer) {
        if (offer == null || offer.getLink() == null) {
            return;
        }
        try {
            AppMIDlet.getInstance().platformRequest(offer.getLink());
        } catch (final ConnectionNotFoundException e) {
        }
    }
}
