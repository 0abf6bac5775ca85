package com.ralnerex.messenger;

import unnamed.ContactItem;

/**
 * Told when MessengerApp gains or loses an account entry.
 */
public interface ContactListener {

    void onContactAdded(ContactItem item);

    void onContactRemoved(ContactItem item);
}
