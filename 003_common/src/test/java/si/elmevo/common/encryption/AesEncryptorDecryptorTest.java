/*
 * Checks AesEncryptorDecryptor round trips with a key derived from a password string (32 bytes by
 * default, or 16 when asked) and with a random 16-byte key from AesKeyGenerator, and that a
 * different password cannot decrypt. A second instance built from the same password decrypts the
 * first one's output, so the key derivation must give the same key each time.
 */
package si.elmevo.common.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AesEncryptorDecryptorTest {

    private static final byte[] DATA = "AES round trip through the project's own key derivation".getBytes(StandardCharsets.UTF_8);

    @Test
    void encryptsAndDecryptsWithDerivedAndRandomKeys() {
        AesEncryptorDecryptor aes = new AesEncryptorDecryptor("secret");
        byte[] encrypted = aes.encrypt(DATA);
        // copyOf trims or zero-pads the ciphertext to the plaintext's length, so the check works
        // whatever the ciphertext's size; equal bytes would mean the data was not encrypted.
        assertFalse(Arrays.equals(DATA, Arrays.copyOf(encrypted, DATA.length)));
        // A new instance, not aes, decrypts, so the result cannot depend on state kept by the
        // object that encrypted.
        assertArrayEquals(DATA, new AesEncryptorDecryptor("secret").decrypt(encrypted));
        assertEquals(32, aes.getSecretKey().getEncoded().length);

        AesEncryptorDecryptor aes16 = new AesEncryptorDecryptor("secret", 16);
        assertEquals(16, aes16.getSecretKey().getEncoded().length);
        // the 16-byte key is the first half of the 32-byte one (both start with SHA-256("secret"))
        assertArrayEquals(Arrays.copyOf(aes.getSecretKey().getEncoded(), 16), aes16.getSecretKey().getEncoded());
        assertArrayEquals(DATA, aes16.decrypt(aes16.encrypt(DATA)));

        AesEncryptorDecryptor random = new AesEncryptorDecryptor(AesKeyGenerator.generateRandomKey(16));
        assertEquals(16, random.getSecretKey().getEncoded().length);
        assertArrayEquals(DATA, random.decrypt(random.encrypt(DATA)));
    }

    @Test
    void wrongKeyFailsToDecrypt() {
        byte[] encrypted = new AesEncryptorDecryptor("secret").encrypt(DATA);
        // Any unchecked exception satisfies this check; the test does not tie the failure to one
        // exception type.
        assertThrows(RuntimeException.class, () -> new AesEncryptorDecryptor("other").decrypt(encrypted));
    }
}
