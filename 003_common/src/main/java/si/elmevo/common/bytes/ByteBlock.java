/*
 * Declares a cursor-based byte store: a size, a position that can be set or shifted, and typed
 * reads and writes of bits, booleans, big and small integers, floating-point values, byte ranges,
 * characters and strings. EncryptedByteBlock both implements it and wraps another instance,
 * relying on the wrapped block's readBytes and writeBytes to move its position forward by the
 * number of bytes transferred.
 */
package si.elmevo.common.bytes;

public interface ByteBlock {

	public long 			getSize();
	public void 			clear();
	public void 			setPosition ( long position );
	public void 			changePositionBy ( long positionDifference );
	public long 			getCurrentPosition();
	
	public byte 			readBit();
	public void 			writeBit ( byte b );
	public boolean 			readBoolean();
	public void 			writeBoolean ( boolean b );
	
	public void 			writeByte ( byte b );
	public void 			writeByte ( int b );
	public byte 			readByte();
	public int 				readUnsignedByte();
	public void 			writeUnsignedByte ( int b );
	public short 	 		readShort();
	public void 	 		writeShort ( short b );
	public int 	 	 		readUnsignedShort();
	public void 	 		writeUnsignedShort ( int b );
	public int 	 	 		readInt();
	public void 	 		writeInt ( int b );
	public long 	 		readUnsignedInt();
	public void 	 		writeUnsignedInt ( long b );
	public long 	 		readLong();
	public void 	 		writeLong ( long b );
	
	public float 	 		readFloat();
	public void 	 		writeFloat ( float b );
	public double 	 		readDouble();
	public void 	 		writeDouble ( double b );
	
	/**
	 * The int overload returns a new array of that length; the other two fill a caller's array,
	 * the three-argument form starting at offset for length bytes.
	 */
	public byte[] readBytes ( int length );
	public void 	 readBytes ( byte[] buffer );
	public void 	 readBytes ( byte[] buffer, int offset, int length );
	public void 	 writeBytes ( byte[] buffer );
	public void 	 writeBytes ( byte[] buffer, int offset, int length );

	public char readAsciiCharacter();
	public void writeAsciiCharacter ( char c );
	public char readUtf8Character();
	public void writeUtf8Character ( char c );
	
	public String readAsciiString();
	public void writeAsciiString ( String s );
	public String readUtf8String();
	public void writeUtf8String ( String s );
	
}
