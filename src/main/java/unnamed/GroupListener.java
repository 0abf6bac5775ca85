package unnamed;

/**
 * The grouping of a contact tree: places each contact added to a group, and orders the rows it
 * puts directly under that group.
 */
public interface GroupListener
{

    /**
     * Called for each subgroup the group drops when it is cleared.
     */
    public abstract void onRemove(ItemGroup group);

    public abstract int compareItems(Object item1, Object item2);

    /**
     * Places the contact into the rows of the parent group, or into one of its subgroups.
     * @param item the contact added to the group
     * @param list the rows directly under the group
     * @param parent the group
     */
    public abstract void placeContact(Contact item, ItemList list, ItemGroup parent);
}
