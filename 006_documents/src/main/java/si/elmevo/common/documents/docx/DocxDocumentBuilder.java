/*
 * Converts a common Document model into a Word .docx file with Apache POI. build starts a new
 * XWPFDocument, walks the content list in order, hands each item to the matching add method, and
 * then writes the result to the output stream. A PageBreak is not written as an element of its
 * own. Instead it sets a pending flag, and the next paragraph, list line, table or image clears
 * that flag and marks a paragraph with a page break. All margins pass through one scale factor,
 * colours become hex strings, and embedded pictures get numbered file names.
 */
package si.elmevo.common.documents.docx;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.xmlbeans.XmlException;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.documents.DocumentException;
import si.elmevo.common.documents.common.Alignment;
import si.elmevo.common.documents.common.Border;
import si.elmevo.common.documents.common.Content;
import si.elmevo.common.documents.common.Document;
import si.elmevo.common.documents.common.Image;
import si.elmevo.common.documents.common.LineList;
import si.elmevo.common.documents.common.PageBreak;
import si.elmevo.common.documents.common.Paragraph;
import si.elmevo.common.documents.common.Table;
import si.elmevo.common.documents.common.TableCell;
import si.elmevo.common.documents.common.TableRow;
import si.elmevo.common.documents.common.VerticalAlignment;

public class DocxDocumentBuilder {

	// class logger
	private static final Logger log = LoggerFactory.getLogger(DocxDocumentBuilder.class);

	// constants
	private static final float dimensionFactor = 30.0f;
	/**
	 * This is only the initial capacity of the PNG buffer; ByteArrayOutputStream grows past it, so
	 * it puts no limit on image size.
	 */
	private static final int imageBufferSize = 64 * 1024;

	// class members
	private Document document;
	private OutputStream outputStream;

	private XWPFDocument xwpfDocument = null;
	/**
	 * The page break stays pending until the next created paragraph takes it. Because it is a
	 * boolean, several PageBreaks in a row give a single break, and a PageBreak at the end of the
	 * content adds nothing.
	 */
	private boolean addPageBreak = false;
	/**
	 * Starts at 1 and goes up after each embedded picture, so the third image is named Image3.png.
	 */
	private int imageCounter = 1;

	public DocxDocumentBuilder(Document document, OutputStream outputStream) {
		this.document = document;
		this.outputStream = outputStream;
	}

	/**
	 * Items are added strictly in list order, and that order matters because of the pending
	 * page-break flag. A DocumentException is rethrown unchanged; any other exception, including
	 * POI and I/O failures, is wrapped once. Unknown content types are logged and skipped, so the
	 * build continues without them.
	 */
	public void build() throws DocumentException {
		log.trace("Building docx document");
		try {
			xwpfDocument = new XWPFDocument();
			for (Content content : document.getContentList()) {
				// This only records the break; no element is created until the next content item.
				if (content instanceof PageBreak) {
					addPageBreak = true;
				} else if (content instanceof Paragraph) {
					addParagraph((Paragraph) content);
				} else if (content instanceof LineList) {
					addLineList((LineList) content);
				} else if (content instanceof Table) {
					addTable((Table) content);
				} else if (content instanceof Image) {
					addImage((Image) content);
				} else {
					log.error("Unsupported content type {}", content.getClass().getName());
				}
			}
			// The document is written only after all content is added; the stream is not closed
			// here.
			xwpfDocument.write(outputStream);
		} catch (DocumentException e) {
			throw e;
		} catch (Exception e) {
			throw new DocumentException("Error creating docx document", e);
		}
	}

	/**
	 * Creates one paragraph with a single run that holds the whole text. An alignment outside the
	 * four mapped values leaves POI's default.
	 */
	private void addParagraph(Paragraph paragraph) {
		XWPFParagraph xwpfParagraph = xwpfDocument.createParagraph();
		if (addPageBreak) {
			xwpfParagraph.setPageBreak(true);
			addPageBreak = false;
		}
		if (paragraph.getAlignment() == Alignment.LEFT)
			xwpfParagraph.setAlignment(ParagraphAlignment.LEFT);
		else if (paragraph.getAlignment() == Alignment.CENTER)
			xwpfParagraph.setAlignment(ParagraphAlignment.CENTER);
		else if (paragraph.getAlignment() == Alignment.RIGHT)
			xwpfParagraph.setAlignment(ParagraphAlignment.RIGHT);
		else if (paragraph.getAlignment() == Alignment.JUSTIFY)
			xwpfParagraph.setAlignment(ParagraphAlignment.BOTH);
		xwpfParagraph.setIndentationLeft(Math.round(paragraph.getMargin().getLeft() * dimensionFactor));
		xwpfParagraph.setIndentationRight(Math.round(paragraph.getMargin().getRight() * dimensionFactor));
		xwpfParagraph.setSpacingBefore(Math.round(paragraph.getMargin().getTop() * dimensionFactor));
		xwpfParagraph.setSpacingAfter(Math.round(paragraph.getMargin().getBottom() * dimensionFactor));
		XWPFRun xwpfRun = xwpfParagraph.createRun();
		xwpfRun.setText(paragraph.getText());
		// Only DejaVuSans is mapped, to the SansSerif family; every other font type keeps the
		// document default.
		switch (paragraph.getFontType()) {
		case DejaVuSans:
			xwpfRun.setFontFamily("SansSerif");
			break;
		default:
			break;
		}
		// The run takes an integer size, so 10.5 rounds to 11.
		xwpfRun.setFontSize(Math.round(paragraph.getFontSize()));
		xwpfRun.setColor(getHexColor(paragraph.getColor()));
		// Bold and italic are only ever switched on, never set to false explicitly.
		if (paragraph.getBold())
			xwpfRun.setBold(true);
		if (paragraph.getItalic())
			xwpfRun.setItalic(true);
	}

	/**
	 * Builds an uppercase six-digit RRGGBB string and pads each channel to two digits; alpha is
	 * ignored. For example, Color(10, 200, 5) gives a, c8 and 5, which become 0A, C8 and 05, so
	 * the result is 0AC805.
	 */
	private String getHexColor(Color color) {
		StringBuilder hexColor = new StringBuilder();
		String r = Integer.toHexString(color.getRed());
		if (r.length() < 2)
			hexColor.append("0");
		hexColor.append(r);
		String g = Integer.toHexString(color.getGreen());
		if (g.length() < 2)
			hexColor.append("0");
		hexColor.append(g);
		String b = Integer.toHexString(color.getBlue());
		if (b.length() < 2)
			hexColor.append("0");
		hexColor.append(b);
		return hexColor.toString().toUpperCase();
	}

	/**
	 * The list style comes from an abstract numbering definition parsed from a classpath XML
	 * resource chosen by icon type. Any other icon type gets an empty definition. Each line then
	 * becomes its own paragraph that points at that numbering.
	 */
	private void addLineList(LineList lineList) throws IOException, XmlException {
		log.trace("Adding line list content");

		// create numbering
		XWPFNumbering xwpfNumbering = xwpfDocument.createNumbering();
		CTAbstractNum ctAbstractNum = null;

		if (lineList.getIconType() == LineList.IconType.CIRCLE) {
			ctAbstractNum = CTAbstractNum.Factory.parse(DocxDocumentBuilder.class
					.getResourceAsStream("/si/elmevo/common/documents/docx/numbering/bullet.xml"));
		} else if (lineList.getIconType() == LineList.IconType.NUMERIC) {
			ctAbstractNum = CTAbstractNum.Factory.parse(DocxDocumentBuilder.class
					.getResourceAsStream("/si/elmevo/common/documents/docx/numbering/number.xml"));
		} else if (lineList.getIconType() == LineList.IconType.LOWER_LETTERS) {
			ctAbstractNum = CTAbstractNum.Factory.parse(DocxDocumentBuilder.class
					.getResourceAsStream("/si/elmevo/common/documents/docx/numbering/lower-letter.xml"));
		} else if (lineList.getIconType() == LineList.IconType.UPPER_LETTERS) {
			ctAbstractNum = CTAbstractNum.Factory.parse(DocxDocumentBuilder.class
					.getResourceAsStream("/si/elmevo/common/documents/docx/numbering/upper-letter.xml"));
		} else {
			ctAbstractNum = CTAbstractNum.Factory.newInstance();
		}

		XWPFAbstractNum xwpfAbstractNum = new XWPFAbstractNum(ctAbstractNum, xwpfNumbering);
		// Finds the lowest abstract numbering id not yet in use, starting at 1; if ids 1 and 2 are
		// taken, id becomes 3.
		BigInteger id = BigInteger.ONE;
		while (xwpfNumbering.getAbstractNum(id) != null)
			id = id.add(BigInteger.ONE);
		xwpfAbstractNum.getAbstractNum().setAbstractNumId(id);
		xwpfNumbering.addAbstractNum(xwpfAbstractNum);
		xwpfDocument.getNumbering().addNum(id);

		// Only the first line takes a pending page break, because the flag is cleared right after
		// use.
		for (String line : lineList.getLines()) {
			XWPFParagraph xwpfParagraph = xwpfDocument.createParagraph();
			if (addPageBreak) {
				xwpfParagraph.setPageBreak(true);
				addPageBreak = false;
			}
			xwpfParagraph.setNumID(id);
			XWPFRun xwpfRun = xwpfParagraph.createRun();
			xwpfRun.setText(line);
		}
	}

	/**
	 * A table is not a paragraph, so a pending page break is placed on a separate empty paragraph
	 * created just before the table.
	 */
	private void addTable(Table table) {
		log.trace("Adding table content");
		if (addPageBreak) {
			XWPFParagraph xwpfParagraph = xwpfDocument.createParagraph();
			xwpfParagraph.setPageBreak(true);
			addPageBreak = false;
		}
		// determine table dimensions
		int rows = 0, cols = 0;
		// The grid has one row per source row and as many columns as the widest row. Rows of 2, 3
		// and 1 cells give a 3 by 3 table whose extra cells stay empty.
		for (TableRow tableRow : table.getTableRows()) {
			++rows;
			cols = Math.max(cols, tableRow.getTableCells().size());
		}
		XWPFTable xwpfTable = xwpfDocument.createTable(rows, cols);
		int rowIndex = 0;
		for (TableRow tableRow : table.getTableRows()) {
			int colIndex = 0;
			for (TableCell tableCell : tableRow.getTableCells()) {
				// Source cells fill columns from the left in their list order, so a short row
				// leaves its right-hand cells untouched.
				XWPFTableCell xwpfTableCell = xwpfTable.getRow(rowIndex).getCell(colIndex);
				if (tableCell.getVerticalAlignment() == VerticalAlignment.BOTTOM)
					xwpfTableCell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
				else if (tableCell.getVerticalAlignment() == VerticalAlignment.MIDDLE)
					xwpfTableCell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
				else if (tableCell.getVerticalAlignment() == VerticalAlignment.TOP)
					xwpfTableCell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
				CTTc ctc = xwpfTableCell.getCTTc();
				CTTcPr tcPr = ctc.getTcPr();
				// Every side gets an explicit value, SINGLE for a line border and NONE for
				// anything else, so no side is left unset.
				CTTcBorders border = tcPr.addNewTcBorders();
				if (tableCell.getCellBorder().getLeft().getBorderType() == Border.BorderType.LINE)
					border.addNewLeft().setVal(STBorder.SINGLE);
				else
					border.addNewLeft().setVal(STBorder.NONE);
				if (tableCell.getCellBorder().getTop().getBorderType() == Border.BorderType.LINE)
					border.addNewTop().setVal(STBorder.SINGLE);
				else
					border.addNewTop().setVal(STBorder.NONE);
				if (tableCell.getCellBorder().getRight().getBorderType() == Border.BorderType.LINE)
					border.addNewRight().setVal(STBorder.SINGLE);
				else
					border.addNewRight().setVal(STBorder.NONE);
				if (tableCell.getCellBorder().getBottom().getBorderType() == Border.BorderType.LINE)
					border.addNewBottom().setVal(STBorder.SINGLE);
				else
					border.addNewBottom().setVal(STBorder.NONE);
				for (Paragraph paragraph : tableCell.getContentList()) {
					// Each cell paragraph is formatted with the same alignment, margin, font,
					// colour and style mapping as addParagraph.
					XWPFParagraph xwpfParagraph = xwpfTableCell.addParagraph();
					if (paragraph.getAlignment() == Alignment.LEFT)
						xwpfParagraph.setAlignment(ParagraphAlignment.LEFT);
					else if (paragraph.getAlignment() == Alignment.CENTER)
						xwpfParagraph.setAlignment(ParagraphAlignment.CENTER);
					else if (paragraph.getAlignment() == Alignment.RIGHT)
						xwpfParagraph.setAlignment(ParagraphAlignment.RIGHT);
					else if (paragraph.getAlignment() == Alignment.JUSTIFY)
						xwpfParagraph.setAlignment(ParagraphAlignment.BOTH);
					xwpfParagraph.setIndentationLeft(Math.round(paragraph.getMargin().getLeft() * dimensionFactor));
					xwpfParagraph.setIndentationRight(Math.round(paragraph.getMargin().getRight() * dimensionFactor));
					xwpfParagraph.setSpacingBefore(Math.round(paragraph.getMargin().getTop() * dimensionFactor));
					xwpfParagraph.setSpacingAfter(Math.round(paragraph.getMargin().getBottom() * dimensionFactor));
					XWPFRun xwpfRun = xwpfParagraph.createRun();
					xwpfRun.setText(paragraph.getText());
					switch (paragraph.getFontType()) {
					case DejaVuSans:
						xwpfRun.setFontFamily("SansSerif");
						break;
					default:
						break;
					}
					xwpfRun.setFontSize(Math.round(paragraph.getFontSize()));
					xwpfRun.setColor(getHexColor(paragraph.getColor()));
					if (paragraph.getBold())
						xwpfRun.setBold(true);
					if (paragraph.getItalic())
						xwpfRun.setItalic(true);
				}
				// The column index advances once per source cell in this row and resets for the
				// next row.
				++colIndex;
			}
			++rowIndex;
		}
	}

	/**
	 * The picture goes into its own paragraph, which takes any pending page break and the image's
	 * alignment and margins.
	 */
	private void addImage(Image image) throws IOException, InvalidFormatException {
		XWPFParagraph xwpfParagraph = xwpfDocument.createParagraph();
		if (addPageBreak) {
			xwpfParagraph.setPageBreak(true);
			addPageBreak = false;
		}
		if (image.getAlignment() == Alignment.LEFT)
			xwpfParagraph.setAlignment(ParagraphAlignment.LEFT);
		else if (image.getAlignment() == Alignment.CENTER)
			xwpfParagraph.setAlignment(ParagraphAlignment.CENTER);
		else if (image.getAlignment() == Alignment.RIGHT)
			xwpfParagraph.setAlignment(ParagraphAlignment.RIGHT);
		else if (image.getAlignment() == Alignment.JUSTIFY)
			xwpfParagraph.setAlignment(ParagraphAlignment.BOTH);
		xwpfParagraph.setIndentationLeft(Math.round(image.getMargin().getLeft() * dimensionFactor));
		xwpfParagraph.setIndentationRight(Math.round(image.getMargin().getRight() * dimensionFactor));
		xwpfParagraph.setSpacingBefore(Math.round(image.getMargin().getTop() * dimensionFactor));
		xwpfParagraph.setSpacingAfter(Math.round(image.getMargin().getBottom() * dimensionFactor));
		XWPFRun xwpfRun = xwpfParagraph.createRun();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(imageBufferSize);
		// Whatever the source image holds, it is encoded to PNG in memory so that it can be
		// embedded with the PNG picture type.
		ImageIO.write(image.getImageData(), "PNG", buffer);
		// The pixel width and height become the picture extent in EMU.
		int width = image.getImageData().getWidth(), height = image.getImageData().getHeight();
		// POI's pixelToEMU uses 9525 EMU per pixel, so a 200 by 100 pixel image becomes 1905000 by
		// 952500 EMU.
		xwpfRun.addPicture(new ByteArrayInputStream(buffer.toByteArray()), XWPFDocument.PICTURE_TYPE_PNG,
				"Image" + imageCounter + ".png", Units.pixelToEMU(width), Units.pixelToEMU(height));
		// The counter moves only after addPicture succeeds; a failure ends the build through the
		// exception.
		++imageCounter;
	}

}
