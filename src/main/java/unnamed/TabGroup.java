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

    /** Panels come from the layout in order; the first one added becomes the main panel. */
    public final void addItem(Component panel) {
        panels.addElement(panel);
        panel.setParent(this);
    }

    /** Makes panel the main panel, in front of the others. */
    public final void addPanel(Component panel) {
        panels.insertElementAt(panel, 0);
        panel.setParent(this);
    }

    /** Shows the main panel. */
    public final void rebuild() {
        if (!panels.isEmpty()) {
            show((Component) panels.firstElement());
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

    /** Shows the panel with this id; an unknown id changes nothing. */
    public final void select(String id) {
        Component panel = findPanel(id);
        if (panel != null) {
            show(panel);
        }
    }

    private void show(Component panel) {
        children.removeAllElements();
        children.addElement(panel);
        // focus goes to the panel, or else to the first focusable item in it
        Component target = panel;
        while (target != null && !(target.isFocusable() && target.isVisible())) {
            target = target.nextFocusable(true);
            if (!panel.contains(target)) {
                target = null;
            }
        }
        setOwner(target != null ? target : panel);
        updateScrollLayout();
    }

    /** The id of the panel shown, or null. */
    public final String getSelectedName() {
        return children.isEmpty() ? null : ((Component) children.firstElement()).getId();
    }

    /** Whether the main panel is shown. */
    public final boolean isIdle() {
        return !children.isEmpty() && children.firstElement() == panels.firstElement();
    }

    /** Whether no panel is shown at all. */
    public final boolean isFinished() {
        return children.isEmpty();
    }
}
