/*
 * Runs the application's screen-level UI. It keeps a fixed table of named panels and switches
 * between them. Key and pointer input is routed through the command bar, overlay, status bar and
 * focused item, and the soft-key commands are rebuilt whenever focus or connection state changes.
 * It also keeps the list of chat conversations, appends incoming messages to them, and paints the
 * whole screen, including a timed sign-out screen that ends in an exit. initPanels must run before
 * the panel slots are usable, and createContactsPanels before any conversation method, because
 * mainContainer is set only there. The messenger's lock guards painting, key handling and the
 * contacts refresh.
 */
package unnamed;

import com.ralnerex.messenger.AppConfig;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.ConversationItem;
import com.ralnerex.messenger.DeviceCapabilities;
import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.Messenger;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Presence;
import com.ralnerex.messenger.ResourceManager;
import com.ralnerex.messenger.Session;
import com.ralnerex.messenger.SessionStore;
import com.ralnerex.messenger.Settings;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The controller is itself a non-scrollable FormContainer. Its screen is split into the status bar
 * at the top, the command bar at the bottom, and the active panel root between them.
 */
public final class PanelController extends FormContainer {
   /**
    * Each name's position in this array is the panel index used everywhere else by number:
    * updateCommands switches on it, and slots 0, 2, 9, 10 and 18 are fetched directly by index.
    * Inserting or reordering a name shifts every one of those numbers. Index 1 is never laid out;
    * switchPanel shows the message screen for it instead.
    */
   private static String[] panelNames = {"tab", "edittext", "settings", "aboutpanel", "log", "send_sms", "ct_inprogress",
         "lang", "langinstall", "ea_signup", "ea_signin", "creating_ea", "signing_in_ea", "login_failed",
         "ea_forgot", "dp_view", "emodl_check", "emodl_sure", "addaccount_nli", "ct_failed", "takepicture",
         "keytest_warning", "keytest_left", "keytest_right", "startup", "helppanel"};
   /**
    * Holds one PanelSlot per entry of panelNames, at the same index. The array is sized in the
    * constructor but its entries stay null until initPanels fills them.
    */
   private final PanelSlot[] panels;
   /**
    * A value of -1 means no panel is shown. While it is -1, the is...Selected checks return false
    * and setCurrentPanel finds no root to focus into.
    */
   private int currentIndex = -1;
   /**
    * Set by switchPanel to the index being left. The quick-texts command set reads it to tell
    * whether the picker was opened from settings (index 2).
    */
   private int previousIndex;
   /**
    * Every ConversationItem created by addConversation, in creation order. findConversation
    * searches it and getPendingConversations hands it out unchanged.
    */
   private final Vector conversations;
   private MessageScreen messageScreen;
   private AccountsController accountsController;
   private final Messenger messenger;
   /**
    * Root of the shown slot, placed between the status bar and the command bar. switchPanel sets
    * it for every index except 1; relayout resizes it and paint draws it.
    */
   private FormContainer activeRoot;
   private ListContainer mainContainer;
   private ContactsPanel contactsPanel;
   /**
    * The focused item that updateCommands inspects to choose commands. It is only replaced through
    * setCurrentPanel, or cleared by signOut and clearCurrentPanel.
    */
   private FormContainer currentPanel;
   /**
    * The item that had focus before the last focus change. setCurrentPanel uses it to commit a
    * modified field after focus leaves it.
    */
   private FormContainer previousPanel;
   private LifestreamPanel lifestreamPanel;
   /**
    * A value of -1 means no sign-out is running. Once signOut sets both times, paint shows only
    * the sign-out screen and checks them on each frame.
    */
   private int signOutMinTime = -1;
   private int signOutMaxTime = -1;
   private SignOutScreen signOutScreen;
   /**
    * A text handed over by setPendingText. The next paint appends it to pendingConversation under
    * the lock and then clears both fields.
    */
   private String pendingText;
   private ChatMessageItem pendingConversation;
   private Image headerImage;
   private final Object lock;
   /**
    * Counts '#' presses on the about panel. It resets to 0 each time it reaches 3.
    */
   private int aboutKeyPresses = 0;
   /**
    * Holds the about text as it was before the connection details were appended. It is null while
    * the plain text is shown, so its state tells the toggle which way to go.
    */
   private String aboutText;
   /**
    * While true, updateCommands offers only Connect and Cancel, whatever panel is shown.
    */
   private boolean disconnected = false;
   private final CommandBar commandBar;
   private final StatusBar statusBar;
   private final Overlay overlay;
   /**
    * A one-shot flag. It stops setCurrentPanel from committing the modified field that focus
    * leaves, and is cleared by the next actual focus change.
    */
   private boolean skipFieldCommit;
   /**
    * A static field shared by all instances. While set, it receives pointer types 2 and 3 before
    * anything else.
    */
   public static Popup popup = null;

   /**
    * The lock is taken from the messenger before the bars and overlay are built, so all of them
    * share the same monitor. The slot array is sized from panelNames but left empty for
    * initPanels.
    */
   public PanelController(Messenger messenger) {
      this.setScrollable(false);
      this.messenger = messenger;
      this.lock = messenger.getLock();
      this.commandBar = new CommandBar(this, messenger);
      this.statusBar = new StatusBar(this);
      this.overlay = new Overlay(this);
      ((ResourceManager) messenger.getResources()).attach(this, null, null);
      this.conversations = new Vector();
      this.panels = new PanelSlot[panelNames.length];
      // Registers this controller with the global config so that other code can reach it.
      AppConfig.getInstance().setController(this);
   }

   public final CommandBar getCommandBar() {
      return this.commandBar;
   }

   /**
    * Builds every panel slot and then adjusts the settings panel to the device and config. It
    * fills the status choices, creates the message screen, replaces the accounts controller, and
    * finally resets both indices so that the first switchPanel starts with nothing to save.
    */
   public final void initPanels() {
      ResourceProvider resources = this.messenger.getResources();

      for (int i = 0; i < panelNames.length; ++i) {
         this.panels[i] = new PanelSlot(panelNames[i], resources);
      }

      // Slot 2 holds the settings panel; several steps below edit its tree.
      ListContainer settings = (ListContainer) this.panels[2].getRootPanel();
      // On devices without vibration, the vibra checkbox is removed from its owner.
      // refreshSettings later finds it missing and skips it.
      if (!DeviceCapabilities.getInstance().supportsVibration()) {
         CheckBoxItem vibra = (CheckBoxItem) settings.findNode("vibra");
         vibra.getOwner().removeItem(vibra);
      }

      StatusItem status = (StatusItem) this.findItem("settings_ea_main").getItem("status");
      // The choices are cleared before they are refilled, so a second call does not duplicate
      // entries.
      status.getChoices().clear();
      BaseItem quickTexts = (BaseItem) this.findItem("settings_general_main").getItem("edit_quicktexts");
      quickTexts.addCommand(new ActionItem("edit_acc", 1));
      // Every presence except OFFLINE becomes a choice. DEFAULT's label is also made the selected
      // one.
      Enumeration presences = Presence.elements();
      while (presences.hasMoreElements()) {
         Presence presence = (Presence) presences.nextElement();
         if (presence != Presence.OFFLINE) {
            status.getChoices().add(presence.getLabel());
            if (presence == Presence.DEFAULT) {
               status.setSelected(presence.getLabel());
            }
         }
      }

      // The message screen is created once per initPanels call, with the messenger's command
      // listener.
      this.messageScreen = new MessageScreen(resources, this.messenger.getCommandListener());
      ((StatusItem) this.findItem("addaccount_ea").getItem("provider")).reset();
      ((StatusItem) this.panels[18].getRootPanel().getItem("provider")).reset();
      // The previous accounts controller is detached before its replacement is built. On the first
      // call the field is still null.
      this.messenger.detachAccountsController(this.accountsController);
      GroupItem accountsGroup = (GroupItem) settings.getNode("settings_accounts");
      this.accountsController = new AccountsController(this.messenger, accountsGroup.findChild("settings_accounts_main"));
      // Lifestream settings stay only when the property is exactly "1". If the property is absent,
      // "1".equals(null) is false, so the settings are removed.
      if ("1".equals(AppConfig.getInstance().getProperty("lifestream"))) {
         LifestreamManager.getInstance().setSettingsForm(this.findItem("settings_lifestreams_main"));
      } else {
         String name = "settings_lifestreams";
         Vector items = ((ListContainer) this.panels[2].getRootPanel()).getItems();

         // Removes the top-level settings item named settings_lifestreams, or any group that
         // contains a child of that name.
         for (int i = 0; i < items.size(); ++i) {
            ChatMessageItem item = (ChatMessageItem) items.elementAt(i);
            if (name.equals(item.toString())) {
               items.removeElementAt(i);
            } else if (item instanceof GroupItem && ((GroupItem) item).findChild(name) != null) {
               items.removeElementAt(i);
            }
         }
      }

      // The header height depends on the settings panel's padding, so the header can be built only
      // after slot 2 exists.
      this.rebuildHeader();
      Navigator.register(this);
      // Starts the focus of slot 9 on its username field, so switching to that panel lands there.
      this.panels[9].setFocusedItem(this.panels[9].getRootPanel().getItem("username"));
      this.previousIndex = -1;
      this.currentIndex = -1;
   }

   public final void refreshContacts() {
      // Held so that the contacts list is not refreshed in the middle of a paint or key event that
      // takes the same lock.
      synchronized (this.lock) {
         this.contactsPanel.refresh();
      }
   }

   /**
    * The status bar's layout is updated first because its height feeds both the header image and
    * the root height. For example, a 320-pixel screen with a 30-pixel status bar and a 40-pixel
    * command bar leaves 250 pixels for the root. The overlay is laid out last, over the result.
    */
   public final void relayout() {
      this.statusBar.updateLayout();
      this.rebuildHeader();
      this.commandBar.relayout();
      if (this.activeRoot != null) {
         this.activeRoot.setWidth(Device.getWidth());
         this.activeRoot.setHeight(Device.getHeight() - this.statusBar.getHeight() - this.commandBar.getHeight());
         this.activeRoot.layout();
      }

      this.overlay.relayout();
   }

   /**
    * Routes a pointer event. The popup goes first, then the command bar, then the overlay, then
    * the status-bar rules on the contacts tab, and finally the current root in its own
    * coordinates.
    */
   public final void handlePointer(int x, int y, int type) {
      // While a popup is open, types 2 and 3 go only to it. The point is converted to the popup's
      // local coordinates plus its scroll offset.
      if (popup != null && (type == 3 || type == 2)) {
         popup.handlePointer(popup.toLocalX(x) + popup.getScrollX(), popup.toLocalY(y) + popup.getScrollY(), type);
         return;
      }

      // A type 1 event closes any popup and then carries on through the normal routing.
      if (type == 1) {
         popup = null;
      }

      // If either the command bar or the overlay consumes the event, nothing else sees it.
      if (!this.commandBar.handlePointer(x, y, type) && !this.overlay.handlePointer(x, y, type)) {
         // On the contacts tab with the status bar expanded, a touch on the list area is ignored
         // unless it is type 1. Type 1 collapses the bar, hands focus back to the list, and then
         // falls through to the checks below.
         if (this.statusBar.isVisible() && y >= this.statusBar.getHeight() && this.statusBar.isExpanded()
               && this.currentPanel == this.contactsPanel && y < Device.getHeight() - this.commandBar.getHeight()) {
            if (type != 1) {
               return;
            }

            this.statusBar.setExpanded(false);
            this.contactsPanel.setFocused(true);
            this.updateCommands();
         }

         // Inside the status bar on the contacts tab: when the bar is expanded, type 3 fires its
         // selection and any other type is swallowed. When it is collapsed, type 3 expands it and
         // takes focus from the list; other types do nothing.
         if (this.statusBar.isVisible() && y < this.statusBar.getHeight() && this.currentPanel == this.contactsPanel) {
            if (this.statusBar.isExpanded()) {
               if (type == 3 && this.statusBar.isExpanded() && this.statusBar.isVisible()) {
                  this.statusBar.handleKey(Canvas.FIRE);
               }
               return;
            }

            if (type == 3) {
               this.statusBar.setExpanded(true);
               this.contactsPanel.setFocused(false);
               this.updateCommands();
               return;
            }
         } else {
            boolean forward = true;
            // A type 1 event over the command bar is first offered as the fire action to the
            // expanded status bar or to the current panel. Their result decides whether the root
            // panel also gets the event.
            if (y > Device.getHeight() - this.commandBar.getHeight() && type == 1) {
               if (this.statusBar != null && this.statusBar.isExpanded()) {
                  forward = this.statusBar.handleKey(Canvas.FIRE);
               } else if (this.currentPanel != null) {
                  forward = this.currentPanel.handleKey(-1, Canvas.FIRE);
               }
            }

            // The root gets coordinates relative to its own offset. This step needs currentIndex
            // to be a real panel index.
            if (forward) {
               this.panels[this.currentIndex].getRootPanel().handlePointer(
                     x - this.panels[this.currentIndex].getRootPanel().offsetX,
                     y - this.panels[this.currentIndex].getRootPanel().offsetY, type);
            }
         }
      }
   }

   /**
    * Rebuilds all soft keys from scratch. Each setCommand call takes a slot (0, 1 or 2), a
    * translated label, a numeric command code and an optional FormEvent array, which here holds
    * the Options entries. Keys that no branch sets stay empty after clear.
    */
   public final void updateCommands() {
      this.commandBar.clear();
      // An active overlay may supply its own commands. If fillCommands reports true, the panel's
      // commands are skipped entirely.
      if (this.overlay.isActive() && this.overlay.fillCommands(this.commandBar)) {
         return;
      }

      // The disconnected state overrides every panel.
      if (this.disconnected) {
         this.commandBar.setCommand(0, this.theme.translate("%TXT_CONNECT%"), 55, null);
         this.commandBar.setCommand(2, this.theme.translate("%TXT_CANCEL%"), 56, null);
         return;
      }

      // Within case 0, the selected tab group is tested by label in a fixed order and the first
      // match wins. Only when none matches is the tab treated as a conversation.
      switch (this.currentIndex) {
      case 0: {
         boolean canAddBuddy = this.messenger.canAddBuddy();
         this.statusBar.setSession(this.messenger.getSession());
         if (this.isContactSelected("contactstree_main")) {
            // While the status bar is expanded, the contacts tab offers only Edit and Quit. The
            // break skips the Settings key set at the end of this branch.
            if (this.statusBar.isExpanded()) {
               this.commandBar.setCommand(1, this.theme.translate("%TXT_EDIT%"), -1, null);
               this.commandBar.setCommand(0, this.theme.translate("%TXT_QUIT%"), 3, null);
               break;
            }

            ListNode selected = this.contactsPanel.getSelectedNode();
            boolean minimize = this.theme.getProperty("minimize").equals("1");
            if (!(selected instanceof GroupNode) && !(selected instanceof VisitorNode)) {
               if (selected instanceof BuddyNode) {
                  BuddyNode buddy = (BuddyNode) selected;
                  boolean conference = buddy.getAccount().getNetwork().supportsConference()
                        && buddy.getPresence() != Presence.OFFLINE;
                  boolean canBlock = buddy.getAccount().getNetwork().canBlock();
                  boolean offlineMessages = buddy.getAccount().getNetwork().supportsOfflineMessages();
                  boolean sms = SmsSupport.isAvailable();
                  // The Send text message option appears only when SMS is available, the network
                  // has no offline messages, and the buddy is offline.
                  boolean textMessage = sms && !offlineMessages && buddy.getPresence() == Presence.OFFLINE;
                  boolean canDelete = buddy.getAccount().getNetwork().canDelete();
                  // 10 is the number of possible entries, and each missing feature takes one away,
                  // so the array fits exactly. For example, with no add-buddy, no SMS (and so no
                  // text message), no conference, but with minimize, block and delete available,
                  // the count is 10-4 = 6: profile, block, delete, minimize, help, quit.
                  int count = 10;
                  if (!canAddBuddy) {
                     --count;
                  }
                  if (!textMessage) {
                     --count;
                  }
                  if (!sms) {
                     --count;
                  }
                  if (!minimize) {
                     --count;
                  }
                  if (!canBlock) {
                     --count;
                  }
                  if (!conference) {
                     --count;
                  }
                  if (!canDelete) {
                     --count;
                  }

                  FormEvent[] options = new FormEvent[count];
                  int index = 0;
                  options[index++] = new FormEvent(this, 26, this.theme.translate("%TXT_VIEW_PROFILE%"), buddy);
                  if (textMessage) {
                     options[index++] = new FormEvent(this, 96, this.theme.translate("%TXT_SEND_TEXT_MESSAGE%"), buddy);
                  }

                  if (conference) {
                     options[index++] = new FormEvent(this, 31, this.theme.translate("%TXT_STARTCONFERENCE%"));
                  }

                  if (canAddBuddy) {
                     options[index++] = new FormEvent(this, 33, this.theme.translate("%TXT_ADD_BUDDY%"));
                  }

                  if (canBlock) {
                     options[index++] = new FormEvent(this, 35,
                           this.theme.translate(buddy.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), buddy);
                  }

                  if (canDelete) {
                     options[index++] = new FormEvent(this, 34, this.theme.translate("%TXT_DELETE%"), buddy);
                  }

                  if (sms) {
                     options[index++] = new FormEvent(this, 46, this.theme.translate("%TXT_SMSAFRIEND%"));
                  }

                  if (minimize) {
                     options[index++] = new FormEvent(this, 57, this.theme.translate("%TXT_MINIMIZE%"));
                  }

                  options[index++] = new FormEvent(this, 110, this.theme.translate("%TXT_HELP%"));
                  // Quit takes the last slot without an increment. This relies on count matching
                  // the entries written before it.
                  options[index] = new FormEvent(this, 3, this.theme.translate("%TXT_QUIT%"));
                  this.commandBar.setCommand(0, this.theme.translate("%TXT_OPTIONS%"), -1, options);
                  FormEvent[] chatOptions = null;
                  boolean showChat = false;
                  // The Chat key follows these rules: none when Send text message is offered;
                  // plain Chat for an online buddy; for an offline buddy, a two-entry choice when
                  // both SMS and offline messages exist, otherwise Chat only if the network stores
                  // offline messages. For example, an offline buddy, with offline messages and no
                  // SMS, gets Chat with no choices.
                  if (!textMessage) {
                     if (buddy.getPresence() == Presence.OFFLINE) {
                        if (!sms || !offlineMessages) {
                           showChat = offlineMessages;
                        } else {
                           chatOptions = new FormEvent[2];
                           chatOptions[0] = new FormEvent(this, 78, this.theme.translate("%TXT_SEND_OFFLINE_MESSAGE%"), buddy);
                           chatOptions[1] = new FormEvent(this, 96, this.theme.translate("%TXT_SEND_TEXT_MESSAGE%"), buddy);
                           showChat = true;
                        }
                     } else {
                        showChat = true;
                     }
                  }

                  if (showChat) {
                     this.commandBar.setCommand(1, this.theme.translate("%TXT_CHAT%"), -1, chatOptions);
                  }
               } else {
                  // If the selection is neither a group, a visitor nor a buddy, only Quit is
                  // offered here. Settings is still added below.
                  this.commandBar.setCommand(0, this.theme.translate("%TXT_QUIT%"), 3, null);
               }
            } else {
               // Groups and visitor entries share a shorter menu of at most 5 entries: add buddy,
               // SMS, minimize, help and quit.
               int count = 5;
               if (!canAddBuddy) {
                  --count;
               }
               if (!SmsSupport.isAvailable()) {
                  --count;
               }
               if (!minimize) {
                  --count;
               }

               FormEvent[] options = new FormEvent[count];
               int index = 0;
               if (canAddBuddy) {
                  options[index++] = new FormEvent(this, 33, this.theme.translate("%TXT_ADD_BUDDY%"));
               }

               if (SmsSupport.isAvailable()) {
                  options[index++] = new FormEvent(this, 46, this.theme.translate("%TXT_SMSAFRIEND%"));
               }

               if (minimize) {
                  options[index++] = new FormEvent(this, 57, this.theme.translate("%TXT_MINIMIZE%"));
               }

               options[index++] = new FormEvent(this, 110, this.theme.translate("%TXT_HELP%"));
               options[index] = new FormEvent(this, 3, this.theme.translate("%TXT_QUIT%"));
               this.commandBar.setCommand(0, this.theme.translate("%TXT_OPTIONS%"), -1, options);
               if (selected instanceof VisitorNode) {
                  this.commandBar.setCommand(1, this.theme.translate("%TXT_VISITAD%"), 106, null);
               } else if (selected instanceof GroupNode && ((GroupNode) selected).getChildCount()
                     - (this.contactsPanel.isHidingOffline() ? ((GroupNode) selected).getOfflineCount() : 0) != 0) {
                  this.commandBar.setCommand(1,
                        this.theme.translate(((GroupNode) selected).isExpanded() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"), 15, null);
               } else {
                  this.commandBar.setCommand(1, null, -1, null);
               }
            }

            this.commandBar.setCommand(2, this.theme.translate("%TXT_SETTINGS%"), 14, null);
            break;
         }

         // Emoticon picker: the middle key is Download until the emoticons are present. After that
         // it is Insert when nothing is selected and Send once an emoticon is chosen.
         if (this.isContactSelected("emoselect")) {
            EmoticonPanel emoticons = (EmoticonPanel) this.findContact("emoselect");
            if (emoticons.needsDownload()) {
               this.commandBar.setCommand(1, this.theme.translate("%TXT_DOWNLOAD%"), -1, null);
            } else {
               this.commandBar.setCommand(1,
                     this.theme.translate(emoticons.getSelectedEmoticon() == null ? "%TXT_INSERT%" : "%TXT_SEND%"), 16, null);
            }

            this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 17, null);
            break;
         }

         if (this.isContactSelected("quicktexts")) {
            // When the picker was opened from settings (previous index 2), only editing is offered
            // and there is no Insert.
            if (this.previousIndex == 2) {
               this.commandBar.setCommand(1, this.theme.translate("%TXT_EDIT%"), 80, null);
               this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 25, null);
               break;
            }

            this.commandBar.setCommand(0, this.theme.translate("%TXT_EDIT%"), 80, null);
            this.commandBar.setCommand(1, this.theme.translate("%TXT_INSERT%"), 24, null);
            this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 25, null);
            break;
         }

         if (this.isContactSelected("profile")) {
            ProfilePicture picture = (ProfilePicture) this.findContact("profile").getItem("picture");
            FormEvent[] options = null;
            BuddyNode buddy = picture.getBuddy();
            boolean canBlock = buddy.getAccount().getNetwork().canBlock();
            boolean canDelete = buddy.getAccount().getNetwork().canDelete();
            // Profile options hold at most block and delete. If the network supports neither, no
            // Options key is set.
            int count = 2;
            if (!canBlock) {
               --count;
            }
            if (!canDelete) {
               --count;
            }

            if (count > 0) {
               options = new FormEvent[count];
               int index = 0;
               if (canBlock) {
                  options[index++] = new FormEvent(this, 35,
                        this.theme.translate(buddy.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), buddy);
               }

               if (canDelete) {
                  // Delete is always the last entry here, so it is written without an increment.
                  options[index] = new FormEvent(this, 34, this.theme.translate("%TXT_DELETE%"), buddy);
               }
            }

            if (options != null) {
               this.commandBar.setCommand(0, this.theme.translate("%TXT_OPTIONS%"), -1, options);
            }

            this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 27, null);
            break;
         }

         if (this.isContactSelected("add_buddy")) {
            TextField username = (TextField) this.findContact("add_buddy").getItem("username");
            // Add is offered only once the username field holds at least one character.
            if (username.getEditor().getString().length() > 0) {
               this.commandBar.setCommand(0, this.theme.translate("%TXT_ADD%"), 20, null);
            }

            this.commandBar.setCommand(1, this.theme.translate("%TXT_EDIT%"), -1, null);
            this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 21, null);
            break;
         }

         if (this.isContactSelected("invite_buddy")) {
            // Scans the invite list. anySelected turns on Invite; focusedSelected is true only if
            // a checked box is also the focused one, and it decides between Unselect and Select.
            if (this.findContact("invite_buddy").getChildren().size() > 0) {
               boolean anySelected = false;
               boolean focusedSelected = false;
               Enumeration items = this.findContact("invite_buddy").getChildren().elements();

               while (items.hasMoreElements()) {
                  Object item = items.nextElement();
                  if (item instanceof CheckBoxItem && ((CheckBoxItem) item).isChecked()) {
                     anySelected = true;
                     if (((CheckBoxItem) item).isFocused()) {
                        focusedSelected = true;
                     }
                  }
               }

               if (anySelected) {
                  this.commandBar.setCommand(0, this.theme.translate("%TXT_INVITE%"), 36, null);
               }

               if (this.currentPanel instanceof CheckBoxItem) {
                  this.commandBar.setCommand(1, this.theme.translate(focusedSelected ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
               }
            }

            this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 37, null);
            break;
         }

         if (this.isContactSelected("send_sms")) {
            this.commandBar.setCommand(0, this.theme.translate("%TXT_SEND%"), 97, null);
            if (this.currentPanel instanceof TextField && ((TextField) this.currentPanel).isEditable()) {
               this.commandBar.setCommand(1, this.theme.translate("%TXT_EDIT%"), -1, null);
            }

            this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 98, null);
            break;
         }

         // File explorer: the middle key is labelled Select for a file and Open for a folder. Both
         // use the same command code, 113.
         if (this.isContactSelected("fileexplorer")) {
            if (this.currentPanel instanceof BaseItem) {
               FileNode file = (FileNode) ((BaseItem) this.currentPanel).getData();
               if (file != null) {
                  if (file.isFile()) {
                     this.commandBar.setCommand(1, this.theme.translate("%TXT_SELECT%"), 113, null);
                  } else {
                     this.commandBar.setCommand(1, this.theme.translate("%TXT_OPEN%"), 113, null);
                  }
               }
            }

            this.commandBar.setCommand(0, this.theme.translate("%TXT_REFRESH%"), 115, null);
            this.commandBar.setCommand(2, this.theme.translate("%TXT_CANCEL%"), 114, null);
            break;
         }

         // Lifestream details: an entry gets Expand or Collapse. Only the three named buttons get
         // Select.
         if (this.isLifestreamSelected("lifestream_details")) {
            if (this.currentPanel instanceof LifestreamItem) {
               this.commandBar.setCommand(1,
                     this.theme.translate(((LifestreamItem) this.currentPanel).isExpanded() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"), -1, null);
            } else if (this.currentPanel instanceof BaseItem && ("add_comment_button".equals(this.currentPanel.getName())
                  || "like_button".equals(this.currentPanel.getName())
                  || "load_more_comments_button".equals(this.currentPanel.getName()))) {
               this.commandBar.setCommand(1, this.theme.translate("%TXT_SELECT%"), -1, null);
            }

            this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 120, null);
            break;
         }

         // On the lifestream list, a focused entry's details go with the command. Otherwise
         // updateOptionalKey picks the middle key.
         if (this.isLifestreamSelected("lifestream_main")) {
            FormEvent[] options = new FormEvent[1];
            options[0] = new FormEvent(this, 3, this.theme.translate("%TXT_QUIT%"));
            this.commandBar.setCommand(0, this.theme.translate("%TXT_OPTIONS%"), -1, options);
            if (this.currentPanel instanceof LifestreamEntry) {
               this.commandBar.setCommand(1, this.theme.translate("%TXT_VIEW_LIFESTREAM_DETAILS%"), 119, null,
                     ((LifestreamEntry) this.currentPanel).getDetails());
            } else {
               this.updateOptionalKey();
            }

            this.commandBar.setCommand(2, this.theme.translate("%TXT_SETTINGS%"), 14, null);
            break;
         }

         if (this.isLifestreamSelected("lifestream_promo")) {
            FormEvent[] options = new FormEvent[1];
            options[0] = new FormEvent(this, 3, this.theme.translate("%TXT_QUIT%"));
            this.commandBar.setCommand(0, this.theme.translate("%TXT_OPTIONS%"), -1, options);
            this.updateOptionalKey();
            this.commandBar.setCommand(2, this.theme.translate("%TXT_SETTINGS%"), 14, null);
            break;
         }

         // Every remaining tab is treated as a conversation. Its data must be a ConversationItem.
         ChatMessageItem tab = this.mainContainer.getSelected();
         ConversationItem conversation = (ConversationItem) tab.getData();
         // When the conversation shows its info items instead of messages, only Back is offered.
         if (tab.getChildren() == conversation.getInfoItems()) {
            this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 42, null);
            break;
         }

         boolean isGroupChat = conversation.getParticipants().size() > 1;
         boolean canNudge = conversation.getAccount().getNetwork().supportsNudge(isGroupChat);
         boolean canConference = conversation.getAccount().getNetwork().supportsConference();
         boolean hasCamera = DeviceFlags.hasCamera();
         boolean hasFileAccess = AppConfig.hasFileAccess();
         // Sending images is limited to one-to-one chats, on devices with either a camera or file
         // access.
         boolean canSendImage = (hasCamera || hasFileAccess) && !isGroupChat;
         boolean directInput = this.messenger.getSettings().isDirectTextInput();
         boolean showChat = !directInput;
         LifestreamDetails details = null;
         if (tab instanceof ChatNode && this.currentPanel instanceof LifestreamEntry) {
            details = ((LifestreamEntry) this.currentPanel).getDetails();
         }

         // 4 entries are fixed: emoticon, quick text, participants/profile/add buddy, and close.
         // Each optional feature adds one. For example, a one-to-one chat with direct input, nudge
         // and a camera, but no conference, needs 4+0+1+0+1 = 6.
         FormEvent[] options = new FormEvent[4 + (showChat ? 1 : 0) + (canNudge ? 1 : 0) + (canConference ? 1 : 0) + (canSendImage ? 1 : 0)];
         int index = 0;
         if (showChat) {
            options[index++] = new FormEvent(this, 22, this.theme.translate("%TXT_CHAT%"));
         }

         if (canNudge) {
            options[index++] = new FormEvent(this, 30, this.theme.translate("%TXT_SEND_NUDGE%"));
         }

         if (canSendImage) {
            BuddyNode buddy = conversation.getBuddy();
            options[index++] = new FormEvent(this, 90, this.theme.translate("%TXT_SEND_IMAGE%"), buddy);
         }

         options[index++] = new FormEvent(this, 29, this.theme.translate("%TXT_INSERT_EMOTICON%"));
         options[index++] = new FormEvent(this, 40, this.theme.translate("%TXT_INSERT_QUICKTEXT%"));
         if (isGroupChat) {
            options[index++] = new FormEvent(this, 41, this.theme.translate("%TXT_VIEW_PARTICIPANTS%"));
         } else {
            BuddyNode buddy = conversation.getBuddy();
            if (buddy == null) {
               // In a one-to-one chat with no matching buddy, Add buddy is offered, carrying the
               // conversation itself.
               options[index++] = new FormEvent(this, 33, this.theme.translate("%TXT_ADD_BUDDY%"), conversation);
            } else {
               options[index++] = new FormEvent(this, 26, this.theme.translate("%TXT_VIEW_PROFILE%"), buddy);
            }
         }

         if (canConference) {
            if (isGroupChat) {
               options[index++] = new FormEvent(this, 31, this.theme.translate("%TXT_INVITE%"));
            } else {
               options[index++] = new FormEvent(this, 31, this.theme.translate("%TXT_STARTCONFERENCE%"));
            }
         }

         // Close chat fills the final slot without an increment, which again relies on the
         // computed size.
         options[index] = new FormEvent(this, 32, this.theme.translate("%TXT_CLOSE_CHAT%"));
         this.commandBar.setCommand(0, this.theme.translate("%TXT_OPTIONS%"), -1, options);
         // Middle key priority: an image not yet downloaded, then lifestream details, then Send
         // when direct input has typed text, and Chat otherwise.
         if (this.currentPanel instanceof ImageMessage && !((ImageMessage) this.currentPanel).isDownloaded()) {
            this.commandBar.setCommand(1, this.theme.translate("%TXT_DOWNLOAD%"), 95, null);
         } else if (details != null) {
            this.commandBar.setCommand(1, this.theme.translate("%TXT_VIEW_LIFESTREAM_DETAILS%"), 119, null, details);
         } else if (directInput && tab instanceof ChatNode && !((ChatNode) tab).getInput().isEmpty()) {
            this.commandBar.setCommand(1, this.theme.translate("%TXT_SEND%"), 23, null);
         } else {
            this.commandBar.setCommand(1, this.theme.translate("%TXT_CHAT%"), 22, null);
         }

         // Right key: Delete when direct input is on and no details are shown. Otherwise it is
         // Invite for a group chat on a network with conferences, and Close chat in every other
         // case.
         if (this.messenger.getSettings().isDirectTextInput() && details == null) {
            this.commandBar.setCommand(2, this.theme.translate("%TXT_DELETE%"), 103, null);
            break;
         }

         if (canConference) {
            if (isGroupChat) {
               this.commandBar.setCommand(2, this.theme.translate("%TXT_INVITE%"), 31, null);
               break;
            }

            this.commandBar.setCommand(2, this.theme.translate("%TXT_CLOSE_CHAT%"), 32, null);
            break;
         }

         this.commandBar.setCommand(2, this.theme.translate("%TXT_CLOSE_CHAT%"), 32, null);
         break;
      }
      case 2:
         // Accounts list: the right key returns, but with a Cancel label for the SYSTEM network.
         // The middle key is Add when there are no accounts, and it is omitted for an account in
         // state 4.
         if (this.isAccountSelected("settings_accounts_main")) {
            ContactSource account = this.accountsController.getSelectedAccount();
            if (account == null) {
               if (this.accountsController.hasAccounts()) {
                  this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 108, null);
                  this.commandBar.setCommand(1, this.theme.translate("%TXT_EDIT%"), -1, null);
               } else {
                  this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 108, null);
                  this.commandBar.setCommand(1, this.theme.translate("%TXT_ADD%"), -1, null);
               }
            } else if (account.getNetwork() == Network.SYSTEM) {
               this.commandBar.setCommand(2, this.theme.translate("%TXT_CANCEL%"), 108, null);
               this.commandBar.setCommand(1, this.theme.translate("%TXT_EDIT%"), -1, null);
            } else {
               this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 108, null);
               if (account.getState() != 4) {
                  this.commandBar.setCommand(1, this.theme.translate("%TXT_EDIT%"), -1, null);
               }
            }
         } else {
            if (this.isAccountSelected("aboutpanel")) {
               FormEvent[] options = new FormEvent[1];
               options[0] = new FormEvent(this, 112, this.theme.translate("%TXT_CHCKUPD%"));
               this.commandBar.setCommand(0, this.theme.translate("%TXT_OPTIONS%"), -1, options);
               this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 102, null);
               break;
            }

            if (this.isAccountSelected("edit_presence")) {
               this.commandBar.setCommand(0, this.theme.translate("%TXT_OK%"), 71, null);
               this.updateOptionalKey();
               this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 72, null);
               break;
            }

            if (this.isAccountSelected("edit_network")) {
               this.commandBar.setCommand(0, this.theme.translate("%TXT_OK%"), 74, null);
               this.updateOptionalKey();
               this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 72, null);
               break;
            }

            if (this.isAccountSelected("edit_ralnerex")) {
               this.commandBar.setCommand(0, this.theme.translate("%TXT_OK%"), 116, null);
               this.updateOptionalKey();
               this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 117, null);
               break;
            }

            if (this.isAccountSelected("nw_not_sup")) {
               this.commandBar.setCommand(0, this.theme.translate("%TXT_OK%"), 82, null);
               break;
            }

            // Add-account form: the left key is blank on a plain item, and blank on the provider
            // choice while NONE is selected. Otherwise it is Sign in.
            if (this.isAccountSelected("addaccount_ea")) {
               if (this.currentPanel instanceof BaseItem) {
                  this.commandBar.setCommand(0, "", -1, null);
               } else if (this.currentPanel instanceof StatusItem) {
                  Network provider = (Network) ((StatusItem) this.messenger.getController().findItem("addaccount_ea")
                        .getItem("provider")).getChoices().getSelectedValue();
                  if (Network.NONE.equals(provider)) {
                     this.commandBar.setCommand(0, "", -1, null);
                  } else {
                     this.commandBar.setCommand(0, this.theme.translate("%TXT_SIGNIN%"), 64, null);
                  }
               } else if (!(this.currentPanel instanceof ProviderItem) && !(this.currentPanel instanceof SignupNode)) {
                  this.commandBar.setCommand(0, this.theme.translate("%TXT_SIGNIN%"), 64, null);
               } else {
                  this.commandBar.setCommand(0, "", -1, null);
               }

               if (!(this.currentPanel instanceof StatusItem) && !(this.currentPanel instanceof CheckBoxItem)) {
                  if (this.currentPanel instanceof TextField) {
                     this.commandBar.setCommand(1, this.theme.translate("%TXT_EDIT%"), -1, null);
                  }
               } else {
                  this.commandBar.setCommand(1, this.theme.translate("%TXT_CHANGE%"), -1, null);
               }

               this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 69, null);
               break;
            }

            // Any other settings form: Back on the right, and a middle key chosen by the type of
            // the focused item.
            this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 108, null);
            if (!(this.currentPanel instanceof StatusItem)
                  && (!(this.currentPanel instanceof CheckBoxItem) || !((CheckBoxItem) this.currentPanel).isToggleable())) {
               if (this.currentPanel instanceof TextField) {
                  this.commandBar.setCommand(1, this.theme.translate("%TXT_EDIT%"), -1, null);
               } else if (this.currentPanel instanceof BaseItem && this.currentPanel.toString().equals("about")) {
                  this.commandBar.setCommand(1, this.theme.translate("%TXT_OPEN%"), -1, null);
               } else if (this.currentPanel instanceof BaseItem && this.currentPanel.toString().equals("edit_quicktexts")) {
                  this.commandBar.setCommand(1, this.theme.translate("%TXT_EDIT%"), -1, null);
               } else if (this.currentPanel instanceof ProfilePicture && ((ProfilePicture) this.currentPanel).canChange()) {
                  this.commandBar.setCommand(1, this.theme.translate("%TXT_CHANGE%"), -1, null);
               }
            } else {
               this.commandBar.setCommand(1, this.theme.translate("%TXT_CHANGE%"), -1, null);
            }
         }

         // Reached only by the accounts list and the other-settings branch, since every other
         // settings branch breaks first. Both get OK on the left.
         this.commandBar.setCommand(0, this.theme.translate("%TXT_OK%"), 19, null);
         break;
      case 3:
         this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 102, null);
         break;
      case 4:
         this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 39, null);
         break;
      case 6:
         this.commandBar.setCommand(2, this.theme.translate("%TXT_CANCEL%"), 48, null);
         break;
      case 7:
         this.commandBar.setCommand(0, this.theme.translate("%TXT_OK%"), 51, null);
         this.commandBar.setCommand(1, this.theme.translate("%TXT_CHANGE%"), -1, null);
         break;
      case 8:
         this.commandBar.setCommand(2, this.theme.translate("%TXT_CANCEL%"), 52, null);
         break;
      // Panel 9 has an Options menu with three entries and no right key.
      case 9: {
         FormEvent[] options = new FormEvent[3];
         options[0] = new FormEvent(this, 101, this.theme.translate("%TXT_SKIP_IF_MEMBER%"));
         options[1] = new FormEvent(this, 45, this.theme.translate("%TXT_ABOUT%"));
         options[2] = new FormEvent(this, 3, this.theme.translate("%TXT_QUIT%"));
         this.commandBar.setCommand(0, this.theme.translate("%TXT_OPTIONS%"), -1, options);
         this.updateOptionalKey();
         break;
      }
      case 10: {
         FormEvent[] options = new FormEvent[4];
         options[0] = new FormEvent(this, 62, this.theme.translate("%TXT_EA_SIGNUP%"));
         options[1] = new FormEvent(this, 86, this.theme.translate("%TXT_FORGOTPW%"));
         options[2] = new FormEvent(this, 45, this.theme.translate("%TXT_ABOUT%"));
         options[3] = new FormEvent(this, 3, this.theme.translate("%TXT_QUIT%"));
         this.commandBar.setCommand(0, this.theme.translate("%TXT_OPTIONS%"), -1, options);
         this.updateOptionalKey();
         this.commandBar.setCommand(2, this.theme.translate("%TXT_SIGNIN%"), 65, null);
         break;
      }
      case 11:
         this.commandBar.setCommand(2, this.theme.translate("%TXT_CANCEL%"), 70, null);
         break;
      case 12:
         this.commandBar.setCommand(2, this.theme.translate("%TXT_CANCEL%"), 73, null);
         break;
      case 13:
         this.commandBar.setCommand(0, this.theme.translate("%TXT_QUIT%"), 54, null);
         this.commandBar.setCommand(2, this.theme.translate("%TXT_RETRY%"), 77, null);
         break;
      case 14:
         this.commandBar.setCommand(0, this.theme.translate("%TXT_BACK%"), 85, null);
         this.commandBar.setCommand(2, this.theme.translate("%TXT_RETRIEVEPW%"), 109, null);
         break;
      case 15:
         this.commandBar.setCommand(2, this.theme.translate("%TXT_CANCEL%"), 87, null);
         this.commandBar.setCommand(1, this.theme.translate("%TXT_SNAP%"), 93, null);
         break;
      case 17:
         this.commandBar.setCommand(1, this.theme.translate("%TXT_YES%"), 88, null);
         this.commandBar.setCommand(2, this.theme.translate("%TXT_CANCEL%"), 89, null);
         break;
      case 18:
         this.commandBar.setCommand(0, this.theme.translate("%TXT_QUIT%"), 3, null);
         this.updateOptionalKey();
         break;
      case 19:
         this.commandBar.setCommand(0, this.theme.translate("%TXT_GOTO%"), 50, null);
         this.commandBar.setCommand(1, this.theme.translate("%TXT_RETRY%"), 47, null);
         this.commandBar.setCommand(2, this.theme.translate("%TXT_QUIT%"), 54, null);
         break;
      case 20:
         this.commandBar.setCommand(1, this.theme.translate("%TXT_SNAP%"), 91, null);
         this.commandBar.setCommand(2, this.theme.translate("%TXT_CANCEL%"), 92, null);
         break;
      case 21:
         this.commandBar.setCommand(1, this.theme.translate("%TXT_OK%"), 107, null);
         break;
      case 22:
         this.commandBar.setCommand(0, this.theme.translate("%TXT_LEFTKEY%"), 104, null);
         break;
      case 23:
         this.commandBar.setCommand(2, this.theme.translate("%TXT_RIGHTKEY%"), 105, null);
         break;
      case 25:
         this.commandBar.setCommand(2, this.theme.translate("%TXT_BACK%"), 111, null);
         break;
      // Indices 1, 5, 16 and 24, and any unknown index, get no panel commands.
      default:
         break;
      }

      // A focused visitor entry overrides the middle key on any panel.
      if (this.currentPanel instanceof VisitorNode) {
         this.commandBar.setCommand(1, this.theme.translate("%TXT_VISITAD%"), 106, null);
      }
   }

   /**
    * Rebuilds the header image at full screen width. Its height is the status bar height plus the
    * settings padding. The lock is held because paint reads headerImage under the same monitor.
    */
   private void rebuildHeader() {
      ListContainer settings = (ListContainer) this.panels[2].getRootPanel();
      synchronized (this.lock) {
         int height = this.statusBar.getHeight() + settings.getPadding();
         this.headerImage = AppConfig.createHeaderImage(Device.getWidth(), height,
               this.theme.getColor(AppConfig.headerTopColor), this.theme.getColor(AppConfig.backgroundColor),
               this.theme.getColor(AppConfig.headerBottomColor));
      }
   }

   public final void dispatchEvent(Event event) {
      // Events are forwarded only to the overlay.
      this.overlay.handleEvent(event);
   }

   /**
    * Does nothing when the contacts tab is already shown. If every account is disabled, it opens
    * settings with the accounts group added and shows a notice overlay instead of the tab.
    */
   public final void showContacts() {
      if (this.currentIndex != 0) {
         if (this.messenger.allAccountsDisabled()) {
            if (this.currentIndex != 2) {
               this.switchPanel(2, false);
            }

            ListContainer settings = (ListContainer) this.panels[2].getRootPanel();
            settings.addNode(settings.getNode("settings_accounts"));
            DisabledAccountsNotice notice = new DisabledAccountsNotice("all_accounts_disabled", "ALLDISABLED", 0, this.messenger.getResources());
            this.overlay.show(notice);
            return;
         }

         // The contacts panels are built lazily, on the first visit.
         if (this.contactsPanel == null) {
            this.createContactsPanels();
         }

         // The contacts tree group is relabelled so that isContactSelected("contactstree_main")
         // matches it, and then it is added to the tab root.
         GroupItem contacts = (GroupItem) ((ListContainer) this.panels[0].getRootPanel()).getNode("contactstree");
         if (contacts != null) {
            contacts.setLabel("contactstree_main");
            ((ListContainer) this.panels[0].getRootPanel()).addNode(contacts);
         }

         // The overlay is not dismissed here, unlike in showLogin.
         this.switchPanel(0, false);
         this.setCurrentPanel(contacts.getDefaultPanel());
      }
   }

   public final void showLogin() {
      // If a modified field on another panel is being left, the flag stops the focus change inside
      // switchPanel from committing it.
      if (10 != this.currentIndex && this.currentPanel instanceof FormField && ((FormField) this.currentPanel).isModified()) {
         this.skipFieldCommit = true;
      }

      TextEditor.close();
      this.switchPanel(10, true);
   }

   /**
    * Switches panels. The focus of the old slot is saved first, so returning to it restores the
    * same item. Then the new root is placed under the status bar, sized, laid out and focused.
    */
   public final void switchPanel(int index, boolean dismissOverlay) {
      if (dismissOverlay) {
         this.overlay.dismiss(true);
      }

      if (this.currentIndex >= 0 && this.currentPanel != null) {
         this.panels[this.currentIndex].setFocusedItem(this.currentPanel);
      }

      this.previousIndex = this.currentIndex;
      this.currentIndex = index;
      // Index 1 replaces the whole display with the message screen. activeRoot, the status bar and
      // the focus are left as they were.
      if (index == 1) {
         Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.messageScreen);
         return;
      }

      PanelSlot slot = this.panels[index];
      this.statusBar.setIcon(slot.getIcon());
      this.statusBar.setTitle(slot.getTitle());
      this.activeRoot = slot.getRootPanel();
      // The scroll is reset to the top on every switch.
      this.activeRoot.scrollPosition = 0;
      this.activeRoot.setX(0);
      this.activeRoot.setY(this.statusBar.getHeight());
      this.activeRoot.setWidth(Device.getWidth());
      this.activeRoot.setHeight(Device.getHeight() - this.statusBar.getHeight() - this.commandBar.getHeight());
      this.activeRoot.layout();
      this.setCurrentPanel(slot.getFocusedItem());
   }

   /**
    * Looks up a settings group by name, gives it the label that isAccountSelected will compare,
    * adds it to the settings root, and then focuses the group's default item.
    */
   public final void showAccountEdit(String name, String label) {
      GroupItem group = (GroupItem) ((ListContainer) this.panels[2].getRootPanel()).getNode(name);
      if (group != null) {
         group.setLabel(label);
         ((ListContainer) this.panels[2].getRootPanel()).addNode(group);
      }

      this.switchPanel(2, true);
      this.setCurrentPanel(group.getDefaultPanel());
   }

   /**
    * Same as showAccountEdit, but for the tab root. The group is relabelled even when show is
    * false, but it is only added and switched to when show is true.
    */
   public final void setContactName(String name, String label, boolean show) {
      GroupItem group = (GroupItem) ((ListContainer) this.panels[0].getRootPanel()).getNode(name);
      if (group != null) {
         group.setLabel(label);
         if (show) {
            ((ListContainer) this.panels[0].getRootPanel()).addNode(group);
         }
      }

      if (show) {
         this.switchPanel(0, true);
         this.setCurrentPanel(group.getDefaultPanel());
      }
   }

   /**
    * Creates and records a conversation on every call; no check for an existing one is made here.
    * Its chat item goes at the index of the selected chat tab, or at position 2 when no chat is
    * selected. For example, from the contacts tab the new chat is inserted at position 2.
    */
   public final ChatMessageItem addConversation(String name, ContactSource account, String alias) {
      ConversationItem conversation = new ConversationItem(name, account, alias);
      this.conversations.addElement(conversation);
      int position = this.mainContainer.getSelected() instanceof ChatNode ? this.mainContainer.getIndex() : 2;
      this.mainContainer.insertNode(conversation.getChatItem(), position);
      this.mainContainer.layout();
      return conversation.getChatItem();
   }

   public final void createContactsPanels() {
      // Both groups are fetched before clear() empties the container. The contacts group is
      // re-attached; the lifestream group is reinserted only when lifestream is enabled.
      this.mainContainer = (ListContainer) this.panels[0].getRootPanel();
      GroupItem contacts = (GroupItem) this.mainContainer.getNode("contactstree");
      GroupItem lifestream = (GroupItem) this.mainContainer.getNode("lifestream");
      this.mainContainer.clear();
      if (this.messenger.getSettings().isLifestreamEnabled()) {
         this.lifestreamPanel = new LifestreamPanel("lifestream_main", lifestream, this.resources);
         lifestream.addChild(this.lifestreamPanel);
         lifestream.expand();
         this.mainContainer.insertNode(lifestream, -1);
      }

      this.contactsPanel = new ContactsPanel("contactstree_main", this.messenger.getResources());
      // Sort, show and hide-offline options are applied only when settings exist.
      if (this.messenger.getSettings() != null) {
         this.contactsPanel.configure(this.messenger.getSettings().getSortBy(), this.messenger.getSettings().getShowBy(),
               this.messenger.getSettings().isHideOffline());
      }

      contacts.addChild(this.contactsPanel);
      this.contactsPanel.setScrollable(true);
      this.mainContainer.attachNode(contacts);
      // Makes the contacts list the remembered focus of slot 0, so switchPanel(0) lands on it.
      this.panels[0].setFocusedItem(this.contactsPanel);
      if (this.isContactSelected("contactstree_main")) {
         this.currentPanel = this.contactsPanel;
      }

      this.mainContainer.layout();
   }

   /**
    * Returns the chat item of the first conversation with the same account object (compared with
    * ==) whose alias, or name when there is no alias, matches ignoring case. For example, an alias
    * of "Bob" matches "BOB". Returns null when nothing matches.
    */
   public final ChatMessageItem findConversation(ContactSource account, String name) {
      ChatMessageItem result = null;
      Enumeration items = this.conversations.elements();

      while (items.hasMoreElements()) {
         ConversationItem conversation = (ConversationItem) items.nextElement();
         if (account == conversation.getAccount() && (conversation.getAlias() == null ? conversation.getName()
               : conversation.getAlias()).toLowerCase().equals(name.toLowerCase())) {
            result = conversation.getChatItem();
            break;
         }
      }

      return result;
   }

   protected final void onPause() {
      // mainContainer is null until createContactsPanels has run.
      if (this.mainContainer != null) {
         this.mainContainer.release();
      }
   }

   /**
    * Handles a key under the lock. Every path returns false. The command bar and overlay can stop
    * the key; after them come the about toggle, the status bar on the contacts tab, an open chat
    * tab, and then the focused item and its root.
    */
   public final boolean handleKey(int keyCode, int action) {
      synchronized (this.lock) {
         if (this.commandBar.handleKey(keyCode)) {
            if (!this.overlay.handleKey(keyCode, action)) {
               return false;
            }

            // pressing '#' three times on the about panel toggles the connection details
            if (this.isAccountSelected("aboutpanel") && keyCode == Canvas.KEY_POUND) {
               ++this.aboutKeyPresses;
               if (this.aboutKeyPresses == 3) {
                  this.aboutKeyPresses = 0;
                  DragScrollItem text = (DragScrollItem) this.findItem("aboutpanel").getItem("text");
                  String content;
                  if (this.aboutText != null) {
                     content = this.aboutText;
                     this.aboutText = null;
                  } else {
                     this.aboutText = text.getText();
                     // Type 2 is labelled SOCKET, and any other type HTTP. The original text is
                     // kept in aboutText and restored on the next third press.
                     content = new StringBuffer().append(this.aboutText).append("\n\nConnection: ")
                           .append(this.messenger.getConnection().getType() == 2 ? "SOCKET" : "HTTP").append("\nServer: ")
                           .append(this.messenger.getConnection().getHost()).append(":")
                           .append(this.messenger.getConnection().getPort()).toString();
                  }

                  text.setText(content);
                  this.findItem("aboutpanel").layout();
               }
            }

            if (this.currentPanel == this.contactsPanel) {
               // On the contacts tab, up at the top of the list, or down at the bottom,
               // moves focus into the expanded status bar. The same actions on the expanded bar
               // return focus to the list. While the bar is expanded, every other action goes to
               // the bar.
               if (action == Canvas.UP) {
                  if (this.statusBar.isExpanded()) {
                     this.statusBar.setExpanded(false);
                     this.contactsPanel.setFocused(true);
                     this.contactsPanel.selectLast();
                     this.updateCommands();
                     return false;
                  }

                  if (this.contactsPanel.isAtTop()) {
                     this.statusBar.setExpanded(true);
                     this.contactsPanel.setFocused(false);
                     this.updateCommands();
                     return false;
                  }
               } else if (action == Canvas.DOWN) {
                  if (this.statusBar.isExpanded()) {
                     this.statusBar.setExpanded(false);
                     this.contactsPanel.setFocused(true);
                     this.contactsPanel.selectFirst();
                     this.updateCommands();
                     return false;
                  }

                  if (this.contactsPanel.isAtBottom()) {
                     this.statusBar.setExpanded(true);
                     this.contactsPanel.selectFirst();
                     this.contactsPanel.setFocused(false);
                     this.updateCommands();
                     return false;
                  }
               } else if (this.statusBar.isExpanded()) {
                  this.statusBar.handleKey(action);
                  return false;
               }
            }

            // An open chat tab sees the key before its items. If it returns false, the key stops
            // there.
            if (this.currentIndex == 0 && this.mainContainer.getSelected() instanceof ChatNode
                  && !((ChatNode) this.mainContainer.getSelected()).handleKey(keyCode, action)) {
               return false;
            }

            // A true result from the focused item means it did not use the key, so the controller
            // moves focus or forwards the key itself.
            if (this.currentPanel != null && this.currentPanel.handleKey(keyCode, action)) {
               if ((action == Canvas.UP || action == Canvas.DOWN) && this.currentPanel != null) {
                  FormContainer next = this.currentPanel;
                  // On panel 9 focus does not wrap, so it stops at the first and last fields.
                  boolean wrap = this.currentIndex != 9;
                  // skip items that cannot take the focus
                  while ((next = action == Canvas.UP ? next.previousItem(wrap) : next.nextItem(wrap)) != this.currentPanel
                        && next != null && (!next.isVisible() || !next.isFocusable())) {
                  }

                  if (next != null) {
                     if (action == Canvas.UP) {
                        // Moving focus up does not commit the field being left.
                        this.skipFieldCommit = true;
                     }

                     this.setCurrentPanel(next);
                  }
               }

               // List roots also receive the key so that they can scroll. Other roots turn the fire
               // action into the centre command.
               if (this.currentIndex != -1 && this.panels[this.currentIndex].getRootPanel() instanceof ListContainer) {
                  this.panels[this.currentIndex].getRootPanel().handleKey(keyCode, action);
               } else if (action == Canvas.FIRE) {
                  this.commandBar.activateCenter();
                  return false;
               }
            }

            return false;
         }

         return false;
      }
   }

   public final void setCurrentPanelWithoutCommit(FormContainer panel) {
      this.skipFieldCommit = true;
      this.setCurrentPanel(panel);
   }

   /**
    * Focus changes only when the new item is non-null, different, focusable and inside the current
    * root. The commands are refreshed in every case. The old field is committed after the new one
    * is focused, unless skipFieldCommit is set; the flag is cleared only when focus actually
    * changes.
    */
   public final void setCurrentPanel(FormContainer panel) {
      FormContainer root = this.currentIndex != -1 ? this.panels[this.currentIndex].getRootPanel() : null;
      if (panel != null && panel != this.currentPanel && panel.isFocusable() && root != null && root.contains(panel)) {
         if (this.currentPanel != null) {
            this.currentPanel.setFocused(false);
            this.currentPanel.repaint();
         }

         this.previousPanel = this.currentPanel;
         this.currentPanel = panel;
         this.currentPanel.setFocused(true);
         this.currentPanel.repaint();
         if (!this.skipFieldCommit && this.previousPanel instanceof FormField && ((FormField) this.previousPanel).isModified()) {
            TextEditor.commit((FormField) this.previousPanel);
         }

         this.skipFieldCommit = false;
      }

      this.updateCommands();
   }

   /**
    * Walks forward from the root, with wrapping, to the first visible focusable item, stopping if
    * the walk comes back to the root.
    */
   public final void focusNext() {
      if (this.currentIndex != -1) {
         FormContainer root = this.panels[this.currentIndex].getRootPanel();
         FormContainer next = root;

         while ((next = next.nextItem(true)) != root && (!next.isVisible() || !next.isFocusable())) {
         }

         if (next != null) {
            this.setCurrentPanel(next);
         }
      }
   }

   /**
    * Adds a live message to a conversation. It picks a display type from who sent it and who sent
    * the last message, builds a text or image item, stores it in the shown or hidden message list,
    * scrolls to it if allowed, trims old messages, and alerts the message screen.
    */
   public final void appendMessage(ChatMessageItem chat, Object content, Object sender) {
      ConversationItem conversation = (ConversationItem) chat.getData();
      int type = 0;
      Object lastSender = null;
      // keep the view where it is while the user reads older messages
      boolean scrollToNew = !(!Messenger.getInstance().getSettings().isDirectTextInput() && this.currentIndex == 0
            && this.mainContainer.getSelected() == chat && chat.getFocusedChild() != null
            && chat.getFocusedChild() != conversation.getMessages().lastElement());
      // The last sender is read from the shown children when they are the message list, otherwise
      // from the stored messages, so it works even while the info view is open.
      if (chat.getChildren() == conversation.getMessages()) {
         Object last;
         if (!chat.getChildren().isEmpty() && (last = chat.getChildren().lastElement()) instanceof MessageItem) {
            lastSender = ((MessageItem) last).getData();
         }
      } else {
         Object last;
         if (!conversation.getMessages().isEmpty() && (last = conversation.getMessages().lastElement()) instanceof MessageItem) {
            lastSender = ((MessageItem) last).getData();
         }
      }

      // A String or BuddyNode sender gets 5 when it differs from the last sender and stays 0
      // otherwise. A ContactSource sender gets 4 or 3 by the same test. Any other sender gets 7.
      // For example, two messages in a row from the same buddy get 5 and then 0.
      if (!(sender instanceof String) && !(sender instanceof BuddyNode)) {
         if (sender instanceof ContactSource) {
            if (lastSender != sender) {
               type = 4;
            } else {
               type = 3;
            }
         } else {
            type = 7;
         }
      } else if (lastSender != sender) {
         type = 5;
      }

      MessageItem message;
      if (content instanceof Image) {
         message = new ImageMessage(this.messenger.getResources(), conversation.getAccount().getNetwork(), type, sender, -1L, (Image) content);
      } else {
         // Content that is neither an Image nor a String is dropped before anything is added.
         if (!(content instanceof String)) {
            return;
         }

         if (ImageMessage.isImageUrl((String) content)) {
            int start = ((String) content).indexOf("http://");
            String url = ((String) content).substring(start);
            message = new ImageMessage(this.messenger.getResources(), conversation.getAccount().getNetwork(), type, sender, -1L, url);
         } else {
            message = new MessageItem((String) content, this.messenger.getResources(), conversation.getAccount().getNetwork(), type, sender, -1L);
         }
      }

      // While the info view is shown, the message is stored in the hidden list with its parent
      // set, so it appears when the messages come back.
      if (chat.getChildren() == conversation.getMessages()) {
         chat.addMessage(message);
      } else {
         conversation.getMessages().addElement(message);
         message.setParent(chat);
      }

      if (scrollToNew) {
         if (message.isVisible()) {
            chat.setFocusedChild(message);
            if (chat == this.mainContainer.getSelected()) {
               this.panels[0].setFocusedItem(message);
               if (this.currentIndex == 0 && chat.getChildren() == conversation.getMessages()) {
                  this.setCurrentPanel(message);
               }
            }
         } else {
            chat.getFocusedChild().repaint();
         }
      }

      // only the latest 30 messages are kept
      if (conversation.getMessages().size() > 30) {
         boolean firstFocused = chat.getFocusedChild() == (FormContainer) conversation.getMessages().firstElement();
         conversation.getMessages().removeElementAt(0);
         MessageItem first = (MessageItem) conversation.getMessages().elementAt(0);
         if (first.getType() == 0) {
            first.setType(5);
         }

         if (first.getType() == 3) {
            first.setType(4);
         }

         // If the removed message had focus, focus moves to the new first message, and the slot
         // and current panel follow when this chat is shown.
         if (firstFocused) {
            chat.setFocusedChild((FormContainer) conversation.getMessages().firstElement());
            if (chat == this.mainContainer.getSelected()) {
               this.panels[0].setFocusedItem(chat.getFocusedChild());
               if (this.currentIndex == 0 && chat.getChildren() == conversation.getMessages()) {
                  this.setCurrentPanel((FormContainer) conversation.getMessages().firstElement());
               }
            }
         }
      }

      chat.layout();
      // While the message screen or a picker is open, the message screen is notified of text for
      // its conversation. The match uses the alias when set, else the name, against the recipient,
      // or the target's name when there is no recipient.
      if (this.currentIndex == 1 || this.isContactSelected("emoselect") || this.isContactSelected("quicktexts")) {
         boolean matches = false;
         if (this.messageScreen.getRecipient() != null) {
            matches |= conversation.getAlias() == null && conversation.getName().equals(this.messageScreen.getRecipient());
            matches |= conversation.getAlias() != null && conversation.getAlias().equals(this.messageScreen.getRecipient());
         } else {
            matches |= conversation.getName().equals(this.messageScreen.getTarget().getName());
         }

         if (matches && content instanceof String) {
            this.messageScreen.notifyMessage((String) content);
         }
      }
   }

   /**
    * Like appendMessage, but for timestamped offline messages, and without trimming. The scroll
    * check ignores the direct input setting, and there is no visibility check.
    */
   public final void appendTimedMessage(ChatMessageItem chat, Object content, Object sender, long time) {
      ConversationItem conversation = (ConversationItem) chat.getData();
      int type = 1;
      MessageItem last = null;
      boolean scrollToNew = !(this.currentIndex == 0 && this.mainContainer.getSelected() == chat && chat.getFocusedChild() != null
            && chat.getFocusedChild() != conversation.getMessages().lastElement());
      if (chat.getChildren() == conversation.getMessages()) {
         Object item;
         if (!chat.getChildren().isEmpty() && (item = chat.getChildren().lastElement()) instanceof MessageItem) {
            last = (MessageItem) item;
         }
      } else {
         Object item;
         if (!conversation.getMessages().isEmpty() && (item = conversation.getMessages().lastElement()) instanceof MessageItem) {
            last = (MessageItem) item;
         }
      }

      // announce the offline messages once before the first of them
      if (last == null || last.getType() != 1 && last.getType() != 2) {
         MessageItem notice = new MessageItem(this.theme.translate("%TXT_REC_OFFL%"), this.messenger.getResources(), Network.SYSTEM, 6, null, -1L);
         if (chat.getChildren() == conversation.getMessages()) {
            chat.addMessage(notice);
         } else {
            conversation.getMessages().addElement(notice);
            notice.setParent(chat);
         }
         last = null; // a new run: its first message takes 2
      }

      if (!(sender instanceof String) && !(sender instanceof BuddyNode)) {
         type = 7;
      } else if (last == null || last.getType() == 2) {
         if (last != null) {
            last.setType(1);
         }

         type = 2;
      }

      MessageItem message;
      if (content instanceof Image) {
         message = new ImageMessage(this.messenger.getResources(), conversation.getAccount().getNetwork(), type, sender, time, (Image) content);
      } else {
         if (!(content instanceof String)) {
            return;
         }

         if (ImageMessage.isImageUrl((String) content)) {
            int start = ((String) content).indexOf("http://");
            String url = ((String) content).substring(start);
            message = new ImageMessage(this.messenger.getResources(), conversation.getAccount().getNetwork(), type, sender, time, url);
         } else {
            message = new MessageItem((String) content, this.messenger.getResources(), conversation.getAccount().getNetwork(), type, sender, time);
         }
      }

      if (chat.getChildren() == conversation.getMessages()) {
         chat.addMessage(message);
      } else {
         conversation.getMessages().addElement(message);
         message.setParent(chat);
      }

      if (scrollToNew) {
         chat.setFocusedChild(message);
         if (chat == this.mainContainer.getSelected()) {
            this.panels[0].setFocusedItem(message);
            if (this.currentIndex == 0 && chat.getChildren() == conversation.getMessages()) {
               this.setCurrentPanel(message);
            }
         }
      }

      chat.layout();
      if (this.currentIndex == 1 || this.isContactSelected("emoselect") || this.isContactSelected("quicktexts")) {
         boolean matches = false;
         if (this.messageScreen.getRecipient() != null) {
            matches |= conversation.getAlias() == null && conversation.getName().equals(this.messageScreen.getRecipient());
            matches |= conversation.getAlias() != null && conversation.getAlias().equals(this.messageScreen.getRecipient());
         } else {
            matches |= conversation.getName().equals(this.messageScreen.getTarget().getName());
         }

         if (matches && content instanceof String) {
            this.messageScreen.notifyMessage((String) content);
         }
      }
   }

   public final void paint(Graphics g) {
      // Sign-out mode paints only the sign-out screen. The times are in Device.currentTime units.
      // For example, if the connection closes 1000 units after signOut, the exit happens on the
      // first paint after the 3000 minimum.
      if (this.signOutMinTime != -1) {
         this.signOutScreen.paint(g);
         Connection connection = this.messenger.getConnection();
         // exit once the connection is closed after the minimum wait, or after the maximum wait
         if (((connection == null || connection.isClosed()) && Device.currentTime() > this.signOutMinTime
               || Device.currentTime() > this.signOutMaxTime) && !this.messenger.isExiting()) {
            this.messenger.getSettings().save();
            this.messenger.exit();
         }
         return;
      }

      synchronized (this.lock) {
         // The pending text is appended on the paint thread under the lock. Its sender is the
         // account, so appendMessage gives it type 3 or 4.
         if (this.pendingText != null) {
            this.appendMessage(this.pendingConversation, this.pendingText, ((ConversationItem) this.pendingConversation.getData()).getAccount());
            this.pendingConversation = null;
            this.pendingText = null;
         }

         // Paint order: background, header, command bar, status bar, root, and overlay last so
         // that it sits on top.
         g.setColor(this.theme.getColor(AppConfig.backgroundColor));
         g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
         if (this.headerImage != null) {
            // The header starts one pixel above the bottom of the status bar so the two overlap
            // without a gap.
            g.drawImage(this.headerImage, 0, this.statusBar.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
         }

         this.commandBar.paint(g);
         // The root is clipped to the area between the bars only when the status bar's paint
         // returns true.
         if (this.statusBar.isVisible() && this.statusBar.paint(g)) {
            g.setClip(0, this.statusBar.getHeight(), Device.getWidth(),
                  Device.getHeight() - this.statusBar.getHeight() - this.commandBar.getHeight());
         }

         this.activeRoot.paint(g);
         this.overlay.paint(g);
      }
   }

   /**
    * Saves the session after clearing the store. Logout is sent only when there is a session with
    * a token; services are stopped and the connection closed. The two deadlines set here switch
    * paint into sign-out mode.
    */
   public final void signOut() {
      Session session = this.messenger.getSession();
      SessionStore.getInstance().clear();
      SessionStore.getInstance().save(session);
      this.currentPanel = null;
      this.commandBar.clear();
      this.signOutScreen = new SignOutScreen();
      this.signOutScreen.setMessage(this.theme.translate("%TXT_SIGNINGOUT%"));
      this.theme.clearCache();
      Connection connection = this.messenger.getConnection();
      if (connection != null) {
         if (session != null && session.getToken() != null) {
            connection.logout(session, ClientInfo.getInstance().toString());
         }

         this.messenger.stopServices();
         connection.close();
         connection.setActive(false);
      }

      // The minimum wait is 3000. The maximum is 15000 for connection type 1 and 10000 for the
      // others.
      this.signOutMinTime = Device.currentTime() + 3000;
      if (connection != null && connection.getType() == 1) {
         this.signOutMaxTime = Device.currentTime() + 15000;
      } else {
         this.signOutMaxTime = Device.currentTime() + 10000;
      }
   }

   public final void resetPanel() {
      // With the index at -1, the next switchPanel does not save focus into any slot.
      this.currentIndex = -1;
   }

   public final int getCurrentIndex() {
      return this.currentIndex;
   }

   public final ContactsPanel getContactsPanel() {
      return this.contactsPanel;
   }

   public final ListContainer getRootContainer() {
      return this.mainContainer;
   }

   public final PanelSlot getPanel(int index) {
      return this.panels[index];
   }

   public final MessageScreen getMessageScreen() {
      return this.messageScreen;
   }

   public final void setPendingText(String text, ChatMessageItem conversation) {
      this.pendingText = text;
      this.pendingConversation = conversation;
   }

   public final Vector getPendingConversations() {
      return this.conversations;
   }

   public final FormContainer getCurrentPanel() {
      return this.currentPanel;
   }

   public final void clearCurrentPanel() {
      this.currentPanel = null;
   }

   public final int getPreviousIndex() {
      return this.previousIndex;
   }

   public final Overlay getOverlay() {
      return this.overlay;
   }

   public final void dismissOverlay() {
      // Sends a fire action to the active overlay, or to the focused item when no overlay is
      // active.
      if (this.overlay.isActive()) {
         this.overlay.handleKey(0, Canvas.FIRE);
         return;
      }

      this.currentPanel.handleKey(0, Canvas.FIRE);
   }

   public final PanelSlot[] getPanelSlots() {
      return this.panels;
   }

   /**
    * Sets the disconnected flag and the status title together, then rebuilds the commands so that
    * Connect and Cancel appear or go away.
    */
   public final void setDisconnected(boolean value) {
      if (value) {
         // the prefix colours the status text red
         this.statusBar.setTitle(new StringBuffer().append("`ccc0000`").append(this.theme.translate("%TXT_DISCONNECTED%")).toString());
         this.disconnected = value;
      } else {
         this.disconnected = value;
         this.statusBar.setTitle("");
      }

      this.updateCommands();
   }

   public final boolean isDisconnected() {
      return this.disconnected;
   }

   public final AccountsController getAccountsController() {
      return this.accountsController;
   }

   /**
    * Chooses the middle key from the focused item's type, checking in order: checkbox, editable
    * choice, editable text field, then an item of kind 5 or 6. If none match, the key is cleared.
    */
   private void updateOptionalKey() {
      if (this.currentPanel instanceof CheckBoxItem) {
         this.commandBar.setCommand(1, this.theme.translate(((CheckBoxItem) this.currentPanel).isChecked() ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
         return;
      }

      if (this.currentPanel instanceof StatusItem && ((StatusItem) this.currentPanel).isEditable()) {
         this.commandBar.setCommand(1, this.theme.translate("%TXT_CHANGE%"), -1, null);
         return;
      }

      if (this.currentPanel instanceof TextField && ((TextField) this.currentPanel).isEditable()) {
         this.commandBar.setCommand(1, this.theme.translate("%TXT_EDIT%"), -1, null);
         return;
      }

      if (this.currentPanel instanceof BaseItem && (((BaseItem) this.currentPanel).getKind() == 5 || ((BaseItem) this.currentPanel).getKind() == 6)) {
         this.commandBar.setCommand(1, this.theme.translate("%TXT_SELECT%"), -1, null);
         return;
      }

      this.commandBar.setCommand(1, null, -1, null);
   }

   public final StatusBar getStatusBar() {
      return this.statusBar;
   }

   /**
    * Sets mode 2 on the five fields of slot 9.
    */
   public final void clearSignupFields() {
      PanelSlot slot = this.panels[9];
      TextField username = (TextField) slot.getRootPanel().getItem("username");
      TextField password = (TextField) slot.getRootPanel().getItem("password");
      TextField passwordRepeat = (TextField) slot.getRootPanel().getItem("password2");
      username.setMode(2);
      password.setMode(2);
      passwordRepeat.setMode(2);
      ((TextField) slot.getRootPanel().getItem("email")).setMode(2);
      ((DateField) slot.getRootPanel().getItem("birthdate")).setMode(2);
   }

   /**
    * Sets mode 0 on the four fields of the edit_ralnerex form.
    */
   public final void clearEditFields() {
      Form form = this.findItem("edit_ralnerex");
      ((TextField) form.getItem("password")).setMode(0);
      ((TextField) form.getItem("password2")).setMode(0);
      ((TextField) form.getItem("email")).setMode(0);
      ((CheckBoxItem) form.getItem("newsletter")).setMode(0);
   }

   /**
    * Searches the top-level items of the settings root by their toString name, and then the
    * children of each group through findChild. Returns the first match, or null.
    */
   public final Form findItem(String name) {
      Vector items = ((ListContainer) this.panels[2].getRootPanel()).getItems();

      for (int i = 0; i < items.size(); ++i) {
         ChatMessageItem item = (ChatMessageItem) items.elementAt(i);
         if (name.equals(item.toString())) {
            return item;
         }

         Form child;
         if (item instanceof GroupItem && (child = ((GroupItem) item).findChild(name)) != null) {
            return child;
         }
      }

      return null;
   }

   /**
    * The same search as findItem, run on the tab root of slot 0.
    */
   public final Form findContact(String name) {
      Vector items = ((ListContainer) this.panels[0].getRootPanel()).getItems();

      for (int i = 0; i < items.size(); ++i) {
         ChatMessageItem item = (ChatMessageItem) items.elementAt(i);
         if (name.equals(item.toString())) {
            return item;
         }

         Form child;
         if (item instanceof GroupItem && (child = ((GroupItem) item).findChild(name)) != null) {
            return child;
         }
      }

      return null;
   }

   /**
    * True only on the settings panel, when the selected group's label equals name. The labels are
    * set by showAccountEdit.
    */
   public final boolean isAccountSelected(String name) {
      if (this.currentIndex != 2) {
         return false;
      }

      ListContainer settings = (ListContainer) this.panels[2].getRootPanel();
      if (settings.getSelected() instanceof GroupItem) {
         return name.equals(((GroupItem) settings.getSelected()).getLabel());
      }

      return false;
   }

   /**
    * True only on the tab panel, when the selected group's label equals name. The labels are set
    * by showContacts and setContactName.
    */
   public final boolean isContactSelected(String name) {
      if (this.currentIndex != 0) {
         return false;
      }

      ListContainer tabs = (ListContainer) this.panels[0].getRootPanel();
      if (tabs.getSelected() instanceof GroupItem) {
         return name.equals(((GroupItem) tabs.getSelected()).getLabel());
      }

      return false;
   }

   public final boolean isLifestreamSelected(String name) {
      // The selected top-level item must be named "lifestream" before its label is compared.
      if (this.currentIndex == 0 && "lifestream".equals(this.mainContainer.getSelected().getName())) {
         ListContainer tabs = (ListContainer) this.panels[0].getRootPanel();
         if (tabs.getSelected() instanceof GroupItem) {
            return name.equals(((GroupItem) tabs.getSelected()).getLabel());
         }
      }

      return false;
   }

   /**
    * Copies the stored settings into the general form. Each control is skipped if it is absent,
    * for example the vibra checkbox removed by initPanels. It then fills the custom message and
    * the nickname.
    */
   public final void refreshSettings() {
      Settings settings = this.messenger.getSettings();
      Form general = this.findItem("settings_general_main");
      StatusItem customColor = (StatusItem) general.getItem("customColor");
      if (customColor != null) {
         customColor.setValue(settings.getCustomColor());
      }

      StatusItem sortBy = (StatusItem) general.getItem("sortby");
      if (sortBy != null) {
         sortBy.setValue(settings.getSortBy());
      }

      StatusItem showBy = (StatusItem) general.getItem("showby");
      if (showBy != null) {
         showBy.setValue(settings.getShowBy());
      }

      CheckBoxItem hideOffline = (CheckBoxItem) general.getItem("hideoffline");
      if (hideOffline != null) {
         hideOffline.setChecked(settings.isHideOffline());
      }

      CheckBoxItem directTextInput = (CheckBoxItem) general.getItem("directTextInput");
      if (directTextInput != null) {
         directTextInput.setChecked(settings.isDirectTextInput());
      }

      SoundItem sound = (SoundItem) general.getItem("sound");
      if (sound != null) {
         sound.setValue(settings.getSound());
      }

      CheckBoxItem vibra = (CheckBoxItem) general.getItem("vibra");
      if (vibra != null) {
         vibra.setChecked(settings.isVibra());
      }

      CheckBoxItem showDp = (CheckBoxItem) general.getItem("showdp");
      if (showDp != null) {
         showDp.setChecked(settings.isShowDp());
      }

      CheckBoxItem showDyk = (CheckBoxItem) general.getItem("showdyk");
      if (showDyk != null) {
         showDyk.setChecked(settings.isShowDyk());
      }

      CheckBoxItem showRecentChats = (CheckBoxItem) general.getItem("showrecentchats");
      if (showRecentChats != null) {
         showRecentChats.setChecked(settings.isShowRecentChats());
      }

      Form accountForm = this.findItem("settings_ea_main");
      TextField custom = (TextField) accountForm.getItem("custom");
      custom.setText(this.messenger.getSession().getCustomMessage(true));
      custom.refresh();
      TextField nick = (TextField) accountForm.getItem("nick");
      // The nickname field starts disabled and empty. Each account that supports nicknames enables
      // it, but writes its nickname only while the field is still empty, so the first account to
      // leave it non-empty wins.
      nick.setEnabled(false);
      nick.setText("");
      nick.refresh();
      Enumeration accounts = this.messenger.getAccounts().elements();

      while (accounts.hasMoreElements()) {
         ContactSource account = (ContactSource) accounts.nextElement();
         if (account.getNetwork().supportsNickname()) {
            nick.setEnabled(true);
            if ("".equals(nick.getText())) {
               nick.setText(account.getNickname());
            }
         }
      }

      if (this.messenger.getSettings().isLifestreamEnabled()) {
         LifestreamManager.getInstance().refresh();
      }
   }

   public final void refreshBackground() {
      // Rebuilds the header, for example after the theme colours change.
      this.rebuildHeader();
   }
}
