package unnamed;

/**
 * Interface for a scrollable item.
 */
public interface ScrollableItem {

    /**
     * Get the selectable item count of the component.
     *
     * @return Item count.
     */
    int getItemCount();

    /**
     * Set the index of the item to be selected.
     *
     * @param index Item index.
     */
    void setSelectedIndex(final int index);

    /**
     * Determine if this item has been selected.
     *
     * @return <code>true</code> if it is selected; otherwise
     * <code>false</code>.
     */
    boolean isSelected();

    /**
     * Set to true if the item should be focused.
     *
     * @param toggle Whether the item should be focused.
     */
    void setFocused(boolean toggle);

    /**
     * Get the container holding the item.
     *
     * @return Container.
     */
    Component getContainer();

    /**
     * Determine if the item holds an edit not yet committed.
     *
     * @return <code>true</code> while editing.
     */
    boolean isEditing();

    /**
     * Set scrollable title.
     *
     * @param title New title.
     */
    void setTitle(String title);
}
