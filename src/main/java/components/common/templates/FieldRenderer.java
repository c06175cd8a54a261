package components.common.templates;

import components.common.tplRenderer.CsvRenderer;
import components.common.tplRenderer.ExcelRenderer;
import components.common.tplRenderer.RenderType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The columns of an export template (&lt;column source="ClassName" field="publicField" title="..."/&gt;)
 * and the values of the current line, filled from objects by their class's simple name.
 */
public abstract class FieldRenderer {
	protected final List<String[]> columns = new ArrayList<>();
	protected String[] values;
	protected String reportName = "Report";

	/** Loads &lt;defFile&gt;.xml (a relative path from the working folder, bin/ when the agent runs). */
	public static FieldRenderer load(String defFile, String name, RenderType type) throws Exception {
		File f = new File(defFile + ".xml");
		FieldRenderer r = type == RenderType.excel ? new ExcelRenderer() : new CsvRenderer();
		NodeList cols = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("column");
		for (int i = 0; i < cols.getLength(); i++) {
			Element c = (Element) cols.item(i);
			r.columns.add(new String[] { c.getAttribute("source"), c.getAttribute("field"), c.getAttribute("title") });
		}
		if (name != null && !name.isEmpty())
			r.reportName = name;
		r.clearFieldValues();
		return r;
	}

	public void setReportName(String name) {
		reportName = name;
	}

	public void clearFieldValues() {
		values = new String[columns.size()];
		Arrays.fill(values, "");
	}

	/** Fills the columns of the source's class (or of sourceName when given) from its public fields. */
	public void fillFieldValues(Object source, String sourceName) throws Exception {
		if (source == null)
			return;
		String s = sourceName != null ? sourceName : source.getClass().getSimpleName();
		for (int i = 0; i < columns.size(); i++)
			if (columns.get(i)[0].equals(s)) {
				Object v = source.getClass().getField(columns.get(i)[1]).get(source);
				values[i] = v == null ? "" : v.toString();
			}
	}

	public void setFieldValueBySourceName(String source, String field, String value) {
		for (int i = 0; i < columns.size(); i++)
			if (columns.get(i)[0].equals(source) && columns.get(i)[1].equals(field))
				values[i] = value;
	}
}
