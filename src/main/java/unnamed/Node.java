package unnamed;

/**
 * A row of the contact tree: a group, a contact or an ad. A TextLayoutCache that holds the row's
 * laid-out lines listens to it and drops them when the row changes.
 */
public abstract class Node
{

    TextLayoutCache changeListener;
    ItemGroup parent;

    public final void setChangeListener(TextLayoutCache listener)
    {
        changeListener = listener;
    }

    /**
     * The group this row is in, or null.
     */
    public final ItemGroup getParent()
    {
        return parent;
    }

    /**
     * Drops the cached lines of this row and of the groups above it, whose counts may change.
     */
    protected void changed()
    {
        if(changeListener != null)
            changeListener.invalidate(this);
        if(parent != null)
            parent.changed();
    }
}
