package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Reads an image file off the UI thread, decodes it and hands both to the browser's listeners.
 * Bytes that cannot be decoded are handed on with a null image.
 */
final class ImageLoadTask extends Thread {

	/** files up to this size are read as they are; larger ones are scaled down first */
	private static final int MAX_SIZE = 200 * 1024;

	private final FileBrowser browser;

	private final FileNode file;

	ImageLoadTask(final FileBrowser browser, final FileNode file) {
		this.browser = browser;
		this.file = file;
	}

	public final void run() {
		final byte[] bytes = FileBrowser.readFileBytes(file, MAX_SIZE);
		Image image = null;
		if (bytes != null) {
			try {
				image = Image.createImage(bytes, 0, bytes.length);
			} catch (final IllegalArgumentException e) {
			} catch (final OutOfMemoryError e) {
			}
		}
		FileBrowser.notifyImageLoaded(browser, bytes, image);
	}
}
