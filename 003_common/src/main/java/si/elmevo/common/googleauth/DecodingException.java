package si.elmevo.common.googleauth;

/**
 * Checked exception that carries only a message, with no cause.
 */
public class DecodingException extends Exception {
	private static final long serialVersionUID = 3097160958026428665L;

	public DecodingException(String m) {
		super(m);
	}
}
