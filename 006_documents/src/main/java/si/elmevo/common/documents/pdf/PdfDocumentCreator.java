/*
 * Writes a Document as PDF to the given stream by passing it, with the current image quality and
 * DPI, to a new PdfDocumentBuilder on each call.
 */
package si.elmevo.common.documents.pdf;

import java.io.OutputStream;

import si.elmevo.common.documents.DocumentCreator;
import si.elmevo.common.documents.DocumentException;
import si.elmevo.common.documents.common.Document;

public class PdfDocumentCreator implements DocumentCreator {
    
    /**
     * Defaults are 0.75 quality and 72 DPI; the setters do no range check and affect only later
     * calls.
     */
    private float imageQuality = 0.75f;
    private int imageDpi = 72;
    
    public void setImageQuality(float imageQuality) {
        this.imageQuality = imageQuality;
    }
    
    public void setImageDpi(int imageDpi) {
        this.imageDpi = imageDpi;
    }
    
    @Override
    public void createDocument(Document document, OutputStream outputStream) throws DocumentException {
        // A fresh builder per call keeps builder state from carrying over between documents.
        PdfDocumentBuilder pdfDocumentBuilder = new PdfDocumentBuilder(document, outputStream, imageQuality, imageDpi);
        
        pdfDocumentBuilder.build();
    }
}
