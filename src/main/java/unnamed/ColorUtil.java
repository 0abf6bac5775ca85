package unnamed;

import com.ralnerex.messenger.ThemeManager;

/**
 * Colour helper for the drawing code.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Picks the colour of the current colour set from a colour table, e.g.
     * ThemeManager.sharedColors.
     */
    public static int selectColor(int[] colors) {
        return ThemeManager.getInstance().getColor(colors);
    }
}
