/*
 * Computes MD5, SHA-1 or SHA-256 digests with MessageDigest, either over one array or over several
 * arrays fed in order as if joined end to end, and checks a computed digest against an expected
 * one.
 */
package si.elmevo.common.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public final class HashUtil {

    public enum HashType {
        MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256");

        private final String algorithm;

        HashType(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    private HashUtil() {
    }

    public static byte[] generateHash(byte[] data, HashType type) {
        return generateHash(List.of(data), type);
    }

    public static byte[] generateHash(List<byte[]> data, HashType type) {
        try {
            // Each call gets its own digest instance, so concurrent calls share no state. An
            // algorithm the runtime lacks becomes an IllegalStateException.
            MessageDigest digest = MessageDigest.getInstance(type.algorithm);
            for (byte[] part : data) {
                digest.update(part);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Hash algorithm not available: " + type.algorithm, e);
        }
    }

    public static boolean checkHash(byte[] data, HashType type, byte[] hash) {
        // Arrays.equals gives false when the expected hash is null.
        return Arrays.equals(generateHash(data, type), hash);
    }
}
