package components.core.locale;

import components.core.backend.BackendLocalization;

/** Texts by language; only English texts exist, so every language gets them. */
public class ThreadLocalizer {
	private static final RestLocalizer EN = new RestLocalizer();

	public static RestLocalizer getRestLocalizer() {
		return getRestLocalizer(BackendLocalization.language.get());
	}

	public static RestLocalizer getRestLocalizer(String lang) {
		return EN;
	}
}
