package unnamed;

import com.ralnerex.messenger.RichText;

/**
 * Caches rendered cells of a node: three for a Contact, one otherwise.
 */
public final class RenderCache {

    private Object[][] cells;
    private final Node source;
    /**
     * True means the cell must be rebuilt on next access; all start stale.
     */
    private boolean[] cellValid = {true, true, true};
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
                                  final boolean clip,
                                  final int id) {
        // An id beyond this node's cells yields a single empty string.
        if (cells.length <= id) {
            return new String[]{""};
        }

        if (id == 1
                && (cellValid[id] || cells[id] == null)
                && source instanceof Contact) {
            cells[1] = new RichText(
                    " " + ((Contact) source).getDisplayName(),
                    ((Contact) source).getKey().getClientInfo()).toItems(true);
            cellValid[id] = false;
        }

        if (id == 2
                && (cellValid[id] || cells[id] == null)
                && source instanceof Contact) {
            cells[2] = new RichText(
                    TextLayoutCache.buildLabel(((Contact) source), true),
                    ((Contact) source).getKey().getClientInfo()).toItems(true);
            cellValid[id] = false;
        }

        // Cell 0 is also rebuilt when the line width differs from the one it was laid out for.
        if (id == 0
                && (cellValid[id]
                || lineWidth != cachedWidth
                || cells[id] == null)) {
            cells[0] = TextLayoutCache.layoutText(source, lineWidth, clip);
            cachedWidth = lineWidth;
            cellValid[id] = false;
        }

        return cells[id];
    }

    public final void invalidate() {
        cellValid = new boolean[]{true, true, true};
    }
}
