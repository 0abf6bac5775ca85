package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.HttpHelper;
import unnamed.Storage;
import unnamed.TabEvent;
import unnamed.Navigator;

/**
 * Downloads a pack into memory, then saves and registers it. An error status, I/O and security
 * errors are reported as failure 32.
 */
final class EmoticonDownloader extends Thread {

	private final String dest;
	private final Navigator sub;
	private final EmoticonFetcher parent;

	EmoticonDownloader(EmoticonFetcher parent, String dest, Navigator sub) {
		this.parent = parent;
		this.dest = dest;
		this.sub = sub;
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
		HttpConnection hcn = null;
		InputStream jis = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			hcn = (HttpConnection) Connector.open
				(HttpHelper.prepareUrl(EmoticonFetcher.emoticonPath + dest));
			hcn.setRequestMethod(HttpConnection.GET);
			HttpHelper.addHeaders(hcn);
			if (hcn.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + hcn.getResponseCode());
			}

			jis = hcn.openInputStream();
			int b;
			int c= -1;
			// Reads byte by byte. c starts at -1, so cancellation is checked after the 1st byte,
			// then after the 51st, the 101st and so on.
			while ((b = jis.read()) != -1) {
				bos.write((char)b);
				c++;
				if (c % 50 == 0 && parent.isCancelled()) {
					return;
				}
			}

		} catch (IOException e) {
			sub.handleEvent(new TabEvent(null, 32, null));
			return;
		} catch (SecurityException e) {
			sub.handleEvent(new TabEvent(null, 32, null));
			return;
		}
		finally {
			if (jis != null) {
				try {
					jis.close();
				} catch (Exception e) {
					//do nothing
				}
			}

			if (hcn != null) {
				try {
					hcn.close();
				} catch (Exception e) {
					//do nothing
				}
			}
			// The fetcher is freed before saving and registering, so another request can start
			// while this pack is stored.
			synchronized (parent) {
				EmoticonFetcher.setBusy(parent, false);
				parent.notifyAll();
			}
		}

		if (parent.isCancelled()) {
			return;
		}

		byte[] ret = bos.toByteArray();

		// Bodies of 500 bytes or less are not saved and are reported as failure 32.
		if (ret.length > 500) {
			if (Storage.write(dest, ret)) {

				// register locally
				MessengerApp.getInstance().getOptions().addEmoPack(this.dest);
				EmoticonRegistry.loadPack(this.dest, true);

				sub.handleEvent(new TabEvent(null, 31,
								 null));
			}
			else {
				sub.handleEvent(new TabEvent(null, 32,
								 null));
			}
		} else {
			sub.handleEvent(new TabEvent(null, 32,
							 null));
		}

		try {
			bos.close();
		} catch (IOException e) {
			// do-nothing
		}

	}

}
