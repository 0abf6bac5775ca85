package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/**
 * The image cache's store on the phone: blocks by key up to a total size, the oldest going first.
 */
public class PersistentCacheTest {

    @Before
    public void setUp() {
        TestRms.init();
    }

    @Test
    public void theOldestBlocksMakeRoomAndAReplacedBlockCountsOnce() {
        PersistentCache cache = new PersistentCache(100, "pc");
        cache.save("a", new byte[60]);
        cache.save("b", new byte[30]);
        cache.save("b", new byte[] {1, 2, 3});
        cache.save("c", new byte[30]);
        assertArrayEquals(new byte[60], cache.load("a"));
        cache.save("d", new byte[30]);
        assertNull(cache.load("a"));
        assertArrayEquals(new byte[] {1, 2, 3}, cache.load("b"));
        assertArrayEquals(new byte[30], new PersistentCache(100, "pc").load("d"));
        assertNull(cache.load("e"));
    }
}
