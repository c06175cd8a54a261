/*
 * Reads a whole request body into a String, using the request's character encoding or UTF-8 when
 * it names none.
 */
package components.common.backend;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public class StreamUtils {
	public static String getStringFromRequest(HttpServletRequest req) throws IOException {
		String cs = req.getCharacterEncoding();
		// The body is read fully into memory, and an unknown charset name makes Charset.forName
		// throw.
		return new String(req.getInputStream().readAllBytes(), cs != null ? Charset.forName(cs) : StandardCharsets.UTF_8);
	}
}
