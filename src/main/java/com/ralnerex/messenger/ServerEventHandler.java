package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ItemGroup;
import unnamed.Base64Codec;
import unnamed.Navigator;
import unnamed.ChoiceField;
import unnamed.Contact;
import unnamed.ContactItem;
import unnamed.MainController;
import unnamed.CameraView;
import unnamed.XmlElement;
import unnamed.XmlParser;
import unnamed.AlertAction;
import unnamed.StyledItem;
import unnamed.DateInputField;
import unnamed.PictureItem;
import unnamed.Composer;
import unnamed.TextField;
import unnamed.ServerConnection;
import unnamed.LifestreamPost;
import unnamed.AutoDismissBubble;
import unnamed.SignupValidator;
import unnamed.TwoLineTextItem;

/**
 * Fasad event handler <br>
 * Centrale klasse verantwoordelijk voor het handlen van alle connection events,
 * en van daaruit rechtreeks de user interface beinvloeden.
 *
 */
public final class ServerEventHandler {
	// ref naar applicatie class
	private final MessengerApp app;

	// gebruikerslijst
	private final ItemGroup buddyList;

	// accounts
	private final Vector sessions;

	// applicatie lock
	private final Object lock;

	// ui managers
	private final MainController screenManager;

	// popup manager
	private final unnamed.PopupStack popups;

	// notificatie manager
	private final Navigator navigator;

	// beep targets
	private final Object messageTarget, buzzTarget;

	// frequently used managers
	private final ThemeManager localizer;

	// list of views that need to import proxied data
	private final Vector proxyListeners, fileListeners;

	// encodings die geprobeerd worden bij het lezen van xml
	private String[] encodingNames = {"UTF-8", "utf-8", "UTF8", "utf8"};

	/**
	 * Creeer een nieuwe instantie en cache allerhande resources
	 */
	public ServerEventHandler(final MessengerApp app) {
		this.app = app;
		this.screenManager = app.getScreens();
		this.buddyList = app.getBuddyList();
		this.sessions = app.getEntries();
		this.navigator = app.getNavigator();
		this.lock = app.getLock();

		// default notificatie manager is het actieve scherm
		this.popups = this.screenManager.getPopups();
		this.localizer = ThemeManager.getInstance();
		this.proxyListeners = new Vector();
		this.fileListeners = new Vector();

        DeviceControl dc = DeviceControl.getInstance();
		this.messageTarget = dc.createTarget("/message");
		this.buzzTarget = dc.createTarget("/buzz");
	}

	/**
	 * Generieke alert weergeven.
	 *
	 * @param msg
	 *            bericht
	 * @param disconnect
	 *            disconnect na weergeven
	 */
	public final void showAlert(final String msg, final boolean disconnect) {
		synchronized (lock) {
			if (disconnect) {
				// disconnect alle sessies
				this.disconnectAllSessions();

				// toon de disconnect alert
				final unnamed.AlertDialog alert = new unnamed.AlertDialog(
						"updatemessage", localizer.getText("%TXT_ALERT%"), msg,
						"warning", 0, this.navigator, null);

				// All sessions are disconnected before the alert is added.
				this.popups.show(alert);
			} else {
				// toon de generieke alert
				final unnamed.AlertDialog alert = new unnamed.AlertDialog(
						"updatemessage", localizer.getText("%TXT_ALERT%"), msg,
						"warning", 2, this.navigator, null);

				this.popups.show(alert);
			}
		}
	}

	/**
	 * Stel een default username in
	 *
	 * @param username
	 *            username voorgesteld door de server
	 */
	public final void onAvailabilityResult(final String username) {
		synchronized (lock) {
			// zoek de username veld
			final unnamed.TextField edit = (unnamed.TextField) this.screenManager
					.getPanel(9).getContent()
					.find("username");

			// zet server suggestie
			SignupValidator.applyServerResponse(edit, username);
		}
	}

	/**
	 * Disconnect de opgegeven sessie
	 *
	 * @param key
	 *            de login
	 * @param attempt
	 *            was dit een mislukte login poging?
	 */
	public final void closeSession(ContactItem key, boolean attempt) {
		// er kan in principe geen losgekoppelde sessie bestaan
		if (key.getState() == 0) {
			// Sessions still in state 0, such as those made from account details or a successful
			// add_login, are left untouched.
			return;
		}

		// losgekoppelde sessie
		synchronized (lock) {
			if (this.app.getOptions().isLifestream()) {
				this.app.getLifestream().removeEntriesOf(key);
			}

			// andere root tabbladen?
			if (this.screenManager.getChatTabs() != null) {
				// repeteer tot alle tabbladen verwijderd zijn
				boolean finished = false;

				// Each pass removes at most one matching tab and then starts a fresh enumeration,
				// because the tab list has changed. The loop ends after a full pass finds no room
				// of this session.
				while (!finished) {
					finished = true;

					// zoek de eerste tab die gekoppeld is aan de sessie
					final Enumeration tabs = this.screenManager.getChatTabs()
							.getTabs().elements();

					while (tabs.hasMoreElements()) {
						final TwoLineTextItem tab = (TwoLineTextItem) tabs
								.nextElement();

						final Object data = tab.getData();

						// ga verder volgens type
						if (data instanceof ChatEntry) {
							// gebruik room
							final ChatEntry session = (ChatEntry) data;

							// Rooms are matched by the identity of the session object, not by
							// name.
							if (session.getKey() == key) {
								// verwijder de room uit de rooms lijst
								this.screenManager.getChats().removeElement(
										session);

								// verwijder de tab
								this.screenManager.getChatTabs().close(tab);

								// er kunnen meer sessies per account bestaan
								finished = false;
								break;
							}
						}
					}
				}

				// toevoegen aan de recent chat historiek
				RecentChats.getInstance().storeChatTimes(key);

				// zoek alle buddies voor deze sessie
				final ItemGroup buddylist = this.app.getBuddyList();
				final RecentChats recents = RecentChats.getInstance();

				// verberg de lijsten
				buddylist.setSilent(true);
				recents.setSuspended(true);

				// This loop walks a separately collected vector, so removing from buddylist inside
				// it does not shift the index.
				final Vector items = buddylist.collectItems();

				// voeg ze allen toe aan de RecentChats lijst
				for (int i = 0; i < items.size(); i++) {
					// haal de contact op
					final Contact item = (Contact) items.elementAt(i);

					// is dit een buddy voor deze sessie?
					if (item.getKey() == key) {
						// verwijder uit de display queue
						buddylist.removeItem(item);

						// voeg toe aan de recent chat lijst
						recents.removeChat(item, false);
					}
				}

				// forceer saven in RecentChats
				recents.flush();

				// zet de lijsten terug op zichtbaar
				this.app.getBuddyList().setSilent(false);
				recents.setSuspended(false);

				// herbouw het beginscherm
				this.app.regroupBuddyList();
			}

			// zet status naar mislukte poging of netwerk verlies
			if (attempt) {
				key.setState(4);
			} else {
				key.setState(3);
			}

			// herbouw activation keys
			this.screenManager.updateSoftKeys();
		}
	}

	/**
	 * Pas de nieuwe taal toe (voor deze connectie)
	 *
	 * @param languages
	 *            toon ook talen lijst
	 */
	public final void applyLanguage(final boolean languages) {
		synchronized (lock) {
			if (languages) {
				// toon het talen menu
				final ChoiceField languageChoice = (ChoiceField) this.screenManager
						.getPanel(7).getContent()
						.find("language");

				final LocaleService labels = this.app.getLocaleService();

				final Enumeration names = labels.getNames().elements();

				while (names.hasMoreElements()) {
					final String item = (String) names.nextElement();
					languageChoice.getModel().addItem(item);
				}

				final String current = ThemeManager.getLocale().toLowerCase();

				int selected = 0;
				int index = 0;

				final Enumeration codes = labels.getCodes().elements();

				while (codes.hasMoreElements()) {
					final String item = (String) codes.nextElement();
					// The first language code containing the current locale, ignoring case, is
					// selected; "nl" matches "nl_NL". The index defaults to 0 when nothing
					// matches, and is applied to the names list by position.
					if (item.toLowerCase().indexOf(current) >= 0) {
						selected = index;
						break;
					}
					index++;
				}

				// zet de defaults
				languageChoice.select(selected);

				// scroll naar het talen menu
				this.screenManager.showPanel(7, true);
			} else {
				// toon het login formulier
				this.screenManager.showPanel(19, true);
			}

			// clear de connectie
			this.app.setConnection(null);
		}
	}

	/**
	 * Verlies van de verbinding opvangen en rapporteren
	 *
	 */
	public final void onConnectionLost() {
		// verlies van de connectie
		synchronized (lock) {
			// maak de alert stack leeg
			this.popups.dismiss(true);

			// status melding
			final unnamed.AlertDialog lost = new unnamed.AlertDialog(
					"connectionlost", "CONNECTION_LOST", 3,
					this.navigator);

			// voeg toe aan notificatiestack
			this.popups.show(lost);

			// pauzeer de connectie
			this.app.getConnection().setPaused(true);
		}
	}

	/**
	 * We zijn nu aan het reconnecten
	 *
	 */
	public final void onReconnecting() {
		synchronized (lock) {
			// we zijn reeds gepauzeerd?
			if (this.app.isPaused()) {
				// While already paused, no second reconnect alert is shown; onReconnectCancelled
				// clears the paused flag again.
				return;
			}

			// opstarten reconnect
			final unnamed.AlertDialog reconnect = new unnamed.AlertDialog("reconnecting",
					localizer.getText("%TXT_RECONNECT1%"),
					localizer.getText("%TXT_RECONNECT2%"), "info",
					4, this.navigator, null);

			// voeg aktie toe
			final AlertAction action = new AlertAction("test", this.navigator);

			action.setLabel(localizer.getStringById(0));
			action.setOwnerId(reconnect.getId());

			// popup aktie
			reconnect.setAction(action);

			// popup time-out
			reconnect.setTimeout(reconnect.getTimeoutMs());

			// voeg toe aan notificatiestack
			this.popups.show(reconnect);

			// wijzig meta status
			this.app.setPaused(true);
		}
	}

	/**
	 * Gebruiker heeft poging om te herverbinden geannuleerd
	 *
	 */
	public final void onReconnectCancelled() {
		synchronized (lock) {
			// reinitialiseer
			this.app.setPaused(false);

			// verwijder meldingen alerts
			this.popups.dismiss(true);
		}
	}

	/**
	 * The user asks to connect again (the connection item, or the answer to the reconnecting
	 * notice): the paused connection resumes sending.
	 */
	public final void reconnect() {
		synchronized (lock) {
			this.app.setPaused(false);

			final ServerConnection conn = this.app.getConnection();

			if (conn != null) {
				conn.setPaused(false);
			}
		}
	}

	/**
	 * We zijn opnieuw ingelogd
	 *
	 */
	public final void onRecoverFailed() {
		synchronized (lock) {
			// verwijder alle sessies
			this.disconnectAllSessions();

			final ServerConnection conn = this.app.getConnection();

			// indien de connectie in replay modus stond, zet de wachtende
			// pakketten opnieuw in de queue
			if (conn.getMode() == 1) {
				// In replay mode the queued packets are taken before the queue is cleared, so they
				// survive, and are enqueued again before the new login request.
				final Hashtable queued = conn.peekQueued();

				conn.clearQueue();

				conn.enqueue(queued);
			}

			// opnieuw inloggen
			conn.loginRequest(this.app.getAccount());

			// toon nieuwe alert
			final AutoDismissBubble alert = new AutoDismissBubble(
					"relogged", localizer.getText("%TXT_RELOGGED%"),
					"info", this.navigator, this.popups);

			// voeg toe aan notificatiestack
			this.popups.show(alert);
		}
	}

	/**
	 * Gebruiker wordt uitgelogd
	 *
	 */
	public final void handleDisconnect() {
		// toon logout
		synchronized (lock) {
			// goto het logout formulier
			this.screenManager.showPanel(13, true);

			// sluit de connectie af
			final ServerConnection conn = this.app.getConnection();

			// The connection may already be null, since applyLanguage clears it.
			if (conn != null) {
				conn.stop(true);

				// verwijder de connectie
				this.app.setConnection(null);
			}
		}
	}

	/**
	 * De connectie is herstart <br>
	 * Zet de wachtende berichten opnieuw in de queue
	 *
	 */
	public final void resendQueuedRequests() {
		synchronized (lock) {
			// verwijder alle sessies
			this.disconnectAllSessions();

			// maak een nieuwe connectie
			this.app.setConnection(new ServerConnection(1, this));

			// zet alle pendings in de queue, dus ze worden opnieuw verstuurd
			final Enumeration queue = this.app.getPendingRequests().elements();

			// Pending messages go to the freshly built connection, so they are sent again.
			while (queue.hasMoreElements()) {
				final Hashtable request = (Hashtable) queue.nextElement();
				this.app.getConnection().enqueue(request);
			}

			// herbouw activation keys
			this.screenManager.updateSoftKeys();
		}
	}

	/**
	 * Toon dat we op een server response zijn aan het wachten
	 *
	 */
	public final void showWaitIndicator() {
		synchronized (lock) {
			this.screenManager.getStatusBar().startWaiting();
		}
	}

	/**
	 * Verberg dat we op een server response zijn aan het wachten
	 *
	 */
	public final void hideWaitIndicator() {
		synchronized (lock) {
			this.screenManager.getStatusBar().stopWaiting();
		}
	}

	/**
	 * Handel een resultaat van een server event in
	 *
	 * @param type
	 *            server event type
	 * @param user
	 *            gebruiker naam
	 * @param service
	 *            dienst naam
	 * @param data
	 *            argumenten
	 */
	public final void handleServerEvent(final int type, final String user, final String service, final Hashtable data) {
		synchronized (lock) {
			// selecteer de service
			ContactItem key = null;

			// zoek de service
			final ClientInfo clientInfo = ClientInfo.forName(service);

			// A type 20 event for a known service skips the session lookup, because that session
			// may not exist yet. Any other event for a known service needs an existing, active
			// session. Events from an unknown service pass only for types 15, 35 and 39 or the
			// "MASTER" service, and they leave key null.
			if (type != 20 || clientInfo == ClientInfo.OTHER) {
				if (clientInfo != ClientInfo.OTHER) {
					key = this.app.findEntry(user, clientInfo);

					// bestaat de gebruiker?
					if (key == null) {
						return;
					}

					// sessie moet gekoppeld zijn
					if (!key.isOnline()) {
						// voorkom een timing fout
						if (type == 1 && key.getState() == 4) {
							key.setState(3);
							this.screenManager.updateSoftKeys();
						}
						return;
					}
				} else if (type != 15
						&& type != 35
						&& type != 39
						&& !service.equals("MASTER")) {
					// al de rest is interne data
					return;
				}
			}

			// verwerk het pakket afhankelijk van het type
			switch (type) {
				// login gelukt
				case 0: {
					if (service.equals("MASTER")) {
						final Account account = this.app.getAccount();
						if (account != null) {
							account.setSessionReady(false);
							account.setLocal(false);
							this.app.getConnection().sendChangedStatus(account);
							// a survey the server offers is shown on quitting
							this.app.getConnection().requestSurvey(account);
						}

						// A new account with no sessions yet opens screen 18; every other case goes
						// to the contacts view.
						if (this.sessions.size() == 0 && account != null && account.isNewAccount()) {
							this.screenManager.showPanel(18, true);
						} else {
							this.screenManager.goToContacts();
						}

						RecentChats.getInstance().loadChats(account);

						// zoek een oude facebook sessie die nog omgezet moet worden
						ContactItem legacy = null;
						// The last legacy session found is kept, but any FACEBOOK session clears
						// it and stops the search. The convert prompt therefore appears only when
						// legacy sessions exist without a current one.
						for (int i = 0; i < this.sessions.size(); i++) {
							final ContactItem session = (ContactItem) this.sessions.elementAt(i);
							if (ClientInfo.FACEBOOK_LEGACY.toString().toLowerCase().equals(
									session.getPrefix().toLowerCase())) {
								legacy = session;
							} else if (session.getClientInfo() == ClientInfo.FACEBOOK) {
								legacy = null;
								break;
							}
						}

						if (legacy != null) {
							this.showFacebookConnectPrompt(legacy,
									localizer.getText("%TXT_FBCONNECT_CONVERT%"));
						}
						break;
					}

					// sessie is actief
					key.setValid(true);

					// wijzig de sessie status
					key.setState(2);
					key.setRetrying(false);

					// controleer de eigen status
					final Account account = this.app.getAccount();
					if (account != null) {
						account.setStatusDirty(false);
					}

					// match nu de locale status
					if (account != null
							&& key.getStatus() != account.getStatus()) {
						// The session gets the account status only when the two differ.
						this.app.getConnection().sendPresence(key, account.getStatus(),
								key.getStatusMessage());
					}

					// Non-primary sessions also receive the account's status message when the account
					// has one.
					if (account != null
							&& !key.isPrimary()
							&& account.hasPmText()) {
						this.app.getConnection().sendPresence(key, account.getStatus(),
								account.getStatusMessage(false));
					}

					key.activate();

					// herbouw de activate key
					this.screenManager.updateSoftKeys();

					// vraag recente historiek op voor deze sessie
					if (this.app.getOptions().isLifestream() && key.getClientInfo().supportsLifestream()
							&& LifestreamManager.getInstance().accepts(key)) {
						this.app.getConnection().setLifestream(key, true, LifestreamManager.getInstance().getEntryCount());
					}
					break;
				}

				// sessie verlies?
				case 1: {
					final Account account = this.app.getAccount();

					String reason = (String) data.get("reason");

					if (key != null) {
						boolean notify = true;

						// probeer opnieuw met een aangepaste login naam
						if (key.getUserName() != null && key.getState() == 1) {
							if (!this.fixAccountCase(key)) {
								notify = !key.hasRetried();
							} else {
								notify = false;
							}
						}

						if (notify) {
							// verbreek de sessie
							this.closeSession(key, false);

							final String desc;

							// With auto login the whole session is removed and the
							// wrong-credentials screen opens. Otherwise only a disconnect alert is
							// shown, naming the account and adding the server reason when there is
							// one.
							if (account.isNewAccount()) {
								this.app.removeEntry(key);
								this.app.getConnection().removeAccount(key);

								this.screenManager.showPanel(18, false);

								desc = localizer
										.getText("%TXT_WR_CRED%");
							} else {
								// netwerk foutmelding
								desc = localizer
										.getText("%TXT_DISCONNECTED%")
										+ "\n"
										+ localizer.getText("%TXT_ACCOUNT%")
										+ ": "
										+ key.getUserName()
										+ " ("
										+ key.getClientInfo().toString()
										+ ")"
										+ (reason != null ? ("\n" + reason)
												: "");
							}

							final unnamed.AlertDialog msg = new unnamed.AlertDialog(
									"disconnected",
									this.localizer.getText("%TXT_ALERT%"), desc,
									"warning", 0,
									this.navigator, key);

							this.popups.show(msg);
						}
						break;
					}

					// A null key means the master connection itself was lost. All sessions go down
					// unless the account is silent.
					if (account != null && !account.isSilent()) {
						// verwijder alle verbindingen
						this.disconnectAllSessions();

						// netwerk foutmelding
						final String desc = localizer
								.getText("%TXT_DISCONNECTED%")
								+ "\n"
								+ localizer.getText("%TXT_EBUDDYACCOUNT%")
								+ ": "
								+ this.app.getAccount().getUser()
								+ (reason != null ? ("\n" + reason) : "");

						final unnamed.AlertDialog msg = new unnamed.AlertDialog(
								"disconnected", this.localizer.getText("%TXT_ALERT%"),
								desc, "warning",
								0, this.navigator, key);

						this.popups.show(msg);
					}
					break;
				}

				// dit is een buddy info pakket
				case 2: {
					if (key != null) {
						String action = (String) data.get("action");

						// geen specifieke parameters ingevuld?
						if (action == null) {
							// A buddy packet without an action is handled as an add.
							action = "add";
						}

						if (action.equals("update")) {
							// controleer de user
							final String buddyName = (String) data.get("user");

							// A missing "user", or one equal to the session login, updates the
							// session's own data. A named buddy in the list is then updated below
							// as well.
							if (buddyName == null
									|| buddyName.toLowerCase().equals(key.getUserName()
											.toLowerCase())) {
								// wijzig de schermnaam
								key.setScreenName((String) data.get("screen"));

								if (key.getClientInfo().supportsNickname()
										&& key.getScreenName() != null
										&& key.getScreenName().length() > 0) {
									this.app.getScreens().getAccountsList()
											.updateEntry(key);

									if (this.app.getOptions().isLifestream()) {
										LifestreamManager.getInstance().refresh(key);
									}
								}

								// wijzig de status
								AccountStatus status = AccountStatus.parse((String) data
										.get("status"));

								// IDLE combined with "bi" = "true" becomes IDLE_BI, the same rule
								// applyBuddyUpdate uses.
								if (status == AccountStatus.IDLE
										&& "true".equals(data.get("bi"))) {
									status = AccountStatus.IDLE_BI;
								}

								key.setStatus(status);

								// verander de status boodschap
								String cs = (String) data.get("cs");

								// An absent "cs" keeps the session's current message. An empty
								// message is still synced to the account for a primary session
								// whose service syncs at this status.
								if (cs == null) {
									cs = "";
								} else {
									key.setStatusMessage(cs);
								}

								if (key.getClientInfo().syncsStatusMessage(status) && key.isPrimary()) {
									this.app.getAccount().setStatusMessage(cs, false);
								}

								// verander de afbeelding
								final String imgproxy = (String) data.get("dp");

								// Picture references of 10 characters or fewer are ignored, and a
								// picture already set in settings is never replaced.
								if (imgproxy != null
										&& imgproxy.length() > 10) {
									final PictureItem ctrl = (PictureItem) ((unnamed.TabBar) this.screenManager
											.getPanel(2).getContent())
											.findTab("picture");

									// is er nog geen afbeelding?
									if (ctrl.getUrl() == null) {
										ctrl.setUrl(imgproxy);
									}
								}
							}

							// pas wijzigingen toe
							Contact buddy;

							if (buddyName != null && (buddy = this.buddyList.findItem(
									buddyName, key)) != null) {
								// bewaar de huidige status
								final AccountStatus previousStatus = buddy
										.getStatus();

								this.applyBuddyUpdate(buddy, data);

								// notifieer de gebruiker over het event
								((com.ralnerex.messenger.MainController) this.app.getNavigator()).updateBuddyStatus(buddy, previousStatus, key);
							}
						} else if (action.equals("add")) {
							// kijk indien de gebruiker reeds toegevoegd was
							final String buddyName = (String) data.get("user");
							final Contact buddy = this.app.getBuddyList()
									.findItem(buddyName, key);

							// voeg toe indien de gebruiker niet bestaat
							if (buddy == null) {
								this.applyBuddyUpdate(new Contact(key, (String)
										data.get("user")), data);
							}
						} else if (action.equals("del")) {
							final String buddyName = (String) data.get("user");
							final Contact buddy = this.app.getBuddyList()
									.findItem(buddyName, key);

							if (buddy != null) {
								this.app.removeBuddy(buddy);
							}
						} else if (action.equals("new")) {
							// maak een user
							final Contact buddy = new Contact(key, (String)
									data.get("user"));
							buddy.setScreen((String) data.get("screen"));

							// toon de alert
							final unnamed.AlertDialog alert = new unnamed.AlertDialog(
									"new", this.localizer.getText("%TXT_NEW_USER%"),
									(String) data.get("user") + " "
											+ this.localizer.getText("%TXT_USERREQUEST%"),
									"question",
									1, this.navigator,
									buddy);

							this.popups.show(alert);
						}
					}
					break;
				}

				// nieuw bericht
				case 3: {
					// The sender's own echoes are dropped through sameAddress. Senders not in the
					// list pass only when the service does not filter strangers or the ignore
					// option is off.
					final String from = (String) data.get("from");
					Contact buddy;

					// niet van de sessie eigenaar, en de buddy is bekend of
					// onbekende buddies worden niet genegeerd
					if (!sameAddress(from, key.getUserName())
							&& ((buddy = this.buddyList.findItem(from, key)) != null
									|| !key.getClientInfo().filtersStrangers()
									|| !this.app.getOptions().ignoreStrangers())) {
						final String room = (String) data.get("room");

						// zoek de chat
						TwoLineTextItem chat = null;

						// The chat is looked up by room, then by sender. A new tab named after the
						// room, or else the sender, is created only when both lookups miss.
						if (room != null) {
							chat = this.screenManager.findEntry(key, room);
						}
						if (chat == null) {
							chat = this.screenManager.findEntry(key, from);
						}
						if (chat == null) {
							chat = this.screenManager.addEntry(room != null ? room : from,
									key, buddy == null ? from : buddy.getDisplayName());
						}

						// toon het bericht
						this.screenManager.addMessage(chat, (String) data
								.get("msg"), buddy == null ? (Object) from : (Object) buddy);

						// breng een mededeling voor nieuwe berichten
						if (chat != this.screenManager.getChatTabs()
								.getCurrent()
								|| !this.app.getCanvas().isShown()) {
							// The sound and highlight apply only when this chat is not the
							// selected tab or the canvas is hidden. In that case a known buddy is
							// also appended to the chat's items.
							final DeviceControl controls = DeviceControl.getInstance();

							controls.select(this.messageTarget);
							controls.play();

							// mededeling bij een ander scherm
							chat.setBusy(true);

							if (buddy != null) {
								chat.getItems().addElement(buddy);
								buddy.setStarred(true);
							}
						}

						// wis de typing status
						if (buddy != null) {
							// A received message ends any typing indicator for that buddy.
							buddy.setTyping(0L);
						}
					}
					break;
				}

				// buddy is aan het typen
				case 4: {
					final String from = (String) data.get("from");

					final String mode = (String) data.get("mode");
					// A missing "mode" counts as typing on.
					final boolean typing = mode != null ? mode.equals("on") : true;

					final Contact buddy = this.buddyList.findItem(from, key);

					if (buddy != null && !from.toLowerCase().equals(key.getUserName().toLowerCase())) {
						// Services without typing mode get an expiry time 5000 ms ahead, so a
						// clock of 1000 gives 6000. Other services use -1 while typing and 0 once
						// stopped.
						buddy.setTyping(!key.getClientInfo().supportsTypingMode()
								? System.currentTimeMillis() + 5000L
								: typing ? -1L : 0L);
					}
					break;
				}

				// fout voor deze sessie
				case 5: {
					boolean error = false;
					// This uses the same case retry as session loss. The retrying flag records
					// whether a new attempt started, and the error alert appears only when none
					// did.
					if (key.getUserName() != null && key.getState() == 1) {
						error = this.fixAccountCase(key);
					}

					key.setRetrying(error);

					if (!error) {
						// toon dit aan de gebruiker
						final String desc = "Error: "
								+ data.get("error")
								+ "\n"
								+ localizer
										.getText("%TXT_ACCOUNT%")
								+ ": "
								+ key.getUserName()
								+ " ("
								+ key.getClientInfo().toString()
								+ ")";

						final unnamed.AlertDialog msg = new unnamed.AlertDialog(
								"error", this.localizer
										.getText("%TXT_ALERT%"), desc,
								"warning", 0,
								this.navigator, null);

						// voeg toe aan notificatiestack
						this.popups.show(msg);
					}
					break;
				}

				// iemand komt een room binnen of verlaat ze
				case 10: {
					final String from = (String) data.get("user");

					final Contact buddy = this.buddyList.findItem(from,
							key);

					String original = (String) data.get("original");

					final String roomName = (String) data.get("room");

					if (!from.toLowerCase().equals(key.getUserName().toLowerCase())) {
						if (original == null) {
							original = from;
						}

						TwoLineTextItem chat = null;

						if (roomName != null) {
							chat = this.screenManager.findEntry(key, roomName);
						}

						if (chat == null) {
							chat = this.screenManager.addEntry(roomName != null ? roomName
									: original, key,
									buddy == null ? original : buddy
											.getDisplayName());
						}

						final ChatEntry room = (ChatEntry) chat.getData();

						// is de boodschap voor de actieve chat?
						boolean active = false;
						final Composer composer = this.screenManager.getComposer();

						if (composer.getContact() != null) {
							// A primary match takes precedence; the secondary room name is checked
							// only when no primary is set.
							active |= composer.getContact().getId().equals(
									buddy == null ? original : buddy.getId());
						} else if (composer.getRecipient() != null) {
							active |= composer.getRecipient().equals(
									room.getRoom() == null ? room.getName() : room.getRoom());
						}

						final String action = (String) data.get("action");
						String value = null;

						if (action.equals("joined")) {
							// A join line appears only when addParticipant returns true, while a leave
							// line always appears.
							if (room.addParticipant(from, roomName)) {
								value = (buddy == null ? from : buddy.getDisplayName())
										+ " "
										+ localizer
												.getText("%TXT_JOINEDROOM%");
							}
						} else if (action.equals("left")) {
							value = (buddy == null ? from : buddy.getDisplayName())
									+ " "
									+ localizer.getText("%TXT_LEFTROOM%");

							// verwijder de gebruiker uit de lijst
							room.removeParticipant((String) data.get("user"));
						}

						if (active) {
							composer.open(key, null,
									room.getRoom() == null ? room.getName() : room.getRoom());
						}

						if (value != null) {
							this.screenManager.addMessage(room.getTab(), value, null);
						}

						// meld de statusverandering
						this.screenManager.getChatTabs().refreshTab(chat);
					}
					break;
				}

				// nudge ontvangen
				case 12: {
					TwoLineTextItem chat = null;

					final String from = (String) data.get("from");

					final Contact buddy = this.buddyList
							.findItem(from, key);

					final String room = (String) data.get("room");

					if (!from.toLowerCase().equals(key.getUserName().toLowerCase())) {
						if (room != null) {
							chat = this.screenManager.findEntry(key, room);
						}
						if (chat == null) {
							chat = this.screenManager.findEntry(key, from);
						}

						// tab bestaat niet
						if (chat == null) {
							chat = this.screenManager.addEntry(room != null ?
									room : from, key,
									buddy == null ? from : buddy
											.getDisplayName());
						}

						// toon het bericht
						this.screenManager
								.addMessage(
										chat,
										(buddy == null ? from : buddy
												.getDisplayName())
												+ " "
												+ localizer
														.getText("%TXT_SENTNUDGE%"),
										null);

						// breng een mededeling voor nieuwe berichten
						if (chat != this.screenManager.getChatTabs()
								.getCurrent()
								|| !this.app.getCanvas().isShown()) {
							chat.setBusy(true);
						}

						// Unlike a message, the buzz plays even when the chat is visible.
						final DeviceControl controls = DeviceControl.getInstance();

						controls.select(this.buzzTarget);

						controls.play();
					}
					break;
				}

				// groep informatie
				case 13: {
					String action = (String) data.get("action");

					// geen specifieke parameters ingevuld?
					if (action == null) {
						action = "add";
					}

					// voeg de groep toe
					if (action.equals("add")) {
						final String group = (String) data.get("name");

						String id = (String) data.get("id");

						// A missing or empty id falls back to the group name. A group already
						// known by that id is not added again.
						if (id == null || id.length() == 0) {
							id = group;
						}

						if (key.findGroup(id) == null) {
							key.addGroup(new unnamed.GroupEntry(id, group));
						}
					}
					break;
				}

				// afbeelding ontvangen
				case 14: {
					// Only file type "3" is handled; other types and references of 10 characters
					// or fewer are ignored.
					if ("3".equals(data.get("type"))) {
						final String buddyName = (String) data.get("user");
						final String img = (String) data.get("file");

						if (buddyName != null && img != null && img.length() > 10) {
							// is dit de afbeelding van de sessie eigenaar?
							if (buddyName.toLowerCase().equals(key.getUserName().toLowerCase())) {
								final unnamed.TabBar options = (unnamed.TabBar) this.screenManager
										.getPanel(2).getContent();

								final PictureItem ctrl = (PictureItem) options
										.findTab("picture");

								if (ctrl.getUrl() == null) {
									ctrl.setUrl(img);
								}
								// This break leaves the switch, so the owner's own picture never
								// reaches the buddy list.
								break;
							}

							final Contact buddy = this.buddyList
									.findItem(buddyName, key);

							if (buddy != null) {
								// wijzig de avatar
								buddy.setPicture(img);

								// werk het profiel bij indien het deze buddy toont
								final PictureItem ctrl = (PictureItem) this.screenManager
										.findPanel("profile").find("picture");

								// The profile picture is refreshed only when the profile is
								// showing this buddy.
								if (ctrl.getContact() == buddy) {
									ctrl.setUrl(buddy.getPicture());
								}
							}
						}
					}
					break;
				}

				// dit is een generisch bericht
				case 15: {
					final unnamed.AlertDialog msg = new unnamed.AlertDialog(
							"system", this.localizer
									.getText("%TXT_ALERT%"),
							(String) data.get("message"), "warning",
							0, this.navigator, null);

					// voeg toe aan notificatiestack
					this.popups.show(msg);
					break;
				}

				// persoonlijke status boodschap
				case 16: {
					final String buddyName = (String) data.get("user");

					String msg;

					// The owner's own message updates both the session and the master account. The
					// lookup below still updates any listed buddy with the same name.
					if (buddyName.toLowerCase().equals(key.getUserName().toLowerCase())
							&& (msg = (String) data.get("msg")) != null) {
						final String decoded = unnamed.NetUtil.unescape(msg);

						// wijzig zowel de sessie als de master account
						key.setStatusMessage(decoded);
						this.app.getAccount().setStatusMessage(decoded, false);
					}

					// zoek de buddy die het bericht betreft en wijzig de
					// lokale waarde
					Contact buddy;

					if (buddyName != null && (buddy = this.buddyList.findItem(buddyName, key)) != null
							&& (msg = (String) data.get("msg")) != null) {
						buddy.setStatusMessage(unnamed.NetUtil.unescape(msg));
					}

					this.screenManager.updateSoftKeys();
					break;
				}

				// uitnodiging
				case 17: {
					// The session is put into the event data, which becomes the invitation alert's
					// payload.
					data.put("session", key);

					String from = (String) data.get("user");
					final Contact buddy = this.buddyList.findItem(from, key);

					// haal de boodschap op
					String message = (String) data.get("msg");

					// is er geen message opgegeven?
					if (message.equals("")) {
						message = localizer
								.getText("%TXT_JOIN_CONFERENCE%");
					}

					if (buddy != null) {
						from = buddy.getDisplayName();
					}

					// toon de alert
					final unnamed.AlertDialog req = new unnamed.AlertDialog(
							"invitation", this.localizer
									.getText("%TXT_INVITATION%"),
							from + ":\n" + message, "question",
							1, this.navigator, data);

					// voeg toe aan notificatiestack
					this.popups.show(req);
					break;
				}

				// ontvang offline bericht
				case 18: {
					final String from = (String) data.get("from");
					Contact buddy;

					if (!sameAddress(from, key.getUserName())
							&& ((buddy = this.buddyList.findItem(from, key)) != null
									|| !key.getClientInfo().filtersStrangers()
									|| !this.app.getOptions().ignoreStrangers())) {
						final String room = (String) data.get("room");

						TwoLineTextItem chat = null;

						if (room != null) {
							chat = this.screenManager.findEntry(key, room);
						}
						if (chat == null) {
							chat = this.screenManager.findEntry(key, from);
						}
						if (chat == null) {
							chat = this.screenManager.addEntry(room != null ? room : from,
									key, buddy == null ? from : buddy.getDisplayName());
						}

						final long time = Long.parseLong((String) data.get("time"));

						// toon het bericht
						this.screenManager.addOfflineMessage(chat,
								(String) data.get("msg"), buddy == null ? (Object) from : (Object) buddy, time);

						// breng een mededeling voor nieuwe berichten
						if (chat != this.screenManager.getChatTabs()
								.getCurrent()
								|| !this.app.getCanvas().isShown()) {
							final DeviceControl controls = DeviceControl.getInstance();

							controls.select(this.messageTarget);
							controls.play();

							// mededeling bij een ander scherm
							chat.setBusy(true);

							if (buddy != null) {
								chat.getItems().addElement(buddy);
								buddy.setStarred(true);
							}
						}

						// wis de typing status
						if (buddy != null) {
							buddy.setTyping(0L);
						}
					}
					break;
				}

				// account gegevens
				case 19: {
					final String email = (String) data.get("email");
					// The newsletter option is on only for the exact value "1".
					final boolean newsletter = ((String) data.get("newsletter")).equals("1");

					final Account account = this.app.getAccount();

					account.setEmail(email);
					account.setNewsletter(newsletter);
					this.app.saveAccount();
					break;
				}

				// sessie ingelogd
				case 20: {
					if (this.app.getRefreshTimer() != null) {
						this.app.cancelRefreshTimer();
					}

					if (!service.equals("MASTER")) {
						ContactItem session = this.app.findEntry(user, clientInfo);

						if (session == null) {
							final ContactItem pending = this.app
									.takePendingEntry(clientInfo.toString(), user);

							// A pending entry for this service and user is reused before a new
							// session is made.
							session = pending == null ? new ContactItem(
									clientInfo, user) : pending;

							// registreer de connectie
							session.setState(1);
							this.app.addEntry(session);

							if (((com.ralnerex.messenger.MainController) this.app.getNavigator())
									.isAddingFromSettings()) {
								// For an account added from the settings, the contacts view becomes
								// screen 0's account target, and screen 2 opens.
								this.screenManager.getPanel(0)
										.setFocus(this.screenManager
												.getContactsView());

								this.screenManager.showPanel(2, true);
							} else {
								// laadt enkel het hoofdscherm
								this.screenManager.goToContacts();
							}
						} else {
							// A session that already exists is only moved back to state 1.
							session.setState(1);
						}

						session.activate();

						session.setHash((String) data.get("hash"));
					}
					break;
				}

				// gebruikersnaam gewijzigd
				case 22: {
					final String oldName = (String) data.get("user");
					final String newuser = (String) data.get("newuser");
					final String serviceName = (String) data.get("service");

					final ClientInfo site;
					ContactItem session;

					if ((site = ClientInfo.forName(serviceName)) != ClientInfo.OTHER
							&& oldName != null && newuser != null
							&& (session = this.app.findEntry(oldName, site)) != null) {
						session.setUserName(newuser);
					}
					break;
				}

				// account details
				case 23: {
					final String serviceName = (String) data.get("service");
					final String buddyName = (String) data.get("user");

					final ClientInfo site = ClientInfo.forName(serviceName);

					ContactItem session = this.app.findEntry(buddyName, site);

					// de gebruiker bestaat niet
					if (session == null || !session.getPrefix().toLowerCase().equals(serviceName.toLowerCase())) {
						session = new ContactItem(site, buddyName);

						session.setState(0);

						// stel de service in
						if (site == ClientInfo.OTHER) {
							session.setPrefix(serviceName);
						}

						this.app.addEntry(session);
					}

					// Both flags are true only for the exact string "true".
					session.setAutoLogin(data.get("signin").equals("true"));
					session.setValid(data.get("valid").equals("true"));
					break;
				}

				// resultaat van een account operatie
				case 24: {
					// The status is compared in upper case, so "ok" and "Fail" also match.
					final String status = ((String) data.get("status")).toUpperCase();
					final String operation = (String) data.get("operation");

					if (status.equals("FAIL")) {
						final String error = (String) data.get("msg");

						if (operation.equals("create")) {
							this.showSignupFailure(error);
							break;
						}

						if (operation.equals("add_login")) {
							unnamed.AlertDialog fail;

							if (this.sessions.size() == 0 && this.app.getAccount().isNewAccount()) {
								this.screenManager.showPanel(18, false);

								fail = new unnamed.AlertDialog(
										"disconnected",
										this.localizer.getText("%TXT_ALERT%"),
										this.localizer.getText("%TXT_WR_CRED%"),
										"warning", 0,
										this.navigator, null);
							} else {
								fail = new unnamed.AlertDialog("addlogin_error", "ADD_ERROR", 0, this.navigator);
							}

							this.popups.show(fail);
							break;
						}

						if (operation.equals("update_ea")) {
							if (error.equals("PASSWORD_LENGTH")) {
								final MainController manager = this.screenManager;
								manager.unlockAccountFields();

								// toon de velden die fouten bevatten
								final StyledItem accountgrp = manager.findSettingsPanel("edit_ralnerex");

								((TextField) accountgrp.find("password")).setValidationState(1);
								((TextField) accountgrp.find("password2")).setValidationState(1);
								((TextField) accountgrp.find("password"))
										.setMessage(ThemeManager.getInstance()
												.getText("%TXT_PASSWORD_LENGTH%"));

								manager.showSection("settings_accounts", "edit_ralnerex");
							}
						}
						break;
					}

					if (status.equals("OK")) {
						if (operation.equals("remove_login")) {
							final String buddyName = (String) data.get("user");
							final ClientInfo site = ClientInfo.forName((String) data.get("service"));

							final ContactItem session = this.app.findEntry(buddyName, site);
							if (session != null) {
								this.app.removeEntry(session);
							}
							break;
						}

						if (operation.equals("add_login")) {
							final String buddyName = (String) data.get("user");
							final ClientInfo site = ClientInfo.forName((String) data.get("service"));

							// alleen toevoegen indien deze nog niet bestaat
							if (this.app.findEntry(buddyName, site) == null) {
								final ContactItem session = new ContactItem(site, buddyName);
								session.setState(0);
								this.app.addEntry(session);
							}
						}
					}
					break;
				}

				// xml feed bericht
				case 27:
					this.handleXmlEntry(key, data);
					break;

				// laatste activiteit van een buddy
				case 32: {
					final String buddyName = (String) data.get("user");
					final long time = Long.parseLong((String) data.get("time"));

					final Contact buddy = this.buddyList.findItem(buddyName, key);

					// A known buddy's time is updated and flushed at once; for unknown names the
					// time is stored by session and name.
					if (buddy != null) {
						RecentChats.getInstance().updateChatTime(buddy, time);
						RecentChats.getInstance().flush();
						break;
					}

					RecentChats.getInstance().putLastChat(key, buddyName, time);
					break;
				}

				// banner ontvangen
				case 35: {
					final String status = (String) data.get("status");

					// Any failure while showing the banner is swallowed, and removeBanner always
					// runs with the banner id, whether the banner was shown, hidden or failed.
					try {
						if ("success".equals(status)) {
							final String bannerType = (String) data.get("type");

							if ("1".equals(bannerType) || "2".equals(bannerType)) {
								final String target = (String) data.get("link");

								final String msg = (String) data.get("text");

								final String id = (String) data.get("banner_id");

								final Hashtable bundle = new Hashtable();

								bundle.put("type", bannerType);
								bundle.put("link", target);
								bundle.put("banner_id", id);

								if ("1".equals(bannerType)) {
									// voeg de tekst toe
									bundle.put("text", msg);

									// toon de tekst
									this.app.getSplash().showBanner(bundle);
								} else if ("2".equals(bannerType)) {
									// decodeer de afbeelding
									final byte[] image = Base64Codec.decode(
											((String) data.get("content_base64"))
													.getBytes());

									// toon de afbeelding
									this.app.getSplash().showBannerImage(image, bundle);
								}
							}
						} else {
							this.app.getSplash().hideBanner();
						}
					} catch (Exception e) {
					} finally {
						this.app.getSplash().removeBanner(
								(String) data.get("banner_id"));
					}
					break;
				}

				// oauth resultaat
				case 39: {
					final String buddyName = (String) data.get("user");
					final String serviceName = (String) data.get("service");

					// Status 0 is ignored, 200 opens the Facebook connect prompt, and any other
					// value shows an OAuth failure.
					switch (Integer.parseInt((String) data.get("status"))) {
						case 0:
							break;

						case 200: {
							// Without a key, both a user and a service are needed to look up the
							// session.
							if (key == null && (buddyName == null || serviceName == null)) {
								break;
							}

							final ClientInfo site = ClientInfo.forName(serviceName);

							this.showFacebookConnectPrompt(key == null ? this.app.findEntry(buddyName, site) : key,
									localizer.getText("%TXT_FBCONNECT_EXP_PERM%"));
							break;
						}

						default:
							// This thread already holds lock, and Java monitors are reentrant.
							synchronized (lock) {
								final unnamed.AlertDialog msg = new unnamed.AlertDialog(
										"oauth_error", this.localizer
												.getText("%TXT_T_OAUTH%"),
										this.localizer.getText("%TXT_OAUTH_FAILED%"),
										"warning", 0,
										this.navigator, null);

								this.popups.show(msg);
							}
							break;
					}
					break;
				}

				default:
					break;
			}
		}
	}

	private void handleXmlEntry(final ContactItem key, final Hashtable data) {
		// haal data op
		final String content = (String) data.get("content");
		final String from = (String) data.get("from");

		final String type = (String) data.get("type");

		if (content == null || !"xml".equals(type)) {
			return;
		}

		// bouw de reader op
		InputStreamReader reader = null;
		int index = 0;

		// probeer verschillende encoding schemas
		while (index < encodingNames.length) {
			try {
				byte[] raw = content.getBytes(encodingNames[index]);
				reader = new InputStreamReader(new ByteArrayInputStream(raw), encodingNames[index]);
				break;
			} catch (UnsupportedEncodingException e) { // probeer de volgende
			}

			// volgende encoding schema
			++index;
		}

		// gebruik de standaard encoding
		if (reader == null) {
			final byte[] raw = content.getBytes();
			reader = new InputStreamReader(new ByteArrayInputStream(raw));
		}

		// bouw de xml tag op
		final XmlElement xml = XmlParser.parse(reader);

		// sluit de reader af
		try {
			reader.close();
		} catch (IOException e) {
		}

		// null indien we de xml niet kunnen lezen
		if (xml != null && "entry".equals(xml.getName())) {
			// lees alle elementen in
			final Hashtable params = unnamed.NetUtil.toTable(xml);

			// haal het id op
			final String id = (String) params.get("id");
			final long date = Long.parseLong((String) params.get("date"));

			// haal de contact op
			final Contact buddy = from != null ? this.buddyList.findItem(from, key) : null;

			final LifestreamPost entry = new LifestreamPost(id, date, buddy, key, params);

			entry.setLiked("true".equals(entry.getProperty("user_likes")));

			this.app.getLifestream().addEntry(entry);
		}
	}

	// geeft true indien beide adressen gelijk zijn, waarbij een adres zonder
	// domein vergeleken wordt met het deel voor de '@' van het andere
	private static boolean sameAddress(final String address, final String login) {
		int addressAt = address.indexOf('@');
		int loginAt = login.indexOf('@');

		// When both addresses contain '@', or neither does, the product is not negative and the
		// whole strings are compared, ignoring case. A '@' at index 0 paired with no '@' gives 0
		// and also lands here. Otherwise only the side with the '@' is cut to the part before it,
		// so "bob@host" matches "bob", but "bob@host" does not match "bob@other".
		if (addressAt * loginAt >= 0) {
			// vergelijk zowel e-mail namen
			return address.toLowerCase().equals(
					login.toLowerCase());
		} else if (addressAt > 0) {
			final String val = address.substring(0, addressAt);
			return val.toLowerCase().equals(
					login.toLowerCase());
		} else {
			// Reached only when address has no '@' and login has one after index 0.
			final String val = login.substring(0, loginAt);
			return address.toLowerCase().equals(
					val.toLowerCase());
		}
	}

	/**
	 * Verander de case style van de account naam
	 *
	 * @param key
	 */
	private boolean fixAccountCase(final ContactItem key) {
		if (key == null) {
			return false;
		}

		final StringBuffer login = new StringBuffer(key.getUserName());

		if (login.length() > 0) {
			final char c = login.charAt(0);

			// Only an uppercase first letter starts a retry, and that letter is lowered. A second
			// call on the same login therefore returns false, which limits the retry to one; for
			// example "Login" becomes "login" once.
			if (Character.isUpperCase(c)) {
				// zet de eerste letter naar kleine letter
				login.setCharAt(0, Character.toLowerCase(c));
				// The login is changed before loginSession so that the retry uses the new name.
				// The account status is then reapplied and the session is flagged as retrying.
				key.setUserName(login.toString());

				// log opnieuw in met de aangepaste naam
				this.app.getConnection().updateAccount(key,
						this.app.getAccount(), null);
				this.app.getConnection().signIn(key,
						this.app.getAccount().getStatus());
				key.setRetrying(true);
				return true;
			}
		}

		return false;
	}

	/**
	 * Pas de gegevens uit een update toe op een buddy en voeg hem toe aan de
	 * lijst
	 *
	 * @param buddy
	 * @param data
	 */
	private void applyBuddyUpdate(final Contact buddy, final Hashtable data) {
		String screen = (String) data.get("screen");
		if (screen != null) {
			buddy.setScreen(screen);
		}

		// zet geblokkeerd
		String value = (String) data.get("blocked");
		if (value != null) {
			buddy.setBlocked(value.equals("true"));
		}

		// voeg de status toe
		value = (String) data.get("status");
		if (value != null) {
			AccountStatus status = AccountStatus.parse(value);
			if (status == AccountStatus.IDLE
					&& "true".equals(data.get("bi"))) {
				status = AccountStatus.IDLE_BI;
			}

			buddy.setStatus(status);
		} else {
			// A packet without a status sets the buddy to OFFLINE, overwriting its previous
			// status.
			buddy.setStatus(AccountStatus.OFFLINE);
		}

		// persoonlijke boodschap
		value = (String) data.get("cs");
		if (value != null) {
			buddy.setStatusMessage(value);
		}

		// profiel afbeelding
		value = (String) data.get("dp");
		if (value != null && value.length() > 10) {
			buddy.setPicture(value);
		}

		// groep
		value = (String) data.get("group");
		if (value != null) {
			buddy.setGroupEntry(buddy.getKey().findGroup(value));
		}

		// A buddy keeps its existing group when no "group" is sent. An unknown or absent group
		// falls back to the group with id "". An empty value skips that lookup, since it already
		// looked up "". If no group is found even then, a default "" group is created, so every
		// listed buddy ends up with a group.
		if (buddy.getGroupEntry() == null) {
			if (value == null || value.length() != 0) {
				buddy.setGroupEntry(buddy.getKey()
						.findGroup(""));
			}

			if (buddy.getGroupEntry() == null) {
				// gebruik altijd een geschikte groep
				final unnamed.GroupEntry entry = new unnamed.GroupEntry("",
						this.localizer.getText("%TXT_OCON%"));

				buddy.getKey().addGroup(entry);
				buddy.setGroupEntry(entry);
			}
		}

		// voeg toe aan de gebruikerslijst
		this.buddyList.addItem(buddy);

		synchronized (lock) {
			final RecentChats chats = RecentChats.getInstance();

			chats.touchChat(buddy);
		}
	}

	/**
	 * Verbreek alle sessies
	 *
	 */
	private void disconnectAllSessions() {
		// Every session goes through closeSession with attempt false, so connected ones end
		// in state 3.
		final Enumeration logins = this.sessions.elements();
		while (logins.hasMoreElements()) {
			this.closeSession((ContactItem) logins.nextElement(), false);
		}
	}

	/**
	 * Meld dat de aanmelding mislukt is
	 *
	 * @param errors
	 *            fouten gescheiden met komma's
	 */
	public final void showSignupFailure(final String errors) {
		synchronized (lock) {
			String msg = "";

			int target = 0;
			this.screenManager.lockSignupFields();
			if (errors != null) {
				// index in de rij van fouten
				int start = 0;
				int comma = 0;
				comma = errors.indexOf(',', 0);
				// The input is split on commas, and this do-while runs once even for an empty
				// string. For example, "EMAIL_EMPTY,KO_Name taken" marks the email field with its
				// localized text, then adds "Name taken".
				do {
					String error;
					// haal de fout op
					if ((comma = errors.indexOf(',', start)) == -1) {
						error = errors.substring(start).toUpperCase();
					} else {
						error = errors.substring(start, comma).toUpperCase();
					}
					// controleer de error
					if (error.equals("DOB_IN_FUTURE")
							|| error.equals("DOB_ILLEGAL_FORMAT")) {
						final DateInputField field = (DateInputField) this.screenManager
								.getPanel(9).getContent()
								.find("birthdate");
						field.setValidationState(1);
						if (target == 0) {
							target = 9;
						}
					} else if (error.equals("ILLEGAL_GENDER")) {
						final unnamed.RadioGroup field = (unnamed.RadioGroup) this.screenManager
								.getPanel(9).getContent()
								.find("gender");
						field.setValidationState(1);
						if (target == 0) {
							target = 9;
						}
					} else if (error.equals("EMAIL_WRONG_LENGTH")
							|| error.equals("EMAIL_INVALID")
							|| error.equals("EMAIL_EMPTY")) {
						final TextField field = (TextField) this.screenManager
								.getPanel(9).getContent()
								.find("email");
						field.setValidationState(1);
						if (target == 0) {
							target = 9;
						}
					} else if (error.equals("PASSWORD_LENGTH")) {
						// zoek het wachtwoord veld
						final TextField field = (TextField) this.screenManager
								.getPanel(9).getContent()
								.find("password2");
						field.setValidationState(1);

						// zoek het wachtwoord veld
						final TextField password = (TextField) this.screenManager
								.getPanel(9).getContent()
								.find("password");
						password.setValidationState(1);
						target = 9;
					} else if (error.equals("LOGINNAME_LENGTH")) {
						// zoek het username veld
						final TextField field = (TextField) this.screenManager
								.getPanel(9).getContent()
								.find("username");
						field.setValidationState(1);
						target = 9;
					}
					// foutmelding die de server zelf meestuurt
					if (error.startsWith("KO_")) {
						// KO_ text is cut from the original string, skipping its 3-character
						// prefix, so the server's casing is kept.
						int end = comma == -1 ? errors.length() : comma;
						final String value = errors.substring(start + 3, end);
						msg += "\n * " + value;
						target = 9;
					} else {
						// voeg de fout toe
						msg += "\n * " + this.localizer.getText("%TXT_" + error + "%");
					}
					// volgende
					start = comma + 1;
				} while (comma != -1);
			}

			// forceer signup
			this.app.setAccount(null);

			// hou de default name / e-mail
			this.screenManager.getPanel(9)
					.setFocus(this.screenManager.getPanel(9)
							.getContent().find("username"));

			// hou de default name / e-mail
			this.screenManager.getPanel(9)
					.setFocus(this.screenManager.getPanel(9)
							.getContent().find("email"));

			// toon het signup scherm
			this.screenManager.showPanel(target == 0 ? 9
					: target, true);

			final unnamed.AlertDialog alert = new unnamed.AlertDialog("signuperror",
					this.localizer.getText("%TXT_NOT_SIGNUP%"), this.localizer
							.getText("%TXT_SIGNUPERROR%")
							+ ":"
							+ msg, "warning", 0,
					this.navigator, null);

			this.popups.show(alert);
		}
	}

	/**
	 * Er was een fout bij het versturen van een bericht
	 *
	 * @param error
	 */
	public final void onSendFileFailed(final String error) {
		synchronized (lock) {
			// toon aan de gebruiker
			final unnamed.AlertDialog msg = new unnamed.AlertDialog("sendingerror",
					this.localizer.getText("%TXT_SEND_FAILED%"), this.localizer
							.getText("%TXT_SEND_FAILED%")
							+ ":"
							+ error, "warning", 3,
					this.navigator, null);

			this.popups.show(msg);

			// meld ook in de chat
			final Contact buddy = this.app.getCurrentItem();

			this.screenManager.setPendingText(buddy.getKey().getScreenName() + ": " + error, this.screenManager.findEntry(buddy.getKey(), buddy.getId()));
		}
	}

	/**
	 * Maak het bericht veld leeg
	 *
	 */
	public final void onSendFileDone() {
		synchronized (lock) {
			((CameraView) this.screenManager.getPanel(20)
					.getContent()).clear();
		}
	}

	/**
	 * Het versturen van een bericht is geannuleerd
	 *
	 */
	public final void onSendFileSizeMismatch() {
		synchronized (lock) {
			((CameraView) this.screenManager.getPanel(20)
					.getContent()).clear();

			// meld de annulering in de chat
			final Contact buddy = this.app.getCurrentItem();
			this.screenManager.setPendingText(buddy.getKey().getScreenName()
					+ ": "
					+ this.localizer
							.getText("%TXT_SEND_CANCEL%"), this.screenManager.findEntry(buddy.getKey(), buddy.getId()));
		}
	}

	/**
	 * Voeg een luisteraar voor proxy data toe
	 *
	 * @param listener
	 */
	public final void addProxyListener(final PictureItem listener) {
		if (!proxyListeners.contains(listener)) {
			proxyListeners.addElement(listener);
		}
	}

	/**
	 * Voeg een luisteraar voor bestanden toe
	 *
	 * @param listener
	 */
	public final void addFileListener(final PictureItem listener) {
		if (!fileListeners.contains(listener)) {
			fileListeners.addElement(listener);
		}
	}

	/**
	 * Geef ontvangen data door aan de luisteraars
	 *
	 * @param data
	 * @param headers
	 */
	public final void dispatchFileData(final byte[] data, final Hashtable headers) {
		PictureItem[] listeners = null;

		final String command = (String) headers.get("command");
		final String url = (String) headers.get("url");

		// The listener vectors are copied into arrays so the callbacks work on a snapshot. Banner
		// data goes straight to the splash and skips the listeners.
		if (command.equals("retrieve_file")) {
			listeners = new PictureItem[this.fileListeners.size()];
			this.fileListeners.copyInto(listeners);
		} else if (command.equals("proxy")) {
			listeners = new PictureItem[this.proxyListeners.size()];
			this.proxyListeners.copyInto(listeners);
		} else if (command.equals("get_banner")) {
			this.app.getSplash().showBannerImage(data, headers);
			return;
		}

		synchronized (lock) {
			for (int i = 0; i < listeners.length; i++) {
				listeners[i].setData(data, url);
			}
		}
	}

	/**
	 * Geef aan alle bestand luisteraars deze url door
	 *
	 * @param headers
	 */
	public final void onFileFailed(Hashtable headers) {
		final String url = (String) headers.get("url");

		// A snapshot is taken so load runs on a fixed set of listeners.
		PictureItem[] listeners = new PictureItem[this.fileListeners.size()];
		this.fileListeners.copyInto(listeners);

		synchronized (lock) {
			for (int i = 0; i < listeners.length; i++) {
				PictureItem item = listeners[i];

				item.load(url);
			}
		}
	}

	/**
	 * Toon dat een buddy niet toegevoegd kon worden
	 *
	 * @param message
	 */
	public final void onAddContactFailed(final String message) {
		synchronized (lock) {
			this.popups.show(new unnamed.AlertDialog("invalidbuddy",
					this.localizer.getText("%TXT_T_NOTADDBUDDY%"),
					message != null ? message : this.localizer.getText("%TXT_INVALIDENTRY%"),
					"warning", 0, this.navigator, null));
		}
	}

	/**
	 * Toon de did-you-know alert box
	 *
	 * @param text
	 */
	public final void onDidYouKnow(final String text) {
		// Null or empty text shows nothing.
		if (text == null || text.length() == 0) {
			return;
		}

		// toon een nieuwe alert box
		final AutoDismissBubble notice = new AutoDismissBubble("dyk", text,
				"info", this.navigator, this.popups);

		notice.extendDisplayTime();

		notice.dismiss();

		synchronized (lock) {
			this.popups.show(notice);
		}
	}

	/**
	 * Stel de standaard service in
	 *
	 * @param service
	 */
	public final void onNetworkSupport(final String service) {
		synchronized (lock) {
			ClientInfo.setDefault(service);

			// herstart het
			this.app.initProviders();
		}
	}

	/**
	 * Toon de facebook connect melding
	 *
	 * @param key
	 * @param text
	 */
	private void showFacebookConnectPrompt(final ContactItem key, final String text) {
		// maak de alert stack leeg
		this.popups.dismiss(true);

		String line;

		// The stack was cleared just before this, so the connect prompt stands alone.
		final unnamed.AlertDialog msg = new unnamed.AlertDialog("fbConnectRequired",
				this.localizer.getText("%TXT_FBCONNECT_TITLE%"),
				"`ifacebook`+`iebuddy_icon`", "facebook",
				1, this.navigator, key);

		msg.setKey(key);

		// vergroot de eerste lijn
		final unnamed.Label head = msg.getPrimaryLine();

		head.setTimeout(msg.getTimeoutMs());
		head.setBold(true);

		// formateer de naam
		if (key.getClientInfo() == ClientInfo.FACEBOOK) {
			// Facebook sessions show "screen (login)", or just the login when there is no screen
			// name. Legacy sessions show only the login, and other services get no name line.
			if (key.getScreenName() != null && key.getScreenName().length() > 0) {
				line = key.getScreenName() + " (" + key.getUserName()	+ ")";
			} else {
				line = key.getUserName();
			}
		} else {
			if (ClientInfo.FACEBOOK_LEGACY.toString().toLowerCase().equals(
					key.getPrefix().toLowerCase())) {
				line = key.getUserName();
			} else {
				line = null;
			}
		}

		if (line != null) {
			final unnamed.Label label = new unnamed.Label("", line, this.navigator);
			label.setIndent(1);

			msg.addItem(label);
		}

		msg.addItem(new unnamed.Label("", text, this.navigator));

		// voeg toe aan de stack
		this.popups.show(msg);
	}
}
