package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.Account;
import unnamed.Avatar;
import unnamed.AvatarItem;
import unnamed.ChatMessageList;
import unnamed.Contact;
import unnamed.MessageList;
import unnamed.TabItem;

/**
 * One chat with a contact or a group. It holds the participants and a message list shown in a
 * single tab, and keeps the tab title in step with them.
 */
public final class ConversationItem {

	private final String key;

	private final Contact contact;

	private final Vector participants;

	private final MessageList messageList;

	private final Account address;

	private String displayName;

	private final Vector messages;

	private final Vector items;

	private String nickname;

	private boolean dirty;

	public ConversationItem(String key, Account address, String displayName) {

		this.key = key;
		this.address = address;
		this.displayName = displayName;
		// Null when the key is not a known contact. In that case no avatar is attached.
		this.contact = Messenger.getInstance().getContacts().find(key, address);

		this.nickname = null;
		this.participants = new Vector();

		this.messageList = new ChatMessageList(key);
		messageList.setParent(this);

		// load and display conversation avatar
		if (contact != null && Messenger.getInstance().getSettings().showAvatars()) {
			Avatar avatar = Messenger.getInstance().getAvatars().getAvatar(contact);
			if (avatar != null) {
				messageList.setAttachment(new AvatarItem(avatar,
					Messenger.getInstance().getImageCache()));
			}
		}

		this.messages = messageList.getMessages();

		this.items = new Vector();
		TabItem lockTab = new TabItem("", "", null);
		lockTab.setContent(messageList);
		items.addElement(lockTab);

		refreshTitle();
	}

	private void refreshTitle() {

		// update messagelist
		String title, indicator;
		// With more than one participant, the title shows the protocol icon and the count, e.g.
		// "(3)".
		if (participants.size() > 1) {
			title =
				"`i" +
				address.getProtocol().getIconCode() +
				"``c0` (" + participants.size() + ")";
			indicator =
				"`c0`(" + participants.size() + ")"; 

		} else {
			// displayName must not be null. "Alexander" gives "Alexa" in the title and "Ale" in
			// the indicator.
			String t = this.displayName.length()<5?this.displayName:this.displayName.substring(0, 5);
			title = "`i" + address.getProtocol().getIconCode() + "``c0` " + t ;
			
			String k = this.displayName.length()<3?this.displayName:this.displayName.substring(0, 3);
			indicator = "`c0`" + k;
		}

		messageList.setTexts(title, indicator);
	}

	/**
	 * Marks the item dirty even when the participant is already listed. A null nickname keeps the
	 * previous one. Returns true only for a new participant.
	 */
	public final boolean addParticipant(String participantKey, String nickname) {

		dirty = true;
		boolean freshEntry = false;
		// update participant list
		if (!participants.contains(participantKey)) {
			participants.addElement(participantKey);
			freshEntry = true;
		}

		if (nickname != null) {
			this.nickname = nickname;
		}

		refreshTitle();

		return freshEntry;
	}

	public final void removeParticipant(String participantKey) {

		participants.removeElement(participantKey);

		// Once only one participant remains, the title falls back to that contact's display name,
		// or to the raw key when the contact is unknown.
		if (participants.size() == 1) {
			String p = (String)participants.firstElement();
			Contact recip =
				Messenger.getInstance().getContacts().find(p, address);
			displayName = recip != null ? recip.getDisplayName() : p;
		}

		refreshTitle();
	}

	public final String getNickname() {

		return nickname;
	}

	public final String getKey() {

		return key;
	}

	public final Vector getParticipants() {

		return participants;
	}

	public final MessageList getMessageList() {

		return messageList;
	}

	public final Account getAddress() {

		return address;
	}

	public final void setDisplayName(String displayName) {

		this.displayName = displayName;

		refreshTitle();
	}

	public final Vector getMessages() {

		return messages;
	}

	public final Vector getItems() {

		return items;
	}

	public final Contact getContact() {

		return contact;
	}

	public final boolean isDirty() {

		return dirty;
	}

}
