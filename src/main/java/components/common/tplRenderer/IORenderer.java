package components.common.tplRenderer;

import java.io.OutputStream;

/** The output side of a FieldRenderer: a header, one line per renderLine, then closeOut. */
public interface IORenderer {
	void openOut(OutputStream out) throws Exception;

	void renderLine() throws Exception;

	void closeOut() throws Exception;
}
