package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Counts the use of features (quick search, SMS invite, profile views ...) for the feature log
 * sent with the sign-out.
 */
public final class Analytics {

	private static Analytics instance;

	private final Hashtable counts = new Hashtable();

	private Analytics() {
	}

	public static synchronized Analytics getInstance() {
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}

	public final synchronized void track(final String feature) {
		final Integer count = (Integer) counts.get(feature);
		counts.put(feature, new Integer(count == null ? 1 : count.intValue() + 1));
	}

	/**
	 * Empties the log.
	 */
	public final synchronized void reset() {
		counts.clear();
	}

	/**
	 * @return the feature log, "feature:count" entries separated by commas
	 */
	public final synchronized String toString() {
		final StringBuffer log = new StringBuffer();
		for (final Enumeration e = counts.keys(); e.hasMoreElements();) {
			final String feature = (String) e.nextElement();
			if (log.length() > 0) {
				log.append(',');
			}
			log.append(feature).append(':').append(counts.get(feature));
		}
		return log.toString();
	}
}
