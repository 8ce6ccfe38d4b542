/*
 * Converts a Document's content list into an ODF text document with the ODF Toolkit Simple API and
 * writes it to the given stream. build() creates a fresh TextDocument, sends each content item to
 * the add method for its type in list order, then saves and closes it. The add methods share the
 * textDocument field, and they share currentPageWidth, which page breaks change so that later
 * tables are sized for the current orientation. Content of an unsupported type is logged and
 * skipped, and any failure other than a DocumentException is wrapped in one.
 */
package si.elmevo.common.documents.odf;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;

import javax.imageio.ImageIO;

import org.odftoolkit.odfdom.type.Color;
import org.odftoolkit.simple.TextDocument;
import org.odftoolkit.simple.draw.FrameStyleHandler;
import org.odftoolkit.simple.style.Border;
import org.odftoolkit.simple.style.Font;
import org.odftoolkit.simple.style.MasterPage;
import org.odftoolkit.simple.style.StyleTypeDefinitions.CellBordersType;
import org.odftoolkit.simple.style.StyleTypeDefinitions.FontStyle;
import org.odftoolkit.simple.style.StyleTypeDefinitions.FrameHorizontalPosition;
import org.odftoolkit.simple.style.StyleTypeDefinitions.FrameVerticalPosition;
import org.odftoolkit.simple.style.StyleTypeDefinitions.HorizontalAlignmentType;
import org.odftoolkit.simple.style.StyleTypeDefinitions.LineType;
import org.odftoolkit.simple.style.StyleTypeDefinitions.PrintOrientation;
import org.odftoolkit.simple.style.StyleTypeDefinitions.SupportedLinearMeasure;
import org.odftoolkit.simple.style.StyleTypeDefinitions.VerticalAlignmentType;
import org.odftoolkit.simple.table.Cell;
import org.odftoolkit.simple.table.Row;
import org.odftoolkit.simple.text.list.BulletDecorator;
import org.odftoolkit.simple.text.list.List;
import org.odftoolkit.simple.text.list.ListDecorator;
import org.odftoolkit.simple.text.list.NumberDecorator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.documents.DocumentException;
import si.elmevo.common.documents.common.Alignment;
import si.elmevo.common.documents.common.Content;
import si.elmevo.common.documents.common.Document;
import si.elmevo.common.documents.common.Heading;
import si.elmevo.common.documents.common.Image;
import si.elmevo.common.documents.common.LineList;
import si.elmevo.common.documents.common.PageBreak;
import si.elmevo.common.documents.common.PageDirection;
import si.elmevo.common.documents.common.Paragraph;
import si.elmevo.common.documents.common.Table;
import si.elmevo.common.documents.common.TableCell;
import si.elmevo.common.documents.common.TableRow;
import si.elmevo.common.documents.common.TextContent;
import si.elmevo.common.documents.common.VerticalAlignment;

public class OdfDocumentBuilder {
	private static final Logger log = LoggerFactory
			.getLogger(OdfDocumentBuilder.class);

	private static final String NORMAL_PAGE_STYLE = "Default Style";
	private static final String LANDSPACE_PAGE_STYLE = "Landscape";

	private Document document;
	private OutputStream outputStream;
	/**
	 * Created by build() and used by every add method, so those methods only work while a build is
	 * running.
	 */
	private TextDocument textDocument = null;

	// Usable page width in millimetres, used to size tables
	private float currentPageWidth = 175.9f;

	/**
	 * Only stores the references; nothing is read or written until build() is called.
	 */
	public OdfDocumentBuilder(Document document, OutputStream outputStream) {
		this.document = document;
		this.outputStream = outputStream;
	}

	public void build() throws DocumentException {
		log.trace("Building odf document");
		try {
			textDocument = TextDocument.newTextDocument();

			// Items are appended in list order, so the output follows the content list exactly.
			for (Content content : document.getContentList()) {
				if (content instanceof PageBreak) {
					addPageBreak((PageBreak) content);
				} else if (content instanceof Heading) {
					addHeading((Heading) content);
				} else if (content instanceof Paragraph) {
					addParagraph((Paragraph) content);
				} else if (content instanceof LineList) {
					addLineList((LineList) content);
				} else if (content instanceof Table) {
					addTable((Table) content);
				} else if (content instanceof Image) {
					addImage((Image) content);
				} else {
					log.error("Unsupported content type {}", content.getClass()
							.getName());
				}
			}

			textDocument.save(outputStream);
		} catch (DocumentException e) {
			throw e;
		} catch (Exception e) {
			throw new DocumentException("Error creating odf document", e);
		} finally {
			// Errors from close are swallowed so they cannot replace the result or exception of
			// the save.
			try {
				textDocument.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A null direction inserts a plain break and keeps the current page style and width; PORTRAIT
	 * switches to the default master page, and any other direction switches to the landscape
	 * master page.
	 */
	private void addPageBreak(PageBreak pageBreak) throws Exception {
		if (pageBreak.getPageDirection() == null) {
			textDocument.addPageBreak();
		} else if (pageBreak.getPageDirection() == PageDirection.PORTRAIT) {
			// The master page is looked up by name and created only if it is missing, so repeated
			// breaks of the same orientation reuse one page style.
			MasterPage masterPage = org.odftoolkit.simple.style.MasterPage
					.getOrCreateMasterPage(textDocument, NORMAL_PAGE_STYLE);
			masterPage.setPrintOrientation(PrintOrientation.PORTRAIT);
			// The break is attached to a new empty paragraph, which then carries the chosen master
			// page.
			textDocument
					.addPageBreak(textDocument.addParagraph(""), masterPage);

			currentPageWidth = 175.9f;
		} else {
			MasterPage masterPage = org.odftoolkit.simple.style.MasterPage
					.getOrCreateMasterPage(textDocument, LANDSPACE_PAGE_STYLE);
			// The page is US Letter (215.9 × 279.4 mm) turned on its side.
			masterPage.setPageWidth(279.4);
			masterPage.setPageHeight(215.9);
			masterPage.setPrintOrientation(PrintOrientation.LANDSCAPE);
			masterPage.setMargins(20.0, 20.0, 20.0, 20.0);
			textDocument
					.addPageBreak(textDocument.addParagraph(""), masterPage);

			// 239.4 is the 279.4 mm page width minus the two 20 mm side margins set above.
			currentPageWidth = 239.4f;
		}
	}

	/**
	 * H1 to H4 map to heading levels 1 to 4; any other type applies no heading level, so the text
	 * stays a plain paragraph with only the font and alignment below.
	 */
	private void addHeading(Heading heading) {
		org.odftoolkit.simple.text.Paragraph odfParagraph = textDocument
				.addParagraph(heading.getText());

		if (heading.getHeadingType() == Heading.HeadingType.H1) {
			odfParagraph.applyHeading(true, 1);
		} else if (heading.getHeadingType() == Heading.HeadingType.H2) {
			odfParagraph.applyHeading(true, 2);
		} else if (heading.getHeadingType() == Heading.HeadingType.H3) {
			odfParagraph.applyHeading(true, 3);
		} else if (heading.getHeadingType() == Heading.HeadingType.H4) {
			odfParagraph.applyHeading(true, 4);
		}

		odfParagraph.setFont(getFont(heading));

		// Any alignment that is not CENTER, RIGHT or JUSTIFY, including null, falls back to LEFT.
		if (heading.getAlignment() == Alignment.CENTER) {
			odfParagraph
					.setHorizontalAlignment(HorizontalAlignmentType.CENTER);
		} else if (heading.getAlignment() == Alignment.RIGHT) {
			odfParagraph.setHorizontalAlignment(HorizontalAlignmentType.RIGHT);
		} else if (heading.getAlignment() == Alignment.JUSTIFY) {
			odfParagraph
					.setHorizontalAlignment(HorizontalAlignmentType.JUSTIFY);
		} else {
			odfParagraph.setHorizontalAlignment(HorizontalAlignmentType.LEFT);
		}
	}

	private void addParagraph(Paragraph paragraph) {
		org.odftoolkit.simple.text.Paragraph odfParagraph = textDocument
				.addParagraph(paragraph.getText());

		odfParagraph.setFont(getFont(paragraph));

		if (paragraph.getAlignment() == Alignment.CENTER) {
			odfParagraph
					.setHorizontalAlignment(HorizontalAlignmentType.CENTER);
		} else if (paragraph.getAlignment() == Alignment.RIGHT) {
			odfParagraph.setHorizontalAlignment(HorizontalAlignmentType.RIGHT);
		} else if (paragraph.getAlignment() == Alignment.JUSTIFY) {
			odfParagraph
					.setHorizontalAlignment(HorizontalAlignmentType.JUSTIFY);
		} else {
			odfParagraph.setHorizontalAlignment(HorizontalAlignmentType.LEFT);
		}
	}

	/**
	 * Bold and italic flags combine into one style, for example bold=true and italic=true gives
	 * BOLDITALIC. The only font type case sets the family to its existing default, so every font
	 * type renders as SansSerif.
	 */
	private Font getFont(TextContent textContent) {
		String fontFamilyName = "SansSerif";
		FontStyle fontStyle = FontStyle.REGULAR;
		float fontSize = textContent.getFontSize();
		if (textContent.getBold() && textContent.getItalic()) {
			fontStyle = FontStyle.BOLDITALIC;
		} else if (textContent.getBold()) {
			fontStyle = FontStyle.BOLD;
		} else if (textContent.getItalic()) {
			fontStyle = FontStyle.ITALIC;
		}

		switch (textContent.getFontType()) {
		case DejaVuSans:
			fontFamilyName = "SansSerif";
			break;
		}

		return new Font(fontFamilyName, fontStyle, fontSize,
				getColor(textContent.getColor()));
	}

	private void addLineList(LineList lineList) {
		log.trace("Adding line list content");

		ListDecorator decorator = null;
		// CIRCLE gives bullets; every other icon type gives a numbered list.
		if (lineList.getIconType() == LineList.IconType.CIRCLE) {
			decorator = new BulletDecorator(textDocument);
		} else {
			decorator = new NumberDecorator(textDocument);
		}

		List odfList = textDocument.addList(decorator);
		// Each line becomes one list item, in order.
		for (String line : lineList.getLines()) {
			odfList.addItem(line);
		}
	}

	/**
	 * A first pass sizes the ODF table: one row per TableRow and as many columns as the widest
	 * row. A row with fewer cells leaves its trailing ODF cells empty and unstyled.
	 */
	private void addTable(Table table) {
		log.trace("Adding table content");

		int numRows = 0;
		int numCols = 0;

		for (TableRow tableRow : table.getTableRows()) {
			numRows++;
			numCols = Math.max(numCols, tableRow.getTableCells().size());
		}

		// A table with no rows, or with only empty rows, adds nothing to the document.
		if (numRows == 0 || numCols == 0) {
			return;
		}

		org.odftoolkit.simple.table.Table odfTable = textDocument.addTable(
				numRows, numCols);
		odfTable.setCellStyleInheritance(false);
		// The width is the given percentage of the current usable width, for example 50% on a
		// landscape page gives 239.4 / 100 × 50 = 119.7 mm.
		odfTable.setWidth(currentPageWidth / 100.0f
				* table.getWidthPrecentage());

		int rowIndex = 0;
		for (TableRow tableRow : table.getTableRows()) {
			Row row = odfTable.getRowByIndex(rowIndex);

			int colIndex = 0;
			for (TableCell tableCell : tableRow.getTableCells()) {
				Cell cell = row.getCellByIndex(colIndex);

				// If the alignment matches none of the three values, the cell keeps its default
				// vertical alignment.
				if (tableCell.getVerticalAlignment() == VerticalAlignment.BOTTOM) {
					cell.setVerticalAlignment(VerticalAlignmentType.BOTTOM);
				} else if (tableCell.getVerticalAlignment() == VerticalAlignment.MIDDLE) {
					cell.setVerticalAlignment(VerticalAlignmentType.MIDDLE);
				} else if (tableCell.getVerticalAlignment() == VerticalAlignment.TOP) {
					cell.setVerticalAlignment(VerticalAlignmentType.TOP);
				}

				if (tableCell.getBackgroundColor() != null) {
					cell.setCellBackgroundColor(getColor(tableCell
							.getBackgroundColor()));
				}

				// All four sides are set on every cell, NONE included, so each cell needs a
				// non-null cell border with four sides.
				cell.setBorders(CellBordersType.LEFT,
						getBorder(tableCell.getCellBorder().getLeft()));
				cell.setBorders(CellBordersType.TOP,
						getBorder(tableCell.getCellBorder().getTop()));
				cell.setBorders(CellBordersType.RIGHT,
						getBorder(tableCell.getCellBorder().getRight()));
				cell.setBorders(CellBordersType.BOTTOM,
						getBorder(tableCell.getCellBorder().getBottom()));

				// Each paragraph in the cell gets the same font and alignment mapping that
				// addParagraph uses at top level.
				for (Paragraph paragraph : tableCell.getContentList()) {
					org.odftoolkit.simple.text.Paragraph odfParagraph = cell
							.addParagraph(paragraph.getText());
					odfParagraph.setFont(getFont(paragraph));

					if (paragraph.getAlignment() == Alignment.CENTER) {
						odfParagraph
								.setHorizontalAlignment(HorizontalAlignmentType.CENTER);
					} else if (paragraph.getAlignment() == Alignment.RIGHT) {
						odfParagraph
								.setHorizontalAlignment(HorizontalAlignmentType.RIGHT);
					} else if (paragraph.getAlignment() == Alignment.JUSTIFY) {
						odfParagraph
								.setHorizontalAlignment(HorizontalAlignmentType.JUSTIFY);
					} else {
						odfParagraph
								.setHorizontalAlignment(HorizontalAlignmentType.LEFT);
					}
				}

				colIndex++;
			}

			rowIndex++;
		}
	}

	/**
	 * A NONE border type returns the library's no-border value; any other type becomes a single
	 * solid line of the given size, measured in points.
	 */
	private Border getBorder(
			si.elmevo.common.documents.common.Border border) {
		if (border.getBorderType() == si.elmevo.common.documents.common.Border.BorderType.NONE) {
			return Border.NONE;
		}

		Border odfBorder = new Border(getColor(border.getBorderColor()),
				border.getBorderSize(), SupportedLinearMeasure.PT);
		odfBorder.setLineStyle(LineType.SINGLE);
		return odfBorder;
	}

	private Color getColor(java.awt.Color color) {
		// Only red, green and blue are copied, so the AWT colour's alpha channel is dropped.
		return new Color(color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Null image data adds nothing. Otherwise the image goes into its own empty paragraph, and the
	 * paragraph and frame are aligned together.
	 */
	private void addImage(Image image) {
		log.trace("Adding image content");

		if (image.getImageData() != null) {
			org.odftoolkit.simple.text.Paragraph odfParagraph = textDocument
					.addParagraph("");

			File imageFile = null;
			try {
				// The ODF image is created from a URI, so the pixel data is first written as PNG
				// to a temporary file.
				imageFile = File.createTempFile("odfimg", ".png");
				log.trace("Temporary image file: [{}]",
						imageFile.getAbsolutePath());

				ImageIO.write(image.getImageData(), "PNG", imageFile);

				org.odftoolkit.simple.draw.Image img = org.odftoolkit.simple.draw.Image
						.newImage(odfParagraph,
								imageFile.toURI());
				
				img.setVerticalPosition(FrameVerticalPosition.TOP);
				if (image.getAlignment() == Alignment.CENTER) {
					odfParagraph
							.setHorizontalAlignment(HorizontalAlignmentType.CENTER);
					img.setHorizontalPosition(FrameHorizontalPosition.CENTER);
				} else if (image.getAlignment() == Alignment.RIGHT) {
					odfParagraph
							.setHorizontalAlignment(HorizontalAlignmentType.RIGHT);
					img.setHorizontalPosition(FrameHorizontalPosition.RIGHT);
				} else if (image.getAlignment() == Alignment.JUSTIFY) {
					odfParagraph
							.setHorizontalAlignment(HorizontalAlignmentType.JUSTIFY);
					// Frames have no justified position, so a JUSTIFY image is placed at the left.
					img.setHorizontalPosition(FrameHorizontalPosition.LEFT);
				} else {
					odfParagraph
							.setHorizontalAlignment(HorizontalAlignmentType.LEFT);
					img.setHorizontalPosition(FrameHorizontalPosition.LEFT);
				}
				
				FrameStyleHandler frameStyleHandler = img.getStyleHandler();
				// Anchoring as a character keeps the image inline in its paragraph, and the
				// positions set above are measured relative to that paragraph.
				frameStyleHandler
						.setAchorType(org.odftoolkit.simple.style.StyleTypeDefinitions.AnchorType.AS_CHARACTER);
				frameStyleHandler
						.setHorizontalRelative(org.odftoolkit.simple.style.StyleTypeDefinitions.HorizontalRelative.PARAGRAPH);
				frameStyleHandler
						.setVerticalRelative(org.odftoolkit.simple.style.StyleTypeDefinitions.VerticalRelative.PARAGRAPH);
			} catch (Exception e) {
				log.error("Error adding image", e);
			} finally {
				try {
					// The temporary file is removed whether or not the image was added.
					imageFile.delete();
				} catch (Exception e) {
				}
			}
		}
	}
}
