/*
 * Parses a certificate read from any Spring resource location, for example a classpath: or file:
 * path. It uses a CertificateFactory whose type defaults to X.509 and can be changed through
 * setFactoryName. Spring injects the ApplicationContext through setApplicationContext, and that
 * must happen before loadCertificate is called.
 */
package si.elmevo.common.ssl.certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

public class ResourceCertificateLoader implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    private String factoryName = "X.509";

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void setFactoryName(String factoryName) {
        this.factoryName = factoryName;
    }

    public Certificate loadCertificate(String location) {

        try {

            Resource resource = applicationContext.getResource(location);

            CertificateFactory certificateFactory = CertificateFactory.getInstance(factoryName);
            Certificate certificate = certificateFactory.generateCertificate(resource.getInputStream());

            return certificate;

        } catch (Exception e) {
            // Any failure, such as a missing resource or unparsable data, is rethrown unchecked
            // with the location in the message, so callers never receive null.
            throw new RuntimeException("Error loading certificate from resource " + location, e);
        }
    }
}
