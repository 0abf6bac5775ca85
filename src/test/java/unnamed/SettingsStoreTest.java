/*
 * Checks SettingsStore, a named store of ints and nested Hashtables kept in the record store,
 * which TestRms.init resets before each test. Values are read back by dotted paths through nested
 * tables, and an absent value or a table reads as -1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class SettingsStoreTest {

    @Before
    public void setUp() {
        TestRms.init();
    }

    @Test
    public void valuesAndNestedTablesSurviveSaveAndLoad() {
        // A second store opened under the same name reads back what save writes.
        SettingsStore store = new SettingsStore("lifestream");
        store.putInt("limit", 20);
        Hashtable accounts = new Hashtable();
        accounts.put("FACEBOOKalice", "1");
        Hashtable inner = new Hashtable();
        inner.put("depth", "3");
        accounts.put("inner", inner);
        store.putTable("accounts", accounts);
        store.save();

        SettingsStore back = new SettingsStore("lifestream");
        assertEquals(20, back.getInt("limit"));
        // The string "1" in the nested table is read as an int through the dotted path.
        assertEquals(1, back.getInt("accounts.FACEBOOKalice"));
        // The path goes two tables deep.
        assertEquals(3, back.getInt("accounts.inner.depth"));
        Hashtable table = back.getTable("accounts");
        assertNotNull(table);
        assertEquals("1", table.get("FACEBOOKalice"));
        assertEquals(-1, back.getInt("missing"));
        // A key that names a table rather than a value also reads as -1.
        assertEquals(-1, back.getInt("accounts"));
    }

    @Test
    public void missingFileGivesAnEmptyStore() {
        SettingsStore store = new SettingsStore("nothing");
        // A name that was never saved gives -1 and a null table instead of failing.
        assertEquals(-1, store.getInt("limit"));
        assertNull(store.getTable("accounts"));
    }

    @Test
    public void keyWithADotIsRejected() {
        SettingsStore store = new SettingsStore("dots");
        try {
            // A dot must be rejected because getInt splits paths at dots, so the value could never
            // be found.
            store.putInt("a.b", 1);
            fail("a key with a dot must be rejected, getInt could never find it");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A null key raises the same exception.
            store.putInt(null, 1);
            fail("a null key must be rejected");
        } catch (IllegalArgumentException expected) {
        }
    }
}
