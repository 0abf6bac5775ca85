/*
 * Holds one conversation's state: its key, address, participants and room, plus a ToggleTab that
 * shows it. The constructor looks up the matching contact in the buddy list. When the show-dp
 * option is on and an avatar exists, it attaches that avatar to the tab. It also builds a one-item
 * participant view holding an empty ScrollText parented to the tab. Every change to the
 * participants or the display name calls refreshTitle, so the tab's title and indicator stay in
 * step. addParticipant sets the dirty flag, and no code here clears it.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.ContactItem;
import unnamed.Avatar;
import unnamed.AvatarItem;
import unnamed.Contact;
import unnamed.ScrollText;
import unnamed.ToggleTab;

public final class ChatEntry {

	private final String key;

	private final Contact contact;

	private final Vector participants;

	private final ToggleTab tab;

	private final ContactItem address;

	private String displayName;

	private final Vector messages;

	private final Vector items;

	private String room;

	private boolean dirty;

	public ChatEntry(String key, ContactItem address, String displayName) {

		this.key = key;
		this.address = address;
		this.displayName = displayName;
		this.contact = MessengerApp.getInstance().getBuddyList().findItem(key, address);

		this.room = null;
		this.participants = new Vector();

		this.tab = new ToggleTab(key);
		tab.setData(this);

		// load and display conversation avatar
		if (contact != null && MessengerApp.getInstance().getOptions().isShowDp()) {
			Avatar avatar = Avatar.getAvatar(contact);
			if (avatar != null) {
				tab.setAttachment(new AvatarItem(avatar,
					MessengerApp.getInstance().getImageCache()));
			}
		}

		this.messages = tab.getChildren();

		this.items = new Vector();
		ScrollText lockTab = new ScrollText("", "", null);
		lockTab.setParent(tab);
		items.addElement(lockTab);

		refreshTitle();
	}

	/**
	 * Needs a non-null displayName and address. With more than one participant, the title and
	 * indicator show the count, so three participants give the indicator "`c0`(3)". Otherwise the
	 * title takes the first five characters of displayName and the indicator the first three, so
	 * "Margaret" gives "Marga" and "Mar". Names shorter than the limit are used whole.
	 */
	private void refreshTitle() {

		// update the tab
		String title, indicator;
		if (participants.size() > 1) {
			title =
				"`i" +
				address.getClientInfo().getIconName() +
				"``c0` (" + participants.size() + ")";
			indicator =
				"`c0`(" + participants.size() + ")"; 

		} else {
			String shortName = this.displayName.length()<5?this.displayName:this.displayName.substring(0, 5);
			title = "`i" + address.getClientInfo().getIconName() + "``c0` " + shortName ;
			
			String initials = this.displayName.length()<3?this.displayName:this.displayName.substring(0, 3);
			indicator = "`c0`" + initials;
		}

		tab.setTexts(title, indicator);
	}

	/**
	 * Marks the item dirty even when the participant is already listed. A null room keeps the
	 * previous one. Returns true only for a new participant.
	 */
	public final boolean addParticipant(String participantKey, String room) {

		dirty = true;
		boolean freshEntry = false;
		// update participant list
		if (!participants.contains(participantKey)) {
			participants.addElement(participantKey);
			freshEntry = true;
		}

		if (room != null) {
			this.room = room;
		}

		refreshTitle();

		return freshEntry;
	}

	/**
	 * When exactly one participant remains, the display name becomes that contact's display name,
	 * or the raw key when the buddy list has no match. Removing a key that is not listed still
	 * refreshes the title.
	 */
	public final void removeParticipant(String participantKey) {

		participants.removeElement(participantKey);

		if (participants.size() == 1) {
			String remainingKey = (String)participants.firstElement();
			Contact remaining =
				MessengerApp.getInstance().getBuddyList().findItem(remainingKey, address);
			displayName = remaining != null ? remaining.getDisplayName() : remainingKey;
		}

		refreshTitle();
	}

	public final String getRoom() {

		return room;
	}

	public final String getName() {

		return key;
	}

	public final Vector getParticipants() {

		return participants;
	}

	public final ToggleTab getTab() {

		return tab;
	}

	public final ContactItem getKey() {

		return address;
	}

	public final void setDisplayName(String displayName) {

		this.displayName = displayName;

		refreshTitle();
	}

	public final Vector getMessages() {

		return messages;
	}

	public final Vector getParticipantView() {

		return items;
	}

	public final Contact getContact() {

		return contact;
	}

	public final boolean isDirty() {

		return dirty;
	}

}
