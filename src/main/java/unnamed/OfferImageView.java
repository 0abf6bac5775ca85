/*
 * Shows the image of an offer, taken once at construction, horizontally centred with a two-pixel
 * margin above and below; an offer without an image gives a zero-height item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image offer shown in a dialog: the banner image, centred.
 */
public final class OfferImageView extends StyledItem {

    private final Image image;

    public OfferImageView(final Offer offer) {
        super("offer", null);
        image = offer.getImage();
        hasScrollbar = false;
        setStyle(11);
        setHeight(image == null ? 0 : image.getHeight() + 4);
    }

    public final void paint(final Graphics g) {
        super.paint(g);
        if (image != null) {
            // Example: width 120 and an image 100 wide draw the image at x + 10.
            g.drawImage(image, x + (width - image.getWidth()) / 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
