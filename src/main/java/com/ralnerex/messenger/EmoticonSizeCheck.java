package com.ralnerex.messenger;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.HttpHelper;
import unnamed.Storage;
import unnamed.TabEvent;
import unnamed.Navigator;

/**
 * Asks the server for a pack's length and compares it with free local space. It reports 35 when
 * the length is unknown or on error, 33 when space is short, and 34 with {size, free space}
 * otherwise.
 */
final class EmoticonSizeCheck extends Thread {

	private final String dest;
	private final Navigator sub;
	private final EmoticonFetcher parent;

	EmoticonSizeCheck(EmoticonFetcher parent, String dest, Navigator sub) {
		this.parent = parent;
		this.dest = dest;
		this.sub = sub;
	}

	public final void run() {
		// Waits until no other size check or download runs, then claims the fetcher. The claim is
		// released in finally.
		synchronized (parent) {
			while (EmoticonFetcher.isBusy(parent)) {
				try {
					parent.wait();
				} catch (InterruptedException e) { }
			}

			EmoticonFetcher.setBusy(parent, true);
		}

		// update new emoticons
		HttpConnection hcn = null;
		try {

			int size = -1;
			int dataLimit = -1;

			hcn = (HttpConnection) Connector.open
				(HttpHelper.prepareUrl(EmoticonFetcher.emoticonPath + dest));

			HttpHelper.addHeaders(hcn);

			// getLength gives -1 when the server sends no length. That counts as failure, as does
			// an error status.
			size = (int)hcn.getLength();
			dataLimit = Storage.getFreeSpace();
			if (size <= 0 || hcn.getResponseCode() != HttpConnection.HTTP_OK) {
				sub.handleEvent(new TabEvent(null, 35,
								 null));
			}
			else if (dataLimit < size) {
				sub.handleEvent(new TabEvent(null, 33,
								 null));
			}
			else {
				sub.handleEvent(new TabEvent(null, 34,
								 new int[] {size, dataLimit}));
			}
		} catch (IOException e) {
			sub.handleEvent(new TabEvent(null, 35,
							 null));
		} catch (SecurityException e) {
			sub.handleEvent(new TabEvent(null, 35,
							 null));

		} finally {
			if (hcn != null) {
				try {
					hcn.close();
				} catch (Exception e) {
					//do nothing
				}
			}

			// Released even after errors, and waiters are woken so the next queued check or
			// download can start.
			synchronized (parent) {
				EmoticonFetcher.setBusy(parent, false);
				parent.notifyAll();
			}
		}

	}
}
