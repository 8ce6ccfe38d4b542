/*
 * Declares one no-argument method through which implementations supply an SSLContext.
 */
package si.elmevo.common.ssl;

import javax.net.ssl.SSLContext;

public interface SslContextGenerator {

	public SSLContext generateSSLContext();
	
}
