package com.ralnerex.messenger;

import unnamed.FileBrowser;

/**
 * Opens the file browser off the UI thread (listing the roots can be slow) and shows the current
 * directory to the controller.
 */
final class FileBrowserThread extends Thread {

	private final MainController controller;

	FileBrowserThread(final MainController controller) {
		this.controller = controller;
	}

	public final void run() {
		final FileBrowser browser = FileBrowser.getInstance();
		browser.addListener(controller);
		browser.open(browser.getCurrent());
	}
}
