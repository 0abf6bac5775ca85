/*
 * Tests how contacts are held and shown in the contact tree. An ItemList keeps its items in
 * comparator order. An ItemGroup's owner decides its layout: SortedGroup gives a flat sorted list,
 * AccountGrouping makes one subgroup per ContactItem key, and ContactGroup makes one subgroup per
 * GroupEntry. Counts, lookup by id and key, removal and re-adding are checked on each layout. The
 * last test has a RecentChatsList show wrappers of contacts that stay in their own group.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

import com.ralnerex.messenger.AccountStatus;
import com.ralnerex.messenger.ClientInfo;

public class ContactTreeTest {

    /**
     * Two keys of different networks: the same id under FB is a different item to findItem, and
     * AccountGrouping gives each key its own group.
     */
    private static final ContactItem ALICE = new ContactItem(ClientInfo.RALNEREX, "alice");
    private static final ContactItem FB = new ContactItem(ClientInfo.FACEBOOK, "alice@example.com");

    private static Contact contact(ContactItem key, String id, String screen, AccountStatus status) {
        Contact c = new Contact(key, id);
        c.setScreen(screen);
        c.setStatus(status);
        return c;
    }

    /**
     * Copies the rows in the order elements() yields them, which is the shown order the assertions
     * check.
     */
    private static Vector rows(ItemGroup group) {
        Vector v = new Vector();
        for (Enumeration e = group.elements(); e.hasMoreElements();) {
            v.addElement(e.nextElement());
        }
        return v;
    }

    @Test
    public void itemListKeepsComparatorOrder() {
        ItemList list = new ItemList(new ItemComparator());
        Contact a = new Contact(ALICE, "a");
        Contact b = new Contact(ALICE, "b");
        Contact c = new Contact(ALICE, "c");
        // ItemComparator puts the latest chat first, so times 300, 200 and 100 give the order b,
        // c, a, whatever the order of adding.
        a.setLastChatTime(100);
        b.setLastChatTime(300);
        c.setLastChatTime(200);
        list.add(a);
        list.add(b);
        list.add(c);
        assertSame(b, list.getFirst());
        assertSame(a, list.getLast());
        assertSame(c, list.next(b));
        assertNull(list.next(a));
        assertEquals(3, list.size());
        list.remove(c);
        assertFalse(list.contains(c));
        // Removing c relinks its neighbours, so b is followed directly by a.
        assertSame(a, list.next(b));
        list.remove(a);
        list.remove(b);
        assertTrue(list.isEmpty());
        assertNull(list.getFirst());
        assertNull(list.getLast());
    }

    @Test
    public void sortedGroupIsFlatAndCounts() {
        ItemGroup root = new ItemGroup((byte) 0);
        root.setOwner(new SortedGroup(new NameComparator()));
        Contact carol = contact(ALICE, "carol", "Carol", AccountStatus.ONLINE);
        // Bob's empty screen name sorts him before "Carol"; renamed to "Zed" below, he moves to
        // the end.
        Contact bob = contact(ALICE, "bob", "", AccountStatus.OFFLINE);
        Contact dave = contact(FB, "dave", "Dave", AccountStatus.BUSY);
        root.addItem(carol);
        root.addItem(bob);
        root.addItem(dave);
        Vector rows = rows(root);
        assertEquals(3, rows.size());
        assertSame(bob, rows.elementAt(0));
        assertSame(carol, rows.elementAt(1));
        assertSame(dave, rows.elementAt(2));
        assertSame(root, bob.getParent());
        assertEquals(3, root.getItemCount());
        // Only bob is OFFLINE, so the BUSY contact does not count as offline.
        assertEquals(1, root.getOfflineCount());
        assertSame(carol, root.findItem("carol", ALICE));
        assertNull(root.findItem("carol", FB));

        // a changed name is placed anew when the contact is added again
        bob.setScreen("Zed");
        root.addItem(bob);
        rows = rows(root);
        // Adding the contact again moves it rather than duplicating it, so there are still three
        // rows.
        assertEquals(3, rows.size());
        assertSame(bob, rows.elementAt(2));

        root.removeItem(carol);
        // removeItem clears the parent and leaves two contacts to collect.
        assertNull(carol.getParent());
        assertEquals(2, root.collectItems().size());
    }

    @Test
    public void accountGroupingMakesOneGroupPerAccount() {
        ItemGroup root = new ItemGroup((byte) 0);
        root.setOwner(new AccountGrouping(new NameComparator()));
        Contact fbContact = contact(FB, "zoe", "Zoe", AccountStatus.ONLINE);
        Contact c1 = contact(ALICE, "bob", "Bob", AccountStatus.ONLINE);
        Contact c2 = contact(ALICE, "amy", "Amy", AccountStatus.OFFLINE);
        root.addItem(fbContact);
        root.addItem(c1);
        root.addItem(c2);
        Vector groups = rows(root);
        // Three contacts under two keys give two groups. ALICE's group comes first, and inside it
        // the names are sorted, Amy before Bob.
        assertEquals(2, groups.size());
        ItemGroup first = (ItemGroup) groups.elementAt(0);
        assertSame(ALICE, first.getUserData());
        assertEquals(ALICE.getLabel(), first.toString());
        assertEquals(2, first.getCountStyle());
        assertSame(c2, rows(first).elementAt(0));
        assertSame(first, c1.getParent());
        assertEquals(2, first.getItemCount());
        assertEquals(1, first.getOfflineCount());
        // The root's count includes the contacts of every subgroup: 2 in ALICE's group and 1 in
        // FB's.
        assertEquals(3, root.getItemCount());
        assertSame(c2, root.findItem("amy", ALICE));

        Vector all = root.collectItems();
        // The contacts are collected before clear, so they can be added again under a different
        // owner.
        root.clear();
        assertEquals(0, root.getItemCount());
        root.setOwner(new ContactGroup(new NameComparator()));
        GroupEntry friends = new GroupEntry("1", "Friends");
        GroupEntry work = new GroupEntry("2", "Work");
        c1.setGroupEntry(work);
        c2.setGroupEntry(friends);
        fbContact.setGroupEntry(friends);
        for (int i = 0; i < all.size(); i++) {
            root.addItem((Contact) all.elementAt(i));
        }
        groups = rows(root);
        // Friends holds amy and zoe, and Work holds bob, whatever network each contact is on.
        assertEquals(2, groups.size());
        assertEquals("Friends", groups.elementAt(0).toString());
        assertEquals(2, ((ItemGroup) groups.elementAt(0)).getItemCount());
        assertSame(work, ((ItemGroup) groups.elementAt(1)).getUserData());
    }

    @Test
    public void recentChatsListWrapsContacts() {
        ItemGroup root = new ItemGroup((byte) 0);
        root.setOwner(new SortedGroup(new NameComparator()));
        Contact bob = contact(ALICE, "bob", "Bob", AccountStatus.ONLINE);
        root.addItem(bob);
        RecentChatsList recent = new RecentChatsList("Recent");
        recent.setSilent(true);
        recent.addItem(bob);
        recent.setSilent(false);
        Contact row = (Contact) rows(recent).elementAt(0);
        // The list holds a wrapper, not bob himself; display name and status are read through to
        // the wrapped contact.
        assertTrue(row instanceof WrappedItem);
        assertSame(bob, ((WrappedItem) row).getWrapped());
        assertEquals("Bob", row.getDisplayName());
        bob.setStatus(AccountStatus.BUSY);
        assertSame(AccountStatus.BUSY, row.getStatus());
        // Wrapping does not move bob, and clearing the recent list leaves the root's count alone.
        assertSame(root, bob.getParent());
        recent.clear();
        assertEquals(0, recent.getItemCount());
        assertEquals(1, root.getItemCount());
    }
}
