package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * An advertisement offered to the user, made from a banner the server sent: a text offer (type 0)
 * or an image offer (type 1), each with the link it opens.
 */
public final class Offer {

    private final Hashtable banner;

    private final byte[] imageData;

    /**
     * @param banner the banner fields: "type" ("1" text, "2" image), "link", "text", "banner_id"
     * @param imageData the encoded banner image of an image banner, else null
     */
    public Offer(final Hashtable banner, final byte[] imageData) {
        this.banner = banner;
        this.imageData = imageData;
    }

    /**
     * @return 0 for a text offer, 1 for an image offer
     */
    public final int getType() {
        return "2".equals(banner.get("type")) ? 1 : 0;
    }

    public final String getLink() {
        return (String) banner.get("link");
    }

    public final String getText() {
        return (String) banner.get("text");
    }

    /**
     * @return the banner image, or null for a text offer or undecodable data
     */
    public final Image getImage() {
        if (imageData == null) {
            return null;
        }
        try {
            return Image.createImage(imageData, 0, imageData.length);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }
}
