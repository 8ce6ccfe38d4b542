/*
 * Builds a PrivateKey from the raw bytes of a Spring resource. It reads the resource fully into
 * memory, wraps the bytes as a PKCS#8 key spec and converts them with a KeyFactory whose algorithm
 * defaults to RSA. The ApplicationContext must be injected by Spring before getPrivateKey is
 * called.
 */
package si.elmevo.common.ssl.key;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

public class ResourcePrivateKeyLoader implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    private String factoryName = "RSA";

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void setFactoryName(String factoryName) {
        this.factoryName = factoryName;
    }

    public PrivateKey getPrivateKey(String location) {

        try {

            Resource resource = applicationContext.getResource(location);

            KeyFactory keyFactory = KeyFactory.getInstance(factoryName);

            // 4096 is only the starting capacity; the buffer grows for larger keys.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
            InputStream rootKeyInputStream = resource.getInputStream();
            // Reads one byte at a time until read() returns -1 at end of stream.
            for (int n = rootKeyInputStream.read(); n >= 0; n = rootKeyInputStream.read()) {
                buffer.write(n);
            }

            // The bytes must be binary DER-encoded PKCS#8; any other format makes generatePrivate
            // throw, and that exception is wrapped below.
            PKCS8EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(buffer.toByteArray());
            PrivateKey privateKey = keyFactory.generatePrivate(encodedKeySpec);

            return privateKey;

        } catch (Exception e) {
            throw new RuntimeException("Error loading private key from resource " + location, e);
        }
    }
}
