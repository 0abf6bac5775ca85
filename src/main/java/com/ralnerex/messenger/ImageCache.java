package com.ralnerex.messenger;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.GameCanvas;
import unnamed.MemoryCache;
import unnamed.PersistentCache;

/**
 * Three cache levels: scaled images in memory, raw image bytes in memory, and a disk cache used by
 * the loader. Images still loading are answered with a placeholder.
 */
public final class ImageCache {

	private final Hashtable placeholders;

	private final MemoryCache dataCache;         // raw image data cache
	private final MemoryCache memoryCache;       // scaled image cache (for faster access)
	private final PersistentCache diskCache;     // large disk cache
	private final PendingRequests loader;

	private Image noDpImage;

	private Image blankImage;
	
	private ImageCache(int diskCacheSize, int dataCacheSize) {

		memoryCache = new MemoryCache(50);
		dataCache = new MemoryCache(dataCacheSize);
		diskCache = new PersistentCache(diskCacheSize, "ebuddyimagecache");
		loader = new PendingRequests(this);

		placeholders = new Hashtable();
		noDpImage = ThemeManager.getInstance().getImage("/no_dp");
		// Every cached image is scaled to this size, a square 9/10 of the screen width. A
		// 240-pixel-wide screen gives 216x216.
		noDpImage =
			ThemeManager.scaleImage(noDpImage, GameCanvas.getScreenWidth()*9/10, GameCanvas.getScreenWidth()*9/10);
		blankImage = createBlankImage(noDpImage.getWidth(), noDpImage.getHeight());
	
	}
	
	/**
	 * Disk cache of 512000 and raw-data cache of 256000. The scaled-image cache keeps its fixed
	 * 50.
	 */
	public ImageCache() {
		this(512000, 256000);
	}
    
	private synchronized void flushPending() {

		for (int i = 0; i < pending.size(); ++i) {
			pending.elementAt(i);
		}
	}

    private Vector pending = new Vector();

	
	/***********************************************************************************
     * Get a cached image for immediate displaying.<br>
     * Cache it if it is not cached in memory.<br> 
	 * <br>If given URL is not chached in memory, return proper image to display temporarily, then do
	 * actual loading in background.
	 */
	public final Image getImage(String key) {

		Image img = null;

		if(key!=null) {
			img = (Image) memoryCache.get(key);
			if (img == null) {
				// check pending queue if any
				img = (Image) placeholders.get(key);
			}
			if (img != null)
				return img;

			// look for raw data cache
			byte[] data = null;

			if (key == null) {
				throw new IllegalArgumentException("URL can not be null!");
			}

			// With no raw data yet, a load is requested and the placeholder stored. Later calls
			// return the placeholder from the check above and do not request again until storeData
			// removes it.
			if ((data = (byte[]) dataCache.get(key)) == null) {
				// set to pending state, set placeholder and load in
				// the background
				placeholders.put(key, noDpImage);
				loader.request(key);
			}

			// Data of one byte or less is not decoded. The placeholder is returned.
			if (data != null && data.length > 1) {
				Image decoded =
					Image.createImage(data, 0, data.length);

				final Image scaled =
					ThemeManager.scaleImage(decoded, noDpImage.getWidth(), noDpImage.getHeight());
				if (scaled != null) {
					// take it in memory cache
					img = scaled;
					memoryCache.put(key, img);
					return img;
				}
			}
		}

		return noDpImage;
    }

	private static Image createBlankImage(int w, int h) {
		
		int[] blank = new int[w*h];
		for (int i=0; i < w*h; i++) {
			// ARGB value with alpha 0xBF, so the blank is partly transparent because
			// createRGBImage gets processAlpha true.
			blank[i] = 0xBFF0F0F0;
		}
		
		return Image.createRGBImage(blank, w, h, true);
		
	}
	
	/***********************************************************************************
	 * Get a blank image, which should be displayed while image is being downloaded. 
	 .*/
	public final Image getBlankImage() {
		return blankImage;
	}

	static PersistentCache getDiskCache(ImageCache cache) {
		return cache.diskCache;
	}

	// stores loaded data and drops the stale scaled image and placeholder
	static void storeData(ImageCache cache, String key, byte[] data) {
		cache.dataCache.put(key, data);
		cache.memoryCache.put(key, null);
		cache.placeholders.remove(key);
		cache.flushPending();
	}

}
