/*
 * Accepts every hostname for every session, because verify returns true unconditionally.
 */
package si.elmevo.common.security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class NoCheckHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession sslSession) {
		return true;
	}
}
