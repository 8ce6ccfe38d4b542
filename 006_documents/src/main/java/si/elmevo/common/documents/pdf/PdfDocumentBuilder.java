/*
 * Renders a Document's content list into a PDF with PDFBox and saves it to the given output
 * stream. build opens the first page, then hands each content item to its drawing method: page
 * breaks, paragraphs, bullet or numbered lists, tables and JPEG-encoded images. The drawing
 * methods share a vertical cursor, documentPosition, measured in points from the page bottom. Each
 * line, row or image moves the cursor down, and checkEndPage starts a new page when the cursor
 * falls below the bottom border. Text is first wrapped into LineInfo lines by getLineInfos, and
 * fonts are read from the classpath and cached by file name.
 */
package si.elmevo.common.documents.pdf;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

import si.elmevo.common.documents.DocumentException;
import si.elmevo.common.documents.common.Alignment;
import si.elmevo.common.documents.common.Border;
import si.elmevo.common.documents.common.BorderMargin;
import si.elmevo.common.documents.common.Content;
import si.elmevo.common.documents.common.Document;
import si.elmevo.common.documents.common.FontType;
import si.elmevo.common.documents.common.Image;
import si.elmevo.common.documents.common.LineList;
import si.elmevo.common.documents.common.PageBreak;
import si.elmevo.common.documents.common.PageDirection;
import si.elmevo.common.documents.common.PageSize;
import si.elmevo.common.documents.common.Paragraph;
import si.elmevo.common.documents.common.Table;
import si.elmevo.common.documents.common.TableCell;
import si.elmevo.common.documents.common.TableRow;
import si.elmevo.common.documents.common.TextContent;
import si.elmevo.common.documents.common.VerticalAlignment;

/**
 * Apart from the four constructor arguments, the fields are mutable drawing state that build and
 * its helpers read and overwrite while they render one document.
 */
public class PdfDocumentBuilder {

	private static final Logger log = LoggerFactory.getLogger(PdfDocumentBuilder.class);

	/**
	 * Classpath directory that loadCustomFont reads TrueType files from; generateFont supplies the
	 * file names.
	 */
	private static final String FONTDIR = "/si/elmevo/common/documents/fonts";

	private Document document;

	private OutputStream outputStream;
	/**
	 * Both values are passed unchanged to JPEGFactory.createFromImage for every image in the
	 * document.
	 */
	private float imageQuality;
	private int imageDpi;

	private PDDocument pdDocument;
	private PDPage page;
	/**
	 * Current page rectangle in points. It is replaced only when createPage receives a non-null
	 * PageSize, and every margin is computed from it.
	 */
	private PDRectangle pageSize;
	/**
	 * font, fontSize and fontColor hold the most recently applied text style. checkEndPage
	 * reapplies them to a new page's stream, and the border and fill helpers restore fontColor as
	 * the fill colour after drawing.
	 */
	private PDType0Font font;
	private PDPageContentStream pageContentStream;
	private float fontSize = 12f;
	private Color fontColor = Color.BLACK;

	/**
	 * Vertical cursor in points from the bottom edge. It starts at the page height minus the top
	 * border and decreases as content is placed.
	 */
	private float documentPosition = 0f;
	/**
	 * False right after createPage, so the first item on a page skips its top margin. addParagraph
	 * and checkEndPage set it to true, and bottom margins are applied only while it is true.
	 */
	private boolean isContentOnPage = false;
	/**
	 * Cache keyed by font file name, so that switching styles back and forth reuses a loaded
	 * PDType0Font instead of reading the file again.
	 */
	private Map<String,PDType0Font> customFonts = new HashMap<>();

	/**
	 * Last non-null border given to createPage; later pages created without a border keep using
	 * it.
	 */
	private BorderMargin pageBorder;

	public PdfDocumentBuilder(Document document, OutputStream outputStream, float imageQuality, int imageDpi) {
		this.document = document;
		this.outputStream = outputStream;
		this.imageQuality = imageQuality;
		this.imageDpi = imageDpi;
	}

	/**
	 * Builds the whole PDF in one pass. The first page comes from the document settings, the
	 * content items are drawn in list order, and the result is saved and closed. DocumentException
	 * passes through unchanged, and any other exception is wrapped in one.
	 */
	public void build() throws DocumentException {
		log.trace("Building pdf document");
		try {
			// Create document
			pdDocument = new PDDocument();

			// Create document page
			createPage(document.getPageSize(), document.getPageDirection(), document.getDocumentBorder());

			// Before each item, the current stream is closed and a new one is opened in APPEND
			// mode on the current page, so each item is written into its own appended content
			// stream.
			for (Content content : document.getContentList()) {
				pageContentStream.close();
				pageContentStream = new PDPageContentStream(pdDocument, page, PDPageContentStream.AppendMode.APPEND, true);

				// A page break starts a new page with its own size, direction and border; a null
				// size or border keeps the previous value.
				if (content instanceof PageBreak) {
					PageBreak pageBreakContent  = (PageBreak) content;
					createPage(pageBreakContent.getPageSize(), pageBreakContent.getPageDirection(), pageBreakContent.getPageBorder());

				} else if (content instanceof Paragraph) {
					addParagraph((Paragraph) content);

				} else if (content instanceof LineList) {
					addLineList((LineList) content);

				} else if (content instanceof Table) {
					addTable((Table) content);

				} else if (content instanceof Image) {
					addImage((Image) content);

				} else {
					// Unknown content types are only logged; rendering continues with the next
					// item.
					log.error("Unsupported content type {}", content.getClass().getName());
				}
			}

			// The last stream must be closed before save so that its operators are part of the
			// page.
			pageContentStream.close();

			log.trace("Saving document");
			pdDocument.save(outputStream);
			pdDocument.close();

		} catch (DocumentException e) {
			throw e;

		} catch (Exception e) {
			throw new DocumentException("Error creating pdf document", e);

		} finally {
			try {
				// Runs on success and failure alike, so the PDDocument is released even when
				// drawing or saving throws; close errors here are ignored.
				pdDocument.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Used by checkEndPage to continue on a new page with the current size and border.
	 */
	private void createPage() throws IOException {
		createPage(null, null, null);
	}

	/**
	 * Maps the PageSize enum to a PDFBox rectangle, adds the page, resets the cursor to the top
	 * border and opens a fresh content stream for the page.
	 */
	private void createPage(PageSize pageSize, PageDirection pageDirection, BorderMargin pageBorder) throws IOException {
		log.trace("Creating page");
		if (pageSize != null) {
			switch (pageSize) {
			case A0:
				this.pageSize = PDRectangle.A0;
				break;
			case A1:
				this.pageSize = PDRectangle.A1;
				break;
			case A2:
				this.pageSize = PDRectangle.A2;
				break;
			case A3:
				this.pageSize = PDRectangle.A3;
				break;
			case A4:
				this.pageSize = PDRectangle.A4;
				break;
			case A5:
				this.pageSize = PDRectangle.A5;
				break;
			case A6:
				this.pageSize = PDRectangle.A6;
				break;
			// Values not listed here leave the previous pageSize in place.
			default:
				break;
			}

			// Landscape swaps width and height, so A4 at 595.28 x 841.89 points becomes 841.89 x
			// 595.28. The direction is ignored when no size is given.
			if (pageDirection == PageDirection.LANDSCAPE) {
				this.pageSize = new PDRectangle(this.pageSize.getHeight(), this.pageSize.getWidth());
			}
		}
		if (pageBorder != null) {
			this.pageBorder = pageBorder;
		}

		page = new PDPage(this.pageSize);
		pdDocument.addPage(page);
		log.trace("Page size: {}x{}", this.pageSize.getWidth(), this.pageSize.getHeight());
		isContentOnPage = false;

		// The top border is a percentage of the page height. For example, 5 on an A4 height of
		// 841.89 gives 42.09, so the cursor starts at 799.80.
		float topMargin = 0f;
		if (this.pageBorder != null) {
			topMargin = this.pageBorder.getTop() / 100f * this.pageSize.getHeight();
		}
		this.documentPosition = this.pageSize.getHeight() - topMargin;

		// The previous page's stream is closed before the new page's stream is opened, because
		// drawing always goes through pageContentStream.
		if (pageContentStream != null) {
			pageContentStream.close();
		}
		pageContentStream = new PDPageContentStream(pdDocument, page, PDPageContentStream.AppendMode.APPEND, true);
	}

	/**
	 * Wraps the text to the width between the borders and draws it line by line at the cursor. An
	 * empty or null text draws nothing and adds no margins.
	 */
	private void addParagraph(Paragraph paragraph) throws IOException {
		log.trace("Adding paragraph content");
		String text = paragraph.getText();
		log.trace("Text to add: [{}]", text);
		if (text == null || text.isEmpty()) {
			return;
		}

		// Calculate border margins
		float leftBorder = pageBorder.getLeft() / 100f * pageSize.getWidth() + paragraph.getMargin().getLeft() / 100f * pageSize.getWidth();
		float rightBorder = pageBorder.getRight() / 100f * pageSize.getWidth() + paragraph.getMargin().getRight() / 100f * pageSize.getWidth();
		// Top and bottom margins are percentages of the page width, like the horizontal ones, not
		// of the height.
		float topBorder = paragraph.getMargin().getTop() / 100f * pageSize.getWidth();
		float bottomBorder = paragraph.getMargin().getBottom() / 100f * pageSize.getWidth();

		// For example, a page width of 595.28 with a page border left of 10 and a paragraph margin
		// left of 5 gives leftBorder 59.53 + 29.76 = 89.29.
		float drawWidth = pageSize.getWidth() - leftBorder - rightBorder;

		// Add top outer margin
		if (isContentOnPage) {
			documentPosition -= topBorder;
		}

		// Add paragraph
		isContentOnPage = true;
		List<LineInfo> lineInfos = getLineInfos(text, paragraph.getAlignment(), paragraph.getFontType(), paragraph.getFontSize(), paragraph.getColor(), paragraph.getBold(), paragraph.getItalic(), drawWidth);
		// Wrapping measures with its own font instance, so the stream font is set only afterwards,
		// just before drawing.
		setTextContentFont(paragraph);

		for (LineInfo lineInfo : lineInfos) {
			// End page when position is at the bottom margin
			documentPosition -= lineInfo.getHeight();
			// After a page change the cursor is back at the top border, so the line height is
			// subtracted again to keep the line below that border.
			if (checkEndPage()) {
				documentPosition -= lineInfo.getHeight();
			}

			// Write line
			writeLineText(lineInfo.getText(), lineInfo.getAlignment(), leftBorder, documentPosition, drawWidth);
		}

		// Add bottom outer margin
		if (isContentOnPage) {
			documentPosition -= bottomBorder;
		}
	}

	/**
	 * Draws one line whose baseline is at y within the span from x to x + width. Text width is the
	 * string width in font units divided by 1000 times the font size, so 5000 units at 12 pt gives
	 * 60 pt.
	 */
	private void writeLineText(String text, Alignment alignment, float x, float y, float width) throws IOException {
		float textWidth = font.getStringWidth(text) / 1000 * fontSize;

		if (alignment == Alignment.RIGHT) {
			// For right alignment, position start X position to move the text to the right
			float left = x + width - textWidth;
			pageContentStream.beginText();
			pageContentStream.newLineAtOffset(left, y);
			pageContentStream.showText(text);
			pageContentStream.endText();

		} else if (alignment == Alignment.CENTER) {
			// For center alignment, position start X position to move the text to the middle
			float left = x + (width - textWidth) / 2;
			pageContentStream.beginText();
			pageContentStream.newLineAtOffset(left, y);
			pageContentStream.showText(text);
			pageContentStream.endText();

		} else if (alignment == Alignment.JUSTIFY) {
			// For JUSTIFY alignment, add spaces between the words
			float left = x;
			int spacesCount = countSpaces(text);
			if (spacesCount > 0) {
				// The spare width is spread evenly over the spaces. For example, width 200, text
				// width 170 and 3 spaces give 10 extra points per gap.
				float addedSpaceDiff = (width - textWidth) / spacesCount;

				// Each word is drawn separately at its own x. Consecutive spaces yield empty
				// words, which still advance by one space width plus the extra gap.
				String[] words = text.split("\\x20");
				for (String word : words) {
					float wordWidth = font.getStringWidth(word + " ") / 1000 * fontSize;

					pageContentStream.beginText();
					pageContentStream.newLineAtOffset(left, y);
					pageContentStream.showText(word);
					pageContentStream.endText();

					left += wordWidth + addedSpaceDiff;
				}

			} else {
				pageContentStream.beginText();
				pageContentStream.newLineAtOffset(left, y);
				pageContentStream.showText(text);
				pageContentStream.endText();
			}
		} else { // Default LEFT alignment
			float left = x;
			pageContentStream.beginText();
			pageContentStream.newLineAtOffset(left, y);
			pageContentStream.showText(text);
			pageContentStream.endText();
		}
	}

	/**
	 * Loads the font for a content block's style, stores it as the shared style and applies it to
	 * the current stream.
	 */
	private void setTextContentFont(TextContent textContent) throws IOException {
		font = generateFont(textContent.getFontType(), textContent.getBold(), textContent.getItalic());

		fontSize = textContent.getFontSize();
		fontColor = textContent.getColor();
		pageContentStream.setFont(font, fontSize);
		pageContentStream.setNonStrokingColor(fontColor);
	}

	/**
	 * Same as setTextContentFont, but per wrapped line; table cells use it because each paragraph
	 * in a cell can have its own style.
	 */
	private void setLineInfoFont(LineInfo lineInfo) throws IOException {
		font = generateFont(lineInfo.getFontType(), lineInfo.getBold(), lineInfo.getItalic());

		fontSize = lineInfo.getFontSize();
		fontColor = lineInfo.getColor();
		pageContentStream.setFont(font, fontSize);
		pageContentStream.setNonStrokingColor(fontColor);
	}

	/**
	 * Picks one of the four DejaVuSans files from the bold and italic flags. For any other
	 * FontType, the method returns null.
	 */
	private PDType0Font generateFont(FontType fontType, Boolean bold, Boolean italic) throws IOException {
		PDType0Font font = null;
		if (bold && italic) {
			switch (fontType) {
			case DejaVuSans:
				font = loadCustomFont("DejaVuSans-BoldOblique.ttf");
				break;
			default:
				break;
			}
		} else if (bold) {
			switch (fontType) {
			case DejaVuSans:
				font = loadCustomFont("DejaVuSans-Bold.ttf");
				break;
			default:
				break;
			}
		} else if (italic) {
			switch (fontType) {
			case DejaVuSans:
				font = loadCustomFont("DejaVuSans-Oblique.ttf");
				break;
			default:
				break;
			}
		} else {
			switch (fontType) {
			case DejaVuSans:
				font = loadCustomFont("DejaVuSans.ttf");
				break;
			default:
				break;
			}
		}
		return font;
	}

	/**
	 * Counts only U+0020 characters, which matches the single-space split used for justification
	 * and wrapping.
	 */
	private int countSpaces(String text) {
		int spacesCount = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ') {
				spacesCount++;
			}
		}
		return spacesCount;
	}

	/**
	 * Line height is the font bounding box height scaled like string widths. For example, a box
	 * 1200 units high at 10 pt gives 12 pt per line.
	 */
	private static float getFontHeight(PDType0Font font, float fontSize) {
		return font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;
	}

	private static float getFontWidth(PDType0Font font, float fontSize, String text) throws IOException {
		return font.getStringWidth(text) / 1000 * fontSize;
	}

	/**
	 * The bottom border is a percentage of the page height. When the cursor is below it, a new
	 * page is opened, and its new stream gets the current font and colour again. The return value
	 * of true tells the caller to move the cursor down once more.
	 */
	private boolean checkEndPage() throws IOException {
		float bottomMargin = pageBorder.getBottom() / 100f * pageSize.getHeight();
		if (documentPosition < bottomMargin) {
			createPage();
			isContentOnPage = true;
			pageContentStream.setFont(font, fontSize);
			pageContentStream.setNonStrokingColor(fontColor);
			return true;
		}
		return false;
	}

	/**
	 * Greedy word wrap that measures text with the given style. Words are appended with a space
	 * until the line exceeds drawWidth; then the line is emitted and the overflowing word is
	 * retried on an empty line. Empty text gives an empty list.
	 */
	private List<LineInfo> getLineInfos(String text, Alignment alignment, FontType fontType, Float fontSize, Color color, Boolean bold, Boolean italic, float drawWidth) throws IOException {
		PDType0Font font = generateFont(fontType, bold, italic);

		List<LineInfo> lineInfos = new LinkedList<>();
		if (text.isEmpty()) {
			return lineInfos;
		}
		StringBuilder line = new StringBuilder();
		String[] words = text.split("\\x20");
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			if (line.length() > 0) {
				line.append(" ");
			}
			line.append(word);
			float textWidth = getFontWidth(font, fontSize, line.toString());

			// Check if line is longer than the drawing width
			if (textWidth > drawWidth) {

				if (line.length() == word.length()) {
					// The word is longer than the drawWidth, remove the characters from the end
					while (textWidth > drawWidth && line.length() > 2) {
						line.deleteCharAt(line.length() - 1);
						textWidth = font.getStringWidth(line.toString()) / 1000 * fontSize;
					}

					// Write the remaining characters to the next line, where they are split again if
					// they are still too wide
					words[i] = word.substring(line.length());
					i--;
					word = "";

				} else {
					// Write only words that fit into the drawWidth to the line
					line.delete(line.length() - word.length() - 1, line.length());
					// The word is handled again on its own line, where it is split if it is too wide
					i--;
					word = "";
				}

				// The emitted line is measured again because it lost its last word or characters.
				textWidth = getFontWidth(font, fontSize, line.toString());
				float lineHeight = getFontHeight(font, fontSize);

				lineInfos.add(new LineInfo(line.toString(), alignment, fontType, fontSize, color, bold, italic, textWidth, lineHeight));
				line = new StringBuilder();
				line.append(word);
			}
		}
		float textWidth = getFontWidth(font, fontSize, line.toString());
		float lineHeight = getFontHeight(font, fontSize);

		// Remove justify alignment from the last line
		if (alignment == Alignment.JUSTIFY) {
			alignment = Alignment.LEFT;
		}
		lineInfos.add(new LineInfo(line.toString(), alignment, fontType, fontSize, color, bold, italic, textWidth, lineHeight));
		return lineInfos;
	}

	/**
	 * Draws each entry with a marker right-aligned in a 15 pt box that starts 10 pt inside the
	 * left border, and wraps the entry text starting 30 pt inside.
	 */
	private void addLineList(LineList lineList) throws IOException {
		log.trace("Adding line list content");
		setTextContentFont(lineList);

		// Calculate border margins
		float leftBorder = pageBorder.getLeft() / 100f * pageSize.getWidth() + lineList.getMargin().getLeft() / 100f * pageSize.getWidth();
		float rightBorder = pageBorder.getRight() / 100f * pageSize.getWidth() + lineList.getMargin().getRight() / 100f * pageSize.getWidth();
		float topBorder = lineList.getMargin().getTop() / 100f * pageSize.getWidth();
		float bottomBorder = lineList.getMargin().getBottom() / 100f * pageSize.getWidth();

		float drawWidth = pageSize.getWidth() - leftBorder - rightBorder;

		// Add top outer margin
		if (isContentOnPage) {
			documentPosition -= topBorder;
		}

		// Marker lines use the list's font height, which was set just above by setTextContentFont.
		float lineHeight = getFontHeight(font, fontSize);
		String icon = "\u2022"; // Bullet
		// Icon position
		float iconX = leftBorder + 10f;
		float iconWidth = 15f;
		// Content position
		float textX = leftBorder + 30f;
		float textWidth = drawWidth - 30f;

		// One-based entry counter. For example, the third entry gets "3.", "c)" or "C)", and icon
		// types not listed below get a bullet.
		int n=1;
		for (String line : lineList.getLines()) {
			List<LineInfo> lineInfos = getLineInfos(line, lineList.getAlignment(), lineList.getFontType(), lineList.getFontSize(), lineList.getColor(), lineList.getBold(), lineList.getItalic(), textWidth);

			// End page when position is at the bottom margin
			documentPosition -= lineHeight;
			// The marker's own page check can move the whole entry to a new page before any of its
			// text is drawn.
			if (checkEndPage()) {
				documentPosition -= lineHeight;
			}

			// Write icon
			if (lineList.getIconType() == LineList.IconType.NUMERIC ) {
				writeLineText(String.valueOf(n)+".", Alignment.RIGHT, iconX, documentPosition, iconWidth);
			} else if (lineList.getIconType() == LineList.IconType.LOWER_LETTERS) {
				writeLineText(getListChar(n)+")", Alignment.RIGHT, iconX, documentPosition, iconWidth);
			} else if (lineList.getIconType() == LineList.IconType.UPPER_LETTERS) {
				writeLineText(getListChar(n).toUpperCase()+")", Alignment.RIGHT, iconX, documentPosition, iconWidth);
			} else {
				writeLineText(icon, Alignment.RIGHT, iconX, documentPosition, iconWidth);
			}
			// The cursor is raised back so that the first wrapped line of the entry shares the
			// marker's baseline.
			documentPosition += lineHeight;

			// Write lines
			for (LineInfo lineInfo : lineInfos) {
				// End page when position is at the bottom margin
				documentPosition -= lineInfo.getHeight();
				if (checkEndPage()) {
					documentPosition -= lineInfo.getHeight();
				}

				// Write line
				writeLineText(lineInfo.getText(), lineInfo.getAlignment(), textX, documentPosition, textWidth);
			}

			n++;
		}

		// Add bottom outer margin
		if (isContentOnPage) {
			documentPosition -= bottomBorder;
		}
	}

	/**
	 * Measures all rows first with getTableRowInfos, then draws them top to bottom. Each row moves
	 * to a new page as a whole, never split. Within a row, the cells are drawn left to right:
	 * background, four borders, then text.
	 */
	private void addTable(Table table) throws IOException {
		log.trace("Adding table content");
		setTextContentFont(table);

		// Calculate border margins
		float leftBorder = pageBorder.getLeft() / 100f * pageSize.getWidth() + table.getMargin().getLeft() / 100f * pageSize.getWidth();
		float rightBorder = pageBorder.getRight() / 100f * pageSize.getWidth() + table.getMargin().getRight() / 100f * pageSize.getWidth();
		float topBorder = table.getMargin().getTop() / 100f * pageSize.getWidth();
		float bottomBorder = table.getMargin().getBottom() / 100f * pageSize.getWidth();

		float drawWidth = pageSize.getWidth() - leftBorder - rightBorder;

		// Calculate table alignment and new drawWidth
		float tableLeftPos = leftBorder;
		// For example, a drawWidth of 400 at 50 percent gives a width of 200, and centring places
		// the table 100 pt right of leftBorder.
		float tableWidth = drawWidth / 100f * table.getWidthPrecentage();
		if (table.getAlignment() == Alignment.CENTER) {
			tableLeftPos = leftBorder + (drawWidth - tableWidth) / 2f;
		}
		else if (table.getAlignment() == Alignment.RIGHT) {
			tableLeftPos = leftBorder + drawWidth - tableWidth;
		}

		// Add top outer margin
		if (isContentOnPage) {
			documentPosition -= topBorder;
		}

		// Write table
		List<TableRowInfo> tableRowInfos = getTableRowInfos(table, tableWidth);
		for (TableRowInfo tableRowInfo : tableRowInfos) {
			// End page when position is at the bottom margin
			documentPosition -= tableRowInfo.getHeight();
			if (checkEndPage()) {
				documentPosition -= tableRowInfo.getHeight();
			}

			float cellLeft = tableLeftPos;
			// The cursor now sits at the row bottom, so adding the row height gives the row top.
			float cellTop = documentPosition + tableRowInfo.getHeight();

			for (TableCellInfo tableCellInfo : tableRowInfo.getTableCellInfos()) {
				// Fill background color
				if (tableCellInfo.getBackgroundColor() != null) {
					fillBackgroundColor(cellLeft, cellTop, tableCellInfo.getWidth(), tableRowInfo.getHeight(), tableCellInfo.getBackgroundColor());
				}
				
				// Draw cell borders
				drawBorder(cellLeft, cellTop, cellLeft, cellTop - tableRowInfo.getHeight(), tableCellInfo.getCellBorder().getLeft());
				drawBorder(cellLeft, cellTop, cellLeft + tableCellInfo.getWidth(), cellTop, tableCellInfo.getCellBorder().getTop());
				drawBorder(cellLeft + tableCellInfo.getWidth(), cellTop, cellLeft + tableCellInfo.getWidth(), cellTop - tableRowInfo.getHeight(), tableCellInfo.getCellBorder().getRight());
				drawBorder(cellLeft, cellTop - tableRowInfo.getHeight(), cellLeft + tableCellInfo.getWidth(), cellTop - tableRowInfo.getHeight(), tableCellInfo.getCellBorder().getBottom());

				float textTop = cellTop;
				
				// TOP is the default and starts at the row top. BOTTOM starts at the row bottom
				// plus the text height. MIDDLE starts halfway down plus half the text height; for
				// example, a 40 pt row with 20 pt of text starts 10 pt below the top.
				if (tableCellInfo.getVerticalAlignment() == VerticalAlignment.BOTTOM) {
					textTop = documentPosition;
					for (LineInfo lineInfo : tableCellInfo.getLineInfos()) {
						textTop += lineInfo.getHeight();
					}
				} else if (tableCellInfo.getVerticalAlignment() == VerticalAlignment.MIDDLE) {
					textTop = cellTop + (documentPosition - cellTop) / 2f;
					for (LineInfo lineInfo : tableCellInfo.getLineInfos()) {
						textTop += lineInfo.getHeight() / 2f;
					}
				}
				
				for (LineInfo lineInfo : tableCellInfo.getLineInfos()) {
					textTop -= lineInfo.getHeight();
					setLineInfoFont(lineInfo);
					// Text keeps 2 pt padding on each side, matching the wrap width of cellWidth -
					// 4, and each baseline is raised 4 pt.
					writeLineText(lineInfo.getText(), lineInfo.getAlignment(), cellLeft+2f, textTop+4f, tableCellInfo.getWidth()-4f);
				}

				cellLeft += tableCellInfo.getWidth();
			}
		}

		// Add bottom outer margin
		if (isContentOnPage) {
			documentPosition -= bottomBorder;
		}
	}

	/**
	 * Computes cell widths, wrapped lines and row heights without drawing anything. Cell widths
	 * are proportional within each row; for example, widths 1 and 3 in a 200 pt table give 50 and
	 * 150. Row height is the tallest cell's total line height.
	 */
	private List<TableRowInfo> getTableRowInfos(Table table, float drawWidth) throws IOException {
		List<TableRowInfo> tableRowInfos = new LinkedList<>();
		for (TableRow tableRow : table.getTableRows()) {
			TableRowInfo tableRowInfo = new TableRowInfo();
			tableRowInfos.add(tableRowInfo);
			float rowWidth = 0;
			float rowHeight = 0;

			float cellSumWidth = 0;
			for (TableCell tableCell : tableRow.getTableCells()) {
				cellSumWidth += tableCell.getWidth();
			}
			float cellWidthRatio = drawWidth / cellSumWidth;

			for (TableCell tableCell : tableRow.getTableCells()) {
				TableCellInfo tableCellInfo = new TableCellInfo();
				tableRowInfo.getTableCellInfos().add(tableCellInfo);
				tableCellInfo.setCellBorder(tableCell.getCellBorder());
				tableCellInfo.setVerticalAlignment(tableCell.getVerticalAlignment());
				tableCellInfo.setBackgroundColor(tableCell.getBackgroundColor());

				float cellWidth = cellWidthRatio * tableCell.getWidth();
				tableCellInfo.setWidth(cellWidth);
				float cellHeight = 0;

				for (Paragraph paragraph : tableCell.getContentList()) {
					// Wrapping uses the cell width minus the 4 pt that addTable reserves for
					// padding.
					List<LineInfo> lineInfos = getLineInfos(paragraph.getText(), paragraph.getAlignment(), paragraph.getFontType(), paragraph.getFontSize(), paragraph.getColor(), paragraph.getBold(), paragraph.getItalic(), cellWidth - 4f);

					for (LineInfo lineInfo : lineInfos) {
						tableCellInfo.getLineInfos().add(lineInfo);
						cellHeight += lineInfo.getHeight();
					}
				}

				tableCellInfo.setHeight(cellHeight);
				rowWidth += cellWidth;
				// A cell with no paragraphs has height 0 and does not raise the row height.
				rowHeight = Math.max(rowHeight, cellHeight);
			}

			tableRowInfo.setWidth(rowWidth);
			tableRowInfo.setHeight(rowHeight);
		}
		return tableRowInfos;
	}

	/**
	 * Strokes one straight cell edge with the border's colour and width. Borders of type NONE draw
	 * nothing.
	 */
	private void drawBorder(float x1, float y1, float x2, float y2, Border border) throws IOException {
		if (border.getBorderType() != Border.BorderType.NONE) {
			pageContentStream.setStrokingColor(border.getBorderColor());
			pageContentStream.setLineWidth(border.getBorderSize());

			pageContentStream.moveTo(x1, y1);
			pageContentStream.lineTo(x2, y2);
			pageContentStream.stroke();
			pageContentStream.closeAndStroke();
			pageContentStream.setNonStrokingColor(fontColor); // Reset color for other render objects
		}
	}

	private void fillBackgroundColor(float x1, float y1, float width, float height, Color color) throws IOException {
		pageContentStream.setNonStrokingColor(color);
		// y1 is the top edge, while a PDF rectangle is anchored at its lower-left corner, so the
		// rectangle starts at y1 - height.
		pageContentStream.addRect(x1, y1 - height, width, height);
		pageContentStream.fill();
		pageContentStream.setNonStrokingColor(fontColor); // Reset color for other render objects
	}
	
	/**
	 * Returns the cached font for the file, or loads it from FONTDIR into pdDocument and caches it
	 * on first use.
	 */
	private PDType0Font loadCustomFont(String fontFile) throws IOException {
		PDType0Font font = customFonts.get(fontFile);
		if (font == null) {
			font = PDType0Font.load(pdDocument, new ClassPathResource(FONTDIR+ "/" + fontFile).getInputStream());
			customFonts.put(fontFile, font);
		}
		return font;
	}

	/**
	 * Encodes the image as JPEG with the configured quality and dpi, and scales it down to the
	 * drawable width if needed. It is aligned horizontally and placed below the cursor, moving to
	 * a new page as a whole if it does not fit. Null image data draws nothing and adds no margins.
	 */
	private void addImage(Image image) throws IOException {
		log.trace("Adding image content");
		if (image.getImageData() == null) {
			return;
		}

		// Calculate border margins
		float leftBorder = pageBorder.getLeft() / 100f * pageSize.getWidth() + image.getMargin().getLeft() / 100f * pageSize.getWidth();
		float rightBorder = pageBorder.getRight() / 100f * pageSize.getWidth() + image.getMargin().getRight() / 100f * pageSize.getWidth();
		float topBorder = image.getMargin().getTop() / 100f * pageSize.getWidth();
		float bottomBorder = image.getMargin().getBottom() / 100f * pageSize.getWidth();

		float drawWidth = pageSize.getWidth() - leftBorder - rightBorder;

		// Add top outer margin
		if (isContentOnPage) {
			documentPosition -= topBorder;
		}

		PDImageXObject imageObject = JPEGFactory.createFromImage(pdDocument, image.getImageData(), imageQuality, imageDpi);

		float width = imageObject.getWidth();
		float height = imageObject.getHeight();

		// Pixel dimensions are used as point sizes. Only wider images are scaled, keeping the
		// aspect ratio; for example, 800 x 600 into 400 becomes 400 x 300. Smaller images are
		// never enlarged.
		if (imageObject.getWidth() > drawWidth) {
			width = drawWidth;
			height = imageObject.getHeight() * width / imageObject.getWidth();
		}

		// Calculate alignment
		float left = leftBorder;
		if (image.getAlignment() == Alignment.RIGHT) {
			left = left + drawWidth - width;
		} else if (image.getAlignment() == Alignment.CENTER) {
			left += (drawWidth - width) / 2f;
		}

		// End page when position is at the bottom margin
		documentPosition -= height;
		if (checkEndPage()) {
			documentPosition -= height;
		}

		// drawImage takes the lower-left corner, which is the cursor after subtracting the height.
		pageContentStream.drawImage(imageObject, left, documentPosition, width, height);

		// Add bottom outer margin
		if (isContentOnPage) {
			documentPosition -= bottomBorder;
		}
	}
	
	/**
	 * Public helper that turns a one-based index into the letters used by list markers; zero or a
	 * negative value gives an empty string.
	 */
	public String getListChar(int n) {
		StringBuilder text = new StringBuilder();
		// Bijective base-26: 1 -> a, 26 -> z, 27 -> aa
		while (n>0) {
			// Decrementing first makes the digits run from 0 to 25 with no zero digit. For
			// example, 28 becomes 27, which gives 'b' and leaves 1; that becomes 0, which gives
			// 'a'. Reversed, the result is "ab".
			n--;
			char c = (char)('a' + n%26);
			text.append(c);
			n = n/26;
		}
		return text.reverse().toString();
	}
}
