package si.elmevo.common.bytes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import si.elmevo.common.encryption.AesEncryptorDecryptor;

class EncryptedByteBlockTest {

    @Test
    void writesSeeksAndReadsBackEncryptedFile(@TempDir File dir) throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 251);
        }
        File file = new File(dir, "block.bin");
        AesEncryptorDecryptor aes = new AesEncryptorDecryptor("secret");

        FileByteBlock fileBlock = new FileByteBlock(file);
        EncryptedByteBlock block = new EncryptedByteBlock(fileBlock, aes);
        block.writeBytes(data);
        // three encrypted blocks of 1040 bytes, each holding 1024 plain bytes
        assertEquals(3 * 1040, file.length());
        assertEquals(3 * 1024, block.getSize());

        block.setPosition(0);
        assertArrayEquals(data, block.readBytes(3000));
        block.setPosition(1100);
        assertEquals(1100, block.getCurrentPosition());
        assertArrayEquals(Arrays.copyOfRange(data, 1100, 1110), block.readBytes(10));
        // the exact start of the block before the current one
        block.setPosition(0);
        assertArrayEquals(Arrays.copyOfRange(data, 0, 10), block.readBytes(10));
        fileBlock.close();

        FileByteBlock reopened = new FileByteBlock(file);
        assertArrayEquals(data, new EncryptedByteBlock(reopened, aes).readBytes(3000));
        reopened.close();
    }

    @Test
    void clearForgetsTheCachedBlock(@TempDir File dir) throws Exception {
        FileByteBlock fileBlock = new FileByteBlock(new File(dir, "block.bin"));
        EncryptedByteBlock block = new EncryptedByteBlock(fileBlock, new AesEncryptorDecryptor("secret"));
        block.writeBytes(new byte[] { 1, 2, 3 });
        block.clear();
        block.writeByte(9);
        block.setPosition(0);
        assertArrayEquals(new byte[] { 9, 0, 0 }, block.readBytes(3));
        fileBlock.close();
    }
}
