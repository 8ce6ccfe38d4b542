/*
 * Holds a captcha image together with its expected answer string, both fixed at construction.
 */
package si.elmevo.common.captcha;

import java.awt.image.BufferedImage;

public class Captcha {

	private String answer;
	private BufferedImage image;

	public Captcha(String answer, BufferedImage image) {
		this.answer = answer;
		this.image = image;
	}

	public String getAnswer() {
		return answer;
	}

	public BufferedImage getImage() {
		return image;
	}
}
