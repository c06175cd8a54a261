package components.core.backend;

/** The language of the current request thread. */
public class BackendLocalization {
	public static final ThreadLocal<String> language = new ThreadLocal<>();

	public static void setupLocale(String lang) {
		language.set(lang);
	}
}
