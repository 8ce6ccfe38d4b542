/*
 * Strategy the filter calls to decide on, send, verify and report second-step codes; principal may
 * be null.
 */
package si.elmevo.common.web.servlet.security;

public interface AdditionalSecurityProvider {
	public void sendSecurityCodeToUser(Object principal);
	public void invalidSecurityCodeEntered(Object principal);
	public boolean isSecurityCheckNeeded(Object principal);
	public boolean checkSecurityCode(Object principal, String securityCode);
}
