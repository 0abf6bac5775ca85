package unnamed;

/**
 * Lists a directory of the file browser off the UI thread. The virtual root (no parent), which no
 * connection can open, is listed afresh as the drive roots.
 */
final class BrowseTask extends Thread {

	private final FileBrowser browser;

	private final FileNode node;

	BrowseTask(final FileBrowser browser, final FileNode node) {
		this.browser = browser;
		this.node = node;
	}

	public final void run() {
		if (node.getParent() == null) {
			node.removeChildren();
			browser.listDirectory(null);
		} else {
			browser.listDirectory(node);
		}
	}
}
