package unnamed;

import java.util.Enumeration;

/**
 * Grouping by the roster groups of the contacts: one subgroup per GroupEntry, in name order, each
 * holding its contacts in comparator order.
 */
public final class ContactGroup extends SortedGroup
{

    public ContactGroup(Comparator comparator)
    {
        super(comparator);
    }

    public final int compareItems(Object item1, Object item2)
    {
        return item1.toString().toLowerCase().compareTo(item2.toString().toLowerCase());
    }

    public final void placeContact(Contact item, ItemList list, ItemGroup parent)
    {
        GroupEntry entry = item.getGroupEntry();
        ItemGroup group = null;
        for(Enumeration e = list.elements(); group == null && e.hasMoreElements();)
        {
            ItemGroup next = (ItemGroup)e.nextElement();
            if(next.getUserData() == entry)
                group = next;
        }
        if(group == null)
        {
            group = new ItemGroup(entry != null ? entry.getName() : "", comparator, parent);
            group.setUserData(entry);
            group.setCountStyle(2);
            parent.addSubgroup(group);
        }
        group.addItem(item);
    }
}
