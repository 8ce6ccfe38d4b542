/*
 * Produces a fresh code for MessageSecurityProvider to store and send.
 */
package si.elmevo.common.web.servlet.security;

public interface SecurityCodeGenerator {
	public String generateSecurityCode();
}
