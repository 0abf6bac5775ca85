package com.ralnerex.messenger;

import java.io.IOException;

import unnamed.Storage;
import unnamed.TabEvent;

/**
 * Downloads the string table of a language (<code>/lang/&lt;code&gt;</code>), stores it under
 * "lang" (in place of the one installed before), loads it and makes it the user's language. It
 * tells the controller with a TabEvent without source: 21 loaded, 22 failed, 23 no room to store
 * it.
 */
final class LanguageLoader extends Thread {

	private final MainController controller;

	private final LocaleService service;

	private final String code;

	LanguageLoader(final MainController controller, final LocaleService service, final String code) {
		this.controller = controller;
		this.service = service;
		this.code = code;
	}

	public final void run() {
		byte[] strings;
		try {
			strings = LocaleService.fetch(service, "/lang/" + code);
		} catch (IOException e) {
			strings = null;
		} catch (SecurityException e) {
			strings = null;
		}

		final int result;
		if (strings == null || strings.length == 0) {
			result = 22;
		} else if (!Storage.write("lang", strings)) {
			result = 23;
		} else if (!ThemeManager.getInstance().loadStrings("lang", true)) {
			result = 22;
		} else {
			final Settings settings = MainController.getSession(controller).getOptions();
			settings.setLanguage(code);
			settings.save();
			result = 21;
		}
		controller.handleEvent(new TabEvent(null, result, null));
	}
}
