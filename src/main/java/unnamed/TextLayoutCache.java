/*
 * Caches wrapped display lines for contact-list nodes in a table of RenderCache entries keyed by
 * node. getLines resolves a wrapper item to the node it wraps so that both share one entry,
 * registers this cache as that node's change listener and leaves the layout to the entry.
 * invalidate marks an entry stale. layoutText builds the lines: a contact gets icon tokens before
 * its name, and a group gets a tree icon and an optional count that stays on its own last line
 * when the title wraps.
 */
package unnamed;

import java.util.Hashtable;

import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeManager;

public final class TextLayoutCache {
    private Hashtable cache = new Hashtable();

    public TextLayoutCache(final ItemGroup itemGroup) {
        // Registers this cache as the change listener of the given group.
        itemGroup.setChangeListener(this);
    }

    public final void clear() {
        this.cache.clear();
    }

    public final Object[] getLines(final Node node, final int width, final boolean excludeOffline, int cell) {
        // Looks up the node itself first and then, for a wrapper, the node it wraps. A new entry
        // is keyed by the wrapped node, so the wrapper and the wrapped node share one entry.
        RenderCache cacheEntry = ((RenderCache) this.cache.get(node));
        if (cacheEntry == null) {
            Node target = node;
            if (node instanceof WrappedItem) {
                target = ((WrappedItem) target).getWrapped();
                cacheEntry = ((RenderCache) this.cache.get(target));
            }
            if (cacheEntry == null) {
                cacheEntry = new RenderCache(target);
                target.setChangeListener(this);
                this.cache.put(target, cacheEntry);
            }
        }
        return cacheEntry.getCell(width, excludeOffline, cell);
    }

    public static Object[] layoutText(final Node node, final int width, final boolean excludeOffline) {
        final ThemeManager theme = ThemeManager.getInstance();
        final int fontIndex = fontIndexOf(node);
        if (node instanceof Contact) {
            final Contact contact = (Contact) node;
            final String label = buildLabel(contact, false);
            final String[] wrapped;
            // A contact label that fits on one line becomes items directly. A longer label is
            // split by RichText.wrap.
            if ((wrapped = theme.wrapText(label, width, contact.getKey().getClientInfo(), fontIndex)).length > 1) {
                return RichText.wrap(fontIndex, theme, width, label, contact.getKey().getClientInfo());
            }
            return new RichText(wrapped[0], contact.getKey().getClientInfo()).toItems(true);
        } else {
            if (!(node instanceof ItemGroup)) {
                return null;
            }
            final ItemGroup itemGroup = (ItemGroup) node;
            String icon = "";
            // The recent chats list never shows the empty icon. With excludeOffline set, offline
            // contacts do not count toward emptiness.
            if (!(itemGroup instanceof RecentChatsList) && itemGroup.getItemCount() - (excludeOffline ? itemGroup.getOfflineCount() : 0) == 0) {
                icon = icon + "`itree.3/2` ";
            } else if (itemGroup.isExpanded()) {
                icon = icon + "`itree.3/1` ";
            } else {
                icon = icon + "`itree.3/0` ";
            }
            String title = icon + itemGroup.toString();
            // Count style 2 appends "(online/total)", such as "(3/5)". Count style 1 appends
            // "(total)".
            if (itemGroup.getCountStyle() == 2) {
                title = title + " (" + (itemGroup.getItemCount() - itemGroup.getOfflineCount()) + "/" + itemGroup.getItemCount() + ")";
            } else if (itemGroup.getCountStyle() == 1) {
                title = title + " (" + itemGroup.getItemCount() + ")";
            }
            // Measured with the group font index, which is 1.
            if (theme.measureTextWidth(title, ClientInfo.DEFAULT, fontIndexOf(node)) > width) {
                final int countStart;
                // keep the trailing count on the last line and wrap only the name
                if (itemGroup.getCountStyle() != 0 && (countStart = title.lastIndexOf('(')) != -1) {
                    // countStart - 1 is the space before the opening parenthesis. For "Friends
                    // (3/5)" the name is "Friends" and the count is " (3/5)". The name wraps in
                    // the width left over after the count, and the count is added as the last
                    // line.
                    final String name = title.substring(0, countStart - 1);
                    final String count = title.substring(countStart - 1);
                    final Object[] nameLines = RichText.wrap(fontIndex, theme, width - theme.measureTextWidth(count, ClientInfo.DEFAULT, fontIndexOf(node)), name, ClientInfo.DEFAULT);
                    final Object[] lines = new Object[nameLines.length + 1];
                    System.arraycopy(nameLines, 0, lines, 0, nameLines.length);
                    lines[nameLines.length] = count;
                    return lines;
                }
                return RichText.wrap(fontIndex, theme, width, title, ClientInfo.DEFAULT);
            } else {
                // A title that fits becomes a single line of items.
                return new RichText(title).toItems(true);
            }
        }
    }

    /**
     * With showId set, the id replaces the display name.
     */
    protected static String buildLabel(final Contact contact, final boolean showId) {
        // The label starts with either the blocked icon or the status icon, combined with the icon
        // name of the contact's client info. A star token follows for starred contacts.
        String label = "";
        if (contact.isBlocked()) {
            label = label + "`istatus_blocked_" + contact.getKey().getClientInfo().getIconName() + "` ";
        } else {
            label = label + "`i" + contact.getStatus().getIconName() + "_" + contact.getKey().getClientInfo().getIconName() + "` ";
        }
        if (contact.isStarred()) {
            label += "`istar` ";
        }
        if (showId) {
            return label + contact.getId();
        }
        return label + contact.getDisplayName();
    }

    public final void invalidate(Node node) {
        // Wrappers are resolved the same way as in getLines, so invalidating either one marks the
        // shared entry stale. Nodes that were never cached are ignored.
        if (node instanceof WrappedItem) {
            node = ((WrappedItem) node).getWrapped();
        }
        final RenderCache cacheEntry;
        if ((cacheEntry = (RenderCache) this.cache.get(node)) != null) {
            cacheEntry.invalidate();
        }
    }

    public static int fontIndexOf(final Node node) {
        // Groups use font 1 and everything else uses font 0. layoutText uses this index both for
        // measuring and for wrapping.
        if (node instanceof ItemGroup) {
            return 1;
        }
        return 0;
    }
}
