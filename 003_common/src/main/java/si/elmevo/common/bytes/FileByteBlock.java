/*
 * Reads and writes numbers, byte arrays, characters and strings at a movable position in a file
 * opened through RandomAccessFile, implementing ByteBlock. Multi-byte numbers are stored
 * big-endian, one byte at a time, and floats and doubles travel as their integer bit patterns.
 * Strings end with a zero byte. Each read or write starts at the current file pointer and advances
 * it, so callers position with setPosition or changePositionBy before a sequence of calls. I/O
 * failures are rethrown as the unchecked FileByteBlockException.
 */
package si.elmevo.common.bytes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import si.elmevo.common.buffer.WriteByteBuffer;

public class FileByteBlock implements ByteBlock {
	/**
	 * Charset used to decode and encode multi-byte UTF-8 characters and strings.
	 */
	private static final Charset UTF8 = Charset.forName("UTF8");

	/**
	 * Holds both the file handle and the current position; close sets it to null, after which the
	 * other methods can no longer use it.
	 */
	private RandomAccessFile randomAccessFile;

	public FileByteBlock(File file) throws IOException {
		this(file, false);
	}

	public FileByteBlock(File file, boolean synchronousWrite) throws IOException {
		// Mode "rwd" makes every change to the file content reach the storage device before the
		// write returns, while "rw" lets the operating system buffer it.
		if (synchronousWrite) {
			randomAccessFile = new RandomAccessFile(file, "rwd");
		} else {
			randomAccessFile = new RandomAccessFile(file, "rw");
		}
	}

	/**
	 * Closes the file at most once: a close error is swallowed, and a second call does nothing
	 * because the handle is already null.
	 */
	public synchronized void close() {
		if (randomAccessFile != null) {
			try {
				randomAccessFile.close();
			} catch (Exception e) {
				// Ignored
			}
			randomAccessFile = null;
		}
	}

	@Override
	public long getSize() {
		try {
			return randomAccessFile.length();
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public void clear() {
		try {
			// Truncating to zero also moves the file pointer back to 0 if it was beyond the new
			// length.
			randomAccessFile.setLength(0);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void setPosition(long position) {
		try {
			// Seeking past the end is allowed; the file grows only when a write happens there, and
			// a negative position fails with a wrapped IOException.
			randomAccessFile.seek(position);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void changePositionBy(long positionDifference) {
		try {
			// Relative move from the current pointer, for example 10 plus -4 gives 6; a result
			// below zero fails like a negative setPosition.
			randomAccessFile.seek(randomAccessFile.getFilePointer() + positionDifference);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized long getCurrentPosition() {
		try {
			return randomAccessFile.getFilePointer();
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized byte readBit() {
		try {
			// A whole byte is consumed even though only its lowest bit is returned, so 0x03 reads
			// as 1.
			return (byte) (randomAccessFile.readByte() & 0x01);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeBit(byte value) {
		try {
			randomAccessFile.write(value & 0x01);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized boolean readBoolean() {
		try {
			// Any nonzero byte reads as true, not only the 0x01 that writeBoolean writes.
			return randomAccessFile.readByte() != 0;
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeBoolean(boolean value) {
		try {
			randomAccessFile.write(value ? 0x01 : 0x00);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeByte(byte value) {
		try {
			randomAccessFile.write(value);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeByte(int value) {
		try {
			// Only the low 8 bits are written, so 0x1FF stores 0xFF.
			randomAccessFile.write(value);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized byte readByte() {
		try {
			return randomAccessFile.readByte();
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized int readUnsignedByte() {
		try {
			// The mask maps the signed byte into 0..255, for example -1 becomes 255.
			return randomAccessFile.readByte() & 0xFF;
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeUnsignedByte(int value) {
		try {
			randomAccessFile.write(value);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized short readShort() {
		try {
			// High byte first; the compound assignment narrows back to short, so bytes FF FE give
			// (short) 0xFF00 = -256, plus 0xFE, which is -2.
			short value = (short) (randomAccessFile.readByte() << 8 & 0xFF00);
			value += randomAccessFile.readByte() & 0x00FF;
			return value;
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeShort(short value) {
		try {
			randomAccessFile.write((value >> 8) & 0xFF);
			randomAccessFile.write(value & 0xFF);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized int readUnsignedShort() {
		try {
			// Same layout as readShort, but in an int, so bytes FF FE give 65534.
			int value = randomAccessFile.readByte() << 8 & 0xFF00;
			value += randomAccessFile.readByte() & 0x00FF;
			return value;
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeUnsignedShort(int value) {
		try {
			randomAccessFile.write((value >> 8) & 0xFF);
			randomAccessFile.write(value & 0xFF);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized int readInt() {
		try {
			// Each mask drops the sign extension of its byte, so the four bytes fill separate
			// positions and the sum equals their concatenation.
			int value = randomAccessFile.readByte() << 24 & 0xFF000000;
			value += randomAccessFile.readByte() << 16 & 0x00FF0000;
			value += randomAccessFile.readByte() << 8 & 0x0000FF00;
			value += randomAccessFile.readByte() & 0x000000FF;
			return value;
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeInt(int value) {
		try {
			randomAccessFile.write((value >> 24) & 0xFF);
			randomAccessFile.write((value >> 16) & 0xFF);
			randomAccessFile.write((value >> 8) & 0xFF);
			randomAccessFile.write(value & 0xFF);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized long readUnsignedInt() {
		try {
			// The long masks keep the result in 0..4294967295, so bytes FF FF FF FF give
			// 4294967295 rather than -1.
			long value = randomAccessFile.readByte() << 24 & 0xFF000000L;
			value += randomAccessFile.readByte() << 16 & 0x00FF0000L;
			value += randomAccessFile.readByte() << 8 & 0x0000FF00L;
			value += randomAccessFile.readByte() & 0x000000FF;
			return value;
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeUnsignedInt(long value) {
		try {
			// Only the low 32 bits of value are written; higher bits are dropped.
			randomAccessFile.write((int) ((value >> 24) & 0xFFL));
			randomAccessFile.write((int) ((value >> 16) & 0xFFL));
			randomAccessFile.write((int) ((value >> 8) & 0xFFL));
			randomAccessFile.write((int) (value & 0xFFL));
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized long readLong() {
		try {
			// The cast to long before shifting is needed because an int shift count is taken
			// modulo 32, so an int shifted by 56 would move only 24 places.
			long value = (long) randomAccessFile.readByte() << 56 & 0xFF00000000000000L;
			value += (long) randomAccessFile.readByte() << 48 & 0x00FF000000000000L;
			value += (long) randomAccessFile.readByte() << 40 & 0x0000FF0000000000L;
			value += (long) randomAccessFile.readByte() << 32 & 0x000000FF00000000L;
			// From here the shifts are 24 or less and fit in an int, and the long masks widen each
			// byte into the right position.
			value += randomAccessFile.readByte() << 24 & 0x00000000FF000000L;
			value += randomAccessFile.readByte() << 16 & 0x0000000000FF0000L;
			value += randomAccessFile.readByte() << 8 & 0x000000000000FF00L;
			value += randomAccessFile.readByte() & 0x00000000000000FF;
			return value;
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeLong(long value) {
		try {
			randomAccessFile.write((int) ((value >> 56) & 0xFFL));
			randomAccessFile.write((int) ((value >> 48) & 0xFFL));
			randomAccessFile.write((int) ((value >> 40) & 0xFFL));
			randomAccessFile.write((int) ((value >> 32) & 0xFFL));
			randomAccessFile.write((int) ((value >> 24) & 0xFFL));
			randomAccessFile.write((int) ((value >> 16) & 0xFFL));
			randomAccessFile.write((int) ((value >> 8) & 0xFFL));
			randomAccessFile.write((int) (value & 0xFFL));
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized float readFloat() {
		// Uses the same four-byte big-endian layout as writeFloat and writeInt.
		int n = readInt();
		return Float.intBitsToFloat(n);
	}

	@Override
	public synchronized void writeFloat(float value) {
		writeInt(Float.floatToIntBits(value));
	}

	@Override
	public synchronized double readDouble() {
		long n = readLong();
		return Double.longBitsToDouble(n);
	}

	@Override
	public synchronized void writeDouble(double value) {
		writeLong(Double.doubleToLongBits(value));
	}

	@Override
	public synchronized byte[] readBytes(int length) {
		// A negative length fails when the array is created, before anything is read.
		byte[] bytes = new byte[length];
		readBytes(bytes);
		return bytes;
	}

	@Override
	public synchronized void readBytes(byte[] buffer) {
		try {
			// Blocks until the whole buffer is filled; reaching end of file first raises
			// EOFException, which is wrapped.
			randomAccessFile.readFully(buffer);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void readBytes(byte[] buffer, int offset, int length) {
		try {
			randomAccessFile.readFully(buffer, offset, length);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeBytes(byte[] buffer) {
		try {
			randomAccessFile.write(buffer);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeBytes(byte[] buffer, int offset, int length) {
		try {
			randomAccessFile.write(buffer, offset, length);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized char readAsciiCharacter() {
		try {
			// The signed byte widens to char with sign extension, so bytes 0x80..0xFF give chars
			// 0xFF80..0xFFFF.
			return (char) randomAccessFile.readByte();
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized void writeAsciiCharacter(char value) {
		try {
			// Only the low 8 bits of the char are stored.
			randomAccessFile.write(value);
		} catch (IOException e) {
			throw new FileByteBlockException(e);
		}
	}

	@Override
	public synchronized char readUtf8Character() {
		// The lead byte sets the sequence length: 0x00-0x7F one byte, 0xC0-0xDF two, 0xE0-0xEF
		// three, 0xF0-0xF7 four, and each following byte must lie in 0x80-0xBF; for example C3 A9
		// decodes to 'é'.
		int lead = readUnsignedByte();

		if (lead <= 0x7F) {
			return (char) lead;
		}

		if (lead >= 0xC0 && lead <= 0xDF) {
			int second = readUnsignedByte();
			if (second >= 0x80 && second <= 0xBF) {
				return new String(new byte[] { (byte) lead, (byte) second }, UTF8).charAt(0);
			}
		} else if (lead >= 0xE0 && lead <= 0xEF) {
			int second = readUnsignedByte();
			int third = readUnsignedByte();
			if (second >= 0x80 && second <= 0xBF && third >= 0x80 && third <= 0xBF) {
				return new String(new byte[] { (byte) lead, (byte) second, (byte) third }, UTF8).charAt(0);
			}
		} else if (lead >= 0xF0 && lead <= 0xF7) {
			int second = readUnsignedByte();
			int third = readUnsignedByte();
			int fourth = readUnsignedByte();
			if (second >= 0x80 && second <= 0xBF && third >= 0x80 && third <= 0xBF && fourth >= 0x80 && fourth <= 0xBF) {
				return new String(new byte[] { (byte) lead, (byte) second, (byte) third, (byte) fourth }, UTF8).charAt(0);
			}
		}

		// Reached for any other lead byte or a bad continuation byte, after those bytes have
		// already been consumed.
		throw new IllegalStateException("Unknown UTF8 character");
	}

	@Override
	public synchronized void writeUtf8Character(char value) {
		// ASCII chars take one byte; others go through UTF-8, so 'é' becomes C3 A9.
		if (value <= 0x7F) {
			writeByte(value);
		} else {
			byte[] bytes = new String(new char[] { value }).getBytes(UTF8);
			writeBytes(bytes);
		}
	}

	@Override
	public synchronized String readAsciiString() {
		// Reads until a zero byte and maps each byte 0..255 straight to a char; end of file before
		// the terminator raises FileByteBlockException.
		StringBuilder value = new StringBuilder();
		while (true) {
			int byteValue = readUnsignedByte();
			if (byteValue == 0) {
				break;
			}
			value.append((char) byteValue);
		}
		return value.toString();
	}

	@Override
	public synchronized void writeAsciiString(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			writeAsciiCharacter(c);
		}
		// Null terminate string
		writeByte(0);
	}

	@Override
	public synchronized String readUtf8String() {
		// Raw bytes are collected and decoded only once at the end, so multi-byte UTF-8 sequences
		// are not split.
		WriteByteBuffer buffer = new WriteByteBuffer();
		while (true) {
			int byteValue = readUnsignedByte();
			if (byteValue == 0) {
				break;
			}
			buffer.add((byte) byteValue);
		}
		return new String(buffer.getBuffer(), 0, buffer.getLength(), UTF8);
	}

	@Override
	public synchronized void writeUtf8String(String text) {
		byte[] bytes = text.getBytes(UTF8);
		writeBytes(bytes);
		// Null terminate string
		writeByte(0);
	}
}
