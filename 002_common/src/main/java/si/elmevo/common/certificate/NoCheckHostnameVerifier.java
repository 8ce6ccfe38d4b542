package si.elmevo.common.certificate;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * Simple dummy hostname verifier implementation. Hostname is always valid.
 *
 */
public class NoCheckHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, Certificate certificate) {

        // Both arguments are ignored, null ones included.
        return true;
    }

}
