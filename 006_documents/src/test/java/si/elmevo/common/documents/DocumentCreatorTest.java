/*
 * Builds one sample document model and renders it through the PDF, DOCX and ODF creators, via the
 * shared DocumentCreator interface, into byte arrays. The model holds a heading, a styled centred
 * paragraph, a bullet list, a numbered list, a 2×2 table with a red first cell, a 200×80 image, a
 * page break to landscape A4 and a closing paragraph. Each format test reloads the bytes with that
 * format's library (PDFBox, Apache POI, ODF Toolkit) and checks text, structure, sizes or pixels.
 * Two further PDF tests check that an image the encoder cannot read surfaces as DocumentException,
 * and that a word wider than a line is split across lines.
 */
package si.elmevo.common.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.odftoolkit.odfdom.dom.OdfDocumentNamespace;
import org.odftoolkit.simple.TextDocument;
import org.odftoolkit.simple.text.list.ListDecorator.ListType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import si.elmevo.common.documents.common.Alignment;
import si.elmevo.common.documents.common.Document;
import si.elmevo.common.documents.common.Heading;
import si.elmevo.common.documents.common.Image;
import si.elmevo.common.documents.common.LineList;
import si.elmevo.common.documents.common.PageBreak;
import si.elmevo.common.documents.common.PageDirection;
import si.elmevo.common.documents.common.PageSize;
import si.elmevo.common.documents.common.Paragraph;
import si.elmevo.common.documents.common.Table;
import si.elmevo.common.documents.common.TableCell;
import si.elmevo.common.documents.common.TableRow;
import si.elmevo.common.documents.docx.DocxDocumentCreator;
import si.elmevo.common.documents.odf.OdfDocumentCreator;
import si.elmevo.common.documents.pdf.PdfDocumentCreator;

public class DocumentCreatorTest {

	/**
	 * A fresh model is built on every call, so no test sees a document another creator has already
	 * processed. The order of contents fixes the DOCX paragraph indexes checked later: 0 is the
	 * heading, 1 the styled paragraph, 2–3 the bullets, 4–5 the numbers, 6 the image, and 7 the
	 * page break with the landscape text. The table is not among the paragraphs.
	 */
	private static Document sampleDocument() {
		Document document = new Document();
		document.addContent(new Heading("Report"));
		Paragraph paragraph = new Paragraph("Styled text", Alignment.CENTER);
		paragraph.setBold(true);
		paragraph.setItalic(true);
		paragraph.setColor(Color.BLUE);
		document.addContent(paragraph);
		LineList bullets = new LineList();
		bullets.addLine("Apple");
		bullets.addLine("Pear");
		document.addContent(bullets);
		LineList numbers = new LineList();
		numbers.setIconType(LineList.IconType.NUMERIC);
		numbers.addLine("One");
		numbers.addLine("Two");
		document.addContent(numbers);
		Table table = new Table();
		for (String r : new String[] { "1", "2" }) {
			TableRow row = new TableRow();
			row.addTableCell(new TableCell("A" + r));
			row.addTableCell(new TableCell("B" + r));
			table.addTableRow(row);
		}
		// Reaches through the live row and cell lists to colour cell A1 after the table is built;
		// the PDF test then looks for this red on the rendered page.
		table.getTableRows().get(0).getTableCells().get(0).setBackgroundColor(Color.RED);
		document.addContent(table);
		// A new TYPE_INT_RGB image starts with all pixels zero, which is black. Its 200×80 size is
		// checked as pixels in the PDF and as points in the DOCX.
		document.addContent(new Image(new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB)));
		// The page break carries the size and direction for the pages after it, so the closing
		// paragraph lands on landscape A4.
		document.addContent(new PageBreak(PageSize.A4, PageDirection.LANDSCAPE));
		document.addContent(new Paragraph("Landscape page"));
		return document;
	}

	/**
	 * The creator writes into an in-memory stream, and its bytes are returned for the format
	 * library to reload.
	 */
	private static byte[] create(DocumentCreator creator, Document document) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		creator.createDocument(document, out);
		return out.toByteArray();
	}

	@Test
	void pdfHasTextTableImageAndLandscapePage() throws Exception {
		try (PDDocument pdf = PDDocument.load(create(new PdfDocumentCreator(), sampleDocument()))) {
			// Everything before the page break fits on page one, and only the closing paragraph
			// goes on page two.
			assertEquals(2, pdf.getNumberOfPages());
			PDPage first = pdf.getPage(0), second = pdf.getPage(1);
			// A4 in PDF points is 595 by 842 (210 × 297 mm at 72 points per inch). The landscape
			// page swaps the two.
			assertEquals(595, Math.round(first.getMediaBox().getWidth()));
			assertEquals(842, Math.round(first.getMediaBox().getHeight()));
			assertEquals(842, Math.round(second.getMediaBox().getWidth()));
			assertEquals(595, Math.round(second.getMediaBox().getHeight()));

			// Collapsing whitespace makes the check ignore how text is split into lines. The
			// expected text shows bullets drawn as U+2022, numbered lines as "1." and "2.", and no
			// text from the image.
			String text = new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ").trim();
			assertEquals("Report Styled text \u2022 Apple \u2022 Pear 1. One 2. Two A1 B1 A2 B2 Landscape page", text);

			// The first XObject on page one is taken as the image.
			COSName imageName = first.getResources().getXObjectNames().iterator().next();
			PDImageXObject image = (PDImageXObject) first.getResources().getXObject(imageName);
			assertEquals(200, image.getWidth());
			assertEquals(80, image.getHeight());

			// the cell background is filled: the rendered page holds a red area
			BufferedImage rendered = new PDFRenderer(pdf).renderImage(0);
			// Counts pixels whose RGB bits, with alpha masked off, are exactly pure red. Demanding
			// more than 1000 of them asks for a filled area rather than a few edge pixels.
			int red = 0;
			for (int x = 0; x < rendered.getWidth(); x++) {
				for (int y = 0; y < rendered.getHeight(); y++) {
					if ((rendered.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) {
						red++;
					}
				}
			}
			assertTrue(red > 1000, "red pixels: " + red);
		}
	}

	@Test
	void docxHasParagraphsNumberedListTableAndImageSize() throws Exception {
		try (XWPFDocument docx = new XWPFDocument(new ByteArrayInputStream(create(new DocxDocumentCreator(), sampleDocument())))) {
			List<XWPFParagraph> paragraphs = docx.getParagraphs();
			// The heading is expected as the first run of the first paragraph, at size 22 and
			// bold.
			XWPFRun heading = paragraphs.get(0).getRuns().get(0);
			assertEquals("Report", heading.text());
			assertEquals(22, heading.getFontSizeAsDouble());
			assertTrue(heading.isBold());

			XWPFParagraph styled = paragraphs.get(1);
			assertEquals(ParagraphAlignment.CENTER, styled.getAlignment());
			XWPFRun run = styled.getRuns().get(0);
			assertEquals("Styled text", run.text());
			assertTrue(run.isBold() && run.isItalic());
			// "0000FF" is the hex RGB of Color.BLUE.
			assertEquals("0000FF", run.getColor());

			assertEquals("Apple", paragraphs.get(2).getText());
			// Each list is checked through its numbering definition at level 0. The bullet list
			// must use the "bullet" format and the numeric list "decimal".
			assertEquals("bullet", numberFormat(docx, paragraphs.get(2)).getNumFmt().getVal().toString());
			assertEquals("One", paragraphs.get(4).getText());
			assertEquals("decimal", numberFormat(docx, paragraphs.get(4)).getNumFmt().getVal().toString());
			// The level text "%1." renders the first-level counter followed by a dot, giving "1."
			// and "2.".
			assertEquals("%1.", numberFormat(docx, paragraphs.get(5)).getLvlText().getVal());
			// Both numeric items share one numbering id, so "Two" continues from "One" instead of
			// restarting at 1.
			assertEquals(paragraphs.get(4).getNumID(), paragraphs.get(5).getNumID());

			XWPFTable table = docx.getTables().get(0);
			// The cell text is checked in the cell's second paragraph, index 1, so each cell is
			// expected to hold one paragraph before its text.
			assertEquals("A1", table.getRow(0).getCell(0).getParagraphs().get(1).getText());
			assertEquals("B2", table.getRow(1).getCell(1).getParagraphs().get(1).getText());

			XWPFPicture picture = paragraphs.get(6).getRuns().get(0).getEmbeddedPictures().get(0);
			// 200 px at 96 dpi is 200 × 72 / 96 = 150 pt. Likewise 80 px gives 60 pt of depth.
			assertEquals(150.0, picture.getWidth(), 0.01); // 200 px at 96 dpi in points
			assertEquals(60.0, picture.getDepth(), 0.01);

			// The page break and the landscape text belong to the same paragraph.
			assertTrue(paragraphs.get(7).isPageBreak());
			assertEquals("Landscape page", paragraphs.get(7).getText());
		}
	}

	// the list paragraphs name no level, so level 0 of their abstract numbering applies
	private static CTLvl numberFormat(XWPFDocument docx, XWPFParagraph paragraph) {
		// Follows the paragraph's numbering id to its abstract numbering and returns that
		// definition's level 0.
		XWPFNumbering numbering = docx.getNumbering();
		return numbering.getAbstractNum(numbering.getAbstractNumID(paragraph.getNumID())).getCTAbstractNum().getLvlArray(0);
	}

	@Test
	void odtHasHeadingListsTableAndImageFrame() throws Exception {
		try (TextDocument odt = TextDocument.loadDocument(new ByteArrayInputStream(create(new OdfDocumentCreator(), sampleDocument())))) {
			// Paragraphs are walked in document order until the first one marked as a heading.
			java.util.Iterator<org.odftoolkit.simple.text.Paragraph> paragraphs = odt.getParagraphIterator();
			org.odftoolkit.simple.text.Paragraph heading = paragraphs.next();
			while (!heading.isHeading()) {
				heading = paragraphs.next();
			}
			assertEquals("Report", heading.getTextContent());
			assertEquals(1, heading.getHeadingLevel());

			java.util.Iterator<org.odftoolkit.simple.text.list.List> lists = odt.getListIterator();
			// Lists come back in document order, so the bullet list comes first and the numbered
			// list second.
			org.odftoolkit.simple.text.list.List bullets = lists.next(), numbers = lists.next();
			assertEquals(ListType.BULLET, bullets.getType());
			assertEquals("Pear", bullets.getItem(1).getTextContent());
			assertEquals(ListType.NUMBER, numbers.getType());
			assertEquals("One", numbers.getItem(0).getTextContent());

			org.odftoolkit.simple.table.Table table = odt.getTableList().get(0);
			// getCellByPosition takes the column first, then the row, so (1, 1) is B2.
			assertEquals("A1", table.getCellByPosition(0, 0).getDisplayText());
			assertEquals("B2", table.getCellByPosition(1, 1).getDisplayText());

			// Exactly one draw:frame must exist. The href of its draw:image names a part in the
			// package, and getBytes on that name must find the embedded picture.
			NodeList frames = odt.getContentRoot().getElementsByTagNameNS(OdfDocumentNamespace.DRAW.getUri(), "frame");
			assertEquals(1, frames.getLength());
			Element image = (Element) ((Element) frames.item(0)).getElementsByTagNameNS(OdfDocumentNamespace.DRAW.getUri(), "image").item(0);
			assertNotNull(odt.getPackage().getBytes(image.getAttributeNS(OdfDocumentNamespace.XLINK.getUri(), "href")));
		}
	}

	@Test
	void unreadableImageGivesDocumentException() {
		// float samples: the JPEG encoder cannot read them
		ColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
		Document document = new Document();
		// A 4×4 raster is enough, because the failure depends on the sample type, not the size.
		document.addContent(new Image(new BufferedImage(colorModel, colorModel.createCompatibleWritableRaster(4, 4), false, null)));
		DocumentException e = assertThrows(DocumentException.class, () -> create(new PdfDocumentCreator(), document));
		// The creator's exception keeps the image library's IIOException as its cause.
		assertInstanceOf(IIOException.class, e.getCause());
	}

	@Test
	void pdfSplitsAWordWiderThanTheLine() throws Exception {
		Document document = new Document();
		// 300 characters with no space form a word wider than the page line.
		String word = "x".repeat(300);
		document.addContent(new Paragraph("Hi " + word));
		try (PDDocument pdf = PDDocument.load(create(new PdfDocumentCreator(), document))) {
			// The extracted text is split on any line break, so each element is one rendered line.
			String[] lines = new PDFTextStripper().getText(pdf).trim().split("\\R");
			// "Hi" stands alone on the first line, because the long word does not fit after it.
			assertEquals("Hi", lines[0]);
			assertTrue(lines.length > 2, String.join("|", lines));
			for (int i = 1; i < lines.length; i++) {
				// Each later piece is at most as long as the first piece of the word, which fills
				// a whole line. Only the last piece may be shorter.
				assertTrue(lines[i].length() <= lines[1].length(), String.join("|", lines));
			}
			// Joining the pieces gives back exactly the original word, so splitting adds and drops
			// no character.
			assertEquals(word, String.join("", Arrays.copyOfRange(lines, 1, lines.length)));
		}
	}
}
