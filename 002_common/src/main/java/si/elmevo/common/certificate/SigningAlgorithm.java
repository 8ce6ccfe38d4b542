/*
 * Names the signing algorithms that can be chosen; getValue gives each one's standard name, and
 * the SHA-1 variants are deprecated.
 */
package si.elmevo.common.certificate;

public enum SigningAlgorithm {

    @Deprecated
    SHA1withRSA("SHA1withRSA"),
    SHA256withRSA("SHA256withRSA"),
    @Deprecated
    SHA1withDSA("SHA1withDSA"),
    SHA256withDSA("SHA256withDSA");

    private String value;

    private SigningAlgorithm(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
