/*
 * MessengerApp is the single shared application object. createInstance builds it once from the
 * canvas, and getInstance hands it out afterwards. The constructor builds the screens and loads
 * the saved settings. It then chooses the first panel from two facts: whether the connection test
 * has passed for this build, and whether an account is stored. After that the object holds the
 * shared state: the account, the server connection, the network account entries with their
 * listeners, the buddy list, and the timers. The connection field is read and replaced only
 * through methods synchronized on this object, while closeConnection and outside code use the
 * separate lock object.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import unnamed.Comparator;
import unnamed.ContactComparator;
import unnamed.ContactItem;
import unnamed.ContactGroup;
import unnamed.CheckBox;
import unnamed.Contact;
import unnamed.ScreenSlot;
import unnamed.GameCanvas;
import unnamed.LifestreamController;
import unnamed.ItemGroup;
import unnamed.NameComparator;
import unnamed.Navigator;
import unnamed.Overlay;
import unnamed.ProgressPanel;
import unnamed.ChoiceField;
import unnamed.AccountGrouping;
import unnamed.ServerConnection;
import unnamed.SoftKeys;
import unnamed.StyledItem;
import unnamed.TextField;
import unnamed.WrappedItem;

public final class MessengerApp {

  /**
   * Set only by createInstance and cleared by release; all three static accessors synchronize on
   * the class, so they never see a half-set value.
   */
  private static MessengerApp instance = null;
  private final String version;
  private final ImageCache imageCache;
  private final GameCanvas canvas;
  /**
   * A zero-length array used only as a monitor; closeConnection locks it, and getLock gives it to
   * other code that must not run while the connection closes.
   */
  private final Object lock;
  private Contact currentItem;
  /**
   * The contact tree; regroupBuddyList replaces its owner, which decides the grouping and order,
   * and then re-adds every item.
   */
  private final ItemGroup buddyList;
  private final LocaleService localeService;
  private final EmoticonFetcher emoticonFetcher;
  
  private final Settings options;
  /**
   * The user's network accounts; addEntry keeps this free of duplicates and tells every listener.
   */
  private final Vector entries;
  private volatile boolean paused = false;
  private boolean ready;
  /**
   * Created by putPendingEntry and set back to null when takePendingEntry empties it, so null
   * means there is nothing pending.
   */
  private Hashtable pendingByKey;
  
  private ServerConnection connection;
  private ServerEventHandler eventHandler;
  private LifestreamController lifestream;
  private LifestreamManager lifestreamManager;
  private unnamed.MainController screens;
  private Navigator navigator;


  /**
   * ContactListener objects, called in the order they were added; addListener ignores a listener
   * already present.
   */
  private final Vector listeners;
  
  private volatile boolean online = false;
  private volatile boolean syncing = false;
  
  private String surveyUrl;
  private String surveyName;
  private final Vector pendingRequests;
  
  private Timer refreshTimer;

  private Runnable afterLoad;

  private unnamed.Overlay splash;

  private ConnectionTestTask connectionTest;

  private Account account;

  /**
   * The panel the constructor shows first; createInstance starts the connection test only when
   * this is 6.
   */
  private int startState;

  private volatile boolean exiting = false;

  private boolean registering;

  private MessengerApp(GameCanvas canvas) {
    this.canvas = canvas;
    imageCache = new ImageCache();
    lock = new byte[0];
    ready = false;
    listeners = new Vector();
    entries = new Vector();
    buddyList = new ItemGroup((byte) 0);
    
    // Two different controllers: navigator is this package's MainController, screens the one from
    // the unnamed package. The screens must be built before Settings is created, because Settings
    // receives them.
    navigator = new MainController(this);
    screens = new unnamed.MainController(this);
    screens.initScreens();
    eventHandler = new ServerEventHandler(this);
    options = new Settings(this, screens.getScreens());
    // Loading comes before the lifestream check, since isLifestream reads the loaded values.
    options.load();
    if (options.isLifestream()) {
      lifestream = new LifestreamController(this);
      lifestreamManager = LifestreamManager.getInstance();
      // Registered as a contact listener, the lifestream manager is told of each entry added or
      // removed.
      addListener(lifestreamManager);
    }

    splash = new unnamed.Overlay();
    // Places the overlay at 90% of the width and half the height; on a 240x320 screen that is
    // (216, 160).
    splash.place(GameCanvas.getScreenWidth() * 90 / 100, GameCanvas.getScreenHeight() / 2);
    screens.getSoftKeys().show();
    refreshDisplay();

    // With a contacts view, the saved options go to the view; without one, the buddy list is
    // regrouped directly with the saved sort and name choice.
    if (screens.getContactsView() != null) {
      screens.getContactsView().setListOptions(options.getContactSort(), options.getNameShow(), options.isHideOffline());
    } else {
      regroupBuddyList(options.getContactSort(), options.getNameShow());
    }

    // Integer.parseInt throws NumberFormatException when the theme's build setting is not a
    // number, which ends the constructor with no instance set. The version string reads "version
    // <MIDlet-Version> build <build>".
    int build = Integer.parseInt(ThemeManager.getInstance().getSetting("build"));
    version = "version " + AppMIDlet.getInstance().getAppProperty("MIDlet-Version") + " build " + build;
    
    ((MainController) navigator).initialize(screens, options, eventHandler);
    // A failed or never-run connection test, or a stored build that differs, wipes storage and
    // resets the options. Otherwise the layout is cleared and the login panel 10 is shown if an
    // account exists, or panel 9 if not.
    if (!options.isConnectionTested() || (options.getBuildNr() != build)) {
      unnamed.Storage.clear();
      options.reset();
      // The options saved after the connection test carry this build, so the next start keeps them.
      options.setBuildNr(build);
      fillAccountForms();
      // Panel 21 when the soft keys are not empty, else 6; only 6 leads createInstance to start
      // the test.
      startState = !screens.getSoftKeys().isEmpty() ? 21 : 6;
    } else {
      ThemeManager.getInstance().clearLayout();
      if (getAccount() != null) {
        fillAccountForms();
        startState = 10;
      } else {
        startState = 9;
      }
    }
    screens.showPanel(startState, true);
    
    // These three finals are assigned last, so any method the constructor calls earlier must not
    // use the pending requests, the locale service or the emoticon fetcher, or it would see null.
    pendingRequests = new Vector();
    localeService = new LocaleService();
    emoticonFetcher = new EmoticonFetcher();
  }

  /**
   * Throws IllegalStateException until createInstance has run, and again after release.
   */
  public final synchronized static MessengerApp getInstance() {
    if (instance == null) {
      throw new IllegalStateException("getInstance(AppCanvas ac) should be called first");
    }
    return instance;
  }

  /**
   * A later call returns the existing instance and ignores the canvas it is given.
   */
  public final synchronized static MessengerApp createInstance(GameCanvas canvas) {
    if (instance == null) {
      instance = new MessengerApp(canvas);
      // The connection test is started only after the constructor returns and the instance field is
      // set.
      if (instance.startState == 6) {
        instance.startConnectionTest();
      }
    }
    return instance;
  }

  public final synchronized static boolean hasInstance() {
    return instance != null;
  }

  /**
   * Only drops references; after this, getInstance throws and createInstance builds a fresh
   * instance.
   */
  public final synchronized static void release() {
    if (instance != null) {
      instance.navigator = null;
      instance.screens = null;
      instance.eventHandler = null;
      instance = null;
    }
  }

  /**
   * The account must be set before this runs. The profile language is sent once, with '_' turned
   * into '-', so "en_US" becomes "lang=en-US". Marking and saving the options stops it being sent
   * at the next login.
   */
  public final void onLoggedIn(String hash) {
    account.setHash(hash);
    if (!options.isProfileLangSaved() && (options.getLanguage() != null)) {
      getConnection().saveProfile(account, "lang=" + options.getLanguage().replace('_', '-'));
      options.markProfileLangSaved();
      options.save();
    }
    connection.getProfile();
    splash.hide();
  }

  /**
   * Stops and forgets the connection under the lock, and shows login panel 10 even when there was
   * no connection.
   */
  public final void closeConnection() {
    synchronized (lock) {
      if (connection != null) {
        connection.stop(true);
        setConnection(null);
      }
      screens.showPanel(10, true);
    }
  }

  public final Overlay getSplash() {
    return splash;
  }

  /**
   * The splash overlay also holds the banners the server sent; they are the offers.
   */
  public final Overlay getOfferManager() {
    return splash;
  }

  /**
   * The instanceof test is false for null, so refresh is skipped when there are no soft keys,
   * while the status bar is always laid out.
   */
  public final void refreshDisplay() {
    SoftKeys softKeys = screens.getSoftKeys();
    if (softKeys instanceof unnamed.SoftKeys) {
      softKeys.refresh();
    }
    screens.getStatusBar().layout();
  }

  /**
   * The built-in pack is loaded first with the flag false, then each pack from the options with
   * the flag true, in stored order.
   */
  public final void loadStandardPackages() {
    EmoticonRegistry.loadPack("/standard.eep", false);
    Vector packs = options.getEmoPacks();
    for (int i = 0; i < packs.size(); i++) {
      EmoticonRegistry.loadPack((String) packs.elementAt(i), true);
    }
  }

  /**
   * With display name "bob" and an empty password the result is 2, and the client is not asked.
   */
  public static int validate(ContactItem item) {
    String displayName = item.getDisplayName();
    String password = item.getPassword();
    ClientInfo ci = item.getClientInfo();
    // Returns 2 for an empty display name or password, 0 when the client accepts the name, 1
    // otherwise.
    if (displayName.length() <= 0 || password.length() <= 0) {
      return 2;
    }
    if (ci.isValidId(displayName)) {
      return 0;
    }
    return 1;
  }

  /**
   * Runs only when an account exists, is active and not offline, and a connection is open. It
   * resends presence for each connected entry, then sets the account ONLINE and sends that status.
   */
  public final void sendPendingEntries() {
    if (account != null && (account.getStatus() != AccountStatus.OFFLINE) && account.isActive() && connection != null) {
      int size = entries.size();
      for (int i = 0; i < size; i++) {
        ContactItem item = (ContactItem) entries.elementAt(i);
        ClientInfo ci = item.getClientInfo();
        if (ci.isConnected()) {
          updateEntry(item);
        }
      }
      account.setStatus(AccountStatus.ONLINE);
      connection.sendStatus(account);
    }
  }

  public final void updateEntry(ContactItem item) {
    // The account must not be null, since it is read first. Presence goes only to entries whose
    // status message ends with the account's message: with "busy", an entry showing "at work -
    // busy" matches.
    if (account.isActive() && item.getStatusMessage().endsWith(account.getStatusMessage(false)) && (account.getStatus() != AccountStatus.OFFLINE) && (connection != null)) {
      connection.sendPresence(item, AccountStatus.ONLINE, account.getStatusMessage(false));
    }
  }
  public final void regroupBuddyList() {
    regroupBuddyList(options.getContactSort(), options.getNameShow());
  }

  /**
   * With contactSort 1 and nameShow 0, the list gets a ContactGroup ordered by a NameComparator.
   */
  public final void regroupBuddyList(int contactSort, int nameShow) {
    Comparator comparator = null;
    switch (nameShow) {
    case 0:
      comparator = new NameComparator();
      break;
    case 1:
      comparator = new ContactComparator();
      break;
    default:
    }

    // The items are gathered before clear, or they would be lost. They are re-added while the
    // group is silent, and the contacts view is refreshed once at the end.
    Vector vector = buddyList.collectItems();
    buddyList.clear();
    buddyList.setSilent(true);

    // A contactSort other than 0, 1 or 2 adds no owner; a nameShow other than 0 or 1 leaves the
    // comparator null.
    switch (contactSort) {
    case 0:
      buddyList.setOwner(new unnamed.SortedGroup(comparator));
      break;
    case 1:
      buddyList.setOwner(new ContactGroup(comparator));
      break;
    case 2:
      buddyList.setOwner(new AccountGrouping(comparator));
      break;
    default:
    }
    
      Enumeration e = vector.elements();
      while (e.hasMoreElements()) {
        Contact item = (Contact) e.nextElement();
        buddyList.addItem(item);
      }
      buddyList.setSilent(false);

    if (screens.getContactsView() != null) {
      screens.getContactsView().refresh();
    }
  }

  public final boolean isReady() {
    return ready;
  }
  /**
   * Nothing here sets ready back to false.
   */
  public final void markReady() {
    ready = true;
  }
  public final GameCanvas getCanvas() {
    return canvas;
  }
  public final unnamed.MainController getScreens() {
    return screens;
  }
  /**
   * getConnection, setConnection, ensureConnection and resetConnection share this object's
   * monitor, so a swap of the connection is seen whole.
   */
  public final synchronized ServerConnection getConnection() {
    return connection;
  }
  public final synchronized void setConnection(ServerConnection connection) {
    this.connection = connection;
  }
  // synchronized as setConnection is: the new connection's thread may already hand its HTTP
  // successor to setConnection before the field is assigned here
  public final synchronized void ensureConnection() {
    // Creates a connection of type 2 only when none exists; an existing one is kept as it is.
    if (connection == null) {
      connection = new ServerConnection(2, eventHandler);
    }
  }

  /**
   * Stops the current connection, if any, and opens a new socket connection.
   */
  public final synchronized void resetConnection() {
    if (connection != null) {
      connection.stop(true);
    }
    connection = new ServerConnection(2, eventHandler);
  }

  /**
   * Asks the server which networks it supports (the answer runs initProviders: the emoticon packs
   * and the provider lists), then runs a task that puts its request on the connection; both
   * requests are queued when this returns.
   */
  public final void startTask(Runnable task) {
    // A connection must already exist, since getConnection's result is used with no null check.
    getConnection().requestNetworkSupport();
    task.run();
  }

  /**
   * Forgets the password and automatic sign-in of a network account.
   */
  public final void clearCredentials(ContactItem item) {
    item.setPassword("");
    item.setAutoLogin(false);
  }

  /**
   * Marks that the account being logged in is a new one being created.
   */
  public final void setRegistering(boolean registering) {
    this.registering = registering;
  }

  /**
   * Signs out and ends the application, as the exit command does.
   */
  public final void quit() {
    // Sign-out is handled by the screens; exit is called once it is over.
    screens.signOut();
  }

  /**
   * Ends the MIDlet; called once the sign-out is over.
   */
  public final void exit() {
    // The flag is set before the MIDlet quits, so code that checks isExiting during shutdown sees
    // it.
    exiting = true;
    AppMIDlet.getInstance().quit();
  }

  public final boolean isExiting() {
    return exiting;
  }

  public final Settings getOptions() {
    return options;
  }
  public final ServerEventHandler getEventHandler() {
    return eventHandler;
  }
  public final Navigator getNavigator() {
    return navigator;
  }
  public final Vector getEntries() {
    return entries;
  }
  /**
   * Stops at the first entry in state 2 whose client reports a connection; an empty list gives
   * false.
   */
  public final boolean hasConnectedEntry() {
    boolean connected = false;
    Enumeration e = entries.elements();
    while (e.hasMoreElements()) {
      ContactItem item = (ContactItem) e.nextElement();
      if ((item.getState() == 2) && item.getClientInfo().isConnected()) {
        connected = true;
        break;
      }
    }
    return connected;
  }
  /**
   * False as soon as any entry is in state 1 or 2; an empty list counts as idle.
   */
  public final boolean allEntriesIdle() {
    boolean isIdle = true;
    Enumeration e = entries.elements();
    while (e.hasMoreElements()) {
      ContactItem item = (ContactItem) e.nextElement();
      int state = item.getState();
      if ((state == 2) || (state == 1)) {
        isIdle = false;
        break;
      }
    }
    return isIdle;
  }
  /**
   * Returns the first match, or null. "Bob" matches "bob" only when both use the same ClientInfo
   * object.
   */
  public final ContactItem findEntry(String contactId, ClientInfo clientInfo) {
    Enumeration  e  = entries.elements();
    while (e.hasMoreElements()) {
      ContactItem item = (ContactItem) e.nextElement();
      // The user name is compared case-insensitively, and the client must be the same object.
      if ((item.getUserName().toLowerCase().equals(contactId.toLowerCase())) && (item.getClientInfo() == clientInfo)) {
        return item;
      }
    }
    return null;
  }
  /**
   * The contact tree is built first if missing. Listeners are told even when the item was already
   * present and not added again.
   */
  public final void addEntry(ContactItem item) {
    if (screens.getContactsView() == null) {
      screens.buildContactTree();
    }
    synchronized (entries) {
      if (!entries.contains(item)) {
        entries.addElement(item);
      }
    }
    Enumeration e = listeners.elements();
    while (e.hasMoreElements()) {
      ContactListener listener = (ContactListener) e.nextElement();
      listener.onContactAdded(item);
    }
  }
  /**
   * Listeners are told even when the item was not in the list.
   */
  public final void removeEntry(ContactItem item) {
    entries.removeElement(item);
    Enumeration e = listeners.elements();
    while (e.hasMoreElements()) {
      ContactListener listener = (ContactListener) e.nextElement();
      listener.onContactRemoved(item);
    }
  }
  public final void addListener(ContactListener listener) {
    if (!listeners.contains(listener)) {
      listeners.addElement(listener);
    }
  }
  public final void removeListener(ContactListener listener) {
    listeners.removeElement(listener);
  }
  public final void removeBuddy(Contact item) {
    // The wrapped contact is unwrapped so the underlying contact is removed from both lists.
    if (item instanceof WrappedItem) {
      item = ((WrappedItem) item).getWrapped();
    }
    RecentChats.getInstance().removeChat(item);
    buddyList.removeItem(item);
  }

  /**
   * Client "x" and contact "Bob" give key "x:bob"; the entry is removed as it is returned.
   */
  public final ContactItem takePendingEntry(String clientId, String contactId) {
    if (pendingByKey == null) {
      return null;
    }
    ContactItem item = (ContactItem) pendingByKey.remove(clientId + ":" + contactId.toLowerCase());
    if (pendingByKey.isEmpty()) {
      pendingByKey = null;
    }
    return item;
  }
  
  /**
   * A null contact id stores nothing; a second entry with the same key replaces the first.
   */
  public final void putPendingEntry(String clientId, String contactId, ContactItem entry) {
    if (contactId != null) {
      pendingByKey = pendingByKey == null ? new Hashtable() : pendingByKey;
      pendingByKey.put(clientId + ":" + contactId.toLowerCase(), entry);
    }
  }

  public final String getVersion() {
    return version;
  }

  public final Object getLock() {
    return lock;
  }
  public final synchronized boolean isPaused() {
    return paused;
  }
  public final synchronized void setPaused(boolean paused) {
    this.paused = paused;
  }

  public final synchronized LocaleService getLocaleService() {
    return localeService;
  }
  public final synchronized EmoticonFetcher getEmoticonFetcher() {
    return emoticonFetcher;
  }
  public final Vector getPendingRequests() {
    return pendingRequests;
  }


  public final synchronized Account getAccount() {
    return account;
  }
  /**
   * The forms are refilled with the new account; a null account leaves them unchanged, since
   * fillAccountForms then does nothing.
   */
  public final synchronized void setAccount(Account account) {
    this.account = account;
    fillAccountForms();
  }

  /**
   * Saves the account with the options and shows its e-mail and newsletter choice (as the server
   * sent them) in the form that edits it.
   */
  public final void saveAccount() {
    // The account must be set, as its e-mail and newsletter flag are read after saving.
    options.save();
    StyledItem item = screens.findSettingsPanel("edit_ralnerex");
    ((TextField) item.find("email")).setValue(account.getEmail());
    ((CheckBox) item.find("newsletter")).setChecked(account.isNewsletter());
  }

  /**
   * Fills the login panel 10 and the account editor. The password goes into both password fields
   * so the confirmation matches, and the account is also given to the accounts list and the status
   * bar.
   */
  public final void fillAccountForms() {
    if (account != null) {
      ScreenSlot form = screens.getPanel(10);
      TextField field = (TextField) form.getContent().find("username");
      field.setValue(account.getUser());
      field = (TextField) form.getContent().find("password");
      field.setValue(account.getPassword());
      CheckBox cb = (CheckBox) form.getContent().find("silentlogin");
      cb.setChecked(account.isSilent());
      cb = (CheckBox) form.getContent().find("remember");
      cb.setChecked(account.isRememberPassword());
      StyledItem item = screens.findSettingsPanel("edit_ralnerex");
      field = (TextField) item.find("password");
      field.setValue(account.getPassword());
      field = (TextField) item.find("password2");
      field.setValue(account.getPassword());
      field = (TextField) item.find("email");
      field.setValue(account.getEmail());
      cb = (CheckBox) item.find("newsletter");
      cb.setChecked(account.isNewsletter());
      screens.getAccountsList().setAccount(account);
      screens.getStatusBar().setAccount(account);
    }
  }

  /**
   * All three provider choices are cleared, then each client from ClientInfo.all is added to each
   * in that order, and the first is selected. The afterLoad task runs at most once per
   * setAfterLoad.
   */
  public final void initProviders() {
    loadStandardPackages();

    ChoiceField[] providers = new ChoiceField[3];
    providers[0] = (ChoiceField) screens.findSettingsPanel("addaccount_ea").find("provider");
    providers[1] = (ChoiceField) screens.findSettingsPanel("edit_network").find("provider");
    providers[2] = (ChoiceField) screens.getPanel(18).getContent().find("provider");
    int i;
    for (i = 0; i < providers.length; i++) {
      providers[i].getModel().clear();
    }
    
    Enumeration enumeration = ClientInfo.all();
    while (enumeration.hasMoreElements()) {
      ClientInfo client = (ClientInfo) enumeration.nextElement();
      for (i = 0; i < providers.length; i++) {
        providers[i].getModel().add(client.getId(), client);
      }
    }
    
    for (i = 0; i < providers.length; i++) {
      ChoiceField provider = providers[i];
      provider.select(0);
      provider.update();
    }
    
    if (afterLoad != null) {
      afterLoad.run();
      afterLoad = null;
    }
  }

  public final ItemGroup getBuddyList() {
    return buddyList;
  }

  /**
   * Resets the progress bar to 0 before a new test; this and stopConnectionTest share the instance
   * monitor, so at most one test is kept in the field.
   */
  public final synchronized void startConnectionTest() {
    ProgressPanel panel = (ProgressPanel)screens.getPanel(6).getContent();
    panel.getProgressBar().setProgress(0);

    // Any earlier connection test is cancelled before the new one starts.
    stopConnectionTest();
    connectionTest = new ConnectionTestTask(this, panel);
    connectionTest.start();
  }

  public final synchronized void stopConnectionTest() {
    if (connectionTest != null) {
      connectionTest.cancel();
      connectionTest = null;
    }
  }

  public final boolean isLoggedIn() {
    return online;
  }
  public final void setLoggedIn(boolean loggedIn) {
    this.online = loggedIn;
  }

  public final String getSurveyUrl() {
    return surveyUrl;
  }
  public final String getSurveyName() {
    return surveyName;
  }
  public final void setSurvey(String surveyUrl, String surveyName) {
    this.surveyUrl = surveyUrl;
    this.surveyName = surveyName;
  }

  public final void setAfterLoad(Runnable runnable) {
    afterLoad = runnable;
  }

  public final Timer getRefreshTimer() {
    return refreshTimer;
  }
  /**
   * The old timer is cancelled before the new one is stored, so a replaced timer stops firing.
   */
  public final void setRefreshTimer(Timer refreshTimer) {
    cancelRefreshTimer();
    this.refreshTimer = refreshTimer;
  }
  public final synchronized void cancelRefreshTimer() {
    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer = null;
    }
  }

  public final boolean isSyncing() {
    return syncing;
  }
  public final void setSyncing(boolean syncing) {
    this.syncing = syncing;
  }

  public final Contact getCurrentItem() {
    return currentItem;
  }
  public final void setCurrentItem(Contact item) {
    this.currentItem = item;
  }

  /**
   * Null when the lifestream option was off at construction.
   */
  public final LifestreamController getLifestream() {
    return lifestream;
  }
  public final ImageCache getImageCache() {
    return imageCache;
  }


};
