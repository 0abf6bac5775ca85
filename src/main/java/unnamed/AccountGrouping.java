package unnamed;

import java.util.Enumeration;

/**
 * Grouping by account: handles on-demand generation of one contact subgroup per account.
 */
public final class AccountGrouping implements GroupListener
{
  /**
   * Creates a new instance.
   * @param comparator the contact order handed to every created subgroup
   */
  public AccountGrouping(Comparator comparator)
  {
    if (comparator == null) throw new IllegalArgumentException();
    this.comparator = comparator;
  }

  public final void onRemove(ItemGroup group) { /* do nothing */ }

  public final int compareItems(Object item1, Object item2)
  {
    // Subgroups are ordered by their account's network, and every user data value must be a
    // ContactItem.
    ContactItem key1 = (ContactItem)((ItemGroup)item1).getUserData();
    ContactItem key2 = (ContactItem)((ItemGroup)item2).getUserData();

    return key1.getClientInfo().compareTo(key2.getClientInfo());
  }

  /**
   * Places the specified item into the specified item list by either adding
   * it to an existing subgroup or by creating a new subgroup for it.
   * @param item the contact item to add to the item list
   * @param list the item list to alter 
   * @param parent the parent of the item list 
   */
  public final void placeContact(Contact item, ItemList list, ItemGroup parent)
  {
    ContactItem key = item.getKey();
    Enumeration groups = list.elements();
    while (groups.hasMoreElements())
    {
      ItemGroup group = (ItemGroup)groups.nextElement();
      // Matches by identity, so an equal but distinct ContactItem gets its own subgroup.
      if (group.getUserData() == key)
      {
        group.addItem(item);
        return;
      }
    }

    // With no match, a subgroup labelled from the account is created at priority 2 and attached
    // to the parent before the item is added.
    ItemGroup subgroup = new ItemGroup(key.getLabel(), this.comparator, parent);
    subgroup.setUserData(key);
    subgroup.setCountStyle(2);
    parent.addSubgroup(subgroup);
    subgroup.addItem(item);
  }

  private Comparator comparator;
}
