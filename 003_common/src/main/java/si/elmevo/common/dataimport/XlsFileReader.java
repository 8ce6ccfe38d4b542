/*
 * Reads rows from the first sheet of an .xls workbook loaded wholly into memory and turns each row
 * into strings. Text is kept as it is, numbers go through String.valueOf, booleans become true or
 * false, and blanks become empty strings. close releases the workbook, so init must run first.
 */
package si.elmevo.common.dataimport;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XlsFileReader extends AbstractFileReader {
	
	private static final Logger log = LoggerFactory.getLogger(XlsFileReader.class);

	/**
	 * Always 0 here, so only the first sheet is read.
	 */
	private int sheetIndex = 0;

	private Iterator<Row> rowIteretor;
	private HSSFWorkbook workbook;
	
	@Override
	public void init(InputStream inputStream) throws Exception {				
		workbook = new HSSFWorkbook(inputStream);
		HSSFSheet sheet = workbook.getSheetAt(sheetIndex);
		rowIteretor = sheet.rowIterator();
		
	}
	
	@Override
	public void close() throws Exception {
		workbook.close();
	}

	@Override
	public String[] readLine() throws Exception {
		if(!rowIteretor.hasNext()){
			return null;
		}
		// n is the next column position to fill; gaps before a cell's column are padded with empty
		// strings, so cells at columns 0 and 3 give [x, "", "", y].
		int n = 0;
		Row row = rowIteretor.next();
		List<String> rowData = new LinkedList<String>();
		Iterator<Cell> cellIterator = row.cellIterator();
		while(cellIterator.hasNext()){
			Cell cell = cellIterator.next();
			while(n < cell.getColumnIndex()){
				rowData.add("");
				n++;
			}
			int cellType = cell.getCellType();
			// A formula cell is read as the value it last computed; one that ended in an error is
			// read as a blank cell.
			if(cellType == Cell.CELL_TYPE_FORMULA){
				cellType = cell.getCachedFormulaResultType() == Cell.CELL_TYPE_ERROR ? Cell.CELL_TYPE_BLANK : cell.getCachedFormulaResultType();
			}
			if(cellType == Cell.CELL_TYPE_STRING){
				String text = cell.getStringCellValue();
				rowData.add(text);
			} else if(cellType == Cell.CELL_TYPE_NUMERIC){
				// A numeric 5 becomes "5.0", because the value is read as a double.
				String text = String.valueOf(cell.getNumericCellValue());
				rowData.add(text);
			} else if(cellType == Cell.CELL_TYPE_BLANK){
				String text = "";
				rowData.add(text);
			} else if(cellType == Cell.CELL_TYPE_BOOLEAN){
				String text = String.valueOf(cell.getBooleanCellValue());
				rowData.add(text);
			} else {
				// No entry is added for such a cell, and the warning shows the cell's original
				// type.
				log.warn("Unsupported cell type {}", cell.getCellType());
			}
			n++;
		}
		
		return rowData.toArray(new String[0]);
	}

}
