/*
 * Implements DocumentCreator for docx by giving each call its own DocxDocumentBuilder, so builder
 * state is never shared between documents.
 */
package si.elmevo.common.documents.docx;

import java.io.OutputStream;

import si.elmevo.common.documents.DocumentCreator;
import si.elmevo.common.documents.DocumentException;
import si.elmevo.common.documents.common.Document;

public class DocxDocumentCreator implements DocumentCreator {

	public void createDocument(Document document, OutputStream outputStream) throws DocumentException {
		DocxDocumentBuilder docxDocumentBuilder = new DocxDocumentBuilder(document, outputStream);
		docxDocumentBuilder.build();
	}

}
