/*
 * Top-level screen controller that owns the soft keys, the status bar, the popup stack and one
 * ScreenSlot per entry of SCREEN_NAMES, and routes all pointer and key input to them. Each focus
 * change goes through setCurrentView, which recomputes the soft keys in updateSoftKeys from
 * currentScreen, the selected panel and the focused component. Chats are kept as ChatEntry objects
 * in entries and shown as tabs of chatTabs on screen 0; addMessage and addOfflineMessage append to
 * them, move focus and pass text on to the composer. The order of calls matters: the constructor
 * sizes the slot array, initScreens fills it, and buildContactTree must run before any screen-0
 * code that touches chatTabs or contactsView. paint, handleEvent, updateContacts and updateBanner
 * all synchronize on the client's lock, and after signOut paint only runs the sign-out countdown
 * that ends in client.exit().
 */
package unnamed;

import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.AccountStatus;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.DeviceControl;
import com.ralnerex.messenger.Analytics;
import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.RecentChats;
import com.ralnerex.messenger.Settings;
import com.ralnerex.messenger.ThemeManager;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainController extends Component {
    /**
     * The position of a name is its screen number, as used by showPanel, currentScreen and the
     * switch in updateSoftKeys: 0 is "tab", 2 is "settings", 9 is "ea_signup", 10 is "ea_signin",
     * 18 is "addaccount_nli". Reordering or inserting names shifts every hard-coded index in this
     * class, such as screens[2], screens[9] and screens[18].
     */
    private static String[] SCREEN_NAMES = new String[] {"tab", "edittext", "settings", "aboutpanel", "log", "send_sms", "ct_inprogress", "lang", "langinstall", "ea_signup", "ea_signin", "creating_ea", "signing_in_ea", "login_failed", "ea_forgot", "dp_view", "emodl_check", "emodl_sure", "addaccount_nli", "ct_failed", "takepicture", "keytest_warning", "keytest_left", "keytest_right", "startup", "helppanel"};

    /**
     * This is the client's own lock object, so paint, handleEvent, updateContacts and updateBanner
     * exclude each other and any other code in the client that synchronizes on the same object.
     */
    private final Object lock;
    private final MessengerApp client;
    private final SoftKeys softKeys;
    private final StatusBar statusBar;
    private final PopupStack popups;
    /**
     * There is one slot per SCREEN_NAMES entry, but the constructor leaves every element null
     * until initScreens creates them. Anything that indexes screens must therefore run after
     * initScreens.
     */
    private final ScreenSlot[] screens;
    /**
     * -1 means no screen is shown. showPanel and setCurrentView test for it before indexing
     * screens.
     */
    private int currentScreen = -1;
    /**
     * Holds the screen shown before the latest showPanel. updateSoftKeys reads it to tell the
     * quick-text panel opened from settings (2) from the one opened in a chat.
     */
    private int previousScreen;
    /**
     * ChatEntry objects in the order addEntry created them. findEntry searches this vector, and
     * clearChats and relocalize empty it.
     */
    private final Vector entries;
    /**
     * Created in initScreens once the navigator exists. showPanel(1) hands the display to it, and
     * the message methods pass quotes to it.
     */
    private Composer composer;
    /**
     * Replaced on every initScreens call. The old instance is first removed from the client's
     * listeners.
     */
    private AccountsList accountsList;

    /**
     * Content of the shown slot. It is laid out between the status bar and the soft keys and drawn
     * by paint, so paint needs at least one showPanel with an index other than 1 before it runs.
     */
    private Component currentRoot;
    private TabBar chatTabs;
    private ContactList contactsView;
    /**
     * The focused component. It should be changed through setCurrentView so that the selected
     * flags and soft keys stay in step; clearCurrentView, signOut, buildContactTree and relocalize
     * set it directly.
     */
    private Component currentView;
    /**
     * The view that lost focus in the last successful setCurrentView. setCurrentView uses it to
     * finish an edit left in progress.
     */
    private Component previousView;
    private LifestreamPanel lifestreamView;
    /**
     * -1 while no sign-out is running. signOut sets it to the elapsed time plus 3000, and paint
     * then refuses to exit before that moment even if the connection has already finished.
     */
    private int signOutStartTime = -1;
    /**
     * Hard limit for the sign-out wait: 15000 ms after signOut when the connection mode is 1,
     * 10000 ms otherwise. paint exits once it passes, even with the connection still open.
     */
    private int signOutDeadline = -1;
    /**
     * Header drawn alone by paint during sign-out. It is built before the resources drop their
     * images.
     */
    private Header signOutPanel;
    /**
     * When true, the next successful setCurrentView does not call finishEditing on a field that is
     * still being edited, and then clears the flag. focus(), goToLogin and upward navigation in
     * handleEvent set it.
     */
    private boolean forceFocus;
    /**
     * Text queued by setPendingText. The next paint adds it as a message under the lock and then
     * clears it together with pendingChat.
     */
    private String pendingText;
    private TwoLineTextItem pendingChat;
    /**
     * Gradient drawn behind the status bar and the tab bar. updateBanner rebuilds it on show and
     * on colour changes, and paint skips it while it is null.
     */
    private Image background;

    /**
     * Counts '#' presses on the about panel. It resets to 0 on the third press, so every third
     * press toggles the text.
     */
    private int aboutClicks = 0;
    /**
     * Non-null only while the about text shows the extra connection lines. It holds the original
     * text so that the next toggle can restore it.
     */
    private String aboutText;

    /**
     * While true, updateSoftKeys offers only Connect and Cancel, whatever the screen.
     * setDisconnected sets it.
     */
    private boolean disconnected = false;
    /**
     * Static, so it is shared by every instance and can be set from outside. While it is non-null,
     * handleInput sends drag states only to it, and a state-1 event clears it.
     */
    public static Component dragTarget = null;

    /**
     * Builds the fixed parts and registers this controller with the navigator and the theme
     * manager, but the screens array stays empty until initScreens. Calling showPanel or
     * updateSoftKeys before then would index null slots.
     */
    public MainController(MessengerApp client) {
        this.setFocusable(false);
        this.client = client;
        this.lock = client.getLock();
        this.softKeys = new SoftKeys(this, client);
        this.statusBar = new StatusBar(this);
        this.popups = new PopupStack(this);
        ((com.ralnerex.messenger.MainController) client.getNavigator()).initialize(this, null, null);
        this.entries = new Vector();
        // The array length follows SCREEN_NAMES, so adding a name adds a slot automatically; the
        // hard-coded indexes do not move with it.
        this.screens = new ScreenSlot[SCREEN_NAMES.length];
        ThemeManager.getInstance().addListener(this);
    }

    public final SoftKeys getSoftKeys() {
        return this.softKeys;
    }

    /**
     * Creates a fresh slot for every screen name and then patches particular screens: the vibra
     * box, the status choices, the quick-text icon, the provider choices, the accounts list, the
     * lifestream settings and the signup focus. relocalize calls it again after loading a new
     * language, so every step here must also work a second time.
     */
    public final void initScreens() {
        Navigator navigator = this.client.getNavigator();
        for (int i = 0; i < SCREEN_NAMES.length; ++i) {
            this.screens[i] = new ScreenSlot(SCREEN_NAMES[i], navigator);
        }

        // screens[2] is "settings". Its content is assumed to be a TabBar, which findSettingsPanel
        // and updateBanner rely on as well.
        TabBar settings = (TabBar)this.screens[2].getContent();
        // On a device without vibration the checkbox is removed from its container, which is why
        // loadSettings checks find("vibra") for null.
        if (!DeviceControl.getInstance().isVibraSupported()) {
            CheckBox vibra = (CheckBox)settings.findTab("vibra");
            vibra.getContainer().removeChild(vibra);
        }

        ChoiceField status = (ChoiceField)this.findSettingsPanel("settings_ea_main").find("status");
        // The model is emptied first so that a second initScreens call does not list each status
        // twice.
        status.getModel().clear();

        /* Add edit quick texts button */
        Label editQuicktexts = (Label)this.findSettingsPanel("settings_general_main").find("edit_quicktexts");
        editQuicktexts.setIcon(new StateImage("edit_acc", 1));

        AccountStatus s;
        // Each status except OFFLINE is added in the order AccountStatus.all() gives them, and the
        // DEFAULT status becomes the selected one. If DEFAULT were OFFLINE, nothing would be
        // selected.
        for (Enumeration e = AccountStatus.all(); e.hasMoreElements();) {
            s = (AccountStatus)e.nextElement();
            if (s == AccountStatus.OFFLINE) {
                continue;
            }
            status.getModel().addItem(s.getLabel());
            if (s != AccountStatus.DEFAULT) {
                continue;
            }
            status.selectItem(s.getLabel());
        }
        // The composer is built from the navigator and the client canvas. showPanel(1) makes it
        // the current Displayable.
        this.composer = new Composer(navigator, this.client.getCanvas());

        // Both provider choice fields, in the settings add-account form and on screen 18
        // ("addaccount_nli"), are refreshed so that they list the current providers.
        ChoiceField acctypeChoiceField = (ChoiceField)this.findSettingsPanel("addaccount_ea").find("provider");
        acctypeChoiceField.update();
        ChoiceField acctypeChoiceField2 = (ChoiceField)this.screens[18].getContent().find("provider");
        acctypeChoiceField2.update();

        // The previous AccountsList, null on the first call, is detached from the client before a
        // new one is bound to the accounts panel, so two lists never listen at once after
        // relocalize.
        this.client.removeListener(this.accountsList);
        TabGroup accountsTabGroup = (TabGroup)settings.getTab("settings_accounts");
        this.accountsList = new AccountsList(this.client, accountsTabGroup.findPanel("settings_accounts_main"));

        // With the theme setting "lifestream" equal to "1", the manager gets the lifestream
        // settings form. Otherwise the loop removes the top-level tab named settings_lifestreams,
        // or a TabGroup that holds a panel of that name, from the settings bar.
        if ("1".equals(ThemeManager.getInstance().getSetting("lifestream"))) {
            LifestreamManager manager = LifestreamManager.getInstance();
            manager.setSettingsForm(this.findSettingsPanel("settings_lifestreams_main"));
        } else {
            String lsName = "settings_lifestreams";
            TabBar panel = (TabBar)this.screens[2].getContent();
            Vector children = panel.getTabs();
            for (int j = 0; j < children.size(); ++j) {
                TwoLineTextItem child = (TwoLineTextItem)children.elementAt(j);
                if (lsName.equals(child.toString())) {
                    children.removeElementAt(j);
                    continue;
                }
                if (!(child instanceof TabGroup)) {
                    continue;
                }
                if (((TabGroup)child).findPanel(lsName) == null) {
                    continue;
                }
                children.removeElementAt(j);
            }
        }
        // update banner
        this.updateBanner();
        // The controller is published through ControllerHolder only after all slots are built.
        ControllerHolder.set(this);
        // Presets the saved focus of the signup screen (9) to its username field, so the first
        // showPanel(9) restores it instead of calling focusNext.
        this.screens[9].setFocus(this.screens[9].getContent().find("username"));
        // With both set to -1, the first showPanel saves no focus and records no previous screen.
        this.previousScreen = -1;
        this.currentScreen = -1;
    }

    /**
     * Needs buildContactTree to have run, since contactsView is null before it and again after
     * relocalize.
     */
    public final void updateContacts() {
        synchronized (this.lock) {
            this.contactsView.refresh();
        }
    }

    /**
     * Re-lays out everything for the present screen size. The root gets the height left between
     * the bars, for example 320 - 20 (status bar) - 30 (soft keys) = 270.
     */
    public final void onShow() {
        this.statusBar.layout();
        this.updateBanner();
        this.softKeys.layout();
        if (this.currentRoot != null) {
            this.currentRoot.setWidth(GameCanvas.getScreenWidth());
            this.currentRoot.setHeight(GameCanvas.getScreenHeight() - this.statusBar.getHeight() - this.softKeys.getHeight());
            this.currentRoot.layout();
        }
        this.popups.layout();
    }

    /**
     * Pointer entry point. Events go in order to the drag target, the soft keys, the popup stack,
     * the status-bar and contacts-view rules, and finally to the current screen root; the first
     * that consumes the event ends dispatch.
     */
    public final void handleInput(int x, int y, int state) {
        // While a dragTarget is set, states 2 and 3 go only to it, in its local coordinates plus
        // its scroll offset. Soft keys, popups and the screen never see them.
        if (dragTarget != null && (state == 3 || state == 2)) {
            dragTarget.onDrag(dragTarget.toLocalX(x) + dragTarget.getScrollX(), dragTarget.toLocalY(y) + dragTarget.getScrollY(), state);
            return;
        }
        // State 1 releases the dragTarget and is then dispatched normally.
        if (state == 1) {
            dragTarget = null;
        }
        // Soft keys and popups are asked first. A true result means they consumed the event, so
        // nothing underneath sees it.
        if (this.softKeys.handlePointer(x, y, state)) {
            return;
        }
        if (this.popups.handlePointer(x, y, state)) {
            return;
        }
        // A touch below the status bar while the bar is focused on the contacts view, and above
        // the soft-key strip: state 1 moves focus back to the list and refreshes the keys, and any
        // other state is dropped.
        if (this.statusBar.isVisible() && y >= this.statusBar.getHeight() && this.statusBar.isFocused()) {
            if (this.currentView == this.contactsView && y < GameCanvas.getScreenHeight() - this.softKeys.getHeight()) {
                if (state != 1) {
                    return;
                }
                this.statusBar.setFocused(false);
                this.contactsView.setSelected(true);
                this.updateSoftKeys();
            }
        }
        // A touch inside the status bar on the contacts view: if the bar is focused, state 3 sends
        // it the fire action. Otherwise state 3 takes focus into the bar. Other states end here
        // without dispatch.
        if (this.statusBar.isVisible() && y < this.statusBar.getHeight() && this.currentView == this.contactsView) {
            if (this.statusBar.isFocused()) {
                if (state == 3 && this.statusBar.isFocused() && this.statusBar.isVisible()) {
                    this.statusBar.handleKey(Canvas.FIRE);
                }
                return;
            }
            if (state == 3) {
                this.statusBar.setFocused(true);
                this.contactsView.setSelected(false);
                this.updateSoftKeys();
                return;
            }
        } else {
            boolean go = true;
            // A state-1 touch in the soft-key strip first goes as the fire action to the focused
            // status bar or the current view. Their result decides whether the screen root also
            // receives the touch.
            if (y > GameCanvas.getScreenHeight() - this.softKeys.getHeight() && state == 1) {
                if (this.statusBar != null && this.statusBar.isFocused()) {
                    go = this.statusBar.handleKey(Canvas.FIRE);
                } else if (this.currentView != null) {
                    go = this.currentView.handleKey(-1, Canvas.FIRE);
                }
            }
            if (go) {
                // The root gets coordinates relative to its own origin. A touch at y = 100 on a
                // root placed at y = 20 arrives as 80. currentScreen must be a real screen index
                // here.
                this.screens[this.currentScreen].getContent().onDrag(x - this.screens[this.currentScreen].getContent().getX(), y - this.screens[this.currentScreen].getContent().getY(), state);
            }
        }
    }

    /**
     * Rebuilds all soft keys from scratch. An open popup wins first, then the disconnected state,
     * then the screen-specific rules in the switch, and an AdNode focus finally overrides slot 1
     * on any screen. setCurrentView, repaint and setDisconnected all end by calling it.
     */
    public final void updateSoftKeys() {
        this.softKeys.clear();
        // When the popup stack filled the keys itself, no screen rule applies. If it returns
        // false, the screen rules still run under the open popup.
        if (this.popups.isShowing() && this.popups.updateSoftKeys(this.softKeys)) {
            return;
        }
        // While disconnected, Connect and Cancel replace the keys of every screen.
        if (this.disconnected) {
            this.softKeys.setKey(0, this.resources.getText("%TXT_CONNECT%"), 55, null);
            this.softKeys.setKey(2, this.resources.getText("%TXT_CANCEL%"), 56, null);
            return;
        }
        // Screens with no case here (1, 5, 16, 24) keep the cleared keys, apart from the AdNode
        // rule after the switch.
        switch (this.currentScreen) {
            case 0: {
                // "Add buddy" is offered only when some entry is connected.
                boolean hasConnected = this.client.hasConnectedEntry();
                this.statusBar.setAccount(this.client.getAccount());
                if (this.isTabPanel("contactstree_main")) {
                    // With focus in the status bar, only Edit (slot 1) and Quit (slot 0) are
                    // shown, and the Settings key below is skipped.
                    if (this.statusBar.isFocused()) {
                        this.softKeys.setKey(1, this.resources.getText("%TXT_EDIT%"), -1, null);
                        this.softKeys.setKey(0, this.resources.getText("%TXT_QUIT%"), 3, null);
                    } else {
                        TabEvent[] items;
                        int k;
                        Node item = this.contactsView.getSelected();
                        String configMinimize = this.resources.getSetting("minimize");
                        // The minimize entry depends on the theme setting "minimize" being exactly
                        // "1". The setting is assumed to be present, since equals is called on it
                        // directly.
                        boolean showMinimize = configMinimize.equals("1");
                        if (item instanceof ItemGroup || item instanceof AdNode) {
                            // The group or ad menu has three optional entries (add buddy, SMS a
                            // friend, minimize) and three fixed ones (handler menu, help, quit).
                            // Starting from 5, removing the missing options and adding 1 gives the
                            // exact length. With nothing connected, SMS available and minimize
                            // shown: 5 - 1 + 1 = 5 entries.
                            int size = 5;
                            if (!hasConnected) {
                                --size;
                            }
                            if (!SmsSupport.isAvailable()) {
                                --size;
                            }
                            if (!showMinimize) {
                                --size;
                            }
                            ++size;
                            items = new TabEvent[size];
                            k = 0;
                            if (hasConnected) {
                                items[k++] = new TabEvent(this, 33, this.resources.getText("%TXT_ADD_BUDDY%"));
                            }
                            if (SmsSupport.isAvailable()) {
                                items[k++] = new TabEvent(this, 46, this.resources.getText("%TXT_SMSAFRIEND%"));
                            }
                            if (showMinimize) {
                                items[k++] = new TabEvent(this, 57, this.resources.getText("%TXT_MINIMIZE%"));
                            }
                            items[k++] = new TabEvent(this, 999, "Handler Menu");
                            items[k++] = new TabEvent(this, 110, this.resources.getText("%TXT_HELP%"));
                            // Quit is the last entry, so k is not advanced. The count above must
                            // match the stores, or this line leaves an index outside the array or
                            // an unfilled slot.
                            items[k] = new TabEvent(this, 3, this.resources.getText("%TXT_QUIT%"));
                            this.softKeys.setKey(0, this.resources.getText("%TXT_OPTIONS%"), -1, items);
                            if (item instanceof AdNode) {
                                this.softKeys.setKey(1, this.resources.getText("%TXT_VISITAD%"), 106, null);
                            } else if ((item instanceof ItemGroup) && ((ItemGroup)item).getItemCount() - (this.contactsView.isHidingOffline() ? ((ItemGroup)item).getOfflineCount() : 0) != 0) {
                                this.softKeys.setKey(1, this.resources.getText(((ItemGroup)item).isExpanded() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"), 15, null);
                            } else {
                                this.softKeys.setKey(1, null, -1, null);
                            }
                        } else if (item instanceof Contact) {
                            Contact cContact = (Contact)item;
                            // Conference is offered only when the contact's network supports it
                            // and the contact is not offline.
                            boolean isonline = cContact.getKey().getClientInfo().supportsConference() && cContact.getStatus() != AccountStatus.OFFLINE;
                            boolean canBlock = cContact.getKey().getClientInfo().supportsBlocking();
                            boolean isSms = cContact.getKey().getClientInfo().isSms();
                            boolean smsSupported = SmsSupport.isAvailable();
                            // A text-message entry is offered for an offline contact on a regular
                            // network when the device can send SMS. An SMS-type contact never gets
                            // it from this flag.
                            boolean isSmsOnline = smsSupported && !isSms && cContact.getStatus() == AccountStatus.OFFLINE;
                            boolean canDelete = cContact.getKey().getClientInfo().supportsDelete();
                            // There are ten possible items: profile, text message, conference, add
                            // buddy, block, delete, SMS a friend, minimize, help and quit. Each of
                            // the seven optional ones subtracts one, so with none of them present
                            // the menu has 3 entries. Keep these tests in step with the ifs that
                            // fill menu.
                            int size = 10;
                            if (!hasConnected) {
                                --size;
                            }
                            if (!isSmsOnline) {
                                --size;
                            }
                            if (!smsSupported) {
                                --size;
                            }
                            if (!showMinimize) {
                                --size;
                            }
                            if (!canBlock) {
                                --size;
                            }
                            if (!isonline) {
                                --size;
                            }
                            if (!canDelete) {
                                --size;
                            }
                            int index = 0;
                            TabEvent[] menu = new TabEvent[size];
                            // View profile is always the first entry and is not counted among the
                            // seven optional entries.
                            menu[index++] = new TabEvent(this, 26, this.resources.getText("%TXT_VIEW_PROFILE%"), cContact);
                            if (isSmsOnline) {
                                menu[index++] = new TabEvent(this, 96, this.resources.getText("%TXT_SEND_TEXT_MESSAGE%"), cContact);
                            }
                            if (isonline) {
                                menu[index++] = new TabEvent(this, 31, this.resources.getText("%TXT_STARTCONFERENCE%"));
                            }
                            if (hasConnected) {
                                menu[index++] = new TabEvent(this, 33, this.resources.getText("%TXT_ADD_BUDDY%"));
                            }
                            if (canBlock) {
                                menu[index++] = new TabEvent(this, 35, this.resources.getText(cContact.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), cContact);
                            }
                            if (canDelete) {
                                menu[index++] = new TabEvent(this, 34, this.resources.getText("%TXT_DELETE%"), cContact);
                            }
                            if (smsSupported) {
                                menu[index++] = new TabEvent(this, 46, this.resources.getText("%TXT_SMSAFRIEND%"));
                            }
                            if (showMinimize) {
                                menu[index++] = new TabEvent(this, 57, this.resources.getText("%TXT_MINIMIZE%"));
                            }
                            menu[index++] = new TabEvent(this, 110, this.resources.getText("%TXT_HELP%"));
                            menu[index] = new TabEvent(this, 3, this.resources.getText("%TXT_QUIT%"));
                            this.softKeys.setKey(0, this.resources.getText("%TXT_OPTIONS%"), -1, menu);
                            TabEvent[] chatTabEvents = null;
                            boolean enable = false;
                            // Chat key rules: no Chat key when the text-message option applies;
                            // for an offline SMS contact with SMS available, Chat opens a
                            // two-entry submenu; an offline SMS contact without SMS support, or
                            // any online contact, gets a plain Chat key; an offline non-SMS
                            // contact gets none.
                            if (!isSmsOnline) {
                                if (cContact.getStatus() == AccountStatus.OFFLINE) {
                                    if (smsSupported && isSms) {
                                        chatTabEvents = new TabEvent[2];
                                        chatTabEvents[0] = new TabEvent(this, 78, this.resources.getText("%TXT_SEND_OFFLINE_MESSAGE%"), cContact);
                                        chatTabEvents[1] = new TabEvent(this, 96, this.resources.getText("%TXT_SEND_TEXT_MESSAGE%"), cContact);
                                        enable = true;
                                    } else if (isSms) {
                                        enable = true;
                                    }
                                } else {
                                    enable = true;
                                }
                            }
                            if (enable) {
                                this.softKeys.setKey(1, this.resources.getText("%TXT_CHAT%"), -1, chatTabEvents);
                            }
                        } else {
                            this.softKeys.setKey(0, this.resources.getText("%TXT_QUIT%"), 3, null);
                        }
                        // Every contacts-tree selection that is not in the status bar offers
                        // Settings on slot 2.
                        this.softKeys.setKey(2, this.resources.getText("%TXT_SETTINGS%"), 14, null);
                    }
                } else if (this.isTabPanel("emoselect")) {
                    EmoticonPicker cPicker = (EmoticonPicker)this.findPanel("emoselect");
                    if (cPicker.isDownloadSelected()) {
                        this.softKeys.setKey(1, this.resources.getText("%TXT_DOWNLOAD%"), -1, null);
                    } else {
                        // The picker inserts into the composer when it has no target tab and sends
                        // directly to that tab when it has one, hence Insert or Send with the same
                        // event.
                        this.softKeys.setKey(1, this.resources.getText(cPicker.getTargetTab() == null ? "%TXT_INSERT%" : "%TXT_SEND%"), 16, null);
                    }
                    this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 17, null);
                } else if (this.isTabPanel("quicktexts")) {
                    // Opened from the settings screen (previousScreen 2), quick texts can only be
                    // edited, so Insert is left off and Edit moves to slot 1.
                    if (this.previousScreen == 2) {
                        this.softKeys.setKey(1, this.resources.getText("%TXT_EDIT%"), 80, null);
                        this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 25, null);
                    } else {
                        this.softKeys.setKey(0, this.resources.getText("%TXT_EDIT%"), 80, null);
                        this.softKeys.setKey(1, this.resources.getText("%TXT_INSERT%"), 24, null);
                        this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 25, null);
                    }
                } else if (this.isTabPanel("profile")) {
                    PictureItem picture = (PictureItem)this.findPanel("profile").find("picture");
                    Contact contact = picture.getContact();
                    boolean canBlock = contact.getKey().getClientInfo().supportsBlocking();
                    boolean canDelete = contact.getKey().getClientInfo().supportsDelete();
                    // Counts the profile actions that the contact's network supports. The Options
                    // key is only set when at least one exists, and with neither Block nor Delete,
                    // slot 0 stays empty.
                    int size = 2;
                    if (!canBlock) {
                        --size;
                    }
                    if (!canDelete) {
                        --size;
                    }
                    TabEvent[] actions = null;
                    if (size > 0) {
                        int offset = 0;
                        actions = new TabEvent[size];
                        if (canBlock) {
                            actions[offset++] = new TabEvent(this, 35, this.resources.getText(contact.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), contact);
                        }
                        if (canDelete) {
                            // Delete is always the last possible action, so offset is not advanced
                            // after it.
                            actions[offset] = new TabEvent(this, 34, this.resources.getText("%TXT_DELETE%"), contact);
                        }
                    }
                    if (actions != null) {
                        this.softKeys.setKey(0, this.resources.getText("%TXT_OPTIONS%"), -1, actions);
                    }
                    this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 27, null);
                } else if (this.isTabPanel("add_buddy")) {
                    TextField username = (TextField)this.findPanel("add_buddy").find("username");
                    // Add only appears once the username field holds text. Because repaint
                    // recomputes the keys, the key can come and go as the user types.
                    if (username.getValue().length() > 0) {
                        this.softKeys.setKey(0, this.resources.getText("%TXT_ADD%"), 20, null);
                    }
                    this.softKeys.setKey(1, this.resources.getText("%TXT_EDIT%"), -1, null);
                    this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 21, null);
                } else {
                    boolean enableDelete;
                    boolean enableSelect;
                    if (this.isTabPanel("invite_buddy")) {
                        // enableSelect becomes true when any checkbox is checked, which enables
                        // Invite. enableDelete becomes true when a checked box is also the focused
                        // one, which turns slot 1 into Unselect.
                        if (this.findPanel("invite_buddy").getChildren().size() > 0) {
                            Object cObj;
                            Enumeration enumer;
                            enableSelect = false;
                            enableDelete = false;
                            for (enumer = this.findPanel("invite_buddy").getChildren().elements(); enumer.hasMoreElements();) {
                                cObj = enumer.nextElement();
                                if (!(cObj instanceof CheckBox)) continue;
                                CheckBox cCheckBox = (CheckBox)cObj;
                                if (!cCheckBox.isChecked()) continue;
                                enableSelect = true;
                                if (!cCheckBox.isFocused()) continue;
                                enableDelete = true;
                            }
                            if (enableSelect) {
                                this.softKeys.setKey(0, this.resources.getText("%TXT_INVITE%"), 36, null);
                            }
                            if (this.currentView instanceof CheckBox) {
                                this.softKeys.setKey(1, this.resources.getText(enableDelete ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
                            }
                        }
                        this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 37, null);
                    } else if (this.isTabPanel("send_sms")) {
                        this.softKeys.setKey(0, this.resources.getText("%TXT_SEND%"), 97, null);
                        if (this.currentView instanceof TextField) {
                            enableSelect = ((TextField)this.currentView).isEditable();
                            if (enableSelect) {
                                this.softKeys.setKey(1, this.resources.getText("%TXT_EDIT%"), -1, null);
                            }
                        }
                        this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 98, null);
                    } else if (this.isTabPanel("fileexplorer")) {
                        enableSelect = false;
                        if (this.currentView instanceof Label) {
                            // A label's data is taken as a FileNode. A file gets Select and a
                            // directory gets Open, both with the same event, and a label without
                            // data gets no slot 1 key.
                            FileNode file = (FileNode)((Label)this.currentView).getData();
                            if (file != null) {
                                if (file.isFile()) {
                                    this.softKeys.setKey(1, this.resources.getText("%TXT_SELECT%"), 113, null);
                                } else {
                                    this.softKeys.setKey(1, this.resources.getText("%TXT_OPEN%"), 113, null);
                                }
                            }
                        }
                        this.softKeys.setKey(0, this.resources.getText("%TXT_REFRESH%"), 115, null);
                        this.softKeys.setKey(2, this.resources.getText("%TXT_CANCEL%"), 114, null);
                    } else if (this.isLifestreamPanel("lifestream_details")) {
                        if (this.currentView instanceof ExpandablePanel) {
                            boolean exp = ((ExpandablePanel)this.currentView).isExpanded();
                            this.softKeys.setKey(1, this.resources.getText(exp ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"), -1, null);
                        } else if (this.currentView instanceof Label) {
                            String name = this.currentView.getId();
                            // Only these three action labels get Select; other labels in the
                            // details panel leave slot 1 empty.
                            if ("add_comment_button".equals(name) || "like_button".equals(name) || "load_more_comments_button".equals(name)) {
                                this.softKeys.setKey(1, this.resources.getText("%TXT_SELECT%"), -1, null);
                            }
                        }
                        this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 120, null);
                    } else if (this.isLifestreamPanel("lifestream_main")) {
                        TabEvent[] menu = new TabEvent[1];
                        menu[0] = new TabEvent(this, 3, this.resources.getText("%TXT_QUIT%"));
                        this.softKeys.setKey(0, this.resources.getText("%TXT_OPTIONS%"), -1, menu);
                        if (this.currentView instanceof LifestreamItem) {
                            // A focused post becomes the target of the details key, so the handler
                            // knows which post to open.
                            this.softKeys.setKeyWithTarget(1, this.resources.getText("%TXT_VIEW_LIFESTREAM_DETAILS%"), 119, null, ((LifestreamItem)this.currentView).getPost());
                        } else {
                            this.updateRightKey();
                        }
                        this.softKeys.setKey(2, this.resources.getText("%TXT_SETTINGS%"), 14, null);
                    } else if (this.isLifestreamPanel("lifestream_promo")) {
                        TabEvent[] menu = new TabEvent[1];
                        menu[0] = new TabEvent(this, 3, this.resources.getText("%TXT_QUIT%"));
                        this.softKeys.setKey(0, this.resources.getText("%TXT_OPTIONS%"), -1, menu);
                        this.updateRightKey();
                        this.softKeys.setKey(2, this.resources.getText("%TXT_SETTINGS%"), 14, null);
                    } else {
                        // Any other screen-0 panel is treated as a chat tab. The current tab's
                        // data must therefore be a ChatEntry.
                        enableSelect = false;
                        enableDelete = false;
                        TwoLineTextItem node = this.chatTabs.getCurrent();
                        ChatEntry cEntry = (ChatEntry)node.getData();
                        // When the tab is showing the participant list instead of the messages,
                        // only Back is offered.
                        if (node.getChildren() == cEntry.getParticipantView()) {
                            this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 42, null);
                        } else {
                            // A chat with more than one participant counts as a conference, and
                            // that decides nudge support, image exchange and the invite label.
                            boolean isConference = cEntry.getParticipants().size() > 1;
                            boolean nudge = cEntry.getKey().getClientInfo().supportsNudge(isConference);
                            boolean invite = cEntry.getKey().getClientInfo().supportsConference();
                            boolean fileTransfer = FileBrowser.isFileSystemSupported();
                            boolean screenCapture = ThemeManager.canTakePictures();
                            // Images can be exchanged only one-to-one, and only when the device
                            // offers a file system or a camera.
                            boolean imageExchange = (fileTransfer || screenCapture) && !isConference;
                            boolean directInput = this.client.getOptions().isDirectTextInput();
                            boolean showChat = !directInput;
                            LifestreamPost selectedInscription = null;
                            if (node instanceof ToggleTab && this.currentView instanceof LifestreamItem) {
                                selectedInscription = ((LifestreamItem)this.currentView).getPost();
                            }
                            // Four entries are always present: emoticon, quick text,
                            // participants/profile/add buddy and close chat. Each true flag adds
                            // one, so with all four flags set there are 8. offset starts at -1
                            // because every store pre-increments it.
                            TabEvent[] menu = new TabEvent[4 + (showChat ? 1 : 0) + (nudge ? 1 : 0) + (invite ? 1 : 0) + (imageExchange ? 1 : 0)];
                            int offset = -1;
                            if (showChat) {
                                menu[++offset] = new TabEvent(this, 22, this.resources.getText("%TXT_CHAT%"));
                            }
                            if (nudge) {
                                menu[++offset] = new TabEvent(this, 30, this.resources.getText("%TXT_SEND_NUDGE%"));
                            }
                            if (imageExchange) {
                                Contact contact = cEntry.getContact();
                                menu[++offset] = new TabEvent(this, 90, this.resources.getText("%TXT_SEND_IMAGE%"), contact);
                            }
                            menu[++offset] = new TabEvent(this, 29, this.resources.getText("%TXT_INSERT_EMOTICON%"));
                            menu[++offset] = new TabEvent(this, 40, this.resources.getText("%TXT_INSERT_QUICKTEXT%"));
                            if (isConference) {
                                menu[++offset] = new TabEvent(this, 41, this.resources.getText("%TXT_VIEW_PARTICIPANTS%"));
                            } else {
                                Contact contact = cEntry.getContact();
                                if (contact == null) {
                                    menu[++offset] = new TabEvent(this, 33, this.resources.getText("%TXT_ADD_BUDDY%"), cEntry);
                                } else {
                                    menu[++offset] = new TabEvent(this, 26, this.resources.getText("%TXT_VIEW_PROFILE%"), contact);
                                }
                            }
                            if (invite) {
                                if (isConference) {
                                    menu[++offset] = new TabEvent(this, 31, this.resources.getText("%TXT_INVITE%"));
                                } else {
                                    menu[++offset] = new TabEvent(this, 31, this.resources.getText("%TXT_STARTCONFERENCE%"));
                                }
                            }
                            menu[++offset] = new TabEvent(this, 32, this.resources.getText("%TXT_CLOSE_CHAT%"));
                            this.softKeys.setKey(0, this.resources.getText("%TXT_OPTIONS%"), -1, menu);
                            // Slot 1 priority: an image that is not yet downloaded gets Download,
                            // then a selected lifestream post gets Details, then direct input with
                            // a non-empty input panel gets Send, and otherwise Chat.
                            if (this.currentView instanceof ImageMessage && !((ImageMessage)this.currentView).isDownloaded()) {
                                this.softKeys.setKey(1, this.resources.getText("%TXT_DOWNLOAD%"), 95, null);
                            } else if (selectedInscription != null) {
                                this.softKeys.setKeyWithTarget(1, this.resources.getText("%TXT_VIEW_LIFESTREAM_DETAILS%"), 119, null, selectedInscription);
                            } else if (directInput && node instanceof ToggleTab && !((ToggleTab)node).getInputPanel().isEmpty()) {
                                this.softKeys.setKey(1, this.resources.getText("%TXT_SEND%"), 23, null);
                            } else {
                                this.softKeys.setKey(1, this.resources.getText("%TXT_CHAT%"), 22, null);
                            }
                            // Slot 2: Delete under direct text input unless a post is selected.
                            // Otherwise a conference with invite support gets Invite, and every
                            // other chat gets Close chat.
                            if (this.client.getOptions().isDirectTextInput() && selectedInscription == null) {
                                this.softKeys.setKey(2, this.resources.getText("%TXT_DELETE%"), 103, null);
                            } else if (invite) {
                                if (isConference) {
                                    this.softKeys.setKey(2, this.resources.getText("%TXT_INVITE%"), 31, null);
                                } else {
                                    this.softKeys.setKey(2, this.resources.getText("%TXT_CLOSE_CHAT%"), 32, null);
                                }
                            } else {
                                this.softKeys.setKey(2, this.resources.getText("%TXT_CLOSE_CHAT%"), 32, null);
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                if (this.isSettingsPanel("settings_accounts_main")) {
                    ContactItem cItem;
                    // With no account item selected, slot 1 is Edit on the focused account row and
                    // Add elsewhere. The item whose client info equals the constant compared next
                    // gets Cancel and Edit. Other items always get Back and get Edit unless their
                    // state is 4.
                    if ((cItem = this.accountsList.getSelected()) == null) {
                        if (this.accountsList.isAccountFocused()) {
                            this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 108, null);
                            this.softKeys.setKey(1, this.resources.getText("%TXT_EDIT%"), -1, null);
                        } else {
                            this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 108, null);
                            this.softKeys.setKey(1, this.resources.getText("%TXT_ADD%"), -1, null);
                        }
                    } else if (cItem.getClientInfo() == ClientInfo.RALNEREX) {
                        this.softKeys.setKey(2, this.resources.getText("%TXT_CANCEL%"), 108, null);
                        this.softKeys.setKey(1, this.resources.getText("%TXT_EDIT%"), -1, null);
                    } else {
                        this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 108, null);
                        if (cItem.getState() != 4) {
                            this.softKeys.setKey(1, this.resources.getText("%TXT_EDIT%"), -1, null);
                        }
                    }
                } else {
                    if (this.isSettingsPanel("aboutpanel")) {
                        TabEvent[] menu = new TabEvent[1];
                        menu[0] = new TabEvent(this, 112, this.resources.getText("%TXT_CHCKUPD%"));
                        this.softKeys.setKey(0, this.resources.getText("%TXT_OPTIONS%"), -1, menu);
                        this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 102, null);
                        break;
                    } else if (this.isSettingsPanel("edit_presence")) {
                        this.softKeys.setKey(0, this.resources.getText("%TXT_OK%"), 71, null);
                        this.updateRightKey();
                        this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 72, null);
                        break;
                    } else if (this.isSettingsPanel("edit_network")) {
                        this.softKeys.setKey(0, this.resources.getText("%TXT_OK%"), 74, null);
                        this.updateRightKey();
                        this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 72, null);
                        break;
                    } else if (this.isSettingsPanel("edit_ralnerex")) {
                        this.softKeys.setKey(0, this.resources.getText("%TXT_OK%"), 116, null);
                        this.updateRightKey();
                        this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 117, null);
                        break;
                    } else if (this.isSettingsPanel("nw_not_sup")) {
                        this.softKeys.setKey(0, this.resources.getText("%TXT_OK%"), 82, null);
                        break;
                    } else if (this.isSettingsPanel("addaccount_ea")) {
                        // The Sign in key is blanked while a label, a directory or info item, or a
                        // provider choice still set to DEFAULT is focused. Any other focused
                        // control shows Sign in.
                        if (this.currentView instanceof Label) {
                            this.softKeys.setKey(0, "", -1, null);
                        } else if (this.currentView instanceof ChoiceField) {
                            // The provider field is read through the client's getScreens() rather
                            // than through this controller's own lookup.
                            ChoiceField chField = (ChoiceField)this.client.getScreens().findSettingsPanel("addaccount_ea").find("provider");
                            ClientInfo provider = (ClientInfo)chField.getModel().getSelected();
                            if (ClientInfo.DEFAULT.equals(provider)) {
                                this.softKeys.setKey(0, "", -1, null);
                            } else {
                                this.softKeys.setKey(0, this.resources.getText("%TXT_SIGNIN%"), 64, null);
                            }
                        } else if (this.currentView instanceof DirectoryItem || this.currentView instanceof InfoItem) {
                            this.softKeys.setKey(0, "", -1, null);
                        } else {
                            this.softKeys.setKey(0, this.resources.getText("%TXT_SIGNIN%"), 64, null);
                        }
                        if (this.currentView instanceof ChoiceField || this.currentView instanceof CheckBox) {
                            this.softKeys.setKey(1, this.resources.getText("%TXT_CHANGE%"), -1, null);
                        } else if (this.currentView instanceof TextField) {
                            this.softKeys.setKey(1, this.resources.getText("%TXT_EDIT%"), -1, null);
                        }
                        this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 69, null);
                        break;
                    } else {
                        // Generic settings panels get Back on slot 2 and a slot 1 label chosen
                        // from the focused control. A disabled checkbox gets none, and the "about"
                        // and "edit_quicktexts" labels are matched by their toString name.
                        this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 108, null);
                        if (this.currentView instanceof ChoiceField || this.currentView instanceof CheckBox && ((CheckBox)this.currentView).isEnabled()) {
                            this.softKeys.setKey(1, this.resources.getText("%TXT_CHANGE%"), -1, null);
                        } else if (this.currentView instanceof TextField) {
                            this.softKeys.setKey(1, this.resources.getText("%TXT_EDIT%"), -1, null);
                        } else if ((this.currentView instanceof Label) && this.currentView.toString().equals("about")) {
                            this.softKeys.setKey(1, this.resources.getText("%TXT_OPEN%"), -1, null);
                        } else if ((this.currentView instanceof Label) && this.currentView.toString().equals("edit_quicktexts")) {
                            this.softKeys.setKey(1, this.resources.getText("%TXT_EDIT%"), -1, null);
                        } else if (this.currentView instanceof PictureItem && ((PictureItem)this.currentView).isEditable()) {
                            this.softKeys.setKey(1, this.resources.getText("%TXT_CHANGE%"), -1, null);
                        }
                    }
                }
                // Every settings branch that does not break above falls through to here and gets
                // OK (event 19) on key 0. The about, presence, network, ralnerex, "nw_not_sup" and
                // "addaccount_ea" branches break early so this line does not overwrite their left
                // key.
                this.softKeys.setKey(0, this.resources.getText("%TXT_OK%"), 19, null);
                break;
            }
            case 3: {
                this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 102, null);
                break;
            }
            case 4: {
                this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 39, null);
                break;
            }
            case 6: {
                this.softKeys.setKey(2, this.resources.getText("%TXT_CANCEL%"), 48, null);
                break;
            }
            case 7: {
                this.softKeys.setKey(0, this.resources.getText("%TXT_OK%"), 51, null);
                this.softKeys.setKey(1, this.resources.getText("%TXT_CHANGE%"), -1, null);
                break;
            }
            case 8: {
                this.softKeys.setKey(2, this.resources.getText("%TXT_CANCEL%"), 52, null);
                break;
            }
            // On the signup screen the options menu has exactly four entries, and slot 1 follows
            // the focused control through updateRightKey. Nothing is set on slot 2.
            case 9: {
                TabEvent[] menu = new TabEvent[4];
                menu[0] = new TabEvent(this, 101, this.resources.getText("%TXT_SKIP_IF_MEMBER%"));
                menu[1] = new TabEvent(this, 45, this.resources.getText("%TXT_ABOUT%"));
                menu[2] = new TabEvent(this, 999, "Handler Menu");
                menu[3] = new TabEvent(this, 3, this.resources.getText("%TXT_QUIT%"));
                this.softKeys.setKey(0, this.resources.getText("%TXT_OPTIONS%"), -1, menu);
                this.updateRightKey();
                break;
            }
            case 10: {
                TabEvent[] menu = new TabEvent[5];
                menu[0] = new TabEvent(this, 62, this.resources.getText("%TXT_EA_SIGNUP%"));
                menu[1] = new TabEvent(this, 86, this.resources.getText("%TXT_FORGOTPW%"));
                menu[2] = new TabEvent(this, 45, this.resources.getText("%TXT_ABOUT%"));
                menu[3] = new TabEvent(this, 999, "Handler Menu");
                menu[4] = new TabEvent(this, 3, this.resources.getText("%TXT_QUIT%"));
                this.softKeys.setKey(0, this.resources.getText("%TXT_OPTIONS%"), -1, menu);
                this.updateRightKey();
                this.softKeys.setKey(2, this.resources.getText("%TXT_SIGNIN%"), 65, null);
                break;
            }
            case 11: {
                this.softKeys.setKey(2, this.resources.getText("%TXT_CANCEL%"), 70, null);
                break;
            }
            case 12: {
                this.softKeys.setKey(2, this.resources.getText("%TXT_CANCEL%"), 73, null);
                break;
            }
            case 13: {
                this.softKeys.setKey(0, this.resources.getText("%TXT_QUIT%"), 54, null);
                this.softKeys.setKey(2, this.resources.getText("%TXT_RETRY%"), 77, null);
                break;
            }
            case 14: {
                this.softKeys.setKey(0, this.resources.getText("%TXT_BACK%"), 85, null);
                this.softKeys.setKey(2, this.resources.getText("%TXT_RETRIEVEPW%"), 109, null);
                break;
            }
            case 15: {
                this.softKeys.setKey(2, this.resources.getText("%TXT_CANCEL%"), 87, null);
                this.softKeys.setKey(1, this.resources.getText("%TXT_SNAP%"), 93, null);
                break;
            }
            case 17: {
                this.softKeys.setKey(1, this.resources.getText("%TXT_YES%"), 88, null);
                this.softKeys.setKey(2, this.resources.getText("%TXT_CANCEL%"), 89, null);
                break;
            }
            case 18: {
                this.softKeys.setKey(0, this.resources.getText("%TXT_QUIT%"), 3, null);
                this.updateRightKey();
                break;
            }
            case 19: {
                this.softKeys.setKey(0, this.resources.getText("%TXT_GOTO%"), 50, null);
                this.softKeys.setKey(1, this.resources.getText("%TXT_RETRY%"), 47, null);
                this.softKeys.setKey(2, this.resources.getText("%TXT_QUIT%"), 54, null);
                break;
            }
            case 20: {
                this.softKeys.setKey(1, this.resources.getText("%TXT_SNAP%"), 91, null);
                this.softKeys.setKey(2, this.resources.getText("%TXT_CANCEL%"), 92, null);
                break;
            }
            case 21: {
                this.softKeys.setKey(1, this.resources.getText("%TXT_OK%"), 107, null);
                break;
            }
            case 22: {
                this.softKeys.setKey(0, this.resources.getText("%TXT_LEFTKEY%"), 104, null);
                break;
            }
            case 23: {
                this.softKeys.setKey(2, this.resources.getText("%TXT_RIGHTKEY%"), 105, null);
                break;
            }
            case 25: {
                this.softKeys.setKey(2, this.resources.getText("%TXT_BACK%"), 111, null);
            }
        }
        // Applied after every screen rule, so a focused ad always shows Visit ad on slot 1,
        // whatever the screen set there.
        if (this.currentView instanceof AdNode) {
            this.softKeys.setKey(1, this.resources.getText("%TXT_VISITAD%"), 106, null);
        }
    }

    /**
     * The gradient height is the status bar height plus the settings tab bar height, for example
     * 20 + 24 = 44 px, across the full screen width. It is built under the lock because paint
     * reads background under the same lock.
     */
    private void updateBanner() {
        TabBar tabBarList = (TabBar)this.screens[2].getContent();
        synchronized (this.lock) {
            int gradientHeight = this.statusBar.getHeight() + tabBarList.getBarHeight();
            this.background = ThemeManager.createGradientImage(GameCanvas.getScreenWidth(), gradientHeight, this.resources.getColor(ThemeManager.GRADIENT_START), this.resources.getColor(ThemeManager.BACKGROUND), this.resources.getColor(ThemeManager.GRADIENT_END));
        }
    }

    public final void setOverlay(Overlay cOverlay) {
        this.popups.setOverlay(cOverlay);
    }

    /**
     * Does nothing while screen 0 is already shown. When every entry is idle, the settings
     * accounts tab opens with an alert popup instead. Otherwise the contact tree is built if
     * needed, its main panel is selected and screen 0 is shown with that group's focus.
     */
    public final void goToContacts() {
        if (this.currentScreen != 0) {
            if (this.client.allEntriesIdle()) {
                if (this.currentScreen != 2) {
                    this.showPanel(2, false);
                }
                TabBar tabBarList = (TabBar)this.screens[2].getContent();
                tabBarList.select(tabBarList.getTab("settings_accounts"));
                AlertDialog problemPanel = new AlertDialog("all_accounts_disabled", "ALLDISABLED", 0, this.client.getNavigator());
                this.popups.show(problemPanel);
                return;
            }
            if (this.contactsView == null) {
                // The tree is built lazily on the first visit and again after relocalize, which
                // sets contactsView back to null.
                this.buildContactTree();
            }
            TabGroup contactsGroup = (TabGroup)((TabBar)this.screens[0].getContent()).getTab("contactstree");
            if (contactsGroup != null) {
                contactsGroup.select("contactstree_main");
                ((TabBar)this.screens[0].getContent()).select(contactsGroup);
            }
            this.showPanel(0, false);
            this.setCurrentView(contactsGroup.getFocused());
        }
    }

    public final void goToLogin() {
        // Leaving a field that is being edited for the login screen sets forceFocus, so the
        // following focus change does not finish (commit) that edit. cancelEditing then drops it.
        if (10 != this.currentScreen && this.currentView instanceof FormField && ((FormField)this.currentView).isEditing()) {
            this.forceFocus = true;
        }
        InputHelper.cancelEditing();
        this.showPanel(10, true);
    }

    /**
     * Saves the outgoing screen's focus, records previousScreen, and switches. Index 1 only hands
     * the display to the composer. Any other index places the slot's root between the bars, resets
     * its scroll and restores its saved focus, or the first focusable component if none was saved.
     */
    public final void showPanel(int index, boolean dismissPopups) {
        if (dismissPopups) {
            this.popups.dismiss(true);
        }
        // The outgoing screen remembers its focused view, and showPanel restores it through
        // slot.getFocus() on return.
        if (this.currentScreen >= 0 && this.currentView != null) {
            this.screens[this.currentScreen].setFocus(this.currentView);
        }
        this.previousScreen = this.currentScreen;
        this.currentScreen = index;
        // For the composer, currentRoot, the status bar and the focus are left untouched, so the
        // last canvas screen stays in place underneath.
        if (index == 1) {
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.composer);
            return;
        }
        ScreenSlot slot = this.screens[index];
        this.statusBar.setVisible(slot.isStatusBarVisible());
        this.statusBar.setText(slot.getStatusText());
        this.currentRoot = slot.getContent();
        // Every visit starts scrolled to the top, whatever offset the root had when it was left.
        this.currentRoot.scrollY = 0;
        this.currentRoot.setX(0);
        this.currentRoot.setY(this.statusBar.getHeight());
        this.currentRoot.setWidth(GameCanvas.getScreenWidth());
        this.currentRoot.setHeight(GameCanvas.getScreenHeight() - this.statusBar.getHeight() - this.softKeys.getHeight());
        this.currentRoot.layout();
        this.setCurrentView(slot.getFocus());
        // A screen shown for the first time focuses its first focusable component.
        if (slot.getFocus() == null) {
            this.focusNext();
        }
    }

    /**
     * Opens a panel of a settings tab group. When no tab of that name exists, the settings screen
     * is still shown, but tabGroup is null for the focus call.
     */
    public final void showSection(String tabName, String panelName) {
        TabGroup tabGroup;
        if ((tabGroup = (TabGroup)((TabBar)this.screens[2].getContent()).getTab(tabName)) != null) {
            tabGroup.select(panelName);
            ((TabBar)this.screens[2].getContent()).select(tabGroup);
        }
        this.showPanel(2, false);
        this.setCurrentView(tabGroup.getFocused());
    }

    /**
     * On screen 0, selects a panel inside a tab group. With show, the group becomes the current
     * tab and screen 0 is shown with popups dismissed. Without show, only the group's inner
     * selection changes, and focus follows only when that group is the tab on display.
     */
    public final void selectTabPanel(String tabName, String panelName, boolean show) {
        TabGroup tabGroup;
        if ((tabGroup = (TabGroup)((TabBar)this.screens[0].getContent()).getTab(tabName)) != null) {
            tabGroup.select(panelName);
            if (show) {
                ((TabBar)this.screens[0].getContent()).select(tabGroup);
            }
        }
        if (show) {
            this.showPanel(0, true);
            this.setCurrentView(tabGroup.getFocused());
        } else if (tabGroup != null && tabGroup == this.chatTabs.getCurrent()) {
            // the shown tab: the focus follows it to the panel now shown
            this.setCurrentView(tabGroup.getFocused());
        }
    }

    /**
     * Creates the entry and inserts its tab next to the selected chat tab when a chat tab
     * (ToggleTab) is current, otherwise at position 2. chatTabs must exist, so buildContactTree
     * has to run first.
     */
    public final TwoLineTextItem addEntry(String name, ContactItem contact, String displayName) {
        ChatEntry entry = new ChatEntry(name, contact, displayName);
        this.entries.addElement(entry);
        int index = this.chatTabs.getCurrent() instanceof ToggleTab ? this.chatTabs.getSelectedIndex() : 2;
        this.chatTabs.insertTab(entry.getTab(), index);
        this.chatTabs.layout();
        return entry.getTab();
    }

    /**
     * Takes screen 0's TabBar as chatTabs, keeps its "contactstree" and "lifestream" groups,
     * clears all tabs, then adds the lifestream group back when lifestream is enabled and the
     * contacts group with a new ContactList. Chat tabs are dropped by clearTabs, while the entries
     * vector is left as it is.
     */
    public final void buildContactTree() {
        TabGroup lifestreamGroup;
        TabGroup contactsGroup;
        this.chatTabs = (TabBar)this.screens[0].getContent();
        contactsGroup = (TabGroup)this.chatTabs.getTab("contactstree");
        lifestreamGroup = (TabGroup)this.chatTabs.getTab("lifestream");
        this.chatTabs.clearTabs();
        if (this.client.getOptions().isLifestream()) {
            this.lifestreamView = new LifestreamPanel("lifestream_main", lifestreamGroup, this.client.getNavigator());
            lifestreamGroup.addPanel(this.lifestreamView);
            lifestreamGroup.showMainPanel();
            this.chatTabs.insertTab(lifestreamGroup, -1);
        }
        this.contactsView = new ContactList("contactstree_main", this.client.getNavigator());
        if (this.client.getOptions() != null) {
            this.contactsView.setListOptions(this.client.getOptions().getContactSort(), this.client.getOptions().getNameShow(), this.client.getOptions().isHideOffline());
        }
        contactsGroup.addPanel(this.contactsView);
        this.contactsView.setFocusable(true);
        this.chatTabs.addTab(contactsGroup);
        // Setting the slot focus means the next showPanel(0) restores the new list instead of a
        // component from the old tree.
        this.screens[0].setFocus(this.contactsView);
        // When the contacts main panel is already on display, currentView is swapped directly
        // without setCurrentView, so no selected flags change and the soft keys are not
        // recomputed.
        if (this.isTabPanel("contactstree_main")) {
            this.currentView = this.contactsView;
        }
        this.chatTabs.layout();
    }

    /**
     * Returns the tab of the first entry whose key is this very contact (identity, not equals) and
     * whose room, or name when there is no room, equals text ignoring case ("Bob" matches "bob").
     * Returns null when nothing matches.
     */
    public final TwoLineTextItem findEntry(ContactItem contact, String text) {
        TwoLineTextItem entry = null;
        ChatEntry myEntry = null;
        for (Enumeration entries = this.entries.elements(); entries.hasMoreElements();) {
            myEntry = (ChatEntry)entries.nextElement();
            if (contact != myEntry.getKey() || !(myEntry.getRoom() == null ? myEntry.getName() : myEntry.getRoom()).toLowerCase().equals(text.toLowerCase())) {
                continue;
            }
            entry = myEntry.getTab();
            break;
        }
        return entry;
    }

    /**
     * Pauses the chat tabs only once they exist, that is after buildContactTree.
     */
    protected final void onPause() {
        if (this.chatTabs != null) {
            this.chatTabs.pause();
        }
    }

    /**
     * Key entry point, run under the lock. It always returns false. Keys the soft keys do not
     * allow are dropped, then the popup stack may stop handling, then come the about-panel toggle,
     * the status-bar focus ring, the current chat tab and finally the focused view with focus
     * movement.
     */
    public final boolean handleEvent(int keyCode, int gameAction) {
        synchronized (this.lock) {
            Component next;
            if (this.softKeys.allowsKey(keyCode)) {
                // A false result from the popup stack ends handling at once, so an open popup can
                // keep keys from everything below it.
                if (!this.popups.handleKey(keyCode, gameAction)) {
                    return false;
                }
                // pressing '#' three times on the about panel toggles the connection details
                if (this.isSettingsPanel("aboutpanel") && keyCode == Canvas.KEY_POUND) {
                    this.aboutClicks++;
                    if (this.aboutClicks == 3) {
                        this.aboutClicks = 0;
                        ScrollText textBlock = (ScrollText)this.findSettingsPanel("aboutpanel").find("text");
                        String newText;
                        if (this.aboutText == null) {
                            this.aboutText = textBlock.getText();
                            // The extra lines show "SOCKET" when the connection mode is 2 and
                            // "HTTP" for any other mode, followed by host:port. The original text
                            // is saved first so that the next toggle restores it.
                            newText = this.aboutText + "\n\nConnection: " + (this.client.getConnection().getMode() == 2 ? "SOCKET" : "HTTP") + "\nServer: " + this.client.getConnection().getServerHost() + ":" + this.client.getConnection().getServerPort();
                        } else {
                            newText = this.aboutText;
                            this.aboutText = null;
                        }

                        textBlock.setText(newText);
                        this.findSettingsPanel("aboutpanel").layout();
                    }
                }
                // The status bar and the contact list form one focus ring. Up at the first
                // contact or down at the last moves into the bar. From the bar, up returns
                // to the last contact and down to the first. Other events go to the bar while it is
                // focused.
                if (this.currentView == this.contactsView && this.contactsView != null) {
                    if (gameAction == Canvas.UP) {
                        if (this.statusBar.isFocused()) {
                            this.statusBar.setFocused(false);
                            this.contactsView.setSelected(true);
                            this.contactsView.selectLast();
                            this.updateSoftKeys();
                            return false;
                        }
                        if (this.contactsView.isAtFirst()) {
                            this.statusBar.setFocused(true);
                            this.contactsView.setSelected(false);
                            this.updateSoftKeys();
                            return false;
                        }
                    } else if (gameAction == Canvas.DOWN) {
                        if (this.statusBar.isFocused()) {
                            this.statusBar.setFocused(false);
                            this.contactsView.setSelected(true);
                            this.contactsView.selectFirst();
                            this.updateSoftKeys();
                            return false;
                        }
                        if (this.contactsView.isAtLast()) {
                            this.statusBar.setFocused(true);
                            this.contactsView.selectFirst();
                            this.contactsView.setSelected(false);
                            this.updateSoftKeys();
                            return false;
                        }
                    } else if (this.statusBar.isFocused()) {
                        this.statusBar.handleKey(gameAction);
                        return false;
                    }
                }
                // On screen 0 with a chat tab current, the tab sees the key before the focused
                // view. A false result from the tab stops handling.
                if (this.currentScreen == 0 && this.chatTabs.getCurrent() instanceof ToggleTab && !((ToggleTab)this.chatTabs.getCurrent()).handleKey(keyCode, gameAction)) {
                    return false;
                }
                // A true result from the view means it left the key for the controller: Up and
                // Down then move focus, and Fire either presses the fire soft key or goes to a
                // TabBar root.
                if (this.currentView != null && this.currentView.handleKey(keyCode, gameAction)) {
                    if ((gameAction == Canvas.UP || gameAction == Canvas.DOWN) && this.currentView != null) {
                        Component iteratedView = this.currentView;
                        boolean allowJump = true;
                        // On the signup screen (9), focus movement is called with allowJump false,
                        // so it stays within what the walk reaches without jumping.
                        if (this.currentScreen == 9) {
                            allowJump = false;
                        }
                        // skip components that cannot take focus
                        while (!((next = gameAction == Canvas.UP ? iteratedView.previousFocusable(allowJump) : iteratedView.nextFocusable(allowJump)) == this.currentView || next.isVisible() && next.isFocusable())) {
                            iteratedView = next;
                        }
                        if (next != null) {
                            if (gameAction == Canvas.UP) {
                                // Moving up sets forceFocus, so a field left upward while being
                                // edited is not finished by setCurrentView.
                                this.forceFocus = true;
                            }
                            this.setCurrentView(next);
                        }
                    }
                    // Without a TabBar root, fire presses the fire soft key. A TabBar root
                    // receives the event itself.
                    if (this.currentScreen == -1 || !(this.screens[this.currentScreen].getContent() instanceof TabBar)) {
                        if (gameAction == Canvas.FIRE) {
                            this.softKeys.pressFire();
                            return false;
                        }
                    } else {
                        this.screens[this.currentScreen].getContent().handleKey(keyCode, gameAction);
                    }
                }
                // A view that took the key may have changed what the soft keys offer for it.
                else if (this.currentView != null) this.updateSoftKeys();
                return false;
            }
            return false;
        }
    }

    /**
     * Draws the screen again with the soft keys of its present state (the controller repaints
     * after changes that alter them: a typed buddy name, a chosen network, a blocked contact).
     */
    public final void repaint() {
        // The soft keys are recomputed before the component repaint, so the drawn keys match the
        // present state.
        this.updateSoftKeys();
        super.repaint();
    }

    /**
     * Moves focus without finishing an edit in progress, because forceFocus suppresses
     * finishEditing for this one switch.
     */
    public final void focus(Component component) {
        this.forceFocus = true;
        this.setCurrentView(component);
    }

    /**
     * Focus changes only when the component is non-null, different from the current view,
     * focusable and inside the current screen root. Otherwise nothing moves, but the soft keys are
     * still rebuilt.
     */
    public final void setCurrentView(Component component) {
        Component root = null;
        if (this.currentScreen != -1) {
            root = this.screens[this.currentScreen].getContent();
        }
        if (component != null && component != this.currentView && component.isFocusable() && root != null && root.contains(component)) {
            if (this.currentView != null) {
                this.currentView.setSelected(false);
                this.currentView.repaint();
            }
            this.previousView = this.currentView;
            this.currentView = component;
            this.currentView.setSelected(true);
            this.currentView.repaint();
            // An edit left behind in a form field is committed with finishEditing unless
            // forceFocus was set. The flag is cleared only on an actual focus change.
            if (!this.forceFocus && this.previousView instanceof FormField && ((FormField)this.previousView).isEditing()) {
                InputHelper.finishEditing((FormField)this.previousView);
            }
            this.forceFocus = false;
        }
        this.updateSoftKeys();
    }

    public final void focusNext() {
        if (this.currentScreen == -1) {
            return;
        }
        Component root;
        // Walks the focus order from the screen root until it finds a visible focusable component
        // or arrives back at the root. Returns at once when no screen is shown.
        Component next = root = this.screens[this.currentScreen].getContent();
        // skip components that cannot take focus
        while (!((next = next.nextFocusable(true)) == root || next.isVisible() && next.isFocusable())) {
        }
        if (next != null) {
            this.setCurrentView(next);
        }
    }

    /**
     * Appends a live message to a chat. It picks a flag from who sent the previous message, builds
     * a text or image message, follows it with focus when the reader was at the end, keeps at most
     * 30 messages and passes the text to the composer when it is open for the same chat.
     */
    public final void addMessage(TwoLineTextItem node, Object msg, Object senderObject) {
        ChatEntry entry = (ChatEntry)node.getData();
        int flags = 0;
        Object lastSender = null;
        Message msgObj = null;
        boolean fromLastMsg = true;
        // fromLastMsg turns false only when direct input is off, screen 0 shows this tab, the tab
        // has a focus and that focus is not the last message. In that case the reader has scrolled
        // back and keeps their place.
        if (!(MessengerApp.getInstance().getOptions().isDirectTextInput() || this.currentScreen != 0 || this.chatTabs.getCurrent() != node || node.getFocused() == null || node.getFocused() == entry.getMessages().lastElement())) {
            fromLastMsg = false;
        }
        // When the tab shows its message list, the previous sender comes from the tab's children.
        // When it shows another list, such as participants, it comes from the entry's messages.
        if (node.getChildren() == entry.getMessages()) {
            Object lastItem;
            if (!node.getChildren().isEmpty() && (lastItem = node.getChildren().lastElement()) instanceof Message) {
                lastSender = ((Message)lastItem).getData();
            }
        } else {
            Object lastItem;
            if (!entry.getMessages().isEmpty() && (lastItem = entry.getMessages().lastElement()) instanceof Message) {
                lastSender = ((Message)lastItem).getData();
            }
        }
        // String or Contact senders get 5 on a change of sender and 0 otherwise. ContactItem
        // senders get 4 on a change and 3 otherwise, and any other sender gets 7. Senders are
        // compared by identity.
        if (senderObject instanceof String || senderObject instanceof Contact) {
            if (lastSender != senderObject) {
                flags = 5;
            }
        } else {
            flags = senderObject instanceof ContactItem ? ((lastSender != senderObject) ? 4 : 3) : 7;
        }
        if (msg instanceof Image) {
            msgObj = new ImageMessage(this.client.getNavigator(), entry.getKey().getClientInfo(), flags, senderObject, -1L, (Image)msg);
        } else if (msg instanceof String) {
            if (ImageMessage.isImageUrl((String)msg)) {
                int urlStartIndex = ((String)msg).indexOf("http://");
                String url = ((String)msg).substring(urlStartIndex);
                msgObj = new ImageMessage(this.client.getNavigator(), entry.getKey().getClientInfo(), flags, senderObject, -1L, url);
            } else {
                msgObj = new Message((String)msg, this.client.getNavigator(), entry.getKey().getClientInfo(), flags, senderObject, -1L);
            }
        } else {
            return;
        }
        // When the tab is displaying the messages, the message goes through addItem. Otherwise it
        // is only appended to the entry's list and parented to the tab, so it shows up when the
        // list is shown again.
        if (node.getChildren() == entry.getMessages()) {
            node.addItem(msgObj);
        } else {
            entry.getMessages().addElement(msgObj);
            msgObj.setParent(node);
        }
        if (fromLastMsg) {
            // An invisible new message does not take focus; the focused item is repainted instead.
            if (msgObj.isVisible()) {
                node.setFocused(msgObj);
                if (node == this.chatTabs.getCurrent()) {
                    this.screens[0].setFocus(msgObj);
                    if (this.currentScreen == 0 && node.getChildren() == entry.getMessages()) {
                        this.setCurrentView(msgObj);
                    }
                }
            } else {
                node.getFocused().repaint();
            }
        }
        // History is capped at 30. On the 31st message the oldest is dropped, and the new first
        // message has 0 turned into 5 and 3 into 4, the values it would get after a change of
        // sender.
        if (entry.getMessages().size() > 30) {
            boolean swapped = node.getFocused() == entry.getMessages().firstElement();
            entry.getMessages().removeElementAt(0);
            Message oldMsg = (Message)entry.getMessages().elementAt(0);
            if (oldMsg.getType() == 0) {
                oldMsg.setType(5);
            }
            if (oldMsg.getType() == 3) {
                oldMsg.setType(4);
            }
            // When focus sat on the dropped message, it moves to the new first message, on the
            // screen as well when this tab is the one shown.
            if (swapped) {
                node.setFocused((Component)entry.getMessages().firstElement());
                if (node == this.chatTabs.getCurrent()) {
                    this.screens[0].setFocus(node.getFocused());
                    if (this.currentScreen == 0 && node.getChildren() == entry.getMessages()) {
                        this.setCurrentView((Component)entry.getMessages().firstElement());
                    }
                }
            }
        }
        node.layout();
        // The text is also passed to composer while the edittext screen (1) or the emoticon or
        // quick-text panel is open, and only for the matching chat. The match is on the recipient,
        // compared against the alias if one is set and the name otherwise; without a recipient the
        // display's chat entry name is compared.
        if (this.currentScreen == 1 || this.isTabPanel("emoselect") || this.isTabPanel("quicktexts")) {
            boolean update;
            if (this.composer.getRecipient() != null) {
                // Both sides of the non-short-circuit | are evaluated. A room chat compares its
                // room and a one-to-one chat its name against the composer's recipient.
                update = (entry.getRoom() == null && entry.getName().equals(this.composer.getRecipient())) | (entry.getRoom() != null && entry.getRoom().equals(this.composer.getRecipient()));
            } else {
                update = entry.getName().equals(this.composer.getChatEntry().getName());
            }
            if (update) {
                this.composer.setQuote((String)msg);
            }
        }
    }

    /**
     * Appends a stored (offline) message with its timestamp. A run of such messages starts with an
     * info line, and within a run the newest carries 2 and the earlier ones 1.
     */
    public final void addOfflineMessage(TwoLineTextItem node, Object msg, Object senderObject, long stamp) {
        ChatEntry entry = (ChatEntry)node.getData();
        int flags = 1;
        Message last = null;
        boolean fromLastMsg = true;
        // Unlike addMessage, the direct-input setting plays no part here: focus stays put only
        // when this tab is shown on screen 0 with focus on a message other than the last.
        if (!(this.currentScreen != 0 || this.chatTabs.getCurrent() != node || node.getFocused() == null || node.getFocused() == entry.getMessages().lastElement())) {
            fromLastMsg = false;
        }
        if (node.getChildren() == entry.getMessages()) {
            Object lastItem;
            if (!node.getChildren().isEmpty() && (lastItem = node.getChildren().lastElement()) instanceof Message) {
                last = (Message)lastItem;
            }
        } else {
            Object lastItem;
            if (!entry.getMessages().isEmpty() && (lastItem = entry.getMessages().lastElement()) instanceof Message) {
                last = (Message)lastItem;
            }
        }
        // A last message of type 1 or 2 means a run of offline messages is under way. Otherwise an
        // info line of type 6 opens a new run.
        if (last == null || last.getType() != 1 && last.getType() != 2) {
            Message infoMsg = new Message(this.resources.getText("%TXT_REC_OFFL%"), this.client.getNavigator(), ClientInfo.RALNEREX, 6, null, -1L);
            if (node.getChildren() == entry.getMessages()) {
                node.addItem(infoMsg);
            } else {
                entry.getMessages().addElement(infoMsg);
                infoMsg.setParent(node);
            }
            last = null; // a new run: its first message takes 2
        }
        // Flags: senders that are neither String nor Contact get 7. With no previous message in
        // the run, or with a previous one of type 2, the previous becomes 1 and the new one 2.
        // Trace: the first message gets 2; the second turns the first into 1 and takes 2 itself.
        if (!(senderObject instanceof String) && !(senderObject instanceof Contact)) {
            flags = 7;
        } else if (last == null || last.getType() == 2) {
            if (last != null) {
                last.setType(1);
            }
            flags = 2;
        }
        Message msgObj = null;
        if (msg instanceof Image) {
            msgObj = new ImageMessage(this.client.getNavigator(), entry.getKey().getClientInfo(), flags, senderObject, stamp, (Image)msg);
        } else if (msg instanceof String) {
            if (ImageMessage.isImageUrl((String)msg)) {
                int urlStartIndex = ((String)msg).indexOf("http://");
                String url = ((String)msg).substring(urlStartIndex);
                msgObj = new ImageMessage(this.client.getNavigator(), entry.getKey().getClientInfo(), flags, senderObject, stamp, url);
            } else {
                msgObj = new Message((String)msg, this.client.getNavigator(), entry.getKey().getClientInfo(), flags, senderObject, stamp);
            }
        } else {
            return;
        }
        if (node.getChildren() == entry.getMessages()) {
            node.addItem(msgObj);
        } else {
            entry.getMessages().addElement(msgObj);
            msgObj.setParent(node);
        }
        if (fromLastMsg) {
            node.setFocused(msgObj);
            if (node == this.chatTabs.getCurrent()) {
                this.screens[0].setFocus(msgObj);
                if (this.currentScreen == 0 && node.getChildren() == entry.getMessages()) {
                    this.setCurrentView(msgObj);
                }
            }
        }
        node.layout();
        if (this.currentScreen == 1 || this.isTabPanel("emoselect") || this.isTabPanel("quicktexts")) {
            boolean update;
            if (this.composer.getRecipient() != null) {
                update = (entry.getRoom() == null && entry.getName().equals(this.composer.getRecipient())) | (entry.getRoom() != null && entry.getRoom().equals(this.composer.getRecipient()));
            } else {
                update = entry.getName().equals(this.composer.getChatEntry().getName());
            }
            if (update) {
                this.composer.setQuote((String)msg);
            }
        }
    }

    /**
     * During sign-out only the sign-out header is drawn, and the app exits once the connection is
     * gone or finished and the start time has passed, or once the deadline has passed. Otherwise
     * the screen is drawn under the lock: background, soft keys, status bar, root, popups.
     */
    public final void paint(Graphics g) {
        if (this.signOutStartTime != -1) {
            this.signOutPanel.paint(g);
            ServerConnection conn;
            // Example: signOut at elapsed time 1000 with mode 1 gives start 4000 and deadline
            // 16000. A finished connection exits after 4000, an open one at 16000 at the latest,
            // and isExiting keeps exit from being called twice.
            if ((((conn = this.client.getConnection()) == null || conn.isFinished()) && GameCanvas.getElapsedTime() > this.signOutStartTime || GameCanvas.getElapsedTime() > this.signOutDeadline) && !this.client.isExiting()) {
                this.client.getOptions().save();
                this.client.exit();
            }
            return;
        }
        synchronized (this.lock) {
            // A text queued by setPendingText is added as a message here, under the lock, on the
            // paint pass.
            if (this.pendingText != null) {
                // The queued text is attributed to the chat entry's own key, the same sender
                // object used for its other messages.
                this.addMessage(this.pendingChat, this.pendingText, ((ChatEntry)this.pendingChat.getData()).getKey());
                this.pendingChat = null;
                this.pendingText = null;
            }
            g.setColor(this.resources.getColor(ThemeManager.BACKGROUND));
            g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            if (this.background != null) {
                // The gradient starts one pixel above the bottom of the status bar, so it overlaps
                // the bar's last row.
                g.drawImage(this.background, 0, this.statusBar.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
            }
            this.softKeys.paint(g);
            // The clip keeps the root out of the status bar and the soft-key strip, but only when
            // the status bar reports true from paint.
            if (this.statusBar.isVisible() && this.statusBar.paint(g)) {
                g.setClip(0, this.statusBar.getHeight(), GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - this.statusBar.getHeight() - this.softKeys.getHeight());
            }
            this.currentRoot.paint(g);
            this.popups.paint(g);
        }
    }

    /**
     * Saves recent chats, clears the view and the keys, prepares the sign-out header, sends the
     * feature log and pending entries, logs out and stops the connection, and then arms the timers
     * that paint checks. From now on paint shows only the header.
     */
    public final void signOut() {
        Account account = this.client.getAccount();
        RecentChats.getInstance().flush();
        RecentChats.getInstance().saveChats(account);

        // From here paint only draws signOutPanel, so dropping the current view and unloading
        // resources does not affect the screen. The title is read before clearImages() for that
        // reason.
        this.currentView = null;
        this.softKeys.clear();
        this.signOutPanel = new Header();
        this.signOutPanel.setTitle(this.resources.getText("%TXT_SIGNINGOUT%"));
        this.resources.clearImages();

        ServerConnection conn;
        if ((conn = this.client.getConnection()) != null) {
            if (account != null && account.getUser() != null) {
                // The feature log is sent only for an account with a user, and before logout,
                // while the connection can still carry it.
                conn.sendFeatureLog(account, Analytics.getInstance().toString());
            }
            this.client.sendPendingEntries();
            conn.logout();
            conn.stop(false);
        }
        // The header stays up at least 3000 ms, even if the connection finishes sooner.
        this.signOutStartTime = GameCanvas.getElapsedTime() + 3000;
        if (conn != null && conn.getMode() == 1) {
            this.signOutDeadline = GameCanvas.getElapsedTime() + 15000;
        } else {
            this.signOutDeadline = GameCanvas.getElapsedTime() + 10000;
        }
    }

    public final void resetPanel() {
        // The next showPanel then treats the screen as none and skips saving focus.
        this.currentScreen = -1;
    }

    public final int getCurrentPanel() {
        return this.currentScreen;
    }

    public final ContactList getContactsView() {
        return this.contactsView;
    }

    public final TabBar getChatTabs() {
        return this.chatTabs;
    }

    /**
     * Slots are indexed by position in SCREEN_NAMES and are null before initScreens.
     */
    public final ScreenSlot getPanel(int index) {
        return this.screens[index];
    }

    public final Composer getComposer() {
        return this.composer;
    }

    /**
     * Not synchronized. The text is only queued here, and the next paint adds it under the lock.
     */
    public final void setPendingText(String text, TwoLineTextItem chat) {
        this.pendingText = text;
        this.pendingChat = chat;
    }

    public final Vector getChats() {
        return this.entries;
    }

    public final Component getFocused() {
        return this.currentView;
    }

    public final void clearCurrentView() {
        this.currentView = null;
    }

    /**
     * The screen shown before the current one, or -1 after initScreens and before the second
     * showPanel.
     */
    public final int getReturnPanel() {
        return this.previousScreen;
    }

    public final PopupStack getPopups() {
        return this.popups;
    }

    /**
     * The fire key goes to an open popup first. With no popup, currentView must be non-null.
     */
    public final void dispatchFire() {
        if (this.popups.isShowing()) {
            // The fire key goes to an open popup first, otherwise to the current view.
            this.popups.handleKey(0, Canvas.FIRE);
        } else {
            this.currentView.handleKey(0, Canvas.FIRE);
        }
    }

    public final ScreenSlot[] getScreens() {
        return this.screens;
    }

    /**
     * The disconnected flag makes updateSoftKeys show Connect and Cancel.
     */
    public final void setDisconnected(boolean disconnected) {
        // The status text includes the markup prefix shown before the translated word. Clearing
        // the flag empties the status text, and both cases refresh the soft keys.
        if (disconnected) {
            this.statusBar.setText("`ccc0000`" + this.resources.getText("%TXT_DISCONNECTED%"));
            this.disconnected = disconnected;
        } else {
            this.disconnected = disconnected;
            this.statusBar.setText("");
        }
        this.updateSoftKeys();
    }

    public final boolean isDisconnected() {
        return this.disconnected;
    }

    public final AccountsList getAccountsList() {
        return this.accountsList;
    }

    /**
     * Sets slot 1 from the focused control: a checkbox gets Select or Unselect by its checked
     * state, an editable choice gets Change, an editable text field gets Edit, a label of style 5
     * or 6 gets Select, and anything else clears slot 1.
     */
    private void updateRightKey() {
        if (this.currentView instanceof CheckBox) {
            this.softKeys.setKey(1, this.resources.getText(((CheckBox)this.currentView).isChecked() ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
        } else if (this.currentView instanceof ChoiceField && ((ChoiceField)this.currentView).isEditable()) {
            this.softKeys.setKey(1, this.resources.getText("%TXT_CHANGE%"), -1, null);
        } else if (this.currentView instanceof TextField && ((TextField)this.currentView).isEditable()) {
            this.softKeys.setKey(1, this.resources.getText("%TXT_EDIT%"), -1, null);
        } else if (this.currentView instanceof Label && (((Label)this.currentView).getStyle() == 5 || ((Label)this.currentView).getStyle() == 6)) {
            this.softKeys.setKey(1, this.resources.getText("%TXT_SELECT%"), -1, null);
        } else {
            this.softKeys.setKey(1, null, -1, null);
        }
    }

    public final StatusBar getStatusBar() {
        return this.statusBar;
    }

    /**
     * Puts validation state 2 on the five signup fields of screen 9. All five must exist in that
     * form, since their results are not null-checked.
     */
    public final void lockSignupFields() {
        ScreenSlot screen = this.screens[9];
        TextField t1 = (TextField)screen.getContent().find("username");
        TextField t2 = (TextField)screen.getContent().find("password");
        TextField t3 = (TextField)screen.getContent().find("password2");
        t1.setValidationState(2);
        t2.setValidationState(2);
        t3.setValidationState(2);
        t1 = (TextField)screen.getContent().find("email");
        t1.setValidationState(2);
        DateInputField birthdate = (DateInputField)screen.getContent().find("birthdate");
        birthdate.setValidationState(2);
    }

    /**
     * Resets the validation state to 0 on four fields of the edit_ralnerex settings form, which
     * must all exist.
     */
    public final void unlockAccountFields() {
        StyledItem item = this.findSettingsPanel("edit_ralnerex");
        TextField t1 = (TextField)item.find("password");
        t1.setValidationState(0);
        t1 = (TextField)item.find("password2");
        t1.setValidationState(0);
        t1 = (TextField)item.find("email");
        t1.setValidationState(0);
        CheckBox newsletter = (CheckBox)item.find("newsletter");
        newsletter.setValidationState(0);
    }

    /**
     * Searches the settings bar: first a top-level tab whose toString equals id, then a panel with
     * that id inside each TabGroup, in tab order. Returns the first match or null.
     */
    public final StyledItem findSettingsPanel(String id) {
        TabBar tabBar = (TabBar)this.screens[2].getContent();
        Vector group = tabBar.getTabs();
        int i = 0;
        while (i < group.size()) {
            TwoLineTextItem element = (TwoLineTextItem)group.elementAt(i);
            if (id.equals(element.toString())) {
                return element;
            }
            if (element instanceof TabGroup) {
                StyledItem item = ((TabGroup)element).findPanel(id);
                if (item != null) {
                    return item;
                }
            }
            ++i;
        }
        return null;
    }

    /**
     * The same search as findSettingsPanel, over the tabs of screen 0.
     */
    public final StyledItem findPanel(String id) {
        TabBar tabBar = (TabBar)this.screens[0].getContent();
        Vector group = tabBar.getTabs();
        int i = 0;
        while (i < group.size()) {
            TwoLineTextItem element = (TwoLineTextItem)group.elementAt(i);
            if (id.equals(element.toString())) {
                return element;
            }
            if (element instanceof TabGroup) {
                StyledItem item = ((TabGroup)element).findPanel(id);
                if (item != null) {
                    return item;
                }
            }
            ++i;
        }
        return null;
    }

    /**
     * True only on the settings screen when the current tab is a TabGroup whose selected panel has
     * that name.
     */
    public final boolean isSettingsPanel(String id) {
        if (this.currentScreen != 2) {
            return false;
        }
        TabBar tabBar = (TabBar)this.screens[2].getContent();
        TwoLineTextItem nodeInstance = tabBar.getCurrent();
        if (nodeInstance instanceof TabGroup) {
            return id.equals(((TabGroup)nodeInstance).getSelectedName());
        }
        return false;
    }

    public final boolean isTabPanel(String id) {
        if (this.currentScreen != 0) {
            return false;
        }
        TabBar tabBar = (TabBar)this.screens[0].getContent();
        TwoLineTextItem nodeInstance = tabBar.getCurrent();
        if (nodeInstance instanceof TabGroup) {
            return id.equals(((TabGroup)nodeInstance).getSelectedName());
        }
        return false;
    }

    /**
     * Like isTabPanel, with the added condition that the current tab's id is "lifestream".
     */
    public final boolean isLifestreamPanel(String id) {
        boolean isLifestream = false;
        if (this.currentScreen == 0) {
            // Requires chatTabs, so it must only run after buildContactTree.
            isLifestream = "lifestream".equals(this.chatTabs.getCurrent().getId());
        }
        if (isLifestream) {
            TabBar tabBar = (TabBar)this.screens[0].getContent();
            TwoLineTextItem nodeInstance = tabBar.getCurrent();
            if (nodeInstance instanceof TabGroup) {
                return id.equals(((TabGroup)nodeInstance).getSelectedName());
            }
        }
        return false;
    }

    /**
     * Copies the saved options into the settings controls. Optional controls are null-checked,
     * since the vibra box may have been removed. The nickname field is enabled only when some
     * entry supports nicknames.
     */
    public final void loadSettings() {
        StyledItem item;
        Settings settings = this.client.getOptions();
        ChoiceField choiceField = null;
        item = this.findSettingsPanel("settings_general_main");
        if ((choiceField = (ChoiceField)item.find("customColor")) != null) {
            choiceField.select(settings.getCustomColor());
        }
        if ((choiceField = (ChoiceField)item.find("sortby")) != null) {
            choiceField.select(settings.getContactSort());
        }
        if ((choiceField = (ChoiceField)item.find("showby")) != null) {
            choiceField.select(settings.getNameShow());
        }
        CheckBox cbx;
        if ((cbx = (CheckBox)item.find("hideoffline")) != null) {
            cbx.setChecked(settings.isHideOffline());
        }
        if ((cbx = (CheckBox)item.find("directTextInput")) != null) {
            cbx.setChecked(settings.isDirectTextInput());
        }
        SliderItem slider = null;
        if ((slider = (SliderItem)item.find("sound")) != null) {
            slider.setValue(settings.getSoundVolume());
        }
        if ((cbx = (CheckBox)item.find("vibra")) != null) {
            cbx.setChecked(settings.isVibraOn());
        }
        if ((cbx = (CheckBox)item.find("showdp")) != null) {
            cbx.setChecked(settings.isShowDp());
        }
        if ((cbx = (CheckBox)item.find("showdyk")) != null) {
            cbx.setChecked(settings.isShowDyk());
        }
        if ((cbx = (CheckBox)item.find("showrecentchats")) != null) {
            cbx.setChecked(settings.isShowRecentChats());
        }
        item = this.findSettingsPanel("settings_ea_main");
        TextField cTextField = (TextField)item.find("custom");
        cTextField.setValue(this.client.getAccount().getStatusMessage(true));
        cTextField.commitValue();
        cTextField = (TextField)item.find("nick");
        cTextField.setEnabled(false);
        cTextField.setValue("");
        cTextField.commitValue();
        Enumeration e = this.client.getEntries().elements();
        ContactItem cContactItem = null;
        while (e.hasMoreElements()) {
            cContactItem = (ContactItem)e.nextElement();
            if (!cContactItem.getClientInfo().supportsNickname()) continue;
            cTextField.setEnabled(true);
            // Once the nick field holds a value, later entries skip it, so it keeps the screen
            // name of the first entry that supports nicknames.
            if (!"".equals(cTextField.getValue())) continue;
            cTextField.setValue(cContactItem.getScreenName());
        }
        if (this.client.getOptions().isLifestream()) {
            LifestreamManager.getInstance().refresh();
        }

    }

    public final void colorSetChanged() {
        // The theme colours changed, so the gradient is rebuilt with the new start, background and
        // end colours.
        this.updateBanner();
    }

    /**
     * Rebuilds every screen with the strings of the language just loaded. The contact tree and
     * the chat tabs are built again on the next visit to the contacts.
     */
    public final void relocalize() {
        // Order matters: the theme reloads first so the rebuilt screens take the new strings, then
        // the views, tabs and entries are dropped, then initScreens builds new slots and the
        // client refills the account forms.
        ThemeManager.getInstance().reload();
        this.contactsView = null;
        this.lifestreamView = null;
        this.chatTabs = null;
        this.currentView = null;
        this.entries.removeAllElements();
        this.initScreens();
        this.client.fillAccountForms();
    }

    /**
     * Closes every chat tab.
     */
    public final void clearChats() {
        // Closes the tab of each entry and then empties the vector. chatTabs must exist when there
        // are entries.
        for (Enumeration e = this.entries.elements(); e.hasMoreElements();) {
            this.chatTabs.close(((ChatEntry)e.nextElement()).getTab());
        }
        this.entries.removeAllElements();
    }

    /**
     * Hides the fields of the add-account form again; choosing a network shows them.
     */
    public final void resetAddAccount() {
        // Hides the username, password and the optional sign-in button of the add-account form,
        // then lays out the form again so the hidden fields take no space.
        StyledItem form = this.findSettingsPanel("addaccount_ea");
        form.find("username").setVisible(false);
        form.find("password").setVisible(false);
        Component signIn = form.find("signinbtn");
        if (signIn != null) {
            signIn.setVisible(false);
        }
        form.layout();
    }
}
