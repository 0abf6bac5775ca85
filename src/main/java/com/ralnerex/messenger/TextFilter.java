package com.ralnerex.messenger;

/**
 * Cleans outgoing chat text for networks that ask for it (ClientInfo.needsFiltering).
 */
final class TextFilter {
	private static final TextFilter MARKUP = new TextFilter();

	private TextFilter() {
	}

	/**
	 * The filter for a network's outgoing text.
	 */
	static TextFilter forProvider(final ClientInfo provider) {
		return MARKUP;
	}

	/**
	 * Drops the display markup (`c..` colours, `i..` icons) so it is neither sent nor drawn as
	 * markup in the local echo; a lone back quote is dropped too.
	 */
	String apply(final String text) {
		final StringBuffer sb = new StringBuffer(text.length());
		int pos = 0;
		int start;
		while ((start = text.indexOf('`', pos)) != -1) {
			sb.append(text.substring(pos, start));
			final int end = text.indexOf('`', start + 1);
			pos = end == -1 ? start + 1 : end + 1;
		}
		sb.append(text.substring(pos));
		return sb.toString();
	}
}
