/*
 * Turns the second step off: no principal ever needs a check, so the filter marks sessions passed
 * at once, and no code is ever accepted.
 */
package si.elmevo.common.web.servlet.security;

public class NoneSecurityProvider implements AdditionalSecurityProvider {

	@Override
	public void sendSecurityCodeToUser(Object principal) {
	}

	@Override
	public void invalidSecurityCodeEntered(Object principal) {
	}

	@Override
	public boolean isSecurityCheckNeeded(Object principal) {
		return false;
	}

	@Override
	public boolean checkSecurityCode(Object principal, String securityCode) {
		return false;
	}

}
