package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.HttpHelper;
import unnamed.NetUtil;
import unnamed.ServerConfig;

/**
 * The HTTP side of languages: the list of languages the server offers (read from
 * <code>/lang/languages</code>, one <code>code=Name</code> line each), the language files a
 * LanguageLoader fetches, and the diagnostics of the first run. cancel() breaks off the request in
 * progress.
 */
public final class LocaleService {

	private Vector names;

	private Vector codes;

	/** the request in progress, null between requests */
	private volatile HttpConnection connection;

	/**
	 * @return the names of the languages offered, in the order of getCodes()
	 */
	public final Vector getNames() {
		load();
		return names;
	}

	/**
	 * @return the codes of the languages offered, such as "nl_NL"
	 */
	public final Vector getCodes() {
		load();
		return codes;
	}

	/**
	 * Reports the device to the server in the background, then reads the language list.
	 */
	public final void sendDiagnostics(final String device, final String version, final String memTotal, final String memFree) {
		new Thread() {
			public void run() {
				try {
					fetch("/diagnostics?device=" + NetUtil.urlEncode(device) + "&version=" + NetUtil.urlEncode(version)
							+ "&memtotal=" + memTotal + "&memfree=" + memFree);
				} catch (IOException e) {
				} catch (SecurityException e) {
				}
				load();
			}
		}.start();
	}

	public final void cancel() {
		final HttpConnection open = connection;
		if (open != null) {
			try {
				open.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the language list once; after a failure the lists are empty and the next call tries
	 * again.
	 */
	private synchronized void load() {
		if (codes != null && !codes.isEmpty()) {
			return;
		}
		names = new Vector();
		codes = new Vector();
		try {
			final String list = new String(fetch("/lang/languages"), "UTF-8");
			int start = 0;
			while (start < list.length()) {
				int end = list.indexOf('\n', start);
				if (end < 0) {
					end = list.length();
				}
				final String line = list.substring(start, end).trim();
				final int eq = line.indexOf('=');
				if (eq > 0) {
					codes.addElement(line.substring(0, eq).trim());
					names.addElement(line.substring(eq + 1).trim());
				}
				start = end + 1;
			}
		} catch (IOException e) {
		} catch (SecurityException e) {
		}
	}

	/**
	 * @param path path on the server, after the base URL
	 * @return the body of a GET of the path
	 * @throws IOException when the request fails, is answered other than 200 OK, or is cancelled
	 */
	private byte[] fetch(final String path) throws IOException {
		HttpConnection hc = null;
		InputStream in = null;
		try {
			hc = (HttpConnection) Connector.open(HttpHelper.prepareUrl(ServerConfig.getInstance().getBaseUrl() + path));
			connection = hc;
			hc.setRequestMethod(HttpConnection.GET);
			HttpHelper.addHeaders(hc);
			if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException(path + ": " + hc.getResponseCode());
			}
			in = hc.openInputStream();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			return body.toByteArray();
		} finally {
			connection = null;
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (hc != null) {
				try {
					hc.close();
				} catch (IOException e) {
				}
			}
		}
	}

	static byte[] fetch(final LocaleService service, final String path) throws IOException {
		return service.fetch(path);
	}
}
