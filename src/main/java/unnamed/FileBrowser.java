package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MainController;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Settings;
import com.ralnerex.messenger.ThemeManager;

public final class FileBrowser {
	
	/** singleton pattern */
	private static FileBrowser instance;
	
	/** file browser listeners */
	private final Vector listeners;
	
	/** root path entry (virtual) */
	private final FileNode rootDir;
	
	/** current path entry */
	private FileNode currentDir;
	
	/** settings of the user */
	private final Settings settings;
	
	/**
	 * Get instance of file browser to use
	 * @return instance
	 */
	public static final FileBrowser getInstance() {		
		// Created on first call; construction lists the roots and restores the saved path.
		if (instance == null) {
			instance = new FileBrowser();
		}
		
		return instance;
	}
	
	/**
	 * Constructor
	 */
	private FileBrowser() {
		settings = MessengerApp.getInstance().getOptions();	
		rootDir = new FileNode(null, "", 0);
		listeners = new Vector();
		
		// List root directory of file system
		listDirectory(null);
				
		// Initialize user's file system path
		initPath();		
	}
	
	/**
	 * Initialize file system path of the user
	 */
	private void initPath() {
		try {
			// Get previously user's preferred path or default photo path
			String path = settings.getExplorerPath();
			
			if (path == null) {
				path = System.getProperty("fileconn.dir.photos");			
			}
			
			if (path != null && !path.equals("") && path.startsWith("file:///")) {
				// Strip file prefix
				path = path.substring("file:///".length());
				
				if (!path.endsWith("/")) {
					path += "/";
				}

				// Lookup path in file system 
				FileNode currentDir = null;
				int pathSep = path.indexOf("/");
				
				while (pathSep != -1) {
					// Each segment keeps its trailing slash, so addEntry treats it as a directory;
					// e.g. "E:/" and then "Images/".
					final String subPath = path.substring(0, pathSep + 1);
					path = path.substring(pathSep + 1);
					
					if (currentDir == null) {
						// When no root matches, the refresh below throws and the catch leaves the
						// current directory unchanged.
						currentDir = findRoot(subPath);
					} else {
						currentDir = addEntry(currentDir, subPath);
					}
					
					// Load sub-directory's stats
					currentDir.refresh();
					
					// Check if there's a next sub-path
					pathSep = path.indexOf("/");
				}
				
				setCurrentDir(currentDir);
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Find root of user's files system path
	 * @param subPath sub path to find root for
	 * @return the found root entry
	 */
	private FileNode findRoot(final String subPath) {
		// Go through all root directories
		for (final Enumeration e = rootDir.getChildren(); e.hasMoreElements();) {
			final FileNode root = (FileNode)e.nextElement();
			
			// Root names are compared case-insensitively.
			if (subPath.toLowerCase().equals(root.getName().toLowerCase())) {
				return root;
			}
		}
		
		return null;
	}

	/**
	 * Add listener to browsing activity
	 * @param listener
	 */
	public void addListener(final MainController listener) {
		// A listener added twice is notified only once.
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}	
	
	/**
	 * Check if device supports file system browsing
	 * @return true if devices supports file system browsing
	 */
	public static boolean isFileSystemSupported() {
		// Both the theme setting "1" and both file connection classes are required.
		if (ThemeManager.getInstance().getSetting("fileexplorer").equals("1")) {
			try {
				Class.forName("javax.microedition.io.file.FileConnection");
				Class.forName("javax.microedition.io.file.FileSystemRegistry");
				return true;
			} catch (ClassNotFoundException e) {
			}
		}
		
		return false;
	}
	
	/**
	 * Browse to a specified file node
	 * @param item file node to navigate to
	 */
	public void open(final FileNode item) {
		new BrowseTask(this, item).start();
	}
	
	/**
	 * List contents of given root node
	 * @param root root node to list contents for or null for root directory
	 */
	void listDirectory(FileNode root) {
		if (!isFileSystemSupported()) {
			// No file system support
			return;
		}
		
		// Drop previously listed children
		if (root != null && root.hasChildren()) {
			root.removeChildren();
		}
		
		// Files are not listed, but they still become the current directory and listeners are
		// notified.
		if (root == null || !root.isFile()) {
			boolean isNokiaS40 = false;
			FileConnection fc = null;
			
			// Add all root paths (drives) or directory entries to this tree
			try {
				Enumeration names = null;
				
				if (root == null) {
					names = FileSystemRegistry.listRoots();
					root = rootDir;
					// On devices whose setting starts with "nokia", only names ending in ":/" are
					// kept as roots.
					isNokiaS40 = ThemeManager.getInstance().getSetting("device").startsWith("nokia");
				} else {
					final String path = root.getUrl();
					fc = (FileConnection)Connector.open(path, Connector.READ);
					
					// Only URLs ending in "/" are listed.
					if (path.endsWith("/")) {
						names = fc.list();
					}
				}

				if (names != null) {
					while (names.hasMoreElements()) {
						final String name = (String)names.nextElement();
		
						// Only keep drive roots on Nokia devices
						if (isNokiaS40 && !name.endsWith(":/")) {
							continue;
						}
						
						addEntry(root, name);
					}
				}
			} catch (final Exception e) {
			} finally {
				if (fc != null) {
					try {
						fc.close();
					} catch (final Exception e) {
					}
				}
			}
		}
		
		// Setting rootDir stores no path, because it has no parent.
		setCurrentDir(root);

		for (int index = 0; index < listeners.size(); index++) {
			final MainController listener = (MainController)listeners.elementAt(index);
			listener.showFileTree(root);
		}
	}
	
	/**
	 * Add a child to a file node based on a given sub path
	 * @param parent parent to add the entry into
	 * @param subPath sub path to add as a child to the specified parent
	 * @return the child that is created or null on error
	 */
	private static FileNode addEntry(final FileNode parent, final String subPath) {
		int fileType;
		
		// Check if it's a valid image file
		if (subPath.toLowerCase().endsWith("jpg") || subPath.toLowerCase().endsWith("jpeg")) {
			fileType = 1;
		} else if (subPath.toLowerCase().endsWith("png")) {
			fileType = 3;
		} else if (subPath.toLowerCase().endsWith("gif")) {
			fileType = 2;
		} else if (subPath.endsWith("/")) {
			fileType = 0;	
		} else {
			fileType = -1;
		}
		
		// Only add supported image files and directories
		if (fileType != -1) {
			final FileNode child = new FileNode(parent, subPath, fileType);
			parent.addChild(child);
			return child;
		}
		
		return null;
	}
	
	/**
	 * Asynchronously load image file
	 * @param file file to load
	 */
	public void showImage(final FileNode file) {
		new ImageLoadTask(this, file).start();
	}
	
	/**
	 * Read file's data
	 * @param file file to read from
	 * @param jpegMaxSize size up to which the file is read as is
	 * @return file's data or null on error
	 */
	static byte[] readFileBytes(final FileNode file, final int jpegMaxSize) {
		byte[] bytes = null;		
		FileConnection fc = null;
		InputStream in = null;
		
		try {
			// Load picture
			fc = (FileConnection)Connector.open(file.getUrl(), Connector.READ);
			
			// Get file size
			final int fileSize = (int)fc.fileSize();
			
			// S60 devices always read the file as is
			final boolean isS60 = ThemeManager.getInstance().getSetting("series").startsWith("S60");
		
			// Files are read whole when under 512000000 bytes and either on S60 or within
			// jpegMaxSize; otherwise scaling is attempted, which may return null.
			if (fileSize < 512000000 && (isS60 || fileSize <= jpegMaxSize)) {
				// Read file as is
				in = fc.openInputStream();
				bytes = new byte[fileSize];
				new DataInputStream(in).readFully(bytes);
			} else {
				// Try to scale the image down
				bytes = scaleJpeg(in = fc.openInputStream(), fileSize);	
			}			
		} catch (final Exception e) {
			bytes = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
				}
			}
			
			if (fc != null) {
				try {
					fc.close();
				} catch (final IOException e) {
				}
			}
		}
		
		// Null when opening or reading failed, or when scaling produced nothing.
		return bytes;
	}
	
	/**
	 * Read JPEG image from stream and scale it based on the Advanced Multimedia Supplements API (AMMS)
	 * @param in input stream to read the JPEG from
	 * @param size number of bytes to read from the stream
	 * @return resized version or null if AMMS is not supported on device or no scaling was needed
	 */
	private static byte[] scaleJpeg(final InputStream in, final int size) {		
		byte[] data = null;	
		ByteArrayOutputStream out = null;
		
		String ammsCapabilities = System.getProperty("supports.mediacapabilities");
		
		// Check which media capabilities are available
		if (ammsCapabilities.indexOf("imageencoding") != -1 &&
				ammsCapabilities.indexOf("imagepostprocessing") != -1) {
			// Advanced Multimedia Supplements API supported
			try {
				out = new ByteArrayOutputStream();
				
				//Create an instance of MediaProcessor
				final MediaProcessor processor = GlobalManager.createMediaProcessor("image/jpeg");
				processor.setInput(in, size);
				processor.setOutput(out);

				// Set mime type and format and setup output format
				final ImageFormatControl formatControl = (ImageFormatControl)processor.getControl("javax.microedition.amms.control.ImageFormatControl");
				formatControl.setFormat("image/jpeg");
				formatControl.setParameter("version type", "JPEG");
				formatControl.setParameter("quality", 70);

				// Setup image scaling
				final ImageTransformControl transformControl = (ImageTransformControl)processor.getControl("javax.microedition.amms.control.imageeffect.ImageTransformControl");
				final int sourceWidth = transformControl.getSourceWidth();
				final int sourceHeight = transformControl.getSourceHeight();

				// Check if image has to be downscaled
				if (sourceWidth > 300 || sourceHeight > 300) {
					// Calculate new width and height based on aspect ratio
					int width, height;

					if (sourceWidth > sourceHeight) {
						width = 300;
						height = (sourceHeight * 300) / sourceWidth;
					} else {
						height = 300;
						width = (sourceWidth * 300) / sourceHeight;
					}

					transformControl.setTargetSize(width, height, 0);

					//Start the processor to scale
					processor.complete();

					// Get scaled bytes
					data = out.toByteArray();
				}
			} catch (final Throwable ex) {
			} finally {
				try {
					out.close();
				} catch (final IOException e) {
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Get file browser's current directory
	 * @return current directory
	 */
	public FileNode getCurrent() {
		// Never returns null; the root stands in for no directory.
		return currentDir == null ? rootDir : currentDir;
	}
	
	/**
	 * Set file browser's current directory
	 * @param currentDir current directory
	 */
	private void setCurrentDir(final FileNode currentDir) {
		this.currentDir = currentDir;
		
		// Store user's current directory by file path url
		if (currentDir == null) {
			settings.setExplorerPath(null);
		} else {
			// Roots, which have no parent, are not stored, so any earlier saved path is kept.
			if (currentDir.getParent() != null) {
				settings.setExplorerPath(currentDir.getUrl());
			}
		}
	}

	/**
	 * Hands a loaded image to the listeners.
	 */
	static void notifyImageLoaded(final FileBrowser browser, final byte[] bytes, final Image image) {
		System.gc();

		for (int index = 0; index < browser.listeners.size(); index++) {
			final MainController listener = (MainController)browser.listeners.elementAt(index);
			listener.onImageReceived(bytes, image);
		}
	}
}
