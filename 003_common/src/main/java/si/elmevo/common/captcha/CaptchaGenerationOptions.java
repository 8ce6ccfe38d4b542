package si.elmevo.common.captcha;

/**
 * Size and difficulty of one captcha; a null value leaves the generator's default.
 */
public class CaptchaGenerationOptions {

	private Integer width;
	private Integer height;
	/**
	 * Boxed types, so an unset value stays null and the generator's default applies.
	 */
	private Float difficulty;

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Float getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(Float difficulty) {
		this.difficulty = difficulty;
	}
}
