package unnamed;

import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Gives tests the MIDP record store API of MicroEmulator without starting a MIDlet: an emulator
 * whose record stores live in memory. Call {@link #init()} before using javax.microedition.rms.
 */
public final class TestRms {

    private static MemoryRecordStoreManager manager;

    private TestRms() {
    }

    /** Installs the in-memory record stores (once) and deletes every store left by a former test. */
    public static synchronized void init() {
        if (manager == null) {
            manager = new MemoryRecordStoreManager();
            MIDletBridge.setMicroEmulator(new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() {
                    return manager;
                }

                public Launcher getLauncher() {
                    return null;
                }

                public String getAppProperty(String key) {
                    return null;
                }

                public InputStream getResourceAsStream(String name) {
                    return TestRms.class.getResourceAsStream(name);
                }

                public void notifyDestroyed(MIDletContext context) {
                }

                public void destroyMIDletContext(MIDletContext context) {
                }

                public int checkPermission(String permission) {
                    return 1;
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            });
        }
        manager.deleteStores();
    }
}
