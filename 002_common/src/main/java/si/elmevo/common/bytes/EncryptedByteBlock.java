/*
 * Presents an underlying ByteBlock as plaintext while storing it as fixed-size encrypted blocks,
 * each 1024 plaintext bytes taking 1040 bytes underneath. One decrypted block is cached in buffer
 * with a cursor, bufferPosition. The underlying block's position is kept at the start of the
 * cached block, so readBuffer and writeBuffer both step back after each transfer. Typed reads and
 * writes go byte by byte through readByte and writeToBuffer, most significant byte first, and move
 * to the next block when the cursor reaches the buffer end. Each public write ends with
 * writeBuffer, which re-encrypts the whole current block and stores it again; strings are stored
 * zero-terminated.
 */
package si.elmevo.common.bytes;

import java.nio.charset.StandardCharsets;

import si.elmevo.common.buffer.WriteByteBuffer;
import si.elmevo.common.encryption.EncryptorDecryptor;

public class EncryptedByteBlock implements ByteBlock {
  /**
   * Stored size of one block: the plaintext size plus 16. It must equal the length encrypt returns
   * for a 1024-byte buffer, because writeBuffer and readBuffer step back by exactly this amount
   * after each transfer.
   */
  private static final int ENCRYPTED_BLOCK_SIZE = 1024 + 16;
  private static final int BUFFER_SIZE = 1024;

  private ByteBlock byteBlock;
  private EncryptorDecryptor encryptorDecryptor;

  // cache
  private byte[] buffer;
  /**
   * Cursor into buffer, from 0 up to buffer.length; at buffer.length the next read or write first
   * moves on to the following block.
   */
  private int bufferPosition = 0;

  public EncryptedByteBlock(ByteBlock byteBlock, EncryptorDecryptor encryptorDecryptor) {
    this.byteBlock = byteBlock;
    this.encryptorDecryptor = encryptorDecryptor;
    // Loads the block at the underlying block's current position: it is decrypted if stored bytes
    // remain there, otherwise an empty buffer is started.
    this.readBuffer();
  }

  @Override
  public long getSize() {
    // Counts only whole stored blocks, each as a full 1024 bytes: 2080 underlying bytes give 2 *
    // 1024 = 2048, and a trailing partial block is dropped by the integer division.
    return (byteBlock.getSize() / ENCRYPTED_BLOCK_SIZE) * BUFFER_SIZE;
  }

  @Override
  public void clear() {
    byteBlock.clear();
    byteBlock.setPosition(0);
    // Reloads after rewinding, so the cache matches whatever the cleared underlying block now
    // holds at position 0.
    readBuffer();
  }

  @Override
  public synchronized void setPosition(long position) {
    // Maps a plaintext position to its stored block start: position 2500 is in block 2500 / 1024 =
    // 2, which starts at 2 * 1040 = 2080, with an offset of 2500 % 1024 = 452 in the block.
    long bufferBegin = (position / BUFFER_SIZE) * ENCRYPTED_BLOCK_SIZE;
    // Reloads only when the underlying position is not at the start of the target block;
    // otherwise the cached buffer is reused.
    if (byteBlock.getCurrentPosition() != bufferBegin) {
      byteBlock.setPosition(bufferBegin);

      readBuffer();
    }

    // The remainder is below 1024, so the int cast cannot overflow.
    this.bufferPosition = (int) (position % BUFFER_SIZE);
  }

  @Override
  public synchronized void changePositionBy(long positionDifference) {
    this.setPosition(this.getCurrentPosition() + positionDifference);
  }

  @Override
  public synchronized long getCurrentPosition() {
    // Inverse of the mapping in setPosition: underlying position 2080 with cursor 452 gives 2 *
    // 1024 + 452 = 2500.
    return byteBlock.getCurrentPosition() / ENCRYPTED_BLOCK_SIZE * BUFFER_SIZE + bufferPosition;
  }

  public synchronized byte readBit() {
    // Takes a whole byte and keeps only its lowest bit, so bits are not packed.
    return (byte) (this.readByte() & 1);
  }

  public synchronized void writeBit(byte bit) {
    this.writeByte((bit & 1));
  }

  public synchronized boolean readBoolean() {
    return this.readByte() != 0;
  }

  public synchronized void writeBoolean(boolean value) {
    this.writeByte(value ? 1 : 0);
  }

  public synchronized void writeByte(byte value) {
    this.writeToBuffer(value);
    // Writes the block through at once, so the stored data stays current after every call.
    this.writeBuffer();
  }

  public synchronized void writeByte(int value) {
    this.writeByte((byte) value);
  }

  public synchronized byte readByte() {
    // Once the cached block is used up, advances one stored block and loads it before reading.
    if (this.bufferPosition >= this.buffer.length) {
      this.byteBlock.changePositionBy(ENCRYPTED_BLOCK_SIZE);
      readBuffer();
    }

    return this.buffer[this.bufferPosition++];
  }

  public synchronized int readUnsignedByte() {
    return this.readByte() & 0xFF;
  }

  public synchronized void writeUnsignedByte(int value) {
    this.writeByte(value);
  }

  public synchronized short readShort() {
    // Bytes are most significant first; the masks stop the sign of each byte from spreading into
    // the higher bits.
    short value = (short) ((this.readByte() << 8) & 0xFF00);
    value += this.readByte() & 0xFF;
    return value;
  }

  public synchronized void writeShort(short value) {
    // Both bytes go to the cache before a single writeBuffer; if the pair spans a block boundary,
    // writeToBuffer stores the first block on its own.
    this.writeToBuffer((byte) ((value >> 8) & 0xFF));
    this.writeToBuffer((byte) (value & 0xFF));
    this.writeBuffer();
  }

  public synchronized int readUnsignedShort() {
    int value = (this.readByte() << 8) & 0x0000FF00;
    value += this.readByte() & 0x000000FF;
    return value;
  }

  public synchronized void writeUnsignedShort(int value) {
    this.writeToBuffer((byte) ((value >> 8) & 0xFF));
    this.writeToBuffer((byte) (value & 0xFF));
    this.writeBuffer();
  }

  public synchronized int readInt() {
    int value = (this.readByte() << 24) & 0xFF000000;
    value += (this.readByte() << 16) & 0x00FF0000;
    value += (this.readByte() << 8) & 0x0000FF00;
    value += this.readByte() & 0x000000FF;
    return value;
  }

  public synchronized void writeInt(int value) {
    this.writeToBuffer((byte) ((value >> 24) & 0xFF));
    this.writeToBuffer((byte) ((value >> 16) & 0xFF));
    this.writeToBuffer((byte) ((value >> 8) & 0xFF));
    this.writeToBuffer((byte) (value & 0xFF));
    this.writeBuffer();
  }

  public synchronized long readUnsignedInt() {
    // Masks with long constants so that a top byte of 0x80 or more gives a positive result instead
    // of a sign-extended negative one.
    long value = (this.readByte() << 24) & 0xFF000000L;
    value += (this.readByte() << 16) & 0x00FF0000L;
    value += (this.readByte() << 8) & 0x0000FF00L;
    value += this.readByte() & 0x000000FF;
    return value;
  }

  public synchronized void writeUnsignedInt(long value) {
    this.writeToBuffer((byte) ((value >> 24) & 0xFF));
    this.writeToBuffer((byte) ((value >> 16) & 0xFF));
    this.writeToBuffer((byte) ((value >> 8) & 0xFF));
    this.writeToBuffer((byte) (value & 0xFF));
    this.writeBuffer();
  }

  public synchronized long readLong() {
    // Casts to long before shifting, since an int shift by 56 would only shift by 56 % 32 = 24.
    long value = ((long) this.readByte() << 56) & 0xFF00000000000000L;
    value += ((long) this.readByte() << 48) & 0x00FF000000000000L;
    value += ((long) this.readByte() << 40) & 0x0000FF0000000000L;
    value += ((long) this.readByte() << 32) & 0x000000FF00000000L;
    // This shift also needs the long cast: as an int, a byte of 0x80 or more shifted by 24 would
    // be negative and would sign-extend when added.
    value += ((long) this.readByte() << 24) & 0x00000000FF000000L;
    value += (this.readByte() << 16) & 0x0000000000FF0000;
    value += (this.readByte() << 8) & 0x000000000000FF00;
    value += this.readByte() & 0x00000000000000FF;
    return value;
  }

  public synchronized void writeLong(long value) {
    this.writeToBuffer((byte) ((value >> 56) & 0xFF));
    this.writeToBuffer((byte) ((value >> 48) & 0xFF));
    this.writeToBuffer((byte) ((value >> 40) & 0xFF));
    this.writeToBuffer((byte) ((value >> 32) & 0xFF));
    this.writeToBuffer((byte) ((value >> 24) & 0xFF));
    this.writeToBuffer((byte) ((value >> 16) & 0xFF));
    this.writeToBuffer((byte) ((value >> 8) & 0xFF));
    this.writeToBuffer((byte) (value & 0xFF));
    this.writeBuffer();
  }

  public synchronized float readFloat() {
    int intValue = this.readInt();
    return Float.intBitsToFloat(intValue);
  }

  public synchronized void writeFloat(float value) {
    int intValue = Float.floatToIntBits(value);
    this.writeInt(intValue);
  }

  public synchronized double readDouble() {
    long longValue = this.readLong();
    return Double.longBitsToDouble(longValue);
  }

  public synchronized void writeDouble(double value) {
    long longValue = Double.doubleToLongBits(value);
    this.writeLong(longValue);
  }

  public synchronized byte[] readBytes(int length) {
    byte[] bytes = new byte[length];
    this.readBytes(bytes);
    return bytes;
  }

  @Override
  public synchronized void readBytes(byte[] buffer) {
    // Fills the whole array; reads go through readByte, so they cross block boundaries in the same
    // way.
    this.readBytes(buffer, 0, buffer.length);
  }

  public synchronized void readBytes(byte[] buffer, int offset, int length) {
    for (int i = 0; i < length; i++) {
      buffer[offset + i] = this.readByte();
    }
  }

  @Override
  public synchronized void writeBytes(byte[] buffer) {
    this.writeBytes(buffer, 0, buffer.length);
  }

  /**
   * The whole range is cached first and written with one final writeBuffer; any full blocks passed
   * on the way are stored by writeToBuffer.
   */
  public synchronized void writeBytes(byte[] buffer, int offset, int length) {
    for (int i = 0; i < length; i++) {
      this.writeToBuffer(buffer[offset + i]);
    }

    this.writeBuffer();
  }

  public synchronized char readAsciiCharacter() {
    return (char) this.readUnsignedByte();
  }

  public synchronized void writeAsciiCharacter(char character) {
    // The char is narrowed to a byte, so only its low 8 bits are stored.
    this.writeByte(character);
  }

  /**
   * The lead byte sets the sequence length (1 to 4 bytes). For example, 0xC3 0xA9 decodes to
   * U+00E9. A sequence with a continuation byte outside 0x80..0xBF, or an unknown lead byte,
   * throws IllegalStateException after its bytes are consumed. A 4-byte sequence returns only the
   * first UTF-16 char of the decoded pair.
   */
  public synchronized char readUtf8Character() {
    int part1 = this.readUnsignedByte();
    if (part1 <= 0x7F) {
      return (char) part1;
    } else if (part1 >= 0xC0 && part1 <= 0xDF) {
      int part2 = this.readUnsignedByte();
      if (part2 >= 0x80 && part2 <= 0xBF) {
        return new String(new byte[]{
          (byte) part1,
          (byte) part2
        }, StandardCharsets.UTF_8).charAt(0);
      }
    } else if (part1 >= 0xE0 && part1 <= 0xEF) {
      int part2 = this.readUnsignedByte();
      int part3 = this.readUnsignedByte();
      if (part2 >= 0x80 && part2 <= 0xBF
        && part3 >= 0x80 && part3 <= 0xBF) {
        return new String(new byte[]{
          (byte) part1,
          (byte) part2,
          (byte) part3
        }, StandardCharsets.UTF_8).charAt(0);
      }
    } else if (part1 >= 0xF0 && part1 <= 0xF7) {
      int part2 = this.readUnsignedByte();
      int part3 = this.readUnsignedByte();
      int part4 = this.readUnsignedByte();
      if (part2 >= 0x80 && part2 <= 0xBF
        && part3 >= 0x80 && part3 <= 0xBF
        && part4 >= 0x80 && part4 <= 0xBF) {
        return new String(new byte[]{
          (byte) part1,
          (byte) part2,
          (byte) part3,
          (byte) part4
        }, StandardCharsets.UTF_8).charAt(0);
      }
    }

    throw new IllegalStateException("Unknown UTF8 character");
  }

  public synchronized void writeUtf8Character(char character) {
    if (character <= 0x7F) {
      this.writeToBuffer((byte) character);
    } else {
      // A char above 0x7F is encoded through String.getBytes, which gives its multi-byte UTF-8
      // form.
      byte[] bytes = new String(new char[]{character}).getBytes(StandardCharsets.UTF_8);
      for (int j = 0; j < bytes.length; j++) {
        this.writeToBuffer(bytes[j]);
      }
    }
    this.writeBuffer();
  }

  public synchronized String readAsciiString() {
    StringBuilder value = new StringBuilder();
    while (true) {
      // Reads until a zero byte with no length limit; each byte becomes the char of the same
      // value, 0 to 255.
      int c = this.readUnsignedByte();
      if (c == 0) {
        return value.toString();
      }
      value.append((char) c);
    }
  }

  public synchronized void writeAsciiString(String text) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Each char is cut to its low byte, and a char 0 inside the text would end the string early
      // when it is read back.
      this.writeToBuffer((byte) c);
    }
    this.writeToBuffer((byte) 0);
    this.writeBuffer();
  }

  public synchronized String readUtf8String() {
    // Collects raw bytes first so that multi-byte sequences are decoded together once the
    // terminator is reached.
    WriteByteBuffer buffer = new WriteByteBuffer();
    while (true) {
      int c = this.readUnsignedByte();
      if (c == 0) {
        return new String(buffer.getBuffer(), 0, buffer.getLength(), StandardCharsets.UTF_8);
      }
      buffer.add((byte) c);
    }
  }

  public synchronized void writeUtf8String(String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < bytes.length; i++) {
      this.writeToBuffer(bytes[i]);
    }
    this.writeToBuffer((byte) 0);
    this.writeBuffer();
  }

  protected void writeToBuffer(byte value) {
    // When the block is full, stores it, advances one stored block and loads that block. Loading
    // it first means a write in the middle of existing data keeps the rest of that block's bytes.
    if (this.bufferPosition >= this.buffer.length) {
      this.writeBuffer();
      this.byteBlock.changePositionBy(ENCRYPTED_BLOCK_SIZE);
      this.readBuffer();
    }

    this.buffer[this.bufferPosition++] = value;
  }


  protected void readBuffer() {
    // Decrypts only if stored bytes remain at the current position; at or past the end, a
    // zero-filled buffer is started for appending.
    if (this.byteBlock.getSize() > this.byteBlock.getCurrentPosition()) {
      // read & decrypt
      byte[] encrypted = new byte[ENCRYPTED_BLOCK_SIZE];
      this.byteBlock.readBytes(encrypted);
      // Steps back so the underlying position again marks the start of the cached block, which
      // getCurrentPosition and writeBuffer rely on.
      this.byteBlock.changePositionBy(-ENCRYPTED_BLOCK_SIZE);
      // The block length is whatever decrypt returns; readByte and writeToBuffer treat
      // buffer.length as the block end.
      this.buffer = this.encryptorDecryptor.decrypt(encrypted);
      this.bufferPosition = 0;
    } else {
      // append at end
      this.buffer = new byte[BUFFER_SIZE];
      this.bufferPosition = 0;
    }
  }

  protected void writeBuffer() {
    // encrypt & write
    byte[] encrypted = this.encryptorDecryptor.encrypt(this.buffer);
    this.byteBlock.writeBytes(encrypted);
    this.byteBlock.changePositionBy(-ENCRYPTED_BLOCK_SIZE);
  }
}
