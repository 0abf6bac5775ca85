package com.ralnerex.messenger;

import unnamed.Contact;
import unnamed.ProgressBar;
import unnamed.SyncHolder;

/**
 * Sends an image to a contact off the UI thread (the Base64 encoding takes a while); the progress
 * bar shows the upload.
 */
final class ImageUploader extends Thread {

	private final MainController controller;

	private final Contact contact;

	private final SyncHolder data;

	private final ProgressBar progress;

	ImageUploader(final MainController controller, final Contact contact, final SyncHolder data, final ProgressBar progress) {
		this.controller = controller;
		this.contact = contact;
		this.data = data;
		this.progress = progress;
	}

	public final void run() {
		MainController.getSession(controller).getConnection().sendFile(data, contact, progress);
	}
}
