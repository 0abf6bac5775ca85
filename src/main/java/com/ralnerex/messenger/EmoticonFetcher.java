package com.ralnerex.messenger;

import unnamed.ServerConfig;
import unnamed.Navigator;

/**
 * This class is responsible for initiating download of emoticon packs. To make
 * it simpler, only a single pack is downloaded at one time.
 */
public final class EmoticonFetcher {

	public final static String emoticonPath =
		ServerConfig.getInstance().getBaseUrl() + "/emos/";
	/**
	 * Lets only one size check or download run at a time. Both threads wait on this object's
	 * monitor while it is set.
	 */
	private volatile boolean busy = false;

	public EmoticonFetcher() {
	}

	synchronized boolean isCancelled() {
		return false;
	}

	// checking emo size here
	public final void checkSize(Navigator navigator, String pack) {
		new EmoticonSizeCheck(this, pack, navigator).start();
	}

	// checkSize / download are performed in sequence
	public final void download(Navigator navigator, String pack) {
		new EmoticonDownloader(this, pack, navigator).start();
	}

	static boolean isBusy(EmoticonFetcher fetcher) {
		return fetcher.busy;
	}

	/**
	 * Returns the value just assigned. Callers change it while holding this object's monitor so
	 * waiters can be notified.
	 */
	static boolean setBusy(EmoticonFetcher fetcher, boolean busy) {
		return fetcher.busy = busy;
	}
}
