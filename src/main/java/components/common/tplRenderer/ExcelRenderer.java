/*
 * Builds an in-memory .xlsx workbook with one sheet named after the report. It adds a title row
 * from the column titles and one row per renderLine. Nothing reaches the stream until closeOut
 * writes the workbook.
 */
package components.common.tplRenderer;

import components.common.templates.FieldRenderer;

import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Excel (.xlsx) through Apache POI: a title row, then one row per device. */
public class ExcelRenderer extends FieldRenderer implements IORenderer {
	private XSSFWorkbook workbook;
	private Sheet sheet;
	private OutputStream out;

	@Override
	public void openOut(OutputStream out) {
		this.out = out;
		workbook = new XSSFWorkbook();
		// createSafeSheetName replaces characters that Excel forbids in sheet names and shortens
		// names that are too long.
		sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(reportName));
		row(columns.stream().map(c -> c[2]).toArray(String[]::new));
	}

	@Override
	public void renderLine() {
		row(values);
	}

	@Override
	public void closeOut() throws Exception {
		workbook.write(out);
		// Closes the workbook after writing it. The output stream passed to openOut is not closed
		// here.
		workbook.close();
	}

	private void row(String[] cells) {
		// The new row index is the number of rows already created, so the title lands in row 0 and
		// each line is appended below it.
		Row r = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < cells.length; i++)
			r.createCell(i).setCellValue(cells[i]);
	}
}
