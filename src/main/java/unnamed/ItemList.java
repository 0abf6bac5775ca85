package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A list kept in comparator order. An element equal in order to others goes after them.
 */
public final class ItemList
{

    private final Comparator comparator;
    /** Ring anchor: head.next is the first element and head.prev the last. */
    private final ListNode head = new ListNode();
    private int size;

    public ItemList(Comparator comparator)
    {
        this.comparator = comparator;
    }

    public final void add(Object obj)
    {
        ListNode n = head.next;
        while(n != head && comparator.compare(n.value, obj) <= 0)
            n = n.next;
        ListNode node = new ListNode();
        node.value = obj;
        node.next = n;
        node.prev = n.prev;
        n.prev.next = node;
        n.prev = node;
        size++;
    }

    public final void remove(Object obj)
    {
        ListNode n = find(obj);
        if(n != null)
        {
            n.prev.next = n.next;
            n.next.prev = n.prev;
            size--;
        }
    }

    public final boolean contains(Object obj)
    {
        return find(obj) != null;
    }

    /**
     * The elements in order, as they are now: the list may change while they are walked.
     */
    public final Enumeration elements()
    {
        Vector v = new Vector(size);
        for(ListNode n = head.next; n != head; n = n.next)
            v.addElement(n.value);
        return v.elements();
    }

    /**
     * The first element, or null when the list is empty.
     */
    public final Object getFirst()
    {
        return head.next.value;
    }

    /**
     * The last element, or null when the list is empty.
     */
    public final Object getLast()
    {
        return head.prev.value;
    }

    /**
     * The element after this one, or null when it is the last or not in the list.
     */
    public final Object next(Object obj)
    {
        ListNode n = find(obj);
        return n != null ? n.next.value : null;
    }

    public final boolean isEmpty()
    {
        return size == 0;
    }

    public final int size()
    {
        return size;
    }

    private ListNode find(Object obj)
    {
        for(ListNode n = head.next; n != head; n = n.next)
            if(n.value.equals(obj))
                return n;
        return null;
    }
}
