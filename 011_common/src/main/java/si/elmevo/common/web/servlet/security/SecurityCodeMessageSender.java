/*
 * Delivers codes; canSendMessage decides whether optional message checks apply.
 */
package si.elmevo.common.web.servlet.security;

public interface SecurityCodeMessageSender {
	public boolean canSendMessage(Object principal);
	public void sendSecurityCode(Object principal,String code);
}
