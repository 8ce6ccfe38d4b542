/*
 * Builds an in-memory .xlsx workbook with one sheet. Each writeLine adds the next row, starting at
 * row 0, with every value as a string cell at its array index. close writes the whole workbook to
 * the stream and does not close it.
 */
package si.elmevo.common.dataexport;

import java.io.OutputStream;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxFileWriter extends  AbstractFileWriter{

	private XSSFWorkbook workbook;
	private XSSFSheet sheet;
	private int rownum = 0;
	private OutputStream outputStream;
	
	@Override
	public void init(OutputStream outputStream) throws Exception {
		this.outputStream = outputStream;
		workbook = new XSSFWorkbook();
		sheet = workbook.createSheet();
	}

	@Override
	public void close() throws Exception {		
		workbook.write(outputStream);
	}

	@Override
	public void writeLine(String[] line) throws Exception {
		XSSFRow row = sheet.createRow(rownum++);
		for(int i = 0; i < line.length; i++){
			XSSFCell cell = row.createCell(i, XSSFCell.CELL_TYPE_STRING);
			cell.setCellValue(line[i]);
		}
	}

}
