/*
 * Checks the lookup rules of ClientInfo networks and AccountStatus presences without any harness:
 * names, indexes, ids, status texts and the status choices list.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

public class ClientInfoTest {

    @Test
    public void networksByName() {
        // Lookup ignores case, and names with no network of their own, such as ICQ or GENERAL, all
        // give OTHER, which is the same object as UNSUPPORTED.
        assertSame(ClientInfo.RALNEREX, ClientInfo.forName("ralnerex"));
        assertSame(ClientInfo.RALNEREX, ClientInfo.forName("RALNEREX"));
        assertEquals("RALNEREX", ClientInfo.RALNEREX.toString());
        assertSame(ClientInfo.OTHER, ClientInfo.forName("ICQ"));
        assertSame(ClientInfo.OTHER, ClientInfo.forName("GENERAL"));
        assertSame(ClientInfo.OTHER, ClientInfo.UNSUPPORTED);
        assertSame(ClientInfo.DEFAULT, ClientInfo.forName("DEFAULT"));
    }

    @Test
    public void providerListOrderAndIndexes() {
        int i = 0;
        // all() must enumerate in index order, so element i is get(i), with DEFAULT at 0.
        for (Enumeration e = ClientInfo.all(); e.hasMoreElements(); i++) {
            assertSame(e.nextElement(), ClientInfo.get(i));
        }
        assertSame(ClientInfo.DEFAULT, ClientInfo.get(0));
        assertTrue(ClientInfo.OTHER.getIndex() < ClientInfo.getCount());
        assertTrue(ClientInfo.RALNEREX.compareTo(ClientInfo.FACEBOOK) < 0);
        assertEquals("Ralnerex, Facebook", ClientInfo.supportedNames());
    }

    @Test
    public void idsAndStatusTexts() {
        assertTrue(ClientInfo.RALNEREX.isValidId("bob"));
        assertFalse(ClientInfo.RALNEREX.isValidId("bo b"));
        assertFalse(ClientInfo.FACEBOOK.isValidId("bob"));
        assertTrue(ClientInfo.FACEBOOK.isValidId("bob@example.com"));
        // The text comes back for BUSY with 2, null with 0, and empty when OFFLINE.
        assertEquals("hi", ClientInfo.RALNEREX.statusText(AccountStatus.BUSY, 2, "hi"));
        assertEquals(null, ClientInfo.RALNEREX.statusText(AccountStatus.BUSY, 0, "hi"));
        assertEquals("", ClientInfo.RALNEREX.statusText(AccountStatus.OFFLINE, 2, "hi"));
        assertFalse(ClientInfo.DEFAULT.isConnected());
    }

    @Test
    public void presences() {
        assertSame(AccountStatus.ONLINE, AccountStatus.DEFAULT);
        assertSame(AccountStatus.ONLINE, AccountStatus.parse("NLN"));
        assertSame(AccountStatus.IDLE, AccountStatus.parse("IDL"));
        assertSame(AccountStatus.INVISIBLE, AccountStatus.parse("HDN"));
        // Unknown codes and null both parse to UNKNOWN.
        assertSame(AccountStatus.UNKNOWN, AccountStatus.parse("XYZ"));
        assertSame(AccountStatus.UNKNOWN, AccountStatus.parse(null));
        int choices = 0;
        // fromIndex counts only the statuses other than OFFLINE, four in all.
        for (Enumeration e = AccountStatus.all(); e.hasMoreElements();) {
            AccountStatus s = (AccountStatus) e.nextElement();
            if (s != AccountStatus.OFFLINE) {
                assertSame(s, AccountStatus.fromIndex(choices++));
            }
        }
        assertEquals(4, choices);
        assertEquals("status_busy", AccountStatus.BUSY.getIconName());
    }
}
