/*
 * Routes user-interface events to application actions for the messenger client: account sign-in
 * and management, chats, pictures, quick texts, emoticons, lifestream posts, text messages and
 * settings. handleEvent looks at each event's source and either acts directly or rewrites the
 * event as a numbered screen command whose source is screens; it then loops, so the rewritten
 * event is dispatched by processLocalEvent. Events with a null source are results from the
 * composer or from background work and go to processChatInput, while commands 6 to 11 and 53 are
 * dialog answers that processLocalDialogEvent sorts by the id of the current popup. The fields
 * previousItem and pendingItem carry the chat tab to return to across these steps. initialize must
 * run before any event, because screens, settings, eventHandler and dialogs stay null until then.
 */
package com.ralnerex.messenger;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import unnamed.AlertDialog;
import unnamed.AutoDismissBubble;
import unnamed.CameraView;
import unnamed.ChatActionItem;
import unnamed.CheckBox;
import unnamed.ChoiceField;
import unnamed.ChildPanel;
import unnamed.Component;
import unnamed.AlertAction;
import unnamed.Contact;
import unnamed.ContactItem;
import unnamed.LifestreamItem;
import unnamed.Diagnostics;
import unnamed.EmoticonPicker;
import unnamed.FileBrowser;
import unnamed.FileNode;
import unnamed.FormItem;
import unnamed.GroupEntry;
import unnamed.ItemGroup;
import unnamed.ItemList;
import unnamed.Label;
import unnamed.LifestreamPost;
import unnamed.LifestreamController;
import unnamed.Message;
import unnamed.NameComparator;
import unnamed.Navigator;
import unnamed.Offer;
import unnamed.OfferHandler;
import unnamed.OfferTextView;
import unnamed.OfferImageView;
import unnamed.PendingAction;
import unnamed.PictureItem;
import unnamed.PopupStack;
import unnamed.ProgressBar;
import unnamed.QuickTextItem;
import unnamed.RadioGroup;
import unnamed.NetUtil;
import unnamed.ScrollText;
import unnamed.ServerConnection;
import unnamed.SignupValidator;
import unnamed.SmsSupport;
import unnamed.SnapshotItem;
import unnamed.SliderItem;
import unnamed.StateImage;
import unnamed.StyledItem;
import unnamed.SyncHolder;
import unnamed.TabBar;
import unnamed.TabEvent;
import unnamed.TextField;
import unnamed.ToggleTab;
import unnamed.ContactList;
import unnamed.TwoLineTextItem;

/**
 * Implements Navigator so that the labels, check boxes, dialogs and progress bars created here can
 * name this controller as the receiver of their events; many of them pass this, and some pass
 * session.getNavigator() instead.
 */
public final class MainController implements Navigator {
	/**
	 * Application session that supplies the connection, the signed-in account, options, the buddy
	 * list and pending requests; the static getSession accessor near the end exposes it to other
	 * classes in the package.
	 */
	private final MessengerApp session;
	/**
	 * Shared text and theme source; getText resolves %TXT_...% keys, and onChoiceChanged and
	 * editAccount treat a returned value equal to the key as "no translation" and fall back to a
	 * default key.
	 */
	private final ThemeManager strings;
	/**
	 * Reference obtained once from session.getEntries(); the account loops in status, nickname,
	 * add-buddy and close-all handling all read whatever this Vector holds at the moment they run.
	 */
	private final Vector contacts;

	/**
	 * This and the next three fields are null until initialize runs; almost every handler
	 * dereferences them without checking.
	 */
	private ServerEventHandler eventHandler;
	private unnamed.MainController screens;
	/**
	 * Popup stack taken from screens; processLocalDialogEvent reads its current id and data to
	 * decide which question an answer belongs to.
	 */
	private PopupStack dialogs;
	private Settings settings;

	/**
	 * Written by each addNetwork call and read through isAddingFromSettings, so it reflects only
	 * the most recent add attempt.
	 */
	private boolean addingFromSettings = false;
	/**
	 * Chat tab that was current before the quick texts, profile or invite panel opened; commands
	 * 24, 27, 36 and 37 select it again on the way back. Command 81 sets it to null when quick
	 * texts are edited from general settings.
	 */
	private TwoLineTextItem previousItem;
	/**
	 * Tab that was current when picture selection began. A ToggleTab here makes a chosen file
	 * image go to that chat; anything else sends it to the profile picture. It is cleared after
	 * the file image answer, when the file fails to load and when the browser is cancelled with
	 * command 114.
	 */
	private TwoLineTextItem pendingItem;

	/**
	 * Sets only the fields derived from the session; initialize must follow before this controller
	 * handles events.
	 */
	public MainController(MessengerApp session) {
		this.session = session;
		this.strings = ThemeManager.getInstance();
		this.contacts = session.getEntries();
	}

	/**
	 * Stores the collaborators and publishes this object as the static instance that showTip uses,
	 * so showTip works only after this call. The popup stack is read from screens, so dialogs and
	 * screens.getPopups() refer to the same stack.
	 */
	public final void initialize(unnamed.MainController screens, Settings settings, ServerEventHandler eventHandler) {
		this.screens = screens;
		this.settings = settings;
		this.eventHandler = eventHandler;
		this.dialogs = screens.getPopups();
		instance = this;
	}

	/**
	 * Checks run in a fixed order: null source, screens itself, then widget types and names. The
	 * first check that matches returns or continues. A branch that continues replaces evt with a
	 * TabEvent from screens, and the next pass hands it to processLocalEvent. For example, a Label
	 * named gobtn that fires id 1 becomes command 58, which validates the signup form.
	 */
	public final void handleEvent(TabEvent evt) {
		// some events are translated into screen commands and dispatched again
		while (true) {
			if (evt.getSource() == null) {
				processChatInput(evt);
				return;
			}
			if (evt.getSource() == screens) {
				processLocalEvent(evt);
				return;
			}
			// Camera results come back here with the captured image as the event's extra. The view
			// first returns to the panel that opened the camera. The tp_ok and imageok dialogs
			// built below are answered in processLocalDialogEvent under those same ids.
			if (evt.getSource() instanceof CameraView) {
				screens.showPanel(screens.getReturnPanel(), true);
				if (evt.getData().equals("tp_ok")) {
					final CameraView camera = (CameraView) screens.getPanel(20).getContent();
					// The size shown uses integer division by 1024. For example, 50,000 bytes of
					// image data appear as 48kB.
					final AlertDialog alert = new AlertDialog("tp_ok", strings.getText("%TXT_T_HAPPYIMG%"), strings.getText("%TXT_SENDTHISIMG%") + " (" + (camera.getDataSize() / 1024) + "kB)", "camera", 6, session.getNavigator(), null);
					// The preview is not focusable and is aligned with value 11. It is added
					// before layout so the dialog measures it.
					final SnapshotItem snapshot = new SnapshotItem("snapshot", (Image) evt.getExtra(), this);
					snapshot.setFocusable(false);
					snapshot.setAlignment(11);
					alert.addItem(snapshot);
					// Layout must run after addItem, with the dialog's content width, or the added
					// preview would not be part of the dialog's size.
					alert.layout(alert.getContentWidth());
					screens.getPopups().show(alert);
					return;
				}
				if (evt.getData().equals("imageok")) {
					final AlertDialog alert = new AlertDialog("imageok", strings.getText("%TXT_T_HAPPYIMG%"), strings.getText("%TXT_M_HAPPYIMG%"), "camera", 1, session.getNavigator(), null);
					final SnapshotItem snapshot = new SnapshotItem("snapshot", (Image) evt.getExtra(), this);
					snapshot.setFocusable(false);
					snapshot.setAlignment(11);
					alert.addItem(snapshot);
					alert.layout(alert.getContentWidth());
					screens.getPopups().show(alert);
					return;
				}
				return;
			}
			// TextField with id 2 only moves the focus; this check sits before the general
			// TextField branch further down, which never sees id 2 from a text field.
			if (evt.getSource() instanceof TextField && evt.getId() == 2) {
				if (evt.getSource().isFocusable())
					screens.focus(evt.getSource());
				return;
			}
			// While the invite panel shows, toggling a buddy check box only needs a repaint.
			// Elsewhere the silentlogin box raises a warning, and only when the option for it is
			// on and the box was just checked. The warning's answer is handled under
			// silent_warning, where answer 10 turns that option off.
			if (evt.getSource() instanceof CheckBox && evt.getId() == 1) {
				if (screens.isTabPanel("invite_buddy")) {
					screens.repaint();
					return;
				}
				if ("silentlogin".equals(evt.getSource().toString()) && session.getOptions().isShowSlw() && ((CheckBox) evt.getSource()).isChecked()) {
					final AlertDialog silent = new AlertDialog("silent_warning", strings.getText("%TXT_LOGIN_SILENT%"),
							strings.getText("%TXT_SILENT_WARNING%"), "warn", 7, this, null);
					screens.getPopups().show(silent);
				}
				return;
			}
			if (evt.getSource() instanceof SliderItem && evt.getId() == 1) {
				if (evt.getSource().isFocusable())
					screens.focus(evt.getSource());
				return;
			}
			// ChoiceField is checked inside this branch, so a choice reaches onChoiceChanged only
			// when it also passes the TextField test. showAddBuddy uses the same id 11 to run the
			// handler directly.
			if (evt.getSource() instanceof TextField) {
				// Id 1 on the add_buddy panel only needs a repaint.
				if (evt.getId() == 1 && screens.isTabPanel("add_buddy")) {
					screens.repaint();
					return;
				}
				if (evt.getSource() instanceof ChoiceField && evt.getId() == 11) {
					onChoiceChanged(evt);
				}
				return;
			}
			// The upload dialog's data is the Object array built in uploadImage, {image, key}. Id
			// 1 adds that image to the current chat and closes the dialog; id 2 only closes it.
			if (evt.getSource() instanceof ProgressBar && evt.getSource().toString().equals("img_upload_pb")) {
				if (evt.getId() == 1) {
					screens.addMessage(screens.getChatTabs().getCurrent(), ((Object[]) ((AlertDialog) evt.getSource().getContainer()).getData())[0], ((Object[]) ((AlertDialog) evt.getSource().getContainer()).getData())[1]);
					dialogs.close("img_upload");
					return;
				}
				if (evt.getId() == 2) {
					dialogs.close("img_upload");
				}
				return;
			}
			// A post in the lifestream list opens its details, unless the details panel already
			// shows. The post goes in as the fourth TabEvent argument, and command 119 reads it
			// back through getExtra.
			if (evt.getSource() instanceof LifestreamItem) {
				if (evt.getId() == 1 && !screens.isLifestreamPanel("lifestream_details") && evt.getData() != null && evt.getData() instanceof LifestreamPost) {
					evt = new TabEvent(screens, 119, null, evt.getData());
					continue;
				}
				return;
			}
			// Any event from an AlertAction asks the server event handler to reconnect, whatever
			// its id.
			if (evt.getSource() instanceof AlertAction) {
				eventHandler.reconnect();
				return;
			}
			// Contact tree events: id 32 activates the selected row, which may be a contact, a
			// group or a pending action. Id 33 only repaints.
			if (evt.getSource() == screens.getContactsView()) {
				if (evt.getId() == 32) {
					if (evt.getData() instanceof Contact) {
						final Contact buddy = (Contact) evt.getData();
						boolean start = true;

						if (buddy.getStatus() == AccountStatus.OFFLINE) {
							// only open chats with offline buddies if we can and want to receive them
							start = buddy.getKey().getClientInfo().allowsOfflineChat() && !settings.isHideOffline();
						}

						// When start is false, the activation of an offline buddy is simply
						// ignored, with no message.
						if (start)
							openChat(buddy);
						return;
					}
					if (evt.getData() instanceof ItemGroup) {
						// Activating a group row toggles its selection, the same as command 15.
						screens.getContactsView().toggleSelected();
						return;
					}
					if (evt.getData() instanceof PendingAction) {
						((PendingAction) evt.getData()).execute();
						return;
					}
				} else if (evt.getId() == 33) {
					screens.repaint();
				}
				return;
			}
			// Id 1 means a tab was selected. Its busy mark is cleared, lifestream promotion or
			// chat star marks are updated, and the focus moves back into the tab.
			if (evt.getSource() instanceof TabBar) {
				if (evt.getId() == 1) {
					final TwoLineTextItem ci = (TwoLineTextItem) evt.getData();
					ci.setBusy(false);
					final LifestreamController lifestream = session.getLifestream();
					if (lifestream != null && "lifestream".equals(ci.getId())) {
						lifestream.updatePromo();
					} else if (screens.getChatTabs() != null && ci.getData() instanceof ChatEntry) {
						// Every participant of a selected chat loses its star mark, so star marks
						// on contacts last until their chat is shown.
						final Enumeration participants = ci.getItems().elements();
						while (participants.hasMoreElements()) {
							((Contact) participants.nextElement()).setStarred(false);
						}
					}
					// back at the contact list, the chats open now count among the recent ones
					if (screens.getChatTabs() != null && "contactstree".equals(ci.getId())) {
						RecentChats.getInstance().refreshFromList();
					}
					// The tab's last focused child gets the focus; an empty tab takes the focus
					// itself.
					Component target = ci.getFocused();
					if (target == null)
						target = ci;
					screens.focus(target);
					return;
				}
				// Id 2 on the lifestream tab resets that tab to its main section without the true
				// flag the other selections use.
				if (evt.getId() == 2) {
					if ("lifestream".equals(((TwoLineTextItem) evt.getData()).getId())) {
						screens.selectTabPanel("lifestream", "lifestream_main", false);
					}
				}
				return;
			}
			// Any event from the emoticon picker becomes command 16, which sends or inserts the
			// selected emoticon.
			if (evt.getSource() instanceof EmoticonPicker) {
				evt = new TabEvent(screens, 16, null);
				continue;
			}
			// Id 41 from a quick text item stores its edited text at its index, but only while the
			// quick texts panel shows.
			if (evt.getSource() instanceof QuickTextItem && evt.getId() == 41) {
				if (screens.isTabPanel("quicktexts")) {
					final QuickTextItem qi = (QuickTextItem) evt.getSource();
					settings.setQuickText(qi.getIndex(), qi.getText());
				}
				return;
			}
			// Label events: a Message with id 11 only receives the focus. Id 1 is then tried
			// against panel states and button names in the order below, and the first match wins.
			if (evt.getSource() instanceof Label) {
				if (evt.getSource() instanceof Message && evt.getId() == 11) {
					screens.focus(evt.getSource());
				}

				// Buttons are told apart by their component name (toString); name checks come
				// before the ChatActionItem and Message checks further down.
				if (evt.getId() == 1) {
					// While quick texts show, any label activation is treated as a quick text,
					// whatever its name. Return panel 2, the same test command 81 uses, goes to
					// editing (command 80); otherwise the text is used (command 24).
					if (screens.isTabPanel("quicktexts")) {
						if (screens.getReturnPanel() == 2) {
							evt = new TabEvent(screens, 80, null);
							continue;
						}
						evt = new TabEvent(screens, 24, null);
						continue;
					}
					// While the file explorer shows, any label is a file entry from showFileTree
					// and goes to command 113.
					if (screens.isTabPanel("fileexplorer")) {
						evt = new TabEvent(screens, 113, null);
						continue;
					}
					if (evt.getSource().toString().equals("about")) {
						evt = new TabEvent(screens, 45, null);
						continue;
					}
					if (evt.getSource().toString().equals("gobtn")) {
						evt = new TabEvent(screens, 58, null);
						continue;
					}
					if (evt.getSource().toString().equals("signinbtn")) {
						// sign in from configuration panel
						evt = new TabEvent(screens, 79, null);
						continue;
					}
					// Before commenting, the emoticon picker is reset to the default category with
					// no target tab, so an emoticon chosen while commenting is inserted into the
					// composer and not into a chat tab.
					if (evt.getSource().toString().equals("add_comment_button")) {
						((EmoticonPicker) screens.findPanel("emoselect")).setCategory(ClientInfo.DEFAULT, null);
						evt = new TabEvent(screens, 121, ((Label) evt.getSource()).getData());
						continue;
					}
					// The like state is flipped locally and the label text updated before the
					// server is told. The new state then picks command 122 (like) or 123 (unlike),
					// with the post as data.
					if (evt.getSource().toString().equals("like_button")) {
						final Label like = (Label) evt.getSource();
						final LifestreamPost post = (LifestreamPost) like.getData();
						post.setLiked(!post.isLiked()); // toggle
						like.setText(strings.getText(post.isLiked() ? "%TXT_UNLIKE%" : "%TXT_LIKE%"));
						evt = new TabEvent(screens, post.isLiked() ? 122 : 123, post);
						continue;
					}
					if (evt.getSource().toString().equals("load_more_comments_button")) {
						evt = new TabEvent(screens, 124, ((Label) evt.getSource()).getData());
						continue;
					}
					if (evt.getSource().toString().equals("edit_quicktexts")) {
						// edit quick texts panel from general settings
						evt = new TabEvent(screens, 81, null);
						continue;
					}
					// Signing in from the splash forces the remember box on panel 10 to checked
					// before that panel shows.
					if (evt.getSource().toString().equals("login_btn")) {
						// sign in from splash
						((CheckBox) screens.getPanel(10).getContent().find("remember")).setChecked(true);
						screens.showPanel(10, true);
						return;
					}
					if (evt.getSource().toString().equals("create_ea_btn")) {
						// create button from signup screen
						evt = new TabEvent(screens, 62, null);
						continue;
					}
					// Matches both signbutton_net and signbutton_pres. The exact name picks which
					// form is saved, and a failed save stops here without signing in or out.
					if (evt.getSource().toString().startsWith("signbutton")) {
						// sign in or out from settings
						final boolean go = evt.getSource().toString().equals("signbutton_net") ? saveNetworkSettings() : savePresenceSettings();

						if (!go)
							return;

						final Label button = (Label) evt.getSource();
						// The button's data is the account that editAccount attached. Whether to
						// sign in or out is decided by comparing the button text with the
						// localized sign-in text that editAccount put there.
						final ContactItem key = (ContactItem) button.getData();
						if (key != null) {
							if (button.getText().equals(strings.getText("%TXT_SIGNIN%"))) {
								signIn(key);
							} else {
								// Clearing stored credentials before signing out is the same
								// sequence used by command 76 and by the signout dialog.
								if (key.getClientInfo().needsCleanup()) {
									session.clearCredentials(key);
								}

								session.getConnection().signOut(key);
								eventHandler.closeSession(key, true);
							}
						}

						screens.showSection("settings_accounts", "settings_accounts_main");
						return;
					}
					// Deletion goes through the session's navigator as command 67, which asks for
					// confirmation before anything is removed.
					if (evt.getSource().toString().equals("deletebutton_pres")) {
						// delete button from settings
						session.getNavigator().handleEvent(new TabEvent(session.getScreens(), 67, null));
						return;
					}
					// This check must come before the Message check below, because both test the
					// same chat state. It needs an unused action item, panel 0, a chat tab and a
					// connected state, and then leads to command 95.
					if (evt.getSource() instanceof ChatActionItem && !((ChatActionItem) evt.getSource()).isUsed() && screens.getCurrentPanel() == 0
							&& screens.getChatTabs().getCurrent().getData() instanceof ChatEntry && !screens.isDisconnected()) {
						evt = new TabEvent(screens, 95, null);
						continue;
					}
					// Activating a message in a connected chat opens the composer for that chat's
					// contact through command 22, which quotes the tab's last message.
					if (evt.getSource() instanceof Message && screens.getCurrentPanel() == 0 && screens.getChatTabs().getCurrent().getData() instanceof ChatEntry && !screens.isDisconnected()) {
						final Contact buddy = ((ChatEntry) screens.getChatTabs().getCurrent().getData()).getContact();
						evt = new TabEvent(screens, 22, buddy);
						continue;
					}
					if (evt.getSource().toString().equals("post_lifestream_button")) {
						((EmoticonPicker) screens.findPanel("emoselect")).setCategory(ClientInfo.DEFAULT, null);
						screens.getComposer().prepareForPost();
						screens.showPanel(1, true);
						return;
					}
					// The promo button's Integer data picks the target section: 1 opens the
					// add-account form, 2 the lifestream settings and 3 the account list. Other
					// values or non-Integer data do nothing.
					if (evt.getSource().toString().equals("promo_btn") && evt.getSource() instanceof Label) {
						final Object btn = ((Label) evt.getSource()).getData();
						if (btn instanceof Integer) {
							switch (((Integer) btn).intValue()) {
							case 1: {
								// preselect the first provider that supports lifestreams
								final ChoiceField providers = (ChoiceField) screens.findSettingsPanel("addaccount_ea").find("provider");
								final int cnt = providers.getModel().getItems().size();
								int index = 0;
								// The first provider that supports lifestreams is preselected; if
								// none does, index 0 stays. For example, with providers [A, B, C]
								// where only B and C qualify, B at index 1 is selected.
								for (int i = 0; i < cnt; i++) {
									if (((ClientInfo) providers.getModel().getValue(i)).supportsLifestream()) {
										index = i;
										break;
									}
								}
								providers.select(index);
								providers.update();
								screens.showSection("settings_accounts", "addaccount_ea");
								return;
							}
							case 2:
								screens.showSection("settings_lifestreams", "settings_lifestreams_main");
								return;
							case 3:
								screens.showSection("settings_accounts", "settings_accounts_main");
								break;
							default:
								break;
							}
						}
						return;
					}
				}
				return;
			}
			// Tapping a picture item starts picture selection, and so does command 90.
			if (evt.getSource() instanceof PictureItem) {
				selectPicture(evt);
				return;
			}
			// Id 23 from a chat tab becomes command 23 with the same data; that command sends the
			// text typed in the tab's input panel.
			if (evt.getSource() instanceof ToggleTab && evt.getId() == 23) {
				evt = new TabEvent(screens, 23, evt.getData());
				continue;
			}
			return;
		}
	}

	/**
	 * Handles events with no source. Ids 21 to 23 follow a language load, 31 to 35 concern
	 * emoticon packs, and 2 to 9 are composer actions. Ids 4 also arrives from commands 16 and 24,
	 * which send an emoticon or quick text through handleEvent with a null source.
	 */
	private void processChatInput(final TabEvent evt) {
		// Ids 23 and 22 both return to the previous panel and show a warning. Their texts differ:
		// not enough space versus a failed load.
		if (evt.getId() == 23) {
			screens.showPanel(screens.getReturnPanel(), true);
			dialogs.show(new AlertDialog("languagenospace", strings.getText("%TXT_ALERT%"), strings.getText("%TXT_LANG_NOSPACE%"),
					"warning", 0, this, null));
			return;
		}
		if (evt.getId() == 22) {
			screens.showPanel(screens.getReturnPanel(), true);
			dialogs.show(new AlertDialog("languagefailed", strings.getText("%TXT_ALERT%"), strings.getText("%TXT_LANGUAGE_FAILED%"),
					"warning", 0, this, null));
			return;
		}
		// The UI texts are refreshed first, then the connection is reset and strings, settings and
		// providers are reloaded. After that, a signed-in account goes to panel 10 and anyone else
		// to panel 24, where the logo animation restarts.
		if (evt.getId() == 21) {
			// language loaded, rebuild everything with the new texts
			screens.relocalize();
			screens.onShow();
			session.resetConnection();
			strings.reload();
			settings.load();
			session.initProviders();
			session.refreshDisplay();
			if (session.getAccount() != null) {
				screens.showPanel(10, false);
				return;
			}
			final Component logo = screens.getPanel(8).getContent().find("innerPanel").find("networks_logo");
			if (logo instanceof SnapshotItem) {
				((SnapshotItem) logo).restart();
			}
			screens.showPanel(24, true);
			return;
		}
		// The data is an int array whose first element is the space required and whose second is
		// the free space, both shown in kB by integer division. For example, {204800, 1048576}
		// reads 200 kB and 1024 kB.
		if (evt.getId() == 34) {
			final int[] sizes = (int[]) evt.getData();
			((ScrollText) screens.getPanel(17).getContent().find("scroll"))
					.setText("`c000000`" + strings.getText("%TXT_SURE_TO_DL%") + "\n\n"
					+ strings.getText("%TXT_SPACE_REQ%") + " " + (sizes[0] / 1024) + " kB\n"
					+ strings.getText("%TXT_FREE_SPACE%") + " " + (sizes[1] / 1024) + " kB");
			screens.showPanel(17, true);
			return;
		}
		// Ids 35 and 33 both return to the emoticon picker and explain why the pack is not
		// available or could not be stored.
		if (evt.getId() == 35) {
			screens.selectTabPanel("contactstree", "emoselect", true);
			dialogs.show(new AlertDialog("emopackna", strings.getText("%TXT_ALERT%"), strings.getText("%TXT_EMO_NA%"), "warning", 0, this,
					null));
			return;
		}
		if (evt.getId() == 33) {
			screens.selectTabPanel("contactstree", "emoselect", true);
			dialogs.show(new AlertDialog("rmsfull", strings.getText("%TXT_ALERT%"), strings.getText("%TXT_RMS_FULL%"), "warning", 0, this,
					null));
			return;
		}
		// Closes the emo_dl_started bubble opened by command 88 and clears the picker's
		// downloading state. The picker is then sent a sourceless id 2 event and laid out again,
		// so it rebuilds with the new pack.
		if (evt.getId() == 31) {
			dialogs.close("emo_dl_started");
			dialogs.show(new AutoDismissBubble("emosuccess", strings.getText("%TXT_EMO_DL_SUCCESS%"), "info", this, dialogs));
			((EmoticonPicker) screens.findPanel("emoselect")).setDownloading(false);
			((EmoticonPicker) screens.findPanel("emoselect")).handleEvent(new TabEvent(null, 2, null));
			((EmoticonPicker) screens.findPanel("emoselect")).layout();
			return;
		}
		// A failed download only clears the downloading state; the picker stays as it was.
		if (evt.getId() == 32) {
			((EmoticonPicker) screens.findPanel("emoselect")).setDownloading(false);
			dialogs.show(new AlertDialog("emofailed", strings.getText("%TXT_ALERT%"), strings.getText("%TXT_EMO_DL_FAILED%"), "warning", 0,
					this, null));
			return;
		}
		// The composer text is cleared only after sendMessage has read the recipient, key and
		// contact from the composer.
		if (evt.getId() == 4) {
			screens.showPanel(0, false);
			sendMessage((String) evt.getData(), screens.getComposer().getRecipient(), screens.getComposer().getKey(), screens.getComposer().getContact());
			screens.getComposer().setString("");
			return;
		}
		if (evt.getId() == 2) {
			screens.selectTabPanel("contactstree", "emoselect", true);
			return;
		}
		if (evt.getId() == 3) {
			screens.selectTabPanel("contactstree", "quicktexts", true);
			return;
		}
		// Cancelling the composer closes the current tab if it is a chat tab without children, and
		// selects the first tab in its place. The contact tree tab is never closed here. The
		// typing state is then switched off.
		if (evt.getId() == 5) {
			screens.getComposer().setString("");
			if (!"contactstree".equals(screens.getChatTabs().getCurrent().toString()) && screens.getChatTabs().getCurrent().getChildren().size() == 0) {
				screens.getChatTabs().close(screens.getChatTabs().getCurrent());
				screens.getChatTabs().select((TwoLineTextItem) screens.getChatTabs().getTabs().firstElement());
			}
			final String recipient = screens.getComposer().getRecipient();
			final Contact contact = screens.getComposer().getContact();
			// No recipient but a contact means a one-to-one composer. Otherwise the chat is looked
			// up by key and recipient: fewer than two participants switch off typing for its
			// contact, and a room chat switches it off for the whole entry.
			if (recipient == null && contact != null) {
				session.getConnection().setTyping(contact, false);
			} else {
				final ChatEntry entry = (ChatEntry) screens.findEntry(screens.getComposer().getKey(), recipient).getData();
				if (entry.getParticipants().size() < 2) {
					final Contact active = entry.getContact();
					if (active != null) {
						session.getConnection().setTyping(active, false);
					}
				} else if (entry.getRoom() != null) {
					session.getConnection().setTyping(entry, false);
				}
			}
			screens.showPanel(0, false);
			return;
		}
		// An empty text after trimming posts nothing. Either way the composer forgets the post and
		// the chat panel returns.
		if (evt.getId() == 6) {
			// comment on a lifestream post
			final String raw = (String) evt.getData();
			final String text = raw != null ? raw.trim() : null;
			if (!"".equals(text)) {
				final LifestreamPost post = screens.getComposer().getPost();
				screens.getComposer().setString("");
				session.getConnection().postComment(post.getSource(), post.getId(), text);
			}
			screens.getComposer().setPost(null);
			screens.showPanel(0, false);
			return;
		}
		// Discards the comment text and the post being commented on.
		if (evt.getId() == 7) {
			screens.getComposer().setString("");
			screens.getComposer().setPost(null);
			screens.showPanel(0, false);
			return;
		}
		if (evt.getId() == 8) {
			// post a status update to every connected account that supports it
			final String raw = (String) evt.getData();
			final String text = raw != null ? raw.trim() : null;
			screens.getComposer().setString("");
			screens.getComposer().setPost(null);
			if (!"".equals(text)) {
				for (int i = 0; i < contacts.size(); i++) {
					final ContactItem key = (ContactItem) contacts.elementAt(i);
					// A status update goes only to accounts whose state is 2 and whose provider
					// supports lifestreams. An empty text after trimming sends nothing.
					if (key.getState() == 2 && key.getClientInfo().supportsLifestream()) {
						session.getConnection().postStatus(key, text);
					}
				}
			}
			screens.showPanel(0, false);
			return;
		}
		// Clears the composer and returns to panel 0 without touching tabs or typing state.
		if (evt.getId() == 9) {
			screens.getComposer().setString("");
			screens.showPanel(0, false);
		}
	}

	/**
	 * Called with a loaded file's bytes and decoded image. Non-empty bytes raise a fileimageok
	 * confirmation whose data is {SyncHolder of the bytes, scaled image}. processLocalDialogEvent
	 * uses that data to upload to a chat or to the profile. Null or empty bytes show a failure and
	 * clear pendingItem.
	 */
	public final void onImageReceived(final byte[] bytes, final Image image) {
		if (bytes != null && bytes.length != 0) {
			final SyncHolder data = new SyncHolder(bytes);
			// A null image stays null. The preview and dialog then get no picture, and the profile
			// path shows the text for an unusable image.
			final Image scaled = image == null ? null : ThemeManager.fitToScreen(image);
			final AlertDialog alert;

			if (pendingItem instanceof ToggleTab) {
				// For a chat the message shows the file size with integer division. For example,
				// 30,720 bytes reads 30kB.
				final String msg = strings.getText("%TXT_SENDTHISIMG%") + " (" + (bytes.length / 1024) + "kB)";
				alert = new AlertDialog("fileimageok", strings.getText("%TXT_T_HAPPYIMG_FILE%"), msg, "camera", 1, session.getNavigator(), new Object[]{ data, scaled });
			} else {
				final String msg = (scaled == null) ? strings.getText("%TXT_M_NOHAPPYIMG%") : strings.getText("%TXT_M_HAPPYIMG%");
				alert = new AlertDialog("fileimageok", strings.getText("%TXT_T_HAPPYIMG_FILE%"), msg, "info", 1, session.getNavigator(), new Object[]{ data, scaled });
			}

			// The preview is laid out with the dialog's width before the dialog is shown.
			// pendingItem is kept on this path, because the answer handler still needs it.
			final SnapshotItem snapshot = new SnapshotItem("snapshot", scaled, this);
			snapshot.setFocusable(false);
			snapshot.setAlignment(11);
			alert.addItem(snapshot);
			alert.layout(alert.getContentWidth());
			screens.getPopups().show(alert);
			return;
		}
		screens.getPopups().show(new AlertDialog("fileimagefail", strings.getText("%TXT_T_FILE_NOT_LOADED%"), strings.getText("%TXT_FILE_NOT_LOADED%"),
				"warning", 0, this, null));
		pendingItem = null;
	}

	/**
	 * Rebuilds the file explorer list for node. An up entry with an empty title comes first when
	 * the node has a parent; a root node has no up entry and its title is left unchanged. The
	 * children follow in enumeration order, and a null enumeration leaves only the up entry.
	 */
	public final void showFileTree(final FileNode node) {
		final FormItem list = (FormItem) screens.findPanel("fileexplorer");
		list.removeAllItems();
		if (node.getParent() != null) {
			list.setTitle(node.getPath());
			addFileEntry("", node.getParent(), list, true);
		}

		final Enumeration elements = node.getChildren();
		// A null enumeration is tolerated, for example for a node whose children have not been
		// read.
		if (elements != null)
			while (elements.hasMoreElements()) {
				addFileEntry(null, (FileNode) elements.nextElement(), list, false);
			}

		// Shown inside the contact tree tab. Each entry uses this controller as navigator, so
		// activating it reaches the file explorer check in handleEvent and then command 113.
		screens.selectTabPanel("contactstree", "fileexplorer", true);
	}

	/**
	 * A null title uses the node name; parentEntry marks the parent ("up") entry, which gets its own
	 * icon.
	 */
	private void addFileEntry(final String title, final FileNode node, final StyledItem item, final boolean parentEntry) {
		final String text = title == null ? node.getName() : title;
		// The component id is the plain title, while the shown text carries an icon markup prefix:
		// up, picture or directory. Non-parent entries get two spaces after the icon.
		final Label entry = new Label(text, parentEntry ? "`idir_up`" : (node.isImage() ? "`ipic`  " : "`idir`  ") + text, this);
		// Command 113 reads this node back from the focused label to open it or show the image.
		entry.setData(node);
		entry.setFocusable(true);
		item.addItem(entry);
	}

	/**
	 * Runs the browser on its own thread when the device has file system support. Otherwise
	 * nothing happens and the user gets no message.
	 */
	private void openFileBrowser() {
		if (FileBrowser.isFileSystemSupported()) {
			new FileBrowserThread(this).start();
		}
	}

	/**
	 * Reacts to a change of the provider choice (account forms) or the buddysession choice
	 * (add-buddy form). It relabels and prefills the username field, clears the password on the
	 * network edit form, and shows the login fields or rebuilds the group list.
	 */
	private void onChoiceChanged(final TabEvent evt) {
		final ChoiceField choice = (ChoiceField) evt.getSource();
		if (choice.toString().equals("provider") || choice.toString().equals("buddysession")) {
			final Component form = choice.getContainer();
			ClientInfo provider = null;
			if (choice.toString().equals("provider")) {
				// find the provider whose label is part of the selected text
				final Enumeration providers = ClientInfo.all();
				while (providers.hasMoreElements()) {
					final ClientInfo next = (ClientInfo) providers.nextElement();
					// The provider is found by a case-insensitive substring match of its label
					// inside the selected text; the first match in ClientInfo.all() wins.
					if (((String) evt.getData()).toLowerCase().indexOf(next.getLabel().toLowerCase()) != -1) {
						provider = next;
						break;
					}
				}
			} else {
				// For buddysession, the provider is that of the account object stored as the
				// choice's selected value.
				provider = ((ContactItem) choice.getModel().getSelected()).getClientInfo();
			}
			if (provider != null) {
				// The key is built from the provider's uppercased toString, for example
				// "%TXT_IDNAME_ABC%". When getText returns the key unchanged, the email or default
				// identity label is used.
				final String idKey = "%TXT_IDNAME_" + provider.toString().toUpperCase() + "%";
				String idName = strings.getText(idKey);
				if (idName.equals(idKey)) {
					idName = strings.getText(provider.usesEmail() ? "%TXT_EMAIL%" : "%TXT_IDNAME_DEFAULT%");
				}
				final String defKey = "%TXT_DEFID_" + provider.toString().toUpperCase() + "%";
				String defId = strings.getText(defKey);
				// An untranslated default-id key means no default, so the username becomes empty.
				if (defId.equals(defKey)) {
					defId = "";
				}
				((TextField) form.find("username")).setLabel(idName);
				// On the network edit form a typed username is kept, and only an empty one
				// receives the default. Elsewhere every change overwrites the username with the
				// default id.
				if (!screens.isSettingsPanel("edit_network") || ((TextField) form.find("username")).getValue().equals("")) {
					((TextField) form.find("username")).setValue(defId);
				}
			}
			if (screens.isSettingsPanel("edit_network")) {
				((TextField) form.find("password")).setValue("");
			}
			if (choice.toString().equals("provider")) {
				// The password, username and optional sign-in button become visible once a
				// provider is selected; they are never hidden again here.
				if (choice.getModel().getSelected() != null) {
					final StyledItem parent = (StyledItem) choice.getContainer();
					parent.find("password").setVisible(true);
					parent.find("username").setVisible(true);
					final Component signIn = parent.find("signinbtn");
					if (signIn != null) {
						signIn.setVisible(true);
					}
				}
				screens.repaint();
			}
			if (choice.toString().equals("buddysession")) {
				final ChoiceField groups = (ChoiceField) screens.findPanel("add_buddy").find("buddygroup");
				// The group list is rebuilt from the chosen account's groups. The first group is
				// selected and the list shown; an account with no groups hides the list.
				groups.getModel().clear();
				final Enumeration entries = ((ContactItem) choice.getModel().getSelected()).getGroups();
				while (entries.hasMoreElements()) {
					final GroupEntry group = (GroupEntry) entries.nextElement();
					groups.getModel().add(group.getName(), group);
				}
				if (groups.getModel().getItems().size() > 0) {
					groups.select(0);
					groups.setVisible(true);
					return;
				}
				groups.setVisible(false);
			}
		}
	}

	/**
	 * Sends text to a chat found by recipient, then by contact id, or else a new tab. Afterwards
	 * it switches off the typing state and focuses the current tab. Text that is empty after
	 * filtering and trimming is not sent, but typing is still switched off.
	 */
	private void sendMessage(final String msg, final String user, final ContactItem key, final Contact contact) {
		String text = msg;
		final ClientInfo provider = key.getClientInfo();
		if (provider != null && provider.needsFiltering())
			text = TextFilter.forProvider(provider).apply(text);

		if (text.trim().length() > 0) {
			TwoLineTextItem entryItem = null;

			if (user != null) {
				entryItem = screens.findEntry(key, user);
			}

			// Lookup order: first the given user (a room or chat name), then the contact's id. A
			// new tab is created only when both fail; for example, a first message to contact
			// "bob" with no open chat adds a tab named "bob".
			if (entryItem == null) {
				entryItem = screens.findEntry(key, contact.getId());
			}

			if (entryItem == null) {
				entryItem = screens.addEntry(contact.getId(), contact.getKey(), contact.getDisplayName());
			}

			session.getConnection().sendMessage((ChatEntry) entryItem.getData(), text);
			// The sent text is handed to the screen as pending for that tab before the tab is
			// selected.
			screens.setPendingText(text, entryItem);
			screens.getChatTabs().select(entryItem);
		}

		// Same typing rule as cancelling the composer. With a non-null user, the chat is looked up
		// again by key and user.
		if (user == null && contact != null) {
			session.getConnection().setTyping(contact, false);
		} else {
			final ChatEntry entry = (ChatEntry) screens.findEntry(key, user).getData();

			if (entry.getParticipants().size() < 2) {
				final Contact active = entry.getContact();

				if (active != null) {
					session.getConnection().setTyping(active, false);
				}
			} else if (entry.getRoom() != null) {
				session.getConnection().setTyping(entry, false);
			}
		}

		screens.focus(screens.getChatTabs().getCurrent().getFocused());
	}

	/**
	 * Opens or reuses a one-to-one chat with bud. The loop does not stop at a match, so if several
	 * chats match, the last one in screens.getChats() is used.
	 */
	private void openChat(final Contact bud) {
		TwoLineTextItem chat = null;

		final Enumeration tabs = screens.getChats().elements();
		while (tabs.hasMoreElements()) {
			final ChatEntry entry = (ChatEntry) tabs.nextElement();

			// A chat matches when it is not a room, shares the account object and has the buddy's
			// id as name, or when its only participant is that id.
			if ((entry.getKey() == bud.getKey() && entry.getRoom() == null && entry.getName().equals(bud.getId()))
					|| (entry.getParticipants().size() == 1 && entry.getParticipants().firstElement().equals(bud.getId()))) {
				chat = entry.getTab();
			}
		}

		// An existing chat is selected and any popup dismissed; the composer and typing state are
		// left alone.
		if (chat != null) {
			// chat is already open
			screens.getChatTabs().select(chat);
			dialogs.dismiss(true);
			return;
		}

		// A lifestream post by the buddy is looked up only when lifestreams are enabled. A found
		// post forces the tab path below even without direct text input.
		final LifestreamPost post = settings.isLifestream() ? MessengerApp.getInstance().getLifestream().findPost(bud) : null;

		// Without direct text input the composer opens with an empty quote and typing is switched
		// on. Otherwise a tab is added and focused so the user can type in it.
		if (!session.getOptions().isDirectTextInput() && post == null) {
			// go to the chat panel
			screens.getComposer().open(bud.getKey(), bud, null);
			screens.getComposer().setQuote("");
			screens.showPanel(1, true);
			session.getConnection().setTyping(bud, true);
		} else {
			final TwoLineTextItem tab = screens.addEntry(bud.getId(), bud.getKey(), bud.getDisplayName());
			screens.setPendingText(null, tab);
			screens.getChatTabs().select(tab);
			screens.focus(tab);
		}

		((EmoticonPicker) screens.findPanel("emoselect")).setCategory(bud.getKey().getClientInfo(), null);
	}

	/**
	 * Dispatches numbered screen commands by comparing the id in one else-if chain. Several ids
	 * are shared by two labels or forms, and a few return early from inside a branch. Id 999
	 * resets diagnostics before the chain is reached.
	 */
	private void processLocalEvent(final TabEvent evt) {
		if (evt.getId() == 999) {
			Diagnostics.reset();
			return;
		}
		final int cmd = evt.getId();
		if (cmd == 107) {
			screens.showPanel(22, true);
		} else if (cmd == 104) {
			screens.showPanel(23, true);
		} else if (cmd == 105) {
			// submit diagnostics
			final String build = strings.getSetting("build");
			final String version = AppMIDlet.getInstance().getAppProperty("MIDlet-Version") + "-" + build;
			final String deviceModel = strings.getSetting("device");
			final String memoryTotal = Integer.toString(session.getOptions().getTotalMemory());
			final String memoryFree = Integer.toString(session.getOptions().getFreeMemory());
			session.getLocaleService().sendDiagnostics(deviceModel, version, memoryTotal, memoryFree);
			screens.showPanel(6, true);
			session.startConnectionTest();
		} else if (cmd == 103) {
			// Calls deleteLast on the input panel of a direct input chat tab; other tabs ignore
			// the command.
			final TwoLineTextItem chatTab = screens.getChatTabs().getCurrent();
			if (chatTab instanceof ToggleTab) {
				((ToggleTab) chatTab).getInputPanel().deleteLast();
			}
		} else if (cmd == 113) {
			// The focused label's data is the FileNode set by addFileEntry. An image first returns
			// to where selection started and is then shown for confirmation. Any other node is
			// opened by the browser. A focus that is not a label, or a label without data, does
			// nothing.
			final Component item = screens.getFocused();
			final FileNode image;
			if (item != null && item instanceof Label && (image = (FileNode) ((Label) item).getData()) != null) {
				if (image.isImage()) {
					returnFromFileBrowser();
					FileBrowser.getInstance().showImage(image);
					return;
				}
				FileBrowser.getInstance().open(image);
			}
		} else if (cmd == 12) {
			// Commands 12 and 13 are the two answers of the picture source chooser from
			// selectPicture: camera or file.
			dialogs.dismiss(true);
			openCamera(evt);
		} else if (cmd == 13) {
			dialogs.dismiss(true);
			openFileBrowser();
		} else if (cmd == 114) {
			// Cancelling the browser also forgets the tab, so a later image is not sent to that
			// chat.
			returnFromFileBrowser();
			pendingItem = null;
		} else if (cmd == 115) {
			// Refresh: the cached children of the current directory are dropped so that reopening
			// it reads them again. Files and a null current node are ignored.
			final FileNode node = FileBrowser.getInstance().getCurrent();
			if (node != null && node.isDirectory()) {
				node.removeChildren();
				FileBrowser.getInstance().open(node);
			}
		} else if (cmd == 87) {
			((CameraView) screens.getPanel(15).getContent()).release();
			screens.showPanel(screens.getReturnPanel(), true);
		} else if (cmd == 93) {
			((CameraView) screens.getPanel(15).getContent()).capture("imageok");
		} else if (cmd == 92) {
			((CameraView) screens.getPanel(20).getContent()).release();
			screens.showPanel(screens.getReturnPanel(), true);
		} else if (cmd == 91) {
			((CameraView) screens.getPanel(20).getContent()).capture("tp_ok");
		} else if (cmd == 86) {
			screens.showPanel(14, true);
		} else if (cmd == 85) {
			screens.showPanel(screens.getReturnPanel(), true);
		} else if (cmd == 112) {
			dialogs.dismiss(true);
			if (session.isSyncing()) {
				dialogs.show(new AlertDialog("updatemessage", strings.getText("%TXT_UPDT_T%"), strings.getText("%TXT_UPDTAV%"), "info", 2, this, null));
			} else {
				dialogs.show(new AlertDialog("noupdate", strings.getText("%TXT_UPDT_T%"), strings.getText("%TXT_NUPDTAV%"), "info", 0, this, null));
			}
		} else if (cmd == 109) {
			final TextField usernameField = (TextField) screens.getPanel(14).getContent().find("username");
			final String loginName = usernameField.getValue().trim();
			// The trimmed login name must be 5 to 20 characters inclusive. For example, "abcd" is
			// rejected and "abcde" accepted.
			if (loginName.length() >= 5 && loginName.length() <= 20) {
				screens.showPanel(screens.getReturnPanel(), true);
				// ask the server to mail the password
				final Vector requests = MessengerApp.getInstance().getPendingRequests();
				requests.removeAllElements();
				MessengerApp.getInstance().resetConnection();
				requests.addElement(MessengerApp.getInstance().getConnection().requestPassword(loginName));
				final AlertDialog alert = new AlertDialog("ea_forgot_go", strings.getText("%TXT_FORGOTMAILSENT%"), strings.getText("%TXT_FORGOTMAILSENT_M%"), "info", 0, this, null);
				screens.getPopups().show(alert);
			} else {
				final AlertDialog alert = new AlertDialog("", strings.getText("%TXT_INVALIDENTRY%"), strings.getText("%TXT_LOGINNAME_LENGTH%"), "warning", 0, this, null);
				screens.getPopups().show(alert);
			}
		} else if (cmd == 83) {
			screens.showPanel(10, true);
		} else if (cmd == 84) {
			screens.showPanel(9, true);
			screens.focus(screens.getPanel(9).getContent().find("username"));
		} else if (cmd == 101) {
			dialogs.dismiss(true);
			final AlertDialog alert = new AlertDialog("ea_choice", strings.getText("%TXT_EBUDDYACCOUNT%"), strings.getText("%TXT_SUREID%"), "info", 1, this, null);
			screens.getPopups().show(alert);
		} else if (cmd == 77) {
			resendRequests();
		} else if (cmd == 75) {
			dialogs.dismiss(true);
			final ContactItem active = screens.getAccountsList().getSelected();
			if (active != null) {
				signIn(active);
			}
			screens.repaint();
		} else if (cmd == 76) {
			dialogs.dismiss(true);
			final ContactItem active = screens.getAccountsList().getSelected();
			if (active != null) {
				if (active.getClientInfo().needsCleanup()) {
					session.clearCredentials(active);
				}
				session.getConnection().signOut(active);
				eventHandler.closeSession(active, true);
			}
			screens.repaint();
		} else if (cmd == 79) {
			dialogs.dismiss(true);
			if (addNetwork(false)) {
				screens.showPanel(12, true);
				screens.getAccountsList().refresh();
			}
		} else if (cmd == 69) {
			screens.getAccountsList().setPendingKey(null);
			dialogs.dismiss(true);
			screens.showSection("settings_accounts", "settings_accounts_main");
			screens.updateSoftKeys();
			final TextField username = (TextField) screens.findSettingsPanel("addaccount_ea").find("username");
			username.setValue("");
			username.setValidationState(2);
			((TextField) screens.findSettingsPanel("addaccount_ea").find("password")).setValue("");
			final ChoiceField providers = (ChoiceField) screens.findSettingsPanel("addaccount_ea").find("provider");
			providers.select(0);
			providers.update();
		} else if (cmd == 66) {
			dialogs.dismiss(true);
			screens.showSection("settings_accounts", "addaccount_ea");
			final ChoiceField providers = (ChoiceField) screens.findSettingsPanel("addaccount_ea").find("provider");
			if (evt.getData() instanceof ClientInfo) {
				providers.selectItem(evt.getData());
				providers.update();
			}
			final ContactItem pending = screens.getAccountsList().getPendingKey();
			if (pending != null && pending.getUserName() != null) {
				((TextField) screens.findSettingsPanel("addaccount_ea").find("username")).setValue(pending.getUserName());
			}
			screens.focus(providers);
			screens.showSection("settings_accounts", "addaccount_ea");
		} else if (cmd == 67) {
			dialogs.dismiss(true);
			// ask before removing the account from the list
			final ContactItem active = screens.getAccountsList().getSelected();
			if (active != null) {
				final String username = active.getDisplayName();
				final String message = strings.getText("%TXT_SURETOREMOVE%") + "\n" + username;
				dialogs.show(new AlertDialog("remove_account", strings.getText("%TXT_T_SURETOREMOVE%"), message, "warning", 1, this, active));
			}
		} else if (cmd == 63) {
			dialogs.dismiss(true);
			addNetwork(false);
		} else if (cmd == 64) {
			dialogs.dismiss(true);
			final ContactItem pending = screens.getAccountsList().getPendingKey();

			if (pending != null) {
				pending.setAutoLogin(false);
				session.removeEntry(pending);
				session.getConnection().removeAccount(pending);
				screens.getAccountsList().setPendingKey(null);
			}

			addNetwork(true);
		} else if (cmd == 57) {
			Analytics.getInstance().track("minimize");
			dialogs.dismiss(true);
			// Passing null to Display.setCurrent asks the platform to move the MIDlet to the
			// background.
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(null); // minimize
		} else if (cmd == 3) {
			dialogs.dismiss(true);
			// A configured survey takes priority over the normal exit dialog and its offer.
			if (session.getSurveyUrl() != null) {
				// show survey exit dialog
				final String msg = strings.getText("%TXT_SURVEYSIGNOUT%") + " '" + session.getSurveyName() + "'. " + strings.getText("%TXT_PARTICIPATE%");
				dialogs.show(new AlertDialog("surveyexit", strings.getText("%TXT_T_SURETOSIGNOUT%"), msg, "warning", 1, this, null));
				return;
			}
			// show exit dialog, with an offer if there is one
			final Offer offer = session.getOfferManager().getOffer(1);
			// With an offer, the exit dialog uses type 8 and keeps the offer as data. Offer type 0
			// adds a text view and type 1 an image view; other types add nothing. Answer 11 in the
			// exit handler then shows the offer.
			final AlertDialog alert = new AlertDialog("exit", strings.getText("%TXT_T_SURETOSIGNOUT%"), strings.getText("%TXT_SURETOSIGNOUT%"), "warning", offer == null ? 1 : 8, this, offer);
			if (offer != null) {
				if (offer.getType() == 0) {
					final OfferTextView offerView = new OfferTextView(offer);
					offerView.setWidth(alert.getContentWidth());
					alert.addItem(offerView);
				} else if (offer.getType() == 1) {
					final OfferImageView offerView = new OfferImageView(offer);
					offerView.setWidth(alert.getContentWidth());
					alert.addItem(offerView);
				}
			}
			dialogs.show(alert);
		} else if (cmd == 54) {
			dialogs.dismiss(true);
			dialogs.show(new AlertDialog("terminate", strings.getText("%TXT_T_SURETOSIGNOUT%"), strings.getText("%TXT_SURETOSIGNOUT%"),
					"warning", 1, this, null));
		} else if (cmd == 4) {
			screens.dispatchFire();
		} else if (cmd == 5) {
			dialogs.setOverlay(null);
		} else if (cmd == 8 || cmd == 9 || cmd == 6 || cmd == 7 || cmd == 53 || cmd == 10 || cmd == 11) {
			processLocalDialogEvent(evt);
		} else if (cmd == 2) {
			editAccount(evt);
		} else if (cmd == 78) {
			dialogs.dismiss(true);
			openChat((Contact) evt.getExtra());
		} else if (cmd == 22) {
			final TwoLineTextItem tab = screens.getChatTabs().getCurrent();
			final ChatEntry entry = (ChatEntry) tab.getData();
			Contact buddy = null;
			if (evt.getData() instanceof Contact) {
				buddy = (Contact) evt.getData();
			}
			// Room chats use the room as subject and others their name; commands 29 and 40 use the
			// same rule.
			final String subject = entry.getRoom() == null ? entry.getName() : entry.getRoom();
			screens.getComposer().open(entry.getKey(), buddy, subject);
			// Assumes the tab has at least one child, since lastElement is read unguarded.
			final Component last = (Component) tab.getChildren().lastElement();
			final String quote = last instanceof Message ? ((Message) last).getText() : "";
			screens.getComposer().setQuote(quote);
			((EmoticonPicker) screens.findPanel("emoselect")).setCategory(entry.getKey().getClientInfo(), null);
			screens.showPanel(1, true);
			if (entry.getParticipants().size() < 2) {
				final Contact active = entry.getContact();
				if (active != null) {
					session.getConnection().setTyping(active, true);
				}
				return;
			}
			if (entry.getRoom() != null) {
				session.getConnection().setTyping(entry, true);
			}
		} else if (cmd == 14) {
			screens.loadSettings();
			screens.showSection("settings_general", "settings_general_main");
		} else if (cmd == 15) {
			screens.getContactsView().toggleSelected();
		} else if (cmd == 17) {
			// The picker's target tab says where it was opened from. A null target returns to the
			// composer on panel 1; otherwise that tab is selected again.
			final TwoLineTextItem chatTab = ((EmoticonPicker) screens.getFocused()).getTargetTab();
			if (chatTab == null) {
				screens.selectTabPanel("contactstree", "contactstree_main", false);
				screens.showPanel(1, true);
				return;
			}
			screens.selectTabPanel("contactstree", "contactstree_main", false);
			((TabBar) screens.getPanel(0).getContent()).select(chatTab);
		} else if (cmd == 16) {
			// send emoticon to chat window
			final String emo = ((EmoticonPicker) screens.getFocused()).getSelectedEmoticon();
			final TwoLineTextItem chatTab = ((EmoticonPicker) screens.getFocused()).getTargetTab();
			if (chatTab == null) {
				// from standard chat emo icon
				screens.getComposer().insert(emo);
				screens.selectTabPanel("contactstree", "contactstree_main", false);
				screens.showPanel(1, true);
				return;
			}
			// from chat tab pane emo icon
			screens.selectTabPanel("contactstree", "contactstree_main", false);
			((TabBar) screens.getPanel(0).getContent()).select(chatTab);
			// A direct input chat tab gets the emoticon appended to its input field. Otherwise it
			// is sent at once as a message through the sourceless id 4 path.
			if (chatTab instanceof ToggleTab && session.getOptions().isDirectTextInput()) {
				// append emoticon
				((ToggleTab) chatTab).getInputPanel().append(emo);
				screens.showPanel(0, false);
				screens.focus(chatTab.getFocused());
				return;
			}
			handleEvent(new TabEvent(null, 4, emo));
		} else if (cmd == 102) {
			// Back from panel 2 goes to the general settings main section, and from anywhere else
			// to the return panel.
			if (screens.getCurrentPanel() == 2) {
				screens.showSection("settings_general", "settings_general_main");
				return;
			}
			screens.showPanel(screens.getReturnPanel(), true);
		} else if (cmd == 19) {
			saveGeneralSettings();
		} else if (cmd == 20) {
			addBuddy();
		} else if (cmd == 21) {
			screens.selectTabPanel("contactstree", "contactstree_main", true);
		} else if (cmd == 25) {
			setQuickTextsReorder(false);
			screens.selectTabPanel("contactstree", "contactstree_main", false);
			screens.showPanel(screens.getReturnPanel(), true);
		} else if (cmd == 24) {
			// quick text with one click to chat message field
			Analytics.getInstance().track("qtext");
			final String quickText = ((Label) screens.getFocused()).getText();
			// Return panel 1 means quick texts were opened from the composer: the remembered tab
			// is reselected and the text inserted into the composer. Otherwise the text goes into
			// a direct input tab or is sent at once.
			if (screens.getReturnPanel() == 1) {
				// quick text from chat panel
				screens.selectTabPanel("contactstree", "contactstree_main", false);

				if (previousItem != null) {
					screens.getChatTabs().select(previousItem);
				}

				screens.getComposer().insert(quickText);
				screens.showPanel(screens.getReturnPanel(), true);
				return;
			}
			screens.selectTabPanel("contactstree", "contactstree_main", false);
			if (previousItem != null) {
				screens.getChatTabs().select(previousItem);

				if (previousItem instanceof ToggleTab && session.getOptions().isDirectTextInput()) {
					// append to chat window
					((ToggleTab) previousItem).getInputPanel().append(quickText);
					screens.getChatTabs().select(previousItem);
					screens.showPanel(0, false);
					screens.focus(previousItem.getFocused());
					return;
				}
			}

			// send quick text
			handleEvent(new TabEvent(null, 4, quickText));
		} else if (cmd == 80) {
			((QuickTextItem) screens.getFocused()).edit();
		} else if (cmd == 26) {
			showProfile(evt);
		} else if (cmd == 90) {
			selectPicture(evt);
		} else if (cmd == 27) {
			// Closing the profile clears the picture request so a late reply does not change it,
			// then reselects the tab remembered by showProfile.
			final StyledItem profile = screens.findPanel("profile");
			((PictureItem) profile.find("picture")).setRequestedUrl(null);
			screens.selectTabPanel("contactstree", "contactstree_main", true);
			screens.getChatTabs().select(previousItem);
		} else if (cmd == 29) {
			final ChatEntry entry = (ChatEntry) screens.getChatTabs().getCurrent().getData();
			final String subject = entry.getRoom() == null ? entry.getName() : entry.getRoom();
			screens.getComposer().open(entry.getKey(), null, subject);
			dialogs.dismiss(false);
			((EmoticonPicker) screens.findPanel("emoselect")).setCategory(entry.getKey().getClientInfo(), entry.getTab());
			screens.selectTabPanel("contactstree", "emoselect", true);
		} else if (cmd == 40) {
			final ChatEntry entry = (ChatEntry) screens.getChatTabs().getCurrent().getData();
			final String subject = entry.getRoom() == null ? entry.getName() : entry.getRoom();
			screens.getComposer().open(entry.getKey(), null, subject);
			dialogs.dismiss(false);
			previousItem = screens.getChatTabs().getCurrent();
			screens.selectTabPanel("contactstree", "quicktexts", true);
		} else if (cmd == 30) {
			dialogs.dismiss(false);
			final ChatEntry entry = (ChatEntry) screens.getChatTabs().getCurrent().getData();
			session.getConnection().sendNudge(entry);
			screens.addMessage(screens.getChatTabs().getCurrent(), "`c808080`" + strings.getText("%TXT_YOUSENTNUDGE%"), null);
			screens.repaint();
		} else if (cmd == 32) {
			dialogs.dismiss(false);
			final TwoLineTextItem tab = screens.getChatTabs().getCurrent();
			final ChatEntry entry = (ChatEntry) tab.getData();

			if (tab instanceof ToggleTab) {
				final ToggleTab toggleTab = (ToggleTab) tab;
				if (toggleTab.isToggled()) {
					// if there is an opened options panel, close it
					toggleTab.setToggled(false);
				}

				if (toggleTab.isGroupChat()) {
					RecentChats.getInstance().addChat(entry.getContact());
				}
			}

			if (entry.getKey().getClientInfo().needsLeave() || entry.getRoom() != null) {
				session.getConnection().leaveChat(entry);
			}

			screens.getChats().removeElement(entry);
			screens.getChatTabs().close(screens.getChatTabs().getCurrent());
		} else if (cmd == 33) {
			showAddBuddy(evt);
		} else if (cmd == 34) {
			dialogs.dismiss(false);
			final Contact bud = (Contact) evt.getExtra();
			final AlertDialog alert = new AlertDialog("delete", strings.getText("%TXT_T_SURETODELETE%"), strings.getText("%TXT_SURETODELETE%") + "\n" + bud.getId(), "warning", 1, this, bud);
			dialogs.show(alert);
		} else if (cmd == 35) {
			dialogs.dismiss(false);
			final Contact bud = (Contact) evt.getExtra();

			bud.setBlocked(!bud.isBlocked());
			session.getConnection().updateBlocked(bud);
			screens.repaint();
		} else if (cmd == 31) {
			showInvitePanel();
		} else if (cmd == 37) {
			// Back from the invite panel: to the remembered chat tab when there was one, or to the
			// contact tree main section.
			if (!previousItem.toString().equals("contactstree")) {
				screens.selectTabPanel("contactstree", "contactstree_main", false);
				screens.getChatTabs().select(previousItem);
				return;
			}
			screens.selectTabPanel("contactstree", "contactstree_main", true);
		} else if (cmd == 36) {
			// Invitations are sent first, so sendInvitations can still read the checked boxes and
			// previousItem before the tab changes.
			sendInvitations();
			screens.selectTabPanel("contactstree", "contactstree_main", false);
			screens.getChatTabs().select(previousItem);
		} else if (cmd == 38) {
			screens.showPanel(4, true);
		} else if (cmd == 39) {
			screens.showPanel(screens.getReturnPanel(), true);
		} else if (cmd == 41) {
			// show the participants of the chat
			dialogs.dismiss(false);
			final TwoLineTextItem tglTab = screens.getChatTabs().getCurrent();
			final ChatEntry entry = (ChatEntry) tglTab.getData();
			// The participant view's first element is the scroll text that receives the list. Each
			// participant shows its display name when the buddy list knows them, otherwise the raw
			// username.
			final ScrollText participants = (ScrollText) entry.getParticipantView().firstElement();
			final StringBuffer sb = new StringBuffer("`c0`" + strings.getText("%TXT_PARTICIPANTS%") + "\n\n");

			final Enumeration names = entry.getParticipants().elements();
			while (names.hasMoreElements()) {
				final String username = (String) names.nextElement();
				final Contact contact = session.getBuddyList().findItem(username, entry.getKey());
				sb.append(contact == null ? username : contact.getDisplayName());
				sb.append('\n');
			}
			participants.setText(sb.toString());

			// The tab's children are swapped for the participant view; command 42 swaps the
			// message vector back in and clears the input panel's participants flag.
			tglTab.setChildren(entry.getParticipantView());
			final ChildPanel inputPanel = ((ToggleTab) tglTab).getInputPanel();
			if (inputPanel != null) {
				inputPanel.setParticipantsShown(true);
			}
			screens.getChatTabs().updateScrollLayout();
			screens.focus(participants);
			tglTab.scrollTo(0);
			tglTab.layout();
		} else if (cmd == 42) {
			// back from the participants to the messages
			final TwoLineTextItem tglTab = screens.getChatTabs().getCurrent();
			final Vector messages = ((ChatEntry) tglTab.getData()).getMessages();
			tglTab.setChildren(messages);
			final ChildPanel inputPanel = ((ToggleTab) tglTab).getInputPanel();
			if (inputPanel != null) {
				inputPanel.setParticipantsShown(false);
			}
			screens.getChatTabs().updateScrollLayout();
			screens.focus(tglTab.getFocused());
		} else if (cmd == 45) {
			// About from general settings opens a settings section; elsewhere the credits panel
			// gets its focus and layout before it is shown.
			if (screens.getCurrentPanel() == 2) {
				// about from general settings
				screens.showSection("settings_general", "aboutpanel");
				return;
			}
			final ScrollText credits = (ScrollText) screens.getPanel(3).getContent().find("text");
			screens.getPanel(3).setFocus(credits);
			screens.getPanel(3).getContent().layout();
			screens.showPanel(3, true);
		} else if (cmd == 46) {
			showSmsPanel(evt);
			Analytics.getInstance().track("smsinvite");
		} else if (cmd == 47) {
			session.startConnectionTest();
			screens.showPanel(6, true);
		} else if (cmd == 48) {
			// Stopping the test also cancels the locale service and drops the connection entirely,
			// so the next action must create a new one.
			session.stopConnectionTest();
			session.getLocaleService().cancel();
			final ServerConnection con = session.getConnection();
			if (con != null) {
				con.stop(true);
			}
			session.setConnection(null);
			final AlertDialog alert = new AlertDialog("connTestFailed", strings.getText("%TXT_CT_FAILED1%"), strings.getText("%TXT_CT_FAILED2%"), "warning", 5, this, null);
			dialogs.show(alert);
		} else if (cmd == 49) {
			screens.showPanel(7, true);
		} else if (cmd == 51) {
			// The language chosen on panel 7 is confirmed by showing its label text;
			// confirmlanguage maps the same selected index to a language code.
			final ChoiceField languages = (ChoiceField) screens.getPanel(7).getContent().find("language");
			final Label selected = (Label) languages.getModel().getItems().elementAt(languages.getModel().getSelectedIndex());
			final AlertDialog alert = new AlertDialog("confirmlanguage", strings.getText("%TXT_SURE%"), selected.getText(), "question", 2, this, null);
			dialogs.show(alert);
		} else if (cmd == 52) {
			session.getLocaleService().cancel();
			screens.showPanel(7, true);
		} else if (cmd == 50) {
			dialogs.dismiss(false);
			// If platformRequest throws, the exception is swallowed and quit is skipped, because
			// both calls sit in the same try block.
			try {
				AppMIDlet.getInstance().platformRequest("http://m.messenger.example");
				session.quit();
			} catch (Exception e) {
			}
		} else if (cmd == 55) {
			// Commands 55 and 56 both clear the disconnected mark. Command 55 logs out and lets
			// the event handler clean up; command 56 closes each account session itself.
			screens.setDisconnected(false);
			session.getConnection().logout();
			eventHandler.handleDisconnect();
		} else if (cmd == 56) {
			screens.setDisconnected(false);
			// close all sessions
			while (!contacts.isEmpty()) {
				// removeEntry must take the key out of contacts, or this loop never ends.
				final ContactItem key = (ContactItem) contacts.firstElement();
				eventHandler.closeSession(key, false);
				session.removeEntry(key);
			}
			// The connection is logged out, stopped and set to null; chats are cleared and panel
			// 10 shown for a new sign-in.
			final ServerConnection con = session.getConnection();
			if (con != null) {
				con.logout();
				con.stop(false);
				session.setConnection(null);
			}
			screens.clearChats();
			screens.showPanel(10, true);
		} else if (cmd == 58) {
			// focus the first input field with pending validation, if any
			final Component firstPending = SignupValidator.findFirstPending(screens.getPanel(9).getContent());
			// The first field that still waits for validation takes the focus; registration starts
			// only when none remain.
			if (firstPending != null) {
				screens.focus(firstPending);
				return;
			}
			settings.save();
			register();
			screens.showPanel(11, true);
		} else if (cmd == 59) {
			screens.goToLogin();
		} else if (cmd == 65) {
			login();
		} else if (cmd == 62) {
			// Restarts the panel 24 logo, checks the remember box on panel 10 and shows the signup
			// form on panel 9.
			final Component panel = screens.getPanel(24).getContent();
			final Component logo = panel.find("networks_logo");
			if (logo instanceof SnapshotItem) {
				((SnapshotItem) logo).restart();
			}
			((CheckBox) screens.getPanel(10).getContent().find("remember")).setChecked(true);
			screens.showPanel(9, true);
		} else if (cmd == 70) {
			// cancel button from signup screen
			if (session.getConnection() != null)
				session.getConnection().stop(true);
			session.setConnection(null);
			screens.showPanel(9, true);
		} else if (cmd == 73) {
			cancelRequest();
		} else if (cmd == 106) {
			// The offer with id 0 is shown only while the contact list has the focus.
			if (screens.getFocused() instanceof ContactList) {
				final Offer offer = session.getOfferManager().getOffer(0);
				OfferHandler.show(offer);
			}
		} else if (cmd == 72) {
			screens.showSection("settings_accounts", "settings_accounts_main");
		} else if (cmd == 117) {
			screens.showSection("settings_accounts", "settings_accounts_main");
		} else if (cmd == 116) {
			// Leaves the edit section only when saving succeeds; otherwise the section is shown
			// again with the fields marked.
			if (saveRalnerexAccount()) {
				screens.showSection("settings_accounts", "settings_accounts_main");
				return;
			}
			screens.showSection("settings_accounts", "edit_ralnerex");
		} else if (cmd == 71) {
			savePresenceSettings();
			screens.showSection("settings_accounts", "settings_accounts_main");
		} else if (cmd == 74) {
			// Stays in the form when the network settings fail to validate.
			if (saveNetworkSettings())
				screens.showSection("settings_accounts", "settings_accounts_main");
		} else if (cmd == 82) {
			screens.showSection("settings_accounts", "settings_accounts_main");
		} else if (cmd == 88) {
			// download the selected emoticon pack
			((EmoticonPicker) screens.findPanel("emoselect")).setDownloading(true);
			screens.selectTabPanel("contactstree", "emoselect", true);
			dialogs.show(new AutoDismissBubble("emo_dl_started", strings.getText("%TXT_DOWNLOADING_EMO%"), "info", this, dialogs));
			final String emo = NetUtil.urlEncode(((EmoticonPicker) screens.findPanel("emoselect")).getSelectedPack());
			session.getEmoticonFetcher().download(this, emo);
		} else if (cmd == 89) {
			screens.selectTabPanel("contactstree", "emoselect", true);
		} else if (cmd == 81) {
			// From panel 2 the quick texts open in edit mode with no tab to return to; elsewhere
			// the current chat tab is remembered.
			if (screens.getCurrentPanel() == 2) {
				// edit quicktexts from general settings
				previousItem = null;
				setQuickTextsReorder(true);
			} else {
				previousItem = screens.getChatTabs().getCurrent();
			}
			screens.selectTabPanel("contactstree", "quicktexts", true);
		} else if (cmd == 95) {
			((ChatActionItem) screens.getFocused()).activate();
			screens.repaint();
		} else if (cmd == 96) {
			showSmsPanel(evt);
			Analytics.getInstance().track("smsoffline");
		} else if (cmd == 98) {
			screens.selectTabPanel("contactstree", "contactstree_main", true);
		} else if (cmd == 97) {
			sendSms();
		} else if (cmd == 99) {
			final Object data = evt.getData();
			final String message;
			// Data equal to 46 marks the invite-a-friend SMS, the flag sendSms passes; it picks
			// the invite texts over the plain SMS texts.
			if (data != null && data instanceof Integer && ((Integer) data).intValue() == 46)
				message = strings.getText("%TXT_SMSSUCCESS%");
			else
				message = strings.getText("%TXT_SEND_SMS_SUCCESS%");
			dialogs.show(new AutoDismissBubble("smsok", message, "info", this, dialogs));
		} else if (cmd == 100) {
			final Object data = evt.getData();
			final String message;
			if (data != null && data instanceof Integer && ((Integer) data).intValue() == 46)
				message = strings.getText("%TXT_SMSFAILED%");
			else
				message = strings.getText("%TXT_SEND_SMS_FAIL%");
			dialogs.show(new AlertDialog("smsfailed", strings.getText("%TXT_ALERT%"), message, "warning", 0, this, null));
		} else if (cmd == 23) {
			// send the text typed into the chat tab
			final boolean directTextInput = session.getOptions().isDirectTextInput();
			final TwoLineTextItem chatTab = screens.getChatTabs().getCurrent();
			ChatEntry chatEntry = null;
			String activeText = null;
			if (directTextInput && chatTab instanceof ToggleTab) {
				final ToggleTab toggleTab = (ToggleTab) chatTab;
				activeText = toggleTab.getInputPanel().getValue();
				chatEntry = (ChatEntry) chatTab.getData();
				toggleTab.getInputPanel().setValue("");
				toggleTab.setToggled(false);
			}
			sendMessage(activeText, chatEntry.getRoom() == null ? chatEntry.getName() : chatEntry.getRoom(), chatEntry.getKey(), chatEntry.getContact());
		} else if (cmd == 108) {
			screens.goToContacts();
		} else if (cmd == 110) {
			screens.showPanel(25, true);
		} else if (cmd == 111) {
			screens.selectTabPanel("contactstree", "contactstree_main", true);
		} else if (cmd == 119) {
			if (evt.getExtra() != null && evt.getExtra() instanceof LifestreamPost) {
				// The current tab is passed only when it is a chat tab, so that command 120 can
				// return to it from the details.
				final TwoLineTextItem ci = screens.getChatTabs().getCurrent() instanceof ToggleTab ? screens.getChatTabs().getCurrent() : null;
				session.getLifestream().showDetails((LifestreamPost) evt.getExtra(), ci);
			}
		} else if (cmd == 120) {
			// Back from post details: a tab remembered by the lifestream is selected again,
			// otherwise the lifestream main section shows. The remembered tab is cleared either
			// way.
			final TwoLineTextItem ci = session.getLifestream().getSelected();
			session.getLifestream().clearSelected(null);
			if (ci != null) {
				screens.getChatTabs().select(ci);
				dialogs.dismiss(true);
				return;
			}
			screens.selectTabPanel("lifestream", "lifestream_main", true);
		} else if (cmd == 121) {
			if (evt.getData() instanceof LifestreamPost) {
				final LifestreamPost post = (LifestreamPost) evt.getData();
				if (post != null) {
					screens.getComposer().setPost(post);
					screens.showPanel(1, true);
				}
			}
		} else if (cmd == 122 || cmd == 123) {
			final boolean like = cmd == 122;
			final LifestreamPost post;
			// The like state is sent only for a post that has a source.
			if (evt.getData() instanceof LifestreamPost && (post = (LifestreamPost) evt.getData()) != null && post.getSource() != null) {
				session.getConnection().setLiked(post.getSource(), post.getId(), like);
			}
		}
	}

	/**
	 * Handles answer ids 6 to 11 and 53 for the popup on top of the stack. Most branches dismiss
	 * first and then act; some act first. The data each dialog was created with is read through
	 * dialogs.getCurrentData(). Unknown dialog ids are just dismissed.
	 */
	private void processLocalDialogEvent(final TabEvent evt) {
		final String current = dialogs.getCurrentId();
		if (current.equals("ea_choice")) {
			dialogs.dismiss(false);

			// Answer 8 leads to the sign-in panel through command 83; any other answer leads to
			// the signup panel through command 84.
			if (evt.getId() == 8) {
				handleEvent(new TabEvent(screens, 83, null));
				return;
			}
			handleEvent(new TabEvent(screens, 84, null));
		} else if (current.equals("imageok")) {
			dialogs.dismiss(false);

			final CameraView camera = (CameraView) screens.getPanel(15).getContent();
			// Answer 8 uploads the panel 15 camera image as the profile picture and closes the
			// camera. Any other answer reopens the camera for another shot.
			if (evt.getId() == 8) {
				// send user image to server
				final PictureItem picture = (PictureItem) screens.findSettingsPanel("settings_ea_main").find("picture");
				picture.setUrl(null);
				picture.showLoading();
				session.getConnection().uploadPicture(new SyncHolder(camera.getImageData()));
				camera.close();
				return;
			}
			// pick another picture
			screens.showPanel(15, true);
			camera.start();
		} else if (current.equals("fileimageok")) {
			// The data is read before dismiss, while this dialog is still the current one.
			final Object data = dialogs.getCurrentData();
			dialogs.dismiss(false);

			if (evt.getId() == 8) {
				final SyncHolder rawData = (SyncHolder) ((Object[]) data)[0];
				final Image image = (Image) ((Object[]) data)[1];

				// pendingItem, set by selectPicture, decides the target. A chat tab uploads to its
				// contact; anything else uploads the profile picture on a ProfileUploader thread.
				// It is cleared whatever the answer.
				if (pendingItem instanceof ToggleTab) {
					uploadImage(((ChatEntry) ((ToggleTab) pendingItem).getData()).getContact(), rawData, image);
				} else {
					final PictureItem picture = (PictureItem) screens.findSettingsPanel("settings_ea_main").find("picture");
					picture.setUrl(null);
					picture.showLoading();
					new ProfileUploader(this, rawData).start();
				}
			}

			pendingItem = null;
		} else if (current.equals("tp_ok")) {
			dialogs.dismiss(false);

			final CameraView camera = (CameraView) screens.getPanel(20).getContent();

			// Answer 6 sends the snapshot, 53 reopens the camera on panel 20 for a retake and 7
			// closes it; other answers leave the camera as it is.
			if (evt.getId() == 6) {
				sendSnapshot(camera);
			} else if (evt.getId() == 53) {
				screens.showPanel(20, true);
				camera.start();
			} else if (evt.getId() == 7) {
				camera.close();
			}
		} else if (current.equals("sendingerror")) {
			dialogs.dismiss(false);

			final CameraView camera = (CameraView) screens.getPanel(20).getContent();

			// Answer 53 retries sending the same snapshot; any other answer closes the camera.
			if (evt.getId() == 53) {
				sendSnapshot(camera);
			} else
				camera.close();
		} else if (current.equals("img_upload")) {
			dialogs.dismiss(false);

			// Only answer 7 cancels the running upload; other answers just close the progress
			// dialog.
			if (evt.getId() == 7) {
				session.getConnection().cancelUpload();
			}
		} else if (current.equals("remove_account")) {
			if (evt.getId() == 8) {
				final ContactItem active = (ContactItem) dialogs.getCurrentData();

				eventHandler.closeSession(active, false);
				session.removeEntry(active);
				session.getConnection().removeAccount(active);
			}
			dialogs.dismiss(false);
		} else if (current.equals("updatemessage")) {
			dialogs.dismiss(false);
			if (evt.getId() == 6) {
				try {
					AppMIDlet.getInstance().platformRequest(session.getConnection().getUpdateUrl());
				} catch (Exception e) {
				}
			}
		} else if (current.equals("delete")) {
			final Contact bud;
			// Removes the contact from the server and the local list only on answer 8 with a
			// contact in the dialog data.
			if (evt.getId() == 8 && (bud = (Contact) dialogs.getCurrentData()) != null) {
				session.getConnection().removeContact(bud);
				session.removeBuddy(bud);
			}
			dialogs.dismiss(false);
		} else if (current.equals("new")) {
			final Contact buddy = (Contact) dialogs.getCurrentData();
			// Every answer sends an authorization: true for answer 8 and false for any other
			// answer.
			session.getConnection().authorize(buddy.getKey(), buddy.getId(), evt.getId() == 8);
			dialogs.dismiss(false);
		} else if (current.equals("exit")) {
			// Answers 8 and 11 both sign out; answer 11 first shows the offer stored as dialog
			// data.
			if (evt.getId() == 8 || evt.getId() == 11) {
				final Object offer;
				if (evt.getId() == 11 && (offer = dialogs.getCurrentData()) != null && offer instanceof Offer) {
					OfferHandler.show((Offer) offer);
				}
				screens.signOut();
			}
			dialogs.dismiss(false);
		} else if (current.equals("surveyexit")) {
			// The survey dialog signs out whatever the answer; answer 8 also opens the survey URL.
			screens.signOut();
			if (evt.getId() == 8) {
				try {
					AppMIDlet.getInstance().platformRequest(session.getSurveyUrl());
				} catch (Exception e) {
				}
			}

			dialogs.dismiss(false);
		} else if (current.equals("terminate")) {
			if (evt.getId() == 8) {
				session.quit();
			}
			dialogs.dismiss(false);
		} else if (current.equals("reconnecting")) {
			// Any answer to the reconnecting dialog triggers a reconnect.
			dialogs.dismiss(true);
			eventHandler.reconnect();
		} else if (current.equals("connectionlost")) {
			session.setLoggedIn(false);
			dialogs.dismiss(true);

			// Answer 6 keeps the screens, marked as disconnected; any other answer logs out for a
			// fresh login.
			if (evt.getId() == 6) {
				// Answer 6 keeps the screens and marks them disconnected. The chat checks in
				// handleEvent test this mark before allowing message or action commands.
				screens.setDisconnected(true);
				return;
			}
			// cleanup state for relogin
			session.getConnection().logout();
			eventHandler.handleDisconnect();
		} else if (current.equals("signout")) {
			if (evt.getId() == 8) {
				final ContactItem active = (ContactItem) dialogs.getCurrentData();

				// Same sign-out sequence as command 76, applied to the account stored in the
				// dialog data, and only on answer 8.
				if (active.getClientInfo().needsCleanup()) {
					session.clearCredentials(active);
				}
				session.getConnection().signOut(active);
				eventHandler.closeSession(active, true);
			}

			dialogs.dismiss(false);
		} else if (current.equals("confirmlanguage")) {
			dialogs.dismiss(false);
			if (evt.getId() == 6) {
				final ChoiceField languages = (ChoiceField) screens.getPanel(7).getContent().find("language");
				// The language code is taken from the locale service's code list at the same index
				// as the selected label, so both lists must be in the same order. LanguageLoader
				// then runs on its own thread while panel 8 shows.
				final String language = (String) session.getLocaleService().getCodes().elementAt(languages.getModel().getSelectedIndex());
				final LocaleService localeService = session.getLocaleService();
				screens.showPanel(8, true);

				new LanguageLoader(this, localeService, language).start();
			}
		} else if (current.equals("silent_warning")) {
			dialogs.dismiss(false);
			if (evt.getId() == 10) {
				session.getOptions().hideSlw();
			}
		} else if (current.equals("invitation")) {
			// The table holds "session" (ContactItem), "room" and "user".
			final Hashtable table = (Hashtable) dialogs.getCurrentData();
			dialogs.dismiss(false);

			final ContactItem key = (ContactItem) table.get("session");
			final String room = (String) table.get("room");
			final String source = (String) table.get("user");
			final Contact inviter = session.getBuddyList().findItem(source, key);

			// Accepting joins the room and, when there is a room name, reuses or creates its tab.
			// The inviter is added as participant and a grey "joined" line is posted. Any other
			// answer declines.
			if (evt.getId() == 8) {
				session.getConnection().joinRoom(key, room);

				if (room != null) {
					TwoLineTextItem ci = screens.findEntry(key, room);

					if (ci == null) {
						// The new tab is titled with the inviter's display name, or "conference"
						// when the inviter is not in the buddy list.
						ci = screens.addEntry(room, key, inviter == null ? "conference" : inviter.getDisplayName());
					}

					final ChatEntry entry = (ChatEntry) ci.getData();
					entry.addParticipant(source, room);

					final String msg = (inviter == null ? source : inviter.getDisplayName()) + " " + strings.getText("%TXT_JOINEDROOM%");
					if (msg != null) {
						screens.addMessage(entry.getTab(), "`c808080`" + msg, null);
					}

					screens.getChatTabs().select(ci);
				}
				return;
			}
			session.getConnection().declineRoom(key, room);
		} else if (current.equals("fbConnectRequired")) {
			// The account is read before dismiss. Answer 8 marks it as pending and opens the
			// add-account form through command 66, with the account's provider preselected; two
			// specific provider constants are replaced there by ClientInfo.DEFAULT.
			final ContactItem active = (ContactItem) dialogs.getCurrentData();
			dialogs.dismiss(false);

			if (evt.getId() == 8) {
				screens.getAccountsList().setPendingKey(active);
				ClientInfo provider = active.getClientInfo();
				if (ClientInfo.FACEBOOK.equals(provider) || ClientInfo.UNSUPPORTED.equals(provider)) {
					provider = ClientInfo.DEFAULT;
				}
				session.getNavigator().handleEvent(new TabEvent(session.getScreens(), 66, provider));
			}
		} else {
			dialogs.dismiss(false);
		}
	}

	/**
	 * Saves the network edit form. Only one case applies: a changed provider, then a changed
	 * username, then a changed password, then a changed auto-login flag. It returns false only
	 * when validation fails and shows a dialog in that case; no change at all still returns true.
	 */
	private boolean saveNetworkSettings() {
		final StyledItem edit = screens.findSettingsPanel("edit_network");
		final ChoiceField providerChoice = (ChoiceField) edit.find("provider");
		final String name = ((TextField) edit.find("username")).getValue();
		final String pass = ((TextField) edit.find("password")).getValue();
		final boolean autologin = ((CheckBox) edit.find("autosignin")).isChecked();

		final ContactItem editedKey = (ContactItem) providerChoice.getData();
		// The provider comes from the selected index of the list that editAccount filled from
		// ClientInfo.all().
		final ClientInfo provider = ClientInfo.get(providerChoice.getModel().getSelectedIndex());

		if (provider != editedKey.getClientInfo()) {
			// network changed, replace the account
			final ContactItem key = new ContactItem(provider, name);
			key.setPassword(pass);
			// A validation result of 0 passes. Result 1 marks the username and shows the invalid
			// email text; any other nonzero result shows the missing-details text. The key is
			// wrapped as "%TXT_" + name + "%".
			final int resultCode = MessengerApp.validate(key);

			if (resultCode != 0) {
				final String textKey;
				if (resultCode == 1) {
					textKey = "INVALID_EMAIL";
					((TextField) edit.find("username")).setValidationState(1);
				} else {
					textKey = "M_NOTALLDETAILS";
				}
				dialogs.show(new AlertDialog("details", strings.getText("%TXT_INVALIDENTRY%"), strings.getText("%TXT_" + textKey + "%"), "warning", 0, this, null));
				return false;
			}

			((TextField) edit.find("username")).setValidationState(0);
			// A provider change replaces the account: the old one is removed on the server and a
			// new one added, and the form's data points to the new account.
			session.getConnection().removeAccount(editedKey);
			session.getConnection().addAccount(key, session.getAccount());
			providerChoice.setData(key);
		} else if (!name.toLowerCase().equals(editedKey.getUserName().toLowerCase())) {
			if (!editedKey.getClientInfo().isValidId(name)) {
				// invalid screen name
				((TextField) edit.find("username")).setValidationState(1);
				dialogs.show(new AlertDialog("invalidentry", strings.getText("%TXT_INVALIDENTRY%"), strings.getText("%TXT_INVALID_EMAIL%"), "warning", 0, this, null));
				return false;
			}

			// user name changed
			((TextField) edit.find("username")).setValidationState(2);
			editedKey.setAutoLogin(autologin);
			// "********" is the placeholder editAccount writes into the password field. An empty
			// password or that placeholder means "not changed" and clears the stored password on a
			// rename.
			if (!pass.equals("") && !pass.equals("********")) {
				editedKey.setPassword(pass);
			} else {
				editedKey.setPassword("");
			}

			// The server update is given the new name before the local account is renamed.
			session.getConnection().updateAccount(editedKey, session.getAccount(), name);
			editedKey.setUserName(name);
		} else if (!pass.equals("") && !pass.equals("********")) {
			// password changed
			editedKey.setAutoLogin(autologin);
			editedKey.setPassword(pass);
			session.getConnection().updateAccount(editedKey, session.getAccount(), null);
		} else if (autologin != editedKey.isAutoLogin()) {
			// just setting auto login resets the password
			editedKey.setAutoLogin(autologin);
			editedKey.setPassword("");
			session.getConnection().updateAccount(editedKey, session.getAccount(), null);
		}

		return true;
	}

	/**
	 * Saves the presence edit form. While the account's state is neither 3 nor 0, only a changed
	 * auto-login flag is sent; otherwise the password is handled as on the network form. It
	 * returns true in every case.
	 */
	private boolean savePresenceSettings() {
		final StyledItem edit = screens.findSettingsPanel("edit_presence");
		final boolean auto = ((CheckBox) edit.find("autosignin")).isChecked();

		final ContactItem key = (ContactItem) ((Label) edit.find("username")).getData();
		if (key.getState() != 3 && key.getState() != 0) {
			if (auto != key.isAutoLogin()) {
				key.setAutoLogin(auto);
				session.getConnection().updateAccount(key, session.getAccount(), null);
			}
		} else {
			final String password = ((TextField) edit.find("password")).getValue();

			if (!password.equals("") && !password.equals("********")) {
				// password changed
				key.setAutoLogin(auto);
				key.setPassword(password);
				session.getConnection().updateAccount(key, session.getAccount(), null);
			} else if (auto != key.isAutoLogin()) {
				// just setting auto login removes the password
				key.setAutoLogin(auto);
				key.setPassword("");
				session.getConnection().updateAccount(key, session.getAccount(), null);
			}
		}

		return true;
	}

	/**
	 * Signs in with the signed-in account's current status. The account is set to state 1 at once,
	 * before any server reply, and its retrying flag is cleared.
	 */
	private void signIn(final ContactItem key) {
		session.getConnection().signIn(key, session.getAccount().getStatus());
		key.setState(1);
		key.setRetrying(false);
		screens.repaint();
	}

	/**
	 * Switches every quick text item on the panel into or out of edit mode; other children are
	 * skipped.
	 */
	private void setQuickTextsReorder(boolean reorder) {
		final Vector items = screens.findPanel("quicktexts").getChildren();

		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) instanceof QuickTextItem)
				((QuickTextItem) items.elementAt(i)).setEditMode(reorder);
		}
	}

	/**
	 * Prepares the SMS form. Id 46 sets up the invite-a-friend variant: an instruction label is
	 * inserted once at index 1 and the message text is fixed. Any other id gives a plain editable
	 * message and removes the instruction. sendSms later tests for that instruction label.
	 */
	private void showSmsPanel(final TabEvent evt) {
		final FormItem panel = (FormItem) screens.findPanel("send_sms");
		final Label header = panel.getHeader();
		final TextField phone = (TextField) panel.find("phonenumber");
		phone.setValue("");
		final TextField message = (TextField) panel.find("textmessage");
		((Label) panel.find("sms_warning")).setColor(0x666666);
		final Component shownInstruction = panel.find("invite_friend_instructions");
		if (evt.getId() == 46) {
			if (shownInstruction == null) {
				final Label instruction = new Label("invite_friend_instructions", strings.getText("%TXT_SMSINSTRUCTION%"), session.getNavigator());
				instruction.setFocusable(true);
				panel.insertItem(instruction, 1);
			}

			phone.setLabel(strings.getText("%TXT_SMSNONUMBER%"));
			header.setText(strings.getText("%TXT_SMSAFRIEND%"));
			message.setLabel(strings.getText("%TXT_SMS_CONTENT%"));
			// The invite text gets a closing quote appended and cannot be edited, so the user
			// fills in only the number.
			message.setValue(strings.getText("%TXT_SMSTEXT%") + "\"");
			message.setEditable(false);
		} else {
			if (shownInstruction != null) {
				panel.removeChild(shownInstruction);
			}

			phone.setLabel(strings.getText("%TXT_PHONE_NUMBER%"));
			header.setText(strings.getText("%TXT_SEND_TEXT_MESSAGE%"));
			message.setLabel(strings.getText("%TXT_MESSAGE%"));
			message.setValue(strings.getText("%TXT_SEND_SMS_TXTMESSAGE%"));
			message.setEditable(true);
		}

		screens.selectTabPanel("contactstree", "send_sms", true);
	}

	/**
	 * Opens the right edit section for the event data. An Account opens the account edit section,
	 * and an unsupported provider opens an information section. Accounts that are signed in,
	 * primary or of the default provider open the presence form, and all others open the network
	 * form. Without account data the list's selection is used, and without a selection nothing
	 * happens.
	 */
	private void editAccount(final TabEvent evt) {
		if (evt.getData() instanceof Account) {
			final Account account = (Account) evt.getData();
			final StyledItem sitem = screens.findSettingsPanel("edit_ralnerex");
			((Label) sitem.find("username")).setText("`istatus_normal_ralnerex` " + account.getUser());
			((Label) sitem.find("username")).setMaxLines(1);
			screens.showSection("settings_accounts", "edit_ralnerex");
			return;
		}
		ContactItem ident = null;
		// With no signed-in account, local counts as false.
		final boolean local = session.getAccount() != null ? session.getAccount().isLocal() : false;
		if (evt.getData() instanceof ContactItem)
			ident = (ContactItem) evt.getData();

		if (ident == null)
			ident = screens.getAccountsList().getSelected();

		if (ident == null)
			return;

		if (ident.getClientInfo() == ClientInfo.UNSUPPORTED) {
			final StyledItem sitem = screens.findSettingsPanel("nw_not_sup");
			((Label) sitem.find("username")).setText(ident.getUserName());
			((Label) sitem.find("username")).setIcon(new StateImage(ident.getClientInfo().getIconName() + "_grey", 1));
			final ScrollText info = (ScrollText) sitem.find("scroll");

			String text = strings.getText("%TXT_NW_NOT_SUP%");
			// The placeholder may be written "{0}" or "(0)". Both are three characters long, so
			// the text after pos + 3 follows the inserted prefix.
			int pos = text.indexOf("{0}");

			if (pos == -1)
				pos = text.indexOf("(0)");

			if (pos != -1)
				text = text.substring(0, pos) + ident.getPrefix() + text.substring(pos + 3);

			info.setText("\n\n`cfa5800`" + text + "\n\n`c282828`" + strings.getText("%TXT_NW_SUP%") + " " + ClientInfo.supportedNames());

			screens.showSection("settings_accounts", "nw_not_sup");
			return;
		}

		// Non-local sessions use the presence form for accounts whose state is neither 3 nor 0,
		// for primary accounts and for default-provider accounts. Everything else, including every
		// account in a local session, uses the network form.
		if (!local && (ident.getState() != 3 && ident.getState() != 0 || ident.isPrimary() || ident.getClientInfo().equals(ClientInfo.DEFAULT))) {
			final StyledItem sitem = screens.findSettingsPanel("edit_presence");
			((Label) sitem.find("username")).setText(ClientInfo.displayNameFor(ident));
			((Label) sitem.find("username")).setMaxLines(1);
			((TextField) sitem.find("password")).setValue("********");
			((CheckBox) sitem.find("autosignin")).setChecked(ident.isAutoLogin());
			((Label) sitem.find("signbutton_pres")).setData(ident);
			((Label) sitem.find("deletebutton_pres")).setData(ident);
			final TextField password = (TextField) sitem.find("password");

			// While the state is neither 3 nor 0, the password is hidden and the button reads
			// sign-out. That text is what handleEvent compares to choose between sign-in and
			// sign-out.
			if (ident.getState() != 3 && ident.getState() != 0) {
				password.setVisible(false);
				((Label) sitem.find("signbutton_pres")).setText(strings.getText("%TXT_SIGNOUT%"));
			} else {
				password.setVisible(!ident.getClientInfo().equals(ClientInfo.DEFAULT));
				((Label) sitem.find("signbutton_pres")).setText(strings.getText("%TXT_SIGNIN%"));
			}
			((Label) sitem.find("username")).setData(ident);

			screens.showSection("settings_accounts", "edit_presence");
			screens.updateSoftKeys();
			return;
		}

		final StyledItem sitem = screens.findSettingsPanel("edit_network");
		final ChoiceField providerChoice = (ChoiceField) sitem.find("provider");
		// The account is stored as the choice's data; saveNetworkSettings reads it back as the
		// account being edited.
		providerChoice.setData(ident);
		providerChoice.getModel().clear();
		((Label) sitem.find("signbutton_net")).setData(ident);
		((Label) sitem.find("signbutton_net")).setText(strings.getText("%TXT_SIGNIN%"));
		final Enumeration providers = ClientInfo.all();

		while (providers.hasMoreElements()) {
			final ClientInfo provider = (ClientInfo) providers.nextElement();
			// Each label is the provider's icon markup followed by the translation of "%TXT_" +
			// uppercased icon name + "%". The account's own provider is selected by its label.
			final String label = "`i" + provider.getIconName() + "` " + strings.getText("%TXT_" + provider.getIconName().toUpperCase() + "%");
			providerChoice.getModel().addItem(label);
			if (provider == ident.getClientInfo())
				providerChoice.selectItem(label);
		}

		final String desc = "%TXT_IDNAME_" + ident.getClientInfo().toString().toUpperCase() + "%";
		String value = strings.getText(desc);

		if (value.equals(desc))
			value = strings.getText("%TXT_IDNAME_DEFAULT%");
		((TextField) sitem.find("username")).setLabel(value);
		((TextField) sitem.find("username")).setValue(ident.getUserName());
		((TextField) sitem.find("username")).setValidationState(0);
		((TextField) sitem.find("password")).setValue("********");
		((CheckBox) sitem.find("autosignin")).setChecked(ident.isAutoLogin());

		screens.showSection("settings_accounts", "edit_network");
	}

	/**
	 * A Contact extra opens the chat snapshot camera on panel 20 and stores the contact for
	 * sendSnapshot. Otherwise the profile picture camera on panel 15 starts.
	 */
	private void openCamera(final TabEvent evt) {
		if (evt.getExtra() != null && evt.getExtra() instanceof Contact) {
			final Contact buddy = (Contact) evt.getExtra();
			screens.showPanel(20, true);
			((CameraView) screens.getPanel(20).getContent()).start();
			((CameraView) screens.getPanel(20).getContent()).setContact(buddy);
			return;
		}
		screens.showPanel(15, true);
		((CameraView) screens.getPanel(15).getContent()).start();
	}

	/**
	 * The profile is filled before the tab is remembered. The event is passed on so that id 26 can
	 * request a missing picture.
	 */
	private void showProfile(final TabEvent evt) {
		fillProfile((Contact) evt.getExtra(), evt);
		previousItem = screens.getChatTabs().getCurrent();
		screens.selectTabPanel("contactstree", "profile", true);
		Analytics.getInstance().track("viewprofile");
	}

	/**
	 * Called when a buddy's status changes. A profile that currently shows the same buddy is
	 * refreshed. A chat with that buddy gets a signed-in or signed-off line only when going to or
	 * from offline, and its display name is updated.
	 */
	protected final void updateBuddyStatus(final Contact bud, final AccountStatus previousStatus, final ContactItem key) {
		if (screens.isTabPanel("profile") && bud.equals(screens.findPanel("profile").getData()))
			fillProfile(bud, null);

		// update the status in chat panes
		final TwoLineTextItem ci = screens.findEntry(key, bud.getId());
		if (ci != null) {
			if (previousStatus == AccountStatus.OFFLINE || bud.getStatus() == AccountStatus.OFFLINE) {
				String name = bud.getDisplayName();

				// Names longer than 10 characters are cut to 10 plus "...". For example,
				// "abcdefghijkl" becomes "abcdefghij...".
				if (name.length() > 10)
					name = name.substring(0, 10) + "...";

				if (bud.getStatus() == AccountStatus.OFFLINE)
					screens.addMessage(ci, name + " " + strings.getText("%TXT_SIGNED_OFF%"), null);
				else
					screens.addMessage(ci, name + " " + strings.getText("%TXT_SIGNED_IN%"), null);
			}

			if (ci.getData() instanceof ChatEntry) {
				((ChatEntry) ci.getData()).setDisplayName(bud.getDisplayName());
			}
		}
	}

	/**
	 * Fills the profile panel for bud and stores bud as the panel's data, which updateBuddyStatus
	 * compares against. A refresh from updateBuddyStatus passes no event and so never requests a
	 * picture.
	 */
	private void fillProfile(final Contact bud, final TabEvent evt) {
		final StyledItem panel = screens.findPanel("profile");
		final Label displayName = (Label) panel.find("displayname");
		final Label passport = (Label) panel.find("passport");
		final Label profileStatus = (Label) panel.find("profilestatus");
		final Label pmsgTitle = (Label) panel.find("pmsg_title");
		final Label pmsg = (Label) panel.find("pmsg");
		final PictureItem picture = (PictureItem) panel.find("picture");

		panel.setData(bud);
		picture.setContact(bud);
		final String pictureUrl = bud.getPicture();

		// A known picture URL is shown; otherwise the picture is requested only when opened
		// through command 26.
		if (pictureUrl != null) {
			picture.setUrl(pictureUrl);
		} else if (evt != null && evt.getId() == 26) {
			// request buddy icon
			session.getConnection().requestPicture(bud);
		}

		picture.hideLoading();
		picture.setEditable(false);
		picture.setAlignment(1);
		picture.setSize(2);

		profileStatus.setText(bud.getStatusText());
		displayName.setText(bud.getDisplayName(), bud.getKey().getClientInfo());
		displayName.setColor(0x999999);
		passport.setText(bud.getId());
		passport.setColor(0x999999);

		final String statusMessage = bud.getStatusMessage();

		// The status message row shows only for a buddy that is not UNAVAILABLE or UNKNOWN and has
		// a non-empty message; otherwise the row is hidden and emptied.
		if (bud.getStatus() != AccountStatus.UNAVAILABLE && bud.getStatus() != AccountStatus.UNKNOWN && statusMessage != null && statusMessage.length() > 0) {
			pmsgTitle.setVisible(true);
			pmsg.setVisible(true);
			pmsg.setText(statusMessage, bud.getKey().getClientInfo());
			pmsg.setColor(0x999999);
			// the label was shown before it had its text: the panel takes its height now, and the
			// label, when it has the focus, is brought into view whole
			panel.layout();
			if (pmsg.isFocused())
				pmsg.setSelected(true);
			return;
		}
		pmsgTitle.setVisible(false);
		pmsg.setVisible(false);
		pmsg.setText("");
	}

	/**
	 * Invites every checked buddy on the invite panel. Without an existing room a new one is
	 * created from the first checked buddy's account; otherwise the remembered chat's room is
	 * used. Providers that support multiple invites get one call with a comma-separated list;
	 * others get one call per buddy.
	 */
	private void sendInvitations() {
		final StyledItem panel = screens.findPanel("invite_buddy");
		TwoLineTextItem chatTab = null;
		ContactItem key;
		String room;
		boolean multiInvite;

		if (!(previousItem.getData() instanceof ChatEntry) || ((ChatEntry) previousItem.getData()).getRoom() == null) {
			// no conference yet, start one with the first selected buddy
			Contact active = null;

			final Enumeration children = panel.getChildren().elements();
			while (children.hasMoreElements()) {
				final Component child = (Component) children.nextElement();

				if (child instanceof CheckBox && ((CheckBox) child).isChecked()) {
					active = (Contact) ((CheckBox) child).getData();
					break;
				}
			}

			key = active.getKey();
			final ClientInfo provider = key.getClientInfo();
			multiInvite = provider.supportsMultiInvite();
			room = provider.createRoom(active);
			// A tab for the new room is opened only when the provider opens chats on invite.
			// Otherwise chatTab stays null and no "inviting" lines are posted.
			if (provider.opensChatOnInvite()) {
				chatTab = screens.addEntry(room, key, active.getDisplayName());
				screens.getChatTabs().select(chatTab);
			}
		} else {
			chatTab = previousItem;
			final ChatEntry chat = (ChatEntry) chatTab.getData();
			room = chat.getRoom();
			key = chat.getKey();
			multiInvite = key.getClientInfo().supportsMultiInvite();
		}

		String chatUsers = "";

		final Enumeration children = panel.getChildren().elements();
		while (children.hasMoreElements()) {
			final Component child = (Component) children.nextElement();

			if (child instanceof CheckBox && ((CheckBox) child).isChecked()) {
				final Contact contact = (Contact) ((CheckBox) child).getData();

				if (chatTab != null) {
					screens.addMessage(chatTab, "`c808080`" + strings.getText("%TXT_INVITINGCHAT%") + " " + contact.getDisplayName() + "...", null);
				}

				if (multiInvite) {
					// Ids are collected with a trailing comma that is cut off after the loop. For
					// example, "a,b," is sent as "a,b".
					chatUsers = chatUsers + contact.getId() + ",";
					continue;
				}
				session.getConnection().invite(key, room, contact.getId(), strings.getText("%TXT_JOIN_CONFERENCE%"));
			}
		}

		if (multiInvite) {
			final String users = chatUsers.substring(0, chatUsers.length() - 1);
			session.getConnection().invite(key, room, users, strings.getText("%TXT_JOIN_CONFERENCE%"));
		}
	}

	/**
	 * Builds the invite panel from online buddies of the current chat's account, or of the contact
	 * selected in the tree, leaving out those already in the room. The list is sorted by name and
	 * the current partner or selected contact is prechecked. With no such account, no buddy passes
	 * the filter and the empty-list notice shows.
	 */
	private void showInvitePanel() {
		previousItem = screens.getChatTabs().getCurrent();

		ContactItem key = null;
		ChatEntry entry = null;
		Contact active = null;
		if (screens.getChatTabs().getCurrent().getData() instanceof ChatEntry) {
			entry = (ChatEntry) screens.getChatTabs().getCurrent().getData();
			key = entry.getKey();
		} else if (screens.isTabPanel("contactstree_main") && screens.getContactsView().getSelected() instanceof Contact) {
			active = (Contact) screens.getContactsView().getSelected();
			key = active.getKey();
		}

		final StyledItem panel = screens.findPanel("invite_buddy");
		panel.removeAllItems();
		// An ItemList with NameComparator sorts the candidates by name before the check boxes are
		// created.
		final ItemList buddies = new ItemList(new NameComparator());
		final Enumeration all = session.getBuddyList().collectItems().elements();
		while (all.hasMoreElements()) {
			final Contact contact = (Contact) all.nextElement();

			// online buddies of the same account that are not yet in the conference
			if (contact.getKey() == key && contact.getStatus() != AccountStatus.OFFLINE
					&& (entry == null || entry.getRoom() == null || !entry.getParticipants().contains(contact.getId()))) {
				buddies.add(contact);
			}
		}

		final Enumeration sorted = buddies.elements();
		while (sorted.hasMoreElements()) {
			final Contact buddy = (Contact) sorted.nextElement();
			final boolean chatPartner = entry != null && entry.getRoom() == null && entry.getName().equals(buddy.getId());
			// Each check box uses this controller as navigator, so toggling it reaches the check
			// box branch in handleEvent, which repaints the invite panel.
			final CheckBox chk = new CheckBox("", buddy.getDisplayName(), this, (byte) 0);
			chk.setData(buddy);
			chk.setParent(panel);
			panel.getChildren().addElement(chk);

			if (buddy == active || chatPartner) {
				chk.setChecked(true);
			}
		}

		if (panel.getChildren().size() == 0) {
			final Label noBuddies = new Label("", strings.getText("%TXT_NOBUDDIES%"), null);
			noBuddies.setAlignment(1);
			noBuddies.setStyle(8);
			panel.addItem(noBuddies);
		}

		panel.layout();
		screens.selectTabPanel("contactstree", "invite_buddy", true);
	}

	/**
	 * Sends an SMS when both the number and the text are non-blank after trimming; otherwise it
	 * shows a warning. The flag 46 is attached only for the invite-a-friend variant, the same
	 * value commands 99 and 100 test.
	 */
	private void sendSms() {
		final StyledItem panel = screens.findPanel("send_sms");
		final TextField phone = (TextField) panel.find("phonenumber");
		final TextField message = (TextField) panel.find("textmessage");
		final String mobile = phone.getValue();
		final String msg = message.getValue();

		if (mobile != null && !mobile.trim().equals("") && msg != null && !msg.trim().equals("")) {
			Integer commandFlag = null;
			if (panel.find("invite_friend_instructions") != null)
				commandFlag = new Integer(46);
			SmsSupport.send(mobile.trim(), msg.trim(), screens, session.getNavigator(), commandFlag);
			screens.selectTabPanel("contactstree", "contactstree_main", false);
			return;
		}
		dialogs.show(new AlertDialog("smsfailed", strings.getText("%TXT_ALERT%"), strings.getText("%TXT_SEND_SMS_EMPTY_FIELDS%"), "warning", 0, this, null));
	}

	/**
	 * Prepares the add-buddy form. It lists accounts in state 2 whose provider can add contacts,
	 * and preselects the one from the chat in the event extra. For example, with accounts A (state
	 * 2), B (state 1) and C (state 2) and active C, A gets index 0 and C index 1, so index 1 is
	 * selected.
	 */
	private void showAddBuddy(final TabEvent evt) {
		dialogs.dismiss(false);
		ContactItem active = null;
		String name = null;

		if (evt.getExtra() instanceof ChatEntry) {
			active = ((ChatEntry) evt.getExtra()).getKey();
			name = ((ChatEntry) evt.getExtra()).getName();
		}

		final ChoiceField choice = (ChoiceField) screens.findPanel("add_buddy").find("buddysession");
		final TextField buddy = (TextField) screens.findPanel("add_buddy").find("username");

		choice.getModel().clear();
		int count = 0;
		int found = 0;

		final Enumeration keys = contacts.elements();
		while (keys.hasMoreElements()) {
			final ContactItem next = (ContactItem) keys.nextElement();

			if (next.getState() == 2 && next.getClientInfo().canAddContacts()) {
				choice.getModel().add(next.getLabel(), next);

				if (active == next) {
					found = count;
				}

				count++;
			}
		}

		// With no matching account, index 0 stays selected.
		choice.select(found);
		choice.update();
		// the account shown first gets its groups and name label, as a change of account does
		onChoiceChanged(new TabEvent(choice, 11, null));

		if (name != null)
			buddy.setValue(name);

		screens.selectTabPanel("contactstree", "add_buddy", true);
	}

	/**
	 * Adds the typed buddy to the selected account when its provider accepts the id; otherwise it
	 * shows a warning and stays on the form. A group with an empty id, or no selection, sends an
	 * empty group.
	 */
	private void addBuddy() {
		final TextField buddy = (TextField) screens.findPanel("add_buddy").find("username");
		final ContactItem key = (ContactItem) ((ChoiceField) screens.findPanel("add_buddy").find("buddysession")).getModel().getSelected();

		final String name = buddy.getValue();
		if (key.getClientInfo().isValidId(name)) {
			final ChoiceField buddyGroup = (ChoiceField) screens.findPanel("add_buddy").find("buddygroup");
			String group = "";
			final GroupEntry entry;
			if (buddyGroup.hasSelection() && !(entry = (GroupEntry) buddyGroup.getModel().getSelected()).getId().equals("")) {
				group = entry.getId();
			}

			session.getConnection().addContact(key, name, group);
			screens.selectTabPanel("contactstree", "contactstree_main", true);
			return;
		}
		dialogs.show(new AlertDialog("invalidbuddy", strings.getText("%TXT_T_NOTADDBUDDY%"), strings.getText("%TXT_INVALIDENTRY%"), "warning", 0, this, null));
	}

	/**
	 * Copies the general settings form into the settings and applies them: contact list options,
	 * colours, direct input, sound, vibration, pictures, recent chats, tips, status and nickname.
	 * It then saves and returns to the contacts.
	 */
	private void saveGeneralSettings() {
		final StyledItem main = screens.findSettingsPanel("settings_general_main");
		final ContactList tree = screens.getContactsView();

		// buddy panel options
		final boolean hideOffline = ((CheckBox) main.find("hideoffline")).isChecked();
		final int sortOptionsIndex = ((ChoiceField) main.find("sortby")).getModel().getSelectedIndex();
		final int groupOptionsIndex = ((ChoiceField) main.find("showby")).getModel().getSelectedIndex();
		settings.setListOptions(sortOptionsIndex, groupOptionsIndex, hideOffline);

		// chat panel colors
		final int colorCombinationIndex = ((ChoiceField) main.find("customColor")).getModel().getSelectedIndex();
		// The colour set is switched only when the index changed.
		if (colorCombinationIndex != settings.getCustomColor()) {
			settings.setCustomColor(colorCombinationIndex);
			strings.setColorSet(colorCombinationIndex);
		}

		if (tree != null) {
			tree.setListOptions(sortOptionsIndex, groupOptionsIndex, hideOffline);
			screens.getPanel(0).setFocus(tree);
		}

		// enable disable direct text field input
		final boolean directTxt = ((CheckBox) main.find("directTextInput")).isChecked();

		// Switching direct input off closes chat tabs that have no messages. The entries are
		// collected first and removed afterwards, so the chat Vector is not changed while it is
		// enumerated.
		if (settings.isDirectTextInput() && !directTxt) {
			// close empty chat tabs
			final Vector empty = new Vector(screens.getChats().size());
			final Enumeration chats = screens.getChats().elements();
			while (chats.hasMoreElements()) {
				final ChatEntry chat = (ChatEntry) chats.nextElement();
				final TwoLineTextItem tab = chat.getTab();

				if (tab instanceof ToggleTab && ((ToggleTab) tab).getChildren().isEmpty()) {
					empty.addElement(chat);
				}
			}

			for (int idx = 0; idx < empty.size(); idx++) {
				final ChatEntry entry = (ChatEntry) empty.elementAt(idx);
				screens.getChats().removeElement(entry);
				screens.getChatTabs().close(entry.getTab());
			}
		}

		settings.setDirectTextInput(directTxt);

		// sound volume
		settings.setSoundVolume(((SliderItem) main.find("sound")).getValue());
		// The slider value is scaled by 100/10 for the device volume. For example, 7 becomes 70.
		DeviceControl.getInstance().setVolume(100 * settings.getSoundVolume() / 10);

		// set vibra on or off
		final boolean vibroOn;
		// Without vibration support the flag is forced off; the change is applied and tracked only
		// when it differs from the stored value.
		if (!DeviceControl.getInstance().isVibraSupported()) {
			vibroOn = false;
		} else {
			vibroOn = ((CheckBox) main.find("vibra")).isChecked();
		}
		if (settings.isVibraOn() != vibroOn) {
			settings.setVibraOn(vibroOn);
			DeviceControl.getInstance().setVibraEnabled(vibroOn);
			Analytics.getInstance().track(vibroOn ? "vibon" : "viboff");
		}

		// display profile pictures
		final boolean showProfileImages;
		if (!Settings.isDpSupported()) {
			showProfileImages = false;
		} else {
			showProfileImages = ((CheckBox) main.find("showdp")).isChecked();
		}
		if (settings.isShowDp() != showProfileImages) {
			settings.setShowDp(showProfileImages);
		}

		final boolean blockSpimMessages = ((CheckBox) main.find("blockSpimMsgs")).isChecked();
		settings.setBlockSpimMsgs(blockSpimMessages);

		final boolean showRecentChats = ((CheckBox) main.find("showrecentchats")).isChecked();
		final boolean oldValue = settings.isShowRecentChats();
		settings.setShowRecentChats(showRecentChats);
		// The contact tree is rebuilt only when the recent chats option actually changed.
		if (oldValue != showRecentChats)
			screens.buildContactTree();

		final boolean showdyk = ((CheckBox) main.find("showdyk")).isChecked();
		if (settings.isShowDyk() != showdyk) {
			settings.setShowDyk(showdyk);
			Analytics.getInstance().track(showdyk ? "showdyk" : "hidedyk");
		}

		// update profile
		final StyledItem edit = screens.findSettingsPanel("settings_ea_main");
		final int statChoice = ((ChoiceField) edit.find("status")).getModel().getSelectedIndex();
		String customStatus = ((TextField) edit.find("custom")).getValue();
		final String nickname = ((TextField) edit.find("nick")).getValue();
		final Account ea = session.getAccount();
		final AccountStatus stat = AccountStatus.fromIndex(statChoice);

		if (customStatus != null)
			customStatus = customStatus.trim();

		// && binds tighter than ||. The update runs when the status changed, or when the message
		// differs and its field was edited.
		if (ea.getStatus() != stat || !ea.getStatusMessage(false).equals(customStatus) && ((TextField) edit.find("custom")).isModified()) {
			ea.setStatus(stat);

			// The "click here" hint text counts as no message, so the account's message is cleared
			// and the per-account text is built from an empty string.
			if (customStatus != null && !customStatus.equals(strings.getText("%TXT_CLICKHERE_PM%"))) {
				ea.setStatusMessage(customStatus, true);
			} else {
				customStatus = "";
				ea.setStatusMessage(null, true);
			}

			session.getConnection().sendStatus(ea);
			// status of all im accounts
			for (int i = 0; i < contacts.size(); i++) {
				final ContactItem key = (ContactItem) contacts.elementAt(i);
				// Each account's provider builds its own status text from the status, its state
				// and the message; a null result skips that account.
				final String txt = key.getClientInfo().statusText(stat, key.getState(), customStatus);
				if (txt != null) {
					session.getConnection().sendPresence(key, stat, txt);
				}
			}
		}

		// nick of all im accounts
		if (((TextField) edit.find("nick")).isModified()) {
			for (int i = 0; i < contacts.size(); i++) {
				final ContactItem key = (ContactItem) contacts.elementAt(i);
				if (key.getState() == 2 && key.getClientInfo().supportsNickname())
					session.getConnection().setNickname(key, nickname);
			}
		}

		settings.save();

		if (settings.isLifestream())
			LifestreamManager.getInstance().refresh();

		screens.goToContacts();
	}

	/**
	 * Validates the account edit form: the email when one is given, and two equal passwords. Each
	 * failure marks its fields, and all messages are joined by newlines in one dialog. A null
	 * email skips the email check. The profile update is sent only when a setter reports a change,
	 * and names only the parts that changed.
	 */
	private boolean saveRalnerexAccount() {
		final StyledItem edit = screens.findSettingsPanel("edit_ralnerex");
		final String password = ((TextField) edit.find("password")).getValue();
		final String password2 = ((TextField) edit.find("password2")).getValue();
		final String email = ((TextField) edit.find("email")).getValue();
		final boolean news = ((CheckBox) edit.find("newsletter")).isChecked();
		String errors = null;

		if (email != null && !SignupValidator.isValidEmail(email)) {
			((TextField) edit.find("email")).setValidationState(1);
			errors = strings.getText("%TXT_INVALID_EMAIL%");
		} else {
			((TextField) edit.find("email")).setValidationState(2);
		}

		if (password != null && password2 != null && password.equals(password2)) {
			((TextField) edit.find("password")).setValidationState(2);
			((TextField) edit.find("password2")).setValidationState(2);
		} else {
			((TextField) edit.find("password")).setValidationState(1);
			((TextField) edit.find("password2")).setValidationState(1);
			final String msg = strings.getText("%TXT_INVALID_PASSWORDS%");
			errors = errors == null ? msg : errors + "\n" + msg;
		}

		if (errors != null) {
			dialogs.show(new AlertDialog("invalidentry", strings.getText("%TXT_T_NOTSAVEACCOUNT%"), errors, "warning", 0, this, null));
			return false;
		}

		final Account ea = session.getAccount();

		final boolean savemail = ea.setEmail(email);
		final boolean savenl = ea.setNewsletter(news);
		final boolean savepwd = ea.changePassword(password);

		if (savemail || savenl || savepwd)
			session.getConnection().updateProfile(ea, savemail, savepwd, savenl);

		return true;
	}

	/**
	 * Signs in with the panel 10 form. Both fields must be non-empty after trimming. A silent
	 * login also selects invisible in the status choice and on the account. Pending requests are
	 * replaced by the login request, and a 90,000 ms (90 second) LoginTimeout timer is installed
	 * on the session.
	 */
	private void login() {
		final TextField login = (TextField) screens.getPanel(10).getContent().find("username");
		final TextField pass = (TextField) screens.getPanel(10).getContent().find("password");
		final boolean silent = ((CheckBox) screens.getPanel(10).getContent().find("silentlogin")).isChecked();
		final boolean remember = ((CheckBox) screens.getPanel(10).getContent().find("remember")).isChecked();
		final String user = login.getValue().trim();
		final String password = pass.getValue().trim();

		if (!user.equals("") && !password.equals("")) {
			final Account newAccount = new Account(user, password);
			newAccount.setSilent(silent);
			if (silent) {
				((ChoiceField) screens.findSettingsPanel("settings_ea_main").find("status")).selectItem(AccountStatus.INVISIBLE.getLabel());
				newAccount.setStatus(AccountStatus.INVISIBLE);
			}
			newAccount.setRememberPassword(remember);

			session.setAccount(newAccount);
			session.getOptions().save();
			final Vector requests = session.getPendingRequests();
			requests.removeAllElements();
			session.resetConnection();
			session.startTask(new LoginRequestTask());
			// The login request is read from the connection after the task has started and is kept
			// so that command 77 can resend it.
			requests.addElement(session.getConnection().getLoginRequest());
			// a did-you-know tip shows while signing in, unless tips are turned off
			if (session.getOptions().isShowDyk()) {
				session.getConnection().requestDidYouKnow();
			}
			screens.showPanel(12, true);

			// login timeout timer
			final Timer timer = new Timer();
			timer.schedule(new LoginTimeout(this), 90000L);
			session.setRefreshTimer(timer);
			return;
		}

		dialogs.show(new AlertDialog("details", strings.getText("%TXT_INVALIDENTRY%"), strings.getText("%TXT_M_NOTALLDETAILS%"), "warning", 0, this, null));
	}

	/**
	 * Synchronized, and reachable through the static cancelPendingRequest as well as command 73.
	 * It stops and clears any connection and returns to the previous panel.
	 */
	private synchronized void cancelRequest() {
		if (session.getConnection() != null)
			session.getConnection().stop(true);
		session.setConnection(null);
		screens.showPanel(screens.getReturnPanel(), true);
	}

	/**
	 * Replays every stored request on a fresh connection. With an account it waits on panel 12;
	 * without one it clears signup validation and returns to the signup form.
	 */
	private void resendRequests() {
		session.resetConnection();
		final Enumeration requests = session.getPendingRequests().elements();
		while (requests.hasMoreElements()) {
			final Hashtable data = (Hashtable) requests.nextElement();
			session.getConnection().enqueue(data);
		}
		if (session.getAccount() != null) {
			screens.showPanel(12, true);
			return;
		}
		SignupValidator.clearAll();
		screens.showPanel(9, true);
	}

	/**
	 * Validates and adds an account. fromSettings=true uses the settings form and resets it afterwards;
	 * false uses panel 18.
	 */
	private boolean addNetwork(final boolean fromSettings) {
		addingFromSettings = fromSettings;

		final StyledItem edit;
		if (fromSettings) {
			edit = screens.findSettingsPanel("addaccount_ea");
		} else {
			edit = (StyledItem) screens.getPanel(18).getContent();
		}

		final TextField usernameField = (TextField) edit.find("username");
		final String username = usernameField.getValue().trim();
		final TextField passwordField = (TextField) edit.find("password");
		final String pass = passwordField.getValue().trim();
		final ChoiceField providerChoice = (ChoiceField) edit.find("provider");
		// The provider is the one at the selected index of the form's choice, fetched with
		// ClientInfo.get.
		final ClientInfo provider = ClientInfo.get(providerChoice.getModel().getSelectedIndex());
		final ContactItem key = new ContactItem(provider, username);
		key.setPassword(pass);
		final int resultCode = MessengerApp.validate(key);

		// Validation codes as in saveNetworkSettings: 1 marks the username, other nonzero codes
		// mean missing details. Nothing is added on failure.
		if (resultCode != 0) {
			final String textKey;
			if (resultCode == 1) {
				textKey = "INVALID_EMAIL";
				usernameField.setValidationState(1);
			} else {
				textKey = "M_NOTALLDETAILS";
			}
			dialogs.show(new AlertDialog("details", strings.getText("%TXT_T_NOTADDNW%"), strings.getText("%TXT_" + textKey + "%"), "warning", 0, this, null));
			return false;
		}

		// The settings form is cleared and reset to the first provider before the account is sent;
		// the section then returns to the account list.
		if (fromSettings) {
			usernameField.setValidationState(0);
			usernameField.setValue("");
			passwordField.setValue("");
			providerChoice.select(0);
			providerChoice.update();
			session.getConnection().addAccount(key, session.getAccount());
			screens.resetAddAccount();
			screens.showSection("settings_accounts", "settings_accounts_main");
		} else {
			// Panel 18 keeps its provider choice focused and lets the accounts list know about the
			// key before the server is asked to add it.
			screens.getPanel(18).setFocus(providerChoice);
			if (screens.getCurrentPanel() == 18) {
				screens.focus(providerChoice);
			}
			screens.getAccountsList().onContactAdded(key);
			session.getConnection().addAccount(key, session.getAccount());
		}

		return true;
	}

	/**
	 * Reflects only the most recent addNetwork call.
	 */
	public final boolean isAddingFromSettings() {
		return addingFromSettings;
	}

	/**
	 * The camera view's data is the contact stored by openCamera for panel 20.
	 */
	private void sendSnapshot(final CameraView view) {
		uploadImage((Contact) view.getData(), new SyncHolder(view.getImageData()), view.getImage());
	}

	/**
	 * Shows an upload dialog with a progress bar and tells the contact that a picture is coming.
	 * It then uploads on an ImageUploader thread. The dialog data {image, key} is what the
	 * progress bar branch in handleEvent posts to the chat when it finishes.
	 */
	private void uploadImage(final Contact contact, final SyncHolder rawData, Image image) {
		// A 1x1 image stands in when none was decoded, so the dialog data and the final chat entry
		// always hold an image.
		if (image == null) {
			// placeholder image for display
			image = Image.createImage(1, 1);
		}
		final AlertDialog alert = new AlertDialog("img_upload", strings.getText("%TXT_T_IM_UPLOADING%"), strings.getText("%TXT_M_IM_UPLOADING%"), "camera", 4, session.getNavigator(), new Object[]{ image, contact.getKey() });
		final ProgressBar progressBar = new ProgressBar("img_upload_pb", this);
		progressBar.setText(strings.getStringById(0));
		alert.addItem(progressBar);
		alert.layout(alert.getContentWidth());
		screens.getPopups().show(alert);

		final ContactItem key = contact.getKey();
		// The notice names the sender by screen name, or by username when there is none.
		final String txt = key.getScreenName() == null ? key.getUserName() : key.getScreenName();
		session.getConnection().sendNotice(contact, txt + " " + strings.getText("%TXT_IS_SENDING%"));

		new ImageUploader(this, contact, rawData, progressBar).start();
	}

	/**
	 * Registers a new account from panel 9 and starts the registration task, recording the
	 * resulting login request for a possible resend.
	 */
	private void register() {
		session.setRegistering(true);
		final TextField username = (TextField) screens.getPanel(9).getContent().find("username");
		final TextField password = (TextField) screens.getPanel(9).getContent().find("password");
		final TextField email = (TextField) screens.getPanel(9).getContent().find("email");
		final String uname = username.getValue();
		final String pass = password.getValue();
		final String mail = email.getValue();
		final boolean news = ((CheckBox) screens.getPanel(9).getContent().find("newsletter")).isChecked();
		final RadioGroup gender = (RadioGroup) screens.getPanel(9).getContent().find("gender");
		final TextField age = (TextField) screens.getPanel(9).getContent().find("age");
		Integer years = null;
		// A missing or non-numeric age leaves years null, and no birth date is set.
		try {
			years = new Integer(Integer.parseInt(age.getValue()));
		} catch (Exception e) {
		}

		final Account ea = new Account(uname, pass);
		ea.setEmail(mail);
		// Only a selected value of "M" gives 'M'; any other value, including none, gives 'F'.
		ea.setGender("M".equals(gender.getSelectedValue()) ? 'M' : 'F');
		ea.setNewsletter(news);
		if (years != null) {
			// birthday derived from the age, today's day and month
			ea.setBirthDay(Calendar.getInstance().get(Calendar.DATE));
			ea.setBirthMonth(Calendar.getInstance().get(Calendar.MONTH) + 1);
			ea.setBirthYear(Calendar.getInstance().get(Calendar.YEAR) - years.intValue());
		}
		session.setAccount(ea);
		session.getOptions().save();

		final Vector requests = session.getPendingRequests();
		requests.removeAllElements();
		session.resetConnection();

		session.startTask(new RegistrationTask());
		requests.addElement(session.getConnection().getLoginRequest());
	}

	/**
	 * Remembers the current tab and picks the picture source. With both file system and camera a
	 * chooser dialog offers them; its answers come back as commands 12 and 13. With one source it
	 * opens directly, and with neither nothing opens.
	 */
	private void selectPicture(final TabEvent evt) {
		dialogs.dismiss(true);
		pendingItem = screens.getChatTabs().getCurrent();
		final boolean filesAvailable = FileBrowser.isFileSystemSupported();
		final boolean cameraAvailable = ThemeManager.canTakePictures();
		if (filesAvailable && cameraAvailable) {
			final AlertDialog alert = new AlertDialog("selectpicsrc", strings.getText("%TXT_T_SEL_PIC_SRC%"), strings.getText("%TXT_SEL_PIC_SRC%"), "info", 9, session.getNavigator(), evt.getExtra());
			alert.layout(alert.getContentWidth());
			screens.getPopups().show(alert);
			return;
		}
		if (cameraAvailable) {
			openCamera(evt);
			return;
		}
		if (filesAvailable) {
			openFileBrowser();
		}
	}

	/**
	 * Returns to the chat tab in pendingItem when it is a chat tab; otherwise to the profile
	 * section.
	 */
	private void returnFromFileBrowser() {
		if (pendingItem != null && pendingItem instanceof ToggleTab) {
			screens.selectTabPanel("contactstree", "contactstree_main", false);
			screens.getChatTabs().select(pendingItem);
			return;
		}
		screens.showSection("settings_ea", "settings_ea_main");
	}

	/**
	 * Package-visible static accessors expose this controller's private state to other classes in
	 * the package; the helper threads started here are handed this controller.
	 */
	static MessengerApp getSession(MainController controller) {
		return controller.session;
	}

	static unnamed.MainController getScreens(MainController controller) {
		return controller.screens;
	}

	static void cancelPendingRequest(MainController controller) {
		controller.cancelRequest();
	}

	static ThemeManager getStrings(MainController controller) {
		return controller.strings;
	}

	static PopupStack getDialogs(MainController controller) {
		return controller.dialogs;
	}

	/**
	 * The controller most recently passed to initialize; showTip reads it.
	 */
	private static MainController instance;

	/**
	 * Shows tip in a self-dismissing bubble on the instance's popup stack; initialize must have
	 * run first.
	 */
	public static void showTip(final String tip) {
		instance.dialogs.show(new AutoDismissBubble("asal", tip, "info", instance, instance.dialogs));
	}
}
