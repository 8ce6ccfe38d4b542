/*
 * Text content item holding one string; alignment and other styling come from TextContent.
 */
package si.elmevo.common.documents.common;

public class Paragraph extends TextContent {
	
	private static final long serialVersionUID = 3852401218033244055L;

	/**
	 * Null when built with the no-argument constructor.
	 */
	private String text;
	
	public Paragraph() {
		super();
	}
	
	public Paragraph(String text) {
		super();
		this.text = text;
	}
	
	public Paragraph(String text, Alignment alignment) {
		super();
		this.text = text;
		this.setAlignment(alignment);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
}
