/*
 * Verifies entered codes through PasscodeGenerator using a per-principal secret, which is fetched
 * from GoogleAuthSecretsRepository on every call. Nothing is sent to the user, so a GET of the
 * login page only renders it.
 */
package si.elmevo.common.web.servlet.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.googleauth.PasscodeGenerator;

public class GoogleAuthSecurityProvider implements AdditionalSecurityProvider, InitializingBean {
	
	private static final Logger log = LoggerFactory.getLogger(GoogleAuthSecurityProvider.class);
	
	/**
	 * When true, only principals with a stored secret are checked; when false, everyone is.
	 */
	private boolean optinalStep = true;
	/**
	 * Passed unchanged as both numeric arguments to verifyTimeoutCode; defaults to 2.
	 */
	private int intervalDifference = 2;
	private GoogleAuthSecretsRepository googleAuthSecretsRepository;
	
	public void setOptinalStep(boolean optinalStep) {
		this.optinalStep = optinalStep;
	}
	public void setIntervalDifference(int intervalDifference) {
		this.intervalDifference = intervalDifference;
	}
	
	public void setGoogleAuthSecretsRepository(GoogleAuthSecretsRepository googleAuthSecretsRepository) {
		this.googleAuthSecretsRepository = googleAuthSecretsRepository;
	}
	@Override
	public void afterPropertiesSet() throws Exception {
		if (googleAuthSecretsRepository == null)
			throw new IllegalArgumentException("Property 'googleAuthSecretsRepository' is requied");
	}
	@Override
	public void sendSecurityCodeToUser(Object principal) {
		
	}

	@Override
	public void invalidSecurityCodeEntered(Object principal) {
		
	}

	@Override
	public boolean isSecurityCheckNeeded(Object principal) {
		if (!optinalStep)
			return true;
		
		// A null secret means the principal is not enrolled, so the optional step is skipped for
		// that principal.
		return googleAuthSecretsRepository.fetchSecret(principal) != null;
	}

	@Override
	public boolean checkSecurityCode(Object principal, String securityCode) {
		// Any exception from the lookup or the generator is logged and counts as a wrong code.
		try {
			String secret = googleAuthSecretsRepository.fetchSecret(principal);
			PasscodeGenerator passcodeGenerator = new PasscodeGenerator(secret);
			
			return passcodeGenerator.verifyTimeoutCode(securityCode,intervalDifference,intervalDifference);
		} catch (Exception ex ){
			log.error("Error cheking google auth security code",ex);
		}
		return false;
	}

}
