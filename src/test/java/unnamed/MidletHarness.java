package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.IOUtils;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;
import org.microemu.util.JadProperties;
import org.microemu.util.ExtendedRecordListener;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import server.StandInServer;

/**
 * Runs the whole MIDlet in-process and headless, as MicroEmulator's Headless launcher does: the
 * emulator's Common with a no-UI display, the default device, in-memory record stores and the app
 * properties of src/main/jad/messenger.jad (entries overridable with {@link #jad}). Each start
 * loads the program's classes (com.ralnerex.*, unnamed.*) in a class loader of its own, so every
 * start is a fresh process for the program's statics while the record stores stay with this
 * harness; {@link #typed()} instead starts it once in the test's own class loader, so a test may
 * use the program's types directly. Keys go through the emulator's DisplayAccess (the canvas
 * computes the game action) and are waited for on its event thread.
 */
public final class MidletHarness {

    public static final String MIDLET = "com.ralnerex.messenger.AppMIDlet";
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    private static Common emulator;
    private static volatile String platformRequest;
    private static volatile Throwable uncaught;

    private final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private final Map<String, String> jad = new LinkedHashMap<String, String>();
    private boolean typed;
    private ClassLoader loader;
    private MIDletAccess access;
    private StandInServer server;
    private File serverData = new File("stubs/server/data");

    /** Overrides (or adds) an app property of the JAD for the next start. */
    public MidletHarness jad(String key, String value) {
        jad.put(key, value);
        return this;
    }

    /** The next start loads the program in the test's own class loader (once per JVM). */
    public MidletHarness typed() {
        typed = true;
        return this;
    }

    /** The next server started serves this data folder instead of stubs/server/data. */
    public MidletHarness serverData(File folder) {
        serverData = folder;
        return this;
    }

    /** Starts the stand-in server on free ports and points the JAD's server properties at it. */
    public StandInServer startServer() throws Exception {
        server = new StandInServer("localhost", 0, 0, serverData);
        server.start();
        jad("Server-Host", "localhost");
        jad("Server-Socket-Port", String.valueOf(server.getSocketPort()));
        jad("Server-Http-Port", String.valueOf(server.getHttpPort()));
        return server;
    }

    /** Sends one request line to the server's socket listener (no session) and returns the reply line. */
    public String serverRequest(String line) throws Exception {
        java.net.Socket socket = new java.net.Socket("localhost", server.getSocketPort());
        try {
            socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
            return new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
        } finally {
            socket.close();
        }
    }

    /**
     * Starts the server, makes the user there (ea_create), starts the MIDlet and signs in through the
     * first run's screens: calibration, connection test, language, start screen, sign-in form. Returns
     * on the contacts (screen 0) once the "did you know" tip showed (it resets the soft keys).
     */
    public MidletHarness signIn(String user, String password) throws Exception {
        startServer();
        serverRequest("e_action=ea_create;e_user=" + user + ";e_password=" + password
                + ";e_email=a%40b.cd;e_gender=F;e_dob=1-1-1990;e_terms=true");
        start().script("F L R wait:7 L L wait:24", false).waitFocus();
        script("F F type:" + user + " D F type:" + password + " R wait:0", false);
        waitFor("the tip", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(popups().equals("[dyk]"));
            }
        });
        return this;
    }

    /** Starts the MIDlet as the emulator does and waits until its first screen is shown. */
    public MidletHarness start() throws Exception {
        synchronized (MidletHarness.class) {
            if (emulator == null) {
                emulator = new Common(new HeadlessContext());
                emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system")),
                        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                        Device.class);
            }
        }
        emulator.setRecordStoreManager(Stores.ALL);
        // what a camera phone with JSR-234 image processing reports, as the pom's run commands set it
        System.setProperty("supports.mediacapabilities", "imageencoding imagepostprocessing");
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        platformRequest = null;
        uncaught = null;
        // a thread of an earlier start, still ending, does not count for this one
        final java.util.Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                if (!earlier.contains(t)) {
                    uncaught = e;
                }
                e.printStackTrace();
            }
        });
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        f.set(emulator, readJad());
        URL classes = Class.forName(MIDLET).getProtectionDomain().getCodeSource().getLocation();
        loader = typed ? MidletHarness.class.getClassLoader() : new AppLoader(classes);
        Stores.ALL.put(loader, rms);
        typed = false;
        Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        m.setAccessible(true);
        m.invoke(emulator, loader.loadClass(MIDLET), MIDletBridge.getMIDletAccess());
        access = MIDletBridge.getMIDletAccess();
        waitFor("the first screen", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(statics("com.ralnerex.messenger.MessengerApp", "hasInstance").equals(Boolean.TRUE)
                        && display().getCurrent() == MidletHarness.this.call(app(), "getCanvas") && panel() >= 0);
            }
        });
        flush();
        return this;
    }

    /** The URL of the last MIDlet.platformRequest (null when none); the emulator opens nothing. */
    public String platformRequest() {
        return platformRequest;
    }

    /** True once the MIDlet has ended itself (notifyDestroyed: the emulator shows its launcher). */
    public boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != access.midlet;
    }

    /** Ends the MIDlet as the emulator does (destroyApp(true)); the record stores stay. */
    public void stop() throws Exception {
        if (access != null && !ended()) {
            access.destroyApp(true);
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(access.midlet));
            access = null;
            // A phone's VM ends the signing-out connection with the MIDlet, so here it gets the
            // program's grace period and then its queue is dropped: it would otherwise go on
            // sending and answer into the next start.
            Object conn = call(app(), "getConnection");
            for (long end = System.currentTimeMillis() + 3000; conn != null && System.currentTimeMillis() < end
                    && !Boolean.TRUE.equals(call(conn, "isFinished")); ) {
                Thread.sleep(20);
            }
            if (conn != null) {
                call(conn, "stop", Boolean.TRUE);
            }
        }
    }

    /** Stops the MIDlet and starts it again with the same record stores. */
    public MidletHarness restart() throws Exception {
        stop();
        return start();
    }

    /** Stops the MIDlet and the server (for @After). */
    public void close() throws Exception {
        stop();
        if (server != null) {
            server.stop();
        }
    }

    // ---- keys and native screens

    /** Presses and releases a key by key code, then waits until the event thread handled it. */
    public MidletHarness key(int keyCode) {
        DisplayAccess da = access.getDisplayAccess();
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        flush();
        return this;
    }

    /** Taps the screen at x, y (press and release), then waits until the event thread handled it. */
    public MidletHarness tap(int x, int y) {
        DisplayAccess da = access.getDisplayAccess();
        da.pointerPressed(x, y);
        da.pointerReleased(x, y);
        flush();
        return this;
    }

    /** Presses the key of a game action (Canvas.FIRE, UP, ...), by the canvas's own key code. */
    public MidletHarness action(int gameAction) {
        return key(((Canvas) call(app(), "getCanvas")).getKeyCode(gameAction));
    }

    public MidletHarness fire() { return action(Canvas.FIRE); }
    public MidletHarness up() { return action(Canvas.UP); }
    public MidletHarness down() { return action(Canvas.DOWN); }
    public MidletHarness left() { return action(Canvas.LEFT); }
    public MidletHarness right() { return action(Canvas.RIGHT); }
    public MidletHarness leftSoft() { return key(SOFT_LEFT); }
    public MidletHarness rightSoft() { return key(SOFT_RIGHT); }

    /** Types text into the native TextBox shown now (a text field opened it) and confirms it. */
    public MidletHarness type(final String text) {
        waitFor("a TextBox", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(display().getCurrent() instanceof TextBox);
            }
        });
        ((TextBox) display().getCurrent()).setString(text);
        return command(null);
    }

    /** Answers the current native screen with its command of that label (null: its OK/first command). */
    public MidletHarness command(String label) {
        flush();
        Displayable d = display().getCurrent();
        Vector<?> commands = (Vector<?>) call(d, "getCommands");
        Command chosen = null;
        for (int i = commands.size() - 1; i >= 0; i--) {
            Command c = (Command) commands.elementAt(i);
            if (label == null ? chosen == null || c.getCommandType() == Command.OK : label.equals(c.getLabel())) {
                chosen = c;
            }
        }
        if (chosen == null) {
            throw new AssertionError("no command " + label + " on " + describe(d));
        }
        access.getDisplayAccess().commandAction(chosen, d);
        flush();
        return this;
    }

    /**
     * Runs a script of words: L R F U D LEFT RIGHT (keys), a number (key code), "type:text",
     * "cmd:Label" (an underscore stands for a space), "wait:N" (until screen N shows); prints the dump after each when verbose.
     */
    public MidletHarness script(String words, boolean verbose) {
        for (String w : words.trim().split("\\s+")) {
            if (w.length() == 0) {
                continue;
            }
            if (w.equals("L")) leftSoft();
            else if (w.equals("R")) rightSoft();
            else if (w.equals("F")) fire();
            else if (w.equals("U")) up();
            else if (w.equals("D")) down();
            else if (w.equals("LEFT")) left();
            else if (w.equals("RIGHT")) right();
            else if (w.startsWith("type:")) type(w.substring(5).replace('_', ' '));
            else if (w.startsWith("cmd:")) command(w.substring(4).replace('_', ' '));
            else if (w.startsWith("wait:")) waitPanel(Integer.parseInt(w.substring(5)));
            else key(Integer.parseInt(w));
            if (verbose) {
                System.out.println("--- after " + w + "\n" + dump());
            }
        }
        return this;
    }

    // ---- reading the state

    public Display display() {
        return access.getDisplayAccess().getDisplay();
    }

    /** The MessengerApp instance (of the current start's class loader). */
    public Object app() {
        return statics("com.ralnerex.messenger.MessengerApp", "getInstance");
    }

    /** The screen manager, u.MainController. */
    public Object screens() {
        return call(app(), "getScreens");
    }

    private int panelOrNone() {
        try {
            return panel();
        } catch (Throwable e) {
            return -1;
        }
    }

    /** The current screen index (u.MainController.getCurrentPanel()). */
    public int panel() {
        return ((Integer) call(screens(), "getCurrentPanel")).intValue();
    }

    public Object focused() {
        return call(screens(), "getFocused");
    }

    public String focusedId() {
        Object f = focused();
        return f == null ? null : String.valueOf(call(f, "getId"));
    }

    /** The component of that id on the current screen (null when absent). */
    public Object find(String id) {
        return call(content(panel()), "find", id);
    }

    /** The text of the component of that id on the current screen (see {@link #text(Object)}). */
    public String text(String id) {
        Object c = find(id);
        if (c == null) {
            throw new AssertionError("no component " + id + " on screen " + panel() + "\n" + dump());
        }
        return text(c);
    }

    /** The root component of screen i. */
    public Object content(int i) {
        return call(call(screens(), "getPanel", Integer.valueOf(i)), "getContent");
    }

    /** Ids of the popups showing, top first, e.g. "[menu, bubble]". */
    public String popups() {
        Object stack = call(screens(), "getPopups");
        StringBuilder b = new StringBuilder("[");
        for (String v : new String[] {"primaryItems", "secondaryItems"}) {
            for (Object p : ((Vector<?>) get(stack, v)).toArray()) {
                b.append(b.length() > 1 ? ", " : "").append(call(p, "getId"));
            }
        }
        return b.append(']').toString();
    }

    /** The soft-key labels, left, middle, right (null where none). */
    public String[] softKeys() {
        return ((String[]) get(call(screens(), "getSoftKeys"), "labels")).clone();
    }

    /** Opens the left soft-key menu (Options) and chooses its entry of that label. */
    public MidletHarness menu(String label) {
        waitFor("the soft-key menu", new Callable<Boolean>() {
            public Boolean call() {
                if (softMenu() == null && popups().equals("[]")) {
                    leftSoft(); // again, if a reply was just setting the soft keys anew
                }
                return Boolean.valueOf(softMenu() != null);
            }
        });
        String[] labels = softMenu();
        if (labels == null || !Arrays.asList(labels).contains(label) && !Arrays.asList(labels).contains(">" + label)) {
            throw new AssertionError("no menu entry " + label + "\n" + dump());
        }
        while (!Arrays.asList(softMenu()).contains(">" + label)) {
            down();
        }
        return fire();
    }

    /** The labels of the open soft-key menu, the chosen one marked with '>' (null when closed). */
    public String[] softMenu() {
        Object keys = call(screens(), "getSoftKeys");
        Object menu = get(keys, "openMenu");
        if (menu == null) {
            return null;
        }
        String[] s = new String[Array.getLength(menu)];
        int chosen = ((Integer) get(keys, "menuIndex")).intValue();
        for (int i = 0; i < s.length; i++) {
            s[i] = (i == chosen ? ">" : "") + call(Array.get(menu, i), "getData");
        }
        return s;
    }

    /** The current screen as text: native screen or panel, soft keys, popups, component tree. */
    public String dump() {
        final StringBuilder b = new StringBuilder();
        onEventThread(new Runnable() { // where the screens change
            public void run() {
                dump(b);
            }
        });
        return b.toString();
    }

    private void dump(StringBuilder b) {
        Displayable d = display().getCurrent();
        if (!(d instanceof Canvas)) {
            b.append("native ").append(describe(d)).append('\n');
        }
        b.append("panel ").append(panel()).append(" focus ").append(focusedId()).append(" soft ")
                .append(Arrays.toString(softKeys())).append(" menu ").append(Arrays.toString(softMenu()))
                .append(" popups ").append(popups()).append('\n');
        tree(content(panel()), "", b);
        Object stack = call(screens(), "getPopups");
        for (String v : new String[] {"primaryItems", "secondaryItems"}) {
            for (Object p : ((Vector<?>) get(stack, v)).toArray()) {
                b.append("popup:\n");
                tree(p, "  ", b);
            }
        }
    }

    private void tree(Object c, String indent, StringBuilder b) {
        String cls = c.getClass().getName();
        b.append(indent).append(cls.substring(cls.lastIndexOf('.') + 1)).append(" #").append(call(c, "getId"));
        String t = text(c);
        if (t != null) {
            b.append(" \"").append(t).append('"');
        }
        b.append(Boolean.TRUE.equals(call(c, "isFocused")) ? " FOCUS" : "")
                .append(Boolean.TRUE.equals(call(c, "isVisible")) ? "" : " hidden").append('\n');
        Vector<?> children = (Vector<?>) call(c, "getChildren");
        for (int i = 0; children != null && i < children.size(); i++) {
            tree(children.elementAt(i), indent + "  ", b);
        }
    }

    /** A component's text: getText() or getTitle() where it has one, else a String field text/label/title. */
    public String text(Object c) {
        for (String m : new String[] {"getText", "getTitle"}) {
            Method method = method(c.getClass(), m, 0);
            if (method != null && method.getReturnType() == String.class) {
                return (String) call(c, m);
            }
        }
        for (String n : new String[] {"text", "label", "title"}) {
            Object v = field(c.getClass(), n) == null ? null : get(c, n);
            if (v instanceof String) {
                return (String) v;
            }
            if (v != null && method(v.getClass(), "getText", 0) != null) {
                return String.valueOf(call(v, "getText"));
            }
        }
        return null;
    }

    private String describe(Displayable d) {
        StringBuilder b = new StringBuilder(d == null ? "null" : d.getClass().getSimpleName());
        if (d != null) {
            b.append(" \"").append(d.getTitle()).append('"');
            if (d instanceof TextBox) {
                b.append(" text \"").append(((TextBox) d).getString()).append('"');
            }
            for (Object c : ((Vector<?>) call(d, "getCommands")).toArray()) {
                b.append(" [").append(((Command) c).getLabel()).append(']');
            }
        }
        return b.toString();
    }

    /** Paints the current screen into an image (the canvas's size). */
    public BufferedImage shot() {
        Canvas canvas = (Canvas) call(app(), "getCanvas");
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        onEventThread(new Runnable() {
            public void run() {
                Graphics g = image.getGraphics();
                access.getDisplayAccess().paint(g);
            }
        });
        return image(image);
    }

    /** Paints one component alone, its top left corner at (0, 0), into an image this many rows taller. */
    public BufferedImage paint(final Object component, int extraRows) {
        final Image image = Image.createImage((Integer) call(component, "getWidth"), (Integer) call(component, "getHeight") + extraRows);
        onEventThread(new Runnable() {
            public void run() {
                Graphics g = image.getGraphics();
                g.translate(-(Integer) call(component, "getX"), -(Integer) call(component, "getY"));
                call(component, "paint", g);
            }
        });
        return image(image);
    }

    /** Dark pixels in the box of a text field as the screen shows it, from..to pixels right of the box's left edge. */
    public int boxInk(Object field, int from, int to) {
        BufferedImage shot = shot();
        int left = -(Integer) call(field, "toLocalX", 0) + (Integer) get(field, "offsetX");
        int top = -(Integer) call(field, "toLocalY", 0) + (Integer) get(field, "offsetY") + (Integer) get(get(field, "label"), "height") + 2;
        int ink = 0;
        for (int x = left + from; x < left + to; x++) {
            for (int y = top + 2; y < top + (Integer) get(field, "boxHeight") - 1; y++) {
                ink += (shot.getRGB(x, y) & 0xff) < 0x80 ? 1 : 0;
            }
        }
        return ink;
    }

    private static BufferedImage image(Image image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, rgb, 0, w);
        return out;
    }

    // ---- waiting

    /** Waits until every event queued so far (keys, repaints, callSerially) was handled. */
    public void flush() {
        if (access.getDisplayAccess() == null) {
            return; // the MIDlet has ended
        }
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /** Runs r on the event thread (as paint and the keys do) and waits up to 10 s until it ran. */
    public void onEventThread(Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        final Runnable job = r;
        final Throwable[] failed = new Throwable[1];
        display().callSerially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (RuntimeException | Error e) {
                    failed[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread is stuck\n" + threads());
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failed[0] instanceof Error) {
            throw (Error) failed[0];
        } else if (failed[0] != null) {
            throw (RuntimeException) failed[0];
        }
    }

    /** Polls the condition (exceptions count as false) every 20 ms for up to 20 s. */
    public void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        Throwable last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Throwable e) {
                last = e;
            }
            if (uncaught != null && access != null && MIDletBridge.getMIDletAccess() == access && panelOrNone() < 0) {
                break; // the program died before showing a screen
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        String screen;
        try {
            screen = dump();
        } catch (Throwable t) {
            screen = "no screen: " + t;
        }
        System.out.println("timed out waiting for " + what + "\n" + screen + threads());
        AssertionError e = new AssertionError("timed out waiting for " + what + " (on screen " + panelOrNone() + ")");
        e.initCause(uncaught != null ? uncaught : last);
        throw e;
    }

    /**
     * Waits until screen i is the current one. A screen shown from a program thread (a reply, a
     * task) is current a moment before its layout, focus and soft keys are set; that moment is
     * let pass before the next key.
     */
    public MidletHarness waitPanel(final int i) {
        waitFor("screen " + i, new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(panel() == i);
            }
        });
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        flush();
        return this;
    }

    /**
     * Waits until a component has the focus: a screen shown from a program thread after the
     * focus was cleared (the start screen, 24, after the language) is current a moment before its
     * focus is set, and a key pressed meanwhile is lost.
     */
    public MidletHarness waitFocus() {
        waitFor("the focus on screen " + panelOrNone(), new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(focused() != null);
            }
        });
        flush();
        return this;
    }

    private static String threads() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            b.append(e.getKey().getName()).append(Arrays.toString(e.getValue())).append('\n');
        }
        return b.toString();
    }

    // ---- reflection (the program's classes come from the start's own class loader)

    /** Calls a method (of any access) by name and arguments. */
    public Object call(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    /** Calls a static method of a program class of the current start. */
    public Object statics(String className, String name, Object... args) {
        try {
            return invoke(loader.loadClass(className), null, name, args);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field (of any access). */
    public Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new AssertionError(name + " of " + target, e);
        }
    }

    private static Object invoke(Class<?> cls, Object target, String name, Object[] args) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length && accepts(m.getParameterTypes(), args)) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        Throwable t = e.getCause();
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException) t;
                        }
                        throw t instanceof Error ? (Error) t : new AssertionError(t);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + "/" + args.length + " in " + cls.getName());
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
            if (args[i] != null && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Method method(Class<?> cls, String name, int arity) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == arity) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Field field(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private JadProperties readJad() throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream("src/main/jad/messenger.jad");
        try {
            p.load(in);
        } finally {
            in.close();
        }
        p.putAll(jad);
        File file = File.createTempFile("harness", ".jad");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        try {
            for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                out.write((k + ": " + p.getProperty(k) + "\n").getBytes("UTF-8"));
            }
        } finally {
            out.close();
        }
        Method m = Common.class.getDeclaredMethod("loadJadProperties", String.class);
        m.setAccessible(true);
        return (JadProperties) m.invoke(null, IOUtils.getCanonicalFileURL(file));
    }

    /** The emulator context of MicroEmulator's Headless launcher. */
    private static final class HeadlessContext implements EmulatorContext {
        private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public org.microemu.DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) {
            platformRequest = url;
            return false;
        }
    }

    /**
     * The default device, with one fault of the emulator's event dispatcher mended: put(Event)
     * merges a repaint into the scheduled paint event after checking it under the dispatcher's
     * lock, while its thread clears that field under another lock, so a repaint from a program
     * thread (a reply, the language loaded) now and then threw a NullPointerException there and
     * ended that thread's work half done. The event is put again: the paint it met has been taken.
     */
    public static final class Device extends J2SEDevice {
        private final UIFactory plain = super.getUIFactory();
        private final UIFactory ui = new UIFactory() {
            public EventDispatcher createEventDispatcher(Display display) {
                EventDispatcher d = new EventDispatcher() {
                    public void put(Event event) {
                        for (int i = 0;; i++) {
                            try {
                                super.put(event);
                                return;
                            } catch (NullPointerException e) {
                                if (i == 10) {
                                    throw e;
                                }
                            }
                        }
                    }
                };
                Thread t = new Thread(d, EventDispatcher.EVENT_DISPATCHER_NAME);
                t.setDaemon(true);
                t.start();
                return d;
            }

            public AlertUI createAlertUI(Alert alert) {
                return plain.createAlertUI(alert);
            }

            public CanvasUI createCanvasUI(Canvas canvas) {
                return plain.createCanvasUI(canvas);
            }

            public CommandUI createCommandUI(Command command) {
                return plain.createCommandUI(command);
            }

            public FormUI createFormUI(Form form) {
                return plain.createFormUI(form);
            }

            public ListUI createListUI(List list) {
                return plain.createListUI(list);
            }

            public TextBoxUI createTextBoxUI(TextBox textBox) {
                return plain.createTextBoxUI(textBox);
            }
        };

        public UIFactory getUIFactory() {
            return ui;
        }
    }

    /**
     * The record stores of each start, told apart by the program's class loader that opens them:
     * the threads of a stopped start (its sign-out, its connection) still write a moment later,
     * and must not write into the next start's stores.
     */
    private static final class Stores extends SecurityManager implements RecordStoreManager {
        static final Stores ALL = new Stores();
        private final Map<ClassLoader, MemoryRecordStoreManager> byLoader = new WeakHashMap<ClassLoader, MemoryRecordStoreManager>();
        private MemoryRecordStoreManager last;

        synchronized void put(ClassLoader loader, MemoryRecordStoreManager stores) {
            byLoader.put(loader, stores);
            last = stores;
        }

        /** The stores of the start whose class asks, else (a test's own call) the last start's. */
        private synchronized MemoryRecordStoreManager caller() {
            for (Class<?> c : getClassContext()) {
                if (c.getClassLoader() instanceof AppLoader && byLoader.containsKey(c.getClassLoader())) {
                    return byLoader.get(c.getClassLoader());
                }
            }
            return last;
        }

        public String getName() {
            return "memory";
        }

        public void deleteRecordStore(String name) throws RecordStoreException {
            caller().deleteRecordStore(name);
        }

        public RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
            return caller().openRecordStore(name, create);
        }

        public String[] listRecordStores() {
            return caller().listRecordStores();
        }

        public void saveChanges(RecordStoreImpl store) throws RecordStoreException {
            caller().saveChanges(store);
        }

        public int getSizeAvailable(RecordStoreImpl store) {
            return caller().getSizeAvailable(store);
        }

        public void init(MicroEmulator emulator) {
        }

        public void deleteStores() {
            caller().deleteStores();
        }

        public void setRecordListener(ExtendedRecordListener listener) {
        }

        public void fireRecordStoreListener(int type, String name) {
        }
    }

    /** Loads the program's own classes afresh (child first), everything else from the test's loader. */
    private static final class AppLoader extends URLClassLoader {
        AppLoader(URL classes) {
            super(new URL[] {classes}, MidletHarness.class.getClassLoader());
        }

        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("com.ralnerex.") && !name.startsWith("unnamed.")) {
                return super.loadClass(name, resolve);
            }
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
