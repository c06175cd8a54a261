/*
 * Static string helpers for empty checks, suffix removal and file-name timestamps.
 */
package components.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Also "0" counts as empty (ids). */
	public static boolean isNullOrEmptyOrZero(String s) {
		// "0" counts as empty, but "00" or " 0" do not.
		return isNullOrEmpty(s) || s.equals("0");
	}

	public static String removeLastChar(String s, String c) {
		// Removes only one trailing occurrence: ("a,b,,", ",") gives "a,b,".
		return s != null && s.endsWith(c) ? s.substring(0, s.length() - c.length()) : s;
	}

	/** Date and time for file names: yyyyMMdd_HHmmss. */
	public static String FormatDateTimeShort(Date d) {
		// Local time zone; a fresh formatter per call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(d);
	}
}
