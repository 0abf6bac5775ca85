/*
 * Checks Storage, which keeps byte arrays under names, against the in-memory MicroEmulator record
 * stores that TestRms installs and empties before each test. Each test writes and reads through
 * Storage alone. Where the number of records or stores matters, the test looks at them through the
 * RecordStore API directly. That covers a second write under one name, clear, and getFreeSpace.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class StorageTest {

    @Before
    public void setUp() {
        TestRms.init();
    }

    @Test
    public void absentNameReadsNull() {
        assertNull(Storage.read("settings16"));
    }

    @Test
    public void writeThenReadGivesTheSameBytes() {
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps 128..255 to -128..-1, so every byte value goes through the round trip
            // once.
            data[i] = (byte) i;
        }
        assertTrue(Storage.write("standard.eep", data));
        assertArrayEquals(data, Storage.read("standard.eep"));
    }

    @Test
    public void writeReplacesTheFormerBytes() {
        assertTrue(Storage.write("recentchats", "<recentchats accountID=\"a\"/>".getBytes()));
        assertTrue(Storage.write("recentchats", "<x/>".getBytes()));
        assertEquals("<x/>", new String(Storage.read("recentchats")));
        // Exactly one record after two writes shows that the second write replaced the first
        // instead of adding a record.
        assertEquals(1, count("recentchats"));
    }

    @Test
    public void namesAreKeptApart() {
        Storage.write("settings16", new byte[] {1});
        Storage.write("recentchats", new byte[] {2, 3});
        assertArrayEquals(new byte[] {1}, Storage.read("settings16"));
        assertArrayEquals(new byte[] {2, 3}, Storage.read("recentchats"));
    }

    @Test
    public void largeBlockRoundTripsByOffset() {
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + 7);
        }
        assertTrue(Storage.write("pack1", data));
        byte[] back = Storage.read("pack1");
        assertEquals(data.length, back.length);
        // Worked value: 54321 * 31 + 7 = 1683958, whose low byte is 246, so both arrays must hold
        // -10 here.
        assertEquals(data[54321], back[54321]);
        assertArrayEquals(data, back);
    }

    @Test
    public void deleteRemovesTheName() {
        Storage.write("recentchats", new byte[] {9});
        Storage.delete("recentchats");
        assertNull(Storage.read("recentchats"));
        // Deleting a name that was never written must not throw, since an exception would fail the
        // test.
        Storage.delete("never-written");
    }

    @Test
    public void clearRemovesEverything() {
        Storage.write("settings16", new byte[] {1});
        Storage.write("en_GB", new byte[] {2});
        Storage.clear();
        assertNull(Storage.read("settings16"));
        assertNull(Storage.read("en_GB"));
        String[] left = RecordStore.listRecordStores();
        // MIDP's listRecordStores gives null when no store exists, so null and an empty array both
        // mean nothing is left.
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void freeSpaceIsPositiveAndLeavesNoStore() {
        assertTrue(Storage.getFreeSpace() > 0);
        String[] left = RecordStore.listRecordStores();
        assertTrue(left == null || left.length == 0);
    }

    private static int count(String name) {
        try {
            // With createIfNecessary false an absent name throws, which becomes a test failure
            // through the RuntimeException.
            RecordStore store = RecordStore.openRecordStore(name, false);
            int n = store.getNumRecords();
            store.closeRecordStore();
            return n;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
