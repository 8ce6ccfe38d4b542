/*
 * Serializable record that identifies one revoked certificate by serial number, by SHA-1 digest
 * and by SHA-256 digest of its encoding, and any of these may be null.
 */
package si.elmevo.common.tls;

import java.io.Serializable;
import java.math.BigInteger;

import si.elmevo.common.utils.ByteUtil;

public class RevokedCertificate implements Serializable {

    /**
     * Fixes the version of the serialized form; changing it makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 4875343744288499013L;
    
    private BigInteger serialNumber;
    private byte[] sha1sum;
    private byte[] sha256sum;

    public RevokedCertificate() {
    }

    public RevokedCertificate(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Stores the given arrays by reference without copying. The system checker ignores a null
     * field when matching, and each non-null field must match.
     */
    public RevokedCertificate(BigInteger serialNumber, byte[] sha1sum, byte[] sha256sum) {
        this.serialNumber = serialNumber;
        this.sha1sum = sha1sum;
        this.sha256sum = sha256sum;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public byte[] getSha1sum() {
        return sha1sum;
    }

    public void setSha1sum(byte[] sha1sum) {
        this.sha1sum = sha1sum;
    }

    public byte[] getSha256sum() {
        return sha256sum;
    }

    public void setSha256sum(byte[] sha256sum) {
        this.sha256sum = sha256sum;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RevokedCertificate [serialNumber=");
        builder.append(serialNumber);
        builder.append(", sha1sum=");
        // Digests are shown as hex so log output stays readable.
        builder.append(ByteUtil.toHexString(sha1sum));
        builder.append(", sha256sum=");
        builder.append(ByteUtil.toHexString(sha256sum));
        builder.append("]");
        return builder.toString();
    }

}
