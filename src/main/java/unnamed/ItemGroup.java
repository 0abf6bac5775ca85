package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A group row of the contact tree. Its rows are contacts and subgroups. A group with an owner (a
 * GroupListener) lets the owner place every contact added to it; any other group keeps its contacts
 * in comparator order.
 */
public class ItemGroup extends Node
{

    private final String label;
    private final Comparator comparator;
    private ItemList children;
    private GroupListener owner;
    private Object userData;
    private int countStyle;
    private boolean expanded = true;
    private boolean silent;

    /**
     * The root of a tree.
     * @param countStyle 1 shows the contact count after the label, 2 shows online/total
     */
    public ItemGroup(byte countStyle)
    {
        this(null, null, null);
        this.countStyle = countStyle;
    }

    /**
     * @param label the text of the group row
     * @param comparator contact order, or null for the order of adding
     * @param parent the group this one goes under (see addSubgroup)
     */
    public ItemGroup(String label, Comparator comparator, ItemGroup parent)
    {
        this.label = label;
        this.comparator = comparator;
        this.parent = parent;
        children = newList();
    }

    private ItemList newList()
    {
        return new ItemList(new Comparator() {

            public int compare(Object item1, Object item2)
            {
                if(owner != null)
                    return owner.compareItems(item1, item2);
                return comparator != null ? comparator.compare(item1, item2) : 0;
            }
        });
    }

    /**
     * Sets the grouping of the contacts added from now on.
     */
    public final void setOwner(GroupListener listener)
    {
        owner = listener;
    }

    /**
     * Adds the contact, or places it anew when it is already in the tree (its name, status or group
     * may have changed).
     */
    public void addItem(Contact item)
    {
        if(item.parent != null)
            item.parent.remove(item);
        if(owner != null)
            owner.placeContact(item, children, this);
        else
            children.add(item);
        if(item.parent == null)
            item.parent = this;
        changed();
    }

    /**
     * Removes the contact from the group it is in.
     */
    public final void removeItem(Contact item)
    {
        if(item.parent != null)
            item.parent.remove(item);
    }

    private void remove(Contact item)
    {
        children.remove(item);
        item.parent = null;
        changed();
    }

    public final void addSubgroup(ItemGroup group)
    {
        group.parent = this;
        children.add(group);
        changed();
    }

    /**
     * The contact with this user id in the roster of this account, or null.
     */
    public final Contact findItem(String id, ContactItem account)
    {
        for(Enumeration e = children.elements(); e.hasMoreElements();)
        {
            Object node = e.nextElement();
            Contact found = null;
            if(node instanceof ItemGroup)
                found = ((ItemGroup)node).findItem(id, account);
            else
            if(node instanceof Contact && ((Contact)node).getKey() == account && ((Contact)node).getId().equals(id))
                found = (Contact)node;
            if(found != null)
                return found;
        }
        return null;
    }

    /**
     * Every contact in this group and its subgroups.
     */
    public final Vector collectItems()
    {
        Vector v = new Vector();
        collect(v, false);
        return v;
    }

    private void collect(Vector v, boolean offlineOnly)
    {
        for(Enumeration e = children.elements(); e.hasMoreElements();)
        {
            Object node = e.nextElement();
            if(node instanceof ItemGroup)
                ((ItemGroup)node).collect(v, offlineOnly);
            else
            if(node instanceof Contact && (!offlineOnly || ((Contact)node).getStatus() == com.ralnerex.messenger.AccountStatus.OFFLINE))
                v.addElement(node);
        }
    }

    /**
     * Removes every row; the owner is told of each subgroup dropped.
     */
    public final void clear()
    {
        for(Enumeration e = children.elements(); e.hasMoreElements();)
        {
            Node node = (Node)e.nextElement();
            node.parent = null;
            if(node instanceof ItemGroup && owner != null)
                owner.onRemove((ItemGroup)node);
        }
        children = newList();
        changed();
    }

    /**
     * While silent, changes are not reported; ending it drops every cached line of the tree.
     */
    public final void setSilent(boolean silent)
    {
        this.silent = silent;
        if(!silent && changeListener != null)
            changeListener.clear();
    }

    protected void changed()
    {
        if(!silent)
            super.changed();
    }

    public final Object getUserData()
    {
        return userData;
    }

    public final void setUserData(Object userData)
    {
        this.userData = userData;
    }

    public final int getCountStyle()
    {
        return countStyle;
    }

    public final void setCountStyle(int countStyle)
    {
        this.countStyle = countStyle;
    }

    /**
     * The number of contacts in this group and its subgroups.
     */
    public final int getItemCount()
    {
        return collectItems().size();
    }

    /**
     * The number of offline contacts in this group and its subgroups.
     */
    public final int getOfflineCount()
    {
        Vector v = new Vector();
        collect(v, true);
        return v.size();
    }

    public final boolean isExpanded()
    {
        return expanded;
    }

    public final void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
        changed();
    }

    /**
     * The rows directly under this group, in display order.
     */
    public final Enumeration elements()
    {
        return children.elements();
    }

    public final String toString()
    {
        return label != null ? label : "";
    }
}
