package unnamed;

import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeManager;
import java.util.Vector;

/**
 * Provides simple visual 2-line item.
 */
public class TwoLineTextItem extends StyledItem {

    private Object[] topItems;
    private Object[] bottomItems;
    private int topWidth;
    private int topPadding;
    private int bottomWidth;
    private int bottomPadding;
    private int topHeight;
    private int bottomHeight;
    private String title;
    private String subtitle;
    protected Component lastFocused;
    /** Optional data storage*/
    private Object tag;
    private String filter = null;
    /** True while the item is marked busy */
    private boolean busy = false;
    private boolean timing = false;
    private long busySince;

    /** Sub items of this item */
    private final Vector items;

    
    /**
     * Default constructor
     * @param id name of item
     * @param text1 label
     * @param text2 label
     * @param navigator <code>Navigator</code> owner
     */
    public TwoLineTextItem(String id, String text1, String text2, Navigator navigator) {
        super(id, navigator);
        setStyle(1);
        setBackgroundVisible(true);
        // The raw texts are kept so that setFilter can lay out again from them.
        setTexts(text1, text2);
        items = new Vector();
    }

    /**
     * Explicitly sets texts for this item.
     * @param text1 top text
     * @param text2 bottom text
     */
    public final void setTexts(String text1, String text2) {
        this.title = text1;
        this.subtitle = text2;
        layoutTexts(text1, text2);
    }

    /**
     * Performs chunking and wrapping of both texts
     * @param text1 top text
     * @param text2 bottom text
     */
    private void layoutTexts(String text1, String text2) {
        ThemeManager tm = ThemeManager.getInstance();
        topItems = new RichText(text1).toItems(false);
        // The top part gets 10 px on top of the measured value, and the bottom part gets 2 px.
        topWidth = tm.measureTotalWidth(topItems, 0) + 10;
        topPadding = 5;

        topHeight = tm.measureHeight(topItems, 0);

        bottomItems = new RichText(text2).toItems(false);
        bottomWidth = tm.measureTotalWidth(bottomItems, 0) + 2;
        bottomPadding = 1;

        bottomHeight = tm.measureHeight(bottomItems, 0);
    }

    /**
     * Replaces the leading format command of the top text with
     * an "i" command carrying the given value.
     * 
     * @param filter value to insert or null to restore the original text
     */
    public final void setFilter(String filter) {
        // Layout is redone only when the filter changes; setting the same value again, or null
        // twice, does nothing.
        if ((filter != null && !filter.equals(this.filter)) || (filter == null && this.filter != null)) {
            this.filter = filter;

            if (filter != null) {
                // The first command, up to the second '`', is replaced: "`b`Alice" with filter "5"
                // becomes "`i5`Alice". With fewer than two '`', the whole title follows the new
                // command.
                int lastCommandStart = title.indexOf("`", title.indexOf("`") + 1);
                String fadedTitle = "`i" + filter + "`" + title.substring(lastCommandStart + 1);
                layoutTexts(fadedTitle, subtitle);
            } else {
                //reset filter
                layoutTexts(title, subtitle);
            }
        }
    }

    public void setParent(Component parent) {
        super.setParent(parent);
        // Only the first parent becomes the remembered focus; setFocused can replace it later.
        if (lastFocused == null) {
            lastFocused = parent;
        }
    }

    public final Object[] getTopItems() {
        return topItems;
    }

    public final Object[] getBottomItems() {
        return bottomItems;
    }

    public final int getTopWidth() {
        return topWidth;
    }

    public final int getBottomWidth() {
        return bottomWidth;
    }

    public final int getTopPadding() {
        return topPadding;
    }

    public final int getBottomPadding() {
        return bottomPadding;
    }

    public final int getTopHeight() {
        return topHeight;
    }

    public final int getBottomHeight() {
        return bottomHeight;
    }

    public Component getFocused() {
        return lastFocused;
    }

    public final void setFocused(Component component) {
        lastFocused = component;
    }

    public final Object getData() {
        return tag;
    }

    public final void setData(Object tag) {
        this.tag = tag;
    }
    
    /**
     * Returns if the item is busy
     */
    public final boolean isBusy() {
        // Only markBusy turns on the 3500 ms expiry. setBusy(false) leaves it on, so a later
        // setBusy(true) still expires.
        if (timing && elapsedSinceBusy() > 3500) {
            // reset busy flag if no longer busy (in case of errors or hangs)
            busy = false;
            timing = false;
            busySince = 0;
        }
        
        return busy;
    }

    /**
     * Sets if the item is busy
     */
    public final void setBusy(boolean busy) {
        this.busy = busy;
        if (busy) {
            // Each setBusy(true) restarts the timeout from now.
            this.busySince = GameCanvas.getElapsedTime();
        }
    }

    /**
     * Marks item as busy for 3.5 seconds at most
     */
    public final void markBusy() {
        setBusy(true);
        timing = true;
    }

    /**
     * Returns how many miliseconds pasted since busy was set
     */
    public final int elapsedSinceBusy() {
        return (int) (GameCanvas.getElapsedTime() - busySince);
    }

    /**
     * Puts another vector in place of the children, e.g. a chat's participants for its messages.
     * A remembered focus that is not among them gives way to the last of them.
     */
    public final void setChildren(Vector children) {
        this.children = children;
        for (int i = 0; i < children.size(); i++) {
            ((Component) children.elementAt(i)).setParent(this);
        }
        if (!children.contains(lastFocused) && !children.isEmpty()) {
            lastFocused = (Component) children.lastElement();
        }
    }

    /**
     * Returns vector of sub items.
     * @return vector of items
     */
    public final Vector getItems() {
        return items;
    }
}
