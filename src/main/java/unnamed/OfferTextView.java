package unnamed;

/**
 * A text offer shown in a dialog: the text of the offer, centred.
 */
public final class OfferTextView extends Label {

    public OfferTextView(final Offer offer) {
        super("offer", offer.getText() == null ? "" : "`c0066cc`" + offer.getText(), null);
        setCentered(true);
    }
}
