package unnamed;

import java.util.Vector;

/**
 * A panel with a title row above its items (layout "multipanel"). The title is a Label kept as
 * the first item; in layout mode 1 a subclass places the title itself.
 */
public class FormItem extends StyledItem {

    private final Label header;
    private int layoutMode;

    public FormItem(final String id, final Navigator navigator, final String title) {
        super(id, navigator);
        header = new Label(id + "_title", title, navigator);
        header.setFont(1);
        addItem(header);
    }

    /**
     * Mode 0 keeps the title as the first item; mode 1 takes it out, for a subclass that adds it
     * where it lays its items out.
     */
    public final void setLayoutMode(final int mode) {
        layoutMode = mode;
        if (mode == 1) {
            removeChild(header);
        } else if (!children.contains(header)) {
            insertItem(header, 0);
        }
    }

    public final Label getHeader() {
        return header;
    }

    /**
     * Sets the title; in mode 0 it is shown again when the items were cleared.
     */
    public final void setTitle(final String title) {
        header.setText(title);
        if (layoutMode == 0 && !children.contains(header)) {
            insertItem(header, 0);
        }
    }

    /**
     * @return the items of the panel (its children), the title first when shown
     */
    public final Vector getItems() {
        return children;
    }
}
