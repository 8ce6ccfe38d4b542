/*
 * Wraps another output stream and adds methods that write primitive values and strings as raw
 * bytes. The byte order is chosen per instance and is little-endian unless set otherwise. Every
 * typed method splits its value into bytes and sends each through write(int), which forwards to
 * the wrapped stream; the array writes, flush and close also forward directly.
 */
package si.elmevo.common.streams;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class DataOutputStream extends OutputStream {

    private final static Charset UTF8 = Charset.forName("UTF8");

    private OutputStream outputStream;

    /**
     * Read on each multi-byte write, so changing it mid-stream affects only values written
     * afterwards.
     */
    private boolean littleEndian = true;

    public DataOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public DataOutputStream(OutputStream outputStream, boolean littleEndian) {
        this.outputStream = outputStream;
        this.littleEndian = littleEndian;
    }

    public boolean isLittleEndian() {
        return littleEndian;
    }

    public void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    @Override
    public void write(int b) throws IOException {
        outputStream.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        outputStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        outputStream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }

    /**
     * Writes a full byte holding only the lowest bit of the argument, 0 or 1; no bits are packed
     * together.
     */
    public void writeBit(byte bit) throws IOException {
        write(bit & 1);
    }

    public void writeBoolean(boolean value) throws IOException {
        write(value ? 1 : 0);
    }

    public void writeByte(byte b) throws IOException {
        write(b);
    }

    public void writeUnsignedByte(int b) throws IOException {
        write(b);
    }

    /**
     * Each byte is taken with a shift and & 0xff, so sign bits never spill into it.
     * writeShort((short) 0x1234) writes 34 12 little-endian and 12 34 big-endian.
     */
    public void writeShort(short b) throws IOException {
        if (littleEndian) {
            write(b & 0xff);
            write((b >> 8) & 0xff);
        } else {
            write((b >> 8) & 0xff);
            write(b & 0xff);
        }
    }

    /**
     * Only the low 16 bits are written, so values above 65535 lose their upper bits.
     */
    public void writeUnsignedShort(int b) throws IOException {
        if (littleEndian) {
            write(b & 0xff);
            write((b >> 8) & 0xff);
        } else {
            write((b >> 8) & 0xff);
            write(b & 0xff);
        }
    }

    public void writeInt(int b) throws IOException {
        if (littleEndian) {
            write(b & 0xff);
            write((b >> 8) & 0xff);
            write((b >> 16) & 0xff);
            write((b >> 24) & 0xff);
        } else {
            write((b >> 24) & 0xff);
            write((b >> 16) & 0xff);
            write((b >> 8) & 0xff);
            write(b & 0xff);
        }
    }

    /**
     * Takes a long so values up to 4294967295 fit; only the low 32 bits are written, as four bytes
     * in the same order as writeInt.
     */
    public void writeUnsignedInt(long b) throws IOException {
        if (littleEndian) {
            write((int) (b & 0xff));
            write((int) ((b >> 8) & 0xff));
            write((int) ((b >> 16) & 0xff));
            write((int) ((b >> 24) & 0xff));
        } else {
            write((int) ((b >> 24) & 0xff));
            write((int) ((b >> 16) & 0xff));
            write((int) ((b >> 8) & 0xff));
            write((int) (b & 0xff));
        }
    }

    public void writeLong(long b) throws IOException {
        if (littleEndian) {
            write((int) (b & 0xff));
            write((int) ((b >> 8) & 0xff));
            write((int) ((b >> 16) & 0xff));
            write((int) ((b >> 24) & 0xff));
            write((int) ((b >> 32) & 0xff));
            write((int) ((b >> 40) & 0xff));
            write((int) ((b >> 48) & 0xff));
            write((int) ((b >> 56) & 0xff));
        } else {
            write((int) ((b >> 56) & 0xff));
            write((int) ((b >> 48) & 0xff));
            write((int) ((b >> 40) & 0xff));
            write((int) ((b >> 32) & 0xff));
            write((int) ((b >> 24) & 0xff));
            write((int) ((b >> 16) & 0xff));
            write((int) ((b >> 8) & 0xff));
            write((int) (b & 0xff));
        }
    }

    /**
     * Writes the IEEE 754 bit pattern through writeInt. For example, 1.0f has the bits 0x3F800000
     * and comes out as 00 00 80 3F little-endian.
     */
    public void writeFloat(float b) throws IOException {
        writeInt(Float.floatToIntBits(b));
    }

    public void writeDouble(double b) throws IOException {
        writeLong(Double.doubleToLongBits(b));
    }

    /**
     * write(int) keeps only the low 8 bits under the OutputStream contract, so characters above
     * 255 lose their upper byte.
     */
    public void writeAsciiCharacter(char b) throws IOException {
        write(b);
    }

    /**
     * Characters up to 127 take one byte. Others are UTF-8 encoded on their own, so é (U+00E9)
     * becomes C3 A9.
     */
    public void writeUtf8Character(char b) throws IOException {
        if (b <= 127) {
            write(b);
        } else {
            byte[] bytes = new String(new char[] { b }).getBytes(UTF8);
            write(bytes);
        }
    }

    public void writeBytes(byte[] b) throws IOException {
        write(b);
    }

    /**
     * Each character goes out as a single byte, followed by a 0 terminator, so AB becomes 41 42
     * 00.
     */
    public void writeAsciiString(String b) throws IOException {
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            writeAsciiCharacter(c);
        }
        write(0);
    }

    /**
     * Writes the UTF-8 bytes of the whole string followed by a 0 terminator, with no length
     * prefix.
     */
    public void writeUtf8String(String b) throws IOException {
        byte[] bytes = b.getBytes(UTF8);
        write(bytes);
        write(0);
    }

}
