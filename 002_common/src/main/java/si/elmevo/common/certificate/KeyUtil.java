package si.elmevo.common.certificate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.util.io.pem.PemObject;

import si.elmevo.common.utils.ByteUtil;
import si.elmevo.common.utils.StreamUtil;

/**
 * Static helpers that read and write keys as PEM text or raw encoded bytes; the private
 * constructor prevents instantiation.
 */
public final class KeyUtil {


    private KeyUtil() {
    }


    /**
     * Load private key from bytes.
     *
     * @param data encoded key bytes
     * @return private key
     * @throws RuntimeException error loading private key
     */
    public static PrivateKey loadPrivateKey(byte[] data) {

        return loadPrivateKey(new ByteArrayInputStream(data));
    }

    /**
     * Load private key from stream. Method reads private key from RSA or DSA file types using PEM.
     *
     * @param inputStream stream containing encoded key
     * @return private key
     * @throws RuntimeException error loading private key
     */
    public static PrivateKey loadPrivateKey(InputStream inputStream) {

        try {
            byte[] data = StreamUtil.readData(inputStream);

            // If the input holds a "--...BEGIN...KEY" block, its decoded body replaces the data;
            // an empty result means no block was found, and the bytes are parsed as raw encoded
            // key data.
            byte[] base64data = transformFromBase64(data);
            if (base64data.length > 0) {
                data = base64data;
            }

            // Only PKCS#8 encoding is parsed; RSA is tried before DSA, and each attempt yields
            // null rather than throwing when the spec is rejected.
            PrivateKey privateKey = loadPrivateKey(data, "RSA");

            if (privateKey == null) {
                privateKey = loadPrivateKey(data, "DSA");
            }

            if (privateKey == null) {
                throw new RuntimeException("Error reading private key");
            }

            return privateKey;

        } catch (final Exception e) {
            // The inner "Error reading private key" exception is wrapped here too, so callers
            // always see this message with the cause attached.
            throw new RuntimeException("Error loading private key", e);
        }
    }

    /**
     * Save private key to stream using base64 encoding and PEM file format.
     *
     * @param privateKey   private key
     * @param outputStream output stream
     * @throws RuntimeException error saving private key
     */
    public static void savePrivateKey(PrivateKey privateKey, OutputStream outputStream) {

        try {
            byte[] data = privateKey.getEncoded();

            // The label is always "PRIVATE", so the PEM type read back is "PRIVATE KEY" whatever
            // the algorithm.
            data = transformToBase64(data, "PRIVATE");

            // The stream is neither flushed nor closed; the caller owns it.
            outputStream.write(data);

        } catch (final Exception e) {
            throw new RuntimeException("Error saving private key", e);
        }
    }

    /**
     * Load public key from bytes.
     *
     * @param data encoded key bytes
     * @return public key
     * @throws RuntimeException error loading public key
     */
    public static PublicKey loadPublicKey(byte[] data) {

        return loadPublicKey(new ByteArrayInputStream(data));
    }

    /**
     * Load public key from stream. Method reads public key from RSA, DSA or EC file types using PEM.
     *
     * @param inputStream stream containing encoded key
     * @return public key
     * @throws RuntimeException error loading public key
     */
    public static PublicKey loadPublicKey(InputStream inputStream) {

        try {
            byte[] data = StreamUtil.readData(inputStream);

            byte[] base64data = transformFromBase64(data);
            if (base64data.length > 0) {
                data = base64data;
            }

            // Only X.509 SubjectPublicKeyInfo encoding is parsed, trying RSA, then DSA, then EC.
            PublicKey publicKey = loadPublicKey(data, "RSA");

            if (publicKey == null) {
                publicKey = loadPublicKey(data, "DSA");
            }

            if (publicKey == null) {
                publicKey = loadPublicKey(data, "EC");
            }

            if (publicKey == null) {
                throw new RuntimeException("Error reading public key");
            }

            return publicKey;

        } catch (final Exception e) {
            throw new RuntimeException("Error loading public key", e);
        }
    }

    /**
     * Save public key to stream using base64 encoding and PEM file format.
     *
     * @param publicKey    public key
     * @param outputStream output stream
     * @throws RuntimeException error saving public key
     */
    public static void savePublicKey(PublicKey publicKey, OutputStream outputStream) {

        try {
            byte[] data = publicKey.getEncoded();

            data = transformToBase64(data, "PUBLIC");

            outputStream.write(data);

        } catch (final Exception e) {
            throw new RuntimeException("Error saving public key", e);
        }
    }

    /**
     * Convert private key to bouncy castle AsymmetricKeyParameter.
     *
     * @param privateKey private key
     * @return bouncy castle key parameter
     * @throws IOException unsupported PEM object type
     */
    public static AsymmetricKeyParameter convertToAsymmetricKeyParameter(PrivateKey privateKey) throws IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        savePrivateKey(privateKey, buffer);
        // The key is written to PEM and parsed back only to obtain its type label.
        PemObject pemObject = CertificateUtil.readPemObject(new ByteArrayInputStream(buffer.toByteArray()));

        if (pemObject.getType().endsWith("RSA PRIVATE KEY")) {
            RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey) privateKey;

            return new RSAPrivateCrtKeyParameters(rsaPrivateCrtKey.getModulus(), rsaPrivateCrtKey.getPublicExponent(), rsaPrivateCrtKey.getPrivateExponent(),
                    rsaPrivateCrtKey.getPrimeP(), rsaPrivateCrtKey.getPrimeQ(), rsaPrivateCrtKey.getPrimeExponentP(), rsaPrivateCrtKey.getPrimeExponentQ(),
                    rsaPrivateCrtKey.getCrtCoefficient());
        } else if (pemObject.getType().endsWith("PRIVATE KEY")) {
            // The PEM content is the key's encoded bytes, handed to Bouncy Castle's
            // PrivateKeyFactory.
            return PrivateKeyFactory.createKey(pemObject.getContent());
        } else {
            throw new IOException("Invalid object type: " + pemObject.getType());
        }
    }

    /**
     * Method reads and decodes first BASE64 block from data.
     *
     * @param data data
     * @return decoded BASE64 block
     * @throws IOException
     */
    private static byte[] transformFromBase64(byte[] data) throws IOException {

        StringBuilder buffer = new StringBuilder();
        // Lines before the begin marker, such as descriptive text, are skipped.
        BufferedReader reader = new BufferedReader(new StringReader(new String(data, "ASCII")));

        boolean readKey = false;
        String line = reader.readLine();
        while (line != null) {
            line = line.trim();

            // The begin match is loose: any line starting with "--" that contains both "BEGIN" and
            // "KEY".
            if (readKey == false && line.startsWith("--") && line.indexOf("BEGIN") >= 0 && line.indexOf("KEY") >= 0) {
                readKey = true;
            } else if (readKey && line.startsWith("--")) {
                readKey = false;
                break;

            } else if (readKey) {
                // Trimmed lines are joined with no separator, giving one continuous base64 string.
                buffer.append(line);
            }

            line = reader.readLine();
        }

        return ByteUtil.fromBase64String(buffer.toString());
    }

    /**
     * Encode data using BASE64 and wrap it in PEM begin and end lines.
     *
     * @param data      data
     * @param keyType   key type
     * @return encoded PEM BASE64 data
     * @throws IOException
     */
    private static byte[] transformToBase64(byte[] data, String keyType) throws IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);

        // The encoded text goes between the marker lines as returned, with a newline after BEGIN
        // and none after END.
        String base64String = ByteUtil.toBase64String(data);

        buffer.write(("-----BEGIN " + keyType + " KEY-----\n").getBytes("UTF8"));

        buffer.write(base64String.getBytes("UTF8"));

        buffer.write(("\n-----END " + keyType + " KEY-----").getBytes("UTF8"));

        return buffer.toByteArray();
    }

    /**
     * Load private key of type type.
     *
     * @param data key data
     * @param type algorithm type (RSA, DSA)
     * @return private or null if algorithm type is not supported or data cannot be read
     * @throws NoSuchAlgorithmException invalid algorithm type defined
     */
    private static PrivateKey loadPrivateKey(byte[] data, String type) throws NoSuchAlgorithmException {

        PrivateKey privateKey = null;
        try {
            // A missing algorithm throws NoSuchAlgorithmException, which is not caught here; it
            // aborts the whole load instead of moving on to the next type.
            KeyFactory keyFactory = KeyFactory.getInstance(type);
            PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(data);

            privateKey = keyFactory.generatePrivate(privSpec);

        } catch (InvalidKeySpecException ex) {
            // do nothing
        }

        return privateKey;
    }

    /**
     * Load public key of type type.
     *
     * @param data key data
     * @param type algorithm type (RSA, DSA, EC)
     * @return public or null if algorithm type is not supported or data cannot be read
     * @throws NoSuchAlgorithmException invalid algorithm type defined
     */
    private static PublicKey loadPublicKey(byte[] data, String type) throws NoSuchAlgorithmException {

        PublicKey publicKey = null;
        try {
            // As for private keys, only InvalidKeySpecException becomes null;
            // NoSuchAlgorithmException propagates.
            KeyFactory keyFactory = KeyFactory.getInstance(type);
            X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(data);

            publicKey = keyFactory.generatePublic(pubSpec);

        } catch (InvalidKeySpecException ex) {
            // do nothing
        }

        return publicKey;
    }

}
