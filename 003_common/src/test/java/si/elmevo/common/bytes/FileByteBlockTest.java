package si.elmevo.common.bytes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileByteBlockTest {

	@Test
	void writesAndReadsTypedValuesAtPositions(@TempDir File dir) throws Exception {
		FileByteBlock block = new FileByteBlock(new File(dir, "block.bin"));
		block.writeInt(-2);
		block.writeShort((short) -240);
		block.writeUnsignedInt(4294967295L);
		block.writeLong(-1234567890123L);
		block.writeDouble(1.25);
		block.writeUtf8String("čaša");
		block.writeAsciiString("ok");
		block.writeBytes(new byte[] { 1, 2, 3 });
		assertEquals(4 + 2 + 4 + 8 + 8 + 7 + 3 + 3, block.getSize());

		block.setPosition(0);
		assertEquals(-2, block.readInt());
		assertEquals(-240, block.readShort());
		assertEquals(4294967295L, block.readUnsignedInt());
		assertEquals(-1234567890123L, block.readLong());
		assertEquals(1.25, block.readDouble());
		assertEquals(26, block.getCurrentPosition());
		assertEquals('č', block.readUtf8Character());
		block.changePositionBy(-2);
		assertEquals("čaša", block.readUtf8String());
		assertEquals("ok", block.readAsciiString());
		assertArrayEquals(new byte[] { 1, 2, 3 }, block.readBytes(3));
		// reading past the end
		assertThrows(FileByteBlockException.class, block::readByte);
		block.close();
	}
}
