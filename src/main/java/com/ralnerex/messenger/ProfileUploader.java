package com.ralnerex.messenger;

import unnamed.SyncHolder;

/**
 * Sends the user's new profile picture off the UI thread (the Base64 encoding takes a while).
 */
final class ProfileUploader extends Thread {

	private final MainController controller;

	private final SyncHolder data;

	ProfileUploader(final MainController controller, final SyncHolder data) {
		this.controller = controller;
		this.data = data;
	}

	public final void run() {
		MainController.getSession(controller).getConnection().uploadPicture(data);
	}
}
