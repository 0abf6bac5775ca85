package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.CheckBox;
import unnamed.Component;
import unnamed.ContactItem;
import unnamed.Navigator;
import unnamed.ServerConnection;
import unnamed.SettingsStore;
import unnamed.TabEvent;

/**
 * Which accounts the lifestream follows. The lifestream settings form holds one check box per
 * account on a network with a lifestream; unticking one stops its lifestream at the server and
 * drops its entries. The accounts switched off are kept in the settings store "lifestream".
 */
public final class LifestreamManager implements ContactListener, Navigator {

	private static LifestreamManager instance;

	/** entries asked for with a lifestream: as many as LifestreamController keeps */
	private static final int ENTRIES = 25;

	private final SettingsStore store = new SettingsStore("lifestream");

	/** keys of the accounts switched off */
	private final Hashtable off;

	private Component form;

	private LifestreamManager() {
		final Hashtable stored = store.getTable("off");
		off = stored != null ? stored : new Hashtable();
	}

	public static synchronized LifestreamManager getInstance() {
		if (instance == null) {
			instance = new LifestreamManager();
		}
		return instance;
	}

	/**
	 * @param settingsForm the form of the lifestream settings tab, filled by refresh() (the screens
	 *            are built before the application's accounts exist)
	 */
	public final void setSettingsForm(final Component settingsForm) {
		form = settingsForm;
	}

	/**
	 * Rebuilds the settings form from the accounts and the stored choices.
	 */
	public final void refresh() {
		if (form == null) {
			return;
		}
		form.removeAllItems();
		for (final Enumeration e = MessengerApp.getInstance().getEntries().elements(); e.hasMoreElements();) {
			final ContactItem account = (ContactItem) e.nextElement();
			if (account.getClientInfo().supportsLifestream()) {
				final CheckBox box = new CheckBox(account.getKey(), account.getLabel(), this, (byte) 0);
				box.setChecked(accepts(account));
				box.setData(account);
				form.addItem(box);
			}
		}
		form.layout();
	}

	/**
	 * Shows the changed name of an account.
	 */
	public final void refresh(final ContactItem account) {
		if (form != null && form.find(account.getKey()) instanceof CheckBox) {
			((CheckBox) form.find(account.getKey())).setLabelText(account.getLabel());
		}
	}

	/**
	 * @return true when the lifestream follows the account
	 */
	public final boolean accepts(final ContactItem account) {
		return !off.containsKey(account.getKey());
	}

	/**
	 * @return the number of entries to ask for when a lifestream is switched on
	 */
	public final int getEntryCount() {
		return ENTRIES;
	}

	/**
	 * A check box of the form was toggled: stores the choice and tells the server.
	 */
	public final void handleEvent(final TabEvent e) {
		if (!(e.getSource() instanceof CheckBox) || !(e.getSource().getData() instanceof ContactItem)) {
			return;
		}
		final CheckBox box = (CheckBox) e.getSource();
		final ContactItem account = (ContactItem) box.getData();
		if (box.isChecked()) {
			off.remove(account.getKey());
		} else {
			off.put(account.getKey(), "1");
		}
		store.putTable("off", off);
		store.save();

		final ServerConnection connection = MessengerApp.getInstance().getConnection();
		if (connection != null && account.getState() == 2) {
			connection.setLifestream(account, box.isChecked(), ENTRIES);
		}
		if (!box.isChecked()) {
			MessengerApp.getInstance().getLifestream().removeEntriesOf(account);
		}
	}

	public final void onContactAdded(final ContactItem account) {
		refresh();
	}

	public final void onContactRemoved(final ContactItem account) {
		refresh();
	}
}
