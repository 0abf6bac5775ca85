package unnamed;

/**
 * The look shared by the progress panels: the padding around their items and header.
 */
public final class ThemeProvider {

    private final int padding;

    public ThemeProvider(int padding) {
        this.padding = padding;
    }

    public final int getPadding() {
        return padding;
    }
}
