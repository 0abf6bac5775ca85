package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AccountStatus;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.RecentChats;
import com.ralnerex.messenger.ThemeManager;

/**
 * The contact list: the groups and contacts of the display queue as one row each, contacts under
 * their expanded groups, one row selected; the most recent chats come first when the option is
 * on. The rows follow the model each time they are shown. Choosing a row is reported as TabEvent
 * id 32 with the row (a Contact or an ItemGroup); id 33 asks for a repaint. Keys 2-9 search by
 * first letter.
 */
public final class ContactList extends StyledItem {

    private final QuickSearch quickSearch;
    private final Vector rows = new Vector();
    private ItemGroup root;
    private TextLayoutCache lines;
    private Node selectedNode;
    private int selected;
    private boolean hideOffline;
    private int sortBy = -1;
    private int showBy = -1;

    public ContactList(final String id, final Navigator navigator) {
        super(id, navigator);
        setStyle(1);
        setBackgroundVisible(true);
        quickSearch = new QuickSearch(this);
    }

    /**
     * Groups and sorts the contacts again when the sort or name option changed, then shows the
     * rows with the offline contacts hidden or not.
     */
    public final void setListOptions(final int sortBy, final int showBy, final boolean hideOffline) {
        this.hideOffline = hideOffline;
        if (sortBy != this.sortBy || showBy != this.showBy) {
            this.sortBy = sortBy;
            this.showBy = showBy;
            // regroups the display queue and calls refresh
            MessengerApp.getInstance().regroupBuddyList(sortBy, showBy);
        } else {
            refresh();
        }
    }

    public final boolean isHidingOffline() {
        return hideOffline;
    }

    /**
     * Builds the rows again from the model and shows them.
     */
    public final void refresh() {
        layout();
    }

    /**
     * Takes the rows from the model, keeping the selected row when it is still shown.
     */
    private void rebuild() {
        final Node previous = selectedNode;
        final ItemGroup queue = MessengerApp.getInstance().getBuddyList();
        if (queue != root) {
            root = queue;
            lines = new TextLayoutCache(root);
        }
        rows.removeAllElements();
        if (MessengerApp.getInstance().getOptions().isShowRecentChats()) {
            final ItemGroup recent = RecentChats.getInstance().getChatList();
            rows.addElement(recent);
            if (recent.isExpanded()) {
                addRows(recent);
            }
        }
        addRows(root);
        final int index = selectedNode == null ? -1 : rows.indexOf(selectedNode);
        if (index >= 0) {
            selected = index;
        } else if (selected >= rows.size()) {
            selected = Math.max(0, rows.size() - 1);
        }
        selectedNode = getSelected();
        // a row that came or went by presence moves the selection: the soft keys follow it
        if (selectedNode != previous) {
            MessengerApp.getInstance().getScreens().updateSoftKeys();
        }
    }

    private void addRows(final ItemGroup group) {
        for (final Enumeration e = group.elements(); e.hasMoreElements();) {
            final Node node = (Node) e.nextElement();
            if (node instanceof ItemGroup) {
                rows.addElement(node);
                if (((ItemGroup) node).isExpanded()) {
                    addRows((ItemGroup) node);
                }
            } else if (!hideOffline || ((Contact) node).getStatus() != AccountStatus.OFFLINE) {
                rows.addElement(node);
            }
        }
    }

    /**
     * @return the selected row, or null when the list is empty
     */
    public final Node getSelected() {
        return selected < rows.size() ? (Node) rows.elementAt(selected) : null;
    }

    /**
     * Opens or closes the selected group.
     */
    public final void toggleSelected() {
        final Node node = getSelected();
        if (node instanceof ItemGroup) {
            ((ItemGroup) node).setExpanded(!((ItemGroup) node).isExpanded());
            refresh();
        }
    }

    public final boolean isAtFirst() {
        return selected == 0;
    }

    public final boolean isAtLast() {
        return selected >= rows.size() - 1;
    }

    public final void selectFirst() {
        rebuild();
        select(0);
    }

    public final void selectLast() {
        rebuild();
        select(rows.size() - 1);
    }

    private void select(final int index) {
        selected = Math.max(0, index);
        selectedNode = getSelected();
        // scroll the row into view
        int top = 0;
        for (int i = 0; i < selected && i < rows.size(); i++) {
            top += rowHeight(i);
        }
        final int bottom = top + (selected < rows.size() ? rowHeight(selected) : 0);
        if (top < scrollY) {
            scrollY = top;
        } else if (bottom > scrollY + innerHeight) {
            scrollY = bottom - innerHeight;
        }
        scrollPosition = scrollY << 16;
        repaint();
    }

    /**
     * Selects the next contact after the selected row whose name starts with the letter.
     */
    public final void handleChar(final char c) {
        final String letter = String.valueOf(c).toLowerCase();
        for (int n = 1; n <= rows.size(); n++) {
            final int i = (selected + n) % rows.size();
            final Object node = rows.elementAt(i);
            if (node instanceof Contact && ((Contact) node).getDisplayName().toLowerCase().startsWith(letter)) {
                select(i);
                fireEvent(new TabEvent(this, 33, node));
                return;
            }
        }
    }

    private int indent(final int row) {
        int depth = 0;
        for (Node node = ((Node) rows.elementAt(row)).getParent(); node != null && node != root; node = node.getParent()) {
            depth++;
        }
        return depth * 8 + 2;
    }

    private Object[] rowItems(final int row) {
        return lines.getLines((Node) rows.elementAt(row), innerWidth - indent(row) - 2, hideOffline, 0);
    }

    private int rowHeight(final int row) {
        return resources.measureHeight(rowItems(row), 0) + 4;
    }

    public final void updateScrollLayout() {
        rebuild();
        int height = 0;
        for (int i = 0; i < rows.size(); i++) {
            height += rowHeight(i);
        }
        contentHeight = height;
        // The list fills its tab page down to the bottom of the tab bar and scrolls its rows
        // itself: it has no child components by which the page could grow.
        final Component page = getContainer();
        if (page != null && page.getContainer() != null) {
            setHeight(page.getContainer().innerHeight - page.offsetY - y);
        }
        updateBounds();
        if (scrollY > contentHeight - innerHeight) {
            scrollY = Math.max(0, contentHeight - innerHeight);
            scrollPosition = scrollY << 16;
        }
    }

    /**
     * Keys 2-9 and letters search, up and down move the selection inside the list, fire chooses
     * the row; anything else is left to the screen.
     */
    public final boolean handleKey(final int keyCode, final int action) {
        rebuild();
        if (keyCode >= ' ' && !quickSearch.handleKey(keyCode)) {
            repaint();
            return false;
        }
        if (action == Canvas.UP && selected > 0) {
            select(selected - 1);
            return false;
        }
        if (action == Canvas.DOWN && selected < rows.size() - 1) {
            select(selected + 1);
            return false;
        }
        if (action == Canvas.FIRE) {
            if (getSelected() != null) {
                fireEvent(new TabEvent(this, 32, getSelected()));
            }
            return false;
        }
        return true;
    }

    /**
     * A tap selects a row, a tap on the selected row chooses it; a drag scrolls the list.
     */
    public final void onDrag(final int x, final int y, final int type) {
        final boolean dragged = isScrolling();
        super.onDrag(x, y, type);
        if (type != 3 || dragged) {
            return;
        }
        rebuild();
        int top = offsetY - scrollY;
        for (int i = 0; i < rows.size(); i++) {
            final int h = rowHeight(i);
            if (y >= top && y < top + h) {
                if (!isFocused()) {
                    MessengerApp.getInstance().getScreens().focus(this);
                }
                if (i == selected) {
                    handleKey(-1, Canvas.FIRE);
                } else {
                    select(i);
                }
                return;
            }
            top += h;
        }
    }

    public final void paint(final Graphics g) {
        updateScrollLayout();
        super.paint(g);
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        g.clipRect(x + offsetX, y + offsetY, innerWidth, innerHeight);
        int top = y + offsetY - scrollY;
        for (int i = 0; i < rows.size() && top < y + offsetY + innerHeight; i++) {
            final Object[] items = rowItems(i);
            final int h = resources.measureHeight(items, 0) + 4;
            if (top + h > y + offsetY) {
                final boolean highlight = i == selected && isFocused();
                if (highlight) {
                    ThemeManager.drawGradient(g, x + offsetX, top, innerWidth, h, resources.getColor(ThemeManager.sharedColors),
                            resources.getColor(ThemeManager.deepColors));
                }
                resources.setTextColor(highlight ? 0xffffff : 0x000000);
                resources.drawItems(g, items, x + offsetX + indent(i), top + 2, false, false, 0);
            }
            top += h;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        quickSearch.paint(g);
    }
}
