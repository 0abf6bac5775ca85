package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class AppHandlerTest {

    private final MidletHarness h = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /** The low-memory screen AppHandler shows on OutOfMemoryError: Report opens the report page and quits. */
    @Test
    public void outOfMemoryReportOpensTheReportPageAndQuits() throws Exception {
        h.start();
        h.call(h.get(h.statics("com.ralnerex.messenger.AppMIDlet", "getInstance"), "handler"), "showLowMemory");
        h.flush();
        assertTrue(h.display().getCurrent() instanceof Form);
        h.command("Report");
        assertTrue(h.platformRequest(), h.platformRequest().endsWith("/index.php?&v=0.94&reason=oom&dev=generic"));
        assertTrue(h.ended());
    }

    /** Quit on the low-memory screen ends the MIDlet without a report. */
    @Test
    public void outOfMemoryQuitEnds() throws Exception {
        h.start();
        h.call(h.get(h.statics("com.ralnerex.messenger.AppMIDlet", "getInstance"), "handler"), "showLowMemory");
        h.flush();
        h.command("Quit");
        assertEquals(null, h.platformRequest());
        assertTrue(h.ended());
    }
}
