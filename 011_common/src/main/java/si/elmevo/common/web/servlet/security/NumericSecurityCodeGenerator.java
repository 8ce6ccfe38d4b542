/*
 * Makes a six-character security code, each character drawn from the ten decimal digits by
 * RandomUtil's generator.
 */
package si.elmevo.common.web.servlet.security;

import si.elmevo.common.utils.RandomUtil;

public class NumericSecurityCodeGenerator implements SecurityCodeGenerator {

	@Override
	public String generateSecurityCode() {
		return RandomUtil.getRandomGenerator().generateString(6, "0123456789");
	}

}
