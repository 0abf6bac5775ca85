package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One cell of the emoticon grid: the emoticon in a padded box that shows the focus.
 */
public final class EmoticonItem extends StyledItem {

    private final CachedStripImage image;

    public EmoticonItem(final String id, final CachedStripImage image, final Navigator navigator) {
        super(id, navigator);
        this.image = image;
        hasScrollbar = false;
        setStyle(3);
    }

    /**
     * Sizes the cell to the emoticon plus the padding on every side.
     */
    public final void measure() {
        setWidth(image.getWidth() + 2 * offsetX + 2);
        setHeight(image.getHeight() + 2 * offsetY + 2);
    }

    public final void paint(final Graphics g) {
        super.paint(g);
        image.draw(g, x + offsetX + 1, y + offsetY + 1);
    }

    /**
     * A tap is reported to the picker, which selects the cell or, when it is selected already,
     * inserts the emoticon.
     */
    public final void onDrag(final int x, final int y, final int type) {
        if (type == 3) {
            fireEvent(new TabEvent(this, 1, null));
        }
    }
}
