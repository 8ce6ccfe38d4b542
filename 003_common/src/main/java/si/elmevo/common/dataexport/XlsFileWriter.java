/*
 * Builds an in-memory .xls workbook with one sheet. Each writeLine adds the next row, starting at
 * row 0, with every value as a string cell at its array index. close writes the whole workbook to
 * the stream and does not close it.
 */
package si.elmevo.common.dataexport;

import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XlsFileWriter extends  AbstractFileWriter{

	private HSSFWorkbook workbook;
	private HSSFSheet sheet;
	private int rownum = 0;
	private OutputStream outputStream;
	
	@Override
	public void init(OutputStream outputStream) throws Exception {
		this.outputStream = outputStream;
		workbook = new HSSFWorkbook();
		sheet = workbook.createSheet();
	}

	@Override
	public void close() throws Exception {		
		workbook.write(outputStream);
	}

	@Override
	public void writeLine(String[] line) throws Exception {
		HSSFRow row = sheet.createRow(rownum++);
		for(int i = 0; i < line.length; i++){
			HSSFCell cell = row.createCell(i, HSSFCell.CELL_TYPE_STRING);
			cell.setCellValue(line[i]);
		}
	}

}
