/*
 * Caches rendered cells for one node: a Contact gets three cells and any other node gets one. Cell
 * 0 is laid out for a line width and is redone when the width changes or the cell is stale. Cells
 * 1 and 2 are rich-text items built from a contact's display name and label. invalidate marks all
 * cells stale so that each one is rebuilt the next time it is requested.
 */
package unnamed;

import com.ralnerex.messenger.RichText;

public final class RenderCache {

    private Object[][] cells;
    private final Node source;
    /**
     * Flags indexed by cell; invalidate replaces this array and leaves cachedWidth as it is.
     */
    private boolean[] cellStale = {true, true, true};
    private int cachedWidth;

    public RenderCache(final Node source) {
        this.source = source;
        if (source instanceof Contact) {
            this.cells = new Object[3][];
        } else {
            this.cells = new Object[1][];
        }
    }

    public final Object[] getCell(final int lineWidth,
                                  final boolean excludeOffline,
                                  final int index) {
        // An index beyond this node's cells yields a single empty string.
        if (cells.length <= index) {
            return new String[]{""};
        }

        if (index == 1
                && (cellStale[index] || cells[index] == null)
                && source instanceof Contact) {
            cells[1] = new RichText(
                    " " + ((Contact) source).getDisplayName(),
                    ((Contact) source).getKey().getClientInfo()).toItems(true);
            cellStale[index] = false;
        }

        if (index == 2
                && (cellStale[index] || cells[index] == null)
                && source instanceof Contact) {
            cells[2] = new RichText(
                    TextLayoutCache.buildLabel(((Contact) source), true),
                    ((Contact) source).getKey().getClientInfo()).toItems(true);
            cellStale[index] = false;
        }

        if (index == 0
                && (cellStale[index]
                || lineWidth != cachedWidth
                || cells[index] == null)) {
            cells[0] = TextLayoutCache.layoutText(source, lineWidth, excludeOffline);
            cachedWidth = lineWidth;
            cellStale[index] = false;
        }

        return cells[index];
    }

    public final void invalidate() {
        cellStale = new boolean[]{true, true, true};
    }
}
