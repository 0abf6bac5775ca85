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

	private final String pack;
	private final Navigator navigator;
	private final EmoticonFetcher parent;

	EmoticonDownloader(EmoticonFetcher parent, String pack, Navigator navigator) {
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
		InputStream in = null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			connection = (HttpConnection) Connector.open
				(HttpHelper.prepareUrl(EmoticonFetcher.emoticonPath + pack));
			connection.setRequestMethod(HttpConnection.GET);
			HttpHelper.addHeaders(connection);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}

			in = connection.openInputStream();
			int b;
			int count= -1;
			// Reads byte by byte. count starts at -1, so cancellation is checked after the 1st byte,
			// then after the 51st, the 101st and so on.
			while ((b = in.read()) != -1) {
				buffer.write(b);
				count++;
				if (count % 50 == 0 && parent.isCancelled()) {
					return;
				}
			}

		} catch (IOException e) {
			navigator.handleEvent(new TabEvent(null, 32, null));
			return;
		} catch (SecurityException e) {
			navigator.handleEvent(new TabEvent(null, 32, null));
			return;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					//do nothing
				}
			}

			if (connection != null) {
				try {
					connection.close();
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

		byte[] data = buffer.toByteArray();

		// Bodies of 500 bytes or less are not saved and are reported as failure 32.
		if (data.length > 500) {
			if (Storage.write(pack, data)) {

				// register locally
				MessengerApp.getInstance().getOptions().addEmoPack(this.pack);
				EmoticonRegistry.loadPack(this.pack, true);

				navigator.handleEvent(new TabEvent(null, 31,
								 null));
			}
			else {
				navigator.handleEvent(new TabEvent(null, 32,
								 null));
			}
		} else {
			navigator.handleEvent(new TabEvent(null, 32,
							 null));
		}

		try {
			buffer.close();
		} catch (IOException e) {
			// do-nothing
		}

	}

}
