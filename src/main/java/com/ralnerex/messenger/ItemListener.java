package com.ralnerex.messenger;

import unnamed.ContactItem;

/**
 * Listener which is told when a contact item changes.
 */
public interface ItemListener {

    /**
     * Handle a change of a contact item.
     *
     * @param item Contact item.
     */
    void onItemChanged(ContactItem item);
}
