/*
 * Writes the columns and current values as semicolon-separated UTF-8 text. openOut writes the
 * title line from the column titles, each renderLine writes the current values, and closeOut
 * flushes.
 */
package components.common.tplRenderer;

import components.common.templates.FieldRenderer;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

/** CSV (;-separated, UTF-8): a title line, then one line per device. */
public class CsvRenderer extends FieldRenderer implements IORenderer {
	private PrintWriter out;

	@Override
	public void openOut(OutputStream out) {
		this.out = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		line(columns.stream().map(c -> c[2]).toArray(String[]::new));
	}

	@Override
	public void renderLine() {
		line(values);
	}

	@Override
	public void closeOut() {
		// Only flushes. The writer and the stream it wraps are left open for the caller.
		out.flush();
	}

	private void line(String[] cells) {
		// A cell with a semicolon, quote, CR or LF is wrapped in quotes with inner quotes doubled,
		// so a"b;c becomes "a""b;c". Each line ends with CRLF.
		out.print(Arrays.stream(cells).map(c -> c.matches("(?s).*[;\"\\n\\r].*") ? "\"" + c.replace("\"", "\"\"") + "\"" : c)
				.collect(Collectors.joining(";")) + "\r\n");
	}
}
