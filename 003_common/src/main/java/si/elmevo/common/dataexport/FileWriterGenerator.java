/*
 * Returns a new writer for each FileType constant; a null type throws NullPointerException from
 * the switch.
 */
package si.elmevo.common.dataexport;

public class FileWriterGenerator {
	public enum FileType {
		CSV, ODS, XLS, XLSX
	}	
	
	public static FileWriter generateFileWriter(FileType type){
		switch(type){
		case CSV:
			return new CsvFileWriter();
		case ODS:
			return new OdsFileWriter();
		case XLS:
			return new XlsFileWriter();
		case XLSX:
			return new XlsxFileWriter();
		}
		return null;
	}
}
