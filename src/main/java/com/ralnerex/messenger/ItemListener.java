package com.ralnerex.messenger;

import unnamed.ContactItem;

/**
 * Listener which is invoked with a contact item.
 */
public interface ItemListener {

    /**
     * Handle the event for a contact item.
     *
     * @param item Contact item.
     */
    void onItemSelected(ContactItem item);
}
