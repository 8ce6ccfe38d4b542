/*
 * Requires every principal to enter the same configured code, which is sent nowhere and never
 * expires.
 */
package si.elmevo.common.web.servlet.security;

import org.springframework.beans.factory.InitializingBean;

public class StaticCodeSecurityProvider implements AdditionalSecurityProvider, InitializingBean {

	private String securityCode;
	
	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}


	@Override
	public void afterPropertiesSet() throws Exception {
		if (securityCode == null)
			throw new IllegalArgumentException("Property 'securityCode' is requied");
	}


	@Override
	public void sendSecurityCodeToUser(Object principal) {
	}


	@Override
	public void invalidSecurityCodeEntered(Object principal) {
	}


	@Override
	public boolean isSecurityCheckNeeded(Object principal) {
		return true;
	}


	@Override
	public boolean checkSecurityCode(Object principal, String securityCode) {
		// The non-null field is the receiver, so a missing parameter yields false; the comparison
		// is case-sensitive.
		return this.securityCode.equals(securityCode);
	}

}
