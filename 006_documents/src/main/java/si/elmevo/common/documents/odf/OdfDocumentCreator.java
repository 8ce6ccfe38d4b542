/*
 * Implements DocumentCreator for ODF output by handing each call to a new OdfDocumentBuilder, so
 * no state carries over between documents.
 */
package si.elmevo.common.documents.odf;

import java.io.OutputStream;

import si.elmevo.common.documents.DocumentCreator;
import si.elmevo.common.documents.DocumentException;
import si.elmevo.common.documents.common.Document;

public class OdfDocumentCreator implements DocumentCreator {
	@Override
	public void createDocument(Document document, OutputStream outputStream)
			throws DocumentException {
		OdfDocumentBuilder odfDocumentBuilder = new OdfDocumentBuilder(
				document, outputStream);
		odfDocumentBuilder.build();
	}
}
