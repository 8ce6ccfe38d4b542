/*
 * Returns a new reader for each FileType constant; a null type throws NullPointerException from
 * the switch.
 */
package si.elmevo.common.dataimport;

public class FileReaderGenerator {
	public enum FileType {
		CSV, ODS, XLS, XLSX
	}	
	
	public static FileReader generateFileReader(FileType type){
		switch(type){
		case CSV:
			return new CsvFileReader();
		case ODS:
			return new OdsFileReader();
		case XLS:
			return new XlsFileReader();
		case XLSX:
			return new XlsxFileReader();
		}
		return null;
	}
}
