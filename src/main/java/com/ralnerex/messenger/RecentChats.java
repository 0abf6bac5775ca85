/*
 * Keeps the list of recent chat contacts and saves their last chat times for each account.
 * Contacts sit in recentQueue, which addChat, touchChat and updateChatTime reorder, and flush
 * copies up to MAX_ITEMS of them into chatList for display. lastChats holds times loaded from
 * storage or recorded by storeChatTimes, keyed by contact item key and then user id, and touchChat
 * uses it to restore a contact's time when the contact appears. saveChats writes both sources as
 * XML under the "recentchats" storage name. loadChats reads that XML back into lastChats and
 * deletes it if it was saved for another account.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Contact;
import unnamed.ContactItem;
import unnamed.ItemComparator;
import unnamed.ItemList;
import unnamed.RecentChatsList;
import unnamed.Storage;
import unnamed.TabBar;
import unnamed.TwoLineTextItem;
import unnamed.ToggleTab;
import unnamed.XmlElement;
import unnamed.XmlParser;

public final class RecentChats {

    /**
     * Display list shown to the user; flush clears and refills it from recentQueue.
     */
    private final RecentChatsList chatList =
            new RecentChatsList(strings.getText("%TXT_MOST_RECENT_CHATS%"));

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static RecentChats instance;

    /**
     * The list of chat users.
     */
    private final ItemList recentQueue = new ItemList(new ItemComparator());

    /**
     * Maps a contact item key to a Hashtable from user id to Long chat time. It stays null until
     * putLastChat first runs, so every reader checks for null.
     */
    private Hashtable lastChats;
    /**
     * Holds the chat time of the last contact that flush visited; touchChat flushes only when a
     * contact's time is later than this.
     */
    private long newestTime;

    private static final int MAX_ITEMS = 5;

    private static final ThemeManager strings = ThemeManager.getInstance();

    private RecentChats() {
    }

    public static RecentChats getInstance() {
        if (instance == null) {
            instance = new RecentChats();
        }
        return instance;
    }

    public final RecentChatsList getChatList() {
        return chatList;
    }

    public final void addChat(final Contact contact) {
        if (contact == null) {
            return;
        }
        updateChatTime(contact, System.currentTimeMillis());
        flush();
    }

    /**
     * Refills chatList from the head of recentQueue while chatList is silenced, then unsilences it
     * and refreshes once. The loop runs at most MAX_ITEMS passes, and only contacts with a
     * positive chat time are added.
     */
    public final void flush() {
        chatList.setSilent(true);
        chatList.clear();
        int count = 0;
        Contact c = (Contact) recentQueue.getFirst();
        while (c != null) {
            newestTime = c.getLastChatTime();
            if (c.getLastChatTime() > 0) {
                chatList.addItem(c);
                c = (Contact) recentQueue.next(c);
            }
            ++count;
            if (count >= MAX_ITEMS) {
                break;
            }
        }

        chatList.setSilent(false);
        chatList.refresh();
    }

    /**
     * Lets callers keep chatList silent across several changes; the next flush always ends by
     * unsilencing it.
     */
    public final void setSuspended(final boolean suspended) {
        chatList.setSilent(suspended);
    }

    /**
     * Applies time only when it is later than the contact's current time. With a stored 500, a
     * time of 400 returns false and changes nothing, while 600 sets it and returns true. The
     * contact is removed and re-added so that recentQueue's comparator places it by its new time.
     */
    public final boolean updateChatTime(
            final Contact contact,
            final long time) {
        if (time > contact.getLastChatTime()) {
            contact.setLastChatTime(time);
            recentQueue.remove(contact);
            recentQueue.add(contact);
            return true;
        }
        return false;
    }

    private void putLastChat(
            final String networkId,
            final String userId,
            final long time) {
        // Creates the outer table on first use.
        lastChats = lastChats == null ? new Hashtable() : lastChats;
        Hashtable times = (Hashtable) lastChats.get(networkId);
        if (times == null) {
            times = new Hashtable(MAX_ITEMS);
            lastChats.put(networkId, times);
        }

        Long historyTime = (Long) times.get(userId);
        // Keeps the latest time for each user: with 100 stored, a new 50 leaves 100 in place and a
        // new 150 replaces it.
        if (historyTime == null
                || historyTime != null && historyTime < time) {
            times.put(userId, new Long(time));
        }
    }

    /**
     * Public form that keys the stored times by the item's key.
     */
    public final void putLastChat(
            final ContactItem item,
            final String userId,
            final long time) {
        putLastChat(item.getKey(), userId, time);
    }

    /**
     * Copies into lastChats up to MAX_ITEMS queue contacts whose getKey() is this very item,
     * compared by identity. The scan stops at the first such contact whose chat time is 0.
     */
    public final void storeChatTimes(final ContactItem item) {
        final Vector chats = new Vector(MAX_ITEMS);
        Enumeration e = recentQueue.elements();
        while (e.hasMoreElements()) {
            Contact contact = (Contact) e.nextElement();
            if (contact.getKey() == item) {
                if (contact.getLastChatTime() == 0) {
                    break;
                }
                chats.addElement(contact);
                if (chats.size() >= MAX_ITEMS) {
                    break;
                }
            }
        }

        for (int i = 0; i < chats.size(); ++i) {
            Contact contact = (Contact) chats.elementAt(i);
            putLastChat(item, contact.getId(), contact.getLastChatTime());
        }
    }

    public final void touchChat(final Contact contact) {
        if (contact == null) {
            return;
        }

        boolean matched = false;
        if (lastChats != null) {
            // lastChats is keyed by the item key string, reached through
            // contact.getKey().getKey().
            Hashtable times = (Hashtable) lastChats.get(contact.getKey().getKey());
            if (times != null) {
                Long time = (Long) times.get(contact.getId());
                if (time != null) {
                    matched = updateChatTime(contact, time.longValue());
                }
            }
        }

        // With no stored time applied, the contact is queued once; the contains check prevents a
        // duplicate.
        if (!matched && !recentQueue.contains(contact)) {
            recentQueue.add(contact);
        }
        if (contact.getLastChatTime() > newestTime) {
            flush();
        }
    }

    public final void removeChat(final Contact contact) {
        removeChat(contact, true);
    }

    /**
     * With flush false, chatList stays as it was until the next flush.
     */
    public final void removeChat(
            final Contact contact,
            final boolean flush) {
        recentQueue.remove(contact);
        if (flush) {
            flush();
        }
    }

    /**
     * Builds one element named by the item key, with a contact child for each stored user id. It
     * returns null when nothing is stored, and saveChats then adds an empty element instead.
     */
    private XmlElement buildContactNode(final ContactItem item) {
        if (lastChats == null) {
            return null;
        }

        final Hashtable times = (Hashtable) lastChats.get(item.getKey());
        if (times == null) {
            return null;
        }

        final XmlElement contactNode =
                new XmlElement(item.getKey(), null, null);
        Enumeration e = times.keys();
        while (e.hasMoreElements()) {
            final String id = (String) e.nextElement();
            final XmlElement entryNode =
                    buildEntryNode(id, String.valueOf(times.get(id)));
            contactNode.addChild(entryNode);
        }

        return contactNode;
    }

    /**
     * Entry element written by saveChats and read by loadChats, with userID and the lastChat time
     * as a decimal long.
     */
    private static XmlElement buildEntryNode(
            final String userId,
            final String lastChat) {
        final Hashtable attr = new Hashtable();
        attr.put("userID", userId);
        attr.put("lastChat", lastChat);

        return new XmlElement("contact", null, attr);
    }

    /**
     * Save last chat times so that they will be persisted.
     *
     * @param account User account.
     */
    public final void saveChats(final Account account) {
        if (account == null) {
            return;
        }

        final XmlElement doc = new XmlElement("recentchats", null, null);
        doc.setAttribute("accountID", account.getUser());

        final Vector items;
        if ((items = MessengerApp.getInstance()
                .getEntries()) == null) {
            return;
        }

        // counters holds, for each item key, how many queue entries have been appended. Only items
        // added to doc in this loop get a key, so a non-null count means a child with that name
        // exists.
        final Hashtable counters = new Hashtable();
        for (int i = 0; i < items.size(); ++i) {
            XmlElement node = null;
            final ContactItem contactItem = (ContactItem) items.elementAt(i);
            // Items in state 2 get an empty element, so their stored history is not written.
            if (contactItem.getState() != 2) {
                node = buildContactNode(contactItem);
            }
            doc.addChild(node == null
                    ? new XmlElement(contactItem.getKey(), null, null) : node);
            counters.put(contactItem.getKey(), new Integer(0));
        }

        // Appends up to MAX_ITEMS queue contacts for each item after that item's stored entries. A
        // user id can appear twice; loadChats keeps the later time because putLastChat does.
        Enumeration e = recentQueue.elements();
        while (e.hasMoreElements()) {
            final Contact contact = (Contact) e.nextElement();
            Integer count = (Integer)
                    counters.get(contact.getKey().getKey());
            if (count != null && count < MAX_ITEMS) {
                XmlElement contactNode =
                        doc.getChild(contact.getKey().getKey());

                XmlElement entryNode =
                        buildEntryNode(contact.getId(),
                        String.valueOf(contact.getLastChatTime()));

                contactNode.addChild(entryNode);
                counters.put(
                        contact.getKey().getKey(),
                        new Integer(count.intValue() + 1));
            }
        }

        // The whole document replaces the stored "recentchats" data.
        Storage.write("recentchats", doc.toString().getBytes());
    }

    /**
     * Load last chat times.
     *
     * @param account User account.
     */
    public final void loadChats(final Account account) {
        if (account == null) {
            return;
        }

        byte[] raw;
        // When no data is stored or the XML cannot be parsed, lastChats is left unchanged.
        if ((raw = Storage.read("recentchats")) != null) {
            final InputStreamReader reader =
                    new InputStreamReader(new ByteArrayInputStream(raw));
            final XmlElement root;
            if ((root = XmlParser.parse(reader)) == null) {
                return;
            }

            final String accountId = root.getAttribute("accountID");
            // Data saved for another account is deleted, not loaded.
            if (!account.getUser().equals(accountId)) {
                Storage.delete("recentchats");
                return;
            }

            final Vector contacts = root.getChildren();
            if (contacts != null) {
                for (int i = 0; i < contacts.size(); ++i) {
                    final XmlElement contact =
                            (XmlElement) contacts.elementAt(i);
                    // Each child's element name is the contact item key, as buildContactNode and
                    // saveChats write it.
                    final String id = contact.getName();

                    final Vector chats = contact.getChildren();
                    if (chats == null) {
                        continue;
                    }

                    for (int k = 0; k < chats.size(); ++k) {
                        // A missing or non-numeric lastChat throws here, and only that entry is
                        // skipped.
                        try {
                            final XmlElement historyEntry =
                                    (XmlElement) chats.elementAt(k);
                            final String userId =
                                    historyEntry.getAttribute("userID");
                            final long time = Long.parseLong(
                                    historyEntry.getAttribute("lastChat"));
                            putLastChat(id, userId, time);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Refresh view.
     */
    public final void refreshFromList() {
        // Clears the toggled state on every toggle tab. It records a chat, stamped with the
        // current time, for each contact tab whose data is a ChatEntry with a contact, and each
        // such addChat flushes chatList.
        final TabBar list = MessengerApp.getInstance()
                .getScreens().getChatTabs();
        if (list == null) {
            return;
        }

        Enumeration e = list.getTabs().elements();
        while (e.hasMoreElements()) {
            final TwoLineTextItem item = (TwoLineTextItem) e.nextElement();
            if (!(item instanceof ToggleTab)) {
                continue;
            }

            final ToggleTab tab = (ToggleTab) item;
            if (tab.isToggled()) {
                tab.setToggled(false);
            }

            if (!tab.isContactTab()) {
                continue;
            }

            final Object data = item.getData();
            if (!(data instanceof ChatEntry)) {
                continue;
            }

            final Contact contact = ((ChatEntry) data).getContact();
            if (contact != null) {
                addChat(contact);
            }
        }
    }
}
