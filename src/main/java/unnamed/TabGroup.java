package unnamed;

import java.util.Vector;

/**
 * A tab holding several named panels of which it shows one, e.g. the contact list with the
 * emoticon, profile and add-buddy panels. The first panel is the group's main panel; while another
 * one is shown the user is busy in the group, and the tab bar keeps the tab selected.
 */
public final class TabGroup extends TwoLineTextItem {

    private final Vector panels = new Vector();

    public TabGroup(String id, String title, String shortTitle, Navigator navigator) {
        super(id, title, shortTitle, navigator);
    }

    /**
     * Panels come from the layout in order; the first one added becomes the main panel and is
     * shown.
     */
    public final void addItem(Component panel) {
        panels.addElement(panel);
        panel.setParent(this);
        if (children.isEmpty()) {
            show(panel);
        }
    }

    /** Makes panel the main panel, in front of the others, and shows it. */
    public final void addPanel(Component panel) {
        panels.insertElementAt(panel, 0);
        panel.setParent(this);
        show(panel);
    }

    /** Shows the main panel. */
    public final void showMainPanel() {
        if (!panels.isEmpty()) {
            show((Component) panels.firstElement());
            updateScrollLayout();
        }
    }

    public final StyledItem findPanel(String id) {
        for (int i = 0; i < panels.size(); i++) {
            Component panel = (Component) panels.elementAt(i);
            if (id.equals(panel.getId())) {
                return (StyledItem) panel;
            }
        }
        return null;
    }

    /** Searches every panel, shown or not. */
    public final Component find(String id) {
        for (int i = 0; i < panels.size(); i++) {
            Component panel = (Component) panels.elementAt(i);
            if (id.equals(panel.getId())) {
                return panel;
            }
            if ((panel = panel.find(id)) != null) {
                return panel;
            }
        }
        return null;
    }

    /**
     * Shows the panel with this id; an unknown id changes nothing. The tab bar lays the group out
     * again, so the group takes the size of the panel now shown.
     */
    public final void select(String id) {
        Component panel = findPanel(id);
        if (panel != null) {
            show(panel);
            (getContainer() != null ? getContainer() : this).updateScrollLayout();
        }
    }

    private void show(Component panel) {
        children.removeAllElements();
        children.addElement(panel);
        setFocused(firstFocusable(panel));
    }

    /** The panel, or else the first focusable item in it, or the panel when it has none. */
    private static Component firstFocusable(Component panel) {
        Component target = panel;
        while (target != null && !(target.isFocusable() && target.isVisible())) {
            target = target.nextFocusable(true);
            if (!panel.contains(target)) {
                target = null;
            }
        }
        return target != null ? target : panel;
    }

    /**
     * The remembered focus; while that cannot take the focus, the first item of the shown panel
     * that can (rows such as the accounts list are added after the panel was shown).
     */
    public final Component getFocused() {
        Component focus = super.getFocused();
        if (children.isEmpty() || focus != null && focus.isFocusable()) {
            return focus;
        }
        return firstFocusable((Component) children.firstElement());
    }

    /** The id of the panel shown, or null. */
    public final String getSelectedName() {
        return children.isEmpty() ? null : ((Component) children.firstElement()).getId();
    }

    /**
     * Whether no change of panel is under way; this group switches panels at once, so it always
     * is. (Not "the main panel is shown": the lifestream group shows its promo panel in place of
     * the main one, and the tab bar must still let the user leave it.)
     */
    public final boolean isIdle() {
        return true;
    }

    /** Whether no panel is shown at all. */
    public final boolean isFinished() {
        return children.isEmpty();
    }
}
