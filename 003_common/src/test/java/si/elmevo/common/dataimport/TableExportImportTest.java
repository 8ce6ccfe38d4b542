/*
 * Round-trips a small string table through the project's writers and readers. FileWriterGenerator
 * writes CSV, XLS, XLSX and ODS into memory, and each FileReaderGenerator type reads back the
 * output of the writer with the same name, checking headers, rows and case-insensitive header
 * lookup. Separate cases cover CSV values that hold quotes and line breaks, and Excel cells whose
 * value comes from a formula.
 */
package si.elmevo.common.dataimport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import si.elmevo.common.dataexport.FileWriterGenerator;

class TableExportImportTest {

	/**
	 * The first row becomes the headers and the rest the data lines; the ';' inside "Maribor;
	 * center" makes the CSV writer quote that value.
	 */
	private static final String[][] TABLE = {
			{ "name", "city" },
			{ "Ann", "Ljubljana" },
			{ "Bob", "Maribor; center" } };

	private static byte[] write(FileWriterGenerator.FileType type) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileWriterGenerator.generateFileWriter(type).writeFile(out, TABLE);
		return out.toByteArray();
	}

	@Test
	void writesCsvXlsXlsxAndOds() {
		// Expected CSV: ';' between values, CRLF line ends, and quotes only around the value that
		// contains the separator.
		assertEquals("name;city\r\nAnn;Ljubljana\r\nBob;\"Maribor; center\"\r\n",
				new String(write(FileWriterGenerator.FileType.CSV), StandardCharsets.UTF_8));
		for(FileWriterGenerator.FileType type : List.of(FileWriterGenerator.FileType.XLS,
				FileWriterGenerator.FileType.XLSX, FileWriterGenerator.FileType.ODS)) {
			assertTrue(write(type).length > 0, type.name());
		}
	}

	@Test
	void readsTheWrittenFilesBack() {
		// Each reader type needs a writer constant with the same name, or valueOf throws
		// IllegalArgumentException.
		for(FileReaderGenerator.FileType type : FileReaderGenerator.FileType.values()) {
			FileReader reader = FileReaderGenerator.generateFileReader(type);
			if(reader instanceof CsvFileReader) {
				// the CSV writer separates with ';', the reader's default is ','
				((CsvFileReader) reader).setSeparator(';');
			}
			FileContent content = reader.readFile(new ByteArrayInputStream(
					write(FileWriterGenerator.FileType.valueOf(type.name()))));
			assertEquals(List.of("name", "city"), content.getHeaders(), type.name());
			assertEquals(2, content.getLines().size(), type.name());
			assertArrayEquals(TABLE[1], content.getLine(0).getValues(), type.name());
			assertArrayEquals(TABLE[2], content.getLine(1).getValues(), type.name());
			// "CITY" matches the header "city" at index 1; index 0 is "name".
			assertEquals(1, content.getIndexOfHeaderCaseInsensitive("CITY"));
		}
	}

	@Test
	void csvKeepsQuotesAndLineBreaksInAValue() {
		// An embedded quote and an embedded newline; the count of 2 below shows the newline did
		// not split Bob's record in two.
		String[][] table = { { "name", "note" }, { "Ann", "say \"hi\"" }, { "Bob", "two\nlines" } };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileWriterGenerator.generateFileWriter(FileWriterGenerator.FileType.CSV).writeFile(out, table);
		CsvFileReader reader = new CsvFileReader();
		reader.setSeparator(';');
		FileContent content = reader.readFile(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(2, content.getLines().size());
		assertArrayEquals(table[1], content.getLine(0).getValues());
		assertArrayEquals(table[2], content.getLine(1).getValues());
	}

	@Test
	void xlsAndXlsxReadTheFormulaValue() throws Exception {
		for(Workbook workbook : List.of(new HSSFWorkbook(), new XSSFWorkbook())) {
			Row header = workbook.createSheet().createRow(0);
			header.createCell(0).setCellValue("sum");
			workbook.getSheetAt(0).createRow(1).createCell(0).setCellFormula("1+2");
			// evaluateAll stores the result of 1+2 in the workbook alongside the formula before it
			// is written.
			workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			FileReader reader = workbook instanceof HSSFWorkbook ? new XlsFileReader() : new XlsxFileReader();
			// The numeric result 3 comes back as the text "3.0".
			assertArrayEquals(new String[] { "3.0" },
					reader.readFile(new ByteArrayInputStream(out.toByteArray())).getLine(0).getValues());
		}
	}
}
