/*
 * Asks the server for an emoticon pack's size before any download, and reports the result to the
 * navigator as a TabEvent. It sends 35 on failure, 33 when free storage is smaller than the pack,
 * and 34 with {size, freeSpace} otherwise. It shares the fetcher's busy flag with
 * EmoticonDownloader, so checks and downloads run one at a time under the fetcher's monitor.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.HttpHelper;
import unnamed.Storage;
import unnamed.TabEvent;
import unnamed.Navigator;

final class EmoticonSizeCheck extends Thread {

	private final String pack;
	private final Navigator navigator;
	private final EmoticonFetcher parent;

	EmoticonSizeCheck(EmoticonFetcher parent, String pack, Navigator navigator) {
		this.parent = parent;
		this.pack = pack;
		this.navigator = navigator;
	}

	public final void run() {
		synchronized (parent) {
			while (EmoticonFetcher.isBusy(parent)) {
				try {
					parent.wait();
				} catch (InterruptedException e) { }
			}

			EmoticonFetcher.setBusy(parent, true);
		}

		// update new emoticons
		HttpConnection connection = null;
		try {

			int size = -1;
			int freeSpace = -1;

			connection = (HttpConnection) Connector.open
				(HttpHelper.prepareUrl(EmoticonFetcher.emoticonPath + pack));

			HttpHelper.addHeaders(connection);

			// getLength gives -1 when the server sends no length. That counts as failure, as does
			// an error status.
			size = (int)connection.getLength();
			freeSpace = Storage.getFreeSpace();
			if (size <= 0 || connection.getResponseCode() != HttpConnection.HTTP_OK) {
				navigator.handleEvent(new TabEvent(null, 35,
								 null));
			}
			else if (freeSpace < size) {
				// For example, a size of 40000 with 30000 bytes free reports 33.
				navigator.handleEvent(new TabEvent(null, 33,
								 null));
			}
			else {
				navigator.handleEvent(new TabEvent(null, 34,
								 new int[] {size, freeSpace}));
			}
		} catch (IOException e) {
			navigator.handleEvent(new TabEvent(null, 35,
							 null));
		} catch (SecurityException e) {
			navigator.handleEvent(new TabEvent(null, 35,
							 null));

		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					//do nothing
				}
			}

			// Runs even after an exception, clearing busy and waking threads blocked in the wait
			// loop; otherwise later checks and downloads would wait forever.
			synchronized (parent) {
				EmoticonFetcher.setBusy(parent, false);
				parent.notifyAll();
			}
		}

	}
}
