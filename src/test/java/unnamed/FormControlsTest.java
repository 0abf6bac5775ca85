package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * The drawn controls of the sign-in, sign-up and settings forms, driven by keys through the whole
 * MIDlet: what the user types, ticks and chooses, and how dialogs answer, reaches
 * com.ralnerex.messenger.MainController.
 */
public class FormControlsTest {

    private static final String TO_START = "F L R wait:7 L L wait:24";
    private final MidletHarness h = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /** Calibration, connection test and language, up to the start screen with its focus set. */
    private void toStartScreen() throws Exception {
        h.start().script(TO_START, false);
        h.waitFor("the start screen's focus", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf("login_btn".equals(h.focusedId()));
            }
        });
    }

    private Object options() {
        return h.call(h.app(), "getOptions");
    }

    /** The first option of the add-account network choice (the lists are refilled on each answer). */
    private Object firstNetworkOption() {
        Object providers = h.call(h.call(h.call(h.screens(), "findSettingsPanel", "addaccount_ea"), "find", "provider"), "getModel");
        Vector<?> items = (Vector<?>) h.call(providers, "getItems");
        return items.isEmpty() ? null : items.firstElement();
    }

    /**
     * Waits until the server's answers to signing in were handled: the account's groups, the
     * network list (it refills the network choices) and the profile (it refills the account rows).
     */
    private void settle(final Object oldOption) {
        h.waitFor("the sign-in answers", new Callable<Boolean>() {
            public Boolean call() {
                Vector<?> entries = (Vector<?>) h.call(h.app(), "getEntries");
                Object option = firstNetworkOption();
                Object email = h.call(h.call(h.screens(), "findSettingsPanel", "edit_ralnerex"), "find", "email");
                return Boolean.valueOf(!entries.isEmpty() && ((Enumeration<?>) h.call(entries.firstElement(), "getGroups")).hasMoreElements()
                        && option != null && option != oldOption && !"".equals(h.call(email, "getValue")));
            }
        });
    }

    /** Signs up "bobby1" on the server, then signs in with what is typed into the form. */
    private void signIn() throws Exception {
        ProtocolPeer.signUp(h.startServer(), "bobby1", "secret1").close();
        toStartScreen();
        h.script("F F type:bobby1 D F type:secret1", false);
        assertEquals("bobby1", h.text("username"));
        Object option = firstNetworkOption();
        h.rightSoft().waitPanel(0);
        settle(option);
        // the tip shown at sign-in takes the first key after it
        h.waitFor("the tip", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(h.popups().equals("[dyk]"));
            }
        });
        h.down();
        assertEquals("[]", h.popups());
    }

    /** Values typed into the sign-in form sign that user in; the contact list then has the focus. */
    @Test
    public void typedCredentialsSignIn() throws Exception {
        signIn();
        assertEquals(h.dump(), "contactstree_main", h.focusedId());
        assertEquals("bobby1", h.call(h.call(h.app(), "getAccount"), "getUser"));
    }

    /** UP and DOWN on a screen with nothing to focus (the soft-key test) leave its keys working. */
    @Test
    public void keysOnAScreenWithoutFocusAreHarmless() throws Exception {
        h.start();
        assertEquals(21, h.panel());
        h.down().up().fire();
        assertEquals(22, h.panel());
    }

    /**
     * Ticking "sign in invisibly" opens a warning that takes every key until it is answered;
     * "Don't show again" closes it for good.
     */
    @Test
    public void silentSignInWarnsUntilTurnedOff() throws Exception {
        h.startServer();
        toStartScreen();
        h.script("F D D", false);
        assertEquals("Select", h.softKeys()[1]);
        h.fire();
        assertEquals("[silent_warning]", h.popups());
        assertEquals("[OK, null, Don't show again]", Arrays.toString(h.softKeys()));
        h.fire().down();
        assertEquals("the form under the dialog took a key", Boolean.TRUE, h.call(h.find("silentlogin"), "isChecked"));
        assertEquals("silentlogin", h.focusedId());
        h.rightSoft();
        assertEquals("[]", h.popups());
        assertEquals(Boolean.FALSE, h.call(options(), "isShowSlw"));
        assertEquals("Unselect", h.softKeys()[1]);
        h.fire().fire();
        assertEquals("[]", h.popups());
    }

    /** A sign-up field that was edited is checked when the focus leaves it. */
    @Test
    public void leavingAnEditedSignupFieldValidatesIt() throws Exception {
        h.startServer();
        toStartScreen();
        h.script("D F wait:9 F type:bo D", false);
        assertEquals("password", h.focusedId());
        Object message = h.get(h.find("username"), "message");
        assertEquals(h.dump(), "A username has 5 to 20 characters.", h.call(message, "getText"));
        assertEquals(Integer.valueOf(1), h.call(h.find("username"), "getValidationState"));
    }

    /** The filled sign-up form, with a gender chosen in its radio group, creates the account. */
    @Test
    public void filledSignupFormCreatesTheAccount() throws Exception {
        h.startServer();
        toStartScreen();
        h.script("D F wait:9 F type:alice1 D F type:secret1 D F type:secret1 D F type:a@b.com D F type:30 D", false);
        // the radio group starts its row cursor when it is first drawn with the focus
        h.shot();
        h.script("F D D D", false);
        assertEquals("M", h.call(h.find("gender"), "getSelectedValue"));
        assertEquals("gobtn", h.focusedId());
        // a username the server has not checked yet would take the focus back
        h.waitFor("the username checked", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Integer.valueOf(2).equals(h.call(h.find("username"), "getValidationState")));
            }
        });
        h.fire().waitPanel(0);
        assertEquals("alice1", h.call(h.call(h.app(), "getAccount"), "getUser"));
    }

    /** A tap on the lower part of the second gender row, where paint draws that row, chooses it. */
    @Test
    public void tappingTheLowerRadioRowChoosesIt() throws Exception {
        h.startServer();
        toStartScreen();
        h.script("D F wait:9 D D D D D D D", false);
        assertEquals("newsletter", h.focusedId());
        Object gender = h.find("gender");
        Object header = h.get(gender, "header");
        int row = (Integer) h.call(gender, "itemHeight");
        int y = (Integer) h.get(gender, "offsetY") + (Integer) h.get(header, "y") + (Integer) h.get(header, "height") + 8 + row + 4 + row / 2 - 2;
        h.tap(20 - (Integer) h.call(gender, "toLocalX", 0), y - (Integer) h.call(gender, "toLocalY", 0));
        assertEquals("F", h.call(gender, "getSelectedValue"));
    }

    /** An e-mail address that ends in a four-letter part passes the sign-up form's check. */
    @Test
    public void signupTakesAnAddressEndingInFourLetters() throws Exception {
        h.startServer();
        toStartScreen();
        h.script("D F wait:9 F type:alice1 D F type:secret1 D F type:secret1 D F type:a@bb.info D", false);
        assertEquals(h.dump(), Integer.valueOf(2), h.call(h.find("email"), "getValidationState"));
    }

    /**
     * In the settings the Accounts tab shows its rows; choosing a network on the add-account form
     * shows its fields under the choice and offers "Sign in".
     */
    @Test
    public void choosingANetworkToAddShowsItsFields() throws Exception {
        signIn();
        h.rightSoft().right();
        assertEquals(h.dump(), "account", h.focusedId());
        assertTrue("the tab chosen first is laid out", ((Integer) h.call(h.call(h.content(2), "getCurrent"), "getHeight")).intValue() > 0);
        h.down().down().fire();
        assertEquals(h.dump(), "provider", h.focusedId());
        Object username = h.find("username");
        assertEquals(Boolean.FALSE, h.call(username, "isVisible"));
        h.right();
        assertEquals("Ralnerex", h.text("provider"));
        assertEquals(Boolean.TRUE, h.call(username, "isVisible"));
        int providerBottom = ((Integer) h.call(h.find("provider"), "getY")).intValue()
                + ((Integer) h.call(h.find("provider"), "getHeight")).intValue();
        assertEquals(providerBottom, ((Integer) h.call(username, "getY")).intValue());
        assertTrue(((Integer) h.call(username, "getHeight")).intValue() > 0);
        assertEquals("Sign in", h.softKeys()[0]);
        // a value wider than the field is drawn from its start: letters, then blanks
        h.down().fire().type("bo                                                                                ");
        assertTrue(h.dump(), h.boxInk(username, 2, 30) > 0);
    }

    /**
     * Ticked boxes, chosen options and the volume are saved by OK (the volume keys stay on the
     * slider), and so is the status chosen under My account.
     */
    @Test
    public void generalSettingsAreSavedByOk() throws Exception {
        signIn();
        h.script("R F D RIGHT D D D D D D D RIGHT", false);
        assertEquals(h.dump(), "sound", h.focusedId());
        h.left();
        h.leftSoft().waitPanel(0);
        assertEquals(Boolean.TRUE, h.call(options(), "isHideOffline"));
        assertEquals(Integer.valueOf(1), h.call(options(), "getContactSort"));
        assertEquals(Integer.valueOf(9), h.call(options(), "getSoundVolume"));
        h.script("R RIGHT RIGHT D RIGHT", false);
        assertEquals("Busy", h.text("status"));
        h.leftSoft().waitPanel(0);
        assertEquals("BSY", h.call(h.call(h.call(h.app(), "getAccount"), "getStatus"), "getCode"));
    }
}
