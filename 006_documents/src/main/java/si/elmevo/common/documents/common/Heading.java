/*
 * A bold paragraph whose font size and margin are chosen from its heading level when it is built.
 */
package si.elmevo.common.documents.common;

public class Heading extends Paragraph {

	private static final long serialVersionUID = 5938169072380548153L;

	public enum HeadingType {
		H1,
		H2,
		H3,
		H4
	}

	private HeadingType headingType = HeadingType.H1;
	
	public Heading() {
		this("");
	}
	
	public Heading(String text) {
		this(text, HeadingType.H1);
	}
	
	/**
	 * H1 gets size 22, H2 18, H3 16 and H4 14. The second margin value is 2 for H1 and H2 and 1
	 * for H3 and H4. A null level matches no branch and keeps the inherited size and margin.
	 */
	public Heading(String text, HeadingType headingType) {
		super();
		
		setText(text);
		setBold(true);

		this.headingType = headingType;
		
		if (headingType == HeadingType.H1) {
			setFontSize(22);
			setMargin(new BorderMargin(0, 2, 0, 0.5f));
		} else if (headingType == HeadingType.H2) {
			setFontSize(18);
			setMargin(new BorderMargin(0, 2, 0, 0.5f));
		} else if (headingType == HeadingType.H3) {
			setFontSize(16);
			setMargin(new BorderMargin(0, 1, 0, 0.5f));
		} else if (headingType == HeadingType.H4) {
			setFontSize(14);
			setMargin(new BorderMargin(0, 1, 0, 0.5f));
		}
	}

	public HeadingType getHeadingType() {
		return headingType;
	}

	/**
	 * Changes only the stored level; the font size and margin set by the constructor stay as they
	 * were.
	 */
	public void setHeadingType(HeadingType headingType) {
		this.headingType = headingType;
	}
	
}
