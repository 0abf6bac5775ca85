/*
 * Collapsible panel made of a focusable title label and a content panel that is attached only
 * while expanded. Items added to the panel go into the content panel, and updateTitle rewrites the
 * title with a tree-state marker and a count. Expanding or collapsing recomputes the panel's
 * height and asks the container to redo its scroll layout. On expand it also scrolls to the middle
 * of the title.
 */
package unnamed;

import com.ralnerex.messenger.MessengerApp;

public final class ExpandablePanel extends StyledItem {

    /**
     * -1 makes the title show the content panel's child count; any other value set through
     * setCount is shown as it is.
     */
    private int count = -1;
    private final StyledItem contentPanel;
    private String title;
    private boolean expanded;
    private final Label titleItem;
    private boolean showCount;

    public ExpandablePanel(
            final String id,
            final String title,
            final Navigator navigator) {
        super(id, navigator);
        this.title = title;
        this.showCount = true;

        hasScrollbar = false;
        offsetX = 0;
        offsetY = 0;

        titleItem = new TitleLabel(
                this, "ex_panel_title_name", title);
        titleItem.setFocusable(true);
        titleItem.setBackgroundColor(0);
        // White is the title's text on the focus gradient; unfocused it keeps the label's black.
        titleItem.setBackgroundColor(0xFFFFFF);
        titleItem.setAlignment(0);
        titleItem.offsetX = 4;
        // super.addItem puts the title directly into this panel, because this class's addItem
        // sends items into contentPanel.
        super.addItem(titleItem);

        contentPanel = new ContentPanel(navigator);
        contentPanel.setFocusable(false);

        setStyle(13);
        updateTitle();
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public final void setExpanded(final boolean expanded) {
        this.expanded = expanded;

        MessengerApp.getInstance().getScreens().setCurrentView(titleItem);
        if (expanded) {
            // The contains check keeps contentPanel from being added twice when the panel is
            // already expanded.
            if (!getChildren().contains(contentPanel)) {
                super.addItem(contentPanel);
            }
        } else {
            removeChild(contentPanel);
        }

        updateTitle();
        layoutContent();
        getContainer().updateScrollLayout();
        if (expanded) {
            scrollContainerTo(titleItem.y
                    + (titleItem.height >> 1));
        }
    }

    public final boolean handleKey(final int keyCode, final int gameAction) {
        // Action 2 collapses an expanded panel and action 5 expands a collapsed one; both return
        // false, and other keys go to the parent class.
        if (gameAction == 2 && expanded) {
            setExpanded(false);
            return false;
        }

        if (gameAction == 5 && !expanded) {
            setExpanded(true);
            return false;
        }
        return super.handleKey(keyCode, gameAction);
    }

    public final void setWidth(final int width) {
        super.setWidth(width);
        updateScrollLayout();
        layoutContent();
    }

    public final void addItem(final Component component) {
        contentPanel.addItem(component);
        updateTitle();
        if (expanded) {
            layoutContent();
        }
    }

    private void updateTitle() {
        String prefix = contentPanel.getChildren().isEmpty()
                ? "`itree.3/2`" : (expanded ? "`itree.3/1`" : "`itree.3/0`");
        String text = prefix + " " + title;
        if (showCount) {
            text += " ("
                    + (count == -1 ? contentPanel.getChildren().size() : count)
                    + ")";
        }
        titleItem.setText(text);
    }

    /**
     * When expanded, sets the height to the title's bottom plus the content height plus 4 padding,
     * and 4 more below. A title at y 0 with height 20 and content 100 gives an offset of 104 and a
     * height of 128; collapsed, the height is 24.
     */
    private void layoutContent() {
        int contentOffset = 0;
        if (expanded) {
            contentPanel.updateScrollLayout();
            contentOffset = contentPanel.contentHeight + 4;
        }
        contentPanel.setHeight(contentOffset);
        int bottom = titleItem.y + titleItem.height + contentOffset;
        setHeight(bottom + 4);
    }

    /**
     * Converts top from panel coordinates to container coordinates: panel y 40, container y 10 and
     * top 30 scroll to 80.
     */
    public final void scrollContainerTo(final int top) {
        final int position = y + getContainer().y;
        getContainer().scrollTo(position + top);
    }

    public final void setCount(final int count) {
        this.count = count;
        updateTitle();
    }
}
