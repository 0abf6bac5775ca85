package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * An entry of the file browser tree: the virtual root (no parent, empty name), a drive root, a
 * directory or an image file. A name is the file system's own, directories ending in '/', so the
 * path is the names from the root down.
 */
public final class FileNode {

	private final FileNode parent;

	private final String name;

	/** -1 other, 0 directory, 1 jpg, 2 gif, 3 png */
	private final int type;

	private final Vector children = new Vector();

	FileNode(final FileNode parent, final String name, final int type) {
		this.parent = parent;
		this.name = name;
		this.type = type;
	}

	final void addChild(final FileNode child) {
		children.addElement(child);
	}

	public final Enumeration getChildren() {
		return children.elements();
	}

	final boolean hasChildren() {
		return !children.isEmpty();
	}

	/**
	 * Drops the listing held, so the next listing reads the directory afresh.
	 */
	public final void removeChildren() {
		children.removeAllElements();
	}

	public final String getName() {
		return name;
	}

	public final FileNode getParent() {
		return parent;
	}

	/**
	 * @return the path below the file system root, e.g. "E:/Images/photo.jpg"
	 */
	public final String getPath() {
		return parent == null ? name : parent.getPath() + name;
	}

	final String getUrl() {
		return "file:///" + getPath();
	}

	public final boolean isFile() {
		return type != 0;
	}

	public final boolean isImage() {
		return type > 0;
	}

	/**
	 * Checks the entry against the file system.
	 * @throws IOException when it no longer exists
	 */
	final void refresh() throws IOException {
		final FileConnection fc = (FileConnection) Connector.open(getUrl(), Connector.READ);
		try {
			if (!fc.exists() || fc.isDirectory() == isFile()) {
				throw new IOException(getUrl());
			}
		} finally {
			fc.close();
		}
	}

	/**
	 * @return true for a directory, whose listing can be read again
	 */
	public final boolean isDirectory() {
		return !isFile();
	}
}
