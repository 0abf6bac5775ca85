package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerApp;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The advertising banner: a text or an image the server sends, shown in front of the popups
 * until its display time has passed or it is closed. FIRE opens the banner's link. Banners are
 * shown only while ads are enabled, i.e. for users who have not paid.
 */
public final class Overlay extends PopupItem {

    private final Label text;
    private Image image;
    private Hashtable banner;
    private byte[] imageData;
    private String link;
    private String bannerId;
    private int timeoutSeconds;
    private long hideAt;
    private boolean adsEnabled = true;

    public Overlay() {
        super("overlay", null, null);
        lockLayout();
        text = new Label("", "", null);
        text.setFocusable(false);
        text.setAlignment(2);
        addItem(text);
    }

    /** Sizes the banner to width and centres it horizontally, its middle at height y. */
    public final void place(int width, int y) {
        setX((GameCanvas.getScreenWidth() - width) / 2);
        setWidth(width);
        setY(y - height / 2);
    }

    public final void showBanner(Hashtable banner) {
        image = null;
        imageData = null;
        text.setText((String) banner.get("text"));
        show(banner);
    }

    public final void showBannerImage(byte[] data, Hashtable banner) {
        image = Image.createImage(data, 0, data.length);
        imageData = data;
        text.setText("");
        show(banner);
    }

    private void show(Hashtable banner) {
        if (!adsEnabled) {
            return;
        }
        this.banner = banner;
        link = (String) banner.get("link");
        updateLayout();
        if (image != null && image.getHeight() + 6 > height) {
            setHeight(image.getHeight() + 6);
        }
        hideAt = timeoutSeconds > 0 ? GameCanvas.getElapsedTime() + timeoutSeconds * 1000L : 0;
        MessengerApp.getInstance().getScreens().setOverlay(this);
    }

    /**
     * The banner held, as an offer for the contact list (area 0) or the exit dialog (area 1);
     * both get the same banner. Null without a banner or with ads off.
     */
    public final Offer getOffer(int area) {
        return banner == null || !adsEnabled ? null : new Offer(banner, imageData);
    }

    public final void hideBanner() {
        hide();
    }

    /** The banner with this id has been served; it is no longer asked for. */
    public final void removeBanner(String id) {
        if (id != null && id.equals(bannerId)) {
            bannerId = null;
        }
    }

    public final void hide() {
        hideAt = 0;
        if (MessengerApp.hasInstance()) {
            MessengerApp.getInstance().getScreens().getPopups().removeItem(this);
        }
    }

    /** Display time of the next banner in seconds; 0 keeps it until closed. */
    public final void setTimeout(int seconds) {
        timeoutSeconds = seconds;
    }

    /** The banner asked for, or null. */
    public final void setBannerId(String id) {
        bannerId = id;
    }

    public final void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
        if (!enabled) {
            hide();
        }
    }

    public final boolean handleKey(int keyCode, int gameAction) {
        if (gameAction == 8 && link != null) {
            try {
                AppMIDlet.getInstance().platformRequest(link);
            } catch (Exception e) {
                // the platform cannot open the link; the banner stays
            }
            return false;
        }
        return super.handleKey(keyCode, gameAction);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (image != null) {
            g.drawImage(image, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (hideAt > 0 && GameCanvas.getElapsedTime() > hideAt) {
            hide();
        }
    }
}
