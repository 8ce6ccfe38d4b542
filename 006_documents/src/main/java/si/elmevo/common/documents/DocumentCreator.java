/*
 * Contract for writing a Document model to an output stream, failing with DocumentException.
 */
package si.elmevo.common.documents;

import java.io.OutputStream;

import si.elmevo.common.documents.common.Document;

public interface DocumentCreator {
	public void createDocument(Document document, OutputStream outputStream) throws DocumentException;
}
