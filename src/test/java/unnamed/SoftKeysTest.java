package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class SoftKeysTest {

    private final MidletHarness h = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /**
     * A phone whose soft keys send other codes: the key pressed on each calibration screen becomes
     * that soft key, is saved with the options and works the soft keys after a restart.
     */
    @Test
    public void calibratedKeyCodesWorkTheSoftKeysAfterARestart() throws Exception {
        h.startServer();
        h.start().fire().key(-21).key(-22).waitPanel(7);
        h.restart();
        assertEquals(9, h.panel());
        h.key(MidletHarness.SOFT_LEFT);
        assertNull(h.softMenu());
        h.key(-21);
        assertEquals("[>I already have an account, About, Handler Menu, Quit]", Arrays.toString(h.softMenu()));
        h.key(-22);
        assertNull(h.softMenu());
    }
}
