package unnamed;

import com.ralnerex.messenger.ThemeManager;

/**
 * One of the screens of the screen manager: the component tree built from the layout element
 * with the screen's name, the component focused when the screen is shown, and the status bar
 * it shows. The element's "title" is the status bar text; statusbar="false" hides the bar.
 */
public final class ScreenSlot {

    private final Component content;
    private final boolean statusBarVisible;
    private final String statusText;
    private Component focus;

    public ScreenSlot(String name, Navigator navigator) {
        ThemeManager theme = ThemeManager.getInstance();
        XmlElement element = theme.findElement(name, null);
        this.content = theme.createComponent(element, navigator);
        this.statusBarVisible = !"false".equals(element.getAttributeText("statusbar"));
        this.statusText = theme.resolveText(element, "title");
    }

    public final Component getContent() {
        return this.content;
    }

    /**
     * The component to focus when the screen is shown; null until one was set, and then the
     * screen manager focuses the first focusable one.
     */
    public final Component getFocus() {
        return this.focus;
    }

    public final void setFocus(Component focus) {
        this.focus = focus;
    }

    public final boolean isStatusBarVisible() {
        return this.statusBarVisible;
    }

    public final String getStatusText() {
        return this.statusText;
    }
}
