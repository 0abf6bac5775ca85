package unnamed;

/**
 * Lists a directory of the file browser off the UI thread.
 */
final class BrowseTask extends Thread {

	private final FileBrowser browser;

	private final FileNode node;

	BrowseTask(final FileBrowser browser, final FileNode node) {
		this.browser = browser;
		this.node = node;
	}

	public final void run() {
		FileBrowser.listDirectoryOf(browser, node);
	}
}
