package unnamed;

/**
 * Grouping without subgroups: every contact is a row of the group itself, in comparator order.
 */
public class SortedGroup implements GroupListener
{

    final Comparator comparator;

    /**
     * @param comparator contact order, or null for the order of adding
     */
    public SortedGroup(Comparator comparator)
    {
        this.comparator = comparator;
    }

    public final void onRemove(ItemGroup group)
    {
    }

    public int compareItems(Object item1, Object item2)
    {
        return comparator != null ? comparator.compare(item1, item2) : 0;
    }

    public void placeContact(Contact item, ItemList list, ItemGroup parent)
    {
        list.add(item);
    }
}
