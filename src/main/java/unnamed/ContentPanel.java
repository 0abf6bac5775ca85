package unnamed;

/**
 * The body of an ExpandablePanel: a plain panel that holds the items added to the panel.
 */
public final class ContentPanel extends StyledItem {

    public ContentPanel(Navigator navigator) {
        super("ex_panel_content", navigator);
        setStyle(11);
        hasScrollbar = false;
    }
}
