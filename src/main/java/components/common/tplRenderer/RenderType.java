/*
 * Output formats for FieldRenderer.load: excel selects ExcelRenderer, and any other value selects
 * CsvRenderer.
 */
package components.common.tplRenderer;

public enum RenderType {
	csv, excel
}
