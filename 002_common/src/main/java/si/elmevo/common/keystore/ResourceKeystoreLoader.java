/*
 * Reads a JKS keystore from any location string the Spring ApplicationContext can resolve into a
 * Resource. Spring injects that context through setApplicationContext.
 */
package si.elmevo.common.keystore;

import java.security.KeyStore;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

/**
 * Loads a keystore from an application context resource
 *
 */
public class ResourceKeystoreLoader implements ApplicationContextAware {
	private ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	public KeyStore loadKeyStore(String location) {
		// Uses "changeit" as the store password; a store saved under a different password fails
		// its integrity check, and the call throws.
		return loadKeyStore(location, "changeit");
	}
	
	public KeyStore loadKeyStore(String location, String password) {
		try {
			// If this runs before Spring has set the context, the resulting NullPointerException
			// is caught and wrapped like any other failure.
			Resource resource = applicationContext.getResource(location);
			return KeyStoreUtil.loadFromInputStream(resource.getInputStream(), password);
		} catch (Exception e) {
			throw new RuntimeException("Error loading keystore from resource "+location, e);
		}
	}
}
