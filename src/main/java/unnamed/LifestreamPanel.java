/*
 * Lifestream feed panel made of a fixed post button followed by one item per lifestream entry.
 * requestRefresh and refresh only move a shared timer forward. When the timer fires, rebuildItems
 * replaces all rows, restores focus and drops the timer, so the next request starts a new one. The
 * panel's monitor guards all timer state.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

public final class LifestreamPanel extends StyledItem {

    private LifestreamController lifestream;

    private static final long REFRESH_DELAY = 1000;
    private RefreshTimer refreshTimer;
    /**
     * Counts the rebuilds done so far; 0 means the panel has never been rebuilt.
     */
    private int refreshCount;
    /**
     * Counts the requests since the last rebuild and is reset to 0 when a rebuild ends.
     */
    private int pendingUpdates = 0;

    private Label postButton;
    private TwoLineTextItem host;

    public LifestreamPanel(final String id,
                           final TwoLineTextItem host,
                           final Navigator parent) {
        super(id, parent);
        setStyle(1);
        setBackgroundVisible(true);
        this.host = host;
        this.lifestream = MessengerApp.getInstance().getLifestream();
        lifestream.addListener(this);

        final ThemeManager theme = ThemeManager.getInstance();
        postButton = new Label("post_lifestream_button",
                theme.getText("%TXT_WHATS_ON_MIND%"),
                MessengerApp.getInstance().getNavigator());
        postButton.setFocusable(true);
        postButton.setBackgroundColor(0x999999);
        postButton.setColor(0x999999);
        postButton.layout();

        addItem(postButton);
    }

    public final synchronized void requestRefresh() {
        ++pendingUpdates;
        scheduleRefresh();
    }

    public final synchronized void refresh() {
        scheduleRefresh();
    }

    /**
     * Reuses items cached in the lifestream per entry id and keeps focus on the entry that was
     * focused before.
     */
    private synchronized void rebuildItems() {
        ++refreshCount;
        LifestreamPost selected = null;

        Component component;
        if ((component = MessengerApp.getInstance()
                .getScreens().getFocused()) != null
                && component instanceof LifestreamItem) {
            selected = ((LifestreamItem) component).getPost();
        }

        Component focused = null;
        Enumeration e = lifestream.getEntries().elements();
        Navigator navigator = MessengerApp.getInstance().getNavigator();
        Vector items = new Vector();
        while (e.hasMoreElements()) {
            LifestreamPost entry = (LifestreamPost) e.nextElement();
            LifestreamItem item;
            if ((item = lifestream.getAttachment(entry.getId())) == null) {
                item = new LifestreamEntryItem(entry, navigator);
                lifestream.putAttachment(entry.getId(), item);
            }
            if (entry.equals(selected)) {
                focused = item;
            }
            items.addElement(item);
        }

        removeAllItems();
        addItem(postButton);
        for (int i = 0; i < items.size(); ++i) {
            addItem((Component) items.elementAt(i));
        }

        updateScrollLayout();

        // When no entry was focused before, focus goes to the first child, which is the post
        // button.
        if (focused == null && !getChildren().isEmpty()) {
            focused = (Component) getChildren().firstElement();
        }
        MessengerApp.getInstance().getScreens().setCurrentView(focused);

        cancelRefresh();

        // Only 1 or 2 pending updates mark the host busy; 0, or 3 and more, do not.
        if (pendingUpdates > 0 && pendingUpdates < 3) {
            host.markBusy();
        }

        pendingUpdates = 0;
    }

    /**
     * Each call sets the fire time 1000 ms ahead, so a burst of requests leads to one rebuild
     * after the burst ends. Before the first rebuild, more than 5 pending updates make the timer
     * fire at once; for example, the sixth requestRefresh fires immediately.
     */
    private synchronized void scheduleRefresh() {
        final long time = System.currentTimeMillis() + REFRESH_DELAY;
        if (refreshTimer == null) {
            refreshTimer = new RefreshTimer(new RefreshTask(this));
            refreshTimer.setFireTime(time);
            refreshTimer.start();
        } else if (refreshCount == 0 && pendingUpdates > 5) {
            refreshTimer.setFireTime(System.currentTimeMillis());
        } else {
            refreshTimer.setFireTime(time);
        }
    }

    /**
     * The list fills its tab page down to the bottom of the tab bar and scrolls its rows itself:
     * rows come and go long after the bar laid the page out.
     */
    public final void updateScrollLayout() {
        super.updateScrollLayout();
        final Component page = getContainer();
        if (page != null && page.getContainer() != null) {
            // With the page's container innerHeight at 300, the page's offsetY at 20 and this
            // panel's y at 40, the height becomes 240.
            setHeight(page.getContainer().innerHeight - page.offsetY - y);
        }
    }

    private synchronized void cancelRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Static entry point that runs the rebuild under the panel's lock.
     */
    static void doRebuild(LifestreamPanel panel) {
        panel.rebuildItems();
    }
}
