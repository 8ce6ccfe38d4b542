/*
 * Generates one-time codes, delivers them through SecurityCodeMessageSender, and keeps them in
 * memory per principal with a 15-minute expiry and a wrong-entry count. sendSecurityCodeToUser
 * stores and sends a code only when no live one exists, and checkSecurityCode consumes the code on
 * a match. Both first call checkIfCodeIsStillValid to drop expired codes. codes and wrongAttempts
 * are guarded by the codes monitor, and codeValidUntil by its own monitor.
 */
package si.elmevo.common.web.servlet.security;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class MessageSecurityProvider implements AdditionalSecurityProvider, InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(MessageSecurityProvider.class);
	
	// Wrong entries allowed per sent code; the next one voids it, so a new code must be sent.
	private static final int MAX_WRONG_ATTEMPTS = 5;
	
	private boolean optinalStep = true;
	private SecurityCodeMessageSender securityCodeMessageSender;
	private SecurityCodeGenerator securityCodeGenerator;
	
	/**
	 * Keyed by principal, so principals need consistent equals and hashCode; entries live only in
	 * this instance's memory.
	 */
	private Map<Object,String> codes = new HashMap<Object,String>();
	private Map<Object,Date> codeValidUntil = new HashMap<Object,Date>();
	private Map<Object,Integer> wrongAttempts = new HashMap<Object,Integer>();
	
	public void setOptinalStep(boolean optinalStep) {
		this.optinalStep = optinalStep;
	}
	
	public void setSecurityCodeMessageSender(
			SecurityCodeMessageSender securityCodeMessageSender) {
		this.securityCodeMessageSender = securityCodeMessageSender;
	}


	public void setSecurityCodeGenerator(SecurityCodeGenerator securityCodeGenerator) {
		this.securityCodeGenerator = securityCodeGenerator;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (securityCodeMessageSender == null)
			throw new IllegalArgumentException("Property 'securityCodeMessageSender' is requied");
		
		if (securityCodeGenerator == null)
			securityCodeGenerator = new NumericSecurityCodeGenerator();
	}

	@Override
	public void sendSecurityCodeToUser(Object principal) {
		
		try {
			
			// Example: a code sent at 10:00 is valid until 10:15, so a GET at 10:05 sends nothing,
			// while one at 10:20 first drops the old code and then sends a new one.
			checkIfCodeIsStillValid(principal);
			
			boolean sendCode;
			synchronized (codes) {
				sendCode = !codes.containsKey(principal);
			}

			if (sendCode) {
				String code = securityCodeGenerator.generateSecurityCode();
				
				synchronized (codes) {
					codes.put(principal,code);
					// A fresh code starts with a clean wrong-entry count.
					wrongAttempts.remove(principal);
				}
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE , 15);
				synchronized (codeValidUntil) {
					codeValidUntil.put(principal,calendar.getTime());
				}
				
				securityCodeMessageSender.sendSecurityCode(principal,code);
			}

		} catch (Exception ex ){
			log.error("Error sending security code",ex);
		}
		
	}

	public boolean isSecurityCheckNeeded(Object principal) {
		if (!optinalStep)
			return true;
		return securityCodeMessageSender.canSendMessage(principal);
	}
	
	public void invalidSecurityCodeEntered(Object principal) {
	}

	public boolean checkSecurityCode(Object principal, String securityCode) {
		

		try {

			checkIfCodeIsStillValid(principal);
			
			String code;
			synchronized (codes) {
				code = codes.get(principal);
			}
			
			if (code == null)
				return false;
			
			if (!code.equals(securityCode)) {
				synchronized (codes) {
					Integer attempts = wrongAttempts.get(principal);
					attempts = attempts == null ? 1 : attempts + 1;
					// Example: wrong entries one to four are counted; the fifth reaches
					// MAX_WRONG_ATTEMPTS and removes the code, so every later check fails until a
					// new code is sent.
					if (attempts >= MAX_WRONG_ATTEMPTS) {
						codes.remove(principal);
						wrongAttempts.remove(principal);
					} else {
						wrongAttempts.put(principal, attempts);
					}
				}
				return false;
			}
			
			synchronized (codes) {
				// Removing the code on success makes each code single-use; the wrong-entry count
				// stays until the next send resets it.
				codes.remove(principal);
			}
			
		} catch (Exception ex ){
			log.error("Error cheking security code",ex);
			
			return false;
		}
		
		return true;
	}

	private void checkIfCodeIsStillValid(Object principal) {
		
		Date validUntil;
		
		synchronized (codeValidUntil) {
			validUntil = codeValidUntil.get(principal);
		}
		
		// The strict less-than keeps a code valid through its final millisecond, and a missing
		// expiry also drops the code; the expiry entry itself is left in place.
		if (validUntil == null || validUntil.getTime() < System.currentTimeMillis()) {
			synchronized (codes) {
				codes.remove(principal);
			}
		}
	}
	
}
